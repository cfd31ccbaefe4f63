/*
 * Persists one shared photo record as a flat row of remote identifiers, image URLs, text, author
 * details, flags and counters, with timestamps kept as strings rather than parsed dates. It has no
 * behavior beyond what ActiveAndroid's Model provides.
 */
package io.kam.app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "Photo")
public class Photo extends Model implements Serializable{

	private static final long serialVersionUID = -8531962626018302839L;

	@Column(name = "objectId")
	public String objectId;

	@Column(name = "createdAt")
	public String createdAt;

	@Column(name = "photo_id")
	public String photo_id;

	@Column(name = "photo_url")
	public String photo_url;
	
	@Column(name = "thumb_url_base")
	public String thumb_url_base;

	@Column(name = "message")
	public String message;

	@Column(name = "author")
	public String author;

	/**
	 * Kept as text like createdAt; neither is parsed here.
	 */
	@Column(name = "timestamp")
	public String timestamp;

	@Column(name = "device_id")
	public String device_id;

	@Column(name = "language")
	public String language;

	@Column(name = "country")
	public String country;

	@Column(name = "short_url")
	public String short_url;

	@Column(name = "banned")
	public boolean banned;

	@Column(name = "template_id")
	public int template_id;

	/**
	 * The list is stored as one text column, not as related rows.
	 */
	@Column(name = "used_assets_list")
	public String used_assets_list;

	@Column(name = "is_public")
	public boolean is_public;

	@Column(name = "submit_contest")
	public int submit_contest;

	@Column(name = "flags")
	public int flags;

	@Column(name = "author_facebook_id")
	public String author_facebook_id;

	@Column(name = "display_name")
	public String display_name;

	@Column(name = "likes")
	public int likes;

	/**
	 * A plain int id, not a Channel reference as in Filter and Template.
	 */
	@Column(name = "channel_id")
	public int channel_id;

	//local data

	@Column(name = "local_photo_path")
	public String local_photo_path;
}
