/*
 * Shows a horizontal pager of channel covers, one child page per remote channel, with back and
 * forward arrows, two localized banner images and a promo dialog shown once. Channels come from
 * saved state or from Configuration, then the adapter fetches a fresh list over Volley; the reply
 * replaces the list, redraws the pager and arrows, and ends the shared pull-to-refresh spinner.
 * OnKamClicked opens the camera when the stored channel is current and otherwise pushes a channel
 * home screen; promo deep links find a channel id and reuse that path. The adapter's request field
 * marks a fetch in flight and is cleared on reply, on error and in onDestroyView.
 */
package io.kam.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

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

public class ChannelCoverPagerFragment extends Fragment implements CameraTabBarFragmentInterface, KamListDialogFragment.OnKamClickedListener, PromoDialogFragment.PromoDialogFragmentDelegate{
	
	
	

	private static final String TAG = "COVER_PAGER";
	ViewPager viewPager;
	ChannelCoverPagerAdapter adapter;
	
	/**
	 * Shared with the adapter and handed to each page it builds. Replies assign a new list rather
	 * than changing this one, so pages built earlier keep the list they were given.
	 */
	ArrayList<RemoteChannel> channels = new ArrayList<RemoteChannel>();
	/**
	 * Read in onCreate and in update: when true the list is not read from Configuration, and the
	 * request asks for preview channels.
	 */
	public boolean preview_mode = false;
	
	ImageButton backButton;
	ImageButton forwardButton;
	

	PullToRefreshAttacher pullToRefreshHelper;
	
	DisplayMetrics outMetrics;
	
	
    FadeInNetworkImageView tuneInMessage;
    FadeInNetworkImageView splashLogo;
    
	/**
	 * Saved in onSaveInstanceState, so a recreated fragment does not show the promo a second time.
	 */
	boolean hasDisplayedPromo = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A non-preview list is reloaded from Configuration just below, so the saved copy only
		// matters in preview mode, whose list is never stored.
		if(savedInstanceState != null) {
			preview_mode = savedInstanceState.getBoolean("preview_mode");
			hasDisplayedPromo = savedInstanceState.getBoolean("hasDisplayedPromo");
			channels = (ArrayList<RemoteChannel>) savedInstanceState.getSerializable("channels");
		}
		
		if(!preview_mode) {
			channels = Configuration.getRemoteChannels(getActivity());
		}
		// Keeps getCount and onPageSelected working when nothing is stored yet.
		if(channels == null) {
			channels = new ArrayList<RemoteChannel>();
		}
		
		// The child manager is used because the cover pages are nested inside this fragment.
		adapter = new ChannelCoverPagerAdapter(getChildFragmentManager());
		
		
	    Display display = getActivity().getWindowManager().getDefaultDisplay();

