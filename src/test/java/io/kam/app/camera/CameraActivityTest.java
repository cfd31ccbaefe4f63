/*
 * Drives CameraActivity end to end under Robolectric with native graphics, while a shadow Camera
 * plays the device. The main test opens the bundled channel. It checks the preview and cycles the
 * flash, then shoots with the back and front cameras, checking which colour ends up on top. It
 * then picks three roll images, pans or zooms each one, and checks that the 480x640 crop matches
 * the visible area. Finally it reopens with an unknown channel while the camera is busy. activity
 * and time are shared by the helpers, and time has to rise with each touch event.
 */
package io.kam.app.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.editor.EditorActivity;
import io.kam.app.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics gives real pixel data for setPixel, compress and getPixel. The qualifiers fix
 * the screen at 360x640 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = CameraActivityTest.DeviceCamera.class)
public class CameraActivityTest {

    /** Plays the device: the shutter hands over the JPEG the sensor "took". */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances; the test sets it before the
         * activity opens the camera.
         */
        static byte[] sensorJpeg;
        static boolean busy; // another app holds the camera

        @Implementation
        protected static Camera open(int cameraId) {
            // Fails the way the platform does when another app holds the camera, so the activity's
            // error handling is exercised.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls the JPEG callback synchronously with the stored bytes; the shutter and raw
            // callbacks are skipped.
            jpeg.onPictureTaken(sensorJpeg, null);
        }
    }

    private CameraActivity activity;
    /**
     * Event time in ms, moved forward 16 ms per touch so the events arrive in order.
     */
    private long time;

    @Test
    public void takeSwitchFlashPickPanZoomAndSelect() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Index 0 is the back camera and 1 is the front, so switching cameras moves from one to
        // the other.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Upright as 480x640. For the back camera, a quarter turn brings the left half to the top,
        // so the sample at (240, 100) must be red.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); // sideways: left red, right blue
        frame.eraseColor(Color.RED);
        for (int x = 320; x < 640; x++) for (int y = 0; y < 480; y++) frame.setPixel(x, y, Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        DeviceCamera.sensorJpeg = jpeg.toByteArray();

        // This is the bundled channel, BUNDLED_CHANNEL_ID.
        int channelId = Configuration.getHardcodedChannels(RuntimeEnvironment.getApplication()).get(0).id;
        activity = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("channel_id", channelId)).setup().get();
        idle();
        assertNotNull(((ImageView) activity.findViewById(R.id.guideImage)).getDrawable());
        ViewGroup box = (ViewGroup) activity.findViewById(R.id.camera_preview);
        // The preview is expected to be the last child that the activity added to the box.
        CameraPreview preview = (CameraPreview) box.getChildAt(box.getChildCount() - 1);
        DeviceCamera backCam = camera();
        assertTrue(backCam.isPreviewing());
        assertSame(preview.getHolder(), backCam.getPreviewDisplay());

        ImageButton flash = (ImageButton) activity.findViewById(R.id.button_flash);
        // The clicks cycle auto, on, off and back to auto. The middle step also sets the camera
        // parameter to "on".
        assertIcon(flash, R.drawable.actionbar_automaticflash_button_icon); // the camera's default
        flash.performClick();
        assertIcon(flash, R.drawable.actionbar_flashon_button_icon);
        assertEquals("on", ReflectionHelpers.<Camera>getField(activity, "mCamera").getParameters().getFlashMode());
        flash.performClick();
        assertIcon(flash, R.drawable.actionbar_noflash_button_icon);
        flash.performClick();
        assertIcon(flash, R.drawable.actionbar_automaticflash_button_icon);

        activity.findViewById(R.id.button_capture).performClick(); // back camera: turned upright, red on top
        idle();
        TouchImageView photo = (TouchImageView) activity.findViewById(R.id.preview_image);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertFalse(backCam.isPreviewing());
        // 480 wide proves the 640x480 frame was turned upright.
        assertEquals(480, CameraActivity.getPhotoTaken().getWidth());
        assertTrue(Color.red(CameraActivity.getPhotoTaken().getPixel(240, 100)) > 200);
        activity.findViewById(R.id.button_retake).performClick();
        assertEquals(View.GONE, photo.getVisibility());
        assertTrue(backCam.isPreviewing());

        // The front camera's image is flipped, so blue, not red, lands on top at the same sample
        // point.
        activity.findViewById(R.id.button_camera).performClick(); // front camera: flipped, blue on top
        assertTrue(backCam.isReleased());
        assertTrue(camera().isPreviewing());
        assertSame(preview.getHolder(), camera().getPreviewDisplay());
        activity.findViewById(R.id.button_capture).performClick();
        assertTrue(Color.blue(CameraActivity.getPhotoTaken().getPixel(240, 100)) > 200);
        activity.findViewById(R.id.button_retake).performClick();

        activity.findViewById(R.id.button_photoroll).performClick(); // a cancelled pick changes nothing
        // A cancelled pick must leave the photo hidden.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, photo.getVisibility());

        // The offsets stay inside each image's pan range, so the drag comes through without
        // clamping.
        pickAndSelect(gradient(1600, 1200), -100, 0, false); // landscape: pan sideways
        pickAndSelect(gradient(1200, 2000), -30, -150, true); // portrait: zoom, then pan
        pickAndSelect(gradient(1500, 2500), 0, -50, false); // portrait, 3.75 megapixels

        // a channel id that matches no channel; another app takes the camera while the screen is away
        ActivityController<CameraActivity> noCamera = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("channel_id", -1)).setup();
        activity = noCamera.get();
        DeviceCamera.busy = true;
        noCamera.pause().resume();
        for (int button : new int[] {R.id.button_flash, R.id.button_camera, R.id.button_photoroll, R.id.button_retake}) activity.findViewById(button).performClick();
        DeviceCamera.busy = false;
        // After the next resume the camera opens and previews again.
        noCamera.pause().resume(); // the camera is free again
        assertTrue(camera().isPreviewing());
    }

    private void pickAndSelect(Bitmap image, float dx, float dy, boolean zoom) throws Exception {
        File file = new File(activity.getCacheDir(), "roll.png");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        activity.findViewById(R.id.button_photoroll).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        TouchImageView photo = (TouchImageView) activity.findViewById(R.id.preview_image);
        // Polls for at most 250 × 20 ms = 5 s until the picked image is shown.
        for (int i = 0; i < 250 && photo.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        Bitmap shown = CameraActivity.getPhotoTaken();
        assertTrue(Math.min(shown.getWidth(), shown.getHeight()) >= 480); // still covers the 480x640 crop
        float fit = photo.getRealScale();
        // The fit scale covers the view. For a 360x640 view showing 1600x1200, max(0.225, 0.5333)
        // = 0.5333, so the height fills and the sides overflow.
        assertEquals(Math.max(photo.getWidth() / (float) shown.getWidth(), photo.getHeight() / (float) shown.getHeight()), fit, 1e-4);

        if (zoom) { // two fingers spread from 160 to 320 px apart
            touch(MotionEvent.ACTION_DOWN, 100, 200);
            // Bits 8 and up hold the pointer index, so this marks pointer 1 going down.
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 200, 260, 200);
            // At s = 4 the fingers are at 20 and 340, 320 px apart, twice the starting 160 px, so
            // the scale must grow past 1.5 times the fit.
            for (int s = 1; s <= 4; s++) touch(MotionEvent.ACTION_MOVE, 100 - 20 * s, 200, 260 + 20 * s, 200);
            touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 20, 200, 340, 200);
            touch(MotionEvent.ACTION_UP, 20, 200);
            assertTrue(photo.getRealScale() > fit * 1.5f);
        }
        PointF before = photo.getRealTranslation();
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 200 + dx / 2, 300 + dy / 2);
        touch(MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy);
        touch(MotionEvent.ACTION_UP, 200 + dx, 300 + dy);
        PointF t = photo.getRealTranslation();
        // The translation must follow the drag exactly, to 0.01 px.
        assertEquals(before.x + dx, t.x, 0.01);
        assertEquals(before.y + dy, t.y, 0.01);

        // what the user sees, as fractions of the photo (the gradient's red is x, green is y)
        float s = photo.getRealScale();
        // For example, t.x = -100, s = 0.5 and width 1600 give left = 100 / 0.5 / 1600 = 0.125.
        float left = -t.x / s / shown.getWidth(), top = -t.y / s / shown.getHeight();
        float right = (photo.getWidth() - t.x) / s / shown.getWidth(), bottom = (photo.getHeight() - t.y) / s / shown.getHeight();

        activity.findViewById(R.id.button_select).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        Bitmap crop = CameraActivity.getPhotoTaken();
        assertEquals(480, crop.getWidth());
        assertEquals(640, crop.getHeight());
        // The gradient encodes position, so the crop's corner colours must match the visible
        // edges. A tolerance of 0.02 is about 5 colour levels.
        assertEquals(left, Color.red(crop.getPixel(0, 0)) / 255f, 0.02);
        assertEquals(top, Color.green(crop.getPixel(0, 0)) / 255f, 0.02);
        assertEquals(right, Color.red(crop.getPixel(479, 639)) / 255f, 0.02);
        assertEquals(bottom, Color.green(crop.getPixel(479, 639)) / 255f, 0.02);
        assertEquals(1, CameraActivity.faceCount());
        activity.findViewById(R.id.button_retake).performClick();
    }

    private static Bitmap gradient(int w, int h) {
        int[] pixels = new int[w * h];
        // Integer math: red = 255·x/(w−1) and green = 255·y/(h−1), so x = 1599 with w = 1600 gives
        // 255.
        for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(255 * (i % w) / (w - 1), 255 * (i / w) / (h - 1), 0);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        int[] ids = new int[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            // Pointer ids equal their index, so a pointer keeps its id across events.
            ids[i] = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 16;
        activity.findViewById(R.id.preview_image).dispatchTouchEvent(
                MotionEvent.obtain(0, time, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    private DeviceCamera camera() {
        // Reads the activity's private mCamera each time, because switching cameras replaces it.
        return Shadow.extract(ReflectionHelpers.<Camera>getField(activity, "mCamera"));
    }

    private void assertIcon(ImageButton button, int drawable) {
        // Drawables loaded from the same resource share a constant state, which identifies the
        // icon.
        assertSame(activity.getResources().getDrawable(drawable, null).getConstantState(), button.getDrawable().getConstantState());
    }

    private static void idle() {
        // Moves the main looper clock 50 ms ahead and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
