// Stand-in for the Facebook SDK 3 (com.facebook.Request): a GET of a graph path on the local
// stand-in graph over HTTPS with the session's access token. executeAsync runs it on a background
// thread and calls back on the main looper.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class Request {

	static final String GRAPH_URL = "https://graph.facebook.com/";

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private Bundle parameters = new Bundle();
	private Callback callback;

	/**
	 * The SDK's four-argument constructor takes an HttpMethod as its last argument; this stub
	 * takes the callback there instead, and it only ever sends a GET.
	 */
	public Request(Session session, String graphPath, Bundle parameters, Callback callback) {
		this.session = session;
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		if (parameters != null)
			this.parameters = parameters;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, callback);
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphObject graph = response.getGraphObject();
					callback.onCompleted(graph == null ? null : graph.cast(GraphUser.class), response);
				}
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphObject graph = response.getGraphObject();
					callback.onCompleted(graph == null ? null : graph.getPropertyAsList("data", GraphUser.class), response);
				}
			}
		});
	}

	Session getSession() {
		return session;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * The SDK's executeAsync returns the RequestAsyncTask that runs the request; this stub returns
	 * nothing, so the caller cannot cancel or wait on the request.
	 */
	public void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = executeAndWait();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null)
							callback.onCompleted(response);
					}
				});
			}
		}, "graph-request").start();
	}

	public Response executeAndWait() {
		Uri.Builder url = Uri.parse(GRAPH_URL + graphPath).buildUpon();
		for (String key : parameters.keySet())
			url.appendQueryParameter(key, String.valueOf(parameters.get(key)));
		if (session != null && session.getAccessToken() != null)
			url.appendQueryParameter("access_token", session.getAccessToken());
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
			int status = connection.getResponseCode();
			JSONObject json = new JSONObject(readBody(connection));
			JSONObject error = json.optJSONObject("error");
			if (status >= 400 || error != null) {
				if (error == null)
					error = new JSONObject();
				return new Response(this, null, new FacebookRequestError(status, error.optInt("code", -1), error.optString("message", json.toString())));
			}
			return new Response(this, GraphObject.Factory.create(json), null);
		} catch (Exception e) {
			return new Response(this, null, new FacebookRequestError(-1, -1, e.toString()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** The reply body, read from the error stream for an HTTP error status. */
	static String readBody(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			in.close();
		}
		return out.toString("UTF-8");
	}
}
