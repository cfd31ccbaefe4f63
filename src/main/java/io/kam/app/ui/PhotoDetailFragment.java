/*
 * Shows one photo in the detail pager and carries out whatever the user picks for it in the
 * options dialog. The owner hands in channel and photo through the setters before the view is
 * made, and onCreate restores both, with the deleted flag, after re-creation. onCreateView and
 * showPhoto read photo directly. The dialog's choice comes back through onActivityResult under
 * OPTIONS_REQUEST and becomes a share or a runAction call. The reply to runAction updates the same
 * photo object in place, and showPhoto redraws from it. One field holds the request in flight, so
 * only one action runs at a time and onDestroyView can cancel it.
 */
package io.kam.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Photo;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One photo of the detail pager: the picture, its author, message and likes. The options button
 * opens OptionsDialogFragment with this fragment as its target; the chosen action runs here
 * against the backend and the page then shows the photo's new state. The tab bar's presses do
 * what they do on the grid of the photo's gallery.
 */
public class PhotoDetailFragment extends Fragment implements CameraTabBarFragmentInterface {

	/**
	 * Request code the options dialog answers under; onActivityResult uses it to tell that answer
	 * from the gallery picker's.
	 */
	static final int OPTIONS_REQUEST = 1;

	RemoteChannel channel;
	Photo photo;
	/**
	 * Set after a delete action gets a reply. It is saved with the instance state, so a re-created
	 * page still shows the deleted label and hides the options button.
	 */
	boolean deleted = false;
	/**
	 * The action request in flight, or null. runAction starts nothing while it is set, and both
	 * reply listeners clear it.
	 */
	StringRequest request;

	FadeInNetworkImageView imageView;
	TextView authorView;
	TextView messageView;
	TextView likesView;
	TextView stateView;
	ImageButton optionsButton;

	public void setChannel(RemoteChannel _channel) {
		channel = _channel;
	}

