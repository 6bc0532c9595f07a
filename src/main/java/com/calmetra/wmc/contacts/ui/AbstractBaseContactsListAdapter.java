/*
 * Base list adapter for the contacts page that holds the state its subclasses share. That state is
 * the owning fragment and its activity, an inflater, the list of items to show, and the view mode,
 * sort mode and RCS status icon flag, all read once when the adapter is built.
 */
package com.calmetra.wmc.contacts.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactListItem;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBaseContactsListAdapter extends BaseAdapter {

    protected String mTag;

    protected boolean mDisplayRcsStatus = true;
    protected Activity mActivity;
    protected ContactsListFragment mContactListPage;

    protected LayoutInflater mInflater;
    protected List<ContactListItem> mContactItems;
    protected ContactValues.ContactsViewMode mContactsViewMode;
    protected ContactValues.ContactsSortMode mContactsSortMode;

    /**
     * The fragment must already be attached to an activity, because the inflater and both
     * preferences are taken from it. View and sort mode are read only here.
     */
    public AbstractBaseContactsListAdapter(ContactsListFragment contactListPage) {
        mContactListPage = contactListPage;
        mActivity = mContactListPage.getActivity();
        mInflater = LayoutInflater.from(mActivity);
        mTag = "AbstractBaseContactsListAdapter";
        mContactItems = new ArrayList<>();
        mContactsViewMode = Preferences.getContactsViewMode(mActivity);
        mContactsSortMode = Preferences.getContactsSortMode(mActivity);
        // Replaces the true default with the boolean module argument configured under the pager
        // fragment's class name.
        mDisplayRcsStatus = ModuleManager.isBoolArgumentEnabled(ContactsListPagerFragment.class.getName(), "display_rcs_status_icon");
    }

    /**
     * Asks the fragment for its current activity instead of using the one cached at construction,
     * and leaves the actual photo loading to ContactUtils.
     */
    protected void loadContactPhoto(ImageView ivContactImage, Contact contact, URI contactURI) {
        ContactUtils.loadContactPhoto(mContactListPage.getActivity(), contact.getId(), ivContactImage, contactURI);
    }
}
