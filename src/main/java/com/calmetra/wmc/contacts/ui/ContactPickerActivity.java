/*
 * Hosts ContactsListPagerFragment and serves as its source of settings. onCreate copies picker
 * options from the launching Intent's extras into fields, and the getters expose them.
 * getGroupChatParticipants, getActionBarActionTitle and getNumbers instead read the Intent again
 * on every call. The fragment is looked up by its container id before one is created, so after a
 * configuration change the restored instance is reused, not duplicated. The activity also starts
 * the initial contacts load when its permission request is fully granted, and gives the fragment
 * the first chance to handle a back press.
 */
package com.calmetra.wmc.contacts.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.permissions.PermissionHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactPickerActivity extends AbstractFragActivity {

    /**
     * Stays null when the extra is absent. isPagesSet treats null and empty the same way.
     */
    private HashSet<Integer> pages;
    private boolean sendMessage;
    private String pickerTitle;
    /**
     * Keeps 1 when no count extra is supplied.
     */
    private int minContactsNumber = 1;
    /**
     * Left at -1 when the launching Intent names no starting page.
     */
    private int initialPage = -1;
    private Intent intent;

    private ContactsListPagerFragment mContactsListFragment;

    /**
     * Left at -1 when the extra is absent, and getAvailableSlots then returns -1.
     */
    private int mAvailableSlots = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_list_frag_reference);

        intent = getIntent();

        // With no Intent or no extras, every option keeps its declared default.
        if(intent != null && intent.getExtras() != null) {
            // Each read is guarded by hasExtra, so a key that is absent never overwrites the
            // field's default.
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES"))
                pages = (HashSet<Integer>) intent.getExtras().getSerializable("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES");
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.SEND_MESSAGE"))
                sendMessage = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.SEND_MESSAGE", false);
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_TITLE"))
                pickerTitle = intent.getStringExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_TITLE");
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.NUMBER_CONTACTS"))
                minContactsNumber = intent.getIntExtra("com.ixvoza.messaging.intent.extra.NUMBER_CONTACTS", -1);
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_AVAILABLE_SLOTS"))
                mAvailableSlots = intent.getIntExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_AVAILABLE_SLOTS", -1);
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE"))
                initialPage = intent.getIntExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE", -1);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // After a recreation, the FragmentManager has already restored the fragment into this
        // container, and the lookup finds it.
        mContactsListFragment = (ContactsListPagerFragment) fragmentManager.findFragmentById(R.id.fr_contacts_list_fragment);
        if (mContactsListFragment == null) {
            mContactsListFragment = new ContactsListPagerFragment();
            ft.add(R.id.fr_contacts_list_fragment, mContactsListFragment);
        }
        // commit() only schedules the transaction, so a newly added fragment attaches after
        // onCreate returns.
        ft.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only this request code is acted on, and results for any other code are ignored.
            case 29:
                // Loads the contacts only when every requested permission was granted
                if(PermissionHelper.areAllPermissionsGranted(permissions, grantResults)) {
                    ContactManager.getInstanceInternal().initialLoadContacts();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isPagesSet() {
        return pages != null && !pages.isEmpty();
    }

    public HashSet<Integer> getPages() {
        return pages;
    }

    public boolean isSendMessage() {
        return sendMessage;
    }

    public String getPickerTitle() {
        return pickerTitle;
    }

    public int getMinContactsNumber() {
        return minContactsNumber;
    }

    public int getAvailableSlots() {
        return mAvailableSlots;
    }

    public int getInitialPage() {
        return initialPage;
    }

    /**
     * Returns null when the extra is absent. The unchecked cast throws ClassCastException if the
     * extra holds a different Serializable type.
     */
    public ArrayList<String> getGroupChatParticipants() {
        if (intent != null && intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS")) {
            return (ArrayList<String>) intent.getExtras().getSerializable("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS");
        }
        return null;
    }

    /**
     * Falls back to the dialog_ok string resource when the caller supplies no action title.
     */
    public String getActionBarActionTitle() {
        if (intent != null && intent.hasExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_ACTION")) {
            return intent.getExtras().getString("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_ACTION");
        }
        return getString(R.string.dialog_ok);
    }

    public ArrayList<URI> getNumbers() {
        if (intent != null && intent.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS")) {
            return (ArrayList<URI>) intent.getExtras().getSerializable("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it consumed the press itself. Only a false result lets
        // the default handling finish the activity.
        if (!mContactsListFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
