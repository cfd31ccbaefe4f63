package io.kam.app.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Friend;
import io.kam.app.ui.AuthenticationActivity;
import io.kam.app.ui.MainActivity;
import io.kam.app.ui.OnFacebookAuthenticatedListener;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists friends stored in the local database, filters them by name prefix as the user types, and
 * passes the tapped friend to listener. If not authenticated, it first asks the user to log in to
 * Facebook.
 */
public class FriendPickerFragment extends Fragment implements OnFacebookAuthenticatedListener {

	public static final String TAG = "FriendPicker";
	public static final int FRIEND_TAG_LOGIN_REQUEST = 0x1001;
	
	public interface FriendPickerListener {
		public void onFriendPicked(Friend picked);
	}

	public FriendPickerListener listener;
	FacebookFriendsAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new FacebookFriendsAdapter(getActivity().getBaseContext(),
				R.layout.kamio_facebook_friend_picker_cell_layout);
		// The hosting activity must be an AuthenticationActivity; any other host makes this cast
		// throw.
		AuthenticationActivity authenticationActivity = (AuthenticationActivity) getActivity();
		authenticationActivity.setOnFacebookAuthenticatedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.kamio_facebook_friend_picker_layout, container, false);
		ListView friendsListView = (ListView)rootView.findViewById(R.id.friendsListView); 
		friendsListView.setAdapter(adapter);
		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) { 
				// Taps are ignored while no listener is set.
				if (listener != null) {
					hideKeyboard();
					// getItem reads the filtered list, so the position matches the row that is
					// shown.
					listener.onFriendPicked(adapter.getItem(position));
				}
			}
		});
		EditText friendSearchText = (EditText)rootView.findViewById(R.id.friendSearchText);
		
       
        friendSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) { }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
                adapter.filter(arg0.toString());      
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) { }
        });
        
        // Runs on every view creation, so the login prompt can appear again after the view is
        // recreated.
        checkAuthentication();
        
		return rootView;	
	}
	
	private void checkAuthentication() {
		if (AuthenticationTask.isAuthenticated() == false) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		                // The stored session is cleared before a new login starts.
		                AuthenticationTask.clearSession(getActivity());
		            	AuthenticationTask.startAuthenticationProcess(getActivity(),FRIEND_TAG_LOGIN_REQUEST);
		            	Map<String, String> attributes = new HashMap<String, String>();
						attributes.put("source", "friendpicker");
						Analytics.track("Auth to Facebook",attributes);
		                break;

		            case DialogInterface.BUTTON_NEGATIVE:
		            	getActivity().setResult(Activity.RESULT_CANCELED);
		            	getActivity().finish();
		                break;
		            }
		        }
		    };

		    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		    alertBuilder.setMessage(getString(R.string.at155)).setPositiveButton(getString(R.string.at154), dialogClickListener)
		        .setNegativeButton(getString(R.string.at100), dialogClickListener).show();
		}
	}
	
	private void hideKeyboard() { 
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE); 
		if (getActivity().getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0); 
	}

	@Override
	public void didAuthenticate(int requestCode, Intent data) {
		Log.i(TAG,"REFRESH ADAPTER");
		// Reloads from the database after login. This drops any active filter even though the
		// search box keeps its text.
		adapter.refresh(true);
	}
	
	/* SIMPLE ADAPTERS */
	private class FacebookFriendsAdapter extends ArrayAdapter<Friend> {

		List<Friend> friendsList;
		List<Friend> filteredFriendsList;
		
		public FacebookFriendsAdapter(Context context,   
				int textViewResourceId) {
			super(context, textViewResourceId);
			// No notify here because nothing is displayed yet.
			refresh(false);
		}
		
		public void refresh(boolean notify) {
			friendsList = new Select().all().from(Friend.class).orderBy("first_name ASC, last_name ASC, full_name ASC").execute();
			if (friendsList == null)
				friendsList = new ArrayList<Friend>();
			// With no filter, both fields point at the same list.
			filteredFriendsList = friendsList;
			if (notify) 
				notifyDataSetChanged();
		}
		
		@Override
		public Friend getItem(int position) {
			return filteredFriendsList.get(position);
		}
		
		@Override
        public View getView(int position, View row, ViewGroup parent) {
			View returnView;
        	if (row == null) {
        		LayoutInflater inflater = LayoutInflater.from(getContext());
	        	returnView = inflater.inflate(R.layout.kamio_facebook_friend_picker_cell_layout, null);
	        } else {
	        	returnView = row;
	        }
			
			Friend friend = getItem(position);
			FadeInNetworkImageView thumbView = (FadeInNetworkImageView)returnView.findViewById(R.id.friend_picture);
			thumbView.setImageUrl(friend.thumbnail(), MainActivity.getImageLoader(getActivity()));
			TextView nameView = (TextView)returnView.findViewById(R.id.friend_name);
			nameView.setText(friend.name());
			
			return returnView;
        }

		@Override
		public int getCount() {
			return filteredFriendsList.size();
		}
		
		public void filter(String query) {
			// A null or empty query shows every friend.
			if (query != null && query.length() != 0) {
				List<Friend> friends = new ArrayList<Friend>();
				for(Friend friend : friendsList) {
					if (friend.full_name != null) {
						// Case-insensitive prefix match on each space-separated word, so "le"
						// matches "Ann Lee". The break keeps a friend from being added twice.
						String[] names = friend.full_name.split(" ");
						if (names != null) {
							for(String name : names) {
								if ((name != null) && (name.toLowerCase().startsWith(query.toLowerCase()))){
									friends.add(friend);
									break;
								}
							}
						}
					} else {
						// First and last name are checked only when full_name is null.
						if ((friend.first_name != null) && (friend.first_name.toLowerCase().startsWith(query.toLowerCase()))) {
							friends.add(friend);
						} else if ((friend.last_name != null) && (friend.last_name.toLowerCase().startsWith(query.toLowerCase()))) {
							friends.add(friend);
						}
					}
				}
				Log.i("PICKER","FRIENDS: " + friends.size());
				filteredFriendsList = friends;
			} else {
				filteredFriendsList = friendsList;
			}
			notifyDataSetChanged();
		}
	}
}
