package com.calmetra.wmc.contacts.ui;

import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.calmetra.wmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The contact picker opens the contacts list pager, whose pages list the contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ContactPickerTest.FrameworkTabHost.class, ContactPickerTest.FrameworkTabSpec.class})
public class ContactPickerTest {

    /**
     * Let the framework's own TabHost and TabSpec run: Robolectric's default TabHost shadow puts
     * the tab indicators beside the TabWidget instead of in it, so the pager's tab colouring finds
     * no tab.
     */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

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
