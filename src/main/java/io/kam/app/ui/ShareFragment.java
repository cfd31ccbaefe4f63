/*
 * Lets the user keep or publish the picture the editor rendered, which the opener passes in
 * through the public template, asset_list and bitmap fields before the view is made. Posting is a
 * chain of callbacks: post builds the Photo and writes the JPEG, may fill names from Facebook,
 * then requestPolicy, upload and postPhoto each start the next step from their reply. The posting
 * flag and progress dialog span the whole chain. endPosting ends them on success, on a reported
 * failure, and when the view is destroyed. Every request is tagged with this fragment, so
 * onDestroyView cancels them together. Once postedPhoto is set, a later post only runs its
 * follow-up, which is how Share reuses Post.
 */
package io.kam.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Contest;
import io.kam.app.model.Photo;
import io.kam.app.model.RemoteChannel;
import io.kam.app.model.S3Policy;
import io.kam.app.model.Template;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;
import io.kam.app.util.ConnectionUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The editor's rendered picture with a message field: save it to the device, post it to the
 * public gallery (upload policy, JPEG upload, photo record), share the posted photo's short link,
 * take another, or done. Failures say so and leave the picture on screen to try again.
 */
public class ShareFragment extends Fragment {

	private static final String TAG = "Share";

	/**
	 * Set by the opener. template may be null; then the template id is 0 and the channel can come
	 * only from the intent.
	 */
	public Template template;
	public String asset_list;
	public Bitmap bitmap;

