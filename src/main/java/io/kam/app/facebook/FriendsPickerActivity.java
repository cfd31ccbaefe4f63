package io.kam.app.facebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Friend;
import io.kam.app.ui.AuthenticationActivity;
import io.kam.app.ui.MainActivity;
import io.kam.app.ui.OnFacebookAuthenticatedListener;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.ConnectionUtility;

import java.util.List;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FriendsPickerActivity extends FragmentActivity implements AuthenticationActivity{
	private static final String TAG = "FRIEND PICKER";
	
	/**
	 * onCreate compares the launching intent's data to this URI with equals, so any other URI, or
	 * none, finishes the activity at once.
	 */
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
	
	private FriendPickerFragment friendPickerFragment;
	/**
	 * Starts as null and is checked before use in the friends-success callback; it holds one
	 * listener, and a later setOnFacebookAuthenticatedListener call replaces the earlier one.
	 */
	private OnFacebookAuthenticatedListener onFacebookAuthenticatedListener;
	/**
	 * Assigned in onCreate, so getPullToRefreshAttacher returns null if it is called before
	 * onCreate has run.
	 */
	PullToRefreshAttacher pullToRefreshAttacher;
	
	@Override
	public void setOnFacebookAuthenticatedListener(	OnFacebookAuthenticatedListener listener) {
		this.onFacebookAuthenticatedListener = listener;
	}
	
	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return pullToRefreshAttacher;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        setContentView(R.layout.kamio_friends_picker_activity_layout);
        pullToRefreshAttacher = new PullToRefreshAttacher(this);
        getActionBar().setDisplayUseLogoEnabled(true);
        
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragmentToShow = null;
    

		Uri intentUri = getIntent().getData();

		if (FRIEND_PICKER.equals(intentUri)) {
			// A restored activity reuses the picker the manager brought back, found by its tag
			// since a friend's gallery may have replaced it in R.id.picker_fragment. The listener
			// below is set again each time because it is a plain field on the fragment.
			if (savedInstanceState == null) {
				friendPickerFragment = new FriendPickerFragment();
			} else {
				friendPickerFragment = (FriendPickerFragment) manager.findFragmentByTag("picker");
			}
			friendPickerFragment.listener = new FriendPickerFragment.FriendPickerListener() {

				@Override
				public void onFriendPicked(Friend friend) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						
					// With the swap on the back stack, Back pops the gallery and shows the picker
					// again instead of leaving the activity.
					fragmentTransaction.addToBackStack(null);
						
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					FacebookFriendsGalleryFragment newfragment = new FacebookFriendsGalleryFragment();
					// The friend is passed by setting the fragment's field directly, before the
					// transaction is committed.
					newfragment.user=friend;
					
					// Add the fragment to the activity, pushing this transaction
					// on to the back stack.
					fragmentTransaction.replace(R.id.picker_fragment, newfragment);
					fragmentTransaction.commit();
					
				}
			};
			fragmentToShow = friendPickerFragment;				
			// The picker is added only on a fresh start; on restore the manager already holds it
			// under the "picker" tag, which is what findFragmentByTag above searches for.
			if (savedInstanceState == null) {
				manager.beginTransaction().replace(R.id.picker_fragment, fragmentToShow, "picker").commit();
			}
		} else {
			
			// just finish the activity
			finishActivityWithCode(RESULT_CANCELED, null);
		}
	}
	
	/**
	 * Shows the exception's localized message and leaves the activity running after the button is
	 * pressed.
	 */
	private void onError(Exception error) {
		onError(error.getLocalizedMessage(), false);
	}
	
	/**
	 * When finishActivity is true, pressing the button finishes with RESULT_CANCELED and no result
	 * data; show() returns at once, so the caller carries on while the dialog is up.
	 */
	private void onError(String error, final boolean finishActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.at824)
		.setMessage(error)
		.setPositiveButton(R.string.at825, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (finishActivity) {
				    finishActivityWithCode(RESULT_CANCELED, null);						
				}
			}
		});
		builder.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG,"ACTIVITY RESULT HERE");
		// Forwarding comes before the login check so the session can process the result first; the
		// null check covers the case where there is no active session.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		
		// The mask test passes any request code that shares at least one set bit with FRIEND_TAG_LOGIN_REQUEST, not
		// only that exact value. A cancelled result is ignored.
		if ((requestCode & FriendPickerFragment.FRIEND_TAG_LOGIN_REQUEST) != 0 && resultCode != RESULT_CANCELED) {
			Log.i(TAG,"SOMEHOW AUTHENTICATING: " + requestCode + " " + resultCode);
			// Each path that ends the flow dismisses this dialog: user failure, friends success,
			// friends failure, backend failure and an unsent request; the two empty success
			// callbacks leave it open.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.at701));
			dialog.setCancelable(false);
			dialog.show();
			// Copied so the anonymous listener can hand the original request code to
			// didAuthenticate.
			final int finalRequestCode = requestCode;
			boolean requestSent = new AuthenticationTask(new AuthenticationTask.AuthenticationTaskListener(){

				@Override
				public void onGetFacebookUserSuccess(
						AuthenticationTask task, GraphUser user) {
				}

				@Override
				public void onGetFacebookUserFailure(
						AuthenticationTask task, FacebookRequestError error) {
					Toast.makeText(FriendsPickerActivity.this, FriendsPickerActivity.this.getString(R.string.at919), Toast.LENGTH_LONG).show();
					dialog.dismiss();
					
					setResult(RESULT_CANCELED);
					finish();	
				}

				@Override
				public void onGetFacebookFriendsSuccess(
						AuthenticationTask task, List<GraphUser> friends) {
					
					// The listener receives the request code and the result Intent from this
					// onActivityResult call.
					if(onFacebookAuthenticatedListener!= null) {
						onFacebookAuthenticatedListener.didAuthenticate(finalRequestCode, data);
					}	
					
					// MainActivity.menuAdapter is a static field and may be null, so the list
					// bound to it is redrawn only when it exists.
					if(MainActivity.menuAdapter != null) MainActivity.menuAdapter.notifyDataSetChanged();
					
					dialog.dismiss();
				}

				@Override
				public void onGetFacebookFriendsFailure(
						AuthenticationTask task, FacebookRequestError error) {
					// Only this failure path clears the stored session before finishing; the
					// user-failure and backend-failure paths keep it.
					AuthenticationTask.clearSession(FriendsPickerActivity.this);
					Toast.makeText(FriendsPickerActivity.this, FriendsPickerActivity.this.getString(R.string.at919), Toast.LENGTH_LONG).show();
					dialog.dismiss();
					
					setResult(RESULT_CANCELED);
					finish();	
				}

				@Override
				public void onBackendAuthenticationSuccess(
						AuthenticationTask task, JSONObject response) {
				}

				@Override
				public void onBackendAuthenticationFailure(
						AuthenticationTask task) {
					Log.i(TAG,"PROBLEM AUTHENTICATING");
					Toast.makeText(FriendsPickerActivity.this, FriendsPickerActivity.this.getString(R.string.at919), Toast.LENGTH_LONG).show();
					dialog.dismiss();
					
					setResult(RESULT_CANCELED);
					finish();	
				}}).requestFacebookInformation(this);
			// requestFacebookInformation returns false when it did not send the request, and no
			// callback then ends the flow, so this branch dismisses the dialog and finishes.
			if(!requestSent) {
				// The authentication request could not be sent
				Toast.makeText(this, getString(R.string.at201), Toast.LENGTH_LONG).show();
				dialog.dismiss();
				
				setResult(RESULT_CANCELED);
				finish();	
			}
		}
	}
	
	/**
	 * With a user, the result Intent carries "id" and "display_name" from
	 * ConnectionUtility.getDisplayName; with null, only the code is set. The activity finishes in
	 * both cases.
	 */
	private void finishActivityWithCode(int code, GraphUser user) {
		if (user != null) {
			Intent intent = new Intent();
			intent.putExtra("id", user.getId());
			intent.putExtra("display_name", 
					ConnectionUtility.getDisplayName(user));
			setResult(code, intent);
		} else {
			setResult(code);
		}
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}	
}
