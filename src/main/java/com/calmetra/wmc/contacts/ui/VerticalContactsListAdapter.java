/*
 * Binds a contacts list to RecyclerView rows: onCreateViewHolder picks a layout and holder from
 * the view type, and onBindViewHolder fills each holder from the item at its position. The holder
 * can be a letter header, a single contact or chatbot row, or a table row of up to four contact
 * cells. Contact details are read by id from ContactManager's cache, and a cache miss posts a full
 * refresh of the list. Selection, the list filter and the starting participant come from the
 * ContactListView given to the constructor. The inherited viewMode and sortMode decide name order
 * and the letter shown on rows and in the fast scroller.
 */
package com.calmetra.wmc.contacts.ui;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.RecyclerViewFastScroller;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.b.ChatbotItem;
import com.calmetra.wmc.contacts.b.ContactItem;
import com.calmetra.wmc.contacts.b.ContactItemList;
import com.calmetra.wmc.contacts.b.LetterHeaderItem;
import com.calmetra.wmc.contacts.b.ListItem;
import com.calmetra.wmc.contacts.a.ContactListView;
import com.calmetra.wmc.contacts.ui.BaseContactsListAdapter.BaseViewHolder;
import com.calmetra.wmc.contacts.ui.BaseContactsListAdapter.DateViewHolder;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;

/**
 * Adapter used for the vertical contacts list
 */
public class VerticalContactsListAdapter extends AbstractSimpleContactsListAdapter implements RecyclerViewFastScroller.IRecyclerViewFastScroller {

    /**
     * Source of the list filter, selected contacts and starting participant, consulted on every
     * bind; the same object is also handed to the superclass.
     */
    private ContactListView contactsAdapter;

