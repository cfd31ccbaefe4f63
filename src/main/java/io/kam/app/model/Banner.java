/*
 * Serializable holder of banner fields. generateLocalPath builds a file name from the version,
 * country and language: version 2, "us" and "en" give "watermark_2_us_en".
 */
package io.kam.app.model;

import java.io.Serializable;

public class Banner implements Serializable {

	private static final long serialVersionUID = -2961846765916898467L;

	public String url;
	public String webview;
	public String banner_url;
	public boolean is_local;
	public int local_url;
	public boolean is_deeplink;
	public int version;
	public int local_version;

	public String local_path;

	public int position;
	public String alt_url;

	public String generateLocalPath(String country, String language) {
		return "watermark_" + version + "_" + country + "_" + language;
	}
}
