// Stand-in for the Facebook SDK 3 sign-in screen: "Sign in" asks the local stand-in graph for an
// access token of the local test user (POST oauth/access_token user_id=..), keeps it for Session
// and finishes with RESULT_OK; "Cancel" (or back) finishes with RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	/** Optional extra naming the graph user to sign in; the local test user otherwise. */
	public static final String EXTRA_USER_ID = "com.facebook.LoginActivity.user_id";
	public static final String TEST_USER_ID = "100001";
	static final String ACCESS_TOKEN_URL = Request.GRAPH_URL + "oauth/access_token";

	private TextView messageView;
	private Button signInButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		messageView = new TextView(this);
		messageView.setText("Sign in to Facebook");
		signInButton = new Button(this);
		signInButton.setText("Sign in");
		Button cancelButton = new Button(this);
		cancelButton.setText("Cancel");
		layout.addView(messageView);
		layout.addView(signInButton);
		layout.addView(cancelButton);
		setContentView(layout);

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Unlike the SDK's LoginActivity, which runs Facebook's own authorization flow, this stub asks
	 * the local graph for a token for a fixed or given user id, with no password.
	 */
	private void signIn() {
		signInButton.setEnabled(false);
		String extra = getIntent().getStringExtra(EXTRA_USER_ID);
		final String userId = extra != null ? extra : TEST_USER_ID;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = null;
				String message;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(ACCESS_TOKEN_URL).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(("user_id=" + URLEncoder.encode(userId, "UTF-8")).getBytes("UTF-8"));
					out.close();
					JSONObject json = new JSONObject(Request.readBody(connection));
					token = json.optString("access_token", null);
					message = json.toString();
					connection.disconnect();
				} catch (Exception e) {
					message = e.toString();
				}
				final String accessToken = token;
				final String error = message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (accessToken != null) {
							Session.saveAccessToken(LoginActivity.this, accessToken);
							setResult(RESULT_OK, new Intent().putExtra(Session.KEY_ACCESS_TOKEN, accessToken));
							finish();
						} else {
							messageView.setText(error);
							signInButton.setEnabled(true);
						}
					}
				});
			}
		}, "graph-sign-in").start();
	}
}