    public VerticalContactsListAdapter(ContactListView contactsAdapter, boolean canShowSeparator) {
        super(contactsAdapter, canShowSeparator);
        // Overrides the inherited tag, so the warnings logged below carry this class's simple
        // name.
        tag = VerticalContactsListAdapter.class.getSimpleName();
        this.contactsAdapter = contactsAdapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int type) {
        RecyclerView.ViewHolder viewHolder;

        // Types 0, 4, 5 and 6 get their own layouts; every other type falls through to the plain
        // contact row layout and ContactViewHolder.
        switch (type) {
            case 0:
                View dateView = layoutInflater.inflate(R.layout.gallery_separator_item, parent, false);
                viewHolder = new DateViewHolder(dateView);
                break;
            case 4:
                View loaderView = layoutInflater.inflate(R.layout.quick_return_header, parent, false);
                viewHolder = new BaseViewHolder(loaderView);
                break;
            case 5:
                View rowView = layoutInflater.inflate(R.layout.contacts_row_table, parent, false);
                viewHolder = new ContactRowTableViewHolder(rowView);
                break;
            case 6:
                View chatbotView = layoutInflater.inflate(R.layout.chatbots_row, parent, false);
                viewHolder = new ChatbotViewHolder(chatbotView);
                break;
            default:
                View contactView = layoutInflater.inflate(R.layout.contacts_row, parent, false);
                viewHolder = new ContactViewHolder(contactView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // ChatbotViewHolder extends ContactViewHolder, so chatbot holders also take the
        // ContactViewHolder branch and are bound in bindContactRow's chatbot case.
        if (holder instanceof DateViewHolder) {
            // Bind letter header
            ListItem item = getItem(position);
            // The cast assumes the adapter only pairs a DateViewHolder with a LetterHeaderItem;
            // any other item at that position throws ClassCastException.
            LetterHeaderItem mLetterHeaderItem = (LetterHeaderItem) item;
            ((DateViewHolder) holder).dateText.setText(mLetterHeaderItem.getCharacter());
        } else if (holder instanceof ContactViewHolder) {
            // Bind a normal contact row
            bindContactRow((ContactViewHolder) holder, position);
        } else if (holder instanceof ContactRowTableViewHolder) {
            // Bind table row
            ContactRowTableViewHolder contactRowTableHolder = (ContactRowTableViewHolder) holder;

            ListItem item = getItem(position);
            switch (item.getType()) {
                case 5: {
                    ContactItemList contacts = (ContactItemList) item;

                    // Each cell index maps to a fixed column. A column past the row's contacts is
                    // hidden, so a reused row shows none of the contacts it held before.
                    for (int i = 0; i < 4; i++) {
                        // Starts as null and is set by the inner switch; i never leaves 0 to 3, so
                        // one of the four holder columns is always picked.
                        LinearLayout column = null;
                        switch (i) {
                            case 0:
                                column = contactRowTableHolder.firstColumn;
                                break;
                            case 1:
                                column = contactRowTableHolder.secondColumn;
                                break;
                            case 2:
                                column = contactRowTableHolder.thirdColumn;
                                break;
                            case 3:
                                column = contactRowTableHolder.fourthColumn;
                                break;
                        }

                        // For a row holding two contacts, columns 0 and 1 become VISIBLE and are
                        // bound, while 2 and 3 become INVISIBLE. INVISIBLE still takes up space,
                        // so the cells that are shown keep their column positions.
                        column.setVisibility(i < contacts.getItems().size() ? View.VISIBLE : View.INVISIBLE);
                        if (i < contacts.getItems().size())
                            bindContactCell(column, contacts.getItems().get(i));
                    }
                }
                break;
                default:
                    Logger.warn(tag, "getView: Invalid item type: " + item.getType());
                    break;
            }
        }
    }

    /**
     * Binds the contact row holder
     *
     * @param holder   The ViewHolder
     * @param position The position of the item
     */
    private void bindContactRow(final ContactViewHolder holder, int position) {
        ListItem item = getItem(position);

        switch (item.getType()) {
            case 1:
                ContactItem contactItem = (ContactItem) item;
                // Contact fields are set only when fromAndroid accepts the current list filter;
                // otherwise this case binds nothing and only the row-type tag and click listener
                // below are updated.
                if (com.calmetra.wmc.contacts.ContactUtils.fromAndroid(contactsAdapter.getListFilter())) {
                    // Get the cached contact; if not found a refresh is done
                    Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactItem.getContactId());

                    if (contact == null) {
                        Logger.warn(tag, "getView: Invalid contact found. Contact row won't be shown");
                        // make a global refresh since we could not find the contact; posted, as the
                        // list may not be told of changes while it lays out or scrolls
                        holder.itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                        // Returning here skips the row-type tag and the click listener, so the row
                        // keeps whatever listener it had from an earlier bind until the posted
                        // refresh rebinds it.
                        return;
                    }

                    // Avatars are set only when separators are enabled; otherwise the picture view
                    // keeps whatever image it already holds.
                    if (separatorsEnabled) {
                        URI mUri = null;
                        if (contact.getNumbersCount() > 0) {
                            // Builds a URI from the first stored number. A number that fails to
                            // parse is only logged, and the avatar is then built with a null URI.
                            try {
                                mUri = COMLibApp.comLibInstance().uri().builder(contact.getNumbers().get(0).getValue()).build();
                            } catch (Exception e) {
                                Logger.debug("VerticalContactsListAdapter", "Invalid number");
                            }

                            // The drawable is set before the photo load, so the view shows a
                            // name-based avatar right away.
                            final ContactAvatarDrawable drawable = new ContactAvatarDrawable(activity.getResources());
                            drawable.setContactDetails(contact.getFirstName(), contact.getSurname(), mUri);
                            holder.picture.setImageDrawable(drawable);
                            ContactUtils.loadContactPhoto(activity, contact.getId(), holder.picture, mUri);
                        } else {
                            ContactUtils.loadContactPhoto(activity, contact.getId(), holder.picture, null);
                        }
                    }

                    holder.firstName.setText(contact.getFirstName());
                    // Both branches put the icon on the view with id tv_contact_first_name, since
                    // the holder swaps its two name fields in surname-first mode. Passing 0 clears
                    // an icon left on a reused row by a blocked contact.
                    if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.FIRST_NAME_FIRST) {
                        int blockedIcon = contactItem.isBlocked() ? WmcApplication.getAttributeId(R.attr.actionBarImageBlockedContact) : 0;
                        holder.firstName.setCompoundDrawablesWithIntrinsicBounds(blockedIcon, 0, 0, 0);
                    } else if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.SURNAME_FIRST) {
                        int blockedIcon = contactItem.isBlocked() ? WmcApplication.getAttributeId(R.attr.actionBarImageBlockedContact) : 0;
                        holder.surname.setCompoundDrawablesWithIntrinsicBounds(blockedIcon, 0, 0, 0);
                    }

                    // Needs a first name that is not blank after trim; an empty trimmed name makes
                    // charAt(0) throw StringIndexOutOfBoundsException.
                    final char firstChar = AppUtils.toAscii(Character.toUpperCase(contact.getFirstName().trim().charAt(0)));
                    if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.FIRST_NAME_FIRST) {
                        // For Anna Brown sorted by surname, the letter comes from Brown; sorted by
                        // first name, or with no surname, it comes from Anna. A character that is
                        // not a letter after toAscii shows as "#".
                        char secondChar = firstChar;
                        if (sortMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameField.SURNAME && !TextUtils.isEmpty(contact.getSurname()))
                            secondChar = AppUtils.toAscii(Character.toUpperCase(contact.getSurname().trim().charAt(0)));

                        holder.surname.setText(contact.getSurname());
                        holder.firstLetter.setText((Character.isLetter(secondChar)) ? "" + secondChar : "#");
                    } else if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.SURNAME_FIRST) {
                        // Without a surname the surname view is hidden and the letter comes from
                        // the first name. With one, the surname is shown with a trailing comma, so
                        // Brown appears as "Brown,".
                        if (!TextUtils.isEmpty(contact.getSurname())) {
                            char secondChar = firstChar;
                            if (sortMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameField.SURNAME)
                                secondChar = AppUtils.toAscii(Character.toUpperCase(contact.getSurname().trim().charAt(0)));
                            holder.firstLetter.setText((Character.isLetter(secondChar)) ? "" + secondChar : "#");
                            // Restores visibility, because a reused holder may have had its
                            // surname view set to GONE by an earlier contact without a surname.
                            if (holder.surname.getVisibility() != View.VISIBLE)
                                holder.surname.setVisibility(View.VISIBLE);
                            String surname = contact.getSurname();
                            surname += ",";
                            holder.surname.setText(surname);
                        } else {
                            holder.firstLetter.setText((Character.isLetter(firstChar)) ? "" + firstChar : "#");
                            holder.surname.setVisibility(View.GONE);
                        }
                    }

