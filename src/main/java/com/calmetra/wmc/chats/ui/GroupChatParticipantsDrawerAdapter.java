/*
 * A list adapter for group chat participants. Each row shows a name and a rounded photo. When a
 * participant matches a stored contact, the row shows that contact's display name and photo;
 * otherwise both are derived from the participant's URI. Tapping a row opens native contact
 * details when a contact id can be resolved, and otherwise opens an add-or-edit screen for the
 * participant's URI. setParticipants swaps in a new list and redraws, and row views are recycled
 * through a ParticipantHolder stored as the view tag.
 */
package com.calmetra.wmc.chats.ui;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.object.GroupChatParticipantContact;
import com.calmetra.wmc.components.RoundedImageView;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that displays the group chat participants inside the drawer.
 */
public class GroupChatParticipantsDrawerAdapter extends BaseAdapter {

    /**
     * Starts as an empty list so getCount returns 0 before setParticipants is called.
     * setParticipants stores the caller's list reference as is, and a null list would make
     * getCount throw.
     */
    private List<GroupChatParticipantContact> mGroupChatParticipants;
    private Fragment mFragment;
    private LayoutInflater mInflater;

    /**
     * Constructor
     *
     * @param fragment The {@link Fragment}
     */
    public GroupChatParticipantsDrawerAdapter(Fragment fragment) {
        initialize(fragment);
    }

    /**
     * Initialize
     *
     * @param fragment        The {@link Fragment}
     */
    private void initialize(Fragment fragment) {
        mFragment = fragment;
        mInflater = LayoutInflater.from(fragment.getActivity());
        mGroupChatParticipants = new ArrayList<GroupChatParticipantContact>();
    }

    /**
     * Set participants
     *
     * @param participants List of participants
     */
    public void setParticipants(List<GroupChatParticipantContact> participants) {
        mGroupChatParticipants = participants;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGroupChatParticipants.size();
    }

    @Override
    public Object getItem(int position) {
        // Indexes a fresh array copy of the list; a position outside 0..size-1 throws
        // ArrayIndexOutOfBoundsException.
        return mGroupChatParticipants.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupChatParticipantContact entry = (GroupChatParticipantContact) getItem(position);

        ParticipantHolder holder;
        // Reuses a recycled view only if it carries a holder; otherwise a new row is inflated and
        // tagged.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.group_participants_drawer_item, parent, false);

            holder = new ParticipantHolder();
            holder.participantPhoto = (RoundedImageView) convertView.findViewById(R.id
                    .iv_participant_photo);
            holder.participantName = (TextView) convertView.findViewById(R.id.tv_participant_name);
            holder.participantContactLayout = (RelativeLayout) convertView.findViewById(R.id
                    .rl_participant_contact);
            convertView.setTag(holder);
        } else {
            holder = (ParticipantHolder) convertView.getTag();
        }

        // The listener is replaced on every bind so a recycled row opens the entry it currently
        // shows.
        holder.participantContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks "no contact". When the participant has no attached contact, a lookup by
                // the username of its URI is tried before falling back to the add-or-edit screen.
                long idContact = -1L;
                if (entry.getContact() != null) {
                    idContact = entry.getContact().getId();
                } else {
                    Contact c = ChatManager.getInstanceInternal().getContactInfo(entry
                            .getGcParticipant().getUri().getUsername());
                    if (c != null) {
                        idContact = c.getId();
                    }
                }

                if (idContact != -1) {
                    mFragment.startActivity(IntentCreator.openNativeContactDetails(idContact));
                } else {
                    mFragment.startActivity(IntentCreator.addOrEditContact(entry.getGcParticipant().
                            getUri()));
                }
            }
        });

        // URI
        URI uri;
        // The URI used to load the photo is the contact's first number, else its display name,
        // else the participant's own URI.
        if (entry.getContact() != null) {
            if (entry.getContact().getNumbers().size() > 0) {
                uri = new URI(entry.getContact().getNumbers().get(0).getValue());
            } else {
                uri = new URI(entry.getContact().getDisplayName());
            }
        } else {
            uri = entry.getGcParticipant().getUri();
        }

        // Display name/URI
        long idContact = -1;
        // Without a contact, idContact stays -1 and the name is derived from the URI.
        // loadContactPhoto then receives -1 together with that URI.
        if (entry.getContact() == null) {
            holder.participantName.setText(ContactUtils.getUriContactName(uri));
        } else {
            idContact = entry.getContact().getId();
            holder.participantName.setText(entry.getContact().getDisplayName());
        }

        // Enable round corners
        holder.participantPhoto.setRoundedEnabled(true);

        // Avatar
        ContactUtils.loadContactPhoto(mFragment.getActivity(), idContact, holder
                .participantPhoto, uri);

        return convertView;
    }

    /**
     * Class responsible for having altogether all the views associated with a
     * participant in group.
     */
    class ParticipantHolder {
        RoundedImageView participantPhoto;
        TextView participantName;
        RelativeLayout participantContactLayout;
    }
}
