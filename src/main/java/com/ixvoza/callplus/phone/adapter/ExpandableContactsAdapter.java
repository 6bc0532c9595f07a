/*
 * Adapts a contacts search cursor to an expandable list: each group row is one contact with its
 * primary number, and expanding it shows that contact's other numbers. Child rows are not returned
 * from getChildrenCursor. They are loaded through the loader manager with the contact id as loader
 * id, and they come back through setChildrenCursor, which uses mGroupMap to turn that id into a
 * group position. setGroupCursor resolves the "search_" column indexes and then builds the
 * initial-letter sections used for fast scroll and the pinned header. Tapping a number opens the
 * call composer or places a call, asking for call permission when needed.
 */
package com.ixvoza.callplus.phone.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.ExpandableSectionListView;
import com.ixvoza.callplus.component.SectionHelper;
import com.ixvoza.callplus.component.TransparentQuickContactBadge;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.interfaces.SectionInterface;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.BaseFragmentActivity;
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
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as the tree adapter, the fast-scroll section indexer and the scroll listener that keeps
 * the list's top header in step with the first visible row.
 */
public class ExpandableContactsAdapter extends CursorTreeAdapter implements SectionInterface, SectionIndexer, OnScrollListener {

    private static final String LOGTAG = ExpandableContactsAdapter.class.getName();
    //GROUP CURSOR
    //display columns
    protected int idxDisplayName;
    /**
     * Group cursor column indexes, resolved in setGroupCursor; a null cursor sets them to -1, and
     * -1 also marks a column the cursor does not have.
     */
    protected int idxContactId;
    protected int idxPhotoUri;
    protected int idxThumbUri;
    protected int idxContactNumber;
    protected int idxContactNumberLabel;
    protected int idxContactNumberType;
    protected int idxLookUpKey;
    protected int idxSuperPrimary;
    protected int idxCount;
    protected int idxContactNumberOrder;
    protected int idxDisplayNameSorted;
    //CHILD CURSOR
    //display columns
    protected int matrixIdxContactNumber;
    /**
     * Child cursor column indexes, shared by all groups and overwritten by each setChildrenCursor
     * call, so they describe the child cursor delivered most recently.
     */
    protected int matrixIdxContactNumberLabel;
    protected int matrixIdxContactNumberType;
    protected int matrixIdxContactDisplayNamesorted;
    protected int matrixIdxContactDisplayName;
    protected int matrixIdxContactNumberOrder;
    //Sections for fastScroll
    protected HashMap<String, Integer> mAlphaIndexer;
    /**
     * Distinct normalized initials in cursor order; mAlphaIndexer maps each one to the first group
     * position that starts with it.
     */
    protected ArrayList<String> mSections;
    /**
     * Maps a contact id to its group position; getChildrenCursor fills it and setChildrenCursor
     * reads it to route loaded children to the right group.
     */
    private HashMap<Integer, Integer> mGroupMap = new HashMap<Integer, Integer>();
    protected LoaderCallbacks mLoaderCallbacks;
    protected ExpandContactInterface mExpandInterface;
    protected BaseFragmentActivity mActivity;
    protected LayoutInflater mLayoutInflater;

    /**
     * Passed on to the call composer, the call and the long-click dialog, and used to pick the
     * mode of the permission request.
     */
    private String mTrigger;

    protected OnClickListener mOnNumberClickListener;
    protected OnLongClickListener mOnLongNumberClickListener;
    protected OnClickListener mOnExpandClickListener;
    /**
     * Decides in bindGroupView whether a group row shows its letter header.
     */
    public SectionHelper mSectionHelper;

