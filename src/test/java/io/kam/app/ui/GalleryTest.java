package io.kam.app.ui;

import static io.kam.app.ui.UiTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Photo;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	MainActivity activity;

	GalleryStreamFragment newestPage() throws Exception {
		final GalleryStreamPagerFragment pager = (GalleryStreamPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		pager.viewPager.setCurrentItem(2);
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

	void choose(final PhotoDetailFragment detail, int button) throws Exception {
		detail.optionsButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		OptionsDialogFragment options = (OptionsDialogFragment) detail.getFragmentManager().findFragmentByTag("options");
		assertEquals(OptionsDialogFragment.PHOTO_OPTIONS.Flag, options.thirdOption);
		options.getDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("action reply", new Callable<Boolean>() {
			public Boolean call() {
				return detail.request == null;
			}
		});
	}

	@Test
	public void newestPageOpensPhotoThatCanBeLikedAndFlagged() throws Exception {
		StandInServer.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-test");
		activity.menuItemClicked(MainActivity.MENU_GALLERIES);
		shadowOf(Looper.getMainLooper()).idle();

		GalleryStreamFragment page = newestPage();
		for (int i = 1; i < page.photos.size(); i++) {
			assertTrue(page.photos.get(i - 1).createdAt.compareTo(page.photos.get(i).createdAt) >= 0);
		}
		final String photoId = page.photos.get(0).photo_id;
		int likes = page.photos.get(0).likes;

		page.grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		PhotoDetailPagerFragment detailPager = (PhotoDetailPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		PhotoDetailFragment detail = null;
		for (Fragment f : detailPager.getChildFragmentManager().getFragments()) {
			if (f instanceof PhotoDetailFragment && ((PhotoDetailFragment) f).photo.photo_id.equals(photoId)) {
				detail = (PhotoDetailFragment) f;
			}
		}

		choose(detail, R.id.like_button);
		assertEquals(likes + 1, detail.photo.likes);
		assertTrue(detail.likesView.getText().toString().startsWith((likes + 1) + " like"));

		choose(detail, R.id.flag_button);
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
	public void myPhotosAskToSignInFirst() throws Exception {
		StandInServer.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.menuItemClicked(MainActivity.MENU_GALLERIES);
		shadowOf(Looper.getMainLooper()).idle();
		GalleryStreamPagerFragment pager = (GalleryStreamPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		GalleryStreamFragment mine = (GalleryStreamFragment) pager.getCTBFragment();
		assertEquals(GalleryStreamFragment.MY_GALLERY, mine.galleryType);
		assertNull(mine.request);
		assertEquals(View.VISIBLE, mine.signInButton.getVisibility());
	}
}
