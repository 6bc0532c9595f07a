/*
 * Backs a participant list that shows two groups in one scroll: the editable participants first,
 * then the fixed starting participants after them. setParticipants drops anyone already in the
 * starting group so no contact appears twice, and both setters refresh the list. getView resolves
 * each row's contact through getItem, loads its photo and marks blocked contacts with an icon.
 * Only rows from the editable group get a remove button, whose tap hands the contact id to the
 * Handler given at construction.
 */
package com.calmetra.wmc.contacts.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsParticipantsAdapter extends BaseAdapter 
{
	private Fragment fragment;
	private List<Contact> startingParticipants;
	private List<Contact> participants;
	private LayoutInflater inflater;
	private Handler handler;

	class ViewHolder
	{

		RoundedImageView photo;
		TextView nameView;
		ImageView removeButton;
		RelativeLayout contactRow;

	}

	public ContactsParticipantsAdapter(Fragment fragment, Handler handler) 
	{
		super();
		this.handler = handler;
		initialize(fragment);
	}

	/**
	 * Initializes the receiver
	 * 
	 * @param fragment
	 *            The fragment that hosts the list
	 */
	private void initialize(Fragment fragment)
	{
		this.fragment = fragment;
		inflater = LayoutInflater.from(fragment.getActivity());
		startingParticipants = new ArrayList<Contact>();
		participants = new ArrayList<Contact>();
	}

	/**
	 * Sets the starting participants
	 * 
	 * @param startingParticipants
	 *            The starting participants
	 */
	public void setStartingParticipants(List<Contact> startingParticipants)
	{
		this.startingParticipants = startingParticipants;
		notifyDataSetChanged();
	}

	/**
	 * Sets the participants list
	 * 
	 * @param participants
	 *            The participants
	 */
	public void setParticipants(List<Contact> participants)
	{
		// Loops over a copy so entries can be removed from the caller's list mid-loop; that
		// caller's list is changed and kept, and matching follows Contact equality through
		// contains.
		List<Contact> auxList = new ArrayList<Contact>(participants);
		for (Contact c : auxList)
		{
			if (startingParticipants.contains(c))
			{
				participants.remove(c);
			}
		}
		this.participants = participants;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() 
	{
		return (startingParticipants.size() + participants.size());
	}

	@Override
	public Object getItem(int position) 
	{
		// Positions past the editable group map into the starting group; with 2 participants and 3
		// starting ones, position 3 gives starting index 1.
		if (position>participants.size()-1)
			return startingParticipants.toArray()[position-participants.size()];
		else 
			return participants.toArray()[position];
	}

	@Override
	public long getItemId(int position) 
	{
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		View newView = convertView;
		ViewHolder holder = null;
		final Contact contact = (Contact) getItem(position);

		// A recycled view without a holder tag is inflated anew, so the cast below always finds a
		// ViewHolder.
		if (newView == null || newView.getTag() == null)
		{
			newView = inflater.inflate(R.layout.participants_drawer_item, parent, false);
			holder = new ViewHolder();

			holder.photo = (RoundedImageView) newView.findViewById(R.id.iv_participant_photo);
			holder.nameView = (TextView) newView.findViewById(R.id.tv_participant_name);
			holder.removeButton = (ImageView) newView.findViewById(R.id.iv_remove_participant);
			holder.contactRow = (RelativeLayout) newView.findViewById(R.id.rl_participant_contact);

			newView.setTag(holder);
		} 
		else
			holder = (ViewHolder) newView.getTag();
		
		// Set on every bind because a recycled row may now show a different contact.
		newView.setOnClickListener(new View.OnClickListener() 
        {          
            @Override
            public void onClick(View v) 
            {
            	// An id other than -1 opens the device's contact details; otherwise the first
            	// number, if any, is offered for adding or editing as a contact.
            	if (contact.getId()!=-1)
            		fragment.startActivity(IntentUtils.openNativeContactDetails(contact.getId()));
            	else if (contact.getNumbersCount()>0)
            	{
            		URI contactUri = contact.getNumbers().get(0).toUri();
    				if (contactUri != null)
    					fragment.startActivity(IntentUtils.addOrEditContact(contactUri));
            	}	
            }
        });

		// The photo URI comes from the first number, else from the display name; an unparsable
		// name leaves it null.
		URI contactUri = null;
		if (contact.getNumbers() != null && contact.getNumbers().size() > 0)
			contactUri = COMLibApp.comLibInstance().uri().builder(contact.getNumbers().get(0).getValue()).build();
		else
		{
			try {  
				contactUri = COMLibApp.comLibInstance().uri().builder(contact.getDisplayName()).build();
			}
			catch(IllegalArgumentException ig) {
				// The display name is not a valid URI; the photo is loaded without one
			}
	    	  
		}

		holder.photo.setRoundedEnabled(true);
		ContactUtils.loadContactPhoto(fragment.getActivity(), contact.getId(), holder.photo, contactUri);

		if (BlacklistManager.getInstance().isBlocked(contact))
		{
			// The leading space keeps the name apart from the blocked icon set as the start
			// drawable; the else branch clears that icon on recycled rows.
			String contactName = " " + contact.getDisplayName();
			holder.nameView.setText(contactName);
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(WmcApplication.getAttributeId(R.attr.actionBarImageBlockedContact), 0, 0, 0);
		}
		else
		{
			holder.nameView.setText(contact.getDisplayName());
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// Same boundary as getItem, so starting participants get no remove button.
		if(position>participants.size()-1) {
			holder.removeButton.setVisibility(View.GONE);
		}	
		else {
			holder.removeButton.setVisibility(View.VISIBLE);
			holder.removeButton.setOnClickListener(new View.OnClickListener() 
			{          
				@Override
				public void onClick(View v) 
				{
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putLong(null, contact.getId());
					msg.setData(bundle);
					// Calling handleMessage directly runs the handler synchronously on the click's
					// thread, not through its message queue.
					handler.handleMessage(msg);
				}
			});
		}

		return newView;
	}
}
