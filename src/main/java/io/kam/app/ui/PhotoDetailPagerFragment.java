/*
 * Shows a list of photos as swipeable pages, one PhotoDetailFragment per photo, all sharing one
 * RemoteChannel. The photos and channel come in through the setters before the view is built, and
 * are written to and read back from the saved-state Bundle so a recreated fragment rebuilds the
 * same pages. An inner adapter creates each page on demand from the shared photos list. Camera and
 * gallery button presses arriving through CameraTabBarFragmentInterface are passed on to the page
 * the adapter reports as current, when that page also implements the interface.
 */
package io.kam.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Photo;
import io.kam.app.model.RemoteChannel;

import java.util.ArrayList;

public class PhotoDetailPagerFragment extends Fragment implements CameraTabBarFragmentInterface {

    public static final String TAG = "PHOTO";
    public String title = null;
    /**
     * Read on every getCount and getItemAtIndex call, so it must be set before the pager asks for
     * pages.
     */
    ArrayList<Photo> photos = new ArrayList<Photo>();
    RemoteChannel channel;
    int initialPosition = 0;
    ViewPager viewPager;

    PhotoDetailPagerAdapter adapter;
    boolean firstLoad = true;

    public void setChannel(final RemoteChannel _channel) {
        channel = _channel;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change what the pager sees.
     */
    public void setPhotos(final ArrayList<Photo> _photos) {
        this.photos = _photos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored values replace whatever the setters put in before the fragment was
            // recreated.
            photos = (ArrayList<Photo>) savedInstanceState.getSerializable("photos");
            initialPosition = savedInstanceState.getInt("initialPosition");
            firstLoad = savedInstanceState.getBoolean("firstLoad");
            channel = (RemoteChannel) savedInstanceState.getSerializable("channel");
        }
        // Built in onCreate so it outlives view recreation; the child fragment manager nests the
        // page fragments inside this fragment.
        adapter = new PhotoDetailPagerAdapter( this.getChildFragmentManager() );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable( "photos", photos );
        outState.putInt( "initialPosition", initialPosition );
        outState.putBoolean( "firstLoad", firstLoad );
        outState.putSerializable( "channel", channel );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamio_photodetail_pager_layout, container, false);

        viewPager = (ViewPager)v.findViewById(R.id.photoViewPager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(adapter);

        // The jump to initialPosition happens once; firstLoad is saved with the state, so rebuilt
        // views and restored fragments skip it.
        if (firstLoad) {
            viewPager.setCurrentItem(initialPosition);
            firstLoad = false;
        }

        this.setHasOptionsMenu(true);

        if (title == null) {
            ((MainActivity)getActivity()).setActionBarTitle("Sharknado");
        } else {
            ((MainActivity)getActivity()).setActionBarTitle(title);
        }
        return v;
    }

    @Override
    public void takePictureButtonClicked() {
        CameraTabBarFragmentInterface fragment = getCTBFragment();
        if (fragment != null) { fragment.takePictureButtonClicked(); }
    }

    @Override
    public void galleryButtonClicked() {
        CameraTabBarFragmentInterface fragment = getCTBFragment();
        if (fragment != null) { fragment.galleryButtonClicked(); }
    }

    /**
     * Returns null when there is no adapter, no current page, or a page without the interface, so
     * the button handlers skip the forward.
     */
    protected CameraTabBarFragmentInterface getCTBFragment() {
        if (adapter != null) {
            Fragment fragment = adapter.getCurrentItem();
            if (fragment != null && fragment instanceof CameraTabBarFragmentInterface) {
                return (CameraTabBarFragmentInterface)fragment;
            }
        }

        return null;
    }

    private class PhotoDetailPagerAdapter extends FragmentStatePagerWithCurrentAdapter {

        public PhotoDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Fragment getItemAtIndex(int position) {
            Log.i(TAG, "ITEM AT INDEX: " + position);
            // Builds a fresh page on each call; with 5 photos, valid positions are 0 to 4.
            PhotoDetailFragment fragment = new PhotoDetailFragment();
            fragment.setChannel(channel);
            fragment.setPhoto(photos.get(position));
            return fragment;
        }
    }

}
