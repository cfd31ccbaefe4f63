package io.kam.app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Asset;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A textured quad on the 480x640 canvas: the photo, a part (image plus optional layer) or a
 * filter's layer.
 *
 * Placement is in canvas clip space (-1..1 both ways). The location is the quad's centre, the
 * scale its half width (1 spans the canvas width), its half height is scale / imageProportion in
 * width units, i.e. scale / imageProportion * 0.75 in clip space. The rotation is in radians,
 * positive turning clockwise on screen, and is applied in pixel-square units so the quad is
 * never skewed. So location (0, 0), scale 1 and proportion 0.75 cover the canvas exactly.
 */
public class CATexture {

    static final int CANVAS_WIDTH = 480;
    static final int CANVAS_HEIGHT = 640;
    static final float CANVAS_ASPECT = (float) CANVAS_WIDTH / CANVAS_HEIGHT;

    public static final int kFATexture2DBlendNormal = 0;
    public static final int kFATexture2DBlendMultiply = 1;
    public static final int kFATexture2DBlendScreen = 2;
    public static final int kFATexture2DBlendOverlay = 3;
    public static final int kFATexture2DBlendDarken = 4;
    public static final int kFATexture2DBlendLighten = 5;
    public static final int kFATexture2DBlendColorDodge = 6;
    public static final int kFATexture2DBlendColorBurn = 7;
    public static final int kFATexture2DBlendSoftLight = 8;
    public static final int kFATexture2DBlendHardLight = 9;
    public static final int kFATexture2DBlendDifference = 10;
    public static final int kFATexture2DBlendExclusion = 11;
    public static final int kFATexture2DBlendAdd = 12;

    private static final Map<String, Integer> BLEND_MODES = new HashMap<String, Integer>();
    static {
        String[] names = { "Normal", "Multiply", "Screen", "Overlay", "Darken", "Lighten", "ColorDodge",
                "ColorBurn", "SoftLight", "HardLight", "Difference", "Exclusion", "Add" };
        for (int c = 0; c < names.length; c++) {
            BLEND_MODES.put("kFATexture2DBlend" + names[c], c);
        }
    }

    // Corner order for a triangle strip; image row 0 (the bitmap's top) is texture t = 0.
    private static final float[] QUAD = { -1, -1, 1, -1, -1, 1, 1, 1 };
    private static final float[] QUAD_TEXCOORDS = { 0, 1, 1, 1, 0, 0, 1, 0 };
    // Corner order for the outline.
    private static final float[] OUTLINE = { -1, -1, 1, -1, 1, 1, -1, 1 };
    private static final float[] BORDER_COLOR = { 1.0f, 1.0f, 1.0f, 1.0f };

    // Per GL context, made by loadBlendModes on the GL thread.
    private static int sBlendProgram;
    private static int sCopyTexture;

    Integer imageTexture;
    Integer layerTexture;
    private EGLContext glContext;

    float locationX = 0;
    float locationY = 0;
    float scale = 1;
    float rotation = 0;
    float imageProportion = CANVAS_ASPECT;
    boolean selected;

    public float image_opacity = 1;
    public int image_blend_mode = kFATexture2DBlendNormal;
    public float layer_opacity = 1;
    public int layer_blend_mode = kFATexture2DBlendNormal;
    public boolean is_fullscreen;
    public boolean is_movable;
    public boolean is_unfiltered;
    public boolean uses_face_detection;
    public boolean always_on_back;
    public Asset asset;

    /** Either id may be null (no texture), as loadTexture gives for a null bitmap. */
    public CATexture(Integer imageTexture, Integer layerTexture) {
        reload(imageTexture, layerTexture);
    }

    /** Swaps in new textures, deleting the old ones if they belong to the current GL context. */
    public void reload(Integer imageTexture, Integer layerTexture) {
        EGLContext current = EGL14.eglGetCurrentContext();
        boolean sameContext = glContext == null ? current == null : glContext.equals(current);
        if (sameContext) {
            deleteTexture(this.imageTexture, imageTexture, layerTexture);
            deleteTexture(this.layerTexture, imageTexture, layerTexture);
        }
        this.imageTexture = imageTexture;
        this.layerTexture = layerTexture;
        glContext = current;
    }

    private static void deleteTexture(Integer old, Integer keep1, Integer keep2) {
        if (old != null && !old.equals(keep1) && !old.equals(keep2)) {
            GLES20.glDeleteTextures(1, new int[] { old }, 0);
        }
    }

    public static Integer loadTexture(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        setTextureParameters();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }

