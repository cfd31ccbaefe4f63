/*
 * Holds the app's fixed settings and builds the one channel that ships inside the app.
 * getRemoteChannels merges the saved server list with that bundled channel by id. mergeChannels
 * does the same for stored Channel objects, matching through isSimilarTo. bundledChannel wires a
 * channel, one template, its categories, parts and filters into one object graph whose back-links
 * point at each other. The device name and typefaces are plain helpers with no shared state.
 */
package io.kam.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Channel;
import io.kam.app.model.Filter;
import io.kam.app.model.RemoteChannel;
import io.kam.app.model.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide settings: home style, backend endpoints, localized keys and the bundled channel.
 */
public class Configuration {

	/**
	 * The %d slot takes the channel id, which String.format fills in.
	 */
	public static final String CHANNEL_STRUCTURE_ENDPOINT = "https://channels-backend.example/api/channels/%d.json?apptoken=APP_TOKEN_PLACEHOLDER";
	public static final String BANNERS_ENDPOINT = "https://channels-backend.example/api/banners.json?apptoken=APP_TOKEN_PLACEHOLDER";
	public static final String GALLERY_ENDPOINT = "https://gallery-api.example/api/photos.json?apptoken=APP_TOKEN_PLACEHOLDER";
	/**
	 * Takes two %s values, filled by the caller in the order they appear.
	 */
	public static final String PHOTO_ACTION_ENDPOINT = "https://gallery-api.example/api/photos/%s/%s.json";
	public static final String UPLOAD_POLICY_ENDPOINT = "https://gallery-api.example/api/upload_policy.json";
	public static final String UPLOAD_ENDPOINT = "https://uploads.example/";
	public static final String PHOTOS_POST_ENDPOINT = "https://gallery-api.example/api/photos.json";
	public static final String SIGN_IN_ENDPOINT = "https://gallery-api.example/api/sign_in.json";

	/**
	 * One value per home: the cover pager (ChannelCoverPagerFragment), the grid
	 * (ChannelStreamFragment), the categories (CategoryStreamFragment) and a single channel.
	 */
	public enum HOME_STYLE_ENUM {
		CHANNEL_COVER_HOME_STYLE,
		CHANNEL_STREAM_HOME_STYLE,
		CATEGORY_STREAM_HOME_STYLE,
		SINGLEKAM_HOME_STYLE
	}

	/**
	 * Mutable and not final, so code elsewhere can change which home is used; it starts as the
	 * cover pager.
	 */
	public static HOME_STYLE_ENUM HOME_STYLE = HOME_STYLE_ENUM.CHANNEL_COVER_HOME_STYLE;

	/**
	 * Server ids are small positive numbers; the bundled channel keeps out of their way.
	 */
	public static final int BUNDLED_CHANNEL_ID = 900001;

	/**
	 * Builds a storage key from both locale parts, for example "US" and "en" give
	 * "localized_banners_US_en".
	 */
	public static String kLocalizedBanners(String country, String language) {
		return "localized_banners_" + country + "_" + language;
	}

	public static String kLocalizedWatermark(String country, String language) {
		return "localized_watermark_" + country + "_" + language;
	}

