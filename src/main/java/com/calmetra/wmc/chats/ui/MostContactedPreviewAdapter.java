/*
 * Binds a list of Contact objects to rows of a list view: setData swaps the list and asks for a
 * refresh, and getView fills one row per contact. Each row's child views are cached in a
 * ContactViewHolder stored as the row tag, so recycled rows skip the view lookups. The name-order
 * preference is read once, in the constructor, and decides which text field holds which name and
 * where the blocked-contact icon goes. Each bind also passes the contact id, the avatar view and a
 * URI built from the first number to ChatManager.getContactPhoto.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder;
import com.calmetra.wmc.contacts.ContactValues;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage the contact search preview results.
 */
public class MostContactedPreviewAdapter extends BaseAdapter
{
    /**
     * TAG for debug purposes
     */
    private final String TAG = "ContactSearchPreviewAdapter";
    /**
     * Reference to the context that this instance belongs to
     */
    private Activity mActivity;
    /**
     * Instance of the layout inflater
     */
    private LayoutInflater mInflater;
    /**
     * The ContactsViewMode defining the view format
     */
    private ContactNameOrder mViewMode;
    /**
     * The list of the most contacted contacts
     */
    private List<Contact> mItems = new ArrayList<>();


    /**
     * Class constructor MostContactedPreviewAdapter
     *
     * @param context the context that this instance belongs to
     */
    public MostContactedPreviewAdapter(Activity context)
    {
        mActivity = context;
        mInflater = LayoutInflater.from(mActivity);

        // Read only here, so a later change of the preference takes effect only in a new adapter;
        // a value other than the two handled orders leaves the name fields untouched in getView.
        mViewMode = Preferences.getContactsViewMode(mActivity);
    }

    /**
     * Sets the contacts data to be displayed
     *
     * @param items the List of Contact objects to be displayed
     */
    public void setData(List<Contact> items)
    {
        // The caller's list is kept by reference, so the caller's later edits to it show up at the
        // next refresh.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Contact getItem(int position)
    {
        // A position at or past the end yields null instead of throwing; with three items,
        // position 3 returns null and getView falls back to handleInvalidView.
        return (mItems.size() > position) ?
                        mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids do not follow a contact when setData reorders the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Contact contact = getItem(position);
        // If the contact is not valid return the current view as to not cause a crash
        if (contact == null)
            return handleInvalidView(convertView);

        ContactViewHolder contactHolder = null;
        // A recycled view without a tag, such as the null_item row from handleInvalidView, cannot
        // be cast to a holder, so a fresh row is inflated instead.
        if (convertView == null || convertView.getTag() == null)
        {
            convertView = mInflater.inflate(R.layout.contacts_search_preview_row, parent, false);
            contactHolder = new ContactViewHolder();
            contactHolder.ivAvatar = (RoundedImageView) convertView.findViewById(R.id.iv_avatar);
            contactHolder.ivAvatar.setRoundedEnabled(true);
            contactHolder.tvFirstName = (TextView) convertView.findViewById(R.id.tv_first_name);
            contactHolder.tvSurname = (TextView) convertView.findViewById(R.id.tv_surname);
            contactHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
            // Hidden once at creation; no later step shows it again, so reused rows keep it
            // hidden.
            contactHolder.tvNumber.setVisibility(View.GONE);
            convertView.setTag(contactHolder);
        }
        else
        {
            contactHolder = (ContactViewHolder) convertView.getTag();
        }

        // In any case load the new photo
        if (contact.getNumbersCount() > 0)
        {
            // Stays null when the first number's value fails to parse, so getContactPhoto then
            // gets the same null as for a contact without numbers.
            URI uri = null;
            try
            {
                uri = new URI(contact.getNumbers().get(0).getValue());
            }
            catch (Exception ignore)
            {
                ReportManagerAPI
                        .log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Invalid number");
            }
            ChatManager.getInstanceInternal()
                    .getContactPhoto(mActivity, contact.getId(), contactHolder.ivAvatar, uri);
        }
        else
        {
            ChatManager.getInstanceInternal()
                    .getContactPhoto(mActivity, contact.getId(), contactHolder.ivAvatar, null);
        }

        // Handle name and surname
        if (mViewMode == ContactNameOrder.FIRST_NAME_FIRST)
        {
            // The icon is set or cleared with 0 on every bind, so a reused row never keeps the
            // icon of a previously shown blocked contact.
            contactHolder.tvFirstName.setCompoundDrawablesWithIntrinsicBounds(
                    BlacklistManager.getInstance().isBlocked(contact) ?
                            WmcApplication
                                    .getAttributeId(R.attr.actionBarImageBlockedContact) :
                            0, 0, 0, 0);
            // Name
            contactHolder.tvFirstName.setText(contact.getFirstName());
            // Surname
            if (TextUtils.isEmpty(contact.getSurname()))
            {
                contactHolder.tvSurname.setVisibility(View.GONE);
            }
            else
            {
                contactHolder.tvSurname.setVisibility(View.VISIBLE);
                contactHolder.tvSurname.setText(contact.getSurname());
            }
        }
        else if (mViewMode == ContactNameOrder.SURNAME_FIRST)
        {
            // Name
            contactHolder.tvSurname.setText(contact.getFirstName());
            // Surname
            if (TextUtils.isEmpty(contact.getSurname()))
            {
                // With no surname, the first name alone sits in tvSurname, so tvFirstName is
                // hidden and the icon moves to tvSurname; first name "Ana" with an empty surname
                // shows just "Ana".
                contactHolder.tvFirstName.setVisibility(View.GONE);
                contactHolder.tvSurname.setCompoundDrawablesWithIntrinsicBounds(
                        BlacklistManager.getInstance().isBlocked(contact) ?
                                WmcApplication
                                        .getAttributeId(R.attr.actionBarImageBlockedContact) :
                                0, 0, 0, 0);
            }
            else
            {
                // Undoes the hiding done when this row last showed a contact without a surname.
                if (contactHolder.tvFirstName.getVisibility() != View.VISIBLE)
                    contactHolder.tvFirstName.setVisibility(View.VISIBLE);
                // First name "Ana" with surname "Lee" shows "Lee," followed by "Ana".
                contactHolder.tvFirstName.setText(contact.getSurname() + ",");
                // The icon sits on the leading "S," field here. tvSurname is cleared, because a
                // recycled row may carry the icon of an earlier contact without surname.
                contactHolder.tvSurname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                contactHolder.tvFirstName.setCompoundDrawablesWithIntrinsicBounds(
                        BlacklistManager.getInstance().isBlocked(contact) ?
                                WmcApplication
                                        .getAttributeId(R.attr.actionBarImageBlockedContact) :
                                0, 0, 0, 0);
            }
        }

        return convertView;
    }

    /**
     * Handle invalid views
     */
    private View handleInvalidView(View convertView)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                "getView: Invalid contact found. Contact row won't be shown");
        // Asks the list to refresh, so the invalid entry is looked up again on the next layout
        // pass.
        notifyDataSetChanged();
        // The fallback row is inflated without a parent and never gets a holder tag, so the next
        // reuse of it takes the inflate path in getView.
        return convertView == null ?
                        mInflater.inflate(R.layout.null_item, null) :
                        convertView;
    }

    /**
     * View holder for a contact preview row.
     */
    static class ContactViewHolder
    {
        /**
         * Filled once when the row is inflated and reused unchanged on every later bind of that
         * row.
         */
        public RoundedImageView ivAvatar;
        public TextView tvFirstName;
        public TextView tvSurname;
        public TextView tvNumber;
    }

}