                    // Determine how the first letter should be populated
                    if (contactItem.isSeparatorEnabled() && (contactsAdapter.getListFilter() == 1 || contactsAdapter.getListFilter() == 0 || contactsAdapter.getListFilter() == 9 || contactsAdapter.getListFilter() == 10)) {
                        if (contactItem.isFirstStartingWithSortedLetter())
                            holder.firstLetter.setVisibility(View.VISIBLE);
                        else
                            holder.firstLetter.setVisibility(View.INVISIBLE);
                        holder.firstLetter.setTag(R.id.tag_key_contact_separator_first, contactItem.isFirstStartingWithSortedLetter());
                        holder.firstLetter.setTag(R.id.tag_key_contact_separator_last, contactItem.isLastStartingWithSortedLetter());
                        holder.firstLetter.setTag(R.id.tag_key_contact_separator_enabled, contactItem.isSeparatorEnabled());
                    } else {
                        holder.firstLetter.setTag(R.id.tag_key_contact_separator_enabled, false);
                        holder.firstLetter.setVisibility(View.GONE);
                    }

                    // show that the starting participant should be highlighted
                    if (contactsAdapter.isStartingParticipant(contactItem.getContactId())) {
                        holder.itemView.setBackgroundColor(0xFFFFFFFF);
                        holder.selectedBackground.setImageResource(ChatUtils.getContactBackgroundColor(contact));
                        holder.selectedWrapper.setVisibility(View.VISIBLE);
                        holder.selectedBackground.setVisibility(View.VISIBLE);
                        holder.picture.setVisibility(View.GONE);
                        holder.firstName.setTextColor(ContextCompat.getColor(activity, R.color.vf_text_field_color_disabled));
                        holder.surname.setTextColor(ContextCompat.getColor(activity, R.color.vf_text_field_color_disabled));
                        break;
                    } else {
                        // Every other contact reflects its current selection. A selected contact
                        // swaps its photo for the coloured selection background, and an unselected
                        // one shows the photo again.
                        boolean isSelected = contactsAdapter.isContactSelected(contactItem.getContactId());
                        holder.itemView.setSelected(isSelected);

                        if (isSelected) {
                            holder.selectedBackground.setImageResource(ChatUtils.getContactBackgroundColor(contact));
                            holder.selectedWrapper.setVisibility(View.VISIBLE);
                            holder.selectedBackground.setVisibility(View.VISIBLE);
                            holder.picture.setVisibility(View.GONE);
                        } else {
                            holder.selectedWrapper.setVisibility(View.GONE);
                            holder.picture.setVisibility(View.VISIBLE);
                        }
                    }

