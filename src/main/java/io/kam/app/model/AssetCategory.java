/*
 * Maps one asset category of a Template as an ActiveAndroid model and follows the same version
 * cycle as Asset, keyed by feature_type instead of objectId. isDirty compares local_version with
 * version, isReadyToUpgrade waits for both icon downloads, and upgradeVersion copies the version
 * across. The icon file names and the stored-row lookup also use feature_type.
 */
package io.kam.app.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name="AssetCategory")
public class AssetCategory extends VersionedModel implements Comparable<AssetCategory>{
	private static final long serialVersionUID = 1499794464631519778L;

	@Column(name = "feature_type")
	public String feature_type;

	@Column(name = "name")
	public String name;
	
	@Column(name = "template")
	public Template template;
	
	@Column(name = "version")
	public int version;
	
	@Column(name = "icon_hd")
	public String icon_hd;
	@Column(name = "icon_inactive_hd")
	public String icon_inactive_hd;

	@Column(name = "local_icon")
	public String local_icon;
	@Column(name = "local_icon_inactive")
	public String local_icon_inactive;
	
	@Column(name = "is_filter")
	public boolean is_filter;
	
	@Column(name = "hide_after_game")
	public boolean hide_after_game;
	public boolean icon_on_downloaded;
	public boolean icon_off_downloaded;
	@Column(name = "sort_order")
	public int sort_order;
	
	@Column(name = "base_type")
	public String base_type;
	
	public int hardcoded_icon_hd;
	public int hardcoded_iconinactive_hd;
	public int hardcoded_drawable;
	
	@Column(name = "always_on_back")
	public boolean always_on_back = false;
	
	/**
	 * With -1 a new category is dirty for any version of 0 or more until upgradeVersion runs.
	 */
	@Column(name = "local_version")
	public int local_version = -1;
	
	/**
	 * For example, channel 7, template 12, feature_type "hat" and version 2 give
	 * "category_7_12_hat_icon_v2"; template and its channel must be non-null.
	 */
	public String local_icon_path() {
		return "category_" + 
				this.template.channel.id + "_" +
				this.template.id + "_" + 
				this.feature_type + "_icon" + "_v" + this.version;		
		
	}

	public String local_icon_inactive_path() {
		return "category_" + 
				this.template.channel.id + "_" +
				this.template.id + "_" + 
				this.feature_type + "_iconinactive" + "_v" + this.version;
		
	}

	/**
	 * Matches on feature_type, template and the template's channel, and returns null when no
	 * stored row matches.
	 */
	public static AssetCategory similarTo(AssetCategory original) {
		AssetCategory returnValue = new Select()
				.from(AssetCategory.class).as("ac").join(Template.class).as("t")
				.on("ac.template = t.Id")
				.where("ac.feature_type = ? AND ac.template = ? AND t.channel = ?",
						original.feature_type, original.template, original.template.channel)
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
		if(other == null || !(other instanceof AssetCategory)){
			return false;
		}
		
		AssetCategory otherCategory = (AssetCategory)other;

		// A null feature_type on either side makes the categories not similar.
		if(this.feature_type == null || otherCategory.feature_type == null){
			return false;
		}
		
		return this.feature_type.equals(otherCategory.feature_type);
	}

	@Override
	public int compareTo(AssetCategory arg0) {
		return this.sort_order - arg0.sort_order;
	}

	@Override
	public boolean isReadyToUpgrade() {
		return icon_on_downloaded && icon_off_downloaded;
	}
}
