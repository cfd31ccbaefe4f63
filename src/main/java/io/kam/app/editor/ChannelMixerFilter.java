/*
 * Loads a colour-mixing matrix from a binary stream and passes it to a shader when the filter is
 * drawn. The constructor chosen fixes the source: the one given a resource id leaves filename
 * null, so load reads that raw resource, while the one given a filename reads that app-private
 * file. Parsing fills colorMatrix and colorOffset, which stay all zeros if reading fails, and
 * renderOver uploads both as the "colorMatrix" and "colorOffset" uniforms before the base class
 * renders.
 */
package io.kam.app.editor;

import android.content.Context;
import android.opengl.GLES20;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelMixerFilter extends CAFilter {
    int resourceId;
    String filename;
    /**
     * A 4x4 matrix in the order glUniformMatrix4fv reads it with transpose false; indices 3, 7,
     * 11, 12, 13 and 14 are never written and stay 0, and 15 is set to 1 after parsing.
     */
    float[] colorMatrix = new float[16];
    /**
     * Only entries 0 to 2 are ever filled; entry 3 stays 0.
     */
    float[] colorOffset = new float[4];
    short version;
    short monochrome;

    public ChannelMixerFilter(int resourceId, int vshaderId, int fshaderId) {
        super(vshaderId, fshaderId);
        this.resourceId = resourceId;
    }

    public ChannelMixerFilter(String filename, int vshaderId, int fshaderId) {
        super(vshaderId, fshaderId);
        this.filename = filename;
    }

    /**
     * Sets both uniforms on programHandle from the current arrays, so load must have run first for
     * anything but zeros to be sent.
     */
    public void renderOver(int processingTexture) {
        GLES20.glUseProgram(programHandle);
        int colorMatrixAddress = GLES20.glGetUniformLocation(programHandle, "colorMatrix");
        GLES20.glUniformMatrix4fv(colorMatrixAddress, 1, false, CATexture.vertexBufferFromArray(colorMatrix));
        int colorOffsetAddress = GLES20.glGetUniformLocation(programHandle, "colorOffset");
        GLES20.glUniform4fv(colorOffsetAddress, 1, CATexture.vertexBufferFromArray(colorOffset));
        super.renderOver(processingTexture);
    }

    /**
     * Catches every exception, so a missing resource only prints a stack trace and leaves the
     * matrix at its previous values.
     */
    public void loadChannelMixerFromResource(Context context) {
        try {
            InputStream is = context.getResources().openRawResource(resourceId);
            loadChannelMixerFromInputStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only FileNotFoundException is caught here; read errors are handled inside the stream parser.
     */
    void loadChannelMixerFromLocalFile(Context context) {
        try {
            InputStream is = context.openFileInput(filename);
            loadChannelMixerFromInputStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The base class loads first, then a null filename selects the raw resource and any other
     * value selects the local file.
     */
    public void load(Context context) {
        super.load(context);
        if (filename == null) {
            loadChannelMixerFromResource(context);
        } else {
            loadChannelMixerFromLocalFile(context);
        }
    }

    /**
     * Reads big-endian 16-bit values, each coefficient being hundredths, so a stored 150 becomes
     * 1.5f. The stream is closed in finally, whether parsing succeeded or not.
     */
    void loadChannelMixerFromInputStream(InputStream is) {
        try {
            byte[] databuffer = new byte[2];

            is.read(databuffer);
            version = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
            is.read(databuffer);
            monochrome = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();

            // Any nonzero flag selects the single-record grey form: three coefficients copied to
            // all three colour rows and one offset shared by red, green and blue.
            if (monochrome != 0) {
                is.read(databuffer);
                short sw = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
                // Indices 0, 4 and 8 are the first entries of the first three columns, so the
                // first value weighs the same channel for every output.
                colorMatrix[0] = colorMatrix[4] = colorMatrix[8] = sw / 100f;
                is.read(databuffer);
                short sg = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
                colorMatrix[1] = colorMatrix[5] = colorMatrix[9] = sg / 100f;
                is.read(databuffer);
                short sb = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
                colorMatrix[2] = colorMatrix[6] = colorMatrix[10] = sb / 100f;

                // The first of these two reads discards a value that sits between the coefficients
                // and the offset.
                is.read(databuffer);
                is.read(databuffer);
                short os = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
                colorOffset[0] = colorOffset[1] = colorOffset[2] = os / 100f;
            } else {
                // Colour form: three records of five values each, 30 bytes in all, one record per
                // column i covering indices i*4 to i*4+2.
                for (int i=0; i<3; i++) {
                    is.read(databuffer);
                    short sr = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
                    colorMatrix[0 + i*4] = sr / 100f;
                    is.read(databuffer);
                    short sg = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
                    colorMatrix[1 + i*4] = sg / 100f;
                    is.read(databuffer);
                    short sb = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
                    colorMatrix[2 + i*4] = sb / 100f;

                    // As in the grey form, one value is skipped before the offset for this record.
                    is.read(databuffer);
                    is.read(databuffer);
                    short os = ByteBuffer.wrap(databuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
                    colorOffset[i] = os / 100f;
                }
            }
           // Set after either branch so the fourth component passes through unchanged in both
           // forms.
           colorMatrix[15] = 1;
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