    /**
     * The context is cast to BaseFragmentActivity, so any other context type throws
     * ClassCastException here.
     */
    @SuppressWarnings("deprecation")
    public ExpandableContactsAdapter(Context context, Cursor c, ExpandContactInterface expandInterface, LoaderCallbacks loadercallbacks, String trigger) {
        super(c, context);
        mActivity = (BaseFragmentActivity) context;
        mLayoutInflater = LayoutInflater.from(context);
        mExpandInterface = expandInterface;
        mLoaderCallbacks = loadercallbacks;
        mTrigger = trigger;

        // On a device without the alternative UX, a number that is not empty or a landline opens
        // the call composer. In every other case the number is called directly if the phone
        // permission is granted. Otherwise, inside a PhoneActivity, the user sees a snackbar after
        // "don't ask again" or gets a permission request. Outside a PhoneActivity, nothing
        // happens.
        mOnNumberClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ContactViewHolder) {
                    boolean isTablet = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
                    ContactViewHolder holder = (ContactViewHolder) v.getTag();

                    if (!isTablet && !PhoneNumberUtilsWrapper.isEmptyOrLandline(v.getContext(), holder.numberString, false)) {
                        CallComposerActivity.launchCallComposerActivity(mActivity, holder.group_displayNameString, holder.numberString, null, holder.numberLabelString, holder.group_photoUri, mTrigger, true);
                    } else {
                        if (NewPermissionModelUtils.checkPhoneCallPermission(mActivity)) {
                            TelephonyUtils.callNumber(mActivity, holder.numberString, mTrigger, "not-set");
                        } else if (mActivity instanceof PhoneActivity) {
                            String triggerMode = "full-screen-contacts";
                            SoftReference<Activity> mSoftActivity = new SoftReference<Activity>(mActivity);
                            Boolean mDontAskCheck = NewPermissionModelUtils.isDontAskMeAgain(mSoftActivity, Manifest.permission.CALL_PHONE);
                            if (mDontAskCheck) {
                                ((PhoneActivity) mActivity).showPermissionSnackbar(R.string.c_snackbar_phone_permission);
                            } else {
                                // mTrigger must be non-null here because equals is called on it.
                                // "TRIGGER_FAVORITES" gives "full-screen-favorites",
                                // "TRIGGER_DIALER" gives "full-screen-dialer", and any other value
                                // keeps "full-screen-contacts".
                                if (mTrigger.equals("TRIGGER_FAVORITES")) {
                                    triggerMode = "full-screen-favorites";
                                } else if (mTrigger.equals("TRIGGER_CONTACTS")) {
                                    triggerMode = "full-screen-contacts";
                                }
                                if (mTrigger.equals("TRIGGER_DIALER")) {
                                    triggerMode = "full-screen-dialer";
                                }
                                // 77 is the request code under which the permission result comes
                                // back to the activity.
                                NewPermissionModelUtils.requestPermissions(mSoftActivity, Manifest.permission.CALL_PHONE, 77, triggerMode);
                            }
                        }
                    }
                }
            }
        };
        // Shows the long-click dialog for the tapped number and contact name. If anything throws,
        // the error is logged and false is returned, so the long click is not consumed.
        mOnLongNumberClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    if (view.getTag() instanceof ContactViewHolder) {
                        ContactViewHolder holder = (ContactViewHolder) view.getTag();

                        OnLongClickDialog onLongClickdialog = OnLongClickDialog.newInstance(holder.numberString, null, null, mTrigger, holder.group_displayNameString);
                        onLongClickdialog.show(mActivity.getSupportFragmentManager(), "");

                    }
                } catch (Exception e) {
                    Logger.e(LOGTAG, "ExpandableContactsAdapeter:", e);
                    return false;
                }
                return true;
            }
        };
        // Passes the holder's group_position to the expand interface; that position is refreshed
        // on each group bind, so recycled rows expand the right contact.
        mOnExpandClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof ContactViewHolder) {
                    ContactViewHolder holder = (ContactViewHolder) view.getTag();
                    mExpandInterface.expandContact(holder.group_position);
                }
            }
        };
        mSectionHelper = new SectionHelper(mActivity);

    }
    //SCROLL AND SECTION

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * Tells the section list view which row is first so it can redraw its pinned header.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof ExpandableSectionListView) {
            ExpandableSectionListView sectionListView = (ExpandableSectionListView) view;
            sectionListView.configureTopHeaderView(firstVisibleItem);
        }
    }

    /**
     * Returns null until a non-null group cursor has been set.
     */
    @Override
    public Object[] getSections() {
        return (mSections != null) ? mSections.toArray() : null;
    }

    /**
     * An index outside the list, or a letter missing from the indexer, throws into the catch,
     * which returns mSections.size() - 1; for sections [A, B, C] and index 5, that gives 2.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        int position;
        try {
            position = mAlphaIndexer.get(mSections.get(sectionIndex));
        } catch (final Exception e) {
            Logger.d(LOGTAG, "getPositionForSection asked for sectionIndex[" + sectionIndex + "]. Sections size: " + mSections.size());
            position = mSections.size() - 1;
        }
        return position;
    }

    /**
     * Scans from the last section backward and returns the first section whose start is at or
     * before position. With A at 0, B at 4 and C at 9, position 6 skips C (9 > 6) and returns 1. A
     * position before every start gives 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        for (int i = mSections.size() - 1; i >= 0; i--) {
            if (position >= mAlphaIndexer.get(mSections.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sets the pinned header to the letter of the first visible group; the alpha argument is not
     * applied.
     */
    @Override
    public void configureTopHeader(TextView headerView, int firstVisibleItem, int alpha) {
        if (headerView != null) {
            headerView.setText(getHeaderSectionForPosition(firstVisibleItem));
        }
    }

    /**
     * getGroup moves the group cursor to position. The first character of the sorted name is
     * uppercased in the default locale and has its accents removed by Utility. The result is ""
     * when there is no cursor or the sorted name is empty.
     */
    @Override
    public String getHeaderSectionForPosition(int position) {
        String returnValue = "";
        Cursor cursor = getGroup(position);

        if (cursor != null) {
            String name = cursor.getString(idxDisplayNameSorted);
            if (!TextUtils.isEmpty(name)) {
                String letter = name.substring(0, 1).toUpperCase(Locale.getDefault());
                returnValue = Utility.removeAccentsAndDiacritics(letter);
            }
        }
        return returnValue;
    }

    //GROUP CURSOR
    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {

        // Group row layout; tags and listeners are set once here and reused when the row is
        // recycled.
        View bindingView = mLayoutInflater.inflate(R.layout.c_expandable_contact_item, parent, false);

        ContactViewHolder holder = createContactsHolder(bindingView);

        // The holder is tagged on the root, the call area and the expand button, because each
        // listener reads the holder from the view it receives.
        bindingView.setTag(holder);
        holder.group_callArea.setTag(holder);
        holder.group_expandButton.setTag(holder);
        bindingView.setOnClickListener(mOnNumberClickListener);
        holder.group_callArea.setOnClickListener(mOnNumberClickListener);
        holder.group_callArea.setOnLongClickListener(mOnLongNumberClickListener);

        return bindingView;
    }

    /**
     * Looks up the group row's child views once per inflated row and forces the quick contact
     * badge visible.
     */
    protected ContactViewHolder createContactsHolder(View bindingView) {
        ContactViewHolder holder = new ContactViewHolder();
        holder.group_displayNameTextView = (TextView) bindingView.findViewById(R.id.contact_name);
        holder.group_quickBadgeImage = (ImageView) bindingView.findViewById(R.id.avatar_contact_image);
        holder.group_quickBadge = (TransparentQuickContactBadge) bindingView.findViewById(R.id.avatar_quickbadge);
        holder.group_quickBadge.setVisibility(View.VISIBLE);
        holder.group_singleNumberDetailsLabel = (TextView) bindingView.findViewById(R.id.contact_single_number_details_label);
        holder.group_singleNumberDetailsNumber = (TextView) bindingView.findViewById(R.id.contact_single_number_details_number);
        holder.group_expandButton = bindingView.findViewById(R.id.expand_button);
        holder.group_callArea = bindingView.findViewById(R.id.c_contact_call_area);
        return holder;
    }

    /**
     * The header uses INVISIBLE rather than GONE, so rows with and without a header take the same
     * space.
     */
    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        setContactContentsFromHolder(context, holder, cursor, isExpanded);
        TextView headerText = (TextView) view.findViewById(R.id.alphabet_header_text);

        boolean show = mSectionHelper.showSectionHeader(cursor, this);

        if (show) {
            headerText.setText(getHeaderSectionForPosition(cursor.getPosition()));
            headerText.setVisibility(View.VISIBLE);
        } else {
            headerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Label and number are read only when the number, type and label columns all exist. Otherwise
     * numberString becomes null, and numberLabelString keeps whatever the recycled holder held
     * before.
     */
    protected void setContactContentsFromHolder(Context context, ContactViewHolder holder, Cursor cursor, boolean isExpanded) {
        cursor.getPosition();

        if (idxContactNumber != -1) {
            if ((idxContactNumberType != -1) && (idxContactNumberLabel != -1)) {
                holder.numberLabelString = (String) Phone.getTypeLabel(context.getResources(), cursor.getInt(idxContactNumberType), cursor.getString(idxContactNumberLabel));
                holder.numberString = cursor.getString(idxContactNumber);
            } else {
                holder.numberString = null;
            }
        } else {
            holder.numberString = null;
        }

        // The contact id column must hold a numeric string, because Long.parseLong throws on null
        // or non-numeric text; the lookup URI built from the id and lookup key drives the quick
        // contact badge.
        String currentLookUpKey = cursor.getString(idxLookUpKey);
        holder.group_lookup = currentLookUpKey;
        holder.group_contactId = cursor.getString(idxContactId);
        Uri lookupUri = Contacts.getLookupUri(Long.parseLong(holder.group_contactId), holder.group_lookup);

        holder.group_quickBadge.assignContactUri(lookupUri);

        // Any non-zero is_super_primary value counts as true.
        holder.super_primary = (cursor.getInt(idxSuperPrimary) == 0) ? false : true;
        holder.count = cursor.getInt(idxCount);
        // Stored so that mOnExpandClickListener knows which group to expand.
        holder.group_position = cursor.getPosition();
        holder.group_expandButton.setOnClickListener(mOnExpandClickListener);
        holder.group_expandButton.setSelected(isExpanded);

        String displayName = cursor.getString(idxDisplayName);
        // Set the name
        String displayNamesorted = cursor.getString(idxDisplayNameSorted);

        // Without a display name, the row falls back to the number, or to "" when there is no
        // number column; the chosen value is also what the composer receives.
        if (!TextUtils.isEmpty(displayName)) {
            holder.group_displayNameString = displayName;
        } else {
            if (idxContactNumber != -1) {
                displayName = cursor.getString(idxContactNumber);
            } else {
                displayName = "";
            }
            holder.group_displayNameString = displayName;
        }

        StringUtils.setContactNameWithDoubleStyle(context, displayName, displayNamesorted, holder.group_displayNameTextView);

        // The URI is null when the column is missing or holds null; the full photo URI is kept for
        // the composer, and both URIs go to the avatar loader.
        Uri photoUri = (idxPhotoUri < 0 || cursor.getString(idxPhotoUri) == null) ? null : Uri.parse(cursor.getString(idxPhotoUri));
        holder.group_photoUri = photoUri;
        Uri thumbUri = (idxThumbUri < 0 || cursor.getString(idxThumbUri) == null) ? null : Uri.parse(cursor.getString(idxThumbUri));
        BitmapUtils.setRoundedCornerAvatar(context, photoUri, thumbUri, holder.group_quickBadgeImage, displayNamesorted);
        holder.group_singleNumberDetailsLabel.setText(holder.numberLabelString + ":");
        holder.group_singleNumberDetailsNumber.setText(holder.numberString);

        // The expand button is shown only for contacts with at least two numbers; a count of 1 or
        // 0 hides it with GONE.
        if (holder.count < 2) {
            holder.group_expandButton.setVisibility(View.GONE);
        } else {
            holder.group_expandButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The indexes must be resolved before getSections, which reads idxDisplayNameSorted. The other
     * indexes are read only when search_display_name exists; otherwise they keep their earlier
     * values.
     */
    @Override
    public void setGroupCursor(Cursor cursor) {

        if (cursor == null) {
            idxDisplayNameSorted = idxCount = idxSuperPrimary = idxLookUpKey = idxContactNumberType = idxContactNumberLabel = idxContactNumber = idxContactId = idxPhotoUri = idxThumbUri = idxDisplayName = -1;
        } else {
            idxDisplayName = cursor.getColumnIndex("search_display_name");
            if (idxDisplayName != -1) {
                idxContactId = cursor.getColumnIndex("search_contact_id");
                idxPhotoUri = cursor.getColumnIndex("search_photo_uri");
                idxThumbUri = cursor.getColumnIndex("search_thumb_uri");
                idxContactNumber = cursor.getColumnIndex("search_number");
                idxContactNumberLabel = cursor.getColumnIndex("search_number_label");
                idxContactNumberType = cursor.getColumnIndex("search_number_type");
                idxLookUpKey = cursor.getColumnIndex("search_lookup_key");
                idxSuperPrimary = cursor.getColumnIndex("search_is_super_primary");
                idxCount = cursor.getColumnIndex("search_number_count");
                idxContactNumberOrder = cursor.getColumnIndex("search_mobile_number_order_idx");
                idxDisplayNameSorted = cursor.getColumnIndex("search_display_name_sorted");
            }
        }

        // Builds the sections before the adapter switches to the new cursor, so section lookups
        // match the data being shown.
        getSections(cursor);

        super.setGroupCursor(cursor);
    }

    //CHILD CURSOR
    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup viewgroup) {
        View bindingView = mLayoutInflater.inflate(R.layout.c_contact_child_layout, viewgroup, false);
        ContactViewHolder holder = new ContactViewHolder();
        holder.child_number = (TextView) bindingView.findViewById(R.id.child_contacts_number);
        holder.child_label = (TextView) bindingView.findViewById(R.id.child_contacts_label);
        bindingView.setTag(holder);
        bindingView.setOnClickListener(mOnNumberClickListener);
        bindingView.setOnLongClickListener(mOnLongNumberClickListener);
        return bindingView;
    }

    /**
     * Child number, label and name come from the indexes of the child cursor set most recently. If
     * the number, type or label column is missing, the row is blanked, and the holder keeps the
     * values it had before.
     */
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        String numberString;
        String labelString;
        if (matrixIdxContactNumber != -1 && matrixIdxContactNumberType != -1 && matrixIdxContactNumberLabel != -1) {
            labelString = (String) Phone.getTypeLabel(context.getResources(), cursor.getInt(matrixIdxContactNumberType), cursor.getString(matrixIdxContactNumberLabel));
            numberString = cursor.getString(matrixIdxContactNumber);
            holder.numberString = numberString;
            holder.numberLabelString = labelString;
            holder.child_number.setText(numberString);
            String displayName = cursor.getString(matrixIdxContactDisplayName);
            // The contact name is stored so that a tap on a child number can pass it to the call
            // composer or the dialog.
            holder.group_displayNameString = displayName;
            holder.child_label.setText(labelString + ":");
        } else {
            holder.child_number.setText("");
            holder.child_label.setText("");
        }

    }

    /**
     * The first argument is looked up in mGroupMap, which getChildrenCursor keys by contact id, so
     * callers pass the loader id. For example, contact 1234 at group 7 makes
     * setChildrenCursor(1234, c) deliver c to group 7. An id with no mapping is ignored.
     */
    @Override
    public void setChildrenCursor(int groupPosition, Cursor childCursor) {
        if (childCursor == null) {
            matrixIdxContactDisplayName = matrixIdxContactDisplayNamesorted = matrixIdxContactNumberType = matrixIdxContactNumberLabel = matrixIdxContactNumber = -1;
        } else {
            matrixIdxContactNumber = childCursor.getColumnIndex("search_number");
            matrixIdxContactNumberLabel = childCursor.getColumnIndex("search_number_label");
            matrixIdxContactNumberType = childCursor.getColumnIndex("search_number_type");
            matrixIdxContactNumberOrder = childCursor.getColumnIndex("search_mobile_number_order_idx");
            matrixIdxContactDisplayNamesorted = childCursor.getColumnIndex("search_display_name_sorted");
            matrixIdxContactDisplayName = childCursor.getColumnIndex("search_display_name");
        }

        Integer mapped = mGroupMap.get(groupPosition);
        Logger.d(LOGTAG, "---> setChildrenCursor: " + groupPosition + " = " + mapped + " count = " + (childCursor == null ? 0 : childCursor.getCount()));
        if (mapped != null) {
            if (childCursor != null) {
                // Positions the child cursor on its first row before handing it to the tree
                // adapter; a NullPointerException from that hand-off is caught and dropped.
                childCursor.moveToFirst();
            }
            try {
                super.setChildrenCursor(mapped, childCursor);
            } catch (NullPointerException e) {
            }
        }

    }

    /**
     * Always returns null, because children load asynchronously. The loader id is the contact id
     * cast to int, and the Bundle carries the contact id and the _ID column value. An existing
     * loader that has not been reset is restarted with the new arguments; otherwise one is
     * created.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {

        // Skipped when the group cursor has no contact id column, so such groups never load
        // children.
        if (idxContactId >= 0) {
            int groupPosition = groupCursor.getPosition();
            Cursor c = getGroup(groupPosition);
            long contactId = c.getLong(idxContactId);
            Logger.d(LOGTAG, "---> getChildrenCursor " + contactId + " = " + groupPosition);

            String contactSource = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
            if (mActivity != null) {
                Bundle pars = new Bundle();
                pars.putString("search_contact_id", Long.toString(contactId));
                pars.putString(ContactsContract.Contacts._ID, contactSource);
                // Records the id-to-position mapping before starting the loader, so the later
                // setChildrenCursor call can find the group.
                mGroupMap.put((int) contactId, groupPosition);
                Loader<Object> loader;
                try {
                    loader = mActivity.getSupportLoaderManager().getLoader((int) contactId);
                    if (loader != null && !loader.isReset()) {
                        mActivity.getSupportLoaderManager().restartLoader((int) contactId, pars, mLoaderCallbacks);
                    } else {
                        mActivity.getSupportLoaderManager().initLoader((int) contactId, pars, mLoaderCallbacks);
                    }
                } catch (Throwable e) {
                    // Any failure while starting the loader is only logged, and the group stays
                    // without children.
                    Logger.w(LOGTAG, "Error loading children of expandable contact: ", e);
                }

            }
        }

        return null;
    }

    /**
     * The host gets the group position to expand through expandContact.
     */
    public interface ExpandContactInterface {
        boolean isContactExpanded(int groupPosition);

        void expandContact(int groupPosition);
    }

    /**
     * One holder type serves both row kinds: group rows fill the group_ fields, child rows fill
     * child_number and child_label, and both fill the number, label and name that the click
     * listeners read.
     */
    public class ContactViewHolder {

        public TextView group_displayNameTextView;
        public boolean super_primary;
        public ImageView group_quickBadgeImage;
        public String group_contactId;
        public String group_lookup;
        public int count;
        public TransparentQuickContactBadge group_quickBadge;
        public View group_expandButton;
        public String group_displayNameString;
        public int group_position;
        public TextView group_singleNumberDetailsLabel;
        public TextView group_singleNumberDetailsNumber;
        public String numberString;
        public String numberLabelString;
        public Uri group_photoUri;
        public View group_callArea;

        //for child
        public TextView child_number;
        public TextView child_label;

    }

    /**
     * Records the first cursor position of each new normalized initial. For sorted names Adam,
     * Anna and Bob, this gives sections [A, B] with A at 0 and B at 2. Empty names are skipped,
     * and a null cursor clears both structures.
     */
    protected void getSections(Cursor cursor) {
        if (cursor == null) {
            mAlphaIndexer = null;
            mSections = null;
        } else {
            mSections = new ArrayList<String>();
            mAlphaIndexer = new HashMap<String, Integer>();

            int oldCursorPos = cursor.getPosition();
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(idxDisplayNameSorted);
                    if (!TextUtils.isEmpty(name)) {
                        String letter = name.substring(0, 1).toUpperCase(Locale.getDefault());
                        final String normalizedString = Utility.removeAccentsAndDiacritics(letter);
                        if (normalizedString != null && !mAlphaIndexer.containsKey(normalizedString)) {
                            mAlphaIndexer.put(normalizedString, cursor.getPosition());
                            mSections.add(normalizedString);
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Restores the cursor's earlier position, because the scan moves the same cursor the
            // adapter binds from.
            cursor.moveToPosition(oldCursorPos);
        }
    }

}
