/*
 * Serializable plain holder for a channel as received remotely, with its contests, image URLs and
 * counters, plus int hardcoded_ fields kept alongside the is_hardcoded flag.
 */
package io.kam.app.model;

import java.io.Serializable;
import java.util.List;

public class RemoteChannel implements Serializable{

	private static final long serialVersionUID = 1085135975919048093L;
	
	public int id;
	public String name;
	public String analytics_name;
	public String title;
	public String description;
	public String watermark;
	public String hashtag;
	public String full_cover;
	public String full_cover_hd;
    public String cover_hd;
    public String thumbnail_hd;
    public List<Contest> contests;
    
    public boolean is_hardcoded = false;
    public int hardcoded_full_cover_hd;
    public int hardcoded_cover_hd;
    public int hardcoded_thumbnail_hd;

    public int count;
    public int version;

    public String getAnalyticsName() {
        // Falls back to name when no analytics_name is set.
        return analytics_name == null ? name : analytics_name;
    }
}