                    // Resets the name colours, because a recycled holder may still carry the
                    // disabled colour from a starting-participant row.
                    holder.firstName.setTextColor(ContextCompat.getColor(activity, R.color.vf_contact_list_contact_name));
                    holder.surname.setTextColor(ContextCompat.getColor(activity, R.color.vf_contact_list_contact_name));
                }
                break;
            case 6:
                ChatbotItem chatbotItem = (ChatbotItem) item;
                Chatbot chatbot = chatbotItem.getChatbot();

                ChatbotViewHolder chatbotViewHolder = (ChatbotViewHolder) holder;
                if (separatorsEnabled) {
                    final ContactAvatarDrawable drawable = new ContactAvatarDrawable(activity.getResources());
                    // Chatbot placeholders are built with empty names and only the item's URI.
                    drawable.setContactDetails("", "", chatbotItem.getUri());
                    chatbotViewHolder.picture.setImageDrawable(drawable);
                    // Glide loads the bot icon with the name-based drawable as placeholder;
                    // dontAnimate avoids a fade when the image replaces it.
                    Glide.with(activity)
                            .load(chatbot.getIcon())
                            .centerCrop()
                            .placeholder(drawable)
                            .dontAnimate()
                            .into(chatbotViewHolder.picture);
                }

                chatbotViewHolder.firstName.setTextColor(ContextCompat.getColor(activity, R.color.vf_contact_list_contact_name));
                // A chatbot row never shows the blocked icon, the selection state or the letter
                // column. All of these are set explicitly each time, so nothing carries over when
                // the holder is reused.
                chatbotViewHolder.firstName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                chatbotViewHolder.firstName.setText(chatbot.getName());
                chatbotViewHolder.selectedWrapper.setVisibility(View.GONE);
                chatbotViewHolder.picture.setVisibility(View.VISIBLE);
                chatbotViewHolder.firstLetter.setTag(R.id.tag_key_contact_separator_enabled, false);
                chatbotViewHolder.firstLetter.setVisibility(View.GONE);
                chatbotViewHolder.nickname.setText(chatbot.getNickname());
                break;
            default:
                Logger.warn(tag, "getView: Invalid item type: " + item.getType());
                break;
        }

        //set tag used to distinguish all types of list item
        holder.itemView.setTag(R.id.tag_key_list_row_type, item.getType());

        // Click listener
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the position when the click happens rather than when the row was bound, so
                // the clicked item is correct even after the list has moved.
                ListItem item = getContactListItem(holder.getAdapterPosition());
                itemClickListener.onItemClick(item);
            }
        });

    }

    /**
     * Binds the contacts cell used in table view
     *
     * @param cell        The base view of the cell
     * @param contactItem The contact item
     */
    private void bindContactCell(final View cell, final ContactItem contactItem) {
        // A null cell is skipped. Otherwise the cell is looked up, bound and wired in the same way
        // as a full contact row.
        if (cell != null) {
            // Get the cached contact; if not found a refresh is done
            final Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactItem.getContactId());

            // As in bindContactRow, a contact missing from the cache leaves the cell's old content
            // in place and posts a full refresh outside the current layout pass.
            if (contact == null) {
                Logger.warn(tag, "getView: Invalid contact found. Contact row won't be shown");
                // make a global refresh since we could not find the contact; posted, as the list
                // may not be told of changes while it lays out or scrolls
                cell.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
                return;
            }
            // Cell views are found by id on every bind, because a cell has no holder of its own to
            // cache them.
            RoundedImageView iconView = (RoundedImageView) cell.findViewById(R.id.iv_contact_picture);
            iconView.setRoundedEnabled(true);
            RoundedImageView selectedBackground = (RoundedImageView) cell.findViewById(R.id.iv_contact_selected_background);
            RelativeLayout selectedWrapper = (RelativeLayout) cell.findViewById(R.id.rl_contact_selected_wrapper);
            TextView labelView = (TextView) cell.findViewById(R.id.tv_contact_name);
            selectedBackground.setRoundedEnabled(true);

            URI mUri = null;
            if (contact.getNumbersCount() > 0) {
                try {
                    mUri = COMLibApp.comLibInstance().uri().builder(contact.getNumbers().get(0).getValue()).build();
                } catch (Exception e) {
                    Logger.debug("VerticalContactsListAdapter", "Invalid number");
                }

                final ContactAvatarDrawable drawable = new ContactAvatarDrawable(activity.getResources());
                drawable.setContactDetails(contact.getFirstName(), contact.getSurname(), mUri);
                iconView.setImageDrawable(drawable);

                ContactUtils.loadContactPhoto(activity, contact.getId(), iconView, mUri);
            } else {
                ContactUtils.loadContactPhoto(activity, contact.getId(), iconView, null);
            }

            // Selection is tracked per contact, so each cell in a table row can be selected on its
            // own.
            boolean isSelected = contactsAdapter.isContactSelected(contactItem.getContactId());
            cell.setSelected(isSelected);

            if (isSelected) {
                selectedBackground.setImageResource(ChatUtils.getContactBackgroundColor(contact));
                selectedWrapper.setVisibility(View.VISIBLE);
                selectedBackground.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
            } else {
                selectedWrapper.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
            }

            labelView.setTextColor(ContextCompat.getColor(activity, R.color.vf_contact_list_contact_name));
            // Built from the item's names, not the cached contact's. Anna Brown shows as "Anna
            // Brown" in first-name-first mode and "Brown Anna" otherwise; with no surname, both
            // modes show "Anna".
            String contactDisplayName = "";
            if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.FIRST_NAME_FIRST) {
                contactDisplayName = contactItem.getFirstName();
                if (!TextUtils.isEmpty(contactItem.getSurname()))
                    contactDisplayName += " " + contactItem.getSurname();
            } else {
                if (!TextUtils.isEmpty(contactItem.getSurname()))
                    contactDisplayName += contactItem.getSurname() + " ";
                contactDisplayName += contactItem.getFirstName();
            }
            labelView.setText(contactDisplayName);

            // Click listener
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the bound item itself rather than a position, because
                    // all four cells share one adapter position.
                    itemClickListener.onItemClick(contactItem);
                }
            });
        }
    }

    @Override
    public String getFastScrollText(int position) {
        // Uses the same letter rules as bindContactRow, so the fast-scroll bubble matches the
        // row's letter. It returns an empty string for items whose type is not 1, for items
        // without a separator, and when viewMode is neither name order.
        String letter = "";
        ListItem item = getContactListItem(position);
        if (item.getType() == 1) {
            ContactItem contactItem = (ContactItem) item;
            if (!contactItem.isSeparatorEnabled())
                return letter;

            final char firstChar = AppUtils.toAscii(Character.toUpperCase(contactItem.getFirstName().trim().charAt(0)));
            if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.FIRST_NAME_FIRST) {
                char secondChar = firstChar;
                if (sortMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameField.SURNAME && !TextUtils.isEmpty(contactItem.getSurname()))
                    secondChar = AppUtils.toAscii(Character.toUpperCase(contactItem.getSurname().trim().charAt(0)));
                letter = (Character.isLetter(secondChar)) ? "" + secondChar : "#";
            } else if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.SURNAME_FIRST) {
                if (TextUtils.isEmpty(contactItem.getSurname()))
                    letter = (Character.isLetter(firstChar)) ? "" + firstChar : "#";
                else {
                    char secondChar = firstChar;
                    if (sortMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameField.SURNAME)
                        secondChar = AppUtils.toAscii(Character.toUpperCase(contactItem.getSurname().trim().charAt(0)));
                    letter = (Character.isLetter(secondChar)) ? "" + secondChar : "#";
                }
            }
        }
        return letter;
    }

    /**
     * Holds the four column containers of a table row; each column is filled by bindContactCell.
     */
    class ContactRowTableViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout firstColumn;
        public LinearLayout secondColumn;
        public LinearLayout thirdColumn;
        public LinearLayout fourthColumn;

        ContactRowTableViewHolder(View v) {
            super(v);
            firstColumn = (LinearLayout) v.findViewById(R.id.column1);
            secondColumn = (LinearLayout) v.findViewById(R.id.column2);
            thirdColumn = (LinearLayout) v.findViewById(R.id.column3);
            fourthColumn = (LinearLayout) v.findViewById(R.id.column4);
        }
    }

    /**
     * The name fields are mapped from viewMode when the holder is created. In surname-first mode,
     * firstName points at the surname view and surname at the first-name view; if viewMode is
     * neither order, both stay null.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView picture;
        RoundedImageView selectedBackground;
        RelativeLayout selectedWrapper;
        TextView firstName;
        TextView surname;
        TextView firstLetter;

        ContactViewHolder(View v) {
            super(v);
            // Setup picture
            picture = (RoundedImageView) v.findViewById(R.id.iv_contact_picture);
            picture.setRoundedEnabled(true);
            // Setup selected background
            selectedWrapper = (RelativeLayout) v.findViewById(R.id.rl_contact_selected_wrapper);
            selectedBackground = (RoundedImageView) v.findViewById(R.id.iv_contact_selected_background);
            selectedBackground.setRoundedEnabled(true);
            // Setup first letter
            firstLetter = (TextView) v.findViewById(R.id.tv_contact_first_letter);
            // Setup names
            if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.FIRST_NAME_FIRST) {
                firstName = (TextView) v.findViewById(R.id.tv_contact_first_name);
                surname = (TextView) v.findViewById(R.id.tv_contact_surname);
            } else if (viewMode == com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder.SURNAME_FIRST) {
                firstName = (TextView) v.findViewById(R.id.tv_contact_surname);
                surname = (TextView) v.findViewById(R.id.tv_contact_first_name);
            }
        }
    }

    /**
     * Maps the name fields to their own ids whatever viewMode is set, undoing the swap the parent
     * constructor makes in surname-first mode, and adds the nickname view.
     */
    class ChatbotViewHolder extends ContactViewHolder {

        public TextView nickname;

        ChatbotViewHolder(View v) {
            super(v);

            firstName = (TextView) v.findViewById(R.id.tv_contact_first_name);
            surname = (TextView) v.findViewById(R.id.tv_contact_surname);
            nickname = (TextView) v.findViewById(R.id.tv_bot_nickname);
        }
    }

}
