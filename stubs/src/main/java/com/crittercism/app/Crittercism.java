// Stand-in for Crittercism's crash reporter: logs that it was started with an app id and sends
// nothing.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public final class Crittercism {

	private Crittercism() {
	}

	public static void initialize(Context context, String appId) {
		Log.i("Crittercism", "initialize " + context.getPackageName() + " " + appId);
	}

	public static void init(Context context, String appId) {
		initialize(context, appId);
	}
}
