package io.kam.app.ui;

import static io.kam.app.ui.UiTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.facebook.LoginActivity;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Photo;
import io.kam.app.util.Configuration;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Each test must assign controller, because destroyActivity calls through it after every test.
	 */
	MainActivity activity;
	ActivityController<MainActivity> controller;

	/** A reply that comes late to an earlier test must find no window to lay out. */
	@After
	public void destroyActivity() {
		controller.pause().stop().destroy();
		// HOME_STYLE is static and would outlive the test. It is put back to the cover style after
		// the single-style test changes it.
		Configuration.HOME_STYLE = Configuration.HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE;
	}

	/**
	 * Moves the gallery pager to item 2, checks that the page there is the newest gallery, and
	 * waits until its request is done with at least one photo.
	 */
	GalleryStreamFragment newestPage() throws Exception {
		final GalleryStreamPagerFragment pager = (GalleryStreamPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		pager.viewPager.setCurrentItem(2);
		// Idling runs the work the page change posted, so getCTBFragment returns the page now
		// shown.
		shadowOf(Looper.getMainLooper()).idle();
		final GalleryStreamFragment page = (GalleryStreamFragment) pager.getCTBFragment();
		assertEquals(GalleryStreamFragment.NEWEST_GALLERY, page.galleryType);
		waitFor("newest photos", new Callable<Boolean>() {
			public Boolean call() {
				return page.request == null && !page.photos.isEmpty();
			}
		});
		return page;
	}

	/**
	 * Opens a detail page's options dialog and checks that its third option is the expected one;
	 * the tests pass Flag or Delete. It then clicks the given button and waits until the detail's
	 * request is cleared.
	 */
	void choose(final PhotoDetailFragment detail, OptionsDialogFragment.PHOTO_OPTIONS third, int button) throws Exception {
		detail.optionsButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is found by its "options" tag in the detail fragment's own fragment manager.
		OptionsDialogFragment options = (OptionsDialogFragment) detail.getFragmentManager().findFragmentByTag("options");
		assertEquals(third, options.thirdOption);
		options.getDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("action reply", new Callable<Boolean>() {
			public Boolean call() {
				return detail.request == null;
			}
		});
	}

	/**
	 * Several detail pages may be attached to the pager at once, so the page is chosen by photo
	 * id. Null comes back when no attached page shows that photo.
	 */
	PhotoDetailFragment detail(String photoId) {
		PhotoDetailPagerFragment pager = (PhotoDetailPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		for (Fragment f : pager.getChildFragmentManager().getFragments()) {
			if (f instanceof PhotoDetailFragment && ((PhotoDetailFragment) f).photo.photo_id.equals(photoId)) return (PhotoDetailFragment) f;
		}
		return null;
	}

	@Test
	public void newestPageOpensPhotoThatCanBeLikedAndFlagged() throws Exception {
		StandInServer.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Gives the device a fixed ANDROID_ID before the like and flag requests are sent.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-test");
		activity.menuItemClicked(MainActivity.MENU_GALLERIES);
		shadowOf(Looper.getMainLooper()).idle();

		GalleryStreamFragment page = newestPage();
		// Newest first: each photo's createdAt is no earlier than the next one's.
		for (int i = 1; i < page.photos.size(); i++) {
			assertTrue(page.photos.get(i - 1).createdAt.compareTo(page.photos.get(i).createdAt) >= 0);
		}
		final String photoId = page.photos.get(0).photo_id;
		int likes = page.photos.get(0).likes;

		// Grid position 0 is the first, newest photo, so the detail pager opens on it.
		page.grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		PhotoDetailFragment detail = detail(photoId);

		// For this photo the third option is Flag. A like raises the count by one, and the label
		// starts with the new count followed by " like".
		choose(detail, OptionsDialogFragment.PHOTO_OPTIONS.Flag, R.id.like_button);
		assertEquals(likes + 1, detail.photo.likes);
		assertTrue(detail.likesView.getText().toString().startsWith((likes + 1) + " like"));

		// A flag sets the photo's flags to 1 and shows the state view.
		choose(detail, OptionsDialogFragment.PHOTO_OPTIONS.Flag, R.id.flag_button);
		assertEquals(1, detail.photo.flags);
		assertEquals(View.VISIBLE, detail.stateView.getVisibility());

		// Back in the gallery, the flagged photo is gone from the newest photos.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		for (Photo photo : newestPage().photos) {
			assertNotEquals(photoId, photo.photo_id);
		}
	}

	@Test
	public void photoDetailTabBarDoesWhatItsGalleryDoes() throws Exception {
		StandInServer.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.menuItemClicked(MainActivity.MENU_GALLERIES);
		shadowOf(Looper.getMainLooper()).idle();
		newestPage().grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		PhotoDetailPagerFragment photos = (PhotoDetailPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

		// The newest photos are of every channel: the camera's channel is picked first.
		activity.findViewById(R.id.tab_take_picture_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The channel picker is a list dialog tagged GALLERY_STREAM in the detail pager's child
		// fragment manager. Its first row leads to a camera intent carrying the bundled channel
		// id.
		KamListDialogFragment channels = (KamListDialogFragment) photos.getChildFragmentManager().findFragmentByTag("GALLERY_STREAM");
		((android.app.AlertDialog) channels.getDialog()).getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Configuration.BUNDLED_CHANNEL_ID, camera.getIntExtra("channel_id", 0));

		// The gallery picker's choice shows in the galleries, as from the grid.
		activity.findViewById(R.id.tab_gallery_button).performClick();
		// The gallery button starts the picker activity for a result. The test builds that
		// activity from the started intent, clicks the "me" choice and passes the picker's result
		// code and intent back to the main activity by hand.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, started.intent).setup().get();
		picker.findViewById(R.id.me_gallery_picker).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		GalleryStreamPagerFragment galleries = (GalleryStreamPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The my-photos gallery is the pager's item 0.
		assertEquals(0, galleries.viewPager.getCurrentItem());
		assertEquals(GalleryStreamFragment.MY_GALLERY, ((GalleryStreamFragment) galleries.getCTBFragment()).galleryType);
	}

	@Test
	public void myPhotosAfterSignInCanBeDeleted() throws Exception {
		StandInServer.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.menuItemClicked(MainActivity.MENU_GALLERIES);
		shadowOf(Looper.getMainLooper()).idle();
		GalleryStreamPagerFragment pager = (GalleryStreamPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		final GalleryStreamFragment mine = (GalleryStreamFragment) pager.getCTBFragment();
		assertEquals(GalleryStreamFragment.MY_GALLERY, mine.galleryType);
		// Signed out, the my-photos page has no request in flight.
		assertNull(mine.request);

		// Sign in through the stand-in Facebook screen as its test user (100001).
		mine.signInButton.performClick();
		// The sign-in button starts the Facebook LoginActivity. The test builds it from that
		// intent and clicks each Button whose text contains "Sign in".
		Intent login = shadowOf(activity).getNextStartedActivity();
		final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		ArrayList<View> buttons = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(buttons, "Sign in", View.FIND_VIEWS_WITH_TEXT);
		for (View b : buttons) if (b instanceof Button) b.performClick();
		// The login screen finishes once sign-in completes, and its result is then passed back by
		// hand.
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		shadowOf(activity).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// After sign-in the page loads two photos for that user, with p5 first. The side menu's
		// fourth entry becomes preview.
		waitFor("my photos", new Callable<Boolean>() {
			public Boolean call() {
				return mine.request == null && mine.photos.size() == 2;
			}
		});
		assertEquals(View.GONE, mine.signInButton.getVisibility());
		assertEquals("p5", mine.photos.get(0).photo_id);
		assertEquals(MainActivity.MENU_PREVIEW, MainActivity.menuAdapter.getItem(3));

		// Own private photo: the third option is delete; back in my photos it is gone.
		mine.grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		PhotoDetailFragment detail = detail("p5");
		choose(detail, OptionsDialogFragment.PHOTO_OPTIONS.Delete, R.id.delete_button);
		assertTrue(detail.deleted);
		activity.onBackPressed();
		// The wait ends when the reload holds a single photo, which is p3.
		waitFor("my photos again", new Callable<Boolean>() {
			public Boolean call() {
				return mine.request == null && mine.photos.size() == 1;
			}
		});
		assertEquals("p3", mine.photos.get(0).photo_id);
	}

	@Test
	public void singleStyleGalleriesShowEachChannelOnItsPage() throws Exception {
		StandInServer.start();
		// The single style is set before the activity is built, so the app starts in it.
		Configuration.HOME_STYLE = Configuration.HOME_STYLE_ENUM.SINGLEKAM_HOME_STYLE;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// More than two remote channels must be known before the galleries open, so the pager has
		// channel pages to walk.
		waitFor("channels", () -> Configuration.getRemoteChannels(activity).size() > 2);
		activity.menuItemClicked(MainActivity.MENU_GALLERIES);
		shadowOf(Looper.getMainLooper()).idle();
		GalleryStreamPagerFragment pager = (GalleryStreamPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The pager holds one page per channel plus two other pages. otherGalleries() is the
		// offset of the first channel page, so page i plus that offset shows channel i.
		assertEquals(pager.channels.size() + 2, pager.viewPager.getAdapter().getCount());
		for (int i = 0; i < pager.channels.size(); i++) {
			pager.viewPager.setCurrentItem(i + GalleryStreamPagerFragment.otherGalleries());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pager.channels.get(i).id, ((GalleryStreamFragment) pager.getCTBFragment()).channel.id);
		}
	}
}
