package com.calmetra.wmc.blacklist.ui;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.recent.RecentEntryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter to display blocked contacts list.
 */
public class BlackListAdapter extends BaseAdapter {

    private List<RecentEntry> mBlockedContacts;
    private FragmentActivity mActivity;
    private BlackListFragment mBlackListFragment;
    private boolean mIsInEditMode;
    private List<URI> mSelectedContacts;
    private LayoutInflater mInflater;

    /**
     * Creates a new instance of BlackListAdapter
     * 
     * @param activity
     *            The activity where this adapter is being used
     */
    public BlackListAdapter(FragmentActivity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mBlockedContacts = new ArrayList<RecentEntry>();
        // Selection is a copy-on-write list, so code iterating the list returned by
        // getSelectedContacts does not fail if a toggle happens meanwhile.
        mSelectedContacts = new CopyOnWriteArrayList<URI>();
    }

    /**
     * Create a list of RecentEntries for the given list of blocked contacts.
     */
    public static List<RecentEntry> createRecents(List<Entry> blockedContacts, Activity activity,
            String name) {
        // Entries the builder returns as null are dropped, so the result can be shorter than the
        // input.
        List<RecentEntry> blockedList = new ArrayList<RecentEntry>();
        for (Entry contact : blockedContacts) {
            RecentEntry recent = RecentEntryBuilder.createRecentEntry(contact, activity, name);
            if (recent != null) {
                blockedList.add(recent);
            }
        }
        return blockedList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentEntry item = (RecentEntry) getItem(position);
        if (item != null) {
            return item.getView(convertView, mInflater, parent, mActivity, mBlackListFragment, this);
        } else {
            // The placeholder is only used if the list holds a null element.
            return new ViewStub(mActivity);
        }
    }

    /**
     * Set if the adapter is in edit mode
     * 
     * @param editMode
     *            TRUE if is in edit mode otherwise FALSE
     */
    public void setEditMode(boolean editMode) {
        mIsInEditMode = editMode;
    }

    /**
     * Tell if the adapter is in edit mode
     * 
     * @return TRUE if the adapter is in edit mode otherwise FALSE
     */
    public boolean isInEditMode() {
        return mIsInEditMode;
    }

    /**
     * Clear selected contacts
     */
    public void clearSelectedContacts() {
        mSelectedContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Remove all contacts from blacklist.
     */
    public void removeAllContacts() {
        mBlockedContacts.clear();
        mSelectedContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the entries of the given contacts
     * 
     * @param blockedContacts
     *            Contacts whose entries are removed
     */
    public void removeContacts(List<URI> blockedContacts) {
        for (URI blocked : blockedContacts) {
            removeContactsForUri(blocked);
        }
    }

    /**
     * Removes every entry with this peer. Neither this nor removeContacts notifies observers or
     * clears the selection, so callers must do both.
     */
    private void removeContactsForUri(URI blocked) {
        Iterator<RecentEntry> iterator = mBlockedContacts.iterator();
        while (iterator.hasNext()) {
            RecentEntry item = iterator.next();
            if (item.getPeer() != null && item.getPeer().equals(blocked)) {
                iterator.remove();
            }
        }
    }

    /**
     * Gets the selected contacts
     * 
     * @return List with the selected contacts
     */
    public List<URI> getSelectedContacts() {
        // Returns the live list, so changes by callers affect this adapter.
        return mSelectedContacts;
    }

    /**
     * Returns list of all blocked contacts.
     */
    public List<RecentEntry> getBlockedContacts() {
        return mBlockedContacts;
    }

    /**
     * Set this contact as selected, or unselects it case it's already selected.
     * 
     * @param selectedContact
     */
    public void toggleSelectedContact(URI selectedContact) {
        // remove() returns false when the URI is absent, so each call either drops the URI or
        // appends it once.
        if (!mSelectedContacts.remove(selectedContact)) {
            mSelectedContacts.add(selectedContact);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBlockedContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mBlockedContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after removals and are not stable.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return RecentEntry.RECENT_ENTRY_TYPE.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        RecentEntry item = (RecentEntry) getItem(position);
        if (item != null) {
            return item.getViewType();
        }
        // -1 is the framework's ignore type, so such views are not recycled.
        return -1;
    }

    /**
     * Sets blocked list.
     */
    public void setEntries(List<RecentEntry> blockedList) {
        // The given list is kept by reference and later removals modify it.
        mBlockedContacts = blockedList;
        checkDistinctConversationsWithSameContact();
        notifyDataSetChanged();
    }

    /**
     * Flags entries whose contact has several numbers and appears more than once. Example: entries
     * 0, 2 and 5 share contact 7. Entry 0 is marked distinct. Entry 2 then marks 0 and 2 as not
     * distinct. Entry 5 marks 2 and 5. All three end up not distinct. Entries with no contact info
     * or one number keep their earlier flag.
     */
    private void checkDistinctConversationsWithSameContact() {

        SparseIntArray distinctContacts = new SparseIntArray();
        for (int i = 0; i < mBlockedContacts.size(); i++) {
            RecentEntry contact = mBlockedContacts.get(i);
            if (contact.getPeer() != null) {
                Contact contactInfo = ChatManager.getInstanceInternal().getContactInfo(contact.getPeer().getUsername());
                if (contactInfo == null || contactInfo.getNumbersCount() <= 1) {
                    continue;
                }
                // The id is narrowed to int to key the SparseIntArray.
                int contactId = (int) contactInfo.getId();
                int index = distinctContacts.get(contactId, -1);
                if (index != -1) {
                    mBlockedContacts.get(index).setIsContactDistinct(false);
                    contact.setIsContactDistinct(false);
                    distinctContacts.put(contactId, i);
                } else {
                    contact.setIsContactDistinct(true);
                    distinctContacts.put(contactId, i);
                }
            }
        }
    }

    /**
     * Sets the fragment this adapter is associated
     */
    public void setBlackListFragment(BlackListFragment blackListFragment) {
        mBlackListFragment = blackListFragment;
    }

}
