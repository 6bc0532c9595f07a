/*
 * Turns rows of a contact-search cursor into dialer list rows, one row per phone number, and
 * decides what tapping a number does. swapCursor finds the search column indexes that bindView
 * then reads, and it flags cursors without a display-name column so their rows are hidden.
 * bindView looks at the rows before and after by lookup key, so the first number of a contact
 * shows the avatar and details and later numbers show only the expanded number layout. The search
 * term set through setSearchFilterString highlights names and numbers. A tap either places a call,
 * after a CALL_PHONE permission check, or opens the call composer.
 */
package com.ixvoza.callplus.phone.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.TransparentQuickContactBadge;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.StringUtils;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.lang.ref.SoftReference;
import java.util.Locale;

public class DialerContactsAdapter extends CursorAdapter {
    private static final String LOGTAG = DialerContactsAdapter.class.getName();

    private final LayoutInflater mLayoutInflater;
    private View.OnClickListener mOnNumberClickListener;
    private String mSearchTerm;

    /**
     * Column indexes of the current cursor, filled by swapCursor and read by bindView; -1 means
     * the column is absent.
     */
    protected int idxContactId;
    protected int idxDisplayName;
    protected int idxDisplayNameSorted;
    protected int idxPhotoUri;
    protected int idxThumbUri;
    protected int idxContactNumber;
    protected int idxContactNumberType;
    protected int idxLookUpKey;
    protected int idxContactNumberLabel;
    /**
     * Set by swapCursor when the cursor has no "search_display_name" column; bindView then makes
     * every row invisible and binds nothing.
     */
    protected boolean fakeObject = false;



    /**
     * Holds one row's views and the values bound to it. newView puts the same holder in the tags
     * of the row, the details view and the expanded layout, so the click listener can get it back
     * from whichever view was tapped.
     */
    public class ContactViewHolder {
        public TextView displayName;
        public TextView numberLabel;
        public TextView number;
        public View details;
        public TextView singleNumberDetailsLabel;
        public TextView singleNumberDetailsNumber;
        public View expandedLayout ;
        public TransparentQuickContactBadge quickBadge ;
        public ImageView quickBadgeImage;
        public boolean singleNumber;
        public Uri photoUri;
        public String displayNameText;
        public String numberLabelText;
        public String lookup;

    }