    public static int createRenderTextureOfSize(int width, int height) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        setTextureParameters();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        return ids[0];
    }

    static void setTextureParameters() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static FloatBuffer vertexBufferFromArray(float[] array) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(array);
        buffer.position(0);
        return buffer;
    }

    /** Unknown or missing names draw normally. */
    public static int stringToBlendEnum(String name) {
        Integer mode = name == null ? null : BLEND_MODES.get(name);
        return mode == null ? kFATexture2DBlendNormal : mode;
    }

    /** Builds the blend program and the canvas copy texture for the current GL context. */
    public static void loadBlendModes(Context context) {
        sBlendProgram = CAFilter.createProgramWithVertex(context, R.raw.simple_vertex, R.raw.simple_fragment);
        sCopyTexture = createRenderTextureOfSize(CANVAS_WIDTH, CANVAS_HEIGHT);
    }

    /**
     * A texture holding what processingTexture holds that can be sampled now. When the bound
     * framebuffer draws into processingTexture, sampling it would be a feedback loop, so the
     * canvas is copied into the copy texture first (on texture unit 0).
     */
    static int readableTexture(int processingTexture) {
        int[] value = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, value, 0);
        if (value[0] == 0) {
            return processingTexture;
        }
        GLES20.glGetFramebufferAttachmentParameteriv(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME, value, 0);
        if (value[0] != processingTexture) {
            return processingTexture;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sCopyTexture);
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        return sCopyTexture;
    }

    /** Draws the image, then the layer, each with its own blend mode and opacity. */
    public void renderOver(int processingTexture) {
        if (imageTexture == null || sBlendProgram == 0) {
            return;
        }
        drawBlended(imageTexture, image_blend_mode, image_opacity, processingTexture);
        if (layerTexture != null) {
            drawBlended(layerTexture, layer_blend_mode, layer_opacity, processingTexture);
        }
    }

    private void drawBlended(int textureId, int blendMode, float opacity, int processingTexture) {
        int backdrop = readableTexture(processingTexture);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(sBlendProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(sBlendProgram, "inputImageTexture"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backdrop);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(sBlendProgram, "backdropTexture"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(sBlendProgram, "backdropSize"), CANVAS_WIDTH, CANVAS_HEIGHT);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(sBlendProgram, "opacity"), opacity);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(sBlendProgram, "blendMode"), blendMode);

        drawQuad(sBlendProgram, vertexBufferFromArray(transformedCorners(QUAD)), vertexBufferFromArray(QUAD_TEXCOORDS));
    }

    static void drawQuad(int program, FloatBuffer vertices, FloatBuffer texCoords) {
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /** Outlines the quad when selected, with a program from border_vertex/border_fragment. */
    public void renderBorderWithProgram(int program) {
        if (!selected || imageTexture == null || program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "color"), 1, vertexBufferFromArray(BORDER_COLOR));
        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBufferFromArray(transformedCorners(OUTLINE)));
        GLES20.glLineWidth(3.0f);
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    private float halfHeightInWidthUnits() {
        return scale / imageProportion;
    }

    /** Unit-square corners (x, y pairs) placed on the canvas in clip space. */
    float[] transformedCorners(float[] unit) {
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float[] out = new float[unit.length];
        for (int c = 0; c < unit.length; c += 2) {
            float x = unit[c] * scale;
            float y = unit[c + 1] * halfHeightInWidthUnits();
            out[c] = locationX + x * cos + y * sin;
            out[c + 1] = locationY + (-x * sin + y * cos) * CANVAS_ASPECT;
        }
        return out;
    }

    /**
     * Whether the point (view pixels, y down) of a view width x height showing the canvas falls
     * on this quad: the point is taken back through the translation, rotation and scale.
     */
    public boolean isPickedByPoint(float x, float y, int width, int height) {
        if (imageTexture == null) {
            return false;
        }
        float dx = (x / width) * 2.0f - 1.0f - locationX;
        float dy = (1.0f - (y / height) * 2.0f - locationY) / CANVAS_ASPECT;
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float ux = dx * cos - dy * sin;
        float uy = dx * sin + dy * cos;
        return Math.abs(ux) <= scale && Math.abs(uy) <= halfHeightInWidthUnits();
    }

    public void translate(float dx, float dy) {
        locationX += dx;
        locationY += dy;
    }

    public void scale(float factor) {
        scale *= factor;
    }

    /** Turns by degrees, positive clockwise on screen. */
    public void rotate(float degrees) {
        rotation += (float) Math.toRadians(degrees);
    }

    public void setLocation(float x, float y) {
        locationX = x;
        locationY = y;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Radians, positive clockwise on screen. */
    public void setRotation(float radians) {
        rotation = radians;
    }

    public float scale() {
        return scale;
    }

    public float imageProportion() {
        return imageProportion;
    }

    /** Width over height of the image. */
    public void setImageProportion(float proportion) {
        imageProportion = proportion;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