	/** The photo as the backend stored it, once posted. */
	Photo postedPhoto;
	/**
	 * True from the start of post until success or failure. A second press meanwhile does nothing,
	 * and the Facebook callback drops its result once this is false.
	 */
	boolean posting = false;
	EditText messageField;
	Button postButton;
	ProgressDialog progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.kamio_share_layout, container, false);
		((ImageView) v.findViewById(R.id.share_image)).setImageBitmap(bitmap);
		messageField = (EditText) v.findViewById(R.id.share_message);
		postButton = (Button) v.findViewById(R.id.share_post_button);

		v.findViewById(R.id.share_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Post alone passes no follow-up.
				post(null);
			}
		});
		v.findViewById(R.id.share_share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Share posts first if needed and shares only once postedPhoto exists; if the post
				// fails, this runnable never runs.
				post(new Runnable() {
					@Override
					public void run() {
						share();
					}
				});
			}
		});
		v.findViewById(R.id.share_take_another_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takeAnother();
			}
		});
		v.findViewById(R.id.share_done_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Done returns OK with an empty intent and closes the activity.
				Analytics.track("Done Sharing");
				getActivity().setResult(Activity.RESULT_OK, new Intent());
				getActivity().finish();
			}
		});
		// A view re-created after posting shows the disabled, posted button again.
		showPosted();
		return v;
	}

	@Override
	public void onDestroyView() {
		// Cancelling every request tagged with this fragment stops the chain mid-way. endPosting
		// then clears the flag and dialog, so a later view can post again. The Facebook name
		// request is not on this queue, but its callback returns once posting is false.
		MainActivity.getRequestQueue(getActivity()).cancelAll(this);
		endPosting();
		super.onDestroyView();
	}

	private void showPosted() {
		// Nothing changes until a post succeeds, and the button is not enabled again afterwards.
		if (postedPhoto != null) {
			postButton.setText(R.string.ui_share_posted);
			postButton.setEnabled(false);
		}
	}

	void save() {
		// A null file from savePhoto shows the at145 message instead of the saved one.
		File file = CameraActivity.savePhoto(getActivity(), bitmap);
		Toast.makeText(getActivity(), file != null ? getString(R.string.ui_share_saved) : getString(R.string.at145),
				Toast.LENGTH_SHORT).show();
		Analytics.track("Save Photo");
	}

	/**
	 * A photo from a friend's album goes back to the friend picker (RESULT_OK with pick_again);
	 * otherwise the camera opens again for a retake.
	 */
	void takeAnother() {
		Activity activity = getActivity();
		Intent result = new Intent();
		// The channel id goes back on both paths, so the caller knows which channel the photo
		// belonged to.
		result.putExtra("channel_id", channelId());
		if (activity.getIntent().getStringExtra("friend_id") != null) {
			result.putExtra("pick_again", true);
			activity.setResult(Activity.RESULT_OK, result);
		} else {
			activity.setResult(Activity.RESULT_CANCELED, result);
		}
		Analytics.track("Take Another");
		activity.finish();
	}

	private void share() {
		// Reached only through post's follow-up, after postedPhoto is set.
		shareShortUrl(this, postedPhoto.short_url);
	}

	/** Offers a posted photo's short link through Android's share chooser. */
	static void shareShortUrl(Fragment fragment, String shortUrl) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shortUrl);
		// The analytics event is recorded when the chooser opens, not when a target is picked.
		fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.ui_share_chooser_title)));
		Analytics.track("Share Photo");
	}

	int channelId() {
		Intent intent = getActivity().getIntent();
		// The opening intent's channel_id wins over the template's channel, and with neither the
		// result is 0. For example, an intent with channel_id 7 gives 7 even if the template's
		// channel is 3.
		if (intent != null && intent.hasExtra("channel_id")) {
			return intent.getIntExtra("channel_id", 0);
		}
		return template != null && template.channel != null ? template.channel.id : 0;
	}

	/**
	 * Posts the picture unless that is done already, then runs then (may be null). Steps: the
	 * signed-in user's names from Facebook, the upload policy, the JPEG upload, the photo record.
	 */
	void post(final Runnable then) {
		// Already posted: run the follow-up at once rather than posting a second time.
		if (postedPhoto != null) {
			if (then != null) {
				then.run();
			}
			return;
		}
		if (posting) {
			return;
		}
		posting = true;
		// The dialog cannot be cancelled, so it stays until endPosting dismisses it.
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.at705));
		progress.setCancelable(false);
		progress.show();

		final Photo photo = new Photo();
		photo.template_id = template != null ? template.id : 0;
		photo.used_assets_list = asset_list;
		photo.channel_id = channelId();
		photo.message = messageField.getText().toString();
		photo.device_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		photo.language = Locale.getDefault().getLanguage();
		photo.country = Locale.getDefault().getCountry();
		photo.is_public = true;
		// The photo enters a contest only when its channel has at least one contest whose isValid
		// returns true.
		photo.submit_contest = hasValidContest(photo.channel_id) ? 1 : 0;

		final byte[] jpeg;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The JPEG, at quality 90, is both the upload body and a copy in app storage. The
			// copy's path goes into the locally saved record.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg = out.toByteArray();
			// A random UUID gives each copy its own file name, so earlier posts' copies are not
			// overwritten.
			File file = new File(getActivity().getFilesDir(), "photo_" + UUID.randomUUID() + ".jpg");
			FileOutputStream fileOut = new FileOutputStream(file);
			fileOut.write(jpeg);
			fileOut.close();
			photo.local_photo_path = file.getAbsolutePath();
		} catch (Exception e) {
			// Any failure while compressing or writing ends the post with the generic message
			// before any request is sent.
			failed(null);
			return;
		}

		Session session = Session.getActiveSession();
		// With an open session, the user's name and display name are fetched first. The chain
		// continues even if no user comes back, just without names.
		if (AuthenticationTask.isAuthenticated() && session != null && session.isOpened()) {
			photo.author_facebook_id = AuthenticationTask.facebookUserId;
			com.facebook.Request.newMeRequest(session, new com.facebook.Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, com.facebook.Response response) {
					// The view may have gone, or the post ended, while Facebook answered; then the
					// chain stops here.
					if (!posting) {
						return;
					}
					if (user != null) {
						photo.author = user.getName();
						photo.display_name = ConnectionUtility.getDisplayName(user);
					}
					requestPolicy(photo, jpeg, then);
				}
			}).executeAsync();
		} else {
			// Signed in but without an open Facebook session, the id is sent without names.
			if (AuthenticationTask.isAuthenticated()) {
				photo.author_facebook_id = AuthenticationTask.facebookUserId;
			}
			requestPolicy(photo, jpeg, then);
		}
	}

	boolean hasValidContest(int channelId) {
		List<RemoteChannel> channels = Configuration.getRemoteChannels(getActivity());
		// Without a loaded channel list, the photo is not entered in a contest.
		if (channels == null) {
			return false;
		}
		for (RemoteChannel channel : channels) {
			if (channel.id == channelId && channel.contests != null) {
				for (Contest contest : channel.contests) {
					if (contest.isValid()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void requestPolicy(final Photo photo, final byte[] jpeg, final Runnable then) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Configuration.UPLOAD_POLICY_ENDPOINT, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The reply maps onto S3Policy, whose bucket, key, policy and signature
						// make up the upload URL in the next step.
						S3Policy policy = new Gson().fromJson(response.toString(), S3Policy.class);
						upload(policy, photo, jpeg, then);
					}
				}, errorListener());
		// The policy is fetched fresh every time, never from Volley's cache.
		request.setShouldCache(false);
		send(request);
	}

	private void upload(S3Policy policy, final Photo photo, final byte[] jpeg, final Runnable then) {
		String url;
		try {
			// Bucket and key go into the path unchanged, while policy and signature are
			// URL-encoded as query values. For example, bucket b and key k give UPLOAD_ENDPOINT +
			// b/k?policy=…&signature=….
			url = Configuration.UPLOAD_ENDPOINT + policy.bucket + "/" + policy.key
					+ "?policy=" + URLEncoder.encode(policy.policy, "UTF-8")
					+ "&signature=" + URLEncoder.encode(policy.signature, "UTF-8");
		} catch (Exception e) {
			failed(null);
			return;
		}
		// A custom request is needed because the body is the raw JPEG bytes with an image/jpeg
		// content type, not form fields or JSON.
		Request<JSONObject> request = new Request<JSONObject>(Request.Method.PUT, url, errorListener()) {
			@Override
			public String getBodyContentType() {
				return "image/jpeg";
			}

			@Override
			public byte[] getBody() {
				return jpeg;
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				try {
					// The upload's reply must be JSON; any other body becomes a ParseError, which
					// errorListener passes to failed.
					return Response.success(new JSONObject(new String(response.data, "UTF-8")),
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					return Response.error(new ParseError(e));
				}
			}

			@Override
			protected void deliverResponse(JSONObject response) {
				// A reply without url leaves photo_url null. JSONObject.put with a null value
				// leaves that key out of the record body, and the same holds for author and
				// display_name when no names were fetched.
				photo.photo_url = response.optString("url", null);
				postPhoto(photo, then);
			}
		};
		send(request);
	}

	private void postPhoto(final Photo photo, final Runnable then) {
		JSONObject body = new JSONObject();
		try {
			body.put("photo_url", photo.photo_url);
			body.put("template_id", photo.template_id);
			body.put("used_assets_list", photo.used_assets_list);
			body.put("channel_id", photo.channel_id);
			body.put("message", photo.message);
			body.put("author", photo.author);
			body.put("author_facebook_id", photo.author_facebook_id);
			body.put("display_name", photo.display_name);
			body.put("device_id", photo.device_id);
			body.put("language", photo.language);
			body.put("country", photo.country);
			body.put("is_public", photo.is_public);
			body.put("submit_contest", photo.submit_contest);
		} catch (Exception e) {
			failed(null);
			return;
		}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Configuration.PHOTOS_POST_ENDPOINT, body,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The photo from the reply is saved locally with the JPEG copy's path,
							// and only then becomes postedPhoto. A reply without a photo object
							// ends like any failure.
							Photo posted = new Gson().fromJson(response.getJSONObject("photo").toString(), Photo.class);
							posted.local_photo_path = photo.local_photo_path;
							posted.save();
							postedPhoto = posted;
						} catch (Exception e) {
							failed(null);
							return;
						}
						// endPosting runs before the follow-up, so a share started from here finds
						// posting already cleared.
						endPosting();
						showPosted();
						Analytics.track("Post Photo");
						if (then != null) {
							then.run();
						}
					}
				}, errorListener());
		send(request);
	}

	private void send(Request<?> request) {
		// A retried upload or post could store the photo twice.
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 3, 0, 1f));
		// This tag is what cancelAll in onDestroyView matches.
		request.setTag(this);
		MainActivity.getRequestQueue(getActivity()).add(request);
	}

	private Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				failed(error);
			}
		};
	}

	private void endPosting() {
		posting = false;
		// A second call finds progress null and only clears the flag again.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	/** No network gives at201, any other failure at145; the picture stays to try again. */
	void failed(VolleyError error) {
		android.util.Log.i(TAG, "POST FAILED: " + error);
		endPosting();
		// No toast if the fragment has been detached. A null error, from a local step, counts as
		// any other failure and shows at145.
		if (getActivity() != null) {
			int message = error instanceof NoConnectionError ? R.string.at201 : R.string.at145;
			Toast.makeText(getActivity(), getString(message), Toast.LENGTH_LONG).show();
		}
	}
}
