package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.ixvoza.callplus.component.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.view.ViewGroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calling app's main screen: call log, contacts and favourites in tabs, the dial pad over them;
 * a mobile number dialled goes to the call composer, a landline is called at once.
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

    private static Intent dialAndCall(String digits) {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) activity.findViewById(R.id.digits)).setText(digits);
        activity.findViewById(R.id.call_btn).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dialPadHandsAMobileNumberToTheCallComposerAndCallsALandline() {
        // A returning user who let the app make calls, on the phone's SIM (a Spanish operator).
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setWizardShown();
        PreferencesHelper.setCallPlusWizardShown(app);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        Intent composer = dialAndCall("600123123");
        assertEquals(CallComposerActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("600123123", composer.getStringExtra("contact_number"));

        Intent call = dialAndCall("912345678");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("912345678", call.getData().getSchemeSpecificPart());
    }
}
