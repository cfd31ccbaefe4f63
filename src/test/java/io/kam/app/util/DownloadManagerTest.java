/*
 * Runs the DownloadManager service against StandInServer and checks what it stores and broadcasts.
 * download() calls onHandleIntent directly on the test thread, then sorts only the broadcasts from
 * that call into progress updates and thumbnail updates, requiring each to carry the channel id
 * and the default category. The tests cover a first full download of channel 3, a repeat with
 * nothing changed, a stale filter and an unlisted row, an unknown channel, and the channel bundled
 * in the app's resources.
 */
package io.kam.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Channel;
import io.kam.app.model.Filter;
import io.kam.app.model.RemoteChannel;
import io.kam.app.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	Application app;
	List<Intent> updates, thumbnails;

	@Before
	public void setUp() {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		ActiveAndroid.initialize(app);
	}

	/** Runs the service for one channel; collects the broadcasts it sent. */
	private Intent download(int channelId) {
		// The shadow keeps every broadcast since the test began, so the count taken here marks
		// where this run's broadcasts start.
		int before = shadowOf(app).getBroadcastIntents().size();
		Intent intent = new Intent(app, DownloadManager.class).putExtra("channel_id", channelId);
		DownloadManager service = Robolectric.buildIntentService(DownloadManager.class, intent).create().get();
		// Called directly rather than through startService, so all its broadcasts exist when it
		// returns.
		service.onHandleIntent(intent);
		updates = new ArrayList<Intent>();
		thumbnails = new ArrayList<Intent>();
		for (Intent sent : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
			assertEquals(channelId, sent.getIntExtra("channel_id", -1));
			assertTrue(sent.hasCategory(Intent.CATEGORY_DEFAULT));
			if ("io.kam.app.intent.CHANNEL_DOWNLOAD_UPDATE".equals(sent.getAction())) updates.add(sent);
			if ("io.kam.app.intent.CHANNEL_THUMBNAIL_UPDATE".equals(sent.getAction())) thumbnails.add(sent);
		}
		return updates.get(updates.size() - 1);
	}

	private boolean stored(String name) {
		// A missing file has length 0, so an absent or empty file counts as not stored.
		return name != null && app.getFileStreamPath(name).length() > 0;
	}

	@Test
	public void downloadsChannelOnceThenOnlyWhatChanged() {
		Intent last = download(3);
		int total = last.getIntExtra("objects_to_download", 0);
		// watermark, outline, 2 categories x 2 icons, the part's 3 files, the filter's 3 files
		assertEquals(12, total);
		assertEquals(0, updates.get(0).getIntExtra("objects_succeded", -1));
		// One update goes out before anything is fetched (objects_succeded 0) and one per object,
		// so 12 objects give 13 updates.
		assertEquals(total + 1, updates.size());
		assertEquals(total, last.getIntExtra("objects_succeded", 0));
		assertEquals(0, last.getIntExtra("objects_failed", -1));
		assertFalse(last.getBooleanExtra("failed", true));

		Channel channel = new Select().from(Channel.class).where("remote_id = ?", 3).executeSingle();
		assertFalse(channel.isDirty());
		assertTrue(stored(channel.local_watermark));
		Template template = channel.templates().get(0);
		assertFalse(template.isDirty());
		assertTrue(stored(template.local_outline));
		assertEquals(2, template.categories().size());
		for (AssetCategory c : template.categories()) {
			assertFalse(c.isDirty());
			assertTrue(stored(c.local_icon) && stored(c.local_icon_inactive));
		}
		Asset asset = template.assets().get(0);
		assertFalse(asset.isDirty());
		// local_image must equal the path local_image_path() computes for the asset.
		assertEquals(asset.local_image_path(), asset.local_image);
		assertTrue(stored(asset.local_image) && stored(asset.local_layer) && stored(asset.local_thumbnail));
		assertNotNull(BitmapFactory.decodeFile(app.getFileStreamPath(asset.local_image).getPath()));
		Filter filter = channel.filters().get(0);
		assertFalse(filter.isDirty());
		assertTrue(stored(filter.local_settings) && stored(filter.local_layer) && stored(filter.local_thumbnail));
		assertEquals(2, thumbnails.size());
		assertEquals(asset.local_thumbnail, thumbnails.get(0).getStringExtra("path"));

		// Unchanged channel: nothing to download.
		last = download(3);
		// With nothing to fetch the service sends only its opening update and no thumbnail
		// broadcast.
		assertEquals(1, updates.size());
		assertEquals(0, last.getIntExtra("objects_to_download", -1));
		assertTrue(thumbnails.isEmpty());

		// A filter left behind at an older version is fetched again; a row the server no longer
		// lists is deleted.
		filter.local_version = 0;
		filter.save();
		Filter stale = new Filter();
		stale.channel = channel;
		stale.id = 399;
		stale.save();
		last = download(3);
		assertEquals(3, last.getIntExtra("objects_to_download", -1));
		assertEquals(3, last.getIntExtra("objects_succeded", -1));
		// Only the filter's 3 files count this time, filter 399 is gone, and the channel row was
		// updated in place rather than duplicated.
		assertEquals(1, channel.filters().size());
		assertFalse(channel.filters().get(0).isDirty());
		assertEquals(1, new Select().from(Channel.class).execute().size());
	}

	@Test
	public void unknownChannelFails() {
		// Channel 4242 is not known to the server: the run ends after its single update with the
		// failed flag set and stores no channel.
		Intent last = download(4242);
		assertEquals(1, updates.size());
		assertTrue(last.getBooleanExtra("failed", false));
		assertNull(new Select().from(Channel.class).where("remote_id = ?", 4242).executeSingle());
	}

	@Test
	public void bundledChannelWorksOffline() throws Exception {
		RemoteChannel bundled = null;
		// Takes the last channel marked is_hardcoded in the remote channel list.
		for (RemoteChannel rc : Configuration.getRemoteChannels(app)) {
			if (rc.is_hardcoded) bundled = rc;
		}
		Channel channel = Configuration.getHardcodedChannelFromId(app, bundled.id);
		assertTrue(channel.local_version >= bundled.version);
		Template template = channel.templates().get(0);
		assertNotNull(BitmapFactory.decodeResource(app.getResources(), template.hardcoded_outline));
		boolean filterCategory = false;
		for (AssetCategory c : template.categories()) filterCategory |= c.is_filter;
		assertTrue(filterCategory);
		for (Asset a : template.assets()) {
			assertFalse(a.isDirty());
			assertNotNull(BitmapFactory.decodeResource(app.getResources(), a.hardcoded_image_url));
		}
		for (Filter f : channel.filters()) {
			assertFalse(f.isDirty());
			assertNotNull(BitmapFactory.decodeResource(app.getResources(), f.harcoded_thumbnail_url));
			DataInputStream in = new DataInputStream(app.getResources().openRawResource(f.harcoded_settings_url));
			in.readShort();
			// .acv: curve count then curves; channel mixer: monochrome flag then 3 rows of 5
			int second = in.readShort();
			// For the curves type the second short, the curve count, must be at least 4; for other
			// types it is the monochrome flag and must be 0.
			assertTrue("kFAACVFilter".equals(f.filter_type) ? second >= 4 : second == 0);
			in.close();
		}
		// Channel 3 is downloaded, not bundled, so there is no bundled copy for it.
		assertNull(Configuration.getHardcodedChannelFromId(app, 3));
	}
}
