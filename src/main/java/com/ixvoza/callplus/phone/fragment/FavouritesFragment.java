/*
 * Shows the user's starred contacts in an expandable list, with a footer that presents up to three
 * of the most frequently contacted people. When no favourites exist, the list shows the frequently
 * contacted contacts instead. A background loader with id GROUP runs two queries: one on the app's
 * provider for starred contacts, and one on the Contacts provider for the ten most contacted
 * contacts with a phone number, for which it also builds a numbers map. onLoadFinished passes
 * these cursors to the adapter, fills the footer through updateField and picks the header text.
 * Loaders with any other id load a contact's child rows, which go to the adapter under that loader
 * id. A local broadcast about the contacts permission restarts the GROUP loader; the receiver is
 * only registered between onStart and onStop.
 */
package com.ixvoza.callplus.phone.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.ExpandableSectionListView;
import com.ixvoza.callplus.component.TransparentQuickContactBadge;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.phone.activity.SettingsActivity;
import com.ixvoza.callplus.phone.activity.SettingsCallActivity;
import com.ixvoza.callplus.phone.adapter.ExpandableContactsAdapter;
import com.ixvoza.callplus.phone.adapter.ExpandableFavoritesAdapter;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.CallPlusContactInfo;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.MostContactedUtils;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.StringUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.loaders.ContactsChildrenLoader;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FavouritesFragment extends BasePhoneFragment implements LoaderManager.LoaderCallbacks<Object>, ExpandableContactsAdapter.ExpandContactInterface {
    private static final String LOGTAG = FavouritesFragment.class.getName();
    public static final String FAKE_ID_COLUMN = "_id";
    public static final String FAKE_COLUMN = "fake_column";
    /**
     * Id of the favourites loader. onCreateLoader treats every id other than -1 as a child-row
     * loader, so child loader ids must never be -1.
     */
    private static final int GROUP = -1;

    private TextView mEmptyTextView;
    private View mEmptyViewPermission;
    private ExpandableSectionListView mListView;
    private ExpandableFavoritesAdapter mAdapter;
    private View mFirstMostContacted;
    private View mSecondMostContacted;
    private View mThirdMostContacted;
    /**
     * Footer holding the three most-contacted slots. updateField removes it when there is no
     * most-contacted data and adds it back when data returns.
     */
    private View mListFooter;
    private TextView mExternalListHeader;
    /**
     * Built in onCreate and registered only while the fragment is started, so permission
     * broadcasts that arrive while it is stopped restart nothing.
     */
    private BroadcastReceiver mPermissionChangeBroadcastReceiver;


    public static FavouritesFragment newInstance(String title) {
        FavouritesFragment fragment = new FavouritesFragment();
        // The title is stored through the base class setter; the fragment is otherwise created
        // with default state.
        fragment.setTitle(title);
        return fragment;
    }

    /**
     * Create the permission change broadcast receiver.
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mPermissionChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOGTAG, "LocalBroadcast received: " + intent.getAction());
                // restartLoader drops the current GROUP loader and starts a fresh query, so the
                // permission check in loadInBackground runs again and the result switches between
                // data and the permission prompt.
                getLoaderManager().restartLoader(GROUP, null, FavouritesFragment.this);
            }
        };

    }

    /**
     * Init the layout of the fragment and bind views.
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.c_favourites_tab_layout, container, false);

        // The footer is inflated without a parent because it is attached later as a list footer
        // view, which is why the lint warning is suppressed.
        mListFooter = inflater.inflate(R.layout.c_first_three_most_contacted_layout, null, false);

        mExternalListHeader = (TextView) v.findViewById(R.id.c_list_header);
        mFirstMostContacted = mListFooter.findViewById(R.id.first_most_contacted);
        // The adapter starts with no cursor; it only gets data when the GROUP loader delivers
        // through onLoadFinished.
        mAdapter = new ExpandableFavoritesAdapter(getActivity(), null, this, this);

        View emptyView = v.findViewById(android.R.id.empty);
        mEmptyTextView = (TextView) emptyView.findViewById(R.id.c_favorites_empty_text);
        mEmptyViewPermission = emptyView.findViewById(R.id.c_favorites_empty_permission);

        mListView = (ExpandableSectionListView) v.findViewById(android.R.id.list);
        // The footer is attached before the adapter is set; updateField later removes it or adds
        // it back depending on the most-contacted data.
        mListView.addFooterView(mListFooter);
        mListView.setEmptyView(emptyView);
        mListView.setAdapter(mAdapter);

        mSecondMostContacted = mListFooter.findViewById(R.id.second_most_contacted);
        mThirdMostContacted = mListFooter.findViewById(R.id.third_most_contacted);
        // initLoader reuses an existing GROUP loader with its cached result if one exists, and
        // creates a FavoritesLoader otherwise.
        getLoaderManager().initLoader(GROUP, null, this);
        return v;
    }

    /**
     * Init the loader and set the empty texts.
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Calling initLoader again here is harmless if the loader already exists.
        // setPermissionTexts runs again because the permission state may have changed while the
        // fragment was paused.
        getLoaderManager().initLoader(GROUP, null, this);
        setPermissionTexts();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // The action must match the string used by the sender exactly, or onReceive never fires.
        filter.addAction("ACTION_READ_CONTACTS_PERMISSION_CHANGED");
        LocalBroadcastManager.getInstance(
                getContext()).registerReceiver(mPermissionChangeBroadcastReceiver, filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        // Must mirror the registration in onStart; unregistering a receiver that was never
        // registered would not match this pairing.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPermissionChangeBroadcastReceiver);
    }

    /**
     * Update the layout fields with data form Most Frequently Contacted section.
     *
     * @param cursor The cursor with the detail inforamtion of contact.
     */
    private void updateField(Cursor cursor) {
        // initialisation of contacts id and names
        String secondContact = "";
        // -1 and empty strings stand for an absent second or third contact. They are passed
        // unchanged to MostContactedUtils when fewer than three rows exist.
        String thirdContact = "";
        long secondContactId = -1;
        long thirdContactId = -1;
        // The display settings decide which name columns are read below: a value of 0 selects the
        // primary column and any other value selects the alternative one.
        final SharedPreferences prefs = getContext().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);

        // A null, closed or empty cursor takes the else branch, which removes the footer entirely.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {

            int name;
            if (prefs.getInt("SETTINGS_DISPLAY_OPTION_FORMAT_NAME", 0) == 0) {
                name = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            } else {
                name = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE);
            }

            int displayNameSorted;
            if (prefs.getInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 0) == 0) {
                displayNameSorted = cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY);
            } else {
                displayNameSorted = cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_ALTERNATIVE);
            }

            // re-add the footer if it was removed
            if (mListView.getFooterViewsCount() == 0) {
                // Restores the footer if an earlier call with no data removed it, so that it shows
                // again once most-contacted rows exist.
                mListView.addFooterView(mListFooter);
            }

            Logger.d(LOGTAG, "Most frequently contacted: " + cursor.getString(name) + " Times: " + cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));

            // The cursor is ordered by times contacted, descending, so row one is the most
            // contacted contact. Only the first three of up to ten rows are used.
            long firstMostContactedId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String firstMostContactedname = cursor.getString(name);
            String firstMostContactednameSorted = cursor.getString(displayNameSorted);

            // setNameAndPicture first writes the sorted name into contact_name_first_word. The
            // next call then gives that same TextView the styled name built from both name forms.
            setNameAndPicture(mFirstMostContacted, cursor, firstMostContactedId, firstMostContactednameSorted);

            StringUtils.setContactNameWithDoubleStyle(getContext(), firstMostContactedname, firstMostContactednameSorted, (TextView) mFirstMostContacted.findViewById(R.id.contact_name_first_word));

            // Each extra row reveals one more slot. For example, a cursor with two rows makes the
            // second slot VISIBLE and the third GONE, leaving thirdContactId at -1. The first
            // slot's visibility is not changed here.
            if (cursor.moveToNext()) {
                Logger.d(LOGTAG, "The second most frequently contacted: " + cursor.getString(name) + " Times: " + cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));

                mSecondMostContacted.setVisibility(View.VISIBLE);
                secondContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                secondContact = cursor.getString(name);
                String secondContactNameSorted = cursor.getString(displayNameSorted);
                setNameAndPicture(mSecondMostContacted, cursor, secondContactId, secondContactNameSorted);

                StringUtils.setContactNameWithDoubleStyle(getContext(), secondContact, secondContactNameSorted, (TextView) mSecondMostContacted.findViewById(R.id.contact_name_first_word));
                if (cursor.moveToNext()) {
                    Logger.d(LOGTAG, "The third most frequently contacted: " + cursor.getString(name) + " Times: " + cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));

                    mThirdMostContacted.setVisibility(View.VISIBLE);
                    thirdContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    thirdContact = cursor.getString(name);
                    String thirdContactSorted = cursor.getString(displayNameSorted);
                    setNameAndPicture(mThirdMostContacted, cursor, thirdContactId, thirdContactSorted);

                    StringUtils.setContactNameWithDoubleStyle(getContext(), thirdContact, thirdContactSorted, (TextView) mThirdMostContacted.findViewById(R.id.contact_name_first_word));
                } else {
                    mThirdMostContacted.setVisibility(View.GONE);
                }
            } else {
                // With only one row, both lower slots are hidden, and their ids and names keep the
                // -1 and empty defaults.
                mSecondMostContacted.setVisibility(View.GONE);
                mThirdMostContacted.setVisibility(View.GONE);
            }

            // get numbers from most contacted and create the map
            HashMap<String, CallPlusContactInfo> contactsMap = MostContactedUtils.createMapAndSetContactInfosTop3(getActivity(), firstMostContactedId, secondContactId, thirdContactId, mFirstMostContacted, mSecondMostContacted, mThirdMostContacted, firstMostContactedname, secondContact, thirdContact);

            // pozitioneaza cursorul pe prima valoare
            cursor.moveToFirst();
            // After rewinding, each visible slot advances the cursor by one row, so slot one reads
            // row one, slot two row two and slot three row three. The lookup key therefore comes
            // from the same row as the id.
            if (mFirstMostContacted.getVisibility() == View.VISIBLE) {
                String lookupString = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                setQuickContactBadge(mFirstMostContacted, contactsMap, Long.toString(firstMostContactedId), firstMostContactedname, lookupString);
            }
            if (mSecondMostContacted.getVisibility() == View.VISIBLE) {
                if (cursor.moveToNext()) {
                    String lookupString = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    setQuickContactBadge(mSecondMostContacted, contactsMap, Long.toString(secondContactId), secondContact, lookupString);
                }
            }
            if (mThirdMostContacted.getVisibility() == View.VISIBLE) {
                if (cursor.moveToNext()) {
                    String lookupString = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    setQuickContactBadge(mThirdMostContacted, contactsMap, Long.toString(thirdContactId), thirdContact, lookupString);
                }
            }
        } else {
            // With no most-contacted data, the footer is taken out of the list instead of showing
            // empty slots.
            mListView.removeFooterView(mListFooter);
        }
    }

    /**
     * Set the contact photo in the Most frequently contacted layout
     *
     * @param layout    layout that store contact deatils view
     * @param cursor    open Cursor that stores contacts information
     * @param contactId contact id
     * @param name      contact name which will be displayed
     */
    private void setNameAndPicture(View layout, Cursor cursor, long contactId, String name) {
        // Sets the given name as the slot's text; the caller may overwrite this text afterwards.
        TextView contactUserName = (TextView) layout.findViewById(R.id.contact_name_first_word);
        contactUserName.setText(name);

        ImageView quickBadgeImage = (ImageView) layout.findViewById(R.id.avatar_contact_image);
        final Uri photoLarge;
        final Uri photoUri;
        // A null PHOTO_URI column gives a null Uri rather than a parse error. Both the large and
        // thumbnail Uris, possibly null, are handed to setAvatarImage with the name.
        if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)) != null) {
            photoLarge = Uri.parse(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
        } else {
            photoLarge = null;
        }

        if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)) != null) {
            photoUri = Uri.parse(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)));
        } else {
            photoUri = null;
        }
        MostContactedUtils.setAvatarImage(getActivity(), photoLarge, photoUri, quickBadgeImage, name);
    }

    /**
     * Set the quickContact to the most frequently contacted list
     *
     * @param layout        layout that store contact deatils view
     * @param contactsMap   HashMap that stores contact numbers
     * @param numbers       contact id, used to build the Uri for quikContact
     * @param contactname   contact name
     * @param lookupKeyPram contact lookupKe, which is used for generate the Uri for quikContact
     */
    private void setQuickContactBadge(View layout, HashMap<String, CallPlusContactInfo> contactsMap, final String numbers, String contactname, String lookupKeyPram) {
        TransparentQuickContactBadge quickBadgeMostContacted = (TransparentQuickContactBadge) layout.findViewById(R.id.avatar_quickbadge);
        // The badge is made visible each time a slot is bound, because it is only bound for
        // visible slots.
        quickBadgeMostContacted.setVisibility(View.VISIBLE);

        // numbers holds a contact id written by Long.toString, so parsing it back gives the same
        // long. getLookupUri combines the lookup key and id; for id 42 and key abc this gives a
        // Contacts lookup Uri ending in lookup/abc/42.
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(Long.parseLong(numbers), lookupKeyPram);
        quickBadgeMostContacted.assignContactUri(lookupUri);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Logger.d(LOGTAG, "Creating loader with id = " + id);
        // GROUP builds the favourites loader. Any other id builds a child loader whose contact ids
        // come from args, and null args yield null for both ids.
        if (id == GROUP) {
            return new FavoritesLoader(getActivity());
        } else {
            String searchContactId = args == null ? null : args.getString("search_contact_id");
            String contactId = args != null ? args.getString(ContactsContract.Contacts._ID) : null;
            return new ContactsChildrenLoader(getActivity(), searchContactId, contactId);
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // FavoritesLoader returns null when READ_CONTACTS is not granted. Permission is checked
        // again here, so a null result while permission is held shows the plain empty text instead
        // of the permission prompt.
        if (data == null) {
            if (NewPermissionModelUtils.checkReadContactsPermission(getContext())) {
                mEmptyTextView.setVisibility(View.VISIBLE);
                mEmptyViewPermission.setVisibility(View.GONE);
                mExternalListHeader.setVisibility(View.VISIBLE);
            } else {
                mEmptyTextView.setVisibility(View.GONE);
                mEmptyViewPermission.setVisibility(View.VISIBLE);
                mExternalListHeader.setVisibility(View.GONE);
                setPermissionTexts();
            }
            // A null cursor removes the footer, and the adapter is cleared so that the empty view
            // appears.
            updateField(null);
            mAdapter.swapCursor(null, null);
        } else {
            if (loader instanceof FavoritesLoader) {
                // If starred contacts exist, the footer shows the top three and the list shows the
                // favourites. Otherwise the footer is removed and the list itself shows the
                // most-contacted cursor with its numbers map. For example, zero starred and seven
                // frequent contacts gives a seven-row list with no footer.
                if (((FavoritesLoaderResult) data).favoritesCursor != null && ((FavoritesLoaderResult) data).favoritesCursor.moveToFirst()) {
                    updateField(((FavoritesLoaderResult) data).mostContactedCursor);
                    mAdapter.swapCursor(((FavoritesLoaderResult) data).favoritesCursor, null);
                } else {
                    updateField(null);
                    mAdapter.swapCursor(((FavoritesLoaderResult) data).mostContactedCursor, ((FavoritesLoaderResult) data).contactsMap);
                }
                // Runs after the adapter swap for every non-null FavoritesLoader result, so the
                // header always matches the data just shown.
                manageListHeader((FavoritesLoaderResult) data);
            } else if (loader instanceof ContactsChildrenLoader) {
                Cursor childrenCursor = data != null ? (Cursor) ((Pair) data).second : null;
                // The loader id keys the child cursor inside the adapter, so it must be the same
                // id the child loader was created with.
                mAdapter.setChildrenCursor(loader.getId(), childrenCursor);
            }
        }
    }

    private void manageListHeader(FavoritesLoaderResult result) {
        // Favourites take priority over the frequent list. With neither, the header becomes
        // INVISIBLE, so it keeps its space in the layout.
        if (!cursorIsEmpty(result.favoritesCursor)) {
            mExternalListHeader.setText(getString(R.string.c_favotites_header_title));
            mExternalListHeader.setVisibility(View.VISIBLE);
        } else if (!cursorIsEmpty(result.mostContactedCursor)) {
            mExternalListHeader.setText(getString(R.string.c_frequently_contacted));
            mExternalListHeader.setVisibility(View.VISIBLE);
        } else
            mExternalListHeader.setVisibility(View.INVISIBLE);
    }

    private boolean cursorIsEmpty(Cursor cursor) {
        // Null counts as empty, so a failed query is treated the same as a query with no rows.
        return cursor == null || cursor.getCount() == 0;
    }

    /**
     * Set the texts of the info layout.
     */
    private void setPermissionTexts() {
        // With permission denied and don't-ask-again set, the system dialog can no longer be
        // shown, so the button shows a snackbar through the host activity. This cast requires the
        // host to be a PhoneActivity.
        if (!NewPermissionModelUtils.checkReadContactsPermission(getActivity())
                && NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<Activity>(getActivity()), Manifest.permission.READ_CONTACTS)) {

            ((TextView) mEmptyViewPermission.findViewById(R.id.c_favorites_empty_permission_text)).setText(R.string.c_disabled_required_permission);
            mEmptyViewPermission.findViewById(R.id.c_favorites_empty_permission_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PhoneActivity) getActivity()).showPermissionSnackbar(R.string.c_snackbar_contacts_permission);
                }
            });

        } else {
            // Shared case, including when permission is already granted: the text gets a
            // highlighted span in the middle, and the button requests read and write contacts
            // access with request code 77 and a tag string.
            CharSequence text = TextUtils.concat(getString(R.string.c_contacts_permission_text1), " ", Utility.getSpannedString(getContext(), R.string.c_permission_contacts, R.color.c_red_e74c3c), " ", getString(R.string.c_contacts_permission_text2));
            ((TextView) mEmptyViewPermission.findViewById(R.id.c_favorites_empty_permission_text)).setText(text);
            mEmptyViewPermission.findViewById(R.id.c_favorites_empty_permission_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(getActivity()), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 77, "full-screen-favorites");
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // The GROUP loader's reset clears the whole list. Any other loader clears only the child
        // cursor stored under its id.
        if (loader instanceof FavoritesLoader) {
            mAdapter.swapCursor(null, null);
        } else {
            try {
                // A NullPointerException from the adapter is logged and ignored, so a reset during
                // teardown does not crash. The child data is loaded again by a later query.
                mAdapter.setChildrenCursor(loader.getId(), null);
            } catch (NullPointerException e) {
                Logger.w("TAG", "Adapter expired, try again on the next query: " + e.getMessage());
            }
        }
    }

    /**
     * Create the menu options
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's inflater is used instead of the inflater parameter. The same menu
        // resource also backs the popup in onMenuBtnClick.
        getActivity().getMenuInflater().inflate(R.menu.c_favorites_menu, menu);
    }

    /**
     * Handle the menu item clicks.
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for items this screen does not handle, so other handlers still get them.
        return manageMenuBtnClick(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Adding a contact is only offered when contacts permission is held. The check runs again
        // each time the menu is prepared.
        menu.findItem(R.id.menu_contacts_add_new).setVisible(NewPermissionModelUtils.checkReadContactsPermission(getActivity()));
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Create and show the popup menu
     *
     * @param anchor anchor view to show the menu
     */
    @Override
    public void onMenuBtnClick(View anchor) {
        // Any failure while building or showing the popup is logged at debug level, and no menu
        // appears.
        try {
            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            popup.inflate(R.menu.c_favorites_menu);
            // Applies the same permission rule as onPrepareOptionsMenu, so the popup and the
            // options menu stay consistent.
            popup.getMenu().findItem(R.id.menu_contacts_add_new).setVisible(NewPermissionModelUtils.checkReadContactsPermission(getActivity()));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return manageMenuBtnClick(item);
                }
            });
            popup.show();
        } catch (Throwable err) {
            Logger.d(LOGTAG, err.getMessage());
        }
    }

    /**
     * Handle clicks on menu items
     *
     * @param item Menu item
     * @return true if menu item from this screen was clicked
     */
    private boolean manageMenuBtnClick(MenuItem item) {
        // Shared by the options menu and the popup. Only the three known ids return true.
        boolean hasClickedItem = true;
        if (item.getItemId() == R.id.menu_contacts_add_new) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // ACTION_INSERT with the Contacts content type asks the system to open a new-contact
            // editor.
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_general_settings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else if (item.getItemId() == R.id.menu_callplus_settings) {
            startActivity(new Intent(getActivity(), SettingsCallActivity.class));
        } else {
            hasClickedItem = false;
        }
        return hasClickedItem;
    }

    /**
     * Move the list selection at the first position.
     */
    @Override
    public void moveToTop() {
        // Guarded because this may be called before onCreateView has created the list.
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    /**
     * Expand/Collapse the contact at the given position.
     */
    @Override
    public void expandContact(int position) {
        // Toggles the group at this group position: an expanded group collapses, and a collapsed
        // one expands.
        if (mListView.isGroupExpanded(position)) {
            mListView.collapseGroup(position);
        } else {
            mListView.expandGroup(position);
        }
    }

    /**
     * @return true if the item at position is expanded. false - otherwise
     */
    @Override
    public boolean isContactExpanded(int position) {
        return mListView.isGroupExpanded(position);
    }

    /**
     * AsyncTask loader that loads Favorite contacts and Most Frequently contacted data.
     */
    private static class FavoritesLoader extends AsyncTaskLoader<Object> {
        /**
         * Last delivered result. The loader owns its cursors until deliverResult replaces it or
         * onReset closes it.
         */
        private FavoritesLoaderResult mData;

        /**
         * One observer is shared by both cursors. A change in either marks the content as changed,
         * which reloads at once if the loader is started, or on the next onStartLoading through
         * takeContentChanged.
         */
        Loader<Object>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

        public FavoritesLoader(Context context) {
            super(context);
        }

        @Override
        public Object loadInBackground() {
            FavoritesLoaderResult data = null;
            // Without READ_CONTACTS no query runs and null is returned. onLoadFinished turns that
            // into the permission prompt.
            int permissionVal = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);
            if (permissionVal == PackageManager.PERMISSION_GRANTED) {
                data = new FavoritesLoaderResult();

                // Asks the app's provider only for rows flagged as starred.
                data.favoritesCursor = getContext().getContentResolver().query(CallPlusProvider.SEARCH_CONTACT_URI_EXPANDABLE_ONLY, null, "search_starred= 1", null, null);
                // Keeps contacts with a phone number. The LIMIT clause is appended to the sort
                // order, so the provider returns at most the ten most contacted.
                data.mostContactedCursor = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                        "has_phone_number = 1",
                        null, ContactsContract.Contacts.TIMES_CONTACTED + " DESC LIMIT 10");

                //create the contact to number map, which is used by the most frequently contacted section and returned as result
                if (data.mostContactedCursor != null) {
                    ArrayList<String> arrayIdsList = new ArrayList<>();
                    // Collecting the ids leaves this cursor past its last row. Later readers call
                    // moveToFirst before reading, so this does not break them. An empty cursor
                    // yields an empty id array.
                    while (data.mostContactedCursor.moveToNext()) {
                        arrayIdsList.add(data.mostContactedCursor.getString(data.mostContactedCursor.getColumnIndex(ContactsContract.Contacts._ID)));
                    }
                    data.contactsMap = DBUtils.createContactsNumbersMap(getContext(), arrayIdsList.toArray(new String[0]));
                }

                if (data.favoritesCursor != null) {
                    // getCount fills the cursor window on this background thread, so the query
                    // work is done here and not on the UI thread.
                    data.favoritesCursor.getCount();
                    // The observer is registered after the cursors are filled, so later provider
                    // changes trigger a reload.
                    data.favoritesCursor.registerContentObserver(mObserver);
                }
                if (data.mostContactedCursor != null) {
                    data.mostContactedCursor.getCount();
                    data.mostContactedCursor.registerContentObserver(mObserver);
                }

                Logger.d(LOGTAG, "loadInBackground -> favoritesCursor: " +
                        (data.favoritesCursor != null ? data.favoritesCursor.getCount() : "null")
                        + " mostContactedCursor: " +
                        (data.mostContactedCursor != null ? data.mostContactedCursor.getCount() : "null"));
            }


            // The result is null when permission is missing, and otherwise holds both cursors,
            // which may be null, plus the map when the frequent cursor exists.
            return data;
        }

        @Override
        public void deliverResult(Object data) {
            // A result that arrives after a reset has no consumer, so its cursors are closed at
            // once.
            if (isReset()) {
                closeData((FavoritesLoaderResult) data);
                return;
            }

            FavoritesLoaderResult oldData = mData;
            mData = (FavoritesLoaderResult) data;

            // While stopped, the result is only cached; it is delivered when onStartLoading runs.
            if (isStarted()) {
                super.deliverResult(data);
            }

            // The old result is closed only after the new one has been handed over, so the UI
            // never holds a closed cursor. The identity check stops a redelivered mData from
            // closing itself.
            if (oldData != null && oldData != mData) {
                closeData(oldData);
            }
        }

        @Override
        protected void onStartLoading() {
            // The cached result is redelivered at once for a quick restore.
            if (mData != null) {
                deliverResult(mData);
            }
            // Reloads if content changed while stopped or if nothing is cached. A denied
            // permission leaves mData null, so every start queries again.
            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        public void onCanceled(Object data) {
            // A cancelled load's result is never delivered, so its cursors are closed here.
            closeData((FavoritesLoaderResult) data);
        }

        @Override
        protected void onReset() {
            super.onReset();

            // The running load is cancelled before the cached result is closed and cleared, so the
            // reset does not leave a load in progress.
            onStopLoading();

            // Close the Cursor.
            closeData(mData);
            mData = null;
        }

        /**
         * A null result is skipped. The observer is unregistered before closing, and any failure
         * to unregister is ignored so that both cursors still get closed.
         */
        protected void closeData(FavoritesLoaderResult data) {
            if (data != null) {
                if (data.favoritesCursor != null) {
                    try {
                        data.favoritesCursor.unregisterContentObserver(mObserver);
                    } catch (Throwable ignore) {
                    }
                }

                if (data.mostContactedCursor != null) {
                    try {
                        data.mostContactedCursor.unregisterContentObserver(mObserver);
                    } catch (Throwable ignore) {
                    }
                }

                DBUtils.closeCursor(data.favoritesCursor);
                DBUtils.closeCursor(data.mostContactedCursor);
            }
        }

    }
}