	/**
	 * The channels last saved under "channels", then the bundled ones the saved list lacks.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<RemoteChannel> getRemoteChannels(Context context) {
		ArrayList<RemoteChannel> channels = new ArrayList<RemoteChannel>();
		// load returns null when the key was never saved or could not be read, so the first run
		// ends up with only the bundled channel.
		List<RemoteChannel> saved = (List<RemoteChannel>) UserDefaults.getSharedUserDefaults().load(context, "channels");
		if (saved != null) {
			channels.addAll(saved);
		}
		for (Channel hardcoded : getHardcodedChannels(context)) {
			boolean found = false;
			for (RemoteChannel rc : channels) {
				// The flag is only set, never reset, so one saved channel with the same id is
				// enough. For example, a saved list holding id 900001 keeps the saved copy, and
				// the bundled one is not added.
				found |= rc.id == hardcoded.id;
			}
			if (!found) {
				// Bundled channels that are not in the saved list go after the saved ones.
				channels.add(toRemoteChannel(hardcoded));
			}
		}
		return channels;
	}

	private static RemoteChannel toRemoteChannel(Channel channel) {
		RemoteChannel rc = new RemoteChannel();
		rc.id = channel.id;
		rc.name = channel.name;
		rc.analytics_name = channel.analytics_name;
		rc.title = channel.title;
		rc.description = channel.description;
		rc.hashtag = channel.hashtag;
		rc.count = channel.count;
		rc.version = channel.version;
		// Marks the entry as bundled; the cover and thumbnail below are drawable resource ids, not
		// URLs.
		rc.is_hardcoded = true;
		// Both cover fields take the channel's single harcoded_cover_hd value.
		rc.hardcoded_full_cover_hd = channel.harcoded_cover_hd;
		rc.hardcoded_cover_hd = channel.harcoded_cover_hd;
		rc.hardcoded_thumbnail_hd = channel.hardcoded_thumbnail_hd;
		return rc;
	}

	/**
	 * New instances on every call: callers add to the template's and channel's lists.
	 */
	public static List<Channel> getHardcodedChannels(Context context) {
		List<Channel> channels = new ArrayList<Channel>();
		channels.add(bundledChannel());
		return channels;
	}

