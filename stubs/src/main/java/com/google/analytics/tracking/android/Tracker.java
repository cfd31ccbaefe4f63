// Stand-in for Google Analytics' Tracker: logs each event it is given and sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", "sendEvent " + category + " / " + action + " / " + label + " / " + value);
	}
}
