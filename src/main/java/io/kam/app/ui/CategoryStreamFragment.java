/*
 * Shows a vertical list of categories, each row holding a horizontal strip of its channels, and
 * lets the user open a channel's gallery or its camera. Categories come first from saved instance
 * state, then from a JSON copy in shared preferences, and are refreshed over the network by
 * CategoryAdapter.update(). Each successful reply replaces the shared categories list, redraws the
 * list and rewrites the cached copy. The host activity must be MainActivity, which supplies the
 * pull-to-refresh helper, request queue and image loader. Picking a channel in the camera dialog
 * either starts CameraActivity or, when no up-to-date local copy exists, opens ChannelHomeFragment
 * for it.
 */
package io.kam.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;
import io.kam.app.model.RemoteCategory;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.FadeInNetworkImageView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class CategoryStreamFragment extends Fragment
        implements PullToRefreshAttacher.OnRefreshListener, CameraTabBarFragmentInterface,
            KamListDialogFragment.OnKamClickedListener {
    /**
     * Read directly by CategoryAdapter's count and rows. It is replaced as a whole, never edited
     * in place, so the adapter must be told with notifyDataSetChanged after each replacement.
     */
    ArrayList<RemoteCategory> categories = new ArrayList<RemoteCategory>();
    CategoryAdapter adapter;
    /**
     * Owned by MainActivity and taken in onCreateView; the request callbacks and onDestroyView use
     * it to stop the spinner.
     */
    PullToRefreshAttacher pullToRefreshHelper;
    /**
     * When true and the user is authenticated, update() adds the preview mode and the author id to
     * the request; it is kept across recreation through the saved state.
     */
    public boolean preview_mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            categories = (ArrayList<RemoteCategory>)savedInstanceState.getSerializable("categories");
            preview_mode = savedInstanceState.getBoolean("preview_mode");
        }
        // The restored list is null when the bundle lacks it. The cached JSON is then tried, and
        // loadCategories leaves the field as it is if nothing was cached.
        if(categories == null || categories.size() == 0) {
            loadCategories();
        }
        // The adapter reads the categories field rather than a copy, so it sees whatever list the
        // steps above left there.
        adapter = new CategoryAdapter(getActivity(), R.layout.kamio_categories_cell_layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamio_categories_layout, container, false);
        ListView categories_list = (ListView)v.findViewById(R.id.categories_list);
        categories_list.setAdapter(adapter);

        // Pull to refresh
        MainActivity mainActivity = (MainActivity)getActivity();
        // The spinner is turned on here and turned off in update()'s success or error callback,
        // or when the view is destroyed.
        this.pullToRefreshHelper = mainActivity.getPullToRefreshHelper();
        // Registers this list so that a pull gesture calls onRefreshStarted on this fragment.
        pullToRefreshHelper.setRefreshableView(categories_list, this);
        pullToRefreshHelper.setRefreshing(true);

        // Each new view fetches fresh categories, even when restored or cached ones are already
        // showing.
        adapter.update();

        return v;
    }

    @Override
    public void onDestroyView() {
        // A reply must not reach a fragment that has left; the next view sends the request again.
        MainActivity.getRequestQueue(getActivity()).cancelAll(this);
        // A cancelled request never runs its callbacks, so the field would stay set and the guard
        // in update() would block every later fetch; clearing it lets the next view fetch again.
        adapter.request = null;
        pullToRefreshHelper.setRefreshComplete();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list goes into the bundle as a Serializable and is cast back to
        // ArrayList<RemoteCategory> in onCreate.
        outState.putSerializable("categories", categories);
        outState.putBoolean("preview_mode", preview_mode);
    }

    /**
     * Stores the raw JSON array text from the last reply that parsed; loadCategories reads the
     * same preferences file and key back.
     */
    protected void saveCategories(String categoriesString) {
        SharedPreferences preferences = getActivity().getSharedPreferences("kPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("categories", categoriesString);
        // commit writes synchronously on the calling thread, which is the main thread when called
        // from the Volley reply.
        editor.commit();
    }

    protected void loadCategories() {
        Gson gson = new Gson();
        SharedPreferences preferences = getActivity().getSharedPreferences("kPreferences", Context.MODE_PRIVATE);
        String categoriesString = preferences.getString("categories", null);
        if(categoriesString != null) {
            // The anonymous TypeToken subclass carries the generic element type that Gson needs to
            // build RemoteCategory objects rather than plain maps.
            categories = gson.fromJson(categoriesString, new TypeToken<ArrayList<RemoteCategory>>(){}.getType());
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Goes through update()'s guard, so pulling while a fetch is pending starts no second
        // request.
        adapter.update();
    }

    @Override
    public void takePictureButtonClicked() {
        KamListDialogFragment dialog = new KamListDialogFragment();
        // The dialog reports the chosen channel back through OnKamClicked on this fragment.
        dialog.setOnKamClickedListener(this);
        dialog.show(getFragmentManager(), "CHANNEL_STREAM");
        // Track event
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", "home");
        Analytics.track("Pick Camera", params);
    }

    @Override
    public void galleryButtonClicked() {}

    /**
     * A null choice does nothing. A non-hardcoded channel counts as installed only if a stored
     * Channel row has a remote_id equal to its id.
     */
    @Override
    public void OnKamClicked(Channel channel) {
        if(channel != null) {
            Channel ch;
            if(channel.is_hardcoded) {
                ch = channel;
            } else {
                ch = new Select().from(Channel.class).where("remote_id = ?", channel.id).executeSingle();
            }
            // A missing row, or an older local copy, goes to download. For example, local_version
            // 2 against version 3 downloads, while 3 against 3 opens the camera.
            if(ch == null || ch.local_version < channel.version) {
                // Download channel
                this.downloadChannel(channel);
            } else {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("channel_id", channel.id);
                // The camera's result returns to this fragment's onActivityResult with request
                // code 16384.
                startActivityForResult(intent, 16384);
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "home");
                params.put("channel", channel.name);
                Analytics.track("Show Camera", params);
            }
        }
    }

    /**
     * Replaces the main content_frame with ChannelHomeFragment for this channel, adding a
     * back-stack entry so Back returns to the category list.
     */
    public void downloadChannel(Channel channel) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ChannelHomeFragment fragment = new ChannelHomeFragment();
        fragment.channel = channel;
        fragment.title = channel.name;
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Bypasses ArrayAdapter's own item storage: count and items come from the outer categories
     * field, so items added to the adapter itself would not show.
     */
    private class CategoryAdapter extends ArrayAdapter<RemoteCategory> {
        /**
         * Non-null while a fetch is in flight, and acts as the guard against parallel fetches.
         * Both callbacks and onDestroyView clear it.
         */
        JsonObjectRequest request;

        public CategoryAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public RemoteCategory getItem(int position) {
            return categories.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnView = convertView;
            // Recycled rows are reused as they are; only a missing view is inflated.
            if(returnView == null) {
                returnView = LayoutInflater.from(getContext()).inflate(R.layout.kamio_categories_cell_layout, null);
            }
            RemoteCategory category = getItem(position);

            TextView category_title = (TextView)returnView.findViewById(R.id.category_title);
            category_title.setText(category.name);

            HListView channels_list = (HListView)returnView.findViewById(R.id.channels_list);
            // A fresh ChannelAdapter is built on every bind, so a recycled row shows the category
            // now at this position and not the one it held before.
            final ChannelAdapter channel_adapter = new ChannelAdapter(getActivity(), R.layout.kamio_categories_channel_cell_layout, category);
            channels_list.setAdapter(channel_adapter);
            channels_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RemoteChannel channel = channel_adapter.getItem(position);

                    ArrayList<RemoteChannel> channels = channel_adapter.category.channels;
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    GalleryStreamPagerFragment fragment = new GalleryStreamPagerFragment();
                    fragment.channels = channels;
                    // The offset comes from GalleryStreamPagerFragment.otherGalleries(). If that
                    // returned 1, tapping the third channel (position 2) would set initialPosition
                    // to 3.
                    fragment.initialPosition = position + GalleryStreamPagerFragment.otherGalleries();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                    // Track event
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("name", channel.name);
                    Analytics.track("Channel Clicked", params);
                }
            });

            return returnView;
        }

        public void update() {
            // Skips the call entirely while a request is pending, so repeated pulls or view
            // recreations do not stack requests.
            if(request == null) {
                Locale locale = Locale.getDefault();
                String endpoint = "https://categories-api.example/api/categories.json?apptoken=YOUR_APP_TOKEN";
                // The device locale picks the content; for Locale en_US the URL gains
                // "&country=US&language=en".
                endpoint += "&country=" + locale.getCountry();
                endpoint += "&language=" + locale.getLanguage();
                if(AuthenticationTask.isAuthenticated() && preview_mode) {
                    endpoint += "&mode=preview";
                    endpoint += "&author_facebook_id=" + AuthenticationTask.facebookUserId;
                }
                // Volley delivers both callbacks on the main thread, so they may update the
                // adapter and the spinner directly.
                request = new JsonObjectRequest(Request.Method.GET, endpoint, (JSONObject) null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        try {
                            // Only the "categories" array is used. A missing key throws
                            // JSONException and a mismatched shape throws JsonSyntaxException; in
                            // either case the current list and the cache stay as they were.
                            String categoriesString = response.getJSONArray("categories").toString();
                            categories = gson.fromJson(categoriesString, new TypeToken<ArrayList<RemoteCategory>>(){}.getType());
                            notifyDataSetChanged();
                            // Save categories in preferences
                            saveCategories(categoriesString);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both a good parse and a parse failure, so a bad reply still
                        // ends the spinner and allows the next fetch.
                        request = null;
                        pullToRefreshHelper.setRefreshComplete();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the old list stays on screen; only the guard and the
                        // spinner are reset.
                        request = null;
                        pullToRefreshHelper.setRefreshComplete();
                    }
                });
                // The fragment is the tag, so onDestroyView's cancelAll(this) finds this request.
                request.setTag(CategoryStreamFragment.this);
                MainActivity.getRequestQueue(getActivity()).add(request);
            }
        }
    }

    /**
     * Like CategoryAdapter, serves items straight from its category's channels list rather than
     * from ArrayAdapter's storage.
     */
    private class ChannelAdapter extends ArrayAdapter<RemoteChannel> {
        RemoteCategory category;

        public ChannelAdapter(Context context, int resource, RemoteCategory category) {
            super(context, resource);
            this.category = category;
        }

        @Override
        public int getCount() {
            return category.channels.size();
        }

        @Override
        public RemoteChannel getItem(int position) {
            return category.channels.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnView = convertView;

            if(returnView == null) {
                returnView = LayoutInflater.from(getContext()).inflate(R.layout.kamio_categories_channel_cell_layout, null);
            }

            // The modulo keeps the index inside the list; with 5 channels, position 7 would map to
            // index 2.
            RemoteChannel channel = category.channels.get(position % category.channels.size());

            TextView channel_name = (TextView)returnView.findViewById(R.id.channel_name);
            channel_name.setText(channel.name);

            TextView channel_photo_count = (TextView)returnView.findViewById(R.id.channel_photo_count);
            // One string resource is used for a count of exactly 1 and the other for every other
            // count, including 0.
            if(channel.count == 1) {
                channel_photo_count.setText(channel.count + " " + getString(R.string.at920));
            } else {
                channel_photo_count.setText(channel.count + " " + getString(R.string.at921));
            }

            FadeInNetworkImageView coverImage = (FadeInNetworkImageView)returnView.findViewById(R.id.channel_thumbnail);
            if(channel.is_hardcoded) {
                coverImage.setImageUrl("file://channel_" + channel.id, MainActivity.getImageLoader(getActivity()));
                coverImage.setImageResource(channel.hardcoded_cover_hd);
            } else {
                coverImage.setImageUrl("", MainActivity.getImageLoader(getActivity()));
                coverImage.setImageUrl(channel.cover_hd, MainActivity.getImageLoader(getActivity()));
            }

            return returnView;
        }
    }
}
