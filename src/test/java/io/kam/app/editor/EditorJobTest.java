/*
 * Runs the photo editor end to end under Robolectric, once for the bundled channel and once for a
 * channel fetched by DownloadManager, both through edit(). edit() seeds the photo and the locale's
 * watermark. It checks that an early exit and a recreate leave one working editor. It then plays
 * the renderer's callbacks by hand while picker clicks and synthetic touches steer the editor.
 * pick() waits on the GL thread's event queue, and spot(), centre(), drag(), twoFingers() and
 * touch() turn part positions into MotionEvents for glEditorView, all sharing one clock in time
 * and down.
 */
package io.kam.app.editor;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.*;
import android.widget.ImageView;

import com.activeandroid.ActiveAndroid;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Asset;
import io.kam.app.model.Banner;
import io.kam.app.ui.ShareFragment;
import io.kam.app.util.*;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

/** The editor as the camera opens it; the test plays the GL thread's renderer calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EditorJobTest {

	Application app = RuntimeEnvironment.getApplication();
	EditorActivity activity;
	EditorFragment editor;
	EditorRenderer renderer;
	/**
	 * time starts at 1000 and gains 20 ms per event; down keeps the latest ACTION_DOWN's time for
	 * the moves and ups that follow it.
	 */
	long time = 1000, down;

	@Test
	public void editsBundledChannel() throws Exception {
		edit(Configuration.BUNDLED_CHANNEL_ID);
	}

	@Test
	public void editsDownloadedChannel() throws Exception {
		StandInServer.start();
		ActiveAndroid.initialize(app);
		Intent run = new Intent(app, DownloadManager.class).putExtra("channel_id", 1);
		// getDeclaredMethod with setAccessible reaches the non-public handler, so the download
		// runs on the test thread before edit(1) begins.
		Method handle = DownloadManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildIntentService(DownloadManager.class, run).create().get(), run);
		edit(1);
	}

	private void edit(int channelId) throws Exception {
		ActiveAndroid.initialize(app);
		// The export checked after Done must come back at this 480x640 size.
		CameraActivity.setPhotoTaken(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
		// The locale's watermark as MainActivity stores it.
		Bitmap mark = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		mark.eraseColor(Color.RED);
		FileOutputStream out = app.openFileOutput("mark", 0);
		mark.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Banner banner = new Banner();
		banner.local_path = "mark";
		Locale l = Locale.getDefault();
		// The key is built from the default locale's country and language, so the editor finds
		// this banner whatever locale the test runs in.
		UserDefaults.getSharedUserDefaults().save(app, banner, Configuration.kLocalizedWatermark(l.getCountry(), l.getLanguage()));

		// Extras as CameraActivity.editPhoto passes them.
		Intent start = new Intent().putExtra("path", "path_should_be_here").putExtra("channel_id", channelId);
		// Left within half a second: the timer that opens the first picker doesn't fire.
		final Throwable[] thrown = new Throwable[1];
		// Records a throw from any thread, such as the picker timer firing on the destroyed
		// activity; sleeping 600 ms outlasts its half-second delay.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		Robolectric.buildActivity(EditorActivity.class, start).setup().pause().stop().destroy();
		Thread.sleep(600);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(thrown[0]);
		// Recreated (a configuration change), the activity keeps its one editor.
		activity = Robolectric.buildActivity(EditorActivity.class, start).setup().recreate().get();
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());
		editor = (EditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		renderer = editor.renderer;
		int w = editor.glEditorView.getWidth(), h = editor.glEditorView.getHeight();
		// Integer division keeps the photo's 3:4 shape, e.g. a width of 360 needs a height of 480.
		assertEquals(w * 4 / 3, h);
		// Same order as GLSurfaceView uses: created, then resized to the view's measured size,
		// then one frame.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, w, h);
		renderer.onDrawFrame(null);

		// Random parts in every part category; the first category's picker opens by itself.
		int filters = -1;
		for (int c = 0; c < editor.categories.size(); c++) {
			assertNotNull(editor.categoryButton[c].getDrawable());
			if (editor.categories.get(c).is_filter) {
				filters = c;
			} else {
				assertSame(editor.getCurrentAsset(c), renderer.texture[c].asset);
				assertNotNull(renderer.texture[c].imageTexture);
			}
		}
		// Requires a filter category past index 1, because categories 0 and 1 serve as parts 0 and
		// 1 below; -1 would mean none was found.
		assertTrue(filters > 1);
		// Polls for up to 250 x 20 ms = 5 s, running main-looper work between sleeps.
		for (int i = 0; i < 250 && editor.pickerView.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(editor.categoryButton[0].isSelected() && renderer.texture[0].isSelected());
		List<Asset> hats = editor.hashedAssets.get(editor.categories.get(0).feature_type);
		// One entry per asset, plus a last entry for none.
		assertEquals(hats.size() + 1, editor.pickerLayout.getChildCount());
		assertNotNull(((ImageView) ((ViewGroup) editor.pickerLayout.getChildAt(0)).getChildAt(0)).getDrawable());

		// Picking a part, then none, reloads slot 0.
		int other = (editor.selectedIndex[0] + 1) % hats.size();
		pick(other);
		assertSame(hats.get(other), renderer.texture[0].asset);
		assertNotNull(renderer.texture[0].imageTexture);
		pick(hats.size());
		assertNull(editor.getCurrentAsset(0));
		assertNull(renderer.texture[0].imageTexture);
		pick(other);

		// The filter category lists the filters and none.
		editor.categoryButton[filters].performClick();
		assertEquals(editor.filters.size() + 1, editor.pickerLayout.getChildCount());
		for (int f = 0; f < editor.filters.size(); f++) {
			pick(f);
			// Only filter_type kFAACVFilter should give an ACVFilter, and every other type a
			// ChannelMixerFilter; the layer opacity must match exactly.
			boolean acv = "kFAACVFilter".equals(editor.filters.get(f).filter_type);
			assertEquals(acv ? ACVFilter.class : ChannelMixerFilter.class, renderer.filter.getClass());
			assertEquals(editor.filters.get(f).layer_opacity, renderer.filter.layer_texture.image_opacity, 0);
		}
		pick(editor.filters.size());
		assertNull(renderer.filter);

		// Taps: on empty canvas ends editing; where part 1 lies under part 0, selects 0, then 1.
		drag(2, 2, 0, 0);
		assertFalse(renderer.isEditModeOn());
		assertEquals(View.GONE, editor.pickerView.getVisibility());
		CATexture part = renderer.texture[1];
		// This point is covered by parts 0 and 1 and by no other part, so repeated taps there
		// cycle between just these two.
		float[] at = spot(renderer.texture[0], part);
		drag(at[0], at[1], 0, 0);
		assertTrue(renderer.texture[0].isSelected() && editor.categoryButton[0].isSelected());
		drag(at[0], at[1], 0, 0);
		assertTrue(part.isSelected() && !renderer.texture[0].isSelected());
		assertSame(part, renderer.parts.get(renderer.parts.size() - 1));
		assertTrue(editor.categoryButton[1].isSelected());
		assertEquals(View.VISIBLE, editor.pickerView.getVisibility());

		// Drag by (60, 40) px, pinch 200 -> 320 px apart, then turn the fingers 30 degrees.
		float[] was = centre(part);
		drag(at[0], at[1], 60, 40);
		float[] moved = centre(part);
		assertArrayEquals(new float[] { was[0] + 60, was[1] + 40 }, moved, 1);
		float scale = part.scale();
		twoFingers(moved, 100, 160, 0);
		// A radius of 100 to 160 per side spreads the fingers 1.6 times; the 1.3 bound leaves
		// slack.
		assertTrue(part.scale() > scale * 1.3f);
		twoFingers(moved, 150, 150, 30);
		// A counterclockwise turn of 30 degrees is stored as -pi/6, about -0.524.
		assertEquals(-Math.PI / 6, part.rotation, 0.02);

		// Back asks first; "no" stays.
		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.at170), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ask.isShowing() || activity.isFinishing());

		// Done: the next frame exports 480x640 with the watermark bottom left, then ShareFragment.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.done_item));
		renderer.onDrawFrame(null);
		idle();
		ShareFragment share = (ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals("480x640", share.bitmap.getWidth() + "x" + share.bitmap.getHeight());
		// (50, 620) lies 50 px in and 20 px above the bottom edge, inside the 100x40 red watermark
		// placed bottom left.
		assertEquals(Color.RED, share.bitmap.getPixel(50, 620));
		assertSame(editor.template, share.template);
		assertEquals(editor.csvFromCurrentAssets(), share.asset_list);

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(channelId, shadowOf(activity).getResultIntent().getIntExtra("channel_id", 0));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Child 1 of the entry at index takes the click; an index equal to the asset count picks none.
	 */
	private void pick(int index) throws Exception {
		((ViewGroup) editor.pickerLayout.getChildAt(index)).getChildAt(1).performClick();
		// Wait until the GL thread has run the reload the click queued.
		final CountDownLatch done = new CountDownLatch(1);
		// The GL thread runs queued events in order, so this marker runs only after the click's
		// reload; waiting is capped at 5 s.
		editor.glEditorView.queueEvent(new Runnable() { public void run() { done.countDown(); } });
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** A point on these parts and no other. */
	private float[] spot(CATexture... only) {
		int w = renderer.mWidth, h = renderer.mHeight;
		for (int y = 0; y < h; y += 4) {
			for (int x = 0; x < w; x += 4) {
				int on = 0;
				// on gains 1 for each covering part in renderer.parts and 10 for each covering
				// listed part. With two listed parts, 22 means both hit and nothing else; a third
				// covering part would make it 23.
				for (CATexture t : renderer.parts) if (t.isPickedByPoint(x, y, w, h)) on++;
				for (CATexture t : only) if (t.isPickedByPoint(x, y, w, h)) on += 10;
				if (on == 11 * only.length) return new float[] { x, y };
			}
		}
		throw new AssertionError("no such spot");
	}

	private float[] centre(CATexture t) {
		// Maps -1..1 to pixels with y flipped: locationX 0 gives width/2, and locationY 1 gives
		// row 0.
		return new float[] { (t.locationX + 1) / 2 * renderer.mWidth, (1 - t.locationY) / 2 * renderer.mHeight };
	}

	private void drag(float x, float y, float dx, float dy) {
		// A down, four moves in quarter steps, then an up; zero offsets give a tap in place.
		touch(ACTION_DOWN, x, y);
		for (int s = 1; s <= 4; s++) touch(ACTION_MOVE, x + dx * s / 4, y + dy * s / 4);
		touch(ACTION_UP, x + dx, y + dy);
	}

	/** Fingers r0 then r1 from c on each side, their line turning by degrees counterclockwise. */
	private void twoFingers(float[] c, float r0, float r1, float degrees) {
		// p holds x0, y0, x1, y1; the first down carries only finger 0.
		float[] p = fingers(c, r0, 0);
		touch(ACTION_DOWN, p[0], p[1]);
		touch(ACTION_POINTER_2_DOWN, p);
		// Radius and angle move together, e.g. 100 to 160 px in steps of 10.
		for (int s = 1; s <= 6; s++) touch(ACTION_MOVE, p = fingers(c, r0 + (r1 - r0) * s / 6, degrees * s / 6));
		touch(ACTION_POINTER_2_UP, p);
		touch(ACTION_UP, p[0], p[1]);
	}

	private static float[] fingers(float[] c, float r, float degrees) {
		// Finger 1 sits at c plus (dx, -dy) and finger 0 mirrors it. Screen y grows downward, so
		// the minus turns the line counterclockwise as seen. At 0 degrees and r 100 the fingers
		// sit 100 px left and right of c.
		float dx = (float) (r * Math.cos(Math.toRadians(degrees))), dy = (float) (r * Math.sin(Math.toRadians(degrees)));
		return new float[] { c[0] - dx, c[1] + dy, c[0] + dx, c[1] - dy };
	}

	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			(props[i] = new PointerProperties()).id = i;
			(coords[i] = new PointerCoords()).x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 20;
		if (action == ACTION_DOWN) down = time;
		// Pointer ids equal their indexes; meta state, buttons, device, edge flags, source and
		// flags are 0, and both precisions are 1.
		editor.glEditorView.dispatchTouchEvent(MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
