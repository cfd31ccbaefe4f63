package io.kam.app.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Friend;
import io.kam.app.ui.MainActivity;
import io.kam.app.util.ConnectionUtility;
import io.kam.app.util.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Shows a friend's Facebook photos in a three-column grid. Tapping one downloads it, keeps it in
 * pickedBitmap, and finishes the activity with RESULT_OK plus the friend's "id" and
 * "display_name".
 */
public class FacebookFriendsGalleryFragment extends Fragment implements PullToRefreshAttacher.OnRefreshListener {
	
	private static final String TAG = "FacebookFriendsGallery";
	FriendPhotosAdapter adapter;
	GridView photoGrid;
	TextView facebookPickerMessage;
	PullToRefreshAttacher pullToRefreshAttacher;
	List<GraphObject> photos = new ArrayList<GraphObject>();
	/**
	 * Static so it can still be read through getPickedBitmap() after this activity finishes. Each
	 * successful pick overwrites the last one.
	 */
	private static Bitmap pickedBitmap;
	DisplayMetrics outMetrics;
	int sideSize;
	Friend user;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept, with its user and photos, when the activity is recreated.
		setRetainInstance(true);
		// The adapter's constructor calls update(false), which only starts a fetch if user is
		// already set at that point.
		adapter = new FriendPhotosAdapter(getActivity(),R.layout.kamio_facebook_friends_gallery_cell_layout);
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		// Integer division gives three square cells per row; a 1080 px wide screen gives 360 px
		// cells.
		sideSize = outMetrics.widthPixels / 3;
	}
	
	public static Bitmap getPickedBitmap() {
		return pickedBitmap;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.kamio_facebook_friends_gallery_layout, container, false);
	
		photoGrid = (GridView)rootView.findViewById(R.id.facebook_photo_grid); 
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(
			new AdapterView.OnItemClickListener(){
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					Log.i(TAG,"PHOTO CLICKED");
					// Grid positions index straight into photos, because the adapter's count and
					// views both come from this list.
					final GraphObject photo = photos.get(position);
					if (photo != null) {
						Log.i(TAG,"URL: " + photo.getProperty("source").toString());
						final ProgressDialog dialog = new ProgressDialog(getActivity());
						dialog.setMessage(getString(R.string.at705));
						dialog.setCancelable(false);
						dialog.show();
						ImageRequest request =
								new ImageRequest(photo.getProperty("source").toString(),
									new Response.Listener<Bitmap>() {
										@Override
										public void onResponse(Bitmap response) {
											pickedBitmap = response;
											dialog.dismiss();
											Intent intent = new Intent();
											intent.putExtra("id",user.id);
											intent.putExtra("display_name", ConnectionUtility.getDisplayName(user));
											getActivity().setResult(Activity.RESULT_OK, intent);
											getActivity().finish();
											
										}
								}, 640, 640, Bitmap.Config.ARGB_8888,
									new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											Toast.makeText(getActivity(), getString(R.string.at145), Toast.LENGTH_SHORT).show();
											dialog.dismiss();
										}
								}) {
										@Override
										public Request.Priority getPriority() {
											// Jumps ahead of queued thumbnail loads so the pick
											// doesn't wait behind them.
											return Request.Priority.IMMEDIATE;
										}
								};
							// The fragment is the tag so that cancelAll(this) in onPause drops
							// this download.
							request.setTag(FacebookFriendsGalleryFragment.this);
							MainActivity.getRequestQueue(getActivity()).add(request);
					}
				}
			}
		);
		facebookPickerMessage = (TextView)rootView.findViewById(R.id.facebook_photo_picker_message);
		// The empty message shows only when nothing is loaded and no page fetch is pending.
		if ((adapter.request == null) && (adapter.getCount() == 0)) 
			facebookPickerMessage.setVisibility(View.VISIBLE);
		
		pullToRefreshAttacher = ((FriendsPickerActivity)getActivity()).getPullToRefreshAttacher();
		pullToRefreshAttacher.setRefreshableView(photoGrid, this);
		
			// A fetch may have started in onCreate before this view existed, so the spinner is
			// turned on here to match.
			if (adapter.request != null)
				pullToRefreshAttacher.setRefreshing(true);
				
		return rootView;
	}
	
	@Override
	public void onPause() {
		MainActivity.getRequestQueue(getActivity()).cancelAll(this);
		super.onPause();
	}
	
	@Override
	public void onRefreshStarted(View view) {
		adapter.update(false);
	}
	
	@Override
	public void onDestroy() {
		// Nulled so that a page callback arriving later skips the attacher.
		if (pullToRefreshAttacher != null)
			pullToRefreshAttacher.setRefreshing(false);
		pullToRefreshAttacher = null;
		super.onDestroy();
	}
	
	/* SIMPLE ADAPTERS */
	private class FriendPhotosAdapter extends ArrayAdapter<GraphObject> {
		
		/**
		 * Non-null while a page fetch is in flight; update() starts nothing new until it is
		 * cleared. nextRequest is the Graph paging request for the following page, or null when
		 * there is none.
		 */
		com.facebook.Request request;
    	com.facebook.Request nextRequest = null;
    	
		public FriendPhotosAdapter(Context context,  
				int textViewResourceId) {
			super(context,textViewResourceId);
			update(false);
		}
		
		@Override
    	public int getCount() {
			// Counts the fragment's photos list, not the ArrayAdapter's own storage, which is
			// never filled.
			return photos.size();
    	}
		      
        @Override
        public View getView(int position, View row, ViewGroup parent) {
        	View returnView;
        	
        	if (row == null) {
        		LayoutInflater inflater = LayoutInflater.from(getContext());
	        	returnView = inflater.inflate(R.layout.kamio_facebook_friends_gallery_cell_layout, null);
	        	// Sizes are set only on freshly inflated cells; recycled cells keep theirs.
	        	AbsListView.LayoutParams params = new AbsListView.LayoutParams(sideSize,sideSize);
				returnView.setLayoutParams(params);
	        } else {
	        	returnView = row;
	        }

        	FadeInNetworkImageView thumbView = (FadeInNetworkImageView)returnView.findViewById(R.id.facebook_photo_thumbnail);
            thumbView.setImageUrl(photos.get(position).getProperty("picture").toString(),MainActivity.getImageLoader(getActivity()));
            // Load the next page shortly before the end of the grid is reached
            if ( position == (getCount() - 9))
            	update(true);
            return returnView;
        } 
        
        public void update(final boolean append) {
        	
        	if (request == null && user != null && !(append && nextRequest == null)) {
        		// Appending reuses the stored next-page request; otherwise the first page of the
        		// user's photos is requested.
        		if ((append == true) && (nextRequest != null)) {
        			request = nextRequest;
        		} else {
        			String url = user.id + "/photos";
        			Log.i(TAG,"USER: " + user.id);
        			request = com.facebook.Request.newGraphPathRequest(Session.getActiveSession(), 
        				url, null);
        			Bundle requestData = new Bundle();
       				// 30 photos per page, so with 30 loaded the next page is requested at position
       				// 21.
       				requestData.putInt("limit", 30);	
      				request.setParameters(requestData);
        		}
    			 request.setCallback(new com.facebook.Request.Callback(){

					@Override
					public void onCompleted(com.facebook.Response response) {
						if (response.getError() == null) {
							GraphObject graph = response.getGraphObject();
							if (append) {
								photos.addAll(graph.getPropertyAsList("data", GraphObject.class));
							} else {
								photos = graph.getPropertyAsList("data", GraphObject.class);
							} 
							// Null after the last page.
							nextRequest = response.getRequestForPagedResults(com.facebook.Response.PagingDirection.NEXT);
							if (photos != null) {
								Log.i(TAG,"PHOTOS: " + photos.size());
							} else {
								Log.i(TAG,"NO GRAPH PHOTOS");
							}
							notifyDataSetChanged();
						} else {
							Log.i(TAG,response.getError().toString());
						}
						// Cleared on both success and error so the next update() can run.
						request = null;
						if (getCount() == 0)
							facebookPickerMessage.setVisibility(View.VISIBLE);
						else
							facebookPickerMessage.setVisibility(View.INVISIBLE);
						if (pullToRefreshAttacher != null)
							pullToRefreshAttacher.setRefreshing(false);
					}
        			 
        		 });
        			request.executeAsync();
        			if (pullToRefreshAttacher != null)
        				pullToRefreshAttacher.setRefreshing(true);
        	} else {
        		// No new fetch was started, either because one is running or because user is null,
        		// so the spinner is stopped.
        		if (pullToRefreshAttacher != null)
        			pullToRefreshAttacher.setRefreshing(false);
        	}
        }
	}
	
}
