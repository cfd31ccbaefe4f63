package io.kam.app.util;

import android.view.MotionEvent;

/**
 * Reports how far the line between the first two fingers has turned. Like ScaleGestureDetector,
 * the reference line is the one at the second finger's down, moved to the current line each time
 * the listener returns true (handled); while it returns false the angle keeps adding up.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        boolean OnRotation(RotationGestureDetector rotationDetector);
    }

    private static final int INVALID_POINTER_ID = -1;

    private final OnRotationGestureListener mListener;
    private int mPointerId1 = INVALID_POINTER_ID;
    private int mPointerId2 = INVALID_POINTER_ID;
    private double mReferenceAngle;
    private float mAngle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    /** Degrees turned since the reference line, positive counterclockwise on screen, -180..180. */
    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId1 = event.getPointerId(0);
                mPointerId2 = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mPointerId2 == INVALID_POINTER_ID && mPointerId1 != INVALID_POINTER_ID) {
                    mPointerId2 = event.getPointerId(event.getActionIndex());
                    mReferenceAngle = lineAngle(event);
                    mAngle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPointerId1 != INVALID_POINTER_ID && mPointerId2 != INVALID_POINTER_ID) {
                    double now = lineAngle(event);
                    float angle = (float) Math.toDegrees(now - mReferenceAngle) % 360;
                    if (angle < -180) angle += 360;
                    if (angle > 180) angle -= 360;
                    mAngle = angle;
                    if (mListener != null && mListener.OnRotation(this)) {
                        mReferenceAngle = now;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int id = event.getPointerId(event.getActionIndex());
                // The finger left down becomes the first, ready for a new second finger.
                if (id == mPointerId1) {
                    mPointerId1 = mPointerId2;
                    mPointerId2 = INVALID_POINTER_ID;
                } else if (id == mPointerId2) {
                    mPointerId2 = INVALID_POINTER_ID;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPointerId1 = mPointerId2 = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /** Direction of the line from finger 1 to finger 2 in radians, counterclockwise on screen. */
    private double lineAngle(MotionEvent event) {
        int i1 = event.findPointerIndex(mPointerId1);
        int i2 = event.findPointerIndex(mPointerId2);
        // Screen y grows downward, so it is negated for a counterclockwise angle.
        return Math.atan2(-(event.getY(i2) - event.getY(i1)), event.getX(i2) - event.getX(i1));
    }
}
