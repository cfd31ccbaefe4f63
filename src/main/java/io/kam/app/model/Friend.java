/*
 * Stores a friend's remote id and name parts; name() picks the best available display name, and
 * thumbnail() builds a picture URL from the remote id.
 */
package io.kam.app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "Friend")
public class Friend extends Model implements Serializable{

	private static final long serialVersionUID = -4249644628948903537L;

	@Column(name = "remote_id")
	public String id;
	
	@Column(name = "full_name")
	public String full_name;
	
	@Column(name = "first_name")
	public String first_name;
	
	@Column(name = "last_name")
	public String last_name;
	
	@Column(name = "username")
	public String username;
	
	public String thumbnail(){
		return "https://graph.facebook.com/" + id + "/picture";
	}
	
	public String name(){
		if (full_name != null){
			return full_name;
		}
		else if (first_name != null || last_name != null){
			// Joins the parts and trims, so a last_name of "Lee" alone gives "Lee" rather than "
			// Lee".
			return ((first_name != null ? first_name : "") + " " + (last_name != null ? last_name : "")).trim();
		}
		
		// Reached only when all three name fields are null.
		return "";
	}
}