	/**
	 * onCreateView reads this photo's fields, so a photo must be set here, or restored from saved
	 * state, before the view is made.
	 */
	public void setPhoto(Photo _photo) {
		photo = _photo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a re-created fragment has saved state; a fresh one keeps what the setters gave it.
		if (savedInstanceState != null) {
			channel = (RemoteChannel) savedInstanceState.getSerializable("channel");
			photo = (Photo) savedInstanceState.getSerializable("photo");
			deleted = savedInstanceState.getBoolean("deleted");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("channel", channel);
		outState.putSerializable("photo", photo);
		outState.putBoolean("deleted", deleted);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.kamio_photo_detail_layout, container, false);
		imageView = (FadeInNetworkImageView) v.findViewById(R.id.photo_detail_image);
		authorView = (TextView) v.findViewById(R.id.photo_detail_author);
		messageView = (TextView) v.findViewById(R.id.photo_detail_message);
		likesView = (TextView) v.findViewById(R.id.photo_detail_likes);
		stateView = (TextView) v.findViewById(R.id.photo_detail_state);
		optionsButton = (ImageButton) v.findViewById(R.id.photo_detail_options_button);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOptions();
			}
		});
		// The image loads through the activity's shared image loader, and showPhoto then fills the
		// text from the same photo.
		imageView.setImageUrl(photo.photo_url, MainActivity.getImageLoader(getActivity()));
		showPhoto();
		return v;
	}

	@Override
	public void onDestroyView() {
		// A cancelled Volley request delivers no reply, so its listener cannot touch views that
		// are gone. Clearing the field lets a new view start another action.
		if (request != null) {
			request.cancel();
			request = null;
		}
		super.onDestroyView();
	}

	/**
	 * True only when signed in and the photo's author id equals the signed-in id. A photo with no
	 * author id never counts as one's own.
	 */
	boolean isOwnPhoto() {
		return AuthenticationTask.isAuthenticated() && photo.author_facebook_id != null
				&& photo.author_facebook_id.equals(AuthenticationTask.facebookUserId);
	}

	/** Someone else's photo can be flagged; your own public one made private, your own private one deleted. */
	OptionsDialogFragment.PHOTO_OPTIONS thirdOption() {
		if (!isOwnPhoto()) {
			return OptionsDialogFragment.PHOTO_OPTIONS.Flag;
		}
		return photo.is_public ? OptionsDialogFragment.PHOTO_OPTIONS.MakePrivate : OptionsDialogFragment.PHOTO_OPTIONS.Delete;
	}

	private void showPhoto() {
		// Views do not exist before onCreateView; until then only the data is kept.
		if (authorView == null) {
			return;
		}
		// An empty or missing display name falls back to the author name, and a missing author to
		// an empty string.
		String author = photo.display_name != null && photo.display_name.length() > 0 ? photo.display_name : photo.author;
		authorView.setText(author != null ? author : "");
		messageView.setText(photo.message != null ? photo.message : "");
		// The count both chooses the plural form and fills its number: 1 gives the singular
		// wording, 3 the plural.
		likesView.setText(getResources().getQuantityString(R.plurals.ui_photo_likes, photo.likes, photo.likes));
		String state = null;
		// Only one label shows, in this order of precedence: deleted, then flagged (any flag count
		// above zero), then private. A public photo with no flags gets null, which hides the
		// label.
		if (deleted) {
			state = getString(R.string.ui_photo_deleted);
		} else if (photo.flags > 0) {
			state = getString(R.string.ui_photo_flagged);
		} else if (!photo.is_public) {
			state = getString(R.string.ui_photo_private);
		}
		stateView.setText(state);
		stateView.setVisibility(state != null ? View.VISIBLE : View.GONE);
		// A deleted photo offers no further options.
		optionsButton.setVisibility(deleted ? View.GONE : View.VISIBLE);
	}

	private void showOptions() {
		OptionsDialogFragment dialog = new OptionsDialogFragment();
		dialog.photo = photo;
		// The third entry depends on ownership and visibility, as chosen by thirdOption.
		dialog.thirdOption = thirdOption();
		// Shown in this fragment's own manager, so the target stays valid when state is saved.
		dialog.setTargetFragment(this, OPTIONS_REQUEST);
		dialog.show(getFragmentManager(), "options");
	}

	@Override
	public void takePictureButtonClicked() {
		GalleryStreamFragment.takePicture(this, channel);
	}

	@Override
	public void galleryButtonClicked() {
		GalleryStreamFragment.openGalleryPicker(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GalleryStreamFragment.GALLERY_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
			// The picked gallery shows in the galleries this photo was opened from, as from there.
			FragmentManager manager = getActivity().getSupportFragmentManager();
			// Popping this detail page brings the gallery pager back into the content frame. Its
			// current page then receives the pick as if it had started it.
			manager.popBackStackImmediate();
			Fragment galleries = manager.findFragmentById(R.id.content_frame);
			// If some other fragment is underneath, the pick is not passed on.
			if (galleries instanceof GalleryStreamPagerFragment) {
				Fragment page = (Fragment) ((GalleryStreamPagerFragment) galleries).getCTBFragment();
				if (page != null) {
					page.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
		// Any other request code, including the gallery pick handled above, ends here.
		if (requestCode != OPTIONS_REQUEST) {
			return;
		}
		// Sharing needs no backend call. Every other choice except cancel goes to runAction with
		// the action name used in the endpoint path.
		switch (resultCode) {
			case OptionsDialogFragment.LIKE:
				runAction("like");
				break;
			case OptionsDialogFragment.SHARE:
				ShareFragment.shareShortUrl(this, photo.short_url);
				break;
			case OptionsDialogFragment.FLAG:
				runAction("flag");
				break;
			case OptionsDialogFragment.DELETE:
				runAction("delete");
				break;
			case OptionsDialogFragment.MAKE_PRIVATE:
				runAction("make_private");
				break;
			default:
				// CANCEL
				break;
		}
	}

	/**
	 * POSTs one of like, flag, delete or make_private for the photo; the reply holds the photo
	 * after the change.
	 */
	void runAction(final String action) {
		// A press while a request is in flight is dropped, not queued.
		if (request != null) {
			return;
		}
		// A signed-out user sends an empty author id; the device id is sent either way.
		final String author = AuthenticationTask.isAuthenticated() ? AuthenticationTask.facebookUserId : "";
		final String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The endpoint format takes the photo id first, then the action name.
		String url = String.format(Configuration.PHOTO_ACTION_ENDPOINT, photo.photo_id, action);
		request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Cleared first, so a reply that fails to parse still lets the next action run.
				request = null;
				try {
					// Only likes, flags, is_public and banned are copied into the existing photo
					// object, so other holders of that object see the change. If parsing fails,
					// the old values stay; the page is still redrawn, and a delete still marks the
					// photo deleted.
					Photo changed = new Gson().fromJson(new JSONObject(response).getJSONObject("photo").toString(), Photo.class);
					photo.likes = changed.likes;
					photo.flags = changed.flags;
					photo.is_public = changed.is_public;
					photo.banned = changed.banned;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ("delete".equals(action)) {
					deleted = true;
				}
				showPhoto();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request = null;
				// The page may have been detached by the time the error arrives; then no toast is
				// shown.
				if (getActivity() != null) {
					// No connection gives at201; any other error gives at145.
					int message = error instanceof NoConnectionError ? R.string.at201 : R.string.at145;
					Toast.makeText(getActivity(), getString(message), Toast.LENGTH_SHORT).show();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Sent as form fields of the POST. A null device id is sent as an empty string.
				Map<String, String> params = new HashMap<String, String>();
				params.put("author_facebook_id", author);
				params.put("device_id", deviceId != null ? deviceId : "");
				return params;
			}
		};
		// A retried like would count twice.
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f));
		request.setTag(this);
		MainActivity.getRequestQueue(getActivity()).add(request);
		// The analytics event is recorded once the request is queued, whether or not it later
		// succeeds.
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", action);
		Analytics.track("Photo Action", params);
	}
}
