package io.kam.app.editor;

import android.content.Context;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A curves filter whose settings are a Photoshop .acv file: big-endian shorts giving the version,
 * the curve count, then for each curve its point count and (output, input) pairs, 0..255. The
 * first curve is the RGB composite, then red, green and blue; later curves are ignored. Each
 * curve is a natural cubic spline through its points, flat beyond the first and last point,
 * clamped to 0..255. A channel's level v becomes composite(channel(v)). The three 256-entry
 * tables go to the acv shader as a 256x1 RGBA texture. Until a file loads they are the identity.
 */
public class ACVFilter extends CAFilter {
    int resourceId;
    String filename;
    // lookup[0..2][v]: red, green and blue output for input level v.
    int[][] lookup = new int[3][256];
    int curveTexture;

    public ACVFilter(int resourceId, int vshaderId, int fshaderId) {
        super(vshaderId, fshaderId);
        this.resourceId = resourceId;
        setIdentity();
    }

    public ACVFilter(String filename, int vshaderId, int fshaderId) {
        super(vshaderId, fshaderId);
        this.filename = filename;
        setIdentity();
    }

    private void setIdentity() {
        for (int v = 0; v < 256; v++) {
            lookup[0][v] = lookup[1][v] = lookup[2][v] = v;
        }
    }

    /** Builds the program, reads the curves and uploads them; a read error is only logged. */
    public void load(Context context) {
        super.load(context);
        try {
            InputStream is = filename == null ? context.getResources().openRawResource(resourceId) : context.openFileInput(filename);
            try {
                loadCurvesFromInputStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadLookup();
    }

    void loadCurvesFromInputStream(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        in.readUnsignedShort(); // version
        int count = in.readUnsignedShort();
        int[][] curves = new int[4][];
        for (int c = 0; c < count; c++) {
            int points = in.readUnsignedShort();
            float[] xs = new float[points];
            float[] ys = new float[points];
            for (int p = 0; p < points; p++) {
                ys[p] = in.readUnsignedShort();
                xs[p] = in.readUnsignedShort();
            }
            if (c < 4) {
                curves[c] = curveLookup(xs, ys);
            }
        }
        for (int channel = 0; channel < 3; channel++) {
            for (int v = 0; v < 256; v++) {
                int level = curves[channel + 1] != null ? curves[channel + 1][v] : v;
                lookup[channel][v] = curves[0] != null ? curves[0][level] : level;
            }
        }
    }

    /**
     * The 256 values of the natural cubic spline through the points (x ascending), rounded and
     * clamped to 0..255. No points gives the identity, one point a constant.
     */
    static int[] curveLookup(float[] xs, float[] ys) {
        int n = xs.length;
        int[] out = new int[256];
        // Second derivatives at the points; zero at both ends (natural spline).
        float[] m = new float[n];
        if (n > 2) {
            // Tridiagonal system solved by forward elimination and back substitution.
            float[] diag = new float[n];
            float[] rhs = new float[n];
            for (int i = 1; i < n - 1; i++) {
                float h0 = xs[i] - xs[i - 1];
                float h1 = xs[i + 1] - xs[i];
                diag[i] = 2 * (h0 + h1);
                rhs[i] = 6 * ((ys[i + 1] - ys[i]) / h1 - (ys[i] - ys[i - 1]) / h0);
                if (i > 1) {
                    float f = h0 / diag[i - 1];
                    diag[i] -= f * h0;
                    rhs[i] -= f * rhs[i - 1];
                }
            }
            for (int i = n - 2; i >= 1; i--) {
                float h1 = xs[i + 1] - xs[i];
                m[i] = (rhs[i] - (i < n - 2 ? h1 * m[i + 1] : 0)) / diag[i];
            }
        }
        for (int v = 0; v < 256; v++) {
            float y;
            if (n == 0) {
                y = v;
            } else if (v <= xs[0]) {
                y = ys[0];
            } else if (v >= xs[n - 1]) {
                y = ys[n - 1];
            } else {
                int k = 0;
                while (v > xs[k + 1]) {
                    k++;
                }
                float h = xs[k + 1] - xs[k];
                float a = (xs[k + 1] - v) / h;
                float b = (v - xs[k]) / h;
                y = a * ys[k] + b * ys[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6;
            }
            out[v] = Math.max(0, Math.min(255, Math.round(y)));
        }
        return out;
    }

    private void uploadLookup() {
        ByteBuffer pixels = ByteBuffer.allocateDirect(256 * 4);
        for (int v = 0; v < 256; v++) {
            pixels.put((byte) lookup[0][v]).put((byte) lookup[1][v]).put((byte) lookup[2][v]).put((byte) 255);
        }
        pixels.position(0);
        if (curveTexture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            curveTexture = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
        CATexture.setTextureParameters();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    public void renderOver(int processingTexture) {
        // The source copy uses unit 0, so the curves stay bound on unit 1 through super.renderOver.
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "curveTexture"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        super.renderOver(processingTexture);
    }
}