    /**
     * The false argument turns off CursorAdapter auto-requery, so new data arrives only through
     * swapCursor.
     */
    public DialerContactsAdapter(Activity context, Cursor c) {
        super(context, c, false);
        mLayoutInflater = LayoutInflater.from(context);
        // One listener is shared by the details view and the expanded layout of every row, and it
        // reads everything it needs from the tapped view's holder.
        mOnNumberClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only views tagged in newView carry a ContactViewHolder, so a tap on any other
                // view is ignored.
                if (view.getTag() instanceof ContactViewHolder) {
                    ContactViewHolder holder = (ContactViewHolder) view.getTag();

                    boolean haveAlternativeUX = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
                    String number = null;;
                    if (holder == null) {
                        number = null;
                    } else {
                        if (holder.number == null) {
                            number = null;
                        } else {
                            number = holder.number.getText().toString();
                        }
                    }

                    // With the alternative UX, or when the number is empty or a landline, the
                    // number is called directly. When the context is not a PhoneActivity, that
                    // branch does nothing. Every other number opens the call composer.
                    if (haveAlternativeUX || PhoneNumberUtilsWrapper.isEmptyOrLandline(mContext, number, false)) {
                        if(mContext instanceof PhoneActivity) {
                            final PhoneActivity phoneActivity = (PhoneActivity) mContext;
                            // The call is placed only when CALL_PHONE is already granted.
                            if (NewPermissionModelUtils.checkPhoneCallPermission(phoneActivity)) {       // call phone permission check before call
                                TelephonyUtils.callNumber(mContext, number, "TRIGGER_DIALER", "not-set");
                            } else {
                                SoftReference<Activity> activityRef = new SoftReference<>(phoneActivity);
                                // If the user chose not to be asked again, a request would show
                                // nothing, so the dialer is hidden and a snackbar explains the
                                // permission. Otherwise the permission is requested with request
                                // code 77.
                                if (NewPermissionModelUtils.isDontAskMeAgain(activityRef, Manifest.permission.CALL_PHONE)) {
                                    phoneActivity.hideDialer();
                                    phoneActivity.showPermissionSnackbar(R.string.c_snackbar_phone_permission);
                                } else {
                                    NewPermissionModelUtils.requestPermissions(activityRef, Manifest.permission.CALL_PHONE, 77, "full-screen-dialer");
                                }
                            }
                        }
                    } else {
                        // Passes the name, number text, label and photo URI that bindView stored
                        // in the holder.
                        CallComposerActivity.launchCallComposerActivity(mContext, holder.displayNameText, holder.number.getText().toString(), null, holder.numberLabelText, holder.photoUri, "TRIGGER_DIALER", true);
                    }
                }
            }
        };

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed only for layout parameters; the list view attaches the row itself.
        final View rowView = mLayoutInflater.inflate(R.layout.c_contact_item, parent, false);
        final ContactViewHolder holder = new ContactViewHolder();
        holder.displayName = (TextView) rowView.findViewById(R.id.contact_name_first_word);
        holder.quickBadge = (TransparentQuickContactBadge) rowView.findViewById(R.id.avatar_quickbadge);
        holder.quickBadge.setVisibility(View.VISIBLE);
        holder.quickBadgeImage = (ImageView) rowView.findViewById(R.id.avatar_contact_image);

        holder.expandedLayout = rowView.findViewById(R.id.contact_expanded_item);
        holder.numberLabel = (TextView) rowView.findViewById(R.id.number_chooser_label);
        holder.number = (TextView) rowView.findViewById(R.id.number_chooser_number);
        holder.details = rowView.findViewById(R.id.contact_details);

        holder.singleNumberDetailsLabel = (TextView) rowView.findViewById(R.id.contact_single_number_details_label);
        holder.singleNumberDetailsNumber = (TextView) rowView.findViewById(R.id.contact_single_number_details_number);

        rowView.setTag(holder);
        if(holder.details != null) {
            holder.details.setTag(holder);
        }
        if(holder.expandedLayout != null) {
            holder.expandedLayout.setTag(holder);
        }

        return rowView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // A row from a cursor without search columns stays invisible, and its holder is left
        // untouched.
        if(fakeObject) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);

            final ContactViewHolder holder = (ContactViewHolder) view
                    .getTag();

            // The position is saved because the neighbour checks below move the cursor.
            // CursorAdapter expects the cursor back at this row afterwards.
            int position = cursor.getPosition();

            String contactNumber = null;
            // The number is shown only when the number, type and label columns all exist.
            // Otherwise both fields are cleared, so a recycled row does not keep the previous
            // contact's number.
            if (idxContactNumber != -1) {
                if(idxContactNumberType != -1 && idxContactNumberLabel != -1) {
                    contactNumber = cursor.getString(idxContactNumber);
                    setNumberAndLabelText(context, contactNumber, holder,
                            cursor);
                }  else {
                    holder.numberLabel.setText("");
                    holder.number.setText("");
                }
            } else {
                holder.numberLabel.setText("");
                holder.number.setText("");
            }

            holder.lookup = cursor.getString(idxLookUpKey);;

            // Builds the contact lookup URI from the id and lookup key so the quick badge opens
            // that contact.
            Uri lookUpUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(idxContactId), holder.lookup);
            holder.quickBadge.assignContactUri(lookUpUri);


            // The first row of a contact shows the details; the following rows only show the extra number.
            boolean isFirstNumber = true;
            String contactId = holder.lookup;
            // This grouping works only if a contact's numbers sit next to each other in the
            // cursor. Example with lookup keys A, A, B: row 0 has no previous row, so it is first,
            // and its next row is A, so it is not single. Row 1 follows an A, so it is not first.
            // Row 2 follows an A but is B, so it is first, and moveToNext fails, so it is single.
            if (cursor.moveToPrevious()) {
                if (contactId != null && contactId.equals(cursor.getString(idxLookUpKey))) {
                    isFirstNumber = false;
                }
            }
            // Restores the cursor even if moveToPrevious failed and left it before the first row.
            cursor.moveToPosition(position);
            boolean isSingleNumber = isFirstNumber;
            if (isFirstNumber && cursor.moveToNext()) {
                if (contactId != null && contactId.equals(cursor.getString(idxLookUpKey))) {
                    isSingleNumber = false;
                }
            }
            cursor.moveToPosition(position);


            // When the display name is empty, the number stands in as the name, if the number
            // column exists.
            String tempDisplayName = cursor.getString(idxDisplayName);
            String tempDisplayNameSorted = cursor.getString(idxDisplayNameSorted);
            String tempDisplaydisplayName = "";

            if (TextUtils.isEmpty(tempDisplayName)) {
                if (idxContactNumber != -1) {
                    tempDisplaydisplayName = cursor.getString(idxContactNumber);
                }
            } else {
                tempDisplaydisplayName = tempDisplayName;
            }

            // Highlights the search term inside the shown name, with the sorted name also passed
            // to the helper.
            StringUtils.highlightContactNameWithDoubleStyle(mContext,
                    tempDisplaydisplayName, tempDisplayNameSorted, mSearchTerm,
                    holder.displayName, cursor);

            // A URI is parsed only when the column exists and holds a non-null value; otherwise
            // the avatar helper gets null.
            Uri photoUri = null;
            if (idxPhotoUri >= 0) {
                if (cursor.getString(idxPhotoUri) != null) {
                    photoUri = Uri.parse(cursor.getString(idxPhotoUri));
                }
            }
            holder.photoUri = photoUri;

            Uri thumbUri = null;
            if (idxThumbUri >= 0) {
                if (cursor.getString(idxThumbUri) != null) {
                    thumbUri = Uri.parse(cursor.getString(idxThumbUri));
                }
            }

            if (isFirstNumber) {

                // The avatar text uses the sorted name first, then the shown name, then the raw
                // number. contactNumber stays null when the number, type or label column is
                // missing.
                String text = "";
                text = tempDisplayNameSorted;
                if (TextUtils.isEmpty(tempDisplayNameSorted)) {
                    if (TextUtils.isEmpty(tempDisplaydisplayName)) {
                        text = contactNumber;
                    } else {
                        text = tempDisplaydisplayName;
                    }
                }

                BitmapUtils.setRoundedCornerAvatar(context, photoUri,
                        thumbUri, holder.quickBadgeImage, text);

                // The first row of a contact shows the details block with its label and number
                // copied from the fields set above, and hides the expanded layout.
                holder.details.setVisibility(View.VISIBLE);
                holder.expandedLayout.setVisibility(View.GONE);

                holder.singleNumberDetailsLabel.setVisibility(View.VISIBLE);
                holder.singleNumberDetailsNumber.setVisibility(View.VISIBLE);
                holder.singleNumberDetailsLabel.setText(holder.numberLabel
                        .getText());
                holder.singleNumberDetailsNumber.setText(holder.number
                        .getText());

                holder.details.setOnClickListener(mOnNumberClickListener);
                holder.quickBadge.setVisibility(View.VISIBLE);
                holder.quickBadgeImage.setVisibility(View.VISIBLE);
            } else {
                // Later rows of the same contact show only the expanded layout with their own
                // number.
                holder.details.setVisibility(View.GONE);
                holder.expandedLayout.setVisibility(View.VISIBLE);
            }

            holder.singleNumber = isSingleNumber;
            // The listener is set on the expanded layout for every row, but on the details view
            // only for first rows.
            holder.expandedLayout.setOnClickListener(mOnNumberClickListener);

            // Without a lookup key, the detail texts are hidden and both views stop reacting to
            // taps. This also clears listeners left on a recycled row.
            if( holder.lookup == null ) {
                holder.singleNumberDetailsLabel.setVisibility(View.GONE);
                holder.singleNumberDetailsNumber.setVisibility(View.GONE);
                holder.details.setOnClickListener(null);
                holder.details.setClickable(false);
                holder.expandedLayout.setOnClickListener(null);
                holder.expandedLayout.setClickable(false);
            }

        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor toReturn = null;
        // With no cursor, the column indexes are set to -1 so bindView skips those columns.
        if (null == newCursor) {
            Logger.d(LOGTAG, "ContactSearch newCursor is NULL");
            idxContactId = -1;
            idxDisplayName = -1;
            idxPhotoUri = -1;
            idxThumbUri = -1;
            idxContactNumber = -1;
            idxContactNumberType = -1;
            idxContactNumberLabel = -1;
            idxDisplayNameSorted = -1;

        } else {
            Logger.d(LOGTAG, "ContactSearch newCursor items: " + newCursor.getCount());
            // The presence of "search_display_name" decides whether this is a search cursor. If it
            // is, every index is read from it; if not, only fakeObject changes.
            if (newCursor.getColumnIndex("search_display_name") != -1) {
                idxContactId = newCursor.getColumnIndex("search_data_id");
                idxDisplayName = newCursor
                        .getColumnIndex("search_display_name");
                idxPhotoUri = newCursor.getColumnIndex("search_photo_uri");
                idxThumbUri = newCursor.getColumnIndex("search_thumb_uri");
                idxContactNumber = newCursor.getColumnIndex("search_number");
                idxContactNumberLabel = newCursor
                        .getColumnIndex("search_number_label");
                idxContactNumberType = newCursor
                        .getColumnIndex("search_number_type");
                idxLookUpKey = newCursor.getColumnIndex("search_lookup_key");
                idxDisplayNameSorted = newCursor
                        .getColumnIndex("search_display_name_sorted");
                fakeObject = false;
            } else
            {
                fakeObject = true;
            }

        }

        // CursorAdapter.swapCursor returns the old cursor without closing it, so the caller still
        // owns it.
        toReturn = super.swapCursor(newCursor);

        return toReturn;
    }

    @SuppressWarnings("unused")
    private int indexOfSearchQuery(String displayName, String searchTerms) {
        if (!TextUtils.isEmpty(searchTerms)) {
            return displayName.toLowerCase(Locale.getDefault()).indexOf(
                    searchTerms.toLowerCase(Locale.getDefault()));
        }

        return -1;
    }

    /**
     * Sets the number label to the correct string and also takes care
     * of the number highlighting depending on the current search term.
     */
    protected void setNumberAndLabelText(Context context, String displayNumber, ContactViewHolder holder, Cursor cursor) {
        // getTypeLabel returns the custom label for a custom type and the localized type name for
        // any other type.
        holder.numberLabelText = (String) android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabel
                (context.getResources(), cursor.getInt(idxContactNumberType), cursor.getString(idxContactNumberLabel));
        // The label is shown with a trailing colon, while numberLabelText keeps it bare for the
        // call composer.
        holder.numberLabel.setText(holder.numberLabelText + ":");
        holder.number.setText(StringUtils.getHighlightedString(mContext, displayNumber, mSearchTerm, null));
    }


    public String getSearchFilterString() {
        return mSearchTerm;
    }

    /**
     * Only stores the term. Rows show the new highlighting when they are bound again.
     */
    public void setSearchFilterString(String searchfilterString) {
        this.mSearchTerm = searchfilterString;
    }

}
