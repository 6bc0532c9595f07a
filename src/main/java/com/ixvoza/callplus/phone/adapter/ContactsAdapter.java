/*
 * Binds a cursor of contact search results into list items, with one row per phone number and
 * columns named search_*. Consecutive rows that share a lookup key appear under a single avatar.
 * The adapter also supplies alphabet sections for a fast-scroll indexer and for a pinned header.
 * swapCursor resolves the column indexes and rebuilds the section map before passing the cursor to
 * CursorAdapter, so bindView and the section methods read positions that match the current cursor.
 * newView stores a ContactViewHolder as each view's tag, and the listeners built in the
 * constructor read that holder to place a call, open the call composer or show a long-press
 * dialog.
 */
package com.ixvoza.callplus.phone.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.SectionHelper;
import com.ixvoza.callplus.component.SectionListView;
import com.ixvoza.callplus.component.TransparentQuickContactBadge;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.interfaces.SectionInterface;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.phone.dialog.OnLongClickDialog;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.StringUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ContactsAdapter extends CursorAdapter
        implements SectionInterface, SectionIndexer, AbsListView.OnScrollListener {
    private static final String LOGTAG = ContactsAdapter.class.getName();

    protected FragmentActivity mActivity;
    private final LayoutInflater mLayoutInflater;
    private String mSearchTerm = "";

    private View.OnClickListener mOnNumberClickListener;
    private View.OnLongClickListener mOnLongNumberClickListener;


    /**
     * Column positions in the current cursor, set in swapCursor; -1 means no cursor or no such
     * column, and bindView checks for -1 on the number-related indexes.
     */
    private int idxDisplayName;
    private int idxContactId;
    private int idxPhotoUri;
    private int idxThumbUri;
    private int idxContactNumber;
    private int idxContactNumberLabel;
    private int idxContactNumberType;
    public int idxLookUpKey;
    private int idxDisplayNameSorted;

    // Section
    public SectionHelper mSectionHelper;
    /**
     * Maps each section key (first letter of the sorted name, upper-cased, accents removed) to the
     * cursor position of the first row with that key; rebuilt by getSections(Cursor) on every
     * cursor swap.
     */
    private HashMap<String, Integer> mAlphaIndexer;
    /**
     * Keys of mAlphaIndexer in sorted order; an index into this array is a section index for the
     * SectionIndexer methods.
     */
    private String[] mSections;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItems) {
        // Only a SectionListView has a pinned header, and it is refreshed from the first visible
        // item on every scroll.
        if (view instanceof SectionListView) {
            ((SectionListView) view).configureTopHeaderView(firstVisibleItem);
        }
    }

    public ContactsAdapter(FragmentActivity context, Cursor cursor) {
        super(context, cursor);
        mActivity = context;
        mLayoutInflater = LayoutInflater.from(context);

        mOnNumberClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(LOGTAG, "Click listener clicked");

                if (v.getTag() instanceof ContactViewHolder) {
                    boolean alternativeUX = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
                    ContactViewHolder vh = (ContactViewHolder) v.getTag();

                    // A direct call is placed when the device uses the alternative UX or the
                    // number is empty or a landline; every other number goes to the call composer.
                    if (alternativeUX || PhoneNumberUtilsWrapper
                            .isEmptyOrLandline(v.getContext(), vh.numberString, false)) {
                        // Without CALL_PHONE the click either points the user to a snackbar
                        // (permission permanently denied) or asks for the permission, and in both
                        // cases no call is placed on this click.
                        if (NewPermissionModelUtils.checkPhoneCallPermission(mActivity)) {
                            TelephonyUtils.callNumber(mActivity, vh.numberString,
                                    "TRIGGER_CONTACTS",
                                    "not-set");
                        } else {
                            // The permission helpers take the activity wrapped in a SoftReference
                            // rather than the activity itself.
                            SoftReference<Activity> sr = new SoftReference<Activity>(mActivity);
                            if (NewPermissionModelUtils.isDontAskMeAgain(sr, Manifest.permission.CALL_PHONE)) {
                                // Only a PhoneActivity can show the snackbar; from any other host
                                // the click does nothing.
                                if (mActivity instanceof PhoneActivity) {
                                    ((PhoneActivity) mActivity).showPermissionSnackbar(R.string.c_snackbar_phone_permission);
                                }
                            } else {
                                NewPermissionModelUtils.requestPermissions(sr,
                                        Manifest.permission.CALL_PHONE,
                                        77,
                                        "full-screen-contacts");
                            }
                        }
                    } else {
                        // The composer gets the name, number, label and photo cached in the holder
                        // by the last bindView for this row.
                        CallComposerActivity
                                .launchCallComposerActivity(mActivity,
                                        vh.displayNameText,
                                        vh.numberString,
                                        null,
                                        vh.numberLabelText,
                                        vh.photoUri, "TRIGGER_CONTACTS", true);
                    }
                }
            }
        };

        mOnLongNumberClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns false if building or showing the dialog throws, so the long press is not
                // consumed; a tag that is not a holder still returns true.
                boolean retval = true;
                try {
                    Object v = view.getTag();
                    if (v instanceof ContactViewHolder) {
                        ContactViewHolder vh = (ContactViewHolder) view.getTag();
                        OnLongClickDialog onLongClickdialog = OnLongClickDialog
                                .newInstance(vh.numberString, null, null, "TRIGGER_CONTACTS", vh.displayNameText);
                        onLongClickdialog
                                .show(mActivity.getSupportFragmentManager(), "");
                    }
                } catch (Exception e) {
                    retval = false;
                    Logger.e(LOGTAG, "ContactsAdapter:", e);
                }
                return retval;
            }
        };
        // Decides in bindView whether a row starts a new alphabet section.
        mSectionHelper = new SectionHelper(mActivity);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each inflated row gets a holder that caches its child views; bindView later fills in the
        // holder's data fields, which the click listeners read.
        final View view = mLayoutInflater.inflate(R.layout.c_simple_contact_item, parent, false);

        ContactViewHolder holder = new ContactViewHolder();

        holder.displayName = (TextView) view.findViewById(R.id.contact_name_first_word);
        holder.quickBadgeImage = (ImageView) view.findViewById(R.id.avatar_contact_image);
        holder.quickBadge = (TransparentQuickContactBadge) view.findViewById(R.id.avatar_quickbadge);
        holder.quickBadge.setVisibility(View.VISIBLE);
        holder.expandedLayout = view.findViewById(R.id.contact_expanded_item);

        holder.numberLabel = (TextView) view.findViewById(R.id.number_chooser_label);
        holder.number = (TextView) view.findViewById(R.id.number_chooser_number);

        holder.details = view.findViewById(R.id.contact_details);
        holder.wholeView = view.findViewById(R.id.whole_view);

        holder.singleNumberDetailsLabel = (TextView) view.findViewById(R.id.contact_single_number_details_label);
        holder.singleNumberDetailsNumber = (TextView) view.findViewById(R.id.contact_single_number_details_number);

        // The holder is set as the tag on the row and on the two clickable sub-layouts, because
        // both listeners look it up through the tag of the view that was clicked.
        view.setTag(holder);

        if (holder.details != null) {
            holder.details.setTag(holder);
        }
        if (holder.expandedLayout != null) {
            holder.expandedLayout.setTag(holder);
        }
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Evaluated before this method moves the cursor, so it reflects the row being bound.
        final boolean showSectionHeader = mSectionHelper.showSectionHeader(cursor, this);

        ContactViewHolder holder = (ContactViewHolder) view.getTag();

        int position = cursor.getPosition();

        // The number, label and type columns must all exist; otherwise the number fields are
        // cleared so a recycled view shows no stale number.
        if (idxContactNumber != -1) {
            if (idxContactNumberType != -1 && idxContactNumberLabel != -1) {
                holder.numberLabelText = (String) Phone.getTypeLabel(context.getResources(),
                        cursor.getInt(idxContactNumberType), cursor.getString(idxContactNumberLabel));
                holder.numberString = cursor.getString(idxContactNumber);

                holder.number.setText(StringUtils
                        .getHighlightedString(context, holder.numberString, mSearchTerm, null));

                // For example, a mobile type with no custom label gives the system type label
                // followed by ":".
                holder.numberLabel.setText(holder.numberLabelText + ":");
            } else {
                holder.numberLabel.setText("");
                holder.number.setText("");
                holder.numberString = null;
            }
        } else {
            holder.numberLabel.setText("");
            holder.number.setText("");
            holder.numberString = null;
        }

        // The contact-id column must hold a numeric string, because Long.parseLong below throws on
        // null or non-numeric text.
        String lookup = cursor.getString(idxLookUpKey);
        String contactId = cursor.getString(idxContactId);
        holder.lookup = lookup;
        holder.contactId = contactId;

        // calculate contact uri
        Uri contactUri = Contacts.getLookupUri(Long.parseLong(holder.contactId), holder.lookup);
        holder.quickBadge.assignContactUri(contactUri);

        /** START ---- Logic to display sub-number layout on multiple numbers --- START */
        boolean firstNumberOfContact = true;
        // A row is the first number of its contact when there is no previous row (position 0),
        // when its lookup key is null, or when the previous row's key differs; for example, if
        // rows 3 and 4 share a key, row 3 is first and row 4 is not.
        if (cursor.moveToPrevious()) {
            firstNumberOfContact = lookup == null || !lookup.equals(cursor.getString(idxLookUpKey));
        }

        // The cursor must be back on the bound row before the name and photo columns are read
        // below.
        cursor.moveToPosition(position);

        if (firstNumberOfContact) {
            if (cursor.moveToNext()) {
                if (lookup != null && lookup.equals(cursor.getString(idxLookUpKey))) {
                }
            }
            // Restores the bound row after the look-ahead.
            cursor.moveToPosition(position);
        }
        /** END ---- Logic to display sub-number layout on multiple numbers --- END */

        String displayName = cursor
                .getString(idxDisplayName);
        String displayNameSorted = cursor
                .getString(idxDisplayNameSorted);

        // With no display name, the number is shown as the name, or an empty string if the cursor
        // has no number column.
        if (!TextUtils.isEmpty(displayName)) {
            holder.displayNameText = displayName;
        } else {
            holder.displayNameText =
                    idxContactNumber != -1 ? cursor.getString(idxContactNumber) : "";
            displayName = holder.displayNameText;
        }

        StringUtils.highlightContactNameWithDoubleStyle(context, displayName, displayNameSorted, mSearchTerm,
                holder.displayName, cursor);

        Uri photoUri = null;
        // Photo and thumbnail URIs stay null when the column is missing or empty, and the avatar
        // helper receives them either way.
        if (idxPhotoUri >= 0 && cursor.getString(idxPhotoUri) != null) {
            photoUri = Uri.parse(cursor.getString(idxPhotoUri));
        }
        holder.photoUri = photoUri;

        Uri thumbUri = null;
        if (idxThumbUri >= 0 && cursor.getString(idxThumbUri) != null) {
            thumbUri = Uri.parse(cursor.getString(idxThumbUri));
        }

        // The first row of a contact shows the avatar and a single-number summary; later rows show
        // only the expanded number layout beneath it.
        if (firstNumberOfContact) {
            holder.quickBadge.setVisibility(View.VISIBLE);
            holder.quickBadgeImage.setVisibility(View.VISIBLE);
            BitmapUtils
                    .setRoundedCornerAvatar(context,
                            photoUri,
                            thumbUri,
                            holder.quickBadgeImage,
                            TextUtils.isEmpty(displayNameSorted) ? holder.displayNameText : displayNameSorted);
            holder.details.setVisibility(View.VISIBLE);
            holder.expandedLayout.setVisibility(View.GONE);

            holder.singleNumberDetailsLabel.setVisibility(View.VISIBLE);
            holder.singleNumberDetailsNumber.setVisibility(View.VISIBLE);

            // Copies the text already set on the label and number views, including the search
            // highlighting and the trailing colon.
            holder.singleNumberDetailsLabel.setText(holder.numberLabel.getText());
            holder.singleNumberDetailsNumber.setText(holder.number.getText());

            holder.wholeView.setOnClickListener(mOnNumberClickListener);
            holder.wholeView.setOnLongClickListener(mOnLongNumberClickListener);
        } else {
            holder.details.setVisibility(View.GONE);
            holder.expandedLayout.setVisibility(View.VISIBLE);
        }

        // The expanded layout is clickable on every row, including first rows where it is hidden.
        holder.expandedLayout.setOnClickListener(mOnNumberClickListener);
        holder.expandedLayout.setOnLongClickListener(mOnLongNumberClickListener);

        // Disable number if the lookup is null
        if (lookup == null) {
            // A row without a lookup key cannot be called from a click, so its summary is hidden
            // and its click listeners are removed.
            holder.singleNumberDetailsLabel.setVisibility(View.GONE);
            holder.singleNumberDetailsNumber.setVisibility(View.GONE);
            holder.wholeView.setOnClickListener(null);
            holder.wholeView.setClickable(false);
            holder.expandedLayout.setOnClickListener(null);
            holder.expandedLayout.setClickable(false);
        }

        // Show section header if a person changes at this position in the alphabet
        TextView header = (TextView) view.findViewById(R.id.alphabet_header_text);
        if (showSectionHeader) {
            // Called with the cursor still on the bound row, so the header text matches this row's
            // section.
            header.setText(getHeaderSectionForPosition(cursor.getPosition()));
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Logger.d(LOGTAG, "--> swapCursor count: " + (cursor != null ? cursor.getCount() : "null"));

        // With a null cursor every index is -1 and getSections(Cursor) clears the section data.
        if (cursor == null) {
            idxDisplayName = -1;
            idxContactId = -1;
            idxPhotoUri = -1;
            idxThumbUri = -1;
            idxContactNumber = -1;
            idxContactNumberLabel = -1;
            idxContactNumberType = -1;
            idxLookUpKey = -1;
            idxDisplayNameSorted = -1;
        } else {
            idxDisplayName = cursor.getColumnIndex("search_display_name");
            // The other columns are looked up only when the display-name column is present;
            // otherwise they keep their previous values.
            if (idxDisplayName != -1) {
                idxContactId = cursor.getColumnIndex("search_contact_id");
                idxPhotoUri = cursor.getColumnIndex("search_photo_uri");
                idxThumbUri = cursor.getColumnIndex("search_thumb_uri");
                idxContactNumber = cursor.getColumnIndex("search_number");
                idxContactNumberLabel = cursor.getColumnIndex("search_number_label");
                idxContactNumberType = cursor.getColumnIndex("search_number_type");
                idxLookUpKey = cursor.getColumnIndex("search_lookup_key");

                idxDisplayNameSorted = cursor.getColumnIndex("search_display_name_sorted");
            }
        }
        // Must run after the indexes are set, because it reads idxDisplayNameSorted from the new
        // cursor; it runs before super.swapCursor, which attaches the cursor to the adapter.
        getSections(cursor);
        return super.swapCursor(cursor);
    }

    /**
     * Caches a row's child views together with the data of its last bind; the click listeners read
     * its number, name, label and photo URI.
     */
    public class ContactViewHolder {
        public TextView displayName;

        public TextView number;
        public TextView numberLabel;
        public String numberString;
        public String numberLabelText;

        public View details;
        public TextView singleNumberDetailsNumber;
        public TextView singleNumberDetailsLabel;
        public ImageView quickBadgeImage;
        public View expandedLayout;

        public Uri photoUri;
        public View wholeView;
        public TransparentQuickContactBadge quickBadge;
        public String lookup;
        public String contactId;
        public String displayNameText;
    }

    // ///////////////////// Section
    private void getSections(Cursor cursor) {
        // A null cursor leaves both section fields null, so the SectionIndexer methods must not be
        // called until a cursor is set.
        if (cursor == null) {
            mAlphaIndexer = null;
            mSections = null;
            return;
        }
        mAlphaIndexer = new HashMap<String, Integer>();
        String displayNameStr;

        // The scan moves the cursor through every row, so its position is saved and restored
        // afterwards.
        int oldPos = cursor.getPosition();
        if (cursor.moveToFirst()) {
            do {
                String sortedName = cursor.getString(idxDisplayNameSorted);
                // Rows with an empty sorted name get the key "", which sorts before every letter
                // and so becomes section 0.
                displayNameStr = TextUtils.isEmpty(sortedName) ? "" : sortedName.substring(0, 1)
                        .toUpperCase(Locale.getDefault());

                displayNameStr = Utility.removeAccentsAndDiacritics(displayNameStr);

                // Only the first row for a key is stored, which assumes the cursor is ordered by
                // sorted name; for example, rows Alex(0), Anna(1), Bob(2) give A→0 and B→2.
                if (!mAlphaIndexer.containsKey(displayNameStr)) {
                    mAlphaIndexer.put(displayNameStr, cursor.getPosition());
                }
            } while (cursor.moveToNext());
        }
        cursor.moveToPosition(oldPos);

        Set<String> alphaIndexerKeys = mAlphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> alphaIndexerIterator = new ArrayList<String>(alphaIndexerKeys);

        // Sorts by natural String order, so the sections follow character codes, not locale
        // collation.
        Collections.sort(alphaIndexerIterator);
        mSections = new String[alphaIndexerIterator.size()];
        for (int i = 0; i < alphaIndexerIterator.size(); i++) {
            mSections[i] = alphaIndexerIterator.get(i);
        }
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int result;
        try {
            // For the example above, section 1 ("B") returns position 2; an index out of range
            // lands in the catch.
            result = mAlphaIndexer.get(mSections[sectionIndex]);
        } catch (Exception e) {
            Logger.d(LOGTAG, "getPositionForSection asked for sectionIndex[" + sectionIndex + "]. Sections size: "
                    + mSections.length);
            //If an exception is thrown we return the last section index
            result = mSections.length - 1;
        }
        return result;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans from the last section backwards and returns the first section whose start position
        // is at or before the given position; with A→0 and B→2, position 1 gives section 0 and
        // position 5 gives section 1.
        for (int i = mSections.length - 1; i >= 0; i--) {
            if (position >= mAlphaIndexer.get(mSections[i])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void configureTopHeader(TextView header, int firstVisibleItem, int direction) {
        // Reads from the adapter's shared cursor, which getHeaderSectionForPosition leaves
        // positioned at firstVisibleItem.
        header.setText(getHeaderSectionForPosition(firstVisibleItem));
    }

    @Override
    public String getHeaderSectionForPosition(int itemPos) {
        final Cursor cursor = getCursor();
        String header = "";
        if (cursor != null) {
            // Moves the adapter's cursor and does not restore it; the header uses the same
            // first-letter rule as getSections(Cursor), so it matches a section key.
            cursor.moveToPosition(itemPos);
            String sortedName = cursor.getString(idxDisplayNameSorted);
            header = TextUtils.isEmpty(sortedName) ? "" : sortedName.substring(0, 1).toUpperCase(Locale.getDefault());

            header = Utility.removeAccentsAndDiacritics(header);
        }
        return header;
    }
    // /////////////////////// /Section


    public String getSearchFilterString() {
        return mSearchTerm;
    }

    /**
     * The new term applies to rows bound after this call; the adapter does not rebind on its own.
     */
    public void setSearchFilterString(String searchTerm) {
        mSearchTerm = searchTerm;
    }
}
