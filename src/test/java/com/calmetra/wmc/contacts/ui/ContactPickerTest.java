package com.calmetra.wmc.contacts.ui;

import android.support.v4.view.ViewPager;

import com.calmetra.wmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The contact picker opens the contacts list pager, whose pages list the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    @Test
    public void pickerShowsTheContactsPages() {
        ContactPickerActivity activity = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fr_contacts_list_fragment)
                instanceof ContactsListPagerFragment);
        ViewPager pager = activity.findViewById(R.id.vp_contacts_list_pager);
        assertNotNull(pager.getAdapter());
        assertTrue(pager.getAdapter().getCount() > 0);
    }
}
