/*
 * Shows a splash home screen that scales a background drawable to the screen, optionally places a
 * tune-in banner, then pops itself off the back stack. Display metrics read in onCreate feed both
 * the background matrix and the banner margin. The enter button is set invisible here, so leaving
 * normally happens through the three-second timer posted in onResume. enterClicked is guarded by a
 * flag, so the timer and the button together pop the back stack at most once.
 */
package io.kam.app.ui;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Banner;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;
import io.kam.app.util.UserDefaults;

import java.util.ArrayList;
import java.util.Locale;

public class CustomHomeFragment extends Fragment {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        /*
          Read the display metrics to determine the pixel size of the screen.
         */
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        
    }

    DisplayMetrics outMetrics;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.naa_custom_home_layout, container, false);

        /*
         * Autofit the background image into the view
         */
        ImageView backgroundImage = (ImageView)v.findViewById(R.id.background_image);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the drawable's pixel size without allocating a bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.splash_background_image, bounds);
        Log.i("HOME", "SOURCE: " +bounds.outWidth +"x"+bounds.outHeight);
        Log.i("HOME", "SOURCE: " +outMetrics.widthPixels +"x"+ (outMetrics.widthPixels * 1.775f));
        
        Matrix m = new Matrix();
        RectF srcRect = new RectF(0, 0, bounds.outWidth, bounds.outHeight);
        // The target is the width in dp times 2, and that width times 1.775 in dp times 2;
        // widthPixels 1080 at density 3 gives 720 by 1278, and CENTER keeps the aspect ratio.
        RectF dstRect = new RectF(0, 0, (float)outMetrics.widthPixels/outMetrics.density*2, (outMetrics.widthPixels*1.775f)/outMetrics.density*2);
        m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        backgroundImage.setImageMatrix(m);

        ImageButton enterButton = (ImageButton)v.findViewById(R.id.enter_button);
        enterButton.setVisibility(View.INVISIBLE);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterClicked();

            }
        });

        Locale locale = Locale.getDefault();

        @SuppressWarnings("unchecked")
        ArrayList<Banner> banners = (ArrayList<Banner>)UserDefaults.getSharedUserDefaults().load(getActivity(), Configuration.kLocalizedBanners(locale.getCountry(), locale.getLanguage()));

        if(banners == null) {
            return v;
        }

        FadeInNetworkImageView tuneInImage = (FadeInNetworkImageView)v.findViewById(R.id.tunein_image);
        for (Banner banner : banners) {
            // Position 7 marks the tune-in banner; if several match, each overwrites the last.
            if(banner.position == 7){
                tuneInImage.setImageUrl(banner.banner_url, MainActivity.getImageLoader(getActivity()));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // 330 is scaled by density and by screen width over source width, e.g. density 3,
                // width 1080 and a 1080-wide source give 990 px.
                lp.topMargin = (int)(330.0f * outMetrics.density * (float)outMetrics.widthPixels/srcRect.width());
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                tuneInImage.setLayoutParams(lp);
            }
        }

        return v;
    }
    
    boolean removeFragmentClicked = false;
    
    private void enterClicked() {

        // The flag makes a second call, from the button or the timer, do nothing.
        if (removeFragmentClicked == false) {
            removeFragmentClicked = true;
            MainActivity activity = (MainActivity)getActivity();
            if(activity != null && activity.tabBar != null){
                activity.tabBar.setVisibility(View.VISIBLE);
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
    
    Handler mHandler;
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Posts the automatic enter 3000 ms after each resume.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared first so that onPause does not try to remove a callback that has already
                // run.
                mHandler = null;
                enterClicked();
            }
        }, 3000);
    }

    @Override
    public void onPause() {
        // Cancels the pending enter so nothing is popped while paused; the next resume restarts
        // the full three seconds.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onPause();
    }
    
}
