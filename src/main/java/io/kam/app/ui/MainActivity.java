/*
 * The activity keeps one content frame whose fragment the side menu swaps, and sends the camera
 * tab bar's two buttons to whichever fragment fills that frame at click time. It owns the app-wide
 * Volley queue and image loader as static singletons, which fragments reach through
 * getRequestQueue and getImageLoader. Activity results come here first: the active Facebook
 * session, if any, sees each one, gallery-picker results go on to the fragment stored in
 * galleryPickerTarget, and accepted sign-in codes finish authentication before the registered
 * listener is told. Each creation also fetches the locale's banners and, when the stored copy is
 * stale or missing, the watermark file.
 */
package io.kam.app.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Banner;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;
import io.kam.app.util.UserDefaults;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * The launcher: a content frame for the homes, galleries and web page, the camera tab bar under
 * it and a side menu. A fresh start shows the home for Configuration.HOME_STYLE with the splash
 * (CustomHomeFragment) on top, and refreshes the banners and watermark for the locale.
 */
public class MainActivity extends FragmentActivity implements AuthenticationActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Side menu codes. SideMenuAdapter returns them as both item and id, and menuItemClicked
	 * switches on them, so they must stay distinct.
	 */
	static final int MENU_HOME = 0;
	static final int MENU_GALLERIES = 1;
	static final int MENU_WEB = 2;
	static final int MENU_PREVIEW = 3;
	static final int MENU_SIGN_IN = 4;
	static final int MENU_SIGN_OUT = 5;

	/** The side menu's adapter; notified when sign-in changes (it lists preview and sign in/out by state). */
	public static BaseAdapter menuAdapter;

	/**
	 * Static, so they are shared by every instance of the activity and guarded by the class lock
	 * of the two synchronized getters; queueContext is the application context the queue was built
	 * with.
	 */
	private static RequestQueue requestQueue;
	private static ImageLoader imageLoader;
	private static Context queueContext;

	public View tabBar;
	DrawerLayout drawerLayout;
	ListView menuList;
	PullToRefreshAttacher pullToRefreshHelper;
	/**
	 * Only one listener is held, so the last fragment to register wins; it is called only after
	 * finishAuthenticationProcess has run its callback.
	 */
	private OnFacebookAuthenticatedListener onFacebookAuthenticatedListener;
	/** The gallery page that opened the gallery picker; it gets the picker's result. */
	Fragment galleryPickerTarget;
	/**
	 * Set only on a fresh start and cleared by the first onPostResume, so the splash is added once
	 * per fresh start.
	 */
	private boolean showSplash = false;

	/**
	 * One queue for the app. It is made again only if the application context changes, which
	 * happens only when a test starts a new application.
	 */
	public static synchronized RequestQueue getRequestQueue(Context context) {
		Context appContext = context.getApplicationContext();
		// The contexts are compared by reference. The old queue is stopped before it is replaced,
		// and the loader is cleared because it is bound to the old queue, so getImageLoader then
		// builds one on the new queue.
		if (requestQueue == null || queueContext != appContext) {
			if (requestQueue != null) {
				requestQueue.stop();
			}
			requestQueue = Volley.newRequestQueue(appContext);
			queueContext = appContext;
			imageLoader = null;
		}
		return requestQueue;
	}

	/** One image loader for the app, with a memory cache of an eighth of the heap. */
	public static synchronized ImageLoader getImageLoader(Context context) {
		// The queue is fetched before the null check, so a context change has already cleared
		// imageLoader; the nested call is allowed because both getters lock the same class and the
		// lock is reentrant.
		RequestQueue queue = getRequestQueue(context);
		if (imageLoader == null) {
			// maxMemory is in bytes and sizeOf also counts bytes, so the units match. A 64 MB heap
			// gives an 8 MB cache, and a 256 by 256 ARGB_8888 bitmap (1024 row bytes times 256
			// rows) counts as 262144 bytes of it.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
			imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return imageLoader;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These run before setContentView and before any fragment exists, because fragments run
		// ActiveAndroid queries and read AuthenticationTask state. Restoring the session here lets
		// the side menu list the right sign-in items when it is first drawn.
		ActiveAndroid.initialize(getApplicationContext());
		com.adobe.mobile.Config.setContext(getApplicationContext());
		Crittercism.initialize(getApplicationContext(), "CRITTERCISM_APP_ID");
		AuthenticationTask.restoreSession(getApplicationContext());

		setContentView(R.layout.kamio_main_activity_layout);

		// Enabling the home button makes android.R.id.home reach onOptionsItemSelected, which
		// toggles the drawer.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		tabBar = findViewById(R.id.tab_bar);
		// The target is looked up on each click, so the buttons follow whatever fragment has
		// replaced the frame. A press is ignored when that fragment does not implement the
		// interface.
		findViewById(R.id.tab_take_picture_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraTabBarFragmentInterface fragment = currentTabBarFragment();
				if (fragment != null) {
					fragment.takePictureButtonClicked();
				}
			}
		});
		findViewById(R.id.tab_gallery_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraTabBarFragmentInterface fragment = currentTabBarFragment();
				if (fragment != null) {
					fragment.galleryButtonClicked();
				}
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		menuList = (ListView) findViewById(R.id.side_menu);
		// Kept in a static field so code outside this activity can notify it when sign-in changes.
		menuAdapter = new SideMenuAdapter();
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click passes the menu code rather than the position, because positions shift
				// with sign-in state: position 3 is preview when signed in and sign in otherwise.
				menuItemClicked((Integer) menuAdapter.getItem(position));
			}
		});

		// On recreation the fragment manager restores the content frame by itself, so only the tab
		// bar's visibility is read back.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, createHome(false)).commit();
			// The splash goes on top once the home has resumed (see onPostResume).
			showSplash = true;
			tabBar.setVisibility(View.GONE);
		} else {
			tabBar.setVisibility(savedInstanceState.getBoolean("tab_bar_visible") ? View.VISIBLE : View.GONE);
		}

		// Runs on every creation, recreation included.
		loadBanners();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored because code, not the user, sets this visibility (the splash hides the bar,
		// showContent shows it).
		outState.putBoolean("tab_bar_visible", tabBar.getVisibility() == View.VISIBLE);
	}

	/**
	 * The splash is added only after the home's onResume: a home may pop the back stack there
	 * (ChannelStreamFragment does), which would take the splash away at once.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (showSplash) {
			showSplash = false;
			tabBar.setVisibility(View.GONE);
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new CustomHomeFragment())
					.addToBackStack(null).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only while the static field still holds this instance's adapter, so an older
		// activity destroyed after a newer one was created leaves the newer adapter in place.
		if (menuAdapter != null && menuList != null && menuList.getAdapter() == menuAdapter) {
			menuAdapter = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with Analytics.stop in onStop, so tracking spans the visible part of the
		// lifecycle.
		Analytics.start(this, true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.stop(this);
	}

	public PullToRefreshAttacher getPullToRefreshHelper() {
		// Made lazily, once per activity, and shared by every gallery page that asks for it.
		if (pullToRefreshHelper == null) {
			pullToRefreshHelper = new PullToRefreshAttacher(this);
		}
		return pullToRefreshHelper;
	}

	public void setActionBarTitle(String title) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public void setOnFacebookAuthenticatedListener(OnFacebookAuthenticatedListener listener) {
		onFacebookAuthenticatedListener = listener;
	}

	CameraTabBarFragmentInterface currentTabBarFragment() {
		// Only the fragment placed directly in content_frame is checked; fragments nested inside
		// it are not.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof CameraTabBarFragmentInterface) {
			return (CameraTabBarFragmentInterface) fragment;
		}
		return null;
	}

	/**
	 * preview is copied into the home's preview_mode; only MENU_PREVIEW passes true.
	 */
	Fragment createHome(boolean preview) {
		switch (Configuration.HOME_STYLE) {
			case CHANNEL_STREAM_HOME_STYLE: {
				ChannelStreamFragment home = new ChannelStreamFragment();
				home.preview_mode = preview;
				return home;
			}
			case CATEGORY_STREAM_HOME_STYLE: {
				CategoryStreamFragment home = new CategoryStreamFragment();
				home.preview_mode = preview;
				return home;
			}
			default: {
				// The single-channel style shows its channel on the cover pager too.
				ChannelCoverPagerFragment home = new ChannelCoverPagerFragment();
				home.preview_mode = preview;
				return home;
			}
		}
	}

	/** Replaces everything in the content frame (splash and back stack included) with fragment. */
	void showContent(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, the splash added
		// in onPostResume included, before the replace.
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		manager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		// Every menu destination shows the tab bar, the web page included.
		tabBar.setVisibility(View.VISIBLE);
	}

	void menuItemClicked(int item) {
		drawerLayout.closeDrawer(menuList);
		switch (item) {
			case MENU_HOME:
				showContent(createHome(false));
				break;
			case MENU_GALLERIES: {
				GalleryStreamPagerFragment galleries = new GalleryStreamPagerFragment();
				// When getRemoteChannels returns null, the pager keeps its own channels value.
				ArrayList<RemoteChannel> channels = Configuration.getRemoteChannels(this);
				if (channels != null) {
					galleries.channels = channels;
				}
				showContent(galleries);
				break;
			}
			case MENU_WEB:
				showContent(new WebViewFragment());
				break;
			case MENU_PREVIEW:
				showContent(createHome(true));
				break;
			case MENU_SIGN_IN:
				// The old session is cleared before a new login starts. The result comes back
				// through onActivityResult with FACEBOOK_LOGIN_REQUEST, and only a listener some
				// fragment registered earlier is told.
				AuthenticationTask.clearSession(this);
				AuthenticationTask.startAuthenticationProcess(this, FACEBOOK_LOGIN_REQUEST);
				Analytics.track("Auth to Facebook");
				break;
			case MENU_SIGN_OUT:
				AuthenticationTask.clearSession(this);
				// After sign-out, items() lists sign in in place of preview and sign out, so
				// notifying the adapter redraws the list.
				menuAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(menuList)) {
				drawerLayout.closeDrawer(menuList);
			} else {
				drawerLayout.openDrawer(menuList);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer before it pops anything.
		if (drawerLayout.isDrawerOpen(menuList)) {
			drawerLayout.closeDrawer(menuList);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The session sees every result first, the gallery picker's included.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}

		// The target is cleared whether or not it is still added, so a page that has gone away
		// never receives a later result; isAdded keeps a detached fragment from being called.
		if (requestCode == GalleryStreamFragment.GALLERY_PICKER_REQUEST) {
			if (galleryPickerTarget != null && galleryPickerTarget.isAdded()) {
				galleryPickerTarget.onActivityResult(requestCode, resultCode, data);
			}
			galleryPickerTarget = null;
			return;
		}

		// Sign-in codes have the FACEBOOK_LOGIN_REQUEST bit; results of fragments' own requests (upper bits set) are not ours.
		if ((requestCode >> 16) == 0 && (requestCode & FACEBOOK_LOGIN_REQUEST) != 0 && resultCode != RESULT_CANCELED) {
			// requestCode and data are final so the Runnable can capture them; the listener runs
			// only when finishAuthenticationProcess calls it.
			AuthenticationTask.finishAuthenticationProcess(this, new Runnable() {
				@Override
				public void run() {
					if (onFacebookAuthenticatedListener != null) {
						onFacebookAuthenticatedListener.didAuthenticate(requestCode, data);
					}
				}
			});
		}
	}

	/**
	 * Stores the locale's banners under Configuration.kLocalizedBanners and its watermark under
	 * kLocalizedWatermark, the watermark's file in private files under its generateLocalPath.
	 */
	void loadBanners() {
		// Country and language come from the default locale, so each locale stores its own
		// banners; for English in the US they are "US" and "en".
		Locale locale = Locale.getDefault();
		final String country = locale.getCountry();
		final String language = locale.getLanguage();
		final Context context = getApplicationContext();
		String url = Configuration.BANNERS_ENDPOINT + "&country=" + country + "&language=" + language;
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Gson gson = new Gson();
					// If the reply has no banners array, the exception skips the save and the
					// stored banners stay as they were; a later watermark failure comes after the
					// banners are saved.
					ArrayList<Banner> banners = gson.fromJson(response.getJSONArray("banners").toString(),
							new TypeToken<ArrayList<Banner>>() {}.getType());
					UserDefaults.getSharedUserDefaults().save(context, banners, Configuration.kLocalizedBanners(country, language));
					// The watermark is optional; a missing or null key leaves the stored one
					// alone.
					if (!response.isNull("watermark")) {
						Banner watermark = gson.fromJson(response.getJSONObject("watermark").toString(), Banner.class);
						loadWatermark(context, watermark, country, language);
					}
				} catch (Exception e) {
					Log.e(TAG, "Bad banners reply", e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i(TAG, "Banners not loaded: " + error);
			}
		});
		// Not cached, so each creation asks the server again.
		request.setShouldCache(false);
		getRequestQueue(context).add(request);
	}

	static void loadWatermark(final Context context, final Banner watermark, final String country, final String language) {
		final String localPath = watermark.generateLocalPath(country, language);
		final String key = Configuration.kLocalizedWatermark(country, language);
		Banner stored = (Banner) UserDefaults.getSharedUserDefaults().load(context, key);
		// The download is skipped only when the stored record has the same generated path and that
		// file exists; a new path or a missing file fetches it again.
		if (stored != null && localPath.equals(stored.local_path) && context.getFileStreamPath(localPath).exists()) {
			return;
		}
		Request<byte[]> request = new Request<byte[]>(Request.Method.GET, watermark.banner_url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i(TAG, "Watermark not loaded: " + error);
			}
		}) {
			@Override
			protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
				// The body is passed on as raw bytes, with Volley's cache headers parsed from the
				// response.
				return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(byte[] data) {
				try {
					FileOutputStream out = context.openFileOutput(localPath, Context.MODE_PRIVATE);
					out.write(data);
					out.close();
					// local_path is set and the record saved only after the bytes are written and
					// the stream closed.
					watermark.local_path = localPath;
					UserDefaults.getSharedUserDefaults().save(context, watermark, key);
				} catch (Exception e) {
					Log.e(TAG, "Watermark not saved", e);
				}
			}
		};
		getRequestQueue(context).add(request);
	}

	/** The side menu: home, galleries, the web page, preview (signed in only) and sign in or out. */
	private class SideMenuAdapter extends BaseAdapter {

		/**
		 * Rebuilt on every call from the current sign-in state, so count, items and ids agree at
		 * the moment of each call: five entries when signed in, four otherwise.
		 */
		private List<Integer> items() {
			List<Integer> items = new ArrayList<Integer>();
			items.add(MENU_HOME);
			items.add(MENU_GALLERIES);
			items.add(MENU_WEB);
			if (AuthenticationTask.isAuthenticated()) {
				items.add(MENU_PREVIEW);
				items.add(MENU_SIGN_OUT);
			} else {
				items.add(MENU_SIGN_IN);
			}
			return items;
		}

		@Override
		public int getCount() {
			return items().size();
		}

		@Override
		public Object getItem(int position) {
			return items().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the menu code itself.
			return items().get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row inflates the same simple_list_item_1 TextView, so a recycled view can
			// always be cast and reused.
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) LayoutInflater.from(MainActivity.this).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			int label;
			switch (items().get(position)) {
				case MENU_HOME:
					label = R.string.ui_menu_home;
					break;
				case MENU_GALLERIES:
					label = R.string.ui_menu_galleries;
					break;
				case MENU_WEB:
					label = R.string.ui_menu_web;
					break;
				case MENU_PREVIEW:
					label = R.string.ui_menu_preview;
					break;
				case MENU_SIGN_OUT:
					label = R.string.ui_menu_sign_out;
					break;
				// Reached only by MENU_SIGN_IN, the one code not matched above.
				default:
					label = R.string.ui_menu_sign_in;
					break;
			}
			view.setText(label);
			return view;
		}
	}
}
