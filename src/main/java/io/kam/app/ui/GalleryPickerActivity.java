/*
 * Shows a picker screen where the user chooses which gallery to open, then hands the choice back
 * to the calling activity as a result Intent and finishes. Three fixed buttons return the me,
 * friends or public gallery code under the gallery_type extra. The list below them is filled by
 * PickerAdapter from Configuration.getRemoteChannels, and a tapped row returns PICKER_CHANNEL plus
 * that channel's id under channel_id. Every path calls setResult(RESULT_OK, ...) before finish(),
 * so the caller reads the choice in its onActivityResult. Analytics tracking runs between onStart
 * and onStop.
 */
package io.kam.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryPickerActivity extends FragmentActivity {

    /**
     * Built once in onCreate; the item click listener reads rows back through it, so a clicked
     * position maps to the same list the rows were drawn from.
     */
    PickerAdapter adapter;
    ListView channelList;
    ImageButton meGalleryButton;
    ImageButton friendsGalleryButton;
    ImageButton publicGalleryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start crittercism monitoring
        Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        setContentView(R.layout.kamio_gallery_picker_layout);

        getActionBar().setDisplayUseLogoEnabled(true);

        meGalleryButton = (ImageButton) findViewById(R.id.me_gallery_picker);
        meGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button builds a fresh result Intent holding only gallery_type; the int
                // codes are defined by GalleryStreamFragment, which the caller compares against.
                Intent data = new Intent();
                data.putExtra("gallery_type", GalleryStreamFragment.PICKER_ME);
                // setResult precedes finish() so this Intent is what the caller's onActivityResult
                // receives.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        friendsGalleryButton = (ImageButton) findViewById(R.id.friends_gallery_picker);
        friendsGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("gallery_type", GalleryStreamFragment.PICKER_FRIENDS);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        publicGalleryButton = (ImageButton) findViewById(R.id.public_gallery_picker);
        publicGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("gallery_type", GalleryStreamFragment.PICKER_PUBLIC);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // The layout id here only satisfies the ArrayAdapter constructor; getView inflates the row
        // layout itself, and the count and items come from PickerAdapter's own list.
        adapter = new PickerAdapter(this, R.layout.kamio_gallery_picker_item_layout);
        channelList = (ListView) findViewById(R.id.channel_gallery_list);
        channelList.setAdapter(adapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                RemoteChannel channelAtPosition = adapter.getItem(position);

                Intent data = new Intent();
                // A null item falls back to the same code as the public button (PICKER_PUBLIC), so the
                // caller always gets a gallery_type.
                if (channelAtPosition != null) {
                    data.putExtra("gallery_type", GalleryStreamFragment.PICKER_CHANNEL);
                    data.putExtra("channel_id", channelAtPosition.id);
                } else {
                    data.putExtra("gallery_type", GalleryStreamFragment.PICKER_PUBLIC);
                }
                setResult(RESULT_OK, data);
                finish();

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with Analytics.stop in onStop, so tracking covers only the time the screen is
        // visible.
        Analytics.start(this, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stop(this);
    }

    /**
     * Serves rows from its own channels list instead of ArrayAdapter's internal list, which is why
     * getItem and getCount are overridden; the list is read once when the adapter is created and
     * is not refreshed afterwards.
     */
    public class PickerAdapter extends ArrayAdapter<RemoteChannel> {

        /**
         * Field initialisers run before the constructor body, so the null check below sees this
         * value and swaps in an empty list, letting getCount return 0 when no remote channels are
         * configured.
         */
        List<RemoteChannel> channels = Configuration.getRemoteChannels(GalleryPickerActivity.this);

        public PickerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            if (channels == null) {
                channels = new ArrayList<RemoteChannel>();
            }
        }

        @Override
        public RemoteChannel getItem(int position) {
            return channels.get(position);
        }

        @Override
        public int getCount() {
            return channels.size(); 
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnView;
            // Reuses a recycled row when one is given; otherwise a new row is inflated without a
            // parent.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                returnView = inflater.inflate(R.layout.kamio_gallery_picker_item_layout, null);    
            } else {
                returnView = convertView;
            }

            RemoteChannel channel = getItem(position);
            FadeInNetworkImageView thumbnail = (FadeInNetworkImageView) returnView.findViewById(R.id.gallery_picker_channel_thumbnail_image);
            if (channel.is_hardcoded) {
                thumbnail.setImageUrl("file://channel_"+channel.id, MainActivity.getImageLoader(GalleryPickerActivity.this));
                thumbnail.setImageResource(channel.hardcoded_cover_hd);
            }
            else {
                // The URL is reset first, so when thumbnail_hd and cover_hd are both null or
                // empty, a recycled row keeps the empty URL instead of the previous channel's;
                // otherwise thumbnail_hd takes priority over cover_hd.
                thumbnail.setImageUrl("", MainActivity.getImageLoader(GalleryPickerActivity.this));
                if (channel.thumbnail_hd != null && channel.thumbnail_hd.length()>0) {
                    thumbnail.setImageUrl(channel.thumbnail_hd, MainActivity.getImageLoader(GalleryPickerActivity.this));
                } else if (channel.cover_hd != null && channel.cover_hd.length()>0) {
                    thumbnail.setImageUrl(channel.cover_hd, MainActivity.getImageLoader(GalleryPickerActivity.this));
                }
            }
            
            TextView title = (TextView) returnView.findViewById(R.id.gallery_picker_channel_title);
            // A null name clears the title so a recycled row does not keep the previous channel's
            // text.
            if (channel.name != null) {
                title.setText(channel.name);
            } else {
                title.setText("");
            }

            return returnView;
        }
    }

}
