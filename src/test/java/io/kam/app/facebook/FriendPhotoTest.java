/*
 * Walks one user journey in a single Robolectric test: sign in from MainActivity's side menu, pick
 * a friend's photo from CameraActivity through FriendsPickerActivity, pass it to EditorActivity,
 * post it from ShareFragment, then sign out. Each step hands the previous step's intent or result
 * to the next activity by hand. waitFor polls for slow work while idle() advances the main looper
 * 20 ms at a time. Friend and Photo rows in ActiveAndroid tables show when sign-in and posting
 * have finished.
 */
package io.kam.app.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.editor.EditorActivity;
import io.kam.app.model.Friend;
import io.kam.app.model.Photo;
import io.kam.app.model.Template;
import io.kam.app.ui.MainActivity;
import io.kam.app.ui.ShareFragment;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import stubs.server.StandInServer;

/** Job 6: from the camera's friend-photo button to a friend's photo in the camera, on to the editor signed in; then signing out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FriendPhotoTest {

	@Test
	public void friendsPhotoLandsInTheCamera() throws Exception {
		StandInServer.start();
		// Signed in from the home's side menu, on the stand-in sign-in screen as its test user.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.side_menu);
		// Position 3 is the sign-in entry while signed out; its started intent is then used to
		// build the login screen.
		menu.performItemClick(null, 3, 0);
		Intent login = shadowOf(main).getNextStartedActivity();
		final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		ArrayList<View> buttons = new ArrayList<View>();
		// Collects views showing "Sign in" and clicks only the Buttons among them.
		screen.getWindow().getDecorView().findViewsWithText(buttons, "Sign in", View.FIND_VIEWS_WITH_TEXT);
		for (View b : buttons) if (b instanceof Button) b.performClick();
		waitFor(() -> screen.isFinishing());
		// Hands the login screen's result code and intent back to MainActivity as the answer to
		// that same request.
		shadowOf(main).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> new Select().from(Friend.class).execute().size() == 2);

		// The camera's "pick a Facebook friend's photo" opens the friend picker.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera 0 as back-facing so CameraActivity has a camera to open.
		ShadowCamera.addCameraInfo(0, back);
		int channelId = Configuration.getHardcodedChannels(RuntimeEnvironment.getApplication()).get(0).id;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("channel_id", channelId)).setup().get();
		camera.findViewById(R.id.pick_facebook_text).performClick();
		ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(FriendsPickerActivity.FRIEND_PICKER, started.intent.getData());
		ActivityController<FriendsPickerActivity> run = Robolectric.buildActivity(FriendsPickerActivity.class, started.intent).setup();
		idle();

		// Signed in: no prompt, both friends listed; typing filters by any name's start.
		ListView friends = (ListView) run.get().findViewById(R.id.friendsListView);
		assertEquals(2, friends.getAdapter().getCount());
		EditText search = (EditText) run.get().findViewById(R.id.friendSearchText);
		search.setText("BO");
		// "BO" keeps one friend, and "fri" matches both, so a later word of a name counts as well
		// as the first.
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals("Bob Friend", ((Friend) friends.getAdapter().getItem(0)).name());
		search.setText("fri");
		assertEquals(2, friends.getAdapter().getCount());
		search.setText("ann");
		assertEquals(1, friends.getAdapter().getCount());
		friends.performItemClick(null, 0, 0);
		idle();
		// Recreated over her gallery (a configuration change), it stays hers; Back returns to the friends.
		final FriendsPickerActivity picker = run.recreate().get();
		// The gallery shown after the recreate still belongs to friend 100002.
		assertEquals("100002", ((FacebookFriendsGalleryFragment) picker.getSupportFragmentManager().findFragmentById(R.id.picker_fragment)).user.id);
		picker.onBackPressed();
		idle();
		((ListView) picker.findViewById(R.id.friendsListView)).performItemClick(null, 0, 0);
		idle();

		// Ann's 36 photos come 30 a page; scrolling near the end loads the rest, once.
		final FacebookFriendsGalleryFragment gallery = (FacebookFriendsGalleryFragment) picker.getSupportFragmentManager().findFragmentById(R.id.picker_fragment);
		// The first page holds 30 of the 36 photos; selecting position 29 brings the end near and
		// starts the next load.
		waitFor(() -> gallery.photos.size() == 30);
		GridView grid = (GridView) picker.findViewById(R.id.facebook_photo_grid);
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.facebook_photo_picker_message).getVisibility());
		grid.setSelection(29);
		waitFor(() -> gallery.photos.size() == 36);
		grid.setSelection(35);
		// Twenty rounds of idle leave room for any further load, yet the count must stay 36.
		for (int i = 0; i < 20; i++) idle();
		assertEquals(36, gallery.photos.size());
		assertEquals("30236", gallery.photos.get(35).getProperty("id"));

		// Picking one returns the friend and its full-size bitmap...
		grid.performItemClick(null, 31, 0);
		waitFor(() -> picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("100002", result.getStringExtra("id"));
		assertEquals("Ann F.", result.getStringExtra("display_name"));
		Bitmap picked = FacebookFriendsGalleryFragment.getPickedBitmap();
		assertEquals(480, picked.getWidth());
		assertEquals(640, picked.getHeight());

		// ...which the camera shows, ready to select.
		shadowOf(camera).receiveResult(started.intent, Activity.RESULT_OK, result);
		idle();
		// The camera shows that very bitmap object.
		assertSame(picked, CameraActivity.getPhotoTaken());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.preview_image).getVisibility());
		camera.findViewById(R.id.button_select).performClick();
		Intent edit = shadowOf(camera).getNextStartedActivity();
		assertEquals("100002", edit.getStringExtra("friend_id"));
		assertEquals("Ann F.", edit.getStringExtra("friend_name"));

		// The editor's share step (once the editor has settled) posts as the signed-in user.
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
		// Sleeping 600 ms outlasts the editor's half-second timer, and idle() runs what it queued
		// before ShareFragment replaces the editor.
		Thread.sleep(600);
		idle();
		// A bare Template and the picked bitmap are all the share step gets here.
		ShareFragment share = new ShareFragment();
		share.template = new Template();
		share.bitmap = picked;
		editor.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, share).commit();
		idle();
		editor.findViewById(R.id.share_post_button).performClick();
		waitFor(() -> new Select().from(Photo.class).executeSingle() != null);
		Photo posted = new Select().from(Photo.class).executeSingle();
		// The author fields come from the signed-in user, 100001.
		assertEquals("100001", posted.author_facebook_id);
		assertEquals("Test User", posted.author);

		// Signing out from the side menu forgets the user, also for the next start.
		assertEquals(5, MainActivity.menuAdapter.getCount());
		menu.performItemClick(null, 4, 0);
		assertFalse(AuthenticationTask.isAuthenticated());
		assertNull(Session.getActiveSession());
		assertEquals(4, MainActivity.menuAdapter.getCount());
		// Restoring from MainActivity must not bring the session back.
		AuthenticationTask.restoreSession(main);
		assertFalse(AuthenticationTask.isAuthenticated());
		assertNull(Session.getActiveSession());
	}

	private static void idle() {
		// Advances the paused main looper's clock by 20 ms, running the tasks due by then, delayed
		// ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * The condition is checked before each sleep, so a condition already met returns at once; the
	 * wait gives up after 750 tries, about 15 s of sleeps plus 15 s of looper time.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int tries = 0; !condition.call(); tries++) {
			assertTrue("timed out", tries < 750);
			Thread.sleep(20);
			idle();
		}
	}
}
