/*
 * A GLSurfaceView that feeds touch events to rotation, scale and general gesture detectors and
 * asks for a redraw whenever one of them uses an event. The detectors exist only after
 * activateGestureDetection, so until then every touch goes unused. The one-argument constructor
 * also asks for an 8-bit RGBA surface with no depth or stencil buffer.
 */
package io.kam.app.editor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import io.kam.app.util.RotationGestureDetector;

public class EditorGLSurfaceView extends GLSurfaceView {
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    RotationGestureDetector rotationDetector;
    public EditorGLSurfaceView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    }

    public EditorGLSurfaceView(Context context, AttributeSet attrs) {
        // Unlike the one-argument constructor, this leaves the surface format and EGL config at
        // the defaults.
        super(context, attrs);  // Always necessary, pass attributes to the superclass
    }

    public void activateGestureDetection(GestureDetector.OnGestureListener onGestureListener,
                                         ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener,
                                         RotationGestureDetector.OnRotationGestureListener onRotationGestureListener) {
        gestureDetector = new GestureDetector(getContext(), onGestureListener);
        scaleDetector = new ScaleGestureDetector(getContext(), onScaleGestureListener);
        rotationDetector = new RotationGestureDetector(onRotationGestureListener);
    }
    /**
     * Every detector sees every event instead of stopping at the first that consumes it, so each
     * keeps a full view of the touch sequence.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if(rotationDetector != null) {
            if(rotationDetector.onTouchEvent(event))
                consumed = true;
        }
        if(scaleDetector != null) {
            if(scaleDetector.onTouchEvent(event))
                consumed = true;
        }
        if(gestureDetector != null) {
            if(gestureDetector.onTouchEvent(event))
                consumed = true;
        }

        // A redraw is requested only for consumed events, so the renderer is expected to draw on
        // demand.
        if(consumed) requestRender();
        return consumed;
    }
}
