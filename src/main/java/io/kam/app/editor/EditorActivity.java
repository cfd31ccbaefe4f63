/*
 * Hosts the photo editor: it puts an EditorFragment, built from the launching intent's extras,
 * into the content frame, and wraps back navigation, Facebook login results and analytics around
 * it. Back with an empty back stack asks for confirmation before finishing with RESULT_CANCELED
 * and the original channel_id. Facebook results are passed to the active Session and, on success,
 * reported through the one listener a fragment registers. onStart and onStop open and close the
 * analytics session.
 */
package io.kam.app.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.ui.AuthenticationActivity;
import io.kam.app.ui.OnFacebookAuthenticatedListener;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;

import java.util.HashMap;
import java.util.Map;


public class EditorActivity extends FragmentActivity implements AuthenticationActivity {
    private static final String TAG = "EditorActivity";

    private OnFacebookAuthenticatedListener onFacebookAuthenticatedListener;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        setContentView(R.layout.kamio_editor_activity_layout);
        Intent intent = getIntent();

        getActionBar().setDisplayUseLogoEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A recreated activity gets back the fragment it showed from the fragment manager.
        if (savedInstanceState == null) {
            // Every extra is read from getExtras(), so the launching intent must carry extras;
            // absent keys yield null, 0 or false.
            EditorFragment fragment = new EditorFragment();
            fragment.baseImagePath = intent.getExtras().getString("path");
            fragment.channel_id = intent.getExtras().getInt("channel_id");
            fragment.from_game = intent.getExtras().getBoolean("from_game");
            fragment.badge_is_private = intent.getExtras().getBoolean("is_private");
            fragment.badge = intent.getExtras().getString("badge");
            fragmentTransaction.add(R.id.content_frame, fragment);
            fragmentTransaction.commit();
        }
    }
    
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // An empty back stack means the editor fragment itself is showing, so leaving needs
        // confirmation; otherwise a pushed screen is popped after tracking the "Edit" event.
        if(fragmentManager.getBackStackEntryCount() == 0) {
            confirmBackToTakePicture("edit_back");
        }
        else
        {
            Map<String,String> superProperties = new HashMap<String, String>();
            superProperties.put("source", "share");
            Analytics.track("Edit", superProperties);
            super.onBackPressed();
        }
    }

    // CONFIRM BACK BUTTON
    private void confirmBackToTakePicture(String source) {
        // Only the positive button acts; negative simply lets the dialog close and the user keep
        // editing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        // The caller gets the same channel_id this screen was opened with.
                        Intent intent = new Intent();
                        intent.putExtra("channel_id",
                                EditorActivity.this.getIntent().getExtras().getInt("channel_id"));
                        // RESULT_CANCELED tells the caller no edit was produced, while the
                        // channel_id extra still lets it restore the channel.
                        EditorActivity.this.setResult(RESULT_CANCELED, intent);

                        // track camera
                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("source", "edit_screen");
                        Analytics.track("Show Camera", properties);

                        EditorActivity.this.finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //continue working on drawable
                        break;
                }
            }
        };

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage(getString(R.string.at170)).setPositiveButton(getString(R.string.at188), dialogClickListener)
                .setNegativeButton(getString(R.string.at100), dialogClickListener).show();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Session is given every result first, whatever its request code.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }

        // Only request codes with the FACEBOOK_LOGIN_REQUEST bit set are handled here, and only when
        // the result is not RESULT_CANCELED.
        if ((requestCode & FACEBOOK_LOGIN_REQUEST) != 0 ) {
            if (resultCode != RESULT_CANCELED) {
                Log.i(TAG, "SOMEHOW AUTHENTICATING: " + requestCode + " " + resultCode);
                // requestCode and data are final so the fragment that asked can be told with them
                // once authentication completes.
                AuthenticationTask.finishAuthenticationProcess(this, new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when authentication finishes, so a listener set
                        // after the request was made still gets the call; with none set the result
                        // is dropped.
                        if(onFacebookAuthenticatedListener != null)
                            onFacebookAuthenticatedListener.didAuthenticate(requestCode, data);
                    }
                });
            }
        }
    }
    @Override
    public void setOnFacebookAuthenticatedListener(OnFacebookAuthenticatedListener listener) {
        // Holds only one listener; a later call replaces the earlier one.
        onFacebookAuthenticatedListener = listener;
    }
    @Override
    protected void onStart(){// start analytics session
        super.onStart();
        Analytics.start(this, false);
    }
    @Override
    protected void onStop(){
        super.onStop();
        // Paired with Analytics.start in onStart so each visible period opens and closes one
        // session.
        Analytics.stop(this);
    }
}
