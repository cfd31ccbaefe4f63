package io.kam.app.util;

import com.facebook.model.GraphUser;

import io.kam.app.model.Friend;

/**
 * Names shown for Facebook users: the first name and the last name's initial ("Ann L."), or the
 * full name when there is no first name.
 */
public class ConnectionUtility {

	public static String getDisplayName(Friend friend) {
		return displayName(friend.first_name, friend.last_name, friend.name());
	}

	public static String getDisplayName(GraphUser user) {
		return displayName(user.getFirstName(), user.getLastName(), user.getName());
	}

	private static String displayName(String firstName, String lastName, String name) {
		if (firstName == null || firstName.length() == 0)
			return name;
		if (lastName == null || lastName.length() == 0)
			return firstName;
		return firstName + " " + lastName.charAt(0) + ".";
	}
}
