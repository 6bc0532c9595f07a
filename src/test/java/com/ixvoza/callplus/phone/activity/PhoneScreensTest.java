package com.ixvoza.callplus.phone.activity;

import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.view.ViewGroup;

import static org.junit.Assert.assertEquals;

/**
 * The calling app's main screen: call log, contacts and favourites in tabs, the dial pad over them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    @Test
    public void mainScreenShowsTheThreeTabsAndSwitchesOnTap() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.sliding_tab);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals(activity.getString(R.string.c_tab_call_log),
                ((TextView) strip.getChildAt(0).findViewById(R.id.tab_title)).getText().toString());
        assertEquals(activity.getString(R.string.c_tab_favourites),
                ((TextView) strip.getChildAt(2).findViewById(R.id.tab_title)).getText().toString());

        strip.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void dialPadTypesTheDigitsTapped() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.one).performClick();
        activity.findViewById(R.id.two).performClick();
        activity.findViewById(R.id.pound).performClick();

        assertEquals("12#", ((TextView) activity.findViewById(R.id.digits)).getText().toString());
    }
}
