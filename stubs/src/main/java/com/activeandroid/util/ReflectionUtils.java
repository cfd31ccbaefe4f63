// Stand-in for ActiveAndroid's ReflectionUtils: tells whether a type is a stored Model.
package com.activeandroid.util;

import com.activeandroid.Model;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	public static boolean isModel(Class<?> type) {
		return type != null && Model.class.isAssignableFrom(type);
	}
}
