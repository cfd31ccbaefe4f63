package io.kam.app.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the photo so that it always covers the whole view, and lets the user pan it with one
 * finger and zoom it with two. The image-to-view matrix maps a photo pixel p to
 * getRealScale() * p + getRealTranslation(), so the visible part of the photo starts at
 * -translation / scale and is viewSize / scale photo pixels big.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private ScaleGestureDetector mScaleDetector;
    private final PointF mLast = new PointF();
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private float mMinScale = 1f;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getRealScale();
                float factor = Math.max(mMinScale, Math.min(scale * detector.getScaleFactor(), mMinScale * MAX_ZOOM)) / scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /** Fits the current image again: scaled to cover the view, centered. */
    public void resetConstructing() {
        Drawable d = getDrawable();
        int w = getWidth();
        int h = getHeight();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || w <= 0 || h <= 0) {
            // onSizeChanged fits it once the view has a size
            return;
        }
        mMinScale = Math.max((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
        mMatrix.setScale(mMinScale, mMinScale);
        mMatrix.postTranslate((w - d.getIntrinsicWidth() * mMinScale) / 2f, (h - d.getIntrinsicHeight() * mMinScale) / 2f);
        applyMatrix();
    }

    /** View pixels per photo pixel. */
    public float getRealScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /** Where the photo's top-left corner is in the view, in view pixels (zero or negative). */
    public PointF getRealTranslation() {
        mMatrix.getValues(mValues);
        return new PointF(mValues[Matrix.MTRANS_X], mValues[Matrix.MTRANS_Y]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetConstructing();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = event.getPointerId(0);
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(mActivePointerId);
                if (index >= 0 && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX(index) - mLast.x, event.getY(index) - mLast.y);
                    applyMatrix();
                }
                if (index >= 0) {
                    mLast.set(event.getX(index), event.getY(index));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == mActivePointerId) {
                    // another finger takes over the pan, from where it is
                    int other = event.getActionIndex() == 0 ? 1 : 0;
                    mActivePointerId = event.getPointerId(other);
                    mLast.set(event.getX(other), event.getY(other));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /** Keeps the photo covering the view, then shows the matrix. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            mMatrix.getValues(mValues);
            float scale = mValues[Matrix.MSCALE_X];
            float minX = getWidth() - d.getIntrinsicWidth() * scale;
            float minY = getHeight() - d.getIntrinsicHeight() * scale;
            float x = Math.max(Math.min(mValues[Matrix.MTRANS_X], 0), Math.min(minX, 0));
            float y = Math.max(Math.min(mValues[Matrix.MTRANS_Y], 0), Math.min(minY, 0));
            mMatrix.postTranslate(x - mValues[Matrix.MTRANS_X], y - mValues[Matrix.MTRANS_Y]);
        }
        setImageMatrix(mMatrix);
    }
}
