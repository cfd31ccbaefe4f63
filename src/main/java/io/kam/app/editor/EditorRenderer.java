/*
 * Composites a captured photo with asset overlays, an optional colour filter and background and
 * foreground images into an offscreen 480x640 texture with OpenGL ES 2.0, then draws that texture
 * and each part's border to the screen. Touch gestures select, reorder, move, scale and rotate the
 * parts, and the order of the parts list decides both drawing order and which part wins a tap.
 * onSurfaceCreated must run before render, because it uploads the part textures and creates the
 * programs and both framebuffers. Setting toTexture makes the next frame read the composite back
 * into a watermarked Bitmap, which goes to the texture listener.
 */
package io.kam.app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Banner;
import io.kam.app.model.Filter;
import io.kam.app.util.Configuration;
import io.kam.app.util.RotationGestureDetector;
import io.kam.app.util.UserDefaults;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EditorRenderer implements GLSurfaceView.Renderer, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnRotationGestureListener{

    static final String TAG = "Renderer";

    /**
     * Told after every tap that the renderer handles: didClickPart receives the part that was hit,
     * and didntClickPart is called when no part was hit.
     */
    public static interface OnCanvasClickedListener {
        public void didntClickPart();
        public void didClickPart(CATexture texture);
    }

    /**
     * Receives the exported bitmap; render calls it on the GL thread once, after a frame with
     * toTexture set.
     */
    public static interface OnTextureGeneratedListener {
        public void OnTextureGenerated(Bitmap bitmap);
    }

    /**
     * Supplies the asset for each slot, the current filter, category lookups and the detected
     * face; loadParts reloads slots and the filter only when a data source is present.
     */
    public static interface EditorDataSource {
        public Asset getCurrentAsset(int idx);
        public Filter getCurrentFilter();
        public AssetCategory getCategoryWithType(String type);
        public CAFace getCurrentFace();
    }

    /**
     * Drawing order: later entries are drawn over earlier ones, and the gesture handlers scan from
     * the end, so the last entry wins hit tests. It starts as the four slot textures;
     * onSingleTapUp and bringPieceToFront replace it with a reordered copy.
     */
    public ArrayList<CATexture> parts = new ArrayList<CATexture>();
    /**
     * Slots 0 to 3 match dataSource.getCurrentAsset(idx); the same objects sit in parts, and
     * reloadFreeParts tells slot parts from free parts by identity against them.
     */
    final CATexture[] texture = new CATexture[4];
    CATexture photo;
    CATexture foregroundImage;
    CATexture backgroundImage;
    CAFilter filter;
    Context context;
    GLSurfaceView mCanvasView;
    /**
     * Surface size from onSurfaceChanged, used for the on-screen viewport and to turn touch pixels
     * into normalized units; the offscreen passes always use 480x640.
     */
    int mWidth = 480;
    int mHeight = 640;
    /**
     * Set by onSurfaceCreated; render composes the layers only while this is nonzero, so a frame
     * drawn before then only clears.
     */
    int mProgram = 0;
    int mBorderProgram = 0;
    /**
     * Set by the caller to request an export; render clears it after a single readback.
     */
    public boolean toTexture = false;
    /**
     * Colour attachment of _frameBuffers[0], where every layer is accumulated each frame.
     */
    int _processingTexture;
    /**
     * Colour attachment of _frameBuffers[1]; the export pass copies the composite here before
     * reading pixels back.
     */
    int _exportTexture;
    /**
     * Index 0 is the processing framebuffer and index 1 the export one; they stay null until
     * onSurfaceCreated, which render depends on.
     */
    int[] _frameBuffers;
    /**
     * Shared pass-through filter, created lazily by noFilter and used to copy the processing
     * texture to the export framebuffer and to the screen.
     */
    private static CAFilter mNoFilter;
    EditorDataSource dataSource;
    /**
     * True only for the first onSurfaceCreated, so the first load places every slot from face
     * data; later surface creations pass false, which lets movable parts keep their user
     * transforms.
     */
    private boolean firstLoad = true;
    OnTextureGeneratedListener mTextureGeneratedListener;
    OnCanvasClickedListener mCanvasClickedListener;


    /**
     * Seeds parts with the four empty slot textures in slot order, so parts.get(i) is texture[i]
     * until a tap or bringPieceToFront reorders the list.
     */
    public EditorRenderer(Context context, GLSurfaceView canvasView, EditorDataSource dataSource, OnTextureGeneratedListener textureGeneratedListener, OnCanvasClickedListener canvasClickedListener) {
        this.context = context;
        this.dataSource = dataSource;
        mCanvasView = canvasView;
        mTextureGeneratedListener = textureGeneratedListener;
        mCanvasClickedListener = canvasClickedListener;

        for( int c =0; c < 4; c++ ) {
            texture[c] = new CATexture(null,null);
            parts.add(texture[c]);
        }
    }

    /**
     * Draws one frame in up to three passes: composite into the processing framebuffer, an
     * optional export copy, then the screen. Layer order is background, photo, always_on_back
     * parts, the remaining parts without is_unfiltered, the filter's layer texture, the filter,
     * the remaining unfiltered parts, and the foreground. A part with always_on_back is drawn only
     * in the first part loop, whatever its is_unfiltered flag.
     */
    void render() {

        // Binding framebuffer 0 makes every renderOver call below draw into _processingTexture at
        // the fixed 480x640 size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[0]);
        GLES20.glViewport(0, 0, 480, 640);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glFlush();

        if( mProgram != 0 ) {

            if( backgroundImage != null ) {
                backgroundImage.renderOver(_processingTexture);
            }

            if( photo != null) {
                photo.renderOver(_processingTexture);
            }

            for (CATexture part : parts) {
                if( part.always_on_back ) {
                    part.renderOver(_processingTexture);
                }
            }

            for (CATexture part : parts) {
                if (!part.is_unfiltered && !part.always_on_back) {
                    part.renderOver(_processingTexture);
                }
            }

            // Sits between the two part loops, so the filter and its layer are drawn after the
            // filtered parts and before any part flagged is_unfiltered.
            if( filter != null ) {
                if ( filter.layer_texture != null ) {
                    filter.layer_texture.renderOver(_processingTexture);
                }
                filter.renderOver(_processingTexture);
            }

            for (CATexture part : parts) {
                if (part.is_unfiltered && !part.always_on_back) {
                    part.renderOver(_processingTexture);
                }
            }

            if( foregroundImage != null ) {
                foregroundImage.renderOver(_processingTexture);
            }
        }

        // onSurfaceCreated marks the shared filter dirty, so it is loaded here on the GL thread
        // before the copy passes below use it.
        if( noFilter().isDirty()) {
            noFilter().load(context);
        }

        GLES20.glFlush();

        // Export pass: framebuffer 1 stays bound while exportToImage calls glReadPixels, so the
        // pixels come from the copy in _exportTexture.
        if( toTexture ) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[1]);
            GLES20.glViewport(0, 0, 480, 640);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            noFilter().renderOver(_processingTexture);

            GLES20.glFlush();

            // The watermark is decoded for each export and recycled only after exportToImage has
            // drawn it into the result.
            Bitmap watermark = loadWatermark();
            Bitmap bitmap = exportToImage(watermark);
            if( watermark != null ) {
                watermark.recycle();
            }
            toTexture = false;
            if( mTextureGeneratedListener != null ) {
                mTextureGeneratedListener.OnTextureGenerated(bitmap);
            }
        }

        // Screen pass on the default framebuffer at surface size: the composite is copied with the
        // pass-through filter, then every part is given the chance to draw its border with the
        // border program.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        noFilter().renderOver(_processingTexture);
        for (CATexture part : parts) {
            part.renderBorderWithProgram(mBorderProgram);
        }
    }

    /**
     * Looks up the Banner stored under a key built from the default locale's country and language
     * code, then decodes its file from app storage. It returns null when nothing is stored, when
     * local_path is null, or when opening or decoding fails.
     */
    private Bitmap loadWatermark() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        Bitmap b = null;
        Banner watermark;

        Locale locale = Locale.getDefault();

        watermark = (Banner) UserDefaults.getSharedUserDefaults().load(context,
                Configuration.kLocalizedWatermark(locale.getCountry(), locale.getLanguage()));
        if( watermark != null && watermark.local_path != null ) {
            try {
                InputStream inputStream = context.openFileInput(watermark.local_path);
                b = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return b;
    }

    /**
     * The photo texture is created on the first call and reloaded in place afterwards, always from
     * the camera's last photo. force is handed to reloadPart, where true means a fresh placement
     * from face data.
     */
    public void loadParts(boolean force) {

        if (photo == null) {
            photo = new CATexture(CATexture.loadTexture(CameraActivity.getPhotoTaken()), null);
        }
        else {
            photo.reload(CATexture.loadTexture(CameraActivity.getPhotoTaken()), null);
        }

        if (dataSource != null) {
            for (int c=0; c < 4; c++) {
                reloadPart(c, force);
            }
            reloadFreeParts();
            reloadFilter();
        }
    }

    /**
     * Any entry of parts that is not one of the four slot objects is a free part and is reloaded
     * from the asset it already carries.
     */
    public void reloadFreeParts() {
        for( CATexture hay : parts ) {
            boolean found = false;
            for( int c =0; c < 4 && !found; c++ ) {
                if( texture[c] == hay ) {
                    found = true;
                }
            }
            if( !found ) {
                reloadFreePart(hay);
            }
        }
    }

    /**
     * Loads a free part's image and layer, from resources when the asset is hardcoded and from app
     * storage otherwise; a null asset, or one with no local image that is not hardcoded, leaves
     * the texture unchanged. The proportion is width over height, for example 0.75 for a 300x400
     * image and 1.333 for 400x300, and falls back to 0.75 when no image decodes.
     */
    public void reloadFreePart( CATexture texture ) {
        Asset asset = texture.asset;

        if (asset != null) {
            if ((asset.local_image != null && asset.local_image.length() > 0) || asset.is_hardcoded == true) {
                Bitmap b;
                Bitmap s;
                if (asset.is_hardcoded) {
                    b = loadBitmapFromResource(context, asset.hardcoded_image_url);
                    s = loadBitmapFromResource(context, asset.hardcoded_layer_url);
                } else {
                    b = loadBitmapFromInternalStorage(context, asset.local_image);
                    s = loadBitmapFromInternalStorage(context, asset.local_layer);
                }
                float new_proportion = 0.75f;
                if( b != null ) {

                    new_proportion = ((float)b.getWidth() / (float)b.getHeight());
                }

                texture.setImageProportion(new_proportion);
                // The bitmaps are recycled right after being passed to loadTexture, so nothing
                // else may keep them.
                texture.reload(CATexture.loadTexture(b), CATexture.loadTexture(s));
                if (b != null) {
                    b.recycle();
                }
                if (s != null) {
                    s.recycle();
                }
            }
        }
    }

    /**
     * Reloads a slot without forcing, so a movable part keeps its current transform.
     */
    public void reloadPart(int idx) {
        reloadPart(idx, false);
    }

    /**
     * Rebuilds slot idx from the data source's current asset: decode, optional head-in-hole merge,
     * upload, copy the rendering flags, then either adjust or reset the placement. An asset that
     * is missing, or that has no image and is not hardcoded, empties the slot through reload(null,
     * null).
     */
    public void reloadPart(int idx, boolean force) {
        Asset asset = dataSource.getCurrentAsset(idx);

        if (asset != null && ((asset.local_image != null && asset.local_image.length() > 0) || asset.is_hardcoded == true)) {
            Bitmap b;
            Bitmap s;
            if (asset.is_hardcoded) {
                b = loadBitmapFromResource(context, asset.hardcoded_image_url);
                s = loadBitmapFromResource(context, asset.hardcoded_layer_url);
            } else {
                b = loadBitmapFromInternalStorage(context, asset.local_image);
                s = loadBitmapFromInternalStorage(context, asset.local_layer);
            }

            // For head-in-hole assets the camera photo is painted into the frame before upload, so
            // the slot texture carries both.
            if( asset.is_head_inhole ) {
                b = mergeFaceWithImage(asset, b, CameraActivity.getPhotoTaken());
            }

            float new_proportion = 0.75f;
            // Read before setImageProportion overwrites it, because updateTexture needs the
            // previous proportion to undo the previous asset's offset.
            float old_proportion = texture[idx].imageProportion();
            if( b != null ) {

                new_proportion = ((float)b.getWidth() / (float)b.getHeight());
            }

            texture[idx].setImageProportion(new_proportion);
            {
                texture[idx].reload(CATexture.loadTexture(b), CATexture.loadTexture(s));
                texture[idx].image_opacity = asset.image_opacity;
                texture[idx].image_blend_mode = CATexture.stringToBlendEnum(asset.image_blend_mode);
                texture[idx].layer_opacity = asset.layer_opacity;
                texture[idx].layer_blend_mode = CATexture.stringToBlendEnum(asset.layer_blend_mode);
                texture[idx].is_fullscreen = asset.is_fullscreen;
                texture[idx].is_movable = asset.is_movable;
                texture[idx].is_unfiltered = asset.is_unfiltered;
                texture[idx].uses_face_detection = asset.uses_face_detection;
                texture[idx].always_on_back = asset.always_on_back;
                // Without force, a movable part that is not fullscreen only gets the change from
                // its previous asset to the new one, so a user's moves survive. Otherwise
                // placeTexture resets it. A fullscreen part stores a null asset, so if a later
                // movable asset comes in through updateTexture, nothing is undone and the scale
                // ratio starts from 1.
                if( !force && texture[idx].is_movable && !texture[idx].is_fullscreen ) {
                    updateTexture(texture[idx], asset, dataSource.getCurrentFace(), old_proportion);
                    texture[idx].asset = asset;
                } else {
                    placeTexture(texture[idx], asset, dataSource.getCurrentFace());
                    if( texture[idx].is_fullscreen ) {
                        texture[idx].asset = null;
                    } else {
                        texture[idx].asset = asset;
                    }
                }
            }
            if (b != null) {
                b.recycle();
            }
            if (s != null) {
                s.recycle();
            }
        } else {
            texture[idx].reload(null, null);
        }
    }


    /**
     * Paints the frame, then the photo over it. The photo is scaled so its width equals the frame
     * width times hh_scale, centred, then shifted by hh_offsetx and hh_offsety as fractions of
     * half the frame size, with positive y moving up. It is drawn at alpha 204 of 255 (80%) and
     * half saturation. For example, a 600x800 frame, a 480x640 photo and hh_scale 0.5 give s =
     * 1.25 * 0.5 = 0.625, a 300x400 photo at (150, 200), and hh_offsetx 0.1 moves it 30 px right.
     */
    private Bitmap mergeFaceWithImage(Asset asset, Bitmap frame, Bitmap photoTaken) {

        Log.i("Renderer", "MERGE: " + frame.getWidth() + "," + frame.getHeight());
        // The frame, bitmap and canvas all get the default density, so drawing works in raw pixels
        // without density scaling.
        frame.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Bitmap bmOverlay = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        bmOverlay.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        canvas.drawBitmap(frame, 0, 0, null);
        Matrix tx = new Matrix();

        float s = ((float)frame.getWidth() / (float)photoTaken.getWidth()) * asset.hh_scale;
        tx.postScale(s, s);
        tx.postTranslate((frame.getWidth() - (photoTaken.getWidth() * s)) / 2.0f, (frame.getHeight() - (photoTaken.getHeight() * s)) / 2.0f);
        float x = (frame.getWidth() * asset.hh_offsetx) / 2.0f;
        float y = - (frame.getHeight() * asset.hh_offsety) / 2.0f;
        tx.postTranslate(x, y);


        Paint paint = new Paint();
        paint.setAlpha(204);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.5f);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(cf);

        canvas.drawBitmap(photoTaken, tx, paint);

        return bmOverlay;
    }

    /**
     * Ratio of the new asset scale to the old one, with a null asset counting as 1; for example,
     * going from 0.8 to 1.2 returns 1.5.
     */
    public float transformScale( Asset a, Asset b ) {
        float old_scale = a != null ? a.scale : 1;
        float new_scale = b != null ? b.scale : 1;
        return new_scale / old_scale;
    }

    /**
     * Applies or undoes an asset's offset relative to the texture's current scale. Height is width
     * / proportion * 0.75, so a 0.75 proportion gives a height equal to the width. The forward
     * path moves down by height and then by offsets * 2 with y negated. The opposite path applies
     * the exact negations in reverse, so it cancels a forward call made with the same scale and
     * proportion. For example, scale 0.5, proportion 0.75 and offsetx 0.1 give height 0.5 and x
     * 0.1.
     */
    public void updateTranslation( CATexture texture, Asset a, boolean opposite, float image_proportion ) {
        if(a != null && texture != null ) {

            float width = texture.scale();
            float height = (width / image_proportion) * 0.75f;

            float ox = a.offsetx;
            float oy = a.offsety;

            float x = ((width) * ox) * 2.0f;
            float y = -((height) * oy) * 2.0f;
            if( opposite ) {
                Log.i("Renderer","W: " + width + " H: " + height + " Ox: " + ox + " Oy: " + oy + " Tx: " + -x + " Ty: " + -y );
                texture.translate(-x, -y );
                texture.translate(0, height);
            } else {
                Log.i("Renderer","W: " + width + " H: " + height + " Ox: " + ox + " Oy: " + oy + " Tx: " + x + " Ty: " + y );
                texture.translate(0, -height );
                texture.translate(x, y);
            }
        }
    }

    /**
     * If the face-detection flag differs between the old and the new asset, the old asset is
     * dropped, so no offset is undone and the scale ratio is taken from 1. Eyes and mouth parts
     * undo the old offset with the old proportion, rescale, then apply the new offset; other
     * categories only rescale and keep their position.
     */
    private void updateTexture(CATexture texture, Asset a, CAFace face, float old_proportion ) {
        if( a != null ) {
            if( texture.asset != null && a != null) {
                if( texture.asset.uses_face_detection != a.uses_face_detection ) {
                    texture.asset = null;
                }
            }
            AssetCategory category = dataSource.getCategoryWithType(a.feature_type);
            if( category != null && category.base_type != null && (("eyes".equals(category.base_type)) || ("mouth".equals(category.base_type)))) {
                updateTranslation(texture, texture.asset, true, old_proportion);
                texture.scale(transformScale(texture.asset, a));
                updateTranslation(texture, a, false, texture.imageProportion());
            } else {
                texture.scale(transformScale(texture.asset, a));
            }
        }
    }

    /**
     * Needs a non-null face because its fields are read first. zf = 2.2 * eyesDistance / 480, so
     * an eye distance of 60 px gives 0.275. Fullscreen assets and assets without face detection
     * start at the origin at scale 1, and only fullscreen ones have their rotation zeroed here.
     */
    private void placeTexture(CATexture texture, Asset asset, CAFace face) {

        PointF p = face.midPoint;
        float ed = face.eyesDistance;
        float confidence = face.confidence;
        float e = 0.75f;

        Log.i("Renderer", "Confidence: " + confidence + ", Eye distance: " + ed + ", Mid Point: (" + p.x + ", " + p.y + ")");

        float zf = (2.2f * ed) / 480;


        AssetCategory category = dataSource.getCategoryWithType(asset.feature_type);

        if( asset.is_fullscreen ) {
            texture.setLocation(0, 0);
            texture.setScale(1.0f);
            texture.setRotation(0.0f);
        } else {
            if( asset.uses_face_detection ) {
                texture.setScale(zf);
                // Converts the face midpoint, moved down by 2.2 * ed / 4 pixels, into normalized
                // coordinates with y flipped; for example, p = (240, 300) and ed = 60 give x = 0
                // and y = -(300 + 33 - 320) / 320 = -0.040625.
                texture.setLocation((p.x - (480.0f/2.0f)) / (480.0f/2.0f), -(p.y + (((2.2f * ed) / 4.0f)) - (640.0f/2.0f)) / (640.0f/2.0f));
            } else {
                texture.setLocation(0, 0);
                texture.setScale(1.0f);
            }

            float x = 0.0f;
            float y = 0.0f;
            // Category lift in units of zf: eyes 0.5 * 0.75 + 0.2 * 0.75 = 0.525 zf, mouth 0.15
            // zf, headpiece 0.75 + 0.15 = 0.9 zf; with zf = 0.275, eyes rise by about 0.144.
            if( asset.uses_face_detection && category != null && category.base_type != null ) {
                if( "eyes".equals(category.base_type) ) {
                    y = (zf / 2.0f) * e;
                    y += (zf / 5.0f) * e;

                } else if( "mouth".equals(category.base_type) ) {
                    y = 0.0f;
                    y += (zf / 5.0f) * e;
                } else if( "headpiece".equals(category.base_type) ) {
                    y = zf * e;
                    y += (zf / 5.0f) * e;
                }
            }
            // The asset scale multiplies the face scale, and width and height come from that
            // combined scale, so the offsets below grow with the part. The lift minus height is
            // applied first, then the offsets as in updateTranslation, and the rotation is
            // converted from degrees to radians.
            texture.scale(asset.scale);

            float width = texture.scale();
            float height = (texture.scale() / texture.imageProportion()) * 0.75f;

            float ox = asset.offsetx;
            float oy = asset.offsety;
            texture.translate (x, y - height);
            texture.translate (( width ) * ox * 2.0f, -( height ) * oy * 2.0f);
            texture.setRotation((float) ((asset.rotation * Math.PI) / 180.0f));

        }
    }



    /**
     * Builds a new filter object on every call. The ACV and channel-mixer types use the hardcoded
     * resource when harcoded_settings_url is nonzero, or the local settings string when it is
     * non-empty; otherwise, and for any other type, a plain pass-through CAFilter is used. With no
     * current filter the field becomes null and render skips the filter step.
     */
    public void reloadFilter() {
        Filter f = dataSource.getCurrentFilter();
        if( f != null ) {
            Log.i("Renderer", "FILTER TYPE: " + f.filter_type + " SETTINGS: " + f.local_settings);
            if( f.filter_type.equals("kFAACVFilter")) {
                if( f.is_hardcoded ) {
                    if( f.harcoded_settings_url == 0 ) {
                        filter = new CAFilter( R.raw.kamio_filter_vertex, R.raw.kamio_simple_fragment );
                    } else {
                        filter = new ACVFilter( f.harcoded_settings_url, R.raw.kamio_filter_vertex, R.raw.kamio_acv_fragment );
                    }
                } else {
                    if( f.local_settings != null && f.local_settings.length() > 0 ) {
                        filter = new ACVFilter(f.local_settings, R.raw.kamio_filter_vertex, R.raw.kamio_acv_fragment);
                    } else {
                        filter = new CAFilter( R.raw.kamio_filter_vertex, R.raw.kamio_simple_fragment );
                    }
                }
            } else if( f.filter_type.equals("kFAChannelMixerFilter")) {
                if( f.is_hardcoded ) {
                    if( f.harcoded_settings_url == 0 ) {
                        filter = new CAFilter( R.raw.kamio_filter_vertex, R.raw.kamio_simple_fragment );
                    } else {
                        filter = new ChannelMixerFilter( f.harcoded_settings_url, R.raw.kamio_filter_vertex, R.raw.kamio_channel_mixer_fragment );
                    }
                } else {
                    if( f.local_settings != null && f.local_settings.length() > 0 ) {
                        filter = new ChannelMixerFilter(f.local_settings, R.raw.kamio_filter_vertex, R.raw.kamio_channel_mixer_fragment);
                    } else {
                        filter = new CAFilter( R.raw.kamio_filter_vertex, R.raw.kamio_simple_fragment );
                    }
                }
            } else {
                filter = new CAFilter( R.raw.kamio_filter_vertex, R.raw.kamio_simple_fragment );
            }

            filter.contrast = f.base_contrast;
            filter.brightness = f.base_brightness;
            filter.saturation = f.base_saturation;

            // && binds tighter than ||, so a layer texture is built when local_layer is non-empty
            // or the filter is hardcoded; a hardcoded layer id of 0 decodes to null and falls back
            // to a 0.75 proportion.
            if (f.local_layer != null && f.local_layer.length() > 0 || f.is_hardcoded ) {
                Bitmap b;
                if( f.is_hardcoded ) {
                    b = loadBitmapFromResource(context, f.harcoded_layer_url);
                } else {
                    b = loadBitmapFromInternalStorage(context, f.local_layer);
                }
                float new_proportion = 0.75f;
                if( b != null ) {
                    new_proportion = (float)b.getWidth() / (float)b.getHeight();
                }

                filter.layer_texture = new CATexture(CATexture.loadTexture(b), null);
                filter.layer_texture.setImageProportion(new_proportion);
                filter.layer_texture.image_opacity = f.layer_opacity;
                filter.layer_texture.image_blend_mode = CATexture.stringToBlendEnum(f.blend_mode);

                if( b != null ) {
                    b.recycle();
                }
            }
            // load needs the GL context; loadParts reaches this from onSurfaceCreated on the GL
            // thread.
            filter.load(context);
        }
        else {
            filter = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
                           float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }


    /**
     * Acts only in edit mode, applying the detector's per-event factor to the last selected part
     * in drawing order; it returns false otherwise.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        if( isEditModeOn() ) {
            for (int c = parts.size() - 1; c >= 0; c--) {
                CATexture texture = parts.get(c);
                if( texture.isSelected() ) {
                    texture.scale(detector.getScaleFactor());
                    break;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public void onShowPress(MotionEvent arg0) {


    }

    /**
     * Like onScale, it rotates only the last selected part in drawing order, with the detector's
     * angle negated.
     */
    @Override
    public boolean OnRotation(RotationGestureDetector rotationDetector) {

        if( isEditModeOn() ) {

            for (int c = parts.size() - 1; c >= 0; c--) {
                CATexture texture = parts.get(c);
                if( texture.isSelected() ) {
                    texture.rotate(-rotationDetector.getAngle());
                    break;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Converts pixel distances to normalized units, where the surface spans 2, by dividing by the
     * surface size and doubling. x is negated because distanceX is the previous position minus the
     * current one; y keeps its sign because screen y grows down while GL y grows up. For example,
     * a 54 px drag right on a 1080 px surface gives +0.1.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        if( isEditModeOn() ) {

            for (int c = parts.size() - 1; c >= 0; c--) {
                CATexture texture = parts.get(c);
                if( texture.isSelected()) {
                    texture.translate(-distanceX / mWidth * 2, distanceY / mHeight * 2);
                    break;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Hit-tests a copy of parts from the top down and publishes the reordered copy at the end.
     * With nothing selected, the topmost part under the tap is selected and moved to the end. In
     * edit mode every visited part is deselected, the current top entry cannot be picked, and a
     * lower hit sends the top entry to the front and brings the hit part to the end. Tapping where
     * parts overlap therefore cycles through them, and a miss deselects the parts visited.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        ArrayList<CATexture> p = new ArrayList(parts);
        if( p.size() > 0) {
            if( !isEditModeOn() ) {
                boolean found = false;
                for (int c = p.size() - 1; c >= 0; c--) {
                    CATexture texture = p.get(c);
                    if (texture.isPickedByPoint(event.getX(), event.getY(), mWidth, mHeight)) {
                        texture.setSelected(true);
                        p.remove(c);
                        p.add(p.size(), texture);
                        found = true;
                        if( mCanvasClickedListener != null ) {
                            mCanvasClickedListener.didClickPart(texture);
                        }
                        break;
                    }
                }
                if( mCanvasClickedListener != null && !found ) {
                    mCanvasClickedListener.didntClickPart();
                }
            } else {
                boolean found = false;
                CATexture topMost = p.get(p.size() - 1);
                for (int c = p.size() - 1; c >= 0; c--) {
                    CATexture texture = p.get(c);
                    texture.setSelected(false);
                    if ( texture.isPickedByPoint(event.getX(), event.getY(), mWidth, mHeight) && c != p.size()-1) {
                        p.remove(topMost);
                        p.add(0, topMost);
                        texture.setSelected(true);
                        p.remove(texture);
                        p.add(p.size(), texture);
                        found = true;
                        if( mCanvasClickedListener != null ) {
                            mCanvasClickedListener.didClickPart(texture);
                        }
                        break;
                    }
                }
                if( mCanvasClickedListener != null && !found ) {
                    mCanvasClickedListener.didntClickPart();
                }
            }
            // Assigning a new list instead of editing the old one leaves any loop already running
            // over the previous list undisturbed.
            parts = p;
            mCanvasView.requestRender();
        }
        return true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        render();
    }

    /**
     * Kept for the screen-pass viewport and for touch conversion in the gesture handlers.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Runs on each new GL context. It loads parts (forced only the first time), loads blend modes,
     * marks the shared filter dirty and builds the border and simple programs; within this class
     * mProgram is only tested against 0 in render.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "SURFACE CREATED");
        GLES20.glClearColor(1.0f,1.0f,1.0f,1.0f);
        loadParts(firstLoad);
        CATexture.loadBlendModes(context);
        noFilter().setDirty(true);
        mBorderProgram = CAFilter.createProgramWithVertex(context, R.raw.border_vertex, R.raw.border_fragment);
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, readTextFileFromRawResource(context,R.raw.simple_vertex));
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, readTextFileFromRawResource(context,R.raw.simple_fragment));

        mProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(mProgram, vs);           // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fs);         // add the fragment shader to program
        GLES20.glLinkProgram(mProgram);                  // creates OpenGL ES program executables


        // Two framebuffers, each with a 480x640 colour texture; the default framebuffer is bound
        // again afterwards.
        _frameBuffers = new int[2];
        GLES20.glGenFramebuffers(2, _frameBuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[0]);


        _processingTexture = CATexture.createRenderTextureOfSize(480, 640);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _processingTexture, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[1]);

        _exportTexture = CATexture.createRenderTextureOfSize(480, 640);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _exportTexture, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        firstLoad = false;
    }

    /**
     * Deselects every part, then moves slot idx to the end of parts and selects it; it does not
     * request a render.
     */
    public void bringPieceToFront(int idx) {
        ArrayList<CATexture> p = new ArrayList(parts);
        if( p.size() > 0 ) {
            for( CATexture t : p ) {
                t.setSelected(false);
            }
            CATexture texture = this.texture[idx];
            p.remove(texture);
            p.add(p.size(), texture);
            texture.setSelected(true);

            parts = p;
        }
    }

    /**
     * Edit mode means at least one part is selected; the scale, rotate and scroll handlers act
     * only in this mode.
     */
    public boolean isEditModeOn() {

        for( CATexture t : parts ) {
            if( t.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a raw resource line by line, ending each line with '\n', and returns null if reading
     * fails.
     */
    public static String readTextFileFromRawResource(Context context,
                                                     int resourceId)
    {
        final InputStream inputStream = context.getResources()
                .openRawResource(resourceId);
        final InputStreamReader inputStreamReader = new InputStreamReader(
                inputStream);
        final BufferedReader bufferedReader = new BufferedReader(
                inputStreamReader);

        String nextLine;
        final StringBuilder body = new StringBuilder();

        try
        {
            while ((nextLine = bufferedReader.readLine()) != null)
            {
                body.append(nextLine);
                body.append('\n');
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                bufferedReader.close();
            }
            catch (IOException e)
            {
            }
        }

        return body.toString();
    }

    /**
     * Returns 0 and logs the info log when compilation fails; onSurfaceCreated attaches the result
     * without checking it.
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        int[] compiled = new int[1];
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("SHADER", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Static, so one object is shared and outlives a recreated surface; onSurfaceCreated marks it
     * dirty so that render loads it again.
     */
    public static CAFilter noFilter() {
        if( mNoFilter == null ) {
            mNoFilter = new CAFilter( R.raw.kamio_filter_vertex, R.raw.kamio_simple_fragment );
        }
        return mNoFilter;
    }

    /**
     * Returns null for a null or empty path and when the file cannot be opened or read.
     */
    public static Bitmap loadBitmapFromInternalStorage(Context context, String path) {
        Bitmap b = null;
        if( path != null && path.length() > 0 ) {
            try {
                InputStream inputStream = context.openFileInput(path);
                b = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Id 0 means no image; inScaled false keeps the resource at its pixel size, which the
     * width-over-height proportions use.
     */
    public static Bitmap loadBitmapFromResource( Context context, int drawable ) {

        Bitmap b = null;
        if( drawable != 0 ) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            b = BitmapFactory.decodeResource(context.getResources(), drawable, options);
        }
        return b;
    }

    /**
     * Reads 480x640 pixels from the currently bound framebuffer. A direct ByteBuffer is
     * big-endian, so getInt returns the bytes in R, G, B, A order. The repacking moves the low
     * byte (alpha) to the top and shifts the colour bytes down by one byte, toward the ARGB layout
     * Bitmap expects.
     */
    public static Bitmap exportToImage(Bitmap watermark) {

        int w = 480;
        int h = 640;

        int sz = w * h * 4;
        ByteBuffer bb = ByteBuffer.allocateDirect(sz);
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
        bb.position(0);
        IntBuffer arr = IntBuffer.allocate(sz);
        for( int c = 0; c < w * h; c++ ) {
            int colorRGBA = bb.getInt();
            int colorARGB = (colorRGBA & 0xFF000000) >> 8 |
                    (colorRGBA & 0x00FF0000) >> 8 |
                    (colorRGBA & 0x0000FF00) >> 8|
                    (colorRGBA & 0x000000FF) << 24;
            arr.put(colorARGB);
        }

        Bitmap original = Bitmap.createBitmap(arr.array(), w, h, Bitmap.Config.ARGB_8888);
        // glReadPixels fills rows from the bottom up, so the image is flipped vertically before
        // the watermark is added.
        Matrix matrix = new Matrix();
        matrix.preScale(1.0f, -1.0f);
        Bitmap filtered = Bitmap.createBitmap(original, 0, 0, w, h, matrix, false);

        // createBitmap may return its source unchanged, so the original is recycled only when a
        // new bitmap was made.
        if( filtered != original ) {
            original.recycle();
        }

        addWatermark(filtered, watermark);

        return filtered;
    }

    /**
     * Draws the watermark at its own pixel size in the bottom-left corner of base; a null
     * watermark leaves base unchanged.
     */
    private static void addWatermark(Bitmap base, Bitmap watermark) {

        if( watermark != null ) {
            Canvas bitCanvas = new Canvas(base);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            Log.i("Renderer", "BITMAP: " + base.getWidth() + "," + base.getHeight());
            Log.i("Renderer", "WATERMARK: " + watermark.getWidth() + "," + watermark.getHeight());
            bitCanvas.drawBitmap(watermark, null, new Rect(0, base.getHeight() - watermark.getHeight(), watermark.getWidth(), base.getHeight()), paint);
        }
    }
}
