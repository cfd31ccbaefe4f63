/*
 * Hosts a swipeable pager of GalleryStreamFragment pages: a few fixed leading pages followed by
 * one page per entry in channels. The fixed pages are my photos plus most liked and newest, or the
 * first channel twice in the single home style. The creator fills the public channels and
 * initialPosition fields before the fragment is shown; both, along with firstLoad, are saved in
 * the instance state and restored in onCreate. The nested adapter builds pages through the child
 * fragment manager and reports each page selection to Analytics. It also exposes the visible page,
 * so camera tab bar presses and authentication results can be forwarded to it.
 */
package io.kam.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GalleryStreamPagerFragment extends  Fragment implements CameraTabBarFragmentInterface, OnFacebookAuthenticatedListener {
	
	public static final String TAG = "GALLERY PAGER" ;
	
	GalleryStreamPagerAdapter adapter;
	ViewPager viewPager;
	
	/**
	 * Cleared after the first onCreateView so initialPosition is applied only once; it is saved
	 * with the state so a recreated fragment does not jump back to that page.
	 */
	boolean firstLoad = true;

	/**
	 * In the single home style, pages 1 and 2 both read channels.get(0), so the list needs at
	 * least one entry there.
	 */
	public ArrayList<RemoteChannel> channels = new ArrayList<RemoteChannel>();
	public int initialPosition = 0;
	
	/**
	 * Number of fixed pages before the first channel page. A channel page at position p shows
	 * channels.get(p - otherGalleries()). For example, in the three-page style, position 5 shows
	 * channel 2. In the single style, page 1 holds the first channel's newest photos and page 2,
	 * its first channel page, the same channel sorted by likes.
	 */
	public static int otherGalleries() {
		if (Configuration.HOME_STYLE == Configuration.HOME_STYLE_ENUM.SINGLEKAM_HOME_STYLE) {
			return 2;
		}
		else {
			return 3;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// The restored list replaces whatever the creator set; the unchecked cast relies on
			// onSaveInstanceState having stored an ArrayList under this key.
			channels = (ArrayList<RemoteChannel>) savedInstanceState.getSerializable("channels");
			initialPosition = savedInstanceState.getInt("initialPosition");
			firstLoad = savedInstanceState.getBoolean("firstLoad");
		}
		
		// Pages are nested fragments, so they are managed by this fragment's child fragment
		// manager rather than the activity's.
		adapter = new GalleryStreamPagerAdapter(getChildFragmentManager());
	}

	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putSerializable("channels", channels);
		outState.putInt("initialPosition", initialPosition);
		outState.putBoolean("firstLoad", firstLoad);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.kamio_gallery_stream_pager_layout, container, false);
		
		
		// Get the ViewPager and set its PagerAdapter so that it can display items
		viewPager = (ViewPager) v.findViewById(R.id.galleryViewPager);
		viewPager.setAdapter(adapter);
		// The adapter doubles as the page change listener, so its onPageSelected override can send
		// analytics for each page shown.
		viewPager.setOnPageChangeListener(adapter);

		if (firstLoad) {
			viewPager.setCurrentItem(initialPosition);
			firstLoad = false;
		}
		
		// Asks the activity to rebuild its options menu now that the pager is in place; onResume
		// repeats this each time the fragment resumes.
		getActivity().invalidateOptionsMenu();
		
		
		((MainActivity) getActivity()).setActionBarTitle("Sharknado");

        return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		
		getActivity().invalidateOptionsMenu();

	}

	@Override
	public void takePictureButtonClicked() {
		// Forwards the press to the visible page when that page implements the same interface;
		// otherwise the press is ignored.
		CameraTabBarFragmentInterface activeFragment = getCTBFragment();
		if (activeFragment != null) {
			activeFragment.takePictureButtonClicked();
		}
	}
	
	@Override
	public void galleryButtonClicked() {
		CameraTabBarFragmentInterface activeFragment = getCTBFragment();
		if (activeFragment != null) {
			activeFragment.galleryButtonClicked();
		}
	}
	
	/**
	 * Returns null when the adapter is not built yet, no page is current, or the current page does
	 * not implement CameraTabBarFragmentInterface.
	 */
	protected CameraTabBarFragmentInterface getCTBFragment() {
		if (adapter != null) {
			Fragment currentFragment = adapter.getCurrentItem();
			if (currentFragment != null && currentFragment instanceof CameraTabBarFragmentInterface) {
				return (CameraTabBarFragmentInterface) currentFragment;
			}
		}
		return null;	
	}
	
	@Override
	public void didAuthenticate(int requestCode, Intent data) {
		// Delivers the authentication result only to the visible page, and only if that page
		// listens for it; other pages never receive it.
		if (adapter != null) {
			Fragment currentFragment = adapter.getCurrentItem();
			if (currentFragment != null && currentFragment instanceof OnFacebookAuthenticatedListener) {
				((OnFacebookAuthenticatedListener) currentFragment).didAuthenticate(requestCode, data);
			}
		}
	}

	private class GalleryStreamPagerAdapter extends FragmentStatePagerWithCurrentAdapter {

		public GalleryStreamPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Creates a new page for position i. Positions 0 to 2 are fixed, and later positions map
		 * to channels.get(i - otherGalleries()), so in the three-page style i = 4 opens channel 1.
		 */
		public Fragment getItemAtIndex(int i) {
			GalleryStreamFragment fragment = new GalleryStreamFragment();

			switch (i) {
				case 0:
					fragment.setGalleryType(GalleryStreamFragment.MY_GALLERY);
					fragment.subtitle = getString(R.string.at174);
					break;
				case 1: {
					if ( Configuration.HOME_STYLE == Configuration.HOME_STYLE_ENUM.SINGLEKAM_HOME_STYLE) {
						fragment.setGalleryType(GalleryStreamFragment.CHANNEL_GALLERY);
						RemoteChannel channel = channels.get(0);
						fragment.setChannel(channel);
						fragment.subtitle = channel.name;
					} else {
						fragment.setGalleryType(GalleryStreamFragment.MOST_LIKED_GALLERY);
						fragment.subtitle = getString(R.string.at1003);
					}
					break;
				}
				case 2: {
					if ( Configuration.HOME_STYLE == Configuration.HOME_STYLE_ENUM.SINGLEKAM_HOME_STYLE) {
						fragment.setGalleryType(GalleryStreamFragment.CHANNEL_GALLERY);
						RemoteChannel channel = channels.get(0);
						fragment.setChannel(channel);
						// Same channel as page 1, but with sortByLikes set and no subtitle.
						fragment.sortByLikes = true;
					} else {
						fragment.setGalleryType(GalleryStreamFragment.NEWEST_GALLERY);
						fragment.subtitle = getString(R.string.at1002);
					}
					break;
				}
				default:
					fragment.setGalleryType(GalleryStreamFragment.CHANNEL_GALLERY);
					RemoteChannel channel = channels.get(i - otherGalleries());
					fragment.setChannel(channel);
					fragment.subtitle = channel.name;
					break;
			}
			
			return fragment;
		}
		
		/**
		 * Example: with 4 channels the count is 4 + 3 = 7, or 4 + 2 = 6 in the single style.
		 */
		@Override
		public int getCount() {
			return channels.size() + otherGalleries();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same layout as getItemAtIndex: in the single style the labels for
			// positions 1 and 2 are swapped, and any position past 2 falls through to the channel
			// name.
			switch (position) {
				case 0:
					return getActivity().getString(R.string.at174);
				case 1:
					if ( Configuration.HOME_STYLE != Configuration.HOME_STYLE_ENUM.SINGLEKAM_HOME_STYLE) {
						return getActivity().getString(R.string.at1003);
					} else {
						return getActivity().getString(R.string.at1002);
					}
                case 2:
					if ( Configuration.HOME_STYLE != Configuration.HOME_STYLE_ENUM.SINGLEKAM_HOME_STYLE) {
						return getActivity().getString(R.string.at1002);
					} else {
						return getActivity().getString(R.string.at1003);
					}
			}

			RemoteChannel channel = channels.get(position - otherGalleries());
			
			return channel.name;
		}
		
		@Override
		public void onPageSelected(int position) {
			String pageName = null;
			Map<String, Object> oparams = new HashMap<String, Object>();
			// The single style has the newest photos on page 1 and the most liked on page 2.
			boolean single = Configuration.HOME_STYLE == Configuration.HOME_STYLE_ENUM.SINGLEKAM_HOME_STYLE;

			// In the single style, positions 1 and 2 become 3 - position, so position 1 is tracked
			// as case 2 (Newest Photos) and position 2 as case 1 (Most Liked); every other
			// position is used unchanged.
			switch (single && (position == 1 || position == 2) ? 3 - position : position) {
				case 0:
					pageName = "Sharknado | My Photos | My Photos";
					oparams.put("pageName", pageName);
					oparams.put("prop4", "My Photos");
					oparams.put("prop5", "My Photos");
					break;
				case 1:
					pageName = "Sharknado | Most Liked | Most Liked";
					oparams.put("pageName", pageName);
					oparams.put("prop4",  "Most Liked");
					oparams.put("prop5",  "Most Liked");
					break;
				case 2:
					pageName = "Sharknado | Newest Photos | Newest Photos";
					oparams.put("pageName", pageName);
					oparams.put("prop4", "Newest Photos");
					oparams.put("prop5", "Newest Photos");
					break;
				default:
					// A page past the fixed ones maps to its channel; in the single style,
					// position 3 gives channels.get(1). A null entry is tracked under the name
					// Unknown.
					RemoteChannel channel = channels.get(position - otherGalleries());

                    String channelName = "Unknown";
					if (channel != null) {
						channelName = channel.getAnalyticsName();
					}
					pageName = "Sharknado | "+ channelName+" Camera | Home";
					oparams.put("pageName", pageName);
					oparams.put("prop4",  channelName+" Camera");
					oparams.put("prop5",  channelName+" Camera");
					break;
			}
			
			if (pageName != null) {
				Analytics.trackState(getActivity(), pageName, oparams);
			}
			
			super.onPageSelected(position);
		}
	}
	
}
