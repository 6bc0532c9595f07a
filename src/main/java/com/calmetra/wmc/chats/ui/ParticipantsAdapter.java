package com.calmetra.wmc.chats.ui;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.balloon.ParticipantSortItem;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the participants list. Tapping a row opens the participant's native contact, or the
 * add-contact page when no contact is found.
 */
public class ParticipantsAdapter extends BaseAdapter
{

    /**
     * Chat Participants
     */
    private List<ParticipantSortItem> participants;

    /**
     * Fragment Context.
     */
    private Fragment fragment;

    /**
     * Layout Inflater.
     */
    private LayoutInflater inflater;

    /***
     * ParticipantsAdapter constructor.
     * @param fragment The fragment in which the adapter is being used.
     */
    public ParticipantsAdapter(Fragment fragment)
    {
        initialize(fragment);
    }

    /***
     * Initialize the group chat participants adapter.
     * @param fragment The fragment in which the adapter is being used.
     */
    private void initialize(Fragment fragment)
    {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.participants = new ArrayList<ParticipantSortItem>();
    }

    /**
     * Update the list of group chat participants.
     * @param participants List of participants.
     */
    public void setParticipants(List<ParticipantSortItem> participants)
    {
        // The list is stored as given, not copied. A null list makes getCount throw.
        this.participants = participants;
        notifyDataSetChanged();
    }

    /**
     * Get the number of participants in this group chat.
     *
     * @return The number of participants.
     */
    @Override
    public int getCount()
    {
        return this.participants.size();
    }

    /**
     * Get a participant on a specific position on the list.
     *
     * @return The participant item.
     */
    @Override
    public Object getItem(int pos)
    {
        // toArray copies the whole list on every call, yet the result equals
        // participants.get(pos). A position out of range throws.
        return this.participants.toArray()[pos];
    }

    /**
     * Get the item id.
     *
     * @return The position of the item.
     */
    @Override
    public long getItemId(int pos)
    {
        // The position is used as the id, so ids change whenever the list does.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        final ParticipantSortItem item = (ParticipantSortItem) getItem(position);

        ParticipantViewHolder holder;

        // Only views that carry a holder tag are reused; any other view is inflated again.
        if (convertView == null || convertView.getTag() == null)
        {
            convertView = inflater.inflate(R.layout.group_participants_drawer_item, parent, false);
            holder = new ParticipantViewHolder();
            holder.photo = (RoundedImageView) convertView.findViewById(R.id.iv_participant_photo);
            holder.name = (TextView) convertView.findViewById(R.id.tv_participant_name);
            holder.contactRow = (RelativeLayout) convertView.findViewById(R.id.rl_participant_contact);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ParticipantViewHolder) convertView.getTag();
        }

        // Click listener
        holder.contactRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // -1 means no contact. It first tries the item's contact, then a lookup by the
                // participant URI's username.
                long contactId = -1;
                // Try to open contact in native address book
                if (item.getContact() != null)
                {
                    contactId = item.getContact().getId();
                }
                else
                {
                    Contact contact = ChatManager.getInstanceInternal().getContactInfo(item.getGcParticipant().getUri().getUsername());
                    if (contact != null)
                    {
                        contactId = contact.getId();
                    }
                }

                // If contactId == -1, open "add contact" page, otherwise open the existing contact
                if (contactId != -1)
                {
                    fragment.startActivity(IntentUtils.openNativeContactDetails(contactId));
                }
                else
                {
                    fragment.startActivity(IntentUtils.addOrEditContact(item.getGcParticipant().getUri()));
                }
            }
        });

        // Find the participant URI
        URI participantURI;
        if (item.getContact() != null)
        {
            // A contact's URI is built from its first phone number. Without numbers, its display
            // name is used instead.
            participantURI = (item.getContact().getNumbers().size() > 0 ? COMLibApp.uri().builder(item.getContact().getNumbers().get(0).getValue()) : COMLibApp.uri().builder(item.getContact().getDisplayName())).build();
        }
        else
        {
            participantURI = item.getGcParticipant().getUri();
        }

        // Stays -1 for participants without a contact, in which case the photo is loaded with the
        // URI alone.
        long contactId = -1;
        // Fill the contact information
        if (item.getContact() == null)
        {
            holder.name.setText(ContactUtils.getUriContactName(participantURI));
        }
        else
        {
            contactId = item.getContact().getId();
            holder.name.setText(item.getContact().getDisplayName());
        }
        holder.photo.setRoundedEnabled(true);
        // Load the participant photo
        ContactUtils.loadContactPhoto(fragment.getActivity(), contactId, holder.photo, participantURI);

        return convertView;
    }

    /**
     * This class is used as view holder for each chat participant item.
     */
    class ParticipantViewHolder
    {
        RoundedImageView photo;
        TextView name;
        RelativeLayout contactRow;
    }

}
