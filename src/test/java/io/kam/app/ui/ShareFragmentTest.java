/*
 * Drives ShareFragment under Robolectric through posting a picture and sharing it. Each test calls
 * open(), which builds a host FragmentActivity with channel_id 1, initializes the ActiveAndroid
 * database, sets the device id, and attaches a ShareFragment preset with template 11, an asset
 * list and a green 480x640 bitmap. It then runs the main looper so the fragment's views exist.
 * Clicks start the post, and waitFor keeps running the main looper until posting turns false,
 * since network replies arrive through it.
 */
package io.kam.app.ui;

import static io.kam.app.ui.UiTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Photo;
import io.kam.app.model.Template;
import io.kam.app.util.Configuration;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

	FragmentActivity editor;
	ShareFragment share;

	void open() {
		editor = Robolectric.buildActivity(FragmentActivity.class, new Intent().putExtra("channel_id", 1)).setup().get();
		ActiveAndroid.initialize(editor.getApplicationContext());
		Settings.Secure.putString(editor.getContentResolver(), Settings.Secure.ANDROID_ID, "device-test");
		share = new ShareFragment();
		share.template = new Template();
		share.template.id = 11;
		share.asset_list = "ch1_hats1";
		share.bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		share.bitmap.eraseColor(Color.GREEN);
		editor.getSupportFragmentManager().beginTransaction().add(android.R.id.content, share).commit();
		// The commit is queued on the main looper; idling runs it so messageField and the share
		// buttons are created before a test looks them up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void postAppearsInNewestGalleryThenSharesItsLink() throws Exception {
		StandInServer.start();
		open();
		share.messageField.setText("Hello");
		editor.findViewById(R.id.share_post_button).performClick();
		waitFor("posted photo", new Callable<Boolean>() {
			public Boolean call() {
				return !share.posting;
			}
		});
		Photo posted = share.postedPhoto;
		assertNotNull(posted);
		Photo row = new Select().from(Photo.class).where("photo_id = ?", posted.photo_id).executeSingle();
		assertTrue(new File(row.local_photo_path).length() > 0);

		InputStream in = new URL(Configuration.GALLERY_ENDPOINT + "&type=newest&page=1&per_page=1").openStream();
		// Scanner with the \A delimiter returns the whole response as one token.
		String newest = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// The JSON is matched as text, so these checks depend on the server writing no spaces
		// around the colon.
		assertTrue(newest.contains("\"photo_id\":\"" + posted.photo_id + "\""));
		assertTrue(newest.contains("\"message\":\"Hello\""));

		editor.findViewById(R.id.share_share_button).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		// The share button starts a chooser; the send intent is nested in its EXTRA_INTENT and
		// carries the photo's short_url as its text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(posted.short_url, send.getStringExtra(Intent.EXTRA_TEXT));

		// Take another from a camera photo: the camera opens again (not OK).
		editor.findViewById(R.id.share_take_another_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void postWithoutNetworkSaysSoAndKeepsThePicture() throws Exception {
		// The server is stopped before open() so the post request cannot connect.
		StandInServer.stop();
		open();
		editor.findViewById(R.id.share_post_button).performClick();
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return !share.posting;
			}
		});
		assertNull(share.postedPhoto);
		assertEquals("at201", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.findViewById(R.id.share_post_button).isEnabled());
		StandInServer.start();
	}
}
