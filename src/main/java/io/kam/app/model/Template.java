/*
 * Persists one template of a channel, with a remote version, a downloadable outline, and its
 * assets and asset categories. When is_hardcoded is set, those children come from in-memory lists.
 * Otherwise they come from rows whose template column points to this template. The similarTo
 * overloads pair remote objects with stored ones. The VersionedModel overrides keep the template
 * dirty until the outline is downloaded and tryToUpgrade records the new version.
 */
package io.kam.app.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Template")
public class Template extends VersionedModel{

	private static final long serialVersionUID = -7248970830690684163L;
	
	@Column(name = "channel")
	public Channel channel;

	@Column(name = "remote_id")
	public int id;

	@Column(name="plugin")
	public String plugin;

	@Column(name="version")
	public int version;

	@Column(name = "asset_count")
	public String asset_count;

	@Column(name = "outline")
	public String outline;

	@Column(name = "local_outline")
	public String local_outline;
	
	@Column(name = "local_version")
	public int local_version = -1;
	
	public boolean outline_downloaded;

	public int hardcoded_outline;
	
	public List<AssetCategory> asset_categories;
	
	public List<Asset> assets;

	public List<AssetCategory> categories(){

		// Returns null for an unsaved template, since getMany needs a row id to match on.
		return is_hardcoded?asset_categories:getId()==null?null:getMany(AssetCategory.class, "template");
	}
	
	public List<Asset> assets(){
		
		return is_hardcoded?assets:getId()==null?null:getMany(Asset.class, "template");
	}
	
	public String local_outline_path(){
		
		// E.g. channel.id 3, id 9 and version 4 give "template_3_9_outline_v4".
		return "template_"+channel.id+"_"+id+"_outline_v"+version;
	}

	public static Template similarTo(Template original){

		Template returnValue = new Select().from(Template.class).where("remote_id = ? AND channel = ?", original.id, original.channel).executeSingle();

		return returnValue;
	}

	public Asset similarTo(Asset remote){

		List<Asset> as = assets();

		if (as != null){
			for (Asset a:as){
				// Returns the first stored asset with an equal objectId, or null after a full
				// scan.
				if (a.objectId.equals(remote.objectId)){
					return a;
				}
			}
		}

		return null;
	}

	public AssetCategory similarTo(AssetCategory remote){

		List<AssetCategory> as = categories();

		if (as != null){
			for (AssetCategory a:as){
				// Categories are matched by feature_type, not by id.
				if (a.feature_type.equals(remote.feature_type)){
					return a;
				}
			}
		}

		return null;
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

		return other!=null && other instanceof Template && id == ((Template)other).id;
	}

	@Override
	public boolean isReadyToUpgrade() {

		// Only the outline counts; assets do not hold back the upgrade.
		return outline_downloaded;
	}
}
