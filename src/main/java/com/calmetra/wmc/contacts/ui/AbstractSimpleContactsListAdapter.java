/*
 * Reads items directly from the loaded list: position maps straight to `items`, and the view type
 * is the item's own type. The visibility check scans the host's visible range, widened by one row
 * above, for a contact item whose id is among the changed ones.
 */
package com.calmetra.wmc.contacts.ui;

import com.calmetra.wmc.contacts.b.ContactItem;
import com.calmetra.wmc.contacts.b.ListItem;
import com.calmetra.wmc.contacts.a.ContactListView;

import java.util.Set;

/*
 * Contacts list adapter that reads its items straight from the loaded list
 */
public abstract class AbstractSimpleContactsListAdapter extends AbstractContactsListAdapter {


    public AbstractSimpleContactsListAdapter(ContactListView contactsHost, boolean separatorsEnabled) {
        super(contactsHost, separatorsEnabled);
        tag = "AbstractSimpleContactsListAdapter";
    }

    @Override
    protected int isContactVisible(Set<Long> contactIds) {
        // Starts one row before the first visible position, clamped at 0, and includes the last.
        // For example, visible rows 5 to 12 are checked from 4 through 12. The item-count check
        // skips positions past the end of a list that shrank.
        int start = Math.max(contactsHost.getFirstVisiblePosition() - 1, 0);
        int end = contactsHost.getLastVisiblePosition();
        for (int i = start; i <= end; i++) {
            if (getItemCount() > i) {
                ListItem item = getItem(i);
                if (item.getType() == 1 && contactIds.contains(((ContactItem) item).getContactId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Get the list item in position
     *
     * @param position index item
     * @return the ListItem
     */
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }
}