	public static Channel getHardcodedChannelFromId(Context context, int channel_id) {
		// Builds the whole bundled graph again on each lookup. It returns null when no bundled
		// channel has the id, for example the -1 the camera test passes.
		for (Channel channel : getHardcodedChannels(context)) {
			if (channel.id == channel_id) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * The local channels, then each hardcoded channel no local one has the id of.
	 */
	public static List<Channel> mergeChannels(List<Channel> local, List<Channel> hardcoded) {
		// Copies local into a new list, so neither input list is changed.
		List<Channel> merged = new ArrayList<Channel>(local);
		for (Channel h : hardcoded) {
			boolean found = false;
			for (Channel l : local) {
				// Matching goes through Channel.isSimilarTo, not through a direct comparison here.
				found |= l.isSimilarTo(h);
			}
			if (!found) {
				merged.add(h);
			}
		}
		return merged;
	}

	/**
	 * Parts offered in every channel's first category. This build bundles none.
	 */
	public static ArrayList<Asset> getHardcodedSharedAssets() {
		// Returns a new empty list on each call, so callers can add to it without touching shared
		// state.
		return new ArrayList<Asset>();
	}

	private static Channel bundledChannel() {
		Channel channel = new Channel();
		channel.is_hardcoded = true;
		channel.id = BUNDLED_CHANNEL_ID;
		channel.name = "Classic";
		channel.analytics_name = "Classic";
		channel.title = "Classic";
		channel.description = "Hats, glasses and filters that come with the app.";
		channel.hashtag = "#classic";
		channel.version = 1;
		channel.local_version = 1;
		channel.harcoded_cover_hd = R.drawable.bundled_cover;
		channel.hardcoded_thumbnail_hd = R.drawable.bundled_thumbnail;

		Template template = new Template();
		template.is_hardcoded = true;
		// Template and channel point at each other, and each category, part and filter below
		// points back at its owner in the same way.
		template.channel = channel;
		template.id = 1;
		template.version = 1;
		template.local_version = 1;
		template.hardcoded_outline = R.drawable.hardcoded_outline;
		template.asset_categories = new ArrayList<AssetCategory>();
		template.assets = new ArrayList<Asset>();

		// The feature_type keys "hats" and "glasses" are what tie the parts below to their
		// categories. The filters category has is_filter set and has no parts.
		template.asset_categories.add(category(template, "hats", "Hats", "headpiece", 0, false, R.drawable.bundled_icon_hats));
		template.asset_categories.add(category(template, "glasses", "Glasses", "eyes", 1, false, R.drawable.bundled_icon_glasses));
		template.asset_categories.add(category(template, "filters", "Filters", "none", 2, true, R.drawable.bundled_icon_filters));

		// sort_order starts again at 0 within each feature type.
		template.assets.add(asset(template, "hats", "bundled_hat_red", 0, R.drawable.bundled_hat_red));
		template.assets.add(asset(template, "hats", "bundled_hat_blue", 1, R.drawable.bundled_hat_blue));
		template.assets.add(asset(template, "glasses", "bundled_glasses_green", 0, R.drawable.bundled_glasses_green));
		template.assets.add(asset(template, "glasses", "bundled_glasses_yellow", 1, R.drawable.bundled_glasses_yellow));

		channel.templates = new ArrayList<Template>();
		channel.templates.add(template);

		channel.filters = new ArrayList<Filter>();
		// Filter settings come from raw resources, and thumbnails come from drawables.
		channel.filters.add(filter(channel, 1, "Warm", "kFAACVFilter", 0, R.raw.bundled_curves, R.drawable.bundled_filter_curves));
		channel.filters.add(filter(channel, 2, "Sepia", "kFAChannelMixerFilter", 1, R.raw.bundled_mixer, R.drawable.bundled_filter_mixer));
		return channel;
	}

	private static AssetCategory category(Template template, String feature_type, String name, String base_type,
			int sort_order, boolean is_filter, int icon) {
		AssetCategory category = new AssetCategory();
		category.is_hardcoded = true;
		category.template = template;
		category.feature_type = feature_type;
		category.name = name;
		category.base_type = base_type;
		category.sort_order = sort_order;
		category.is_filter = is_filter;
		category.hardcoded_icon_hd = icon;
		category.version = 1;
		category.local_version = 1;
		return category;
	}

	/**
	 * objectId doubles as the name, and the same drawable serves as both the image and the
	 * thumbnail.
	 */
	private static Asset asset(Template template, String feature_type, String objectId, int sort_order, int image) {
		Asset asset = new Asset();
		asset.is_hardcoded = true;
		asset.template = template;
		asset.feature_type = feature_type;
		asset.objectId = objectId;
		asset.name = objectId;
		asset.sort_order = sort_order;
		asset.hardcoded_image_url = image;
		asset.hardcoded_thumbnail = image;
		asset.image_blend_mode = "kFATexture2DBlendNormal";
		asset.layer_blend_mode = "kFATexture2DBlendMultiply";
		asset.is_active = true;
		asset.is_movable = true;
		asset.uses_face_detection = true;
		asset.version = 1;
		asset.local_version = 1;
		return asset;
	}

	/**
	 * The settings and thumbnail are resource ids, stored in the fields whose names end in _url.
	 */
	private static Filter filter(Channel channel, int id, String name, String filter_type, int sort_order,
			int settings, int thumbnail) {
		Filter filter = new Filter();
		filter.is_hardcoded = true;
		filter.channel = channel;
		filter.id = id;
		filter.name = name;
		filter.filter_type = filter_type;
		filter.blend_mode = "kFATexture2DBlendNormal";
		filter.sort_order = sort_order;
		filter.harcoded_settings_url = settings;
		filter.harcoded_thumbnail_url = thumbnail;
		filter.version = 1;
		filter.local_version = 1;
		return filter;
	}

	/**
	 * For example "Samsung SM-G900F", or just the model when it already names the maker.
	 */
	public static String getDeviceName() {
		// Build fields are treated as empty when null, so the result is at worst an empty string.
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		String model = Build.MODEL == null ? "" : Build.MODEL;
		// The comparison ignores case. An empty manufacturer is a prefix of every model, so the
		// model alone is returned. For example, "acme" with "Acme X1" gives "Acme X1".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	private static String capitalize(String s) {
		// The length check keeps charAt(0) from failing on an empty string.
		return s.length() == 0 ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static Typeface getBoldTypeface(Context context) {
		return Typeface.DEFAULT_BOLD;
	}

	public static Typeface getRegularTypeface(Context context) {
		return Typeface.DEFAULT;
	}
}
