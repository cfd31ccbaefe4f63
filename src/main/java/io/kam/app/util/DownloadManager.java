/*
 * Runs on one intent in a fixed order. It first fetches the structure, and a failure there ends
 * the run with a single failed broadcast. It then merges the result into the database and collects
 * the dirty objects. Next it adds up their non-empty URLs into the total and broadcasts that
 * total, then downloads and saves each object, with the channel's watermark last. The three
 * counters and channel_id are per-run state: they are reset at the start of each intent and read
 * by every broadcast. countFiles and downloadFiles must handle the same fields, so the total
 * matches the number of later success and failure ticks.
 */
package io.kam.app.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.Model;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Channel;
import io.kam.app.model.Filter;
import io.kam.app.model.Template;
import io.kam.app.model.VersionedModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one channel (extra "channel_id", the server's id): fetches its structure, merges it
 * into the database and fetches the files of every object whose local copy is older than the
 * server's. Progress goes out as CHANNEL_DOWNLOAD_UPDATE broadcasts, each downloaded part or
 * filter thumbnail as a CHANNEL_THUMBNAIL_UPDATE. Intents are handled one at a time on the
 * service's worker thread.
 */
public class DownloadManager extends IntentService {

	private static final String TAG = "DOWNLOAD MANAGER";

	public static final String CHANNEL_DOWNLOAD_UPDATE = "io.kam.app.intent.CHANNEL_DOWNLOAD_UPDATE";
	public static final String CHANNEL_THUMBNAIL_UPDATE = "io.kam.app.intent.CHANNEL_THUMBNAIL_UPDATE";

	/**
	 * The ORM's own fields (row id and the like) are no part of the JSON.
	 */
	private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			// Compares against Model exactly, so fields declared in any subclass are still
			// serialized.
			return f.getDeclaringClass() == Model.class;
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	/**
	 * Gson fills the field by name, so the answer must have a top-level "channel" object.
	 */
	private static class Structure {
		Channel channel;
	}

	int channel_id;
	int objects_to_download, objects_succeded, objects_failed;

	public DownloadManager() {
		super("DownloadManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra gives 0, which is then used in the structure URL as is.
		channel_id = intent.getIntExtra("channel_id", 0);
		// Reset for each intent, because the service instance can handle several intents one after
		// another.
		objects_to_download = objects_succeded = objects_failed = 0;

		Channel remote;
		try {
			remote = fetchStructure();
		} catch (Exception e) {
			Log.e(TAG, "Structure of channel " + channel_id + " failed: " + e);
			// Reports failure with all counters still at zero, and leaves the database as it was.
			sendUpdate(true);
			return;
		}

		Channel local = merge(remote);

		// Only objects older than the server's copy download anything; the channel goes last
		// and is upgraded only when all of its parts made it, so a failed run is retried.
		List<VersionedModel> dirty = new ArrayList<VersionedModel>();
		for (Template t : list(local.templates())) {
			if (t.isDirty()) dirty.add(t);
			for (AssetCategory c : list(t.categories())) if (c.isDirty()) dirty.add(c);
			for (Asset a : list(t.assets())) if (a.isDirty()) dirty.add(a);
		}
		for (Filter f : list(local.filters())) if (f.isDirty()) dirty.add(f);

		// For example, a part with an image and a thumbnail but no layer adds 2 to the total.
		for (VersionedModel m : dirty) objects_to_download += countFiles(m);
		if (local.isDirty()) objects_to_download += count(local.watermark);
		// The first broadcast carries the total before any file arrives.
		sendUpdate(false);

		for (VersionedModel m : dirty) {
			downloadFiles(m);
			// Saving stores the downloaded flags and local names before tryToUpgrade runs.
			m.save();
			m.tryToUpgrade();
		}
		if (local.isDirty()) {
			local.watermark_downloaded = get(local.watermark, local.local_watermark_path(), false);
			if (local.watermark_downloaded) local.local_watermark = localName(local.watermark, local.local_watermark_path());
			local.save();
			// objects_failed covers every file of this run, so one failed part holds back the
			// channel's upgrade.
			if (objects_failed == 0) local.tryToUpgrade();
		}
	}

	private Channel fetchStructure() throws IOException {
		// Locale.US keeps the formatted id in ASCII digits whatever the device locale is.
		URL url = new URL(String.format(Locale.US, Configuration.CHANNEL_STRUCTURE_ENDPOINT, channel_id));
		HttpURLConnection connection = open(url);
		try {
			InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			Structure structure = gson.fromJson(reader, Structure.class);
			if (structure == null || structure.channel == null) {
				throw new IOException("no channel in the answer");
			}
			return structure.channel;
		} finally {
			// Disconnecting in finally also runs when parsing throws.
			connection.disconnect();
		}
	}

	/**
	 * Brings the stored channel, templates, categories, parts and filters in line with the
	 * server's, keeping each stored object's local state, and deletes what the server dropped.
	 */
	private Channel merge(Channel remote) {
		Channel local = Channel.similarTo(remote);
		if (local == null) local = new Channel();
		local.copy(remote);
		// Saved first, since the templates and filters below are linked to this stored channel.
		local.save();

		List<Template> remoteTemplates = list(remote.templates);
		for (Template lt : list(local.templates())) {
			if (!claimed(lt, remoteTemplates)) {
				VersionedModel.deleteUnused(lt.categories(), null);
				VersionedModel.deleteUnused(lt.assets(), null);
			}
		}
		VersionedModel.deleteUnused(local.templates(), remoteTemplates);

		for (Template rt : remoteTemplates) {
			rt.channel = local;
			Template lt = Template.similarTo(rt);
			if (lt == null) lt = new Template();
			lt.copy(rt);
			// Set again after copy(rt), so the stored template points at the stored channel
			// whatever copy did with the field.
			lt.channel = local;
			lt.save();

			List<AssetCategory> remoteCategories = list(rt.asset_categories);
			VersionedModel.deleteUnused(lt.categories(), remoteCategories);
			for (AssetCategory rc : remoteCategories) {
				rc.template = lt;
				AssetCategory lc = AssetCategory.similarTo(rc);
				if (lc == null) lc = new AssetCategory();
				lc.copy(rc);
				lc.template = lt;
				lc.save();
			}

			List<Asset> remoteAssets = list(rt.assets);
			VersionedModel.deleteUnused(lt.assets(), remoteAssets);
			for (Asset ra : remoteAssets) {
				ra.template = lt;
				Asset la = Asset.similarTo(ra);
				if (la == null) la = new Asset();
				la.copy(ra);
				la.template = lt;
				la.save();
			}
		}

		List<Filter> remoteFilters = list(remote.filters);
		VersionedModel.deleteUnused(local.filters(), remoteFilters);
		for (Filter rf : remoteFilters) {
			rf.channel = local;
			Filter lf = Filter.similarTo(rf);
			if (lf == null) lf = new Filter();
			lf.copy(rf);
			lf.channel = local;
			lf.save();
		}
		return local;
	}

	/**
	 * With an empty remote list this is always false, so every stored template is cleared.
	 */
	private static boolean claimed(VersionedModel local, List<? extends VersionedModel> remotes) {
		for (VersionedModel r : remotes) {
			if (r.isSimilarTo(local)) return true;
		}
		return false;
	}

	private static int countFiles(VersionedModel m) {
		if (m instanceof Template) return count(((Template) m).outline);
		if (m instanceof AssetCategory) return count(((AssetCategory) m).icon_hd, ((AssetCategory) m).icon_inactive_hd);
		if (m instanceof Asset) return count(((Asset) m).image_url, ((Asset) m).layer_url, ((Asset) m).thumbnail);
		// Any type other than the three above is treated as a Filter; dirty only ever holds these
		// four types.
		Filter f = (Filter) m;
		return count(f.settings_url, f.layer_url, f.thumbnail_hd);
	}

	/**
	 * Fetches each file of the object and records which made it under which local name.
	 */
	private void downloadFiles(VersionedModel m) {
		if (m instanceof Template) {
			Template t = (Template) m;
			t.outline_downloaded = get(t.outline, t.local_outline_path(), false);
			if (t.outline_downloaded) t.local_outline = localName(t.outline, t.local_outline_path());
		} else if (m instanceof AssetCategory) {
			AssetCategory c = (AssetCategory) m;
			c.icon_on_downloaded = get(c.icon_hd, c.local_icon_path(), false);
			if (c.icon_on_downloaded) c.local_icon = localName(c.icon_hd, c.local_icon_path());
			c.icon_off_downloaded = get(c.icon_inactive_hd, c.local_icon_inactive_path(), false);
			if (c.icon_off_downloaded) c.local_icon_inactive = localName(c.icon_inactive_hd, c.local_icon_inactive_path());
		} else if (m instanceof Asset) {
			Asset a = (Asset) m;
			a.image_downloaded = get(a.image_url, a.local_image_path(), false);
			if (a.image_downloaded) a.local_image = localName(a.image_url, a.local_image_path());
			a.layer_downloaded = get(a.layer_url, a.local_layer_path(), false);
			if (a.layer_downloaded) a.local_layer = localName(a.layer_url, a.local_layer_path());
			// Only part thumbnails and filter thumbnails pass true, so only they raise
			// CHANNEL_THUMBNAIL_UPDATE.
			a.thumbnail_downloaded = get(a.thumbnail, a.local_thumbnail_path(), true);
			if (a.thumbnail_downloaded) a.local_thumbnail = localName(a.thumbnail, a.local_thumbnail_path());
		} else {
			Filter f = (Filter) m;
			f.settings_downloaded = get(f.settings_url, f.local_settings_path(), false);
			if (f.settings_downloaded) f.local_settings = localName(f.settings_url, f.local_settings_path());
			f.layer_downloaded = get(f.layer_url, f.local_layer_path(), false);
			if (f.layer_downloaded) f.local_layer = localName(f.layer_url, f.local_layer_path());
			f.thumbnail_downloaded = get(f.thumbnail_hd, f.local_thumbnail_path(), true);
			if (f.thumbnail_downloaded) f.local_thumbnail = localName(f.thumbnail_hd, f.local_thumbnail_path());
		}
	}

	/**
	 * Saves url into the private file name. True when the file is there, or when there is no
	 * file to fetch (an empty url). Each real download is counted and broadcast.
	 */
	private boolean get(String url, String name, boolean thumbnail) {
		// An empty URL is not counted as a success or a failure, in line with count() in
		// countFiles.
		if (count(url) == 0) return true;
		boolean ok = false;
		HttpURLConnection connection = null;
		try {
			connection = open(new URL(url));
			InputStream in = connection.getInputStream();
			OutputStream out = openFileOutput(name, MODE_PRIVATE);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 at end of stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			ok = true;
		} catch (IOException e) {
			Log.e(TAG, "Download of " + url + " failed: " + e);
			// Removes any partly written file, so a failed fetch leaves no file under that name.
			deleteFile(name);
		} finally {
			if (connection != null) connection.disconnect();
		}

		if (ok) objects_succeded++;
		else objects_failed++;
		// One progress broadcast goes out per file, whether it failed or succeeded.
		sendUpdate(false);
		if (ok && thumbnail) {
			Intent update = broadcast(CHANNEL_THUMBNAIL_UPDATE);
			update.putExtra("path", name);
			sendBroadcast(update);
		}
		return ok;
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		// getResponseCode sends the request. Any code other than 200, redirects included, becomes
		// an IOException.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	private void sendUpdate(boolean failed) {
		Intent update = broadcast(CHANNEL_DOWNLOAD_UPDATE);
		update.putExtra("failed", failed);
		update.putExtra("objects_to_download", objects_to_download);
		update.putExtra("objects_succeded", objects_succeded);
		update.putExtra("objects_failed", objects_failed);
		sendBroadcast(update);
	}

	private Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Restricting to this app's package keeps the broadcasts inside the app.
		intent.setPackage(getPackageName());
		intent.putExtra("channel_id", channel_id);
		return intent;
	}

	/**
	 * For example, count("a", null, "") gives 1.
	 */
	private static int count(String... urls) {
		int n = 0;
		for (String url : urls) if (url != null && url.length() > 0) n++;
		return n;
	}

	private static String localName(String url, String path) {
		// A file with no URL is reported as downloaded, but its local name is null.
		return count(url) == 0 ? null : path;
	}

	private static <T> List<T> list(List<T> l) {
		return l == null ? new ArrayList<T>() : l;
	}
}
