/*
 * Serializable plain holder for a category as received remotely, carrying its text, image URLs,
 * counters and a nested RemoteChannel list; it is not a database table.
 */
package io.kam.app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RemoteCategory implements Serializable {

	private static final long serialVersionUID = 7077073031878814669L;
	
	public int id;
	public String name;
	public String description;
	public String hashtag;
	public String thumbnail;
    public String thumbnail_hd;
	public String mobile_cover;
	public String mobile_cover__min_hd;
	public String mobile_cover_mini;
    public int channel_count;
    public ArrayList<RemoteChannel> channels;

    public int count;
    public int version;
    public int sort_order;
    public int trend_score;
}
