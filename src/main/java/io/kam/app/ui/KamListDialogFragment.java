/*
 * Builds a titled list dialog of channels. It combines those stored in the local database, read
 * through ActiveAndroid and ordered by name, with the hardcoded channels from Configuration, using
 * Configuration.mergeChannels. Tapping a row passes the channel at that index to the
 * OnKamClickedListener set through setOnKamClickedListener. The listener is not saved, so a
 * recreated dialog ignores taps until one is set again.
 */
package io.kam.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Channel;
import io.kam.app.util.Configuration;

import java.util.ArrayList;
import java.util.List;

public class KamListDialogFragment extends DialogFragment {
	
	public interface OnKamClickedListener {
		public void OnKamClicked(Channel kam);
	}
	
	OnKamClickedListener listener;
	
	public void setOnKamClickedListener(OnKamClickedListener l) {
		listener = l;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    builder.setTitle(R.string.at805);
	    
	    List <Channel> localChannels = new Select().from(Channel.class).orderBy("name ASC").execute();
		
		// A null query result becomes an empty list so mergeChannels always receives a list.
		if (localChannels == null) {
			localChannels = new ArrayList<Channel>();
		}
		
		localChannels = Configuration.mergeChannels(localChannels, Configuration.getHardcodedChannels(getActivity()));
		
		// A final copy is needed because the anonymous click listener captures it and
		// localChannels is reassigned above.
		final List<Channel> channels = localChannels;
		
		ChannelListAdapter adapter = new ChannelListAdapter(getActivity(), R.layout.kam_picker_adapter_layout, channels);
		
		
	    
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   if (listener != null) {
	            		   // which indexes the same list the adapter draws from, so the tapped row
	            		   // and the reported channel match.
	            		   listener.OnKamClicked(channels.get(which));
	            	   }
	           }
	    });
	    
	    return builder.create();
	}
	
	public class ChannelListAdapter extends ArrayAdapter<Channel> {
		
		private final List<Channel> localChannels;
		
		public ChannelListAdapter(Context context, int resource, List<Channel> kams) {
			// The list is kept in localChannels rather than handed to ArrayAdapter, so getItem and
			// getCount are overridden to read it.
			super(context, resource);
			localChannels = kams;
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View answer = convertView;
	        if (answer == null) {
	            final LayoutInflater inflater =
	                    LayoutInflater.from(getContext());
	            answer = inflater.inflate(R.layout.kam_picker_adapter_layout, parent, false);
	        }

	        final ImageView icon = (ImageView) answer.findViewById(R.id.kam_icon);
	        final TextView text = (TextView) answer.findViewById(R.id.kam_text);
	        
	        final Channel kam = localChannels.get(position);
	        
	        text.setText(kam.name);
	        
	        // Every row's icon comes from the channel's hardcoded_thumbnail_hd resource, whether
	        // the channel came from the database or the hardcoded set.
	        icon.setImageResource(kam.hardcoded_thumbnail_hd);
	        

	        return answer;
	    }
	    
	    public Channel getItem(int position) {
	    	return localChannels.get(position);
	    }
	    
	    public int getCount() {
	    	return localChannels.size();
	    }
	}
}
