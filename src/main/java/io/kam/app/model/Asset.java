/*
 * Maps one asset row of a Template as an ActiveAndroid model; fields without @Column are kept in
 * memory only. The version fields drive a sync cycle: isDirty is true while local_version trails
 * version, isReadyToUpgrade waits for the image, layer and thumbnail downloads, and upgradeVersion
 * then records the version locally. The local file names combine the channel id, template id,
 * objectId, kind and version, so a new version gets new names. similarTo finds a stored match by
 * query, isSimilarTo compares in memory, and compareTo orders by sort_order.
 */
package io.kam.app.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name="Asset")
public class Asset extends VersionedModel implements Comparable<Asset> {
	private static final long serialVersionUID = 5527891100272892032L;

	@Column(name = "feature_type")
	public String feature_type;
	
	@Column(name = "filename")
	public String filename;
	
	@Column(name = "template")
	public Template template;
	
	@Column(name = "objectId")
	public String objectId;
	
	@Column(name = "name")
	public String name;
	
	@Column(name = "activation_code")
	public String activation_code;
	
	@Column(name = "version")
	public int version;

	@Column(name = "layer_url")
	public String layer_url;
	
	@Column(name = "image_url")
	public String image_url;
	
	@Column(name = "image_blend_mode")
	public String image_blend_mode;
	
	@Column(name = "layer_blend_mode")
	public String layer_blend_mode;
	
	@Column(name = "uses_face_detection")
	public boolean uses_face_detection;
	
	@Column(name = "is_movable")
	public boolean is_movable;
	
	public boolean image_downloaded;
	public boolean layer_downloaded;
	public boolean thumbnail_downloaded;
	@Column(name = "local_layer")
	public String local_layer;
	
	@Column(name = "local_image")
	public String local_image;
	@Column(name = "show_in_splash")
	public boolean show_in_splash;
	@Column(name = "sort_order")
	public int sort_order;
	
	@Column(name = "thumbnail")
	public String thumbnail;
	@Column(name = "local_thumbnail")
	public String local_thumbnail;
	
	@Column(name = "is_fullscreen")
	public boolean is_fullscreen;

	@Column(name = "is_active")
	public boolean is_active;
	@Column(name = "is_unfiltered")
	public boolean is_unfiltered;
	
	/**
	 * The placement defaults are zero offset, scale 1 and no rotation.
	 */
	@Column(name = "offsetx")
	public float offsetx = 0f;
	@Column(name = "offsety")
	public float offsety = 0f;
	@Column(name = "scale")
	public float scale = 1f;
	@Column(name = "rotation")
	public float rotation = 0f;
	
	/**
	 * The brightness, contrast, saturation and opacity factors default to 1 for both the image and
	 * the layer.
	 */
	@Column(name = "image_brightness")
	public float image_brightness = 1f;
	@Column(name = "image_contrast")
	public float image_contrast = 1f;
	@Column(name = "image_saturation")
	public float image_saturation = 1f;
	@Column(name = "image_opacity")
	public float image_opacity = 1f;

	@Column(name = "layer_brightness")
	public float layer_brightness = 1f;
	@Column(name = "layer_contrast")
	public float layer_contrast = 1f;
	@Column(name = "layer_saturation")
	public float layer_saturation = 1f;
	@Column(name = "layer_opacity")
	public float layer_opacity = 1f;
	
	@Column(name = "theme")
	public String theme;
	
	@Column(name = "is_head_inhole")
	public boolean is_head_inhole = false;
	
	@Column(name = "hh_offsetx")
	public float hh_offsetx = 0f;
	@Column(name = "hh_offsety")
	public float hh_offsety = 0f;
	@Column(name = "hh_scale")
	public float hh_scale = 1f;
	@Column(name = "hh_rotation")
	public float hh_rotation = 0f;
	
	public boolean always_on_back = false;
	
	/**
	 * Starting at -1 makes a new asset dirty for any version of 0 or more: version 3 with
	 * local_version -1 is dirty, and after upgradeVersion sets local_version to 3 it is not.
	 */
	@Column(name = "local_version")
	public int local_version = -1;
	
	public int hardcoded_image_url;
	public int hardcoded_layer_url;
	public int hardcoded_thumbnail;
	
	@Column(name = "settings_id")
	public int settings_id;
	
	/**
	 * Needs template and template.channel to be non-null. For example, channel id 7, template id
	 * 12, objectId "ab" and version 3 give "asset_7_12_ab_image_v3".
	 */
	public String local_image_path() {
		return "asset_" + 
				this.template.channel.id + "_" +
				this.template.id + "_" +
				this.objectId + "_image" + "_v" + this.version;			
	}

	public String local_layer_path() {
		return "asset_" + 
				this.template.channel.id + "_" +
				this.template.id + "_" +
				this.objectId + "_layer" + "_v" + this.version;			
	}

	public String local_thumbnail_path() {
		return "asset_" + 
				this.template.channel.id + "_" +
				this.template.id + "_" +
				this.objectId + "_thumbnail" + "_v" + this.version;			
	}

	/**
	 * Joins Template so the channel condition can be tested; executeSingle gives the first
	 * matching row, or null when no row matches.
	 */
	public static Asset similarTo(Asset original) {
		Asset returnValue = new Select()
				.from(Asset.class).as("a").join(Template.class).as("t")
				.on("a.template = t.Id")
				.where("a.objectId = ? AND a.template = ? AND t.channel = ?",
						original.objectId,
						original.template,
						original.template.channel)
				.executeSingle();
		return returnValue;
	}
	
	@Override
	public boolean isDirty() {
		return this.local_version < this.version;
	}

	@Override
	public void upgradeVersion() {
		this.local_version = this.version;
	}	

	@Override
	public boolean isSimilarTo(VersionedModel other) {
		if(other == null || !(other instanceof Asset)){
			return false;
		}
		
		Asset otherAsset = (Asset)other;
		
		// A null objectId on either side counts as not similar, even when both are null.
		if(this.objectId == null || otherAsset.objectId == null){
			return false;
		}
		
		return this.objectId.equals(otherAsset.objectId);
	}
	
	@Override
	public int compareTo(Asset another) {
		// Sorts ascending by sort_order; for example, 2 against 5 gives -3, so this asset comes
		// first.
		return this.sort_order - another.sort_order;
	}
	
	@Override
	public boolean isReadyToUpgrade() {
		return this.image_downloaded && this.layer_downloaded && this.thumbnail_downloaded;
	}
}
