// Stand-in for the Facebook SDK 3 (com.facebook.Session): a sign-in session against the local
// stand-in graph. The access token is kept in SharedPreferences so it survives restarts.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Session {

	static final String PREFERENCES = "com.facebook.stub.session";
	static final String KEY_ACCESS_TOKEN = "access_token";
	private static final int DEFAULT_REQUEST_CODE = 0xface;

	private static Session activeSession;

	private final Context context;
	private String accessToken;
	private Integer pendingRequestCode;

	public Session(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens the active session from the cached token; null when no token is cached. */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Session(context);
		session.accessToken = preferences(context).getString(KEY_ACCESS_TOKEN, null);
		if (!session.isOpened())
			return null;
		setActiveSession(session);
		return session;
	}

	/** Shows the sign-in screen; its result comes back to the activity with the request's code. */
	public void openForRead(OpenRequest request) {
		pendingRequestCode = request.requestCode;
		request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), request.requestCode);
	}

	/** Finishes a pending sign-in; returns false when the result is not the sign-in's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (pendingRequestCode == null || pendingRequestCode != requestCode)
			return false;
		pendingRequestCode = null;
		if (resultCode == Activity.RESULT_OK)
			accessToken = preferences(context).getString(KEY_ACCESS_TOKEN, null);
		return true;
	}

	public boolean isOpened() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		pendingRequestCode = null;
		preferences(context).edit().remove(KEY_ACCESS_TOKEN).commit();
	}

	static void saveAccessToken(Context context, String token) {
		preferences(context).edit().putString(KEY_ACCESS_TOKEN, token).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static class OpenRequest {
		final Activity activity;
		int requestCode = DEFAULT_REQUEST_CODE;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}
}
