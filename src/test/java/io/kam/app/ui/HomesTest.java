package io.kam.app.ui;

import static io.kam.app.ui.UiTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;
import io.kam.app.util.Configuration.HOME_STYLE_ENUM;
import io.kam.app.util.DownloadManager;
import io.kam.app.util.FadeInNetworkImageView;
import io.kam.app.util.UserDefaults;

import it.sephiroth.android.library.widget.HListView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomesTest {

	MainActivity activity;
	ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		// Both fields are static and set by tests, so they are reset after each one.
		Configuration.HOME_STYLE = HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE;
		AuthenticationTask.facebookUserId = null;
	}

	/** Starts the app with a home style; the splash has left when this returns. */
	Fragment start(HOME_STYLE_ENUM style) {
		StandInServer.start();
		Configuration.HOME_STYLE = style;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The home fragment is the first in the manager's fragment list.
		return activity.getSupportFragmentManager().getFragments().get(0);
	}

	Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Index of the channel with the given id in the list, or -1 when none has it.
	 */
	static int indexOf(List<RemoteChannel> channels, int id) {
		for (int i = 0; i < channels.size(); i++) if (channels.get(i).id == id) return i;
		return -1;
	}

	/**
	 * The refresh indicator counts as on when the activity content view's last child is a visible
	 * ProgressBar.
	 */
	boolean refreshing() {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		View last = root.getChildAt(root.getChildCount() - 1);
		return last instanceof ProgressBar && last.getVisibility() == View.VISIBLE;
	}

	/** The pull-down gesture on a list at its top. */
	static void pull(View view) {
		// The finger moves 120 dp down, converted to pixels by the screen density; at density 2
		// that is 240 px. The down, move and up events share downTime 0 and are sent in that
		// order.
		float distance = 120 * view.getResources().getDisplayMetrics().density;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
	}

	/**
	 * Takes the next activity started for a result and checks that it is the camera.
	 */
	Intent nextCamera() {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Walks the cover home with its forward arrow: one page per channel, in the list's order. */
	void assertCoverPagesFollowChannels() throws Exception {
		// Waits for a server channel and for the refresh to end, so the list stays the same while
		// the pages are walked.
		final ChannelCoverPagerFragment home = (ChannelCoverPagerFragment) content();
		waitFor("channels", () -> MainActivityTest.hasServerChannel(home.channels) && !refreshing());
		assertEquals(1, home.channels.get(0).id);
		for (int i = 0; i < home.channels.size(); i++) {
			ChannelCoverFragment page = (ChannelCoverFragment) home.getCTBFragment();
			assertEquals(home.channels.get(i).id, page.channel.id);
			assertEquals(home.channels.get(i).name, page.channelName.getText().toString());
			// The forward arrow shows on every page but the last. With three channels it is
			// visible on pages 0 and 1 and gone on page 2.
			assertEquals(i < home.channels.size() - 1 ? View.VISIBLE : View.GONE, home.forwardButton.getVisibility());
			home.forwardButton.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(home.channels.size(), home.viewPager.getAdapter().getCount());
	}

	@Test
	public void coverHomeShowsAPagePerChannelOnFirstAndLaterStarts() throws Exception {
		// On a first start the channels' reply comes after the bundled channel's page is built.
		RequestQueue queue = MainActivity.getRequestQueue(RuntimeEnvironment.getApplication());
		// Stopping the shared request queue before start holds back the channels reply until
		// queue.start().
		queue.stop();
		start(HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE);
		ChannelCoverFragment bundled = (ChannelCoverFragment) ((ChannelCoverPagerFragment) content()).getCTBFragment();
		assertEquals(Configuration.BUNDLED_CHANNEL_ID, bundled.channel.id);
		queue.start();
		assertCoverPagesFollowChannels();
		// A second start, after a first load, must show the same pages in the same order.
		start(HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE);
		assertCoverPagesFollowChannels();
	}

	@Test
	public void gridHomeLoadsRefreshesAndOpensCameraOrDownload() throws Exception {
		final ChannelStreamFragment home = (ChannelStreamFragment) start(HOME_STYLE_ENUM.CHANNEL_STREAM_HOME_STYLE);
		// On this start the promo dialog is shown under the tag "dialog".
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PromoDialogFragment);
		// Channel 1 must come from the server, while channel 5 must not appear in this list.
		waitFor("channels", () -> indexOf(home.channels, 1) >= 0 && !refreshing());
		assertEquals(-1, indexOf(home.channels, 5));
		assertEquals(home.channels.size(), home.channelsGrid.getAdapter().getCount());
		// A cell's cover fades in fully without being drawn. The image loader hands covers on
		// 100 ms after they arrive, so the clock moves on while waiting.
		FadeInNetworkImageView cover = (FadeInNetworkImageView) home.channelsGrid.getChildAt(0).findViewById(R.id.channel_stream_cell_cover_image);
		waitFor("cover", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return ((BitmapDrawable) cover.getDrawable()).getBitmap() != null;
		});
		// Once the bitmap is set, another 300 ms of clock lets the fade-in reach full alpha.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1f, cover.getAlpha(), 0f);

		// Pull to refresh loads the list again.
		List<RemoteChannel> before = home.channels;
		pull(home.channelsGrid);
		assertTrue(refreshing());
		waitFor("refresh", () -> home.channels != before && !refreshing());
		assertTrue(indexOf(home.channels, 1) >= 0);

		// The bundled channel opens the camera at once, a remote one its download first.
		home.channelsGrid.performItemClick(null, indexOf(home.channels, Configuration.BUNDLED_CHANNEL_ID), 0);
		assertEquals(Configuration.BUNDLED_CHANNEL_ID, nextCamera().getIntExtra("channel_id", 0));
		home.channelsGrid.performItemClick(null, indexOf(home.channels, 1), 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking channel 1 shows that channel's home in the content frame. Pressing back returns
		// to the grid.
		assertEquals(1, ((ChannelHomeFragment) content()).channel.id);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// The tab bar's button lists the local channels; the bundled one opens the camera.
		activity.findViewById(R.id.tab_take_picture_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		KamListDialogFragment list = (KamListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CHANNEL_STREAM");
		ListView rows = ((android.app.AlertDialog) list.getDialog()).getListView();
		// Only the bundled channel is local here, so the list has one row.
		assertEquals(1, rows.getCount());
		rows.performItemClick(null, 0, 0);
		assertEquals(Configuration.BUNDLED_CHANNEL_ID, nextCamera().getIntExtra("channel_id", 0));
	}

	@Test
	public void categoriesHomeShowsChannelRowsAndPreviewForItsAuthor() throws Exception {
		final CategoryStreamFragment home = (CategoryStreamFragment) start(HOME_STYLE_ENUM.CATEGORY_STREAM_HOME_STYLE);
		// The server gives two categories, and the second row holds three channels in its
		// horizontal list.
		waitFor("categories", () -> home.categories.size() == 2 && !refreshing());
		ListView rows = (ListView) home.getView().findViewById(R.id.categories_list);
		// The row view is built straight from the adapter, so it is checked without being on
		// screen.
		HListView channels = (HListView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.channels_list);
		assertEquals(3, channels.getAdapter().getCount());

		// Offline, a new categories home shows the cached list.
		StandInServer.stop();
		try {
			activity.menuItemClicked(MainActivity.MENU_HOME);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, ((CategoryStreamFragment) content()).categories.size());
		} finally {
			StandInServer.start();
		}

		// Signed in as the author of the unpublished channel 5, the preview home lists it.
		AuthenticationTask.facebookUserId = "100001";
		MainActivity.menuAdapter.notifyDataSetChanged();
		activity.menuList.performItemClick(null, 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		final CategoryStreamFragment preview = (CategoryStreamFragment) content();
		assertTrue(preview.preview_mode);
		waitFor("preview categories", () -> indexOf(preview.categories.get(1).channels, 5) >= 0);
	}

	@Test
	public void promoDeepLinkDownloadsChannelRetriesAndOpensCamera() throws Exception {
		ChannelCoverPagerFragment first = (ChannelCoverPagerFragment) start(HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE);
		// Waits for the banners to be cached, so that the next start has a promo to show.
		waitFor("banners", () -> !refreshing() && UserDefaults.getSharedUserDefaults().load(activity, Configuration.kLocalizedBanners("US", "en")) != null);
		// Loaded channels beyond the first page show the forward arrow.
		assertEquals(View.VISIBLE, first.forwardButton.getVisibility());
		// The next start shows the promo; its deep link is channel/2, not yet downloaded.
		start(HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE);
		PromoDialogFragment promo = (PromoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		promo.promoImageView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ChannelHomeFragment channelHome = (ChannelHomeFragment) content();
		assertEquals(2, channelHome.channel.id);
		// However many thumbnails come, at most twelve small ones are laid out.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, activity.openFileOutput("thumb.png", 0));
		for (int i = 0; i < 13; i++) {
			activity.sendBroadcast(new Intent(DownloadManager.CHANNEL_THUMBNAIL_UPDATE).addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("channel_id", 2).putExtra("path", "thumb.png"));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, channelHome.thumbnailContainer.getChildCount());

		// The backend is down: the bar turns red; a tap retries and, once done, the camera opens.
		StandInServer.stop();
		try {
			runDownload();
		} finally {
			StandInServer.start();
		}
		// retryActivated is set, and the progress bar's fill takes the red color from resources.
		assertTrue(channelHome.retryActivated);
		assertEquals(activity.getResources().getColor(R.color.progress_bar_red),
				((ColorDrawable) channelHome.progressBarProgress.getBackground()).getColor());
		((View) channelHome.progressBar.getParent()).performClick();
		runDownload();
		assertTrue(channelHome.progressBarMessage.getText().toString().startsWith("at814"));
		assertEquals(2, nextCamera().getIntExtra("channel_id", 0));

		// Back on the covers, channel 2 is now current: its cover's camera opens at once.
		shadowOf(Looper.getMainLooper()).idle();
		ChannelCoverPagerFragment covers = (ChannelCoverPagerFragment) content();
		covers.viewPager.setCurrentItem(indexOf(covers.channels, 2));
		activity.findViewById(R.id.tab_take_picture_button).performClick();
		assertEquals(2, nextCamera().getIntExtra("channel_id", 0));

		// Turned while the promo shows, the screen comes back with the promo and its banner.
		start(HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE);
		// recreate rebuilds the activity as a configuration change would. The restored promo keeps
		// its banner, which is a deep link.
		controller.recreate();
		promo = (PromoDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(promo.banner.is_deeplink);
	}

	@Test
	public void homeLeftBeforeItsListArrivesTakesNoReply() throws Exception {
		RequestQueue queue = MainActivity.getRequestQueue(RuntimeEnvironment.getApplication());
		// For every home style the test holds the queue, starts, leaves for the galleries before
		// any reply, and then releases the queue.
		for (HOME_STYLE_ENUM style : HOME_STYLE_ENUM.values()) {
			queue.stop();
			start(style);
			Fragment home = content();
			activity.menuItemClicked(MainActivity.MENU_GALLERIES);
			shadowOf(Looper.getMainLooper()).idle();
			queue.start();
			// The cancelAll filter always returns false, so nothing is cancelled. It only visits
			// each queued request to see whether one is still tagged with the old home, and the
			// wait ends once none is.
			waitFor("the home's request to leave the queue", () -> {
				boolean[] queued = {false};
				queue.cancelAll(request -> {
					queued[0] |= request.getTag() == home;
					return false;
				});
				return !queued[0];
			});
			// Each pass destroys its activity before the next start builds a new one.
			controller.pause().stop().destroy();
		}
	}

	/** Runs the service ChannelHomeFragment started, as the system would, and delivers its broadcasts. */
	void runDownload() throws Exception {
		// Robolectric only records started services, so the started intent is taken and checked to
		// be for DownloadManager.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadManager.class.getName(), intent.getComponent().getClassName());
		DownloadManager service = Robolectric.buildIntentService(DownloadManager.class, intent).create().get();
		// onHandleIntent is looked up and made accessible by reflection, so the download runs on
		// the test thread. Idling the looper afterwards delivers the broadcasts it sent.
		Method handle = DownloadManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void webPageFromSideMenuReloadsOnPull() throws Exception {
		start(HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE);
		activity.menuItemClicked(MainActivity.MENU_WEB);
		shadowOf(Looper.getMainLooper()).idle();
		WebViewFragment web = (WebViewFragment) content();
		// The side menu's web page first loads its configured address.
		assertEquals("https://photobooth.example", shadowOf(web.webView).getLastLoadedUrl());
		// onPageFinished is called by hand, and after it the refresh indicator is off.
		shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, web.url);
		assertFalse(refreshing());
		web.webView.loadUrl("https://photobooth.example/p/1");
		// After moving to another page, a pull turns the indicator on and reloads the start
		// address rather than the current one.
		pull(web.webView);
		assertTrue(refreshing());
		assertEquals("https://photobooth.example", shadowOf(web.webView).getLastLoadedUrl());
	}
}
