/*
 * Shows a promotional banner as a frameless dialog over a dimmed screen. The Banner is set on the
 * public field before the dialog is shown and kept across recreation through the saved-state
 * Bundle. Tapping the image either hands a deeplink banner to the delegate or opens an http link
 * in another app, and the close button or a tap outside dismisses the dialog.
 */
package io.kam.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Banner;
import io.kam.app.util.FadeInNetworkImageView;

public class PromoDialogFragment extends DialogFragment {

    private static final String TAG = "Promo";
    public Banner banner;
    FadeInNetworkImageView promoImageView;
    ImageButton closePromoButton;
    PromoDialogFragmentDelegate delegate;

    /**
     * Called when a tapped banner is a deeplink; the dialog does not dismiss itself, so what
     * follows is up to the callee.
     */
    public interface PromoDialogFragmentDelegate {
        public void promoIsDeeplink(PromoDialogFragment dialog, Banner banner);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it sits in onCreate;
        // STYLE_NO_FRAME drops the default dialog frame.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Panel);
        if (savedInstanceState != null) {
            banner = (Banner) savedInstanceState.getSerializable("banner");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("banner", banner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamio_promo_layout, container, false);

        promoImageView = (FadeInNetworkImageView)v.findViewById(R.id.promoImageView);

        // banner must be set before the view is created; a recreated dialog gets it back from its
        // saved state. For local banners, local_url goes to
        // decodeResource, so it holds a resource id.
        if (banner.is_local) {
            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), banner.local_url);
            promoImageView.setImageUrl("file://" + banner.local_url, MainActivity.getImageLoader( getActivity() ));
            promoImageView.setImageBitmap(bitmap);
        } else {
            promoImageView.setImageUrl(banner.banner_url, MainActivity.getImageLoader( getActivity() ));
        }

        promoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = banner.url;

                // A deeplink needs both the flag and the literal prefix; anything else starting
                // with http, which includes https, goes out as an ACTION_VIEW intent, e.g.
                // is_deeplink false with an https url opens in a viewing app. Any other url is
                // ignored.
                if (banner.is_deeplink && url.startsWith("sharknado")) {
                    Log.i(TAG, "INTERNAL NOTIFICATION: " + banner.url);
                    // With no delegate, a deeplink tap does nothing.
                    if (delegate != null) {
                        delegate.promoIsDeeplink(PromoDialogFragment.this, banner);
                    }
                } else if (url.startsWith("http")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }

            }
        });

        closePromoButton = (ImageButton)v.findViewById(R.id.closePromo);
        closePromoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Lets a tap outside the panel dismiss it, just like the close button.
        getDialog().setCanceledOnTouchOutside(true);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Done in onStart because the dialog window exists by then; the flag is OR'ed in so
        // existing window flags are kept, and dimAmount 0.60 darkens the content behind by 60%.
        Window window = getDialog().getWindow();

        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.60f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        window.setAttributes( windowParams );
    }
}
