/*
 * Serializable contest record whose isValid reports whether the current time lies between the
 * starts_at and closes_at strings.
 */
package io.kam.app.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Contest implements Serializable {
	private static final long serialVersionUID = 952346465569537315L;
	
	public String id;
	public String name;
	public String banner;
	public String rules;
	public String rules_url;
	public String starts_at;
	public String closes_at;
	
	@Override
	public String toString() {
		return this.id + " " + this.name + " " + this.banner;
	}

	
	@SuppressLint("SimpleDateFormat")
	public boolean isValid() {
		if (this.starts_at == null || this.closes_at == null) {
			return false;
		}
		SimpleDateFormat format =
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
		try {
			Date dstarts = format.parse(this.starts_at);
			Date dends = format.parse(this.closes_at);
			Date now = new Date();
			// The window is half-open: it is valid from starts_at inclusive up to closes_at
			// exclusive. A missing or unparseable date makes it invalid.
			return (now.compareTo(dstarts) >= 0 && now.compareTo(dends) < 0);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
