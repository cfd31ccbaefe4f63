/*
 * Shows a channel's landing screen with its title and description, a progress bar for the channel
 * download, and a scatter of thumbnails. When a channel is set before the view is built,
 * onCreateView starts the DownloadManager service and registers two broadcast receivers. Progress
 * broadcasts resize and recolour the bar, and thumbnail broadcasts read a saved image and place it
 * at a random spot. When every object succeeds, the progress receiver calls
 * takePictureButtonClicked, which opens CameraActivity once, and only if the channel structure is
 * stored and the fragment is resumed. A failure sets retryActivated so that a tap on the root view
 * starts the download again, and onDestroy unregisters both receivers.
 */
package io.kam.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;
import io.kam.app.util.DownloadManager;
import io.kam.app.util.FadeInNetworkImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class ChannelHomeFragment extends Fragment implements CameraTabBarFragmentInterface {
    
    // Debug
    private static final String TAG = "CHANNEL HOME";
    
    // IO
    public Channel channel;
    /**
     * Outer bar container. Its child progressBarProgress is given a pixel width to show the
     * fraction done, and the whole bar is hidden when no channel is set.
     */
    FrameLayout progressBar;
    RelativeLayout progressBarProgress;
    TextView progressBarMessage;
    TextView channelTitle, channelDescription;
    RelativeLayout thumbnailContainer;
    /**
     * Both receivers stay null until registered from onCreateView and are set back to null in
     * onDestroy, so the null checks in the configure methods stop a second registration.
     */
    BroadcastReceiver receiver, thumbnailReceiver;
    public String title = null;
    Timer timer;
    /**
     * Filled in onCreate, which runs before onCreateView, so the receivers and the thumbnail
     * placement can size and place views in real pixels.
     */
    DisplayMetrics outMetrics;
    int timerCalls = 0;
    
    // State
    public boolean retryActivated = false;
    /**
     * Counts of thumbnails placed of each kind. Once a count reaches its table's length, further
     * thumbnails of that kind are dropped.
     */
    int large_index = 0;
    int small_index = 0;
    
    // To avoid the annoying double take picture
    boolean alreadyCalled = false;
    
    // Thumbnail positions
    static double large_tops[] = new double[] { 227, 357, 943, 98, 695 };
    /**
     * Row i of each large table describes one slot. A negative left such as -216 places that
     * thumbnail partly off the left edge.
     */
    static double large_lefts[] = new double[] { 135, 765, 373, 826, -216 };
    static double large_rotations[] = new double[] { -0.073, 0.170, 0.094, 0.100, 0.094 };
    /**
     * small_tops.length, which is 12, caps how many small thumbnails are added. Small thumbnails
     * get random margins rather than these coordinates.
     */
    static double small_tops[] = new double[] { 881.0,847.0,708.0,850.0,517.0,646.0,113.0,680.0,267.0,697.0,605.0,241.0 };
    static double small_lefts[] = new double[] { 8.0,648.0,576.0,172.0,116.0,401.0,435.0,135.0,392.0,19.0,609.0,535.0 };
    static double small_rotations[] = new double[] { -0.07,-0.07,0.10,0.07,-0.05,0.07,0.07,-0.08,0.40,0.60,-0.07,0.07 };

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the real metric dimensions of the screen
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The returned root becomes the fragment's
        // view and receives the retry tap.
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.kamio_channel_home_layout, container, false);
        
        // A tap restarts the download only after a failure has set retryActivated. The flag is
        // cleared on every tap, so further taps do nothing until the next failure.
        v.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(retryActivated && channel != null) {
                    // A width of 0 and green undo the full-width red failure state before the new
                    // download reports progress.
                    progressBarProgress.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
                    progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_green));                    
                    progressBarMessage.setText(getActivity().getString(R.string.at705));
                    downloadChannel(channel.id);
                }
                retryActivated = false;
            }
        });
        
        progressBar = (FrameLayout) v.findViewById(R.id.progress_bar);
        progressBarProgress = (RelativeLayout) v.findViewById(R.id.progress_bar_progress);
        progressBarMessage = (TextView) v.findViewById(R.id.progress_bar_message);
        thumbnailContainer = (RelativeLayout) v.findViewById(R.id.thumbnail_container);
        
        channelTitle = (TextView) v.findViewById(R.id.channel_title);
        channelDescription = (TextView) v.findViewById(R.id.channel_description);
        
        // The channel must be assigned before the view is created. Otherwise the bar is hidden and
        // no download or receiver is started.
        if(channel != null) {
            if(channel.title != null) channelTitle.setText(channel.title);
            if(channel.description != null) channelDescription.setText(channel.description);
            
            progressBarProgress.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
            progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_green));
            
            progressBarMessage.setText(getActivity().getString(R.string.at705));
            
            downloadChannel(channel.id);
            
            configureProgressReceiver();
            configureThumbnailReceiver();
        }
        else {
            progressBar.setVisibility(View.GONE);
        }
        
        // The cast requires the host activity to be MainActivity. A title set before the view is
        // created overrides the default.
        if(title == null) ((MainActivity)getActivity()).setActionBarTitle("Sharknado");
        else ((MainActivity)getActivity()).setActionBarTitle(title);
        
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    private void configureProgressReceiver() {
        if(receiver == null) {
            receiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts for other channels are ignored. The extras bundle is read without
                    // a null check, so every update broadcast is expected to carry extras.
                    if(intent.getExtras().getInt("channel_id") == channel.id) {
                        if(intent.getExtras().getBoolean("failed") == true) {
                            progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_red));
                            // On failure the bar is filled to the full screen width in red and the
                            // download stops reporting progress.
                            progressBarProgress.setLayoutParams(new FrameLayout.LayoutParams(((int)(1.0F * outMetrics.widthPixels)), FrameLayout.LayoutParams.MATCH_PARENT));
                            
                            // Set the message and progress
                            progressBarMessage.setText(getActivity().getString(R.string.at919));
                            
                            // retry kicked in
                            retryActivated = true;
                            
                            return;
                        }
                        
                        // Determine if the download is completed to 
                            // a) Change the color
                            // b) Trigger a new activity
                        
                        int objects_to_download = intent.getExtras().getInt("objects_to_download");
                        int objects_succeded = intent.getExtras().getInt("objects_succeded");
                        int objects_failed = intent.getExtras().getInt("objects_failed");
                        
                        // When objects_to_download is 0, nothing is updated, which also avoids
                        // dividing by zero below.
                        if(objects_to_download > 0) {
                            // Full success turns the bar blue and opens the camera. A finish with
                            // some failures turns it red and sets retryActivated, and anything
                            // else keeps the current colour.
                            if(objects_succeded == objects_to_download) {
                                progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_blue));
                                takePictureButtonClicked();        
                            }
                            else if(objects_succeded + objects_failed == objects_to_download) {
                                progressBarProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.progress_bar_red));
                                
                                // retry kicked in
                                retryActivated = true;
                            }
                            
                            // Counts both succeeded and failed objects as done. For example, 3
                            // succeeded and 1 failed out of 8 gives 0.5, a 540 px bar on a 1080 px
                            // wide screen.
                            double progress = ((double) (objects_succeded + objects_failed)) / (double) objects_to_download;
                            
                            progressBarProgress.setLayoutParams(new FrameLayout.LayoutParams(((int)(progress * outMetrics.widthPixels)), FrameLayout.LayoutParams.MATCH_PARENT));
                            
                            // Set the message and progress
                            progressBarMessage.setText(getActivity().getString(R.string.at814)+" "+objects_succeded+" "+getActivity().getString(R.string.at815)+" "+objects_to_download+" ("+objects_failed+" "+getActivity().getString(R.string.at816)+")");
                        }
                        
                    }                   
                }
            };
            
            // Only intents with this action and the default category reach the receiver.
            IntentFilter filter = new IntentFilter("io.kam.app.intent.CHANNEL_DOWNLOAD_UPDATE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            getActivity().registerReceiver(receiver, filter);
        }
    }
    
    private void configureThumbnailReceiver() {
        if(thumbnailReceiver == null) {            
            thumbnailReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The small-slot bound is checked here as well, so no file is opened once all
                    // 12 small slots are full.
                    if(small_index < small_tops.length && intent.getExtras().getInt("channel_id") == channel.id) {
                        String path = intent.getExtras().getString("path");
                        if(path != null) {
                            try {
                                // path is a file name in the app's private files directory. A
                                // missing file raises an IOException, which is printed and the
                                // thumbnail is skipped.
                                InputStream is = getActivity().openFileInput(path);
                                Bitmap bitmap = BitmapFactory.decodeStream(is);    
                                is.close();
                                // decodeStream returns null for data it cannot decode, and
                                // addThumbnail then adds nothing.
                                addThumbnail(bitmap, R.layout.kamio_channel_home_thumbnail_small_layout);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }                        
                        }
                    }
                }
            };
            
            IntentFilter filter = new IntentFilter("io.kam.app.intent.CHANNEL_THUMBNAIL_UPDATE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            getActivity().registerReceiver(thumbnailReceiver, filter);
        }
    }
    
    /**
     * Adds a small thumbnail from an already decoded bitmap. The bound check and the increment
     * keep small_index within 0..12.
     */
    private void addThumbnail(Bitmap bitmap, int layout_id) {
        if(small_index < small_tops.length && bitmap != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            FrameLayout layout = (FrameLayout) inflater.inflate(layout_id, thumbnailContainer, false);
            ImageView image = (ImageView) layout.findViewById(R.id.thumbnail_image);
            image.setImageBitmap(bitmap);
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            
            // Random placement within the screen
            params.leftMargin = (int) (Math.random() * outMetrics.widthPixels);
            // Both margins fall in [0, screen size), so a thumbnail may reach past the right or
            // bottom edge.
            params.topMargin = (int) (Math.random() * outMetrics.heightPixels);
            small_index++;
            thumbnailContainer.addView(layout, params);
        }
    }
    
    /**
     * Adds a large thumbnail that loads its image from a URL through the activity's shared image
     * loader. An empty or null URL adds nothing and uses no slot.
     */
    private void addThumbnail(String url, int layout_id) {
        if(large_index < large_tops.length && url != null && url.length() > 0) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            FrameLayout layout = (FrameLayout) inflater.inflate(layout_id, thumbnailContainer, false);
            FadeInNetworkImageView image = (FadeInNetworkImageView) layout.findViewById(R.id.thumbnail_image);
            image.setImageUrl(url, MainActivity.getImageLoader(getActivity()));
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            
            // Positions are given for a 640x960 reference screen
            int left = (int) (large_lefts[large_index] / 640.0 * outMetrics.widthPixels);
            int top = (int) (large_tops[large_index] / 960.0 * outMetrics.heightPixels);
            
            params.leftMargin = left;
            params.topMargin = top;
            
            // The index advances only after a view is actually added, so slots are used in order 0
            // to 4.
            large_index++;
            thumbnailContainer.addView(layout, params);
        }
    }
    
    @Override
    public void onDestroy() {
        // Receivers are unregistered from the activity that registered them. Setting them to null
        // lets a later onCreateView register fresh ones.
        if(receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        
        if(thumbnailReceiver != null) {
            getActivity().unregisterReceiver(thumbnailReceiver);
            thumbnailReceiver = null;
        }
        
        if(timer != null) timer.cancel();
        
        super.onDestroy();
    }
    
    /**
     * The service receives only the channel id. Progress and thumbnails come back through the
     * broadcasts handled above.
     */
    private void downloadChannel(int channel_id) {
        Intent downloadIntent = new Intent(getActivity(), DownloadManager.class);
        downloadIntent.putExtra("channel_id", channel_id);            
        getActivity().startService(downloadIntent);
        
        // Shown each time a download starts, including retries.
        Toast.makeText(getActivity(), getString(R.string.at705), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * A channel counts as stored if the configuration has a hardcoded entry for it or the database
     * has a Channel row whose remote_id matches. Requires channel to be non-null.
     */
    boolean isStructureDownloaded() {
        boolean downloaded = false;
        
        Channel dchannel = Configuration.getHardcodedChannelFromId(getActivity(), channel.id);
        if(dchannel == null) dchannel = new Select().from(Channel.class).where("remote_id = ?", channel.id).executeSingle();
        
        if(dchannel != null) downloaded = true;
        return downloaded;
    }
    
    @Override
    public void takePictureButtonClicked() {
    	
        // If the structure is not stored yet, only the download toast is shown and the camera is
        // not opened.
        if(!isStructureDownloaded()) {
            Toast.makeText(getActivity(), getString(R.string.at705), Toast.LENGTH_SHORT).show();
        }
        else if(!alreadyCalled && isResumed()) {
            alreadyCalled = true;
            
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            intent.putExtra("channel_id", channel.id);
            startActivityForResult(intent, 16384);
            
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // popBackStack is asynchronous. The pop runs after this method returns and removes the
            // top back-stack entry, while the committed transaction carries no operations.
            manager.popBackStack();
            transaction.commit();
            
            // Records which screen and channel opened the camera.
            Map<String, String> params = new HashMap<String, String>();
            params.put("source", "channel_home");
            params.put("channel", channel.name);
            Analytics.track("Show Camera", params);
        }
    }
    
    /**
     * Part of CameraTabBarFragmentInterface. This screen takes no action for the gallery button.
     */
    @Override
    public void galleryButtonClicked() {
    }
}