	    // Kept for loadBanners, which scales the banner views from the screen width.
	    outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);
		
	}
	
	 @Override
     public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         outState.putBoolean("preview_mode", preview_mode);
         outState.putBoolean("hasDisplayedPromo", hasDisplayedPromo);
         outState.putSerializable("channels", channels);
	 } 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.kamio_channel_cover_pager_layout, container, false);
		
		viewPager = (ViewPager) v.findViewById(R.id.channelCoverViewPager);
		viewPager.setAdapter(adapter);
		// The adapter is also the page listener, so arrow visibility follows each page change.
		viewPager.setOnPageChangeListener(adapter);
		
		
		
		backButton = (ImageButton) v.findViewById(R.id.arrow_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrows are hidden at the first and last page by onPageSelected, so a tap
				// normally stays in range.
				viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
			}
		});
		
		forwardButton = (ImageButton) v.findViewById(R.id.arrow_forward);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
			}
		});
		
		tuneInMessage = (FadeInNetworkImageView) v.findViewById(R.id.tune_in_message);
		splashLogo = (FadeInNetworkImageView) v.findViewById(R.id.splash_logo);
		
		// Needs outMetrics from onCreate and the two image views found just above.
		loadBanners();
		
		 getActivity().invalidateOptionsMenu(); 
		 ((MainActivity)getActivity()).setActionBarTitle("Sharknado");
		 
		//Set up PullToRefresh Helper
		MainActivity mainActivity = (MainActivity) getActivity();
		pullToRefreshHelper = mainActivity.getPullToRefreshHelper();
		// Stays on until the adapter's reply or error listener ends it; onDestroyView also ends it
		// if the view goes first.
		pullToRefreshHelper.setRefreshing(true);
		
		//Update channels
		adapter.update();
		
		// ViewPager does not call onPageSelected for the initial page, so the arrows of each new
		// view are set by hand. A restored page other than the first is selected again later.
		adapter.onPageSelected(viewPager.getCurrentItem());
		
		
		
		return v;
	}
	
	private void loadBanners() {

		// Sizes are given for a 320-pixel-wide screen and scaled up; a 640-pixel screen gives
		// factor 2, so the tune-in view is 486 by 100 and the logo 194 by 100.
		float factor = (float)outMetrics.widthPixels/320;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(243*factor),(int)(50*factor));
		tuneInMessage.setLayoutParams(params);
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams((int)(97*factor),(int)(50*factor));
		splashLogo.setLayoutParams(logoParams);
		
		Locale locale = Locale.getDefault();
		// Banners are stored per country and language, so a change of locale reads a different
		// set.
		List<Banner> banners = (List<Banner>) UserDefaults.getSharedUserDefaults().load(this.getActivity(), Configuration.kLocalizedBanners(locale.getCountry(), locale.getLanguage()));
		if (banners != null)
		{
			for(Banner banner: banners) {
				// Position 5 goes to the logo and 1 to the tune-in message; if two banners share a
				// position, the later one in the list wins.
				if(banner.position == 5){
					splashLogo.setImageUrl(banner.banner_url, MainActivity.getImageLoader(getActivity()));
					
				} else if(banner.position == 1){
					tuneInMessage.setImageUrl(banner.banner_url, MainActivity.getImageLoader(getActivity()));
					
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// A reply must not reach a fragment that has left; the next view sends the request again.
		MainActivity.getRequestQueue(getActivity()).cancelAll(this);
		// Clearing the field lets update build a new request for the next view; the cancelled
		// request was tagged with this fragment in update.
		adapter.request = null;
		pullToRefreshHelper.setRefreshComplete();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().invalidateOptionsMenu();

		// Only the first banner at position 10 is shown, and only while no promo has been shown by
		// this fragment or its saved state.
		if(!hasDisplayedPromo) {
			Locale locale = Locale.getDefault();
			List<Banner> banners = (List<Banner>) UserDefaults.getSharedUserDefaults().load(this.getActivity(), Configuration.kLocalizedBanners(locale.getCountry(), locale.getLanguage()));
			if (banners != null)
			{
				Log.i(TAG, banners.toString());
				for(Banner banner: banners) {
					Log.i(TAG, "Pos: "+banner.position);
					if(banner.position == 10){
						Log.i(TAG, "PROMO: "+banner.toString());
						showPromo(banner);
						hasDisplayedPromo = true;
						break;
					}
				}
			}
		} else {
			Log.i(TAG, "PROMO DISPLAYED");
		}


		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageName", "Sharknado | Home | Home");
		params.put("prop3", "Sharknado");
		params.put("prop4", "Home");
		params.put("prop5", "Home");
		params.put("eVar37", "Home");
	 	// Sent on every resume, so returning from the camera or a dialog counts again.
	 	Analytics.trackState(getActivity(), "Sharknado | Home | Home", params);
	}
	
	private class ChannelCoverPagerAdapter extends FragmentStatePagerWithCurrentAdapter {

		/**
		 * Non-null while a fetch is in flight; update does nothing until it is cleared.
		 */
		JsonObjectRequest request;
		
		public ChannelCoverPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItemAtIndex(int index) {
			ChannelCoverFragment fragment = new ChannelCoverFragment();
			
			// The pager asks only for indexes below getCount, which reads the same list.
			RemoteChannel channel = channels.get(index);
			fragment.channel = channel;
			fragment.channels = channels;
			fragment.position = index;
			return fragment;
		}

		@Override
		public int getCount() {
			return channels.size();
		}
		
		
		@Override
		public void onPageSelected(int index) {
			super.onPageSelected(index);
			
			// With one channel both arrows are hidden; with none, index 0 is also at least size
			// minus one (-1), so both are hidden too.
			if(index <= 0) {
				backButton.setVisibility(View.GONE);
				
			} else {
				backButton.setVisibility(View.VISIBLE);
			}
			
			if(index >= channels.size()-1) {
				forwardButton.setVisibility(View.GONE);
				
			} else {
				forwardButton.setVisibility(View.VISIBLE);

			}
			
		}
		
		public void update()
		{			
			if (this.request == null)
			{
				// build request URL
				Locale locale = Locale.getDefault();
				// Country and language from the default locale are added below, so the server
				// answers for the same locale the banners use.
				String endpoint = "https://channels-api.example/api/channels.json?apptoken=APP_TOKEN_PLACEHOLDER";
				
				endpoint += "&country=" + locale.getCountry();
				endpoint += "&language=" + locale.getLanguage();
				
				// request preview channels of the authenticated author
				if (AuthenticationTask.isAuthenticated() && preview_mode)
				{
					endpoint += "&mode=preview";
					endpoint += "&author_facebook_id=" + AuthenticationTask.facebookUserId;
				} 
	
				// build the request
				this.request = new JsonObjectRequest(Request.Method.GET, 
													 endpoint, 
													 (JSONObject) null, 
													 new Response.Listener<JSONObject>() {

													@Override
													public void onResponse(
															JSONObject response) {
														try {
															Gson gson = new Gson();
															ArrayList<RemoteChannel> rchannels = gson.fromJson(response.getJSONArray("channels").toString(), new TypeToken<ArrayList<RemoteChannel>>(){}.getType());
	
															// Preview results live only in memory; normal
															// results are saved under "channels" and read back
															// through Configuration, so the pager shows what
															// Configuration builds from that stored data.
															if(preview_mode) {
																channels = rchannels; 
															} else {
																UserDefaults.getSharedUserDefaults().save(getActivity(), rchannels, "channels");
																channels = Configuration.getRemoteChannels(getActivity());
															}
															
									                        if(channels == null) {
									                            channels = new ArrayList<RemoteChannel>();
									                        } 
															
											                notifyDataSetChanged();  
											                // The count may have changed under the current page,
											                // so the arrows are worked out again.
											                onPageSelected(viewPager.getCurrentItem());
															
				                						} catch (JSONException e) {
															e.printStackTrace();
														
						                				}
												
						                				// Runs after a JSON failure as well, so the spinner
						                				// ends and later calls can fetch again.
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
				// Tag the request
				request.setTag(ChannelCoverPagerFragment.this);
	
				// Add request to queue
				MainActivity.getRequestQueue(getActivity()).add(request);
			}			
	    }

	};

	@Override
	public void takePictureButtonClicked() {
		Log.i("COVER PAGER","TAKE PICTURE");
		CameraTabBarFragmentInterface frag = getCTBFragment();
		if(frag != null) frag.takePictureButtonClicked();
	}
	
	/**
	 * Returns null when there is no adapter, no current page, or a page that does not implement
	 * the interface; takePictureButtonClicked then does nothing.
	 */
	protected CameraTabBarFragmentInterface getCTBFragment() {
		CameraTabBarFragmentInterface frag = null;
		if(adapter != null) {
			Fragment curFrag = adapter.getCurrentItem();
			if(curFrag != null && curFrag instanceof CameraTabBarFragmentInterface) {
				frag = ((CameraTabBarFragmentInterface)curFrag);
			}
		}
		return frag;
		
	}
	
	@Override
	public void OnKamClicked(Channel channel) {
		if(channel != null) {
			Channel ch = null;
			if(channel.is_hardcoded) {
				ch = channel;
			} else {
				// Non-hardcoded channels are matched to their stored row by remote_id; no row
				// leaves ch null, which leads to a download.
				ch = new Select().from(Channel.class).where("remote_id = ?",channel.id).executeSingle();
			}


			// For example, a stored local_version of 3 against a channel version of 4 goes to
			// downloadChannel instead of the camera.
			if(ch != null && ch.local_version >= channel.version) {
				//Start camera activity
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				
				intent.putExtra("channel_id", channel.id);
				
				startActivityForResult(intent, 16384);
				
				
				//Analytics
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

        // Create a new Fragment to be placed in the activity layout
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// On the back stack, so Back returns to the pager; the replace tears down this view and
		// onDestroyView cancels any fetch.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		
        
		ChannelHomeFragment fragment = new ChannelHomeFragment();
        fragment.channel = channel;
        fragment.title = channel.name;
        
		// Put the fragment into the 'content_frame' layout
        fragmentTransaction.replace(R.id.content_frame, fragment);

        // Commit the transaction
        fragmentTransaction.commit();

	}
	
	@Override
	public void galleryButtonClicked() {
		Log.i("COVER_PAGER","GALLERY");
	}

	private void showPromo(Banner banner) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Removing an earlier "dialog" fragment keeps only one promo dialog on screen.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		PromoDialogFragment newFragment = new PromoDialogFragment();
		newFragment.banner = banner;
		newFragment.delegate = this;
		newFragment.show(ft, "dialog");
	}

	@Override
	public void promoIsDeeplink(PromoDialogFragment fragment, Banner banner) {
		// For example, a URL ending in "channel/42" gives components[1] = "42". The channel id is
		// the digits after the first "channel/", before any query or further path.
		String[] components = banner.url.split("channel/");
		fragment.dismiss();

		if(components != null && components.length > 1) {
			int channel_id;
			try {
				// If the text after "channel/" starts with a non-digit, the first part is empty,
				// parseInt throws and the link is ignored.
				channel_id = Integer.parseInt(components[1].split("[^0-9]", 2)[0]);
			} catch (NumberFormatException e) {
				return;
			}

			// Searches the stored list, not the pager's list, so channels seen only in preview
			// mode are not found.
			List<RemoteChannel> remoteChannels = Configuration.getRemoteChannels(this.getActivity().getBaseContext());


			for(RemoteChannel remoteChannel : remoteChannels )
			{
				if(remoteChannel.id == channel_id) {
					// Converted so OnKamClicked can decide between camera and download as for a
					// tap.
					Channel channel = Channel.fromRemoteChannel(remoteChannel);
					OnKamClicked(channel);
					break;
				}
			}

		}
	}
}
