package io.kam.app.editor;

import android.graphics.PointF;

/**
 * A face on the photo (from FaceDetector, or the default one): the point between the eyes in
 * photo pixels, how sure the detector was, and the distance between the eyes in photo pixels.
 * The editor places face parts from it.
 */
public class CAFace {
    public PointF midPoint;
    public float confidence;
    public float eyesDistance;
}
