package io.kam.app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Friend;
import io.kam.app.ui.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in: reads the Facebook user, signs in to the backend with the user's id and
 * access token, then replaces the stored friends with the user's Facebook friends. Only a
 * backend sign-in makes isAuthenticated() true; the id is kept in SharedPreferences across
 * restarts until clearSession.
 */
public class AuthenticationTask {

	private static final String TAG = "AuthenticationTask";
	private static final String PREFERENCES = "io.kam.app.authentication";
	private static final String KEY_FACEBOOK_USER_ID = "facebook_user_id";

	public interface AuthenticationTaskListener {
		public void onGetFacebookUserSuccess(AuthenticationTask task, GraphUser user);
		public void onGetFacebookUserFailure(AuthenticationTask task, FacebookRequestError error);
		public void onGetFacebookFriendsSuccess(AuthenticationTask task, List<GraphUser> friends);
		public void onGetFacebookFriendsFailure(AuthenticationTask task, FacebookRequestError error);
		public void onBackendAuthenticationSuccess(AuthenticationTask task, JSONObject response);
		public void onBackendAuthenticationFailure(AuthenticationTask task);
	}

	/** The signed-in user's Facebook id; null when signed out. */
	public static String facebookUserId;

	private final AuthenticationTaskListener listener;

	public AuthenticationTask(AuthenticationTaskListener listener) {
		this.listener = listener;
	}

	public static boolean isAuthenticated() {
		return facebookUserId != null;
	}

	/** Brings back the signed-in state kept by an earlier run (called once at start). */
	public static void restoreSession(Context context) {
		facebookUserId = preferences(context).getString(KEY_FACEBOOK_USER_ID, null);
		if (Session.getActiveSession() == null)
			Session.openActiveSessionFromCache(context);
	}

	/** Opens the Facebook sign-in; its result reaches activity.onActivityResult with requestCode. */
	public static void startAuthenticationProcess(Activity activity, int requestCode) {
		Session session = new Session(activity);
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(activity).setRequestCode(requestCode));
	}

	/**
	 * Finishes a sign-in once the sign-in screen has returned OK, under a progress dialog that
	 * cannot be cancelled, so every ending dismisses it: a failed user request, the backend's
	 * answer, or no request sent (then a toast says so). After the backend sign-in,
	 * onAuthenticated runs and the side menu is refreshed to the new login state.
	 */
	public static void finishAuthenticationProcess(Activity activity, final Runnable onAuthenticated) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.at701));
		dialog.setCancelable(false);
		dialog.show();

		AuthenticationTask authTask = new AuthenticationTask(new AuthenticationTaskListener() {
			@Override
			public void onGetFacebookUserSuccess(AuthenticationTask task, GraphUser graphUser) {
			}

			@Override
			public void onGetFacebookUserFailure(AuthenticationTask task, FacebookRequestError error) {
				dialog.dismiss();
			}

			@Override
			public void onGetFacebookFriendsSuccess(AuthenticationTask task, List<GraphUser> friendsList) {
			}

			@Override
			public void onGetFacebookFriendsFailure(AuthenticationTask task, FacebookRequestError error) {
			}

			@Override
			public void onBackendAuthenticationSuccess(AuthenticationTask task, JSONObject responseData) {
				Log.i(TAG, "USER AUTHENTICATED: " + responseData);
				onAuthenticated.run();
				if (MainActivity.menuAdapter != null) {
					MainActivity.menuAdapter.notifyDataSetChanged();
				}
				dialog.dismiss();
			}

			@Override
			public void onBackendAuthenticationFailure(AuthenticationTask task) {
				Log.i(TAG, "PROBLEM AUTHENTICATING");
				dialog.dismiss();
			}
		});

		if (!authTask.requestFacebookInformation(activity)) {
			Toast.makeText(activity, activity.getString(R.string.at201), Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}
	}

	/** Signs out of Facebook and the backend and forgets the stored id and token. */
	public static void clearSession(Context context) {
		Session session = Session.getActiveSession();
		if (session == null)
			session = new Session(context);
		session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
		facebookUserId = null;
		preferences(context).edit().remove(KEY_FACEBOOK_USER_ID).commit();
	}

	/**
	 * Returns false, and calls nothing, when there is no open Facebook session. Otherwise the
	 * listener hears of each step; a failed step ends the chain.
	 */
	public boolean requestFacebookInformation(final Activity activity) {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened())
			session = Session.openActiveSessionFromCache(activity);
		if (session == null || !session.isOpened())
			return false;

		final Session openSession = session;
		com.facebook.Request.newMeRequest(session, new com.facebook.Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, com.facebook.Response response) {
				if (user == null || response.getError() != null) {
					listener.onGetFacebookUserFailure(AuthenticationTask.this, response.getError());
					return;
				}
				listener.onGetFacebookUserSuccess(AuthenticationTask.this, user);
				signInToBackend(activity, openSession, user.getId());
			}
		}).executeAsync();
		return true;
	}

	private void requestFriends(final Session session) {
		com.facebook.Request.newMyFriendsRequest(session, new com.facebook.Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> friends, com.facebook.Response response) {
				if (friends == null || response.getError() != null) {
					listener.onGetFacebookFriendsFailure(AuthenticationTask.this, response.getError());
					return;
				}
				List<Friend> oldFriends = new Select().from(Friend.class).execute();
				if (oldFriends != null) {
					for (Friend friend : oldFriends)
						friend.delete();
				}
				for (GraphUser graphUser : friends) {
					Friend friend = new Friend();
					friend.id = graphUser.getId();
					friend.full_name = graphUser.getName();
					friend.first_name = graphUser.getFirstName();
					friend.last_name = graphUser.getLastName();
					friend.save();
				}
				listener.onGetFacebookFriendsSuccess(AuthenticationTask.this, friends);
			}
		}).executeAsync();
	}

	private void signInToBackend(final Context context, final Session session, final String userId) {
		StringRequest request = new StringRequest(Request.Method.POST, Configuration.SIGN_IN_ENDPOINT,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject json;
						try {
							json = new JSONObject(response);
						} catch (JSONException e) {
							Log.i(TAG, "BAD SIGN IN REPLY: " + response);
							listener.onBackendAuthenticationFailure(AuthenticationTask.this);
							return;
						}
						facebookUserId = userId;
						preferences(context).edit().putString(KEY_FACEBOOK_USER_ID, userId).commit();
						listener.onBackendAuthenticationSuccess(AuthenticationTask.this, json);
						requestFriends(session);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i(TAG, "SIGN IN FAILED: " + error);
						listener.onBackendAuthenticationFailure(AuthenticationTask.this);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("facebook_id", userId);
				params.put("access_token", session.getAccessToken());
				return params;
			}
		};
		MainActivity.getRequestQueue(context).add(request);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
