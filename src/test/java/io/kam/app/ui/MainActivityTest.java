/*
 * Follows a cold start of MainActivity: the splash shows first, with the channel cover home behind
 * it. The server's channels, banners and watermark are cached through UserDefaults. A second start
 * with the server stopped must then show the cached data. hasServerChannel tells a list holding a
 * channel from the server apart from one with only hard-coded channels. The side menu and the
 * splash layout at a fixed screen size are checked along the way.
 */
package io.kam.app.ui;

import static io.kam.app.ui.UiTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Banner;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Configuration;
import io.kam.app.util.UserDefaults;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * True as soon as one channel is not hard-coded. An empty list, or one with only hard-coded
	 * channels, gives false.
	 */
	static boolean hasServerChannel(List<RemoteChannel> channels) {
		for (RemoteChannel channel : channels) {
			if (!channel.is_hardcoded) return true;
		}
		return false;
	}

	@Test
	public void startShowsSplashThenHomeWithChannelsAndCachesThem() throws Exception {
		StandInServer.start();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		// While the splash shows, the content frame holds a CustomHomeFragment and the tab bar is
		// gone, though the cover home already exists as the first fragment.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CustomHomeFragment);
		assertEquals(View.GONE, activity.tabBar.getVisibility());
		final ChannelCoverPagerFragment home = (ChannelCoverPagerFragment) activity.getSupportFragmentManager().getFragments().get(0);
		waitFor("channels and banners", new Callable<Boolean>() {
			public Boolean call() {
				return hasServerChannel(home.channels)
						&& UserDefaults.getSharedUserDefaults().load(activity, Configuration.kLocalizedBanners("US", "en")) != null
						&& UserDefaults.getSharedUserDefaults().load(activity, Configuration.kLocalizedWatermark("US", "en")) != null;
			}
		});
		Banner watermark = (Banner) UserDefaults.getSharedUserDefaults().load(activity, Configuration.kLocalizedWatermark("US", "en"));
		// The watermark is saved as a local file under that name, and the file has content.
		assertEquals("watermark_1_US_en", watermark.local_path);
		assertTrue(activity.getFileStreamPath(watermark.local_path).length() > 0);

		// The splash leaves after 3 s and the tab bar shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertSame(home, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertEquals(View.VISIBLE, activity.tabBar.getVisibility());

		// The side menu: signed out it offers sign in, not preview; galleries opens the gallery pager.
		assertEquals(4, MainActivity.menuAdapter.getCount());
		assertEquals(MainActivity.MENU_SIGN_IN, MainActivity.menuAdapter.getItem(3));
		activity.menuList.performItemClick(null, MainActivity.MENU_GALLERIES, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GalleryStreamPagerFragment);
		controller.pause().stop().destroy();

		// A restart without the backend shows the cached channels and banners. On a 360x640 dp
		// xhdpi screen the splash's background fills it and the tune-in banner is on it.
		StandInServer.stop();
		// The qualifiers apply to activities built after this call. xhdpi is density 2, so 360 dp
		// is 720 px wide.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
		try {
			MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View splash = again.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
			ImageView background = (ImageView) splash.findViewById(R.id.background_image);
			// Mapping the drawable's bounds through the image matrix gives the rectangle the image
			// is drawn in. It must span the view's 720 px width and at least its height, so the
			// image covers the splash.
			RectF shown = new RectF(background.getDrawable().getBounds());
			background.getImageMatrix().mapRect(shown);
			assertEquals(720, background.getWidth());
			assertEquals(720, shown.width(), 1f);
			assertTrue(shown.height() >= background.getHeight());
			View tuneIn = splash.findViewById(R.id.tunein_image);
			// A top margin of 440 px, which is 220 dp at density 2, still places the tune-in
			// banner inside the splash.
			assertEquals(440, ((ViewGroup.MarginLayoutParams) tuneIn.getLayoutParams()).topMargin);
			assertTrue(tuneIn.getTop() < splash.getHeight());
			ChannelCoverPagerFragment cached = (ChannelCoverPagerFragment) again.getSupportFragmentManager().getFragments().get(0);
			assertTrue(hasServerChannel(cached.channels));
			// Four banners come back from the cache with the server down.
			assertEquals(4, ((List<?>) UserDefaults.getSharedUserDefaults().load(again, Configuration.kLocalizedBanners("US", "en"))).size());
		} finally {
			StandInServer.start();
		}
	}
}
