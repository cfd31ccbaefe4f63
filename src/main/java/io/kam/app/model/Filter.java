/*
 * Persists one filter of a channel and tracks whether its local files match the remote version.
 * The three path methods build local file names from the channel id, the filter id and the
 * version, so a version bump yields new names. isDirty compares local_version with version. The
 * three download flags gate isReadyToUpgrade, and VersionedModel.tryToUpgrade then copies version
 * into local_version and saves. Filters sort by sort_order.
 */
package io.kam.app.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Filter")
public class Filter extends VersionedModel implements Comparable<Filter>{

	private static final long serialVersionUID = 7830962509470027189L;

	@Column(name = "channel")
	public Channel channel;

	@Column(name = "remote_id")
	public int id;

	@Column(name = "name")
	public String name;

	@Column(name = "sort_order")
	public int sort_order;

	@Column(name = "settings_url")
	public String settings_url;

	@Column(name = "thumbnail_hd")
	public String thumbnail_hd;

	@Column(name = "local_settings")
	public String local_settings;

	@Column(name = "local_thumbnail")
	public String local_thumbnail;

	public String local_settings_path(){

		// Needs channel to be set; e.g. channel.id 3, id 7 and version 2 give
		// "filter_3_7_settings_v2".
		return "filter_"+channel.id+"_"+id+"_settings_v"+version;
	}

	public String local_layer_path(){

		return "filter_"+channel.id+"_"+id+"_layer_v"+version;
	}

	public String local_thumbnail_path(){

		return "filter_"+channel.id+"_"+id+"_thumbnail_v"+version;
	}

	@Column(name = "layer_url")
	public String layer_url;

	@Column(name = "local_layer")
	public String local_layer;

	@Column(name = "filter_type")
	public String filter_type;

	@Column(name = "blend_mode")
	public String blend_mode;

	@Column(name = "base_brightness")
	public float base_brightness = 1;

	@Column(name = "base_contrast")
	public float base_contrast = 1;

	@Column(name = "base_saturation")
	public float base_saturation = 1;

	@Column(name = "layer_brightness")
	public float layer_brightness = 1;

	@Column(name = "layer_contrast")
	public float layer_contrast = 1;

	@Column(name = "layer_saturation")
	public float layer_saturation = 1;

	@Column(name = "layer_opacity")
	public float layer_opacity = 1;

	@Column(name = "show_in_splash")
	public boolean show_in_splash;

	public static Filter similarTo(Filter original){

		// Looks up the stored row with the same remote id and channel; executeSingle gives null
		// when no row matches.
		Filter returnValue = new Select().from(Filter.class).where("remote_id = ? AND channel = ?", original.id, original.channel).executeSingle();

		return returnValue;
	}

	@Override
	public boolean isDirty() {

		return local_version < version;
	}

	@Override
	public void upgradeVersion() {

		local_version = version;
	}

	@Override
	public boolean isSimilarTo(VersionedModel other){

		// Matches on the remote id alone, without the channel that similarTo also checks.
		return other!=null && other instanceof Filter && id == ((Filter)other).id;
	}

	public int harcoded_thumbnail_url;

	public int harcoded_settings_url;

	public int harcoded_layer_url;

	@Override
	public int compareTo(Filter another) {

		// Lower sort_order sorts first: 2 against 5 gives -3.
		return sort_order - another.sort_order;
	}

	@Override
	public boolean isReadyToUpgrade() {

		return settings_downloaded && layer_downloaded && thumbnail_downloaded;
	}

	@Column(name = "local_version")
	public int local_version = -1;

	@Column(name="version")
	public int version;

	/**
	 * These flags are not columns, so they reset to false whenever the row is reloaded.
	 */
	public boolean thumbnail_downloaded;
	public boolean settings_downloaded;
	public boolean layer_downloaded;
}
