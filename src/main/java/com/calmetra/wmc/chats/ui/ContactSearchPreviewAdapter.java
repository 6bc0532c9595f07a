/*
 * Feeds a ListView with contact search preview rows, one ContactSearchEntry per contact number,
 * each built ahead of time with its highlighted name and detail texts. setData swaps in the query
 * and the entry list and redraws. getView reuses RecyclerView-style create and bind methods and
 * keeps each row's holder in the view tag. A tap does not use the stored entry data: the contact
 * is fetched from the ContactManager cache again, and the number at the entry's index goes to the
 * ItemClickListener, which may receive null.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult;
import com.ixvoza.common_library.contacts.entities.IContactPoint;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.b.ContactItem;
import com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchPreviewAdapter extends BaseAdapter {

    private Activity activity;

    private LayoutInflater layoutInflater;

    private String searchQuery;

    /**
     * Starts empty so counts work before setData; setData then keeps the caller's list by
     * reference.
     */
    private List<ContactSearchEntry> items = new ArrayList<>();

    private ItemClickListener itemClickListener;

    /**
     * Read once in the constructor, so the row layout decision in onBindViewHolder follows the
     * order at construction time; entries must have been built with the same order for nameText to
     * mean what binding expects.
     */
    private ContactNameOrder contactsViewMode;

    ContactSearchPreviewAdapter(Activity act) {
        activity = act;
        layoutInflater = LayoutInflater.from(activity);
        contactsViewMode = PreferencesHelper.getContactsViewMode(act);
    }

    /**
     * The query is only stored for getSearchQuery; notifyDataSetChanged makes the ListView rebind
     * its visible rows.
     */
    public void setData(String searchQuery, List<ContactSearchEntry> items) {
        this.searchQuery = searchQuery;
        this.items = items;
        notifyDataSetChanged();
    }

    public ContactSearchEntry getItem(int position) {
        // Positions past the end give null instead of throwing; a negative position still reaches
        // List.get.
        return items.size() > position ? items.get(position) : null;
    }

    /**
     * Looks the contact up in the cache again when the row is tapped, and reads the number at the
     * entry's numberIndex. Returns null when there is no entry, the contact is no longer cached,
     * or it has no number at that index.
     */
    private String getPhoneNumber(int position) {
        String number = null;
        ContactSearchEntry item = getItem(position);

        if (item != null) {
            Contact contact = ContactManager
                .getInstanceInternal()
                .getCachedContactById(item.contactSearchItem.getContactId());
            if (contact != null && contact.getNumbersCount() > item.numberIndex) {
                number = contact.getNumbers().get(item.numberIndex).getValue();
            }
        }

        return number;
    }

    String getSearchQuery() {
        return searchQuery;
    }

    List<ContactSearchEntry> getItems() {
        return items;
    }

    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
            layoutInflater.inflate(R.layout.contacts_search_preview_row, parent, false);
        return new PreviewViewHolder(view);
    }

    public void onBindViewHolder(PreviewViewHolder holder,
                                           final int position) {

        final ContactSearchEntry entry = getItem(position);
        ContactUtils.loadContactPhoto(activity, entry.contactId, holder.avatarView, entry.uri);
        // Only the surname-first order changes visibility: there nameText holds the surname plus a
        // comma and is empty when there is no surname, so a contact with only the first name Ana
        // shows just Ana in the second view.
        if (contactsViewMode != ContactNameOrder.FIRST_NAME_FIRST) {
            if (TextUtils.isEmpty(entry.nameText)) {
                holder.firstNameView.setVisibility(View.GONE);
            } else {
                holder.firstNameView.setVisibility(View.VISIBLE);
            }
        }
        // The views show nameText, numberText and detailText in that order, whatever their names
        // say; in surname-first order surnameView shows the first name.
        holder.firstNameView.setText(entry.nameText);
        holder.surnameView.setText(entry.numberText);
        holder.numberView.setText(entry.detailText);

        // The listener field and the number are read at tap time, so a listener set after binding
        // still fires, and the number reflects the current cache and list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(getPhoneNumber(position));
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever setData reorders the rows.
        return position;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * The composer shows the preview rows in a ListView: each row is a view holder kept in the
     * row's tag and bound as above.
     */
    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PreviewViewHolder holder;
        // A new row is inflated only when there is no view to reuse; storing the holder in the tag
        // lets recycled rows skip findViewById.
        if (convertView == null) {
            holder = onCreateViewHolder(parent, 0);
            holder.itemView.setTag(holder);
        } else {
            holder = (PreviewViewHolder) convertView.getTag();
        }
        onBindViewHolder(holder, position);
        return holder.itemView;
    }

    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView avatarView;

        TextView firstNameView;

        TextView surnameView;

        TextView numberView;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            avatarView = (RoundedImageView) itemView.findViewById(R.id.iv_avatar);
            avatarView.setRoundedEnabled(true);
            firstNameView = (TextView) itemView.findViewById(R.id.tv_first_name);
            surnameView = (TextView) itemView.findViewById(R.id.tv_surname);
            numberView = (TextView) itemView.findViewById(R.id.tv_number);
        }
    }

    /**
     * One preview row: a contact plus the index of one of its numbers, with display texts worked
     * out once at construction.
     */
    public static class ContactSearchEntry {
        public URI uri;

        public long contactId;

        public String firstName;

        public String surname;

        /**
         * Kept so getPhoneNumber can look the contact up again by id at tap time.
         */
        ContactItem contactSearchItem;

        SpannableStringBuilder nameText;

        SpannableStringBuilder numberText;

        String detailText;

        public Contact contact;

        int numberIndex;

        ContactSearchEntry(Context context,
                           ContactItem contactSearchItem, int itemOffset,
                           ContactNameOrder contactsViewMode, String searchText, int matchColor,
                           ContactSearchResult result, ForegroundColorSpan highlightSpan) {
            this.contactSearchItem = contactSearchItem;
            this.numberIndex = itemOffset;
            // The contact must already be in the cache, since its fields are read at once.
            contact =
                ContactManager
                    .getInstanceInternal()
                    .getCachedContactById(contactSearchItem.getContactId());
            // The avatar URI always comes from the first number, not the one at itemOffset; no
            // numbers, or a number the builder rejects, leaves uri null.
            if (contact.getNumbersCount() > 0) {
                try {
                    uri = COMLibApp.comLibInstance()
                        .uri()
                        .builder(contact.getNumbers().get(0).getValue())
                        .build();
                } catch (Exception e) {
                    Logger.debug("ContactSearchPreviewAdapter", "Invalid number");
                    uri = null;
                }
            }
            contactId = contact.getId();
            firstName = contact.getFirstName();
            surname = contact.getSurname();
            nameText = new SpannableStringBuilder();
            numberText = new SpannableStringBuilder();
            // With first name Ana and surname Lee, first-name-first gives nameText Ana and
            // numberText Lee, while the other order gives nameText "Lee," and numberText Ana; each
            // part goes through highlightMatchingText with searchText and matchColor.
            if (contactsViewMode == ContactNameOrder.FIRST_NAME_FIRST) {
                nameText.append(ContactUtils.highlightMatchingText(firstName, searchText, matchColor));
                if (!TextUtils.isEmpty(surname)) {
                    numberText.append(ContactUtils.highlightMatchingText(surname, searchText, matchColor));
                }
            } else {
                numberText.append(ContactUtils.highlightMatchingText(firstName, searchText, matchColor));
                if (!TextUtils.isEmpty(surname)) {
                    nameText.append(ContactUtils.highlightMatchingText(surname, searchText, matchColor)).append(",");
                }
            }

            // An itemOffset at or past the number count leaves detailText null, so the third view
            // shows no text.
            if (contact.getNumbersCount() > itemOffset) {
                IContactPoint detailItem = (IContactPoint) contact.getNumbers().get(itemOffset);
                CharSequence contactDetail = detailItem.getNormalizedValue();

                // Only a number whose normalized value equals the result source, ignoring case, is
                // passed to highlightnumber with highlightSpan; others show the plain normalized
                // value.
                if (result.getSource().equalsIgnoreCase(detailItem.getNormalizedValue())) {
                    contactDetail = ContactUtils.highlightnumber(detailItem, result, null, highlightSpan);
                }
                // Without a context detailText stays null; otherwise it reads as the type label, a
                // colon and the number, with the phone-type string passed to getTypeLabel.
                if (context != null) {
                    detailText =
                        detailItem.getTypeLabel(context,
                            context.getString(R.string.contact_detail_type_phone))
                            + ": " + contactDetail;
                }
            }
        }

    }

    public void setOnItemClickListener(ItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    /**
     * Receives the tapped row's number, or null when getPhoneNumber finds none.
     */
    public interface ItemClickListener {
        public void onItemClick(String number);
    }
}
