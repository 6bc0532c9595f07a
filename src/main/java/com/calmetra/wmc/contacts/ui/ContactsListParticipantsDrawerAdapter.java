/*
 * Feeds a drawer list with two groups of contacts: participants added by the user, shown first
 * with a remove control, followed by the starting participants, shown without one. setParticipants
 * drops any contact already among the starting participants before storing the list. Positions
 * below the added-list size map to added participants, and the rest are offset into the starting
 * list. Clicking a row opens the contact's details or an add-contact screen, and the remove
 * control passes the contact id to the handler given at construction.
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

import com.ixvoza.messaging.R;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.components.RoundedImageView;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactsListParticipantsDrawerAdapter extends BaseAdapter {
    private List<Contact> mStartingParticipantsContacts;
    private List<Contact> mParticipantsContacts;
    private LayoutInflater mInflater;
    private Fragment mFragment;
    private Handler mRemoveHandler;

    /**
     * @param fragment      Fragment that contains the drawer list.
     * @param removeHandler Handler notified when a participant is removed.
     */
    public ContactsListParticipantsDrawerAdapter(Fragment fragment, Handler removeHandler) {
        this.mRemoveHandler = removeHandler;
        initialize(fragment);
    }

    /**
     * Initialize element variables
     */
    private void initialize(Fragment fragment) {
        mFragment = fragment;
        mInflater = LayoutInflater.from(mFragment.getActivity());

        mStartingParticipantsContacts = new ArrayList<>();
        mParticipantsContacts = new ArrayList<>();
    }

    /**
     * Stores the given list itself rather than a copy. setParticipants filters against whatever
     * this holds at the time it runs, so setting the starting participants first is what keeps
     * them out of the added list.
     */
    public void setStartingParticipants(List<Contact> participants) {
        this.mStartingParticipantsContacts = participants;
        notifyDataSetChanged();
    }

    /**
     * Updates the list of contacts.
     *
     * @param participants List of contacts to be added as participant.
     */
    public void setParticipants(List<Contact> participants) {
        // Removes matches from the caller's own list in place, so the list passed in must support
        // Iterator.remove. Matching relies on how Contact defines equality.
        Iterator<Contact> iterator = participants.iterator();
        while (iterator.hasNext()) {
            if (mStartingParticipantsContacts.contains(iterator.next())) {
                iterator.remove();
            }
        }

        this.mParticipantsContacts = participants;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStartingParticipantsContacts.size() + mParticipantsContacts.size();
    }

    @Override
    public Object getItem(int position) {

        // Example: with 2 added and 3 starting participants, positions 0 and 1 return added
        // contacts, and position 4 returns starting index 4 - 2 = 2.
        if (position > mParticipantsContacts.size() - 1)
            return mStartingParticipantsContacts.toArray()[position - mParticipantsContacts.size()];

        return mParticipantsContacts.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Contact entry = (Contact) getItem(position);
        ParticipantHolder holder;

        // A recycled view without a holder tag is inflated fresh, just like a missing view.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.participants_drawer_item, parent, false);
            holder = new ParticipantHolder();

            holder.participantPhoto = (RoundedImageView) convertView.findViewById(R.id.iv_participant_photo);
            holder.participantName = (TextView) convertView.findViewById(R.id.tv_participant_name);
            holder.participantRemoveImageView = (ImageView) convertView.findViewById(R.id.iv_remove_participant);
            holder.participantContactLayout = (RelativeLayout) convertView.findViewById(R.id.rl_participant_contact);
            convertView.setTag(holder);
        } else {
            holder = (ParticipantHolder) convertView.getTag();
        }

        // The click listener is replaced on every bind because a recycled row would otherwise
        // still open the contact it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For an entry with id -1, the first number, if present and convertible to a URI,
                // prefills an add-or-edit contact screen; otherwise the click does nothing.
                if (entry.getId() != -1) { // -1 - Entry is not a contact
                    mFragment.startActivity(IntentCreator.openNativeContactDetails(entry.getId()));
                } else {
                    if (entry.getNumbersCount() > 0) {
                        URI number = entry.getNumbers().get(0).toUri();
                        if (number != null) {
                            mFragment.startActivity(IntentCreator.addOrEditContact(number));
                        }
                    }
                }
            }
        });

        // The photo lookup key comes from the first number, or else from the display name. A name
        // that the URI constructor rejects leaves uri null, and the photo is then loaded by id
        // alone.
        URI uri = null;
        if (entry.getNumbers().size() > 0) {
            uri = new URI(entry.getNumbers().get(0).getValue());
        } else {
            try {
                uri = new URI(entry.getDisplayName());
            } catch (IllegalArgumentException ignore) {
                // If given parameters is not formatted means that is not a valid URI
            }
        }
        holder.participantPhoto.setRoundedEnabled(true);
        ContactUtils.loadContactPhoto(mFragment.getActivity(), entry.getId(), holder.participantPhoto, uri);

        holder.participantName.setText(entry.getDisplayName());

        // Uses the same boundary as getItem: positions at or beyond the added count are starting
        // participants, so their remove icon is hidden.
        if (position > mParticipantsContacts.size() - 1) { // Starting participants will not be removable
            holder.participantRemoveImageView.setVisibility(View.GONE);
        } else {
            holder.participantRemoveImageView.setVisibility(View.VISIBLE);
            holder.participantRemoveImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler is invoked directly on the click thread instead of having the
                    // message posted. The id is stored under a null key, so the receiver must read
                    // it back with a null key.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putLong(null, entry.getId());
                    msg.setData(data);
                    mRemoveHandler.handleMessage(msg);
                }
            });
        }

        return convertView;
    }

    /**
     * Class that holds the attributes of Participant view.
     */
    class ParticipantHolder {
        RoundedImageView participantPhoto;
        TextView participantName;
        ImageView participantRemoveImageView;
        RelativeLayout participantContactLayout;
    }
}
