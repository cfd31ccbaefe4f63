package io.kam.app.editor;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

/**
 * A full-canvas pass: draws the processing texture through a program made from a vertex and a
 * fragment raw shader, with brightness, contrast and saturation (1 leaves the image as it is).
 * An optional layer texture is drawn over the canvas by the renderer before this pass.
 */
public class CAFilter {

    // Processing textures are GL framebuffer textures, so row 0 (t = 0) is the bottom.
    private static final float[] QUAD = { -1, -1, 1, -1, -1, 1, 1, 1 };
    private static final float[] QUAD_TEXCOORDS = { 0, 0, 1, 0, 0, 1, 1, 1 };

    int vshaderId;
    int fshaderId;
    int programHandle;
    boolean dirty = true;

    public float brightness = 1;
    public float contrast = 1;
    public float saturation = 1;
    public CATexture layer_texture;

    public CAFilter(int vshaderId, int fshaderId) {
        this.vshaderId = vshaderId;
        this.fshaderId = fshaderId;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Dirty means the program must be built again (for a new GL context) by load. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Builds the program on the GL thread. */
    public void load(Context context) {
        programHandle = createProgramWithVertex(context, vshaderId, fshaderId);
        dirty = false;
    }

    public void renderOver(int processingTexture) {
        int source = CATexture.readableTexture(processingTexture);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "inputImageTexture"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "brightness"), brightness);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "contrast"), contrast);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "saturation"), saturation);
        CATexture.drawQuad(programHandle, CATexture.vertexBufferFromArray(QUAD), CATexture.vertexBufferFromArray(QUAD_TEXCOORDS));
    }

    /** Compiles and links the two raw shaders; 0 when either fails or linking fails. */
    public static int createProgramWithVertex(Context context, int vertexRawId, int fragmentRawId) {
        int vs = EditorRenderer.loadShader(GLES20.GL_VERTEX_SHADER, EditorRenderer.readTextFileFromRawResource(context, vertexRawId));
        int fs = EditorRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, EditorRenderer.readTextFileFromRawResource(context, fragmentRawId));
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // The shaders are kept alive by the program; deleting them now frees them with it.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (linked[0] == 0) {
            Log.e("CAFilter", "Link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
