package io.kam.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley's NetworkImageView that fades each new bitmap in from transparent. The fade is a view
 * alpha animation: it runs on the animation clock, so the image is fully shown 250 ms later even
 * if nothing drew the view meanwhile (a TransitionDrawable only starts counting at its first draw).
 */
public class FadeInNetworkImageView extends NetworkImageView {

	private static final int FADE_IN_TIME_MS = 250;

	public FadeInNetworkImageView(Context context) {
		super(context);
	}

	public FadeInNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null) {
			setAlpha(0f);
			animate().alpha(1f).setDuration(FADE_IN_TIME_MS);
		}
	}
}
