/*
 * Shows a two-column grid of remote channels and sends each pick either to the camera or to a
 * channel download screen. The list starts from Configuration's cached remote channels, or from
 * the restored bundle in preview mode. The inner adapter refreshes it from a JSON endpoint when
 * the view is created and on pull-to-refresh, and outside preview mode it stores the result
 * through UserDefaults. Grid taps, picks from the list dialog and promo deeplinks all compare a
 * stored local_version with the remote version: if current, CameraActivity opens; otherwise
 * ChannelHomeFragment replaces the content frame.
 */
package io.kam.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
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
import io.kam.app.model.Banner;
import io.kam.app.model.Channel;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;
import io.kam.app.util.UserDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class ChannelStreamFragment extends Fragment implements PullToRefreshAttacher.OnRefreshListener, CameraTabBarFragmentInterface, KamListDialogFragment.OnKamClickedListener, PromoDialogFragment.PromoDialogFragmentDelegate {

	/**
	 * When true, onCreate keeps the restored list instead of loading cached channels, and fetched
	 * results stay in memory only; an authenticated user's request also asks for preview mode.
	 */
	public boolean preview_mode = false;
	/**
	 * Cleared in onCreateView once the first fetch has started, and carried across recreation
	 * through the saved state.
	 */
	public boolean first_load = true;
	
	GridView channelsGrid;
	ChannelStreamAdapter adapter;
	/**
	 * Backing list for the adapter: getCount and getItem read it directly, so it must not be null
	 * once onCreate has run.
	 */
	ArrayList<RemoteChannel> channels;
	PullToRefreshAttacher pullToRefreshHelper;
	DisplayMetrics outMetrics;
	/**
	 * Saved in the bundle so that a recreated fragment does not show the promo a second time.
	 */
	boolean hasDisplayedPromo=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// State is restored before the list source is chosen, because preview_mode decides whether
		// the restored list survives.
		if (savedInstanceState != null) {
			channels = (ArrayList<RemoteChannel>) savedInstanceState.getSerializable("channels");
			preview_mode = savedInstanceState.getBoolean("preview_mode");
			first_load = savedInstanceState.getBoolean("first_load");
			hasDisplayedPromo = savedInstanceState.getBoolean("hasDisplayedPromo");
		}
		
		adapter = new ChannelStreamAdapter(getActivity(), R.layout.kamio_channel_stream_cell_layout);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
	
		// Outside preview mode the restored list is replaced by the cached channels; preview
		// results are never stored, so the bundle is their only copy.
		if (!preview_mode) {
			channels = Configuration.getRemoteChannels(getActivity());
		}
		// An empty list keeps getCount and getItem from failing when nothing is cached or saved.
		if (channels == null) {
			channels = new ArrayList<RemoteChannel>();
		}
		
		// compareChannels only logs, so this call changes no state.
		compareChannels();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("preview_mode", preview_mode);
		outState.putBoolean("first_load", first_load);
		outState.putSerializable("channels", channels);
		outState.putBoolean("hasDisplayedPromo", hasDisplayedPromo);
	}
	
	private static final String TAG = "CHANNELS";
	
	@Override
	public void onDestroyView() {
		// A reply must not reach a fragment that has left; the next view sends the request again.
		MainActivity.getRequestQueue(getActivity()).cancelAll(this);
		// Volley delivers no callback for a cancelled request, so without this reset the non-null
		// guard in update() would block every later fetch.
		adapter.request = null;
		pullToRefreshHelper.setRefreshComplete();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity)getActivity();
		activity.tabBar.setVisibility(View.VISIBLE);
		// Pops the most recent back-stack entry on every resume, so whatever was pushed last is
		// removed when this fragment comes back.
		getActivity().getSupportFragmentManager().popBackStack();
		
		if (hasDisplayedPromo == false) {

			// The promo is a local drawable banner with no deeplink and an empty URL.
			Locale locale = Locale.getDefault();
			Banner popup = new Banner();
			popup.is_local = true;
			popup.local_url = R.drawable.home_page_first_time_popup;
			popup.is_deeplink = false;
			popup.url = "";
			
			/*
			 * Only users in the United States or Canada are shown the promo
			 */
			if ("US".equalsIgnoreCase(locale.getCountry()+"") ||
					"CA".equalsIgnoreCase(locale.getCountry()+"")) {
				showPromo(popup);
				// The flag is set only when the promo is shown, so for other countries the check
				// runs again on each resume.
				hasDisplayedPromo = true;
			}
		} else {
			Log.i(TAG, "PROMO DISPLAYED");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.kamio_channel_stream_layout, container, false);
		
		channelsGrid = (GridView)v.findViewById(R.id.channels_grid);
		channelsGrid.setAdapter(adapter);
		
		final MainActivity mainActivity = ((MainActivity)getActivity());
		pullToRefreshHelper = mainActivity.getPullToRefreshHelper();
		pullToRefreshHelper.setRefreshableView(channelsGrid, this);
		// The spinner starts at once because update() begins a fetch; both the success and the
		// error callbacks stop it.
		pullToRefreshHelper.setRefreshing(true);
		
		// Does nothing if a request from an earlier refresh is still pending.
		adapter.update();
		first_load = false;
		
		channelsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       		@Override
    		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
       			// Position indexes the same list the adapter reads, so a tapped cell maps to its
       			// channel.
       			takePictureForChannel(channels.get(position));
        	}
        });	
       	
       	((MainActivity)getActivity()).setActionBarTitle("Sharknado");
       	
		return v;
	}
	
	private void showPromo(Banner banner) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any dialog already tagged "dialog" is removed first so only one promo is visible, and
        // the back-stack entry lets Back close it; show() commits the transaction.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        PromoDialogFragment newFragment = new PromoDialogFragment();
        newFragment.banner = banner;
        // The delegate receives promoIsDeeplink when the banner is a deeplink.
        newFragment.delegate = this;
        newFragment.show(ft, "dialog");
	}
	
	private void takePictureForChannel(final RemoteChannel channel) {
		int channel_id = 0;
		if (channel != null) {
			channel_id = channel.id;
		}
		
		Channel ch = null;
		// Hardcoded channels come from Configuration; the others are looked up in the local table
		// by remote_id.
		if (channel.is_hardcoded) {
			ch = Configuration.getHardcodedChannelFromId(getActivity(), channel.id);
		} else {
			ch = new Select().from(Channel.class).where("remote_id = ?", channel_id).executeSingle();
		}
		
		// A stored local_version of 3 against a remote version of 4 leads to download; 4 against 4
		// opens the camera.
		if (ch != null && ch.local_version >= channel.version) {
			Intent intent = new Intent(getActivity(), CameraActivity.class);
			intent.putExtra("channel_id", channel_id);
			startActivityForResult(intent, 0x4000);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("source", "gallery");
			params.put("channel", channel.name);
			Analytics.track("Show Camera", params);
		} else {
			// Converts the remote entry to a Channel because ChannelHomeFragment takes that type.
			downloadChannel(Channel.fromRemoteChannel(channel));
		}
	}

	@Override
    public void onRefreshStarted(View view) {
		// No-op while a fetch is in flight, since update() returns when request is set.
		adapter.update();
    }
	
	/**
	 * Count and items come from the outer channels list, so ArrayAdapter's own list stays empty
	 * and notifyDataSetChanged is needed after each fetch.
	 */
	private class ChannelStreamAdapter extends ArrayAdapter<RemoteChannel> {
		
		private static final String TAG = "CHANNEL_STREAM_ADAPTER";
		
		/**
		 * Non-null exactly while a fetch is pending; this is the guard against duplicate requests.
		 */
		JsonObjectRequest request;
		
		public ChannelStreamAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@SuppressWarnings("unchecked")
        public void update() {
			
			if (request == null) {
				Locale locale = Locale.getDefault();
				String endpoint = "https://channels-backend.example/api/channels.json?apptoken=APP_TOKEN_PLACEHOLDER";
				// Country and language come from the default locale, e.g. en_US adds
				// &country=US&language=en.
				endpoint += "&country="+locale.getCountry();
				endpoint += "&language="+locale.getLanguage();
				
				// The preview listing is requested only when the user is authenticated and
				// preview_mode is set.
				if (AuthenticationTask.isAuthenticated() && preview_mode) {
					endpoint += "&mode=preview";
					endpoint += "&author_facebook_id="+AuthenticationTask.facebookUserId;
				}
				
				request = new JsonObjectRequest(Request.Method.GET, endpoint, (JSONObject) null, 
						new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Gson gson = new Gson();
							// Gson parses the "channels" array through a TypeToken so the generic
							// element type RemoteChannel is kept.
							ArrayList<RemoteChannel> rchannels = 
									gson.fromJson(response.getJSONArray("channels").toString(), 
										 new TypeToken<ArrayList<RemoteChannel>>(){}.getType());
							if (preview_mode) {
								channels = rchannels;
							} else {
								// Outside preview mode the result is stored, then read back
								// through Configuration.getRemoteChannels rather than used
								// directly.
								UserDefaults.getSharedUserDefaults().save(getActivity(), rchannels, "channels");
								channels = Configuration.getRemoteChannels(getActivity());
							}
							
							if (channels == null) {
								channels = new ArrayList<RemoteChannel>();
							}
							
							compareChannels();
							notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Cleared on success and on parse failure alike, so the next
						// pull-to-refresh can fetch again.
						request = null;
						pullToRefreshHelper.setRefreshComplete();
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						request = null;
						pullToRefreshHelper.setRefreshComplete();
					}
				});
				// The fragment tag lets onDestroyView cancel every request this fragment sent.
				request.setTag(ChannelStreamFragment.this);
				MainActivity.getRequestQueue(getActivity()).add(request);
			}
        }
		
		@Override
	    public int getCount() {
	        return channels.size();
	    }
	    
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View returnView;
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				returnView = vi.inflate(R.layout.kamio_channel_stream_cell_layout, null);
			} else {
				returnView  = convertView;
			}
			
			RemoteChannel channel = getItem(position);
			if (channel != null) {
				TextView title = (TextView)returnView.findViewById(R.id.channel_stream_cell_title);
				title.setText(channel.name.toUpperCase(Locale.getDefault()));
				
				TextView photoCount = (TextView)returnView.findViewById(R.id.channel_stream_cell_photo_count);
				photoCount.setText(channel.count + " photos");
				
				FadeInNetworkImageView coverImage = (FadeInNetworkImageView)returnView.findViewById(R.id.channel_stream_cell_cover_image);
				// Each cover is a square of half the screen width less 9 px, e.g. widthPixels 1080
				// gives 531 by 531.
				int paddingToRemove = 9;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(outMetrics.widthPixels / 2 - paddingToRemove, outMetrics.widthPixels / 2 - paddingToRemove);
				coverImage.setLayoutParams(layoutParams);
				if (channel.is_hardcoded) {
					coverImage.setImageUrl("file://channel_"+channel.id, MainActivity.getImageLoader(getActivity()));
					coverImage.setImageResource(channel.hardcoded_cover_hd);
				} else {
					// The empty URL first resets a recycled view before the new cover loads.
					coverImage.setImageUrl("", MainActivity.getImageLoader(getActivity()));
					coverImage.setImageUrl(channel.cover_hd, MainActivity.getImageLoader(getActivity()));
				}
			}
			
			int bottomPadding = 0;
			// The last two cells get a bottom padding of 6; with 5 channels those are positions 3
			// and 4.
			if (position >= channels.size()-2) {
				bottomPadding = 6;
			}
			
			// Even positions are the left column: 6 on the outer edge and 3 inside, so the gap
			// between columns also totals 6.
			if (position % 2 == 0) {
				returnView.setPadding(6, 6, 3, bottomPadding);
			} else {
				returnView.setPadding(3, 6, 6, bottomPadding);
			}		
			
			return returnView;
		}
		
		@Override
		public RemoteChannel getItem(int i) {
            return channels.get(i);
        }
	}
	
	/**
	 * Matches stored and remote channels by id in a nested loop and only logs which stored
	 * channels are behind the remote version.
	 */
	public void compareChannels() {
		List<Channel> localChannels = new Select().from(Channel.class).execute();
		if(localChannels != null && channels != null){
			for(Channel localChannel : localChannels){
				for(RemoteChannel remoteChannel : channels){
					if(localChannel.id == remoteChannel.id){
						if(localChannel.version < remoteChannel.version){
							Log.i(TAG, localChannel.name+" needs update");
						} else {
							Log.i(TAG, localChannel.name+" is up-to-date");
						}
					}
				}
			}
		}
	}
	
	@Override
	public void takePictureButtonClicked() {
		KamListDialogFragment dialog = new KamListDialogFragment();
        // The dialog calls OnKamClicked with the picked channel.
        dialog.setOnKamClickedListener(this);
        dialog.show(getFragmentManager(), "CHANNEL_STREAM");
        
        Map<String, String> params = new HashMap<String, String>();
    	params.put("source", "home");
    	Analytics.track("Pick Camera", params);
	}
	
	@Override
	public void OnKamClicked(Channel channel) {
		// A null pick is ignored.
		if (channel != null) {
			
			Channel ch = null;
			// A hardcoded channel is used as given; any other is replaced by its stored row, whose
			// local_version shows what has been downloaded.
			if (channel.is_hardcoded) {
				ch = channel;
			} else {
				ch = new Select().from(Channel.class).where("remote_id = ?", channel.id).executeSingle();
			}
			
			if (ch != null && ch.local_version >= channel.version) {
            	Intent intent = new Intent(getActivity(), CameraActivity.class);
            	intent.putExtra("channel_id", channel.id);
            	startActivityForResult(intent, 0x4000);
            	
            	Map<String, String> params = new HashMap<String, String>();
            	params.put("source", "home");
            	params.put("channel", channel.name);
            	Analytics.track("Show Camera", params);
        	} else {
        		downloadChannel(channel);
			}
		}
	}
	
	public void downloadChannel(Channel channel) {
		FragmentManager fragmentManager = getFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	// The back-stack entry lets Back return to the grid, and replacing content_frame destroys
    	// this view, which cancels pending requests in onDestroyView.
    	fragmentTransaction.addToBackStack(null);
    	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    	
    	ChannelHomeFragment fragment = new ChannelHomeFragment();
    	fragment.channel = channel;
    	fragment.title = channel.name;
    	fragmentTransaction.replace(R.id.content_frame, fragment);
    	fragmentTransaction.commit();
	}

	@Override
	public void galleryButtonClicked() {
		Log.i(TAG, "GALLERY");
	}

	@Override
	public void promoIsDeeplink(PromoDialogFragment promoFragment, Banner banner) {
		// The deeplink URL holds "channel/<id>", perhaps followed by a query or further path.
		String[] components = banner.url.split("channel/");
		
		// Dismissed before parsing, so the dialog closes even when no channel matches.
		promoFragment.dismiss();
		
		if (components != null && components.length > 1) {
			
			int channel_id;
			try {
				// Text such as "channel/abc" yields an empty digit string, whose
				// NumberFormatException ends the method.
				channel_id = Integer.parseInt(components[1].split("[^0-9]", 2)[0]);
			} catch (NumberFormatException e) {
				return;
			}
			List<RemoteChannel> remoteChannels = Configuration.getRemoteChannels(getActivity().getBaseContext());
			// Only channels in Configuration's cache can be reached; an unknown id does nothing.
			for (RemoteChannel rchannel : remoteChannels) {
				if (rchannel.id == channel_id) {
					Channel channel = Channel.fromRemoteChannel(rchannel);
					OnKamClicked(channel);
					break;
				}
			}
		}
	}
}
