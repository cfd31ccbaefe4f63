// Stand-in for the Facebook SDK 3 (com.facebook.model.GraphUser): a user of the local stand-in
// graph (/me, /me/friends entries).
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getId();

	String getName();

	String getFirstName();

	String getLastName();
}
