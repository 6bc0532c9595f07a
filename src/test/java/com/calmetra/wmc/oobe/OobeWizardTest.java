package com.calmetra.wmc.oobe;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.permissions.RequestPhonePermissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

import static com.calmetra.wmc.chats.ui.participants.ContactInfoTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run: from the launcher, a fresh install goes through the set-up wizard (default SMS app,
 * phone permission, terms with their links) to the chat list.
 */
@RunWith(RobolectricTestRunner.class)
public class OobeWizardTest {

    /** Lets the app run until the screen opens another one (null if none within 30 s). */
    private static Intent nextScreen(Activity screen) throws InterruptedException {
        Intent next = null;
        for (long until = System.nanoTime() + 30_000_000_000L; next == null && System.nanoTime() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    /** The wizard's step once the app has run 6 s of its clock (the SMS step waits up to 5 s for the SIM). */
    private static Fragment step(OobeWizardActivity wizard) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
        }
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    @Test
    public void freshInstallGoesThroughTheWizardToTheChatList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null && !OobeWizardActivity.class.getName().equals(intent.getComponent().getClassName())) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = nextScreen(screen);
        }
        assertNotNull("no wizard after " + screen, intent);
        ActivityController<OobeWizardActivity> controller = Robolectric.buildActivity(OobeWizardActivity.class, intent).setup();
        OobeWizardActivity wizard = controller.get();

        // the SMS step: the system asks the user, who first says no and is asked again, then makes
        // the app the default SMS app
        assertTrue(step(wizard) instanceof OobeSmsDefaultFragment);
        tap(wizard.findViewById(R.id.b_continue));
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", shadowOf(wizard).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertTrue(step(wizard) instanceof OobeSmsDefaultFragment);
        assertEquals(app.getString(R.string.default_sms_app_screen_title),
                ((TextView) wizard.findViewById(R.id.tv_top)).getText().toString());
        tap(wizard.findViewById(R.id.b_continue));
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", shadowOf(wizard).getNextStartedActivity().getAction());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        controller.pause().resume();

        // the phone permission step: the user allows it
        Fragment permission = step(wizard);
        assertTrue(String.valueOf(permission), permission instanceof RequestPhonePermissionFragment);
        tap(wizard.findViewById(R.id.b_continue));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(wizard).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        controller.pause().resume();
        Fragment shown = step(wizard);

        // the terms: their links are shown
        assertTrue(String.valueOf(shown), shown instanceof OobeTermsAndConditionsFragment);
        TextView terms = wizard.findViewById(R.id.tv_terms_checkbox);
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals(app.getString(R.string.terms_url), links[0].getURL());
        assertEquals(app.getString(R.string.privacy_url), links[1].getURL());
        // the user reads the terms at their link in the browser and comes back
        links[0].onClick(terms);
        Intent browser = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.terms_url), browser.getDataString());
        controller.pause().resume();
        assertTrue(step(wizard) instanceof OobeTermsAndConditionsFragment);

        // the box is ticked: the user starts, and while the app sets up switches away and back
        assertTrue(((CheckBox) wizard.findViewById(R.id.cb_terms)).isChecked());
        tap(wizard.findViewById(R.id.b_terms_start));
        controller.pause().resume();

        Intent chats = nextScreen(wizard);
        // once the account has registered, the wizard shows its tour (the phone's network is
        // allowed), and the user starts from it
        while (chats != null && OobeWizardActivity.class.getName().equals(chats.getComponent().getClassName())) {
            wizard = Robolectric.buildActivity(OobeWizardActivity.class, chats).setup().get();
            if (step(wizard) instanceof OobeWizardFragment) {
                tap(wizard.findViewById(R.id.b_oobe_wizard_start));
            }
            chats = nextScreen(wizard);
        }
        // the engine asks for the user's number (the SIM gives none): its screen opens with the chat list
        if (chats != null && ProvisioningActivity.class.getName().equals(chats.getComponent().getClassName())) {
            chats = nextScreen(wizard);
        }
        assertNotNull("the wizard stays on " + step(wizard), chats);
        assertEquals(NavigationActivity.class.getName(), chats.getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, chats).setup().get();
        assertTrue(navigation.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof ChatListFragment);
    }
}
