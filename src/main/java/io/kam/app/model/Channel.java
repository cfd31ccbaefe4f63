/*
 * Maps a channel as an ActiveAndroid model keyed by its remote id, stored in the remote_id column.
 * templates() and filters() return the in-memory lists when the inherited is_hardcoded flag is
 * set, query the child rows whose channel column points here once the channel is saved, and return
 * null otherwise. The similarTo overloads find the stored channel, or a template or filter of this
 * channel, that has the same id. fromRemoteChannel copies the remote fields but leaves
 * local_version at -1, so the new channel is dirty for any version of 0 or more.
 */
package io.kam.app.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="Channel")
public class Channel extends VersionedModel {
	private static final long serialVersionUID = -4580511676476341262L;
	
	@Column(name = "remote_id")
	public int id;

	@Column(name = "name")
	public String name;
	
	@Column(name = "description")
	public String description;

	@Column(name = "title")
	public String title;
	@Column(name = "version")
	public int version;
	@Column(name = "hashtag")
	public String hashtag;
	@Column(name = "thumbnail_hd")
	public String thumbnail_hd;
	@Column(name = "watermark")
	public String watermark;
	@Column(name = "cover_hd")
	public String cover_hd;
	@Column(name = "count")
	public int count;

	public int harcoded_cover_hd;
	public int hardcoded_thumbnail_hd;

	@Column(name = "local_watermark")
	public String local_watermark;
	@Column(name = "local_cover")
	public String local_cover;
	@Column(name = "local_thumbnail")
	public String local_thumbnail;
	/**
	 * Compared with version by isDirty; upgradeVersion copies version here once isReadyToUpgrade
	 * reports that the watermark has been downloaded.
	 */
	@Column(name = "local_version")
	public int local_version = -1;
	
	
	public boolean watermark_downloaded;

	/**
	 * getId() is null before the model is saved, so an unsaved channel that is not hardcoded
	 * returns null instead of an empty list.
	 */
	public List<Template> templates() {
		return this.is_hardcoded ? this.templates : 
			    this.getId() != null ? this.getMany(Template.class, "channel")
			    : null;
	}
	
	public List<Template> templates;
	public List<Filter> filters;
	
	public List<Filter> filters() {
		return this.is_hardcoded ? this.filters : 
			    this.getId() != null ? this.getMany(Filter.class, "channel")
			    : null;
	}
	
	/**
	 * For example, id 4 and version 2 give "channel_4_cover_v2".
	 */
	public String local_cover_path() {
		return "channel_" + id + "_" + "cover" + "_v" + version;
	}

	public String local_thumbnail_path() {
		return "channel_" + id + "_" + "thumbnail" + "_v" + version;
	}

	public String local_watermark_path() {
		return "channel_" + id + "_" + "watermark" + "_v" + version;
	}
		
	@Override
	public String toString() {
		
		return this.id + " " + this.name;
	}
	
	public static Channel similarTo(Channel original) {
		Channel returnValue =  new Select()
				.from(Channel.class)
				.where("remote_id = ?", original.id)
				.executeSingle();
		return returnValue;
	}

	/**
	 * Scans the list from templates() linearly and returns the first template with the same id; it
	 * returns null when there is no match or no list.
	 */
	public Template similarTo(Template remote) {
		List<Template> ts = this.templates();
		if (ts != null) {
			for (Template t : ts) {
				if(t.id == remote.id){
					return t;
				}
			}
		}
		return null;
	}

	public Filter similarTo(Filter remote) {
		List<Filter> fs = this.filters();
		if (fs != null) {
			for (Filter f : fs) {
				if(f.id == remote.id){
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the in-memory templates and filters fields, not the stored rows, so an unsaved or
	 * freshly loaded channel may log nothing under its name.
	 */
	public void print(String TAG) {
		Log.i(TAG,"CHANNEL: " + this.name);
		if (this.templates != null) {
			for (Template t : this.templates) {
				Log.i(TAG,"Template: " + t.id);
				for (Asset a : t.assets) {
					Log.i(TAG,"Asset: " + a.objectId);
				}
				for (AssetCategory c : t.asset_categories) {
					Log.i(TAG,"Category: " + c.feature_type);
				}
			}
		}
		if (this.filters != null) {
			for (Filter f : this.filters) {
				Log.i(TAG,"Filter: " + f.id);
			}
		}
		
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
		if(other == null || !(other instanceof Channel)){
			return false;
		}
		
		return this.id == ((Channel)other).id;
	}
	
	@Override
	public boolean isReadyToUpgrade() {
		return watermark_downloaded;
	}

	/**
	 * The local_* paths, the download flag and the child lists are not copied, so the result
	 * starts out dirty and unsaved.
	 */
	public static Channel fromRemoteChannel(RemoteChannel remote) {
		Channel channel = new Channel();
		channel.id = remote.id;
		channel.name = remote.name;
		channel.description = remote.description;
		channel.title = remote.title;
		channel.hashtag = remote.hashtag;
		channel.thumbnail_hd = remote.thumbnail_hd;
		channel.watermark = remote.watermark;
		channel.cover_hd = remote.cover_hd;
		channel.count = remote.count;
		channel.version = remote.version;
		return channel;
	}
	public String analytics_name;
	public String getAnalyticsName() {
		// Falls back to name when analytics_name is null.
		return analytics_name == null ? name : analytics_name;
	}
}
