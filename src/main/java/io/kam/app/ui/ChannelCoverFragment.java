/*
 * Shows one channel's cover image, name and description, with two actions. Tapping the cover opens
 * the gallery pager at this channel. The take-picture button either starts CameraActivity or opens
 * ChannelHomeFragment when no up-to-date local copy exists. The creating code must set channel,
 * channels and position before the view is built, since onCreateView reads channel without a null
 * check; all three are saved and restored across recreation. Both navigation actions use the
 * parent fragment's FragmentManager, so this fragment must be nested inside another fragment.
 */
package io.kam.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChannelCoverFragment extends Fragment implements CameraTabBarFragmentInterface {
    FadeInNetworkImageView channelCover;
    TextView channelName;
    TextView channelDescription;
    /**
     * The channel shown. The channels list and position give the list it belongs to and its index
     * there, and both are handed to the gallery pager.
     */
    RemoteChannel channel;
    ImageButton takePictureButton;
    ArrayList<RemoteChannel> channels;
    int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            channel = (RemoteChannel)savedInstanceState.getSerializable("channel");
            channels = (ArrayList<RemoteChannel>)savedInstanceState.getSerializable("channels");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamio_channel_cover_layout, container, false);

        channelCover = (FadeInNetworkImageView)v.findViewById(R.id.channel_cover);
        channelName = (TextView)v.findViewById(R.id.channel_name);
        channelDescription = (TextView)v.findViewById(R.id.channel_description);

        if(channel.is_hardcoded) {
            // A resource id above 0 means a full-size hardcoded cover exists; otherwise the
            // smaller hardcoded cover is shown.
            if(channel.hardcoded_full_cover_hd > 0) {
                channelCover.setImageUrl("file://channel_" + channel.id, MainActivity.getImageLoader(getActivity()));
                channelCover.setImageResource(channel.hardcoded_full_cover_hd);
            } else {
                channelCover.setImageUrl("file://channel_" + channel.id, MainActivity.getImageLoader(getActivity()));
                channelCover.setImageResource(channel.hardcoded_cover_hd);
            }
        } else {
            // Falls back to cover_hd when full_cover_hd is null or empty.
            String url = channel.full_cover_hd;
            if(url == null || url.length() == 0) {
                url = channel.cover_hd;
            }
            channelCover.setImageUrl("", MainActivity.getImageLoader(getActivity()));
            channelCover.setImageUrl(url, MainActivity.getImageLoader(getActivity()));
        }

        channelName.setText(channel.name);
        channelName.setTypeface(Configuration.getBoldTypeface(getActivity()));
        channelDescription.setText(channel.description);
        channelDescription.setTypeface(Configuration.getRegularTypeface(getActivity()));

        channelCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent's manager is used, so the pager replaces content_frame in the
                // container that holds the parent, not a child container of the parent.
                FragmentManager fragmentManager = getParentFragment().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                GalleryStreamPagerFragment fragment = new GalleryStreamPagerFragment();
                fragment.channels = channels;
                // Same offset as in CategoryStreamFragment; if otherGalleries() returned 1,
                // position 0 would open page 1.
                fragment.initialPosition = position + GalleryStreamPagerFragment.otherGalleries();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.commit();
                // Track event
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", channel.name);
                Analytics.track("Channel Clicked", params);
            }
        });

        takePictureButton = (ImageButton)v.findViewById(R.id.take_picture);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and the interface callback share a single code path.
                takePictureButtonClicked();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putSerializable("channel", channel);
        outState.putSerializable("channels", channels);
    }

    /**
     * Same navigation as CategoryStreamFragment.downloadChannel, but run through the parent
     * fragment's manager.
     */
    public void downloadChannel(Channel channel) {
        FragmentManager fragmentManager = getParentFragment().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ChannelHomeFragment fragment = new ChannelHomeFragment();
        fragment.channel = channel;
        fragment.title = channel.name;
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void takePictureButtonClicked() {
        Channel ch;
        // Hardcoded channels are resolved through Configuration by id; other channels come from
        // the stored Channel row whose remote_id matches.
        if(channel.is_hardcoded) {
            Log.i("COVER", "IS HARDCODED");
            ch = Configuration.getHardcodedChannelFromId(getActivity(), channel.id);
        } else {
            Log.i("COVER", "NOT HARDCODED");
            ch = new Select().from(Channel.class).where("remote_id = ?", channel.id).executeSingle();
        }
        // A missing local copy, or one with a lower local_version, leads to download. For example,
        // local_version 4 against version 5 downloads, while 5 against 5 opens the camera.
        if(ch == null || ch.local_version < channel.version) {
            // Download channel
            Log.i("COVER", "NULL OR NOT UP TO DATE " + ch);
            // ChannelHomeFragment takes a Channel, so the RemoteChannel is converted first.
            downloadChannel(Channel.fromRemoteChannel(channel));
        } else {
            Log.i("COVER", "NOT NULL AND UP TO DATE");
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            intent.putExtra("channel_id", channel.id);
            // The result returns to this fragment's onActivityResult with request code 16384.
            startActivityForResult(intent, 16384);
            Map<String, String> params = new HashMap<String, String>();
            // "gallery" here separates this event from the "home" source sent by
            // CategoryStreamFragment.
            params.put("source", "gallery");
            params.put("channel", channel.name);
            Analytics.track("Show Camera", params);
        }
    }

    /**
     * This screen has no gallery action; the empty method only satisfies
     * CameraTabBarFragmentInterface.
     */
    @Override
    public void galleryButtonClicked() {}
}
