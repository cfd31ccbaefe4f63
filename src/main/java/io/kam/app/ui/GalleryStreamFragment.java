package io.kam.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;
import io.kam.app.model.Friend;
import io.kam.app.model.Photo;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * One gallery page: a grid of photo thumbnails from the backend, one page of PER_PAGE photos at a
 * time, the next page loaded near the end of the grid. The gallery type is one of the codes
 * below; "my photos" and "friends" need a signed-in user and offer the sign-in first.
 */
public class GalleryStreamFragment extends Fragment implements PullToRefreshAttacher.OnRefreshListener,
		CameraTabBarFragmentInterface, OnFacebookAuthenticatedListener {

	public static final int NEWEST_GALLERY = 36865;
	public static final int MOST_LIKED_GALLERY = 36866;
	public static final int CHANNEL_GALLERY = 36868;
	public static final int MY_GALLERY = 36870;
	/** The gallery picker's choices (its "gallery_type" result extra). */
	public static final int PICKER_PUBLIC = 32769;
	public static final int PICKER_FRIENDS = 32770;
	public static final int PICKER_ME = 524304;
	public static final int PICKER_CHANNEL = 524305;

	/** Started from the activity (see galleryButtonClicked); no 0x1000 bit, so not a sign-in code. */
	public static final int GALLERY_PICKER_REQUEST = 0x2000;
	static final int PER_PAGE = 18;

	int galleryType = NEWEST_GALLERY;
	RemoteChannel channel;
	public String subtitle;
	public boolean sortByLikes = false;

	ArrayList<Photo> photos = new ArrayList<Photo>();
	/** The next backend page to load, or 0 when the last one has arrived. */
	int nextPage = 1;
	JsonObjectRequest request;

	PhotoAdapter adapter;
	GridView grid;
	TextView messageView;
	Button signInButton;
	PullToRefreshAttacher pullToRefreshHelper;
	int sideSize;

	public void setGalleryType(int type) {
		galleryType = type;
	}

	public void setChannel(RemoteChannel _channel) {
		channel = _channel;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pager's adapter sets the fields only on pages it builds; restored pages read them back.
		if (savedInstanceState != null) {
			galleryType = savedInstanceState.getInt("gallery_type");
			channel = (RemoteChannel) savedInstanceState.getSerializable("channel");
			subtitle = savedInstanceState.getString("subtitle");
			sortByLikes = savedInstanceState.getBoolean("sort_by_likes");
		}
		adapter = new PhotoAdapter(getActivity());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		sideSize = metrics.widthPixels / 3;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("gallery_type", galleryType);
		outState.putSerializable("channel", channel);
		outState.putString("subtitle", subtitle);
		outState.putBoolean("sort_by_likes", sortByLikes);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.kamio_gallery_stream_layout, container, false);

		TextView subtitleView = (TextView) v.findViewById(R.id.gallery_subtitle);
		subtitleView.setText(subtitle);
		messageView = (TextView) v.findViewById(R.id.gallery_message);
		signInButton = (Button) v.findViewById(R.id.gallery_sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signIn();
			}
		});

		grid = (GridView) v.findViewById(R.id.gallery_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPhoto(position);
			}
		});
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page is asked for when the last row but two comes into view.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 6) {
					loadNextPage();
				}
			}
		});

		if (getActivity() instanceof MainActivity) {
			pullToRefreshHelper = ((MainActivity) getActivity()).getPullToRefreshHelper();
			pullToRefreshHelper.setRefreshableView(grid, this);
		}

		// A page comes back (after the detail or the camera) with fresh photos, since actions
		// there change what the galleries show.
		reload();
		return v;
	}

	@Override
	public void onDestroyView() {
		if (request != null) {
			request.cancel();
			request = null;
			if (pullToRefreshHelper != null) {
				pullToRefreshHelper.setRefreshComplete();
			}
		}
		grid = null;
		super.onDestroyView();
	}

	boolean needsSignIn() {
		return (galleryType == MY_GALLERY || galleryType == PICKER_FRIENDS) && !AuthenticationTask.isAuthenticated();
	}

	/** Drops the loaded photos and loads the first page again. */
	public void reload() {
		if (request != null) {
			request.cancel();
			request = null;
		}
		photos.clear();
		nextPage = 1;
		adapter.notifyDataSetChanged();
		if (needsSignIn()) {
			showMessage(getString(R.string.ui_gallery_sign_in_message), true);
			if (pullToRefreshHelper != null) {
				pullToRefreshHelper.setRefreshComplete();
			}
			return;
		}
		showMessage(null, false);
		loadNextPage();
	}

	@Override
	public void onRefreshStarted(View view) {
		reload();
	}

	private void showMessage(String message, boolean withSignIn) {
		if (messageView == null) {
			return;
		}
		messageView.setText(message);
		messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
		signInButton.setVisibility(withSignIn ? View.VISIBLE : View.GONE);
	}

	/**
	 * The gallery's request for one backend page, in the endpoint's terms.
	 */
	String endpoint(int page) {
		String type;
		switch (galleryType) {
			case MY_GALLERY:
				type = "mine";
				break;
			case MOST_LIKED_GALLERY:
				type = "most_liked";
				break;
			case CHANNEL_GALLERY:
				type = "channel";
				break;
			case PICKER_FRIENDS:
				type = "friends";
				break;
			default:
				type = "newest";
				break;
		}
		String url = Configuration.GALLERY_ENDPOINT + "&type=" + type + "&page=" + page + "&per_page=" + PER_PAGE;
		if (galleryType == CHANNEL_GALLERY && channel != null) {
			url += "&channel_id=" + channel.id;
			if (sortByLikes) {
				url += "&sort=most_liked";
			}
		}
		if (galleryType == MY_GALLERY) {
			url += "&author_facebook_id=" + AuthenticationTask.facebookUserId;
		}
		if (galleryType == PICKER_FRIENDS) {
			StringBuilder ids = new StringBuilder();
			List<Friend> friends = new Select().from(Friend.class).execute();
			if (friends != null) {
				for (Friend friend : friends) {
					if (ids.length() > 0) {
						ids.append(',');
					}
					ids.append(friend.id);
				}
			}
			url += "&friend_ids=" + ids;
		}
		if (AuthenticationTask.isAuthenticated()) {
			url += "&viewer_facebook_id=" + AuthenticationTask.facebookUserId;
		}
		return url;
	}

	void loadNextPage() {
		if (request != null || nextPage == 0 || needsSignIn() || getActivity() == null) {
			return;
		}
		final int page = nextPage;
		if (pullToRefreshHelper != null && page == 1) {
			pullToRefreshHelper.setRefreshing(true);
		}
		request = new JsonObjectRequest(Request.Method.GET, endpoint(page), (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				request = null;
				try {
					ArrayList<Photo> received = new Gson().fromJson(response.getJSONArray("photos").toString(),
							new TypeToken<ArrayList<Photo>>() {}.getType());
					photos.addAll(received);
					nextPage = response.isNull("next_page") ? 0 : response.getInt("next_page");
				} catch (Exception e) {
					e.printStackTrace();
					nextPage = 0;
				}
				adapter.notifyDataSetChanged();
				showMessage(photos.isEmpty() ? getString(R.string.ui_gallery_empty) : null, false);
				if (pullToRefreshHelper != null) {
					pullToRefreshHelper.setRefreshComplete();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request = null;
				if (photos.isEmpty()) {
					showMessage(getString(R.string.at145), false);
				}
				if (pullToRefreshHelper != null) {
					pullToRefreshHelper.setRefreshComplete();
				}
			}
		});
		// Gallery contents change with every action, so nothing is answered from the cache.
		request.setShouldCache(false);
		request.setTag(this);
		MainActivity.getRequestQueue(getActivity()).add(request);
	}

	private void openPhoto(int position) {
		PhotoDetailPagerFragment fragment = new PhotoDetailPagerFragment();
		fragment.setPhotos(new ArrayList<Photo>(photos));
		fragment.setChannel(channel);
		fragment.initialPosition = position;
		fragment.title = subtitle;
		// The detail replaces the whole pager, so the activity's manager runs the transaction.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
		Analytics.track("Show Photo");
	}

	private void signIn() {
		Activity activity = getActivity();
		if (activity instanceof AuthenticationActivity) {
			// The pager hands the result on to its current page, this one.
			Fragment pager = getParentFragment();
			((AuthenticationActivity) activity).setOnFacebookAuthenticatedListener(
					pager instanceof OnFacebookAuthenticatedListener ? (OnFacebookAuthenticatedListener) pager : this);
		}
		AuthenticationTask.clearSession(activity);
		AuthenticationTask.startAuthenticationProcess(activity, AuthenticationActivity.FACEBOOK_LOGIN_REQUEST);
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("source", "gallery");
		Analytics.track("Auth to Facebook", attributes);
	}

	@Override
	public void didAuthenticate(int requestCode, Intent data) {
		if (getView() != null) {
			reload();
		}
	}

	@Override
	public void takePictureButtonClicked() {
		takePicture(this, channel);
	}

	/**
	 * The take-picture press of a gallery of channel, or of every channel when it is null; the
	 * photo detail's press does the same for its gallery.
	 */
	static void takePicture(final Fragment from, RemoteChannel channel) {
		if (channel == null) {
			// Galleries of every channel let the user pick the camera first, as the homes do.
			KamListDialogFragment dialog = new KamListDialogFragment();
			dialog.setOnKamClickedListener(new KamListDialogFragment.OnKamClickedListener() {
				@Override
				public void OnKamClicked(Channel kam) {
					if (kam == null) {
						return;
					}
					Channel ch = kam.is_hardcoded ? kam
							: new Select().from(Channel.class).where("remote_id = ?", kam.id).executeSingle();
					openCamera(from, ch, kam);
				}
			});
			dialog.show(from.getFragmentManager(), "GALLERY_STREAM");
			return;
		}
		Channel ch;
		if (channel.is_hardcoded) {
			ch = Configuration.getHardcodedChannelFromId(from.getActivity(), channel.id);
		} else {
			ch = new Select().from(Channel.class).where("remote_id = ?", channel.id).executeSingle();
		}
		openCamera(from, ch, Channel.fromRemoteChannel(channel));
	}

	/**
	 * local is the channel's local copy (or null); wanted gives the id and the current version.
	 * A missing or older copy is downloaded first, as on the homes.
	 */
	private static void openCamera(Fragment from, Channel local, Channel wanted) {
		if (local == null || local.local_version < wanted.version) {
			ChannelHomeFragment fragment = new ChannelHomeFragment();
			fragment.channel = wanted;
			fragment.title = wanted.name;
			FragmentTransaction transaction = from.getActivity().getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.replace(R.id.content_frame, fragment);
			transaction.commit();
		} else {
			Intent intent = new Intent(from.getActivity(), CameraActivity.class);
			intent.putExtra("channel_id", wanted.id);
			from.getActivity().startActivityForResult(intent, 16384);
			Map<String, String> params = new HashMap<String, String>();
			params.put("source", "gallery");
			params.put("channel", wanted.name);
			Analytics.track("Show Camera", params);
		}
	}

	@Override
	public void galleryButtonClicked() {
		openGalleryPicker(this);
	}

	/** Opens GalleryPickerActivity; its result goes to target (this page, or the photo detail). */
	static void openGalleryPicker(Fragment target) {
		// Started from the activity: support-v4 delivers results of nested fragments to the wrong
		// fragment, so MainActivity hands this result back here.
		MainActivity activity = (MainActivity) target.getActivity();
		activity.galleryPickerTarget = target;
		activity.startActivityForResult(new Intent(activity, GalleryPickerActivity.class), GALLERY_PICKER_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != GALLERY_PICKER_REQUEST || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		int picked = data.getIntExtra("gallery_type", PICKER_PUBLIC);
		if (picked == PICKER_FRIENDS) {
			// The pager has no friends page: this page shows the friends' photos instead.
			galleryType = PICKER_FRIENDS;
			channel = null;
			subtitle = getString(R.string.ui_gallery_friends);
			View v = getView();
			if (v != null) {
				((TextView) v.findViewById(R.id.gallery_subtitle)).setText(subtitle);
				reload();
			}
			return;
		}
		if (!(getParentFragment() instanceof GalleryStreamPagerFragment)) {
			return;
		}
		GalleryStreamPagerFragment pager = (GalleryStreamPagerFragment) getParentFragment();
		boolean single = Configuration.HOME_STYLE == Configuration.HOME_STYLE_ENUM.SINGLEKAM_HOME_STYLE;
		int position = -1;
		if (picked == PICKER_ME) {
			position = 0;
		} else if (picked == PICKER_CHANNEL) {
			int channelId = data.getIntExtra("channel_id", -1);
			for (int i = 0; i < pager.channels.size(); i++) {
				if (pager.channels.get(i).id == channelId) {
					position = i + GalleryStreamPagerFragment.otherGalleries();
					break;
				}
			}
		} else {
			// The public gallery is the newest photos page.
			position = single ? 1 : 2;
		}
		if (position >= 0 && pager.viewPager != null) {
			pager.viewPager.setCurrentItem(position);
		}
	}

	private class PhotoAdapter extends ArrayAdapter<Photo> {

		PhotoAdapter(Context context) {
			super(context, R.layout.kamio_gallery_stream_cell_layout);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Photo getItem(int position) {
			return photos.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;
			if (cell == null) {
				cell = LayoutInflater.from(getContext()).inflate(R.layout.kamio_gallery_stream_cell_layout, parent, false);
				cell.setLayoutParams(new AbsListView.LayoutParams(sideSize, sideSize));
			}
			Photo photo = getItem(position);
			FadeInNetworkImageView thumb = (FadeInNetworkImageView) cell.findViewById(R.id.gallery_photo_thumbnail);
			String url = photo.thumb_url_base != null && photo.thumb_url_base.length() > 0 ? photo.thumb_url_base : photo.photo_url;
			thumb.setImageUrl(url, MainActivity.getImageLoader(getContext()));
			return cell;
		}
	}
}
