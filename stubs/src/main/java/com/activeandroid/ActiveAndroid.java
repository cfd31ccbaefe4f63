// Stand-in for ActiveAndroid's entry point: the app calls initialize(Context) once at start.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {

	private ActiveAndroid() {
	}

	/** Opens (or re-opens, for a new Context) the app's SQLite database. */
	public static void initialize(Context context) {
		Cache.initialize(context);
	}
}
