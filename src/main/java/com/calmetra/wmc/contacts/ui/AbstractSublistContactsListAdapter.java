package com.calmetra.wmc.contacts.ui;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.entities.ContactListContact;
import com.calmetra.wmc.contacts.entities.ContactListItem;
import com.calmetra.wmc.contacts.entities.ContactListItemRef;
import com.calmetra.wmc.contacts.entities.ContactListItemSetRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base adapter that groups the contacts of each section into a single row item.
 */

public abstract class AbstractSublistContactsListAdapter extends AbstractContactsListAdapter {
    // List that contains the relationships between Sections and Contacts
    protected List<ContactListItem> mSectionLookupTable;

    protected AdapterView.OnItemClickListener mItemClickListener;

    protected Context mContext;

    public enum TabletViewMode {
        GRID, HORIZONTAL_TILES
    }

    protected TabletViewMode mViewMode;

    static class ContactsRowViewHolder {
        public TextView holderTvSeparator;
        public LinearLayout wrap_row_holder;
        public HorizontalListView holderHorizontalListView;
    }

    public AbstractSublistContactsListAdapter(ContactsListFragment contactListPage, boolean photosAvailable) {
        super(contactListPage, photosAvailable);

        mTag = "AbstractSublistContactsListAdapter";
        // The fragment doubles as the row click listener, so it must implement
        // AdapterView.OnItemClickListener.
        mContext = contactListPage.getActivity();
        mItemClickListener = contactListPage;
        mSectionLookupTable = new ArrayList<>();
    }

    @Override
    public void setData(final IContactListLoadedCallback cb) {
        // Wraps the caller's callback so the lookup table is rebuilt before the caller sees the
        // new data; a null callback is allowed.
        super.setData(new IContactListLoadedCallback() {
            @Override
            public void onContactListLoaded() {
                // Every time we change the list, we have to regenerate the adapter auxiliary structures
                generateLookupTable();

                if (cb != null)
                    cb.onContactListLoaded();
            }
        });
    }

    @Override
    public ContactListItem getItem(int position) {
        // Positions index the lookup table, not mContactItems; each entry refers back into
        // mContactItems by index.
        return mSectionLookupTable.get(position);
    }

    @Override
    public int getCount() {
        return mSectionLookupTable.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Every item type gets its own view type, so any ordinal returned by getItemViewType stays
        // in range.
        return ContactListItem.ContactItemType.values().length;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilt before super so the list view reads counts from the table that matches the new
        // data.
        generateLookupTable();
        super.notifyDataSetChanged();
    }

    /**
     * Turns mContactItems into one entry per separator and one set entry per section. For [S, C,
     * C, S, C] the table is [Ref(0), Set(1,3), Ref(3), Set(4,5)]. Items before the first separator
     * get no entry, and with no separator the table is empty. Two adjacent separators give a set
     * with start equal to end, which holds no contacts.
     */
    protected void generateLookupTable() {
        long millis = System.currentTimeMillis();
        List<ContactListItem> tmpList = new ArrayList<>();
        int lastStartSectionIndex = -1;
        // Iterate through all the list containing all the elements in order to find each section
        // that has to be added to the ListView
        for (int i = 0; i < mContactItems.size(); i++) {
            if (mContactItems.get(i).getType() ==
                    ContactListItem.ContactItemType.SEPARATOR) {
                if (lastStartSectionIndex != -1) {
                    // Closes the previous section at this separator; the end index is exclusive.
                    tmpList.add(new ContactListItemSetRef(lastStartSectionIndex, i));
                }

                tmpList.add(new ContactListItemRef(i));

                // If there is still one separator in the list, then set the start of the section just after
                // this last separator found. If it's the last one, just assign the same index
                if (mContactItems.size() > i) {
                    lastStartSectionIndex = i + 1;
                } else {
                    lastStartSectionIndex = i;
                }
            }
        }

        // If there was at least one separator, add a new "Linear Layout with horizontal listview" to fill last section
        if (lastStartSectionIndex != -1)
            tmpList.add(new ContactListItemSetRef(lastStartSectionIndex, mContactItems.size()));

        // Get a copy of the defined list
        mSectionLookupTable = new ArrayList<>(tmpList);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                "generateLookupTable: Lookup tablet generated in " + (System.currentTimeMillis() - millis) + " ms");
    }

    @Override
    protected boolean isContactVisible(Set<Long> contactIds) {
        // Same visible-range scan as the simple adapter, but matches are searched inside each
        // set's range of mContactItems.
        int first = Math.max(mContactListPage.getFirstVisiblePosition() - 1, 0);
        int last = mContactListPage.getLastVisiblePosition();

        for (int i = first; i <= last; i++) {
            if (getCount() > i) {
                ContactListItem listItem = getItem(i);

                // If this item is a set of contacts, look for any of the changed contacts in it
                if (listItem.getType() == ContactListItem.ContactItemType.ITEM_SET_REF) {
                    ContactListItemSetRef contactSetRef = (ContactListItemSetRef) listItem;

                    int start = contactSetRef.getStartIndex();
                    int end = contactSetRef.getEndIndex();

                    for (int j = start; j < end; j++) {
                        ContactListItem subItem = mContactItems.get(j);
                        if (subItem.getType() == ContactListItem.ContactItemType.CONTACT) {
                            ContactListContact contactItem = (ContactListContact) subItem;
                            if (contactIds.contains(contactItem.getContactId()))
                                return true;
                        }
                    }
                }
            }
        }

        return false;
    }

}
