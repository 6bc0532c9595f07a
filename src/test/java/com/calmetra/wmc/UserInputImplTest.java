package com.calmetra.wmc;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogManager;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowEndUserRequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine's notifications and requests to the user (through the user input the app hands it)
 * are shown as dialogs on the app's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInputImplTest {

    /** The dialog with this id, once the app shows it. */
    private static DialogFragment shown(FragmentActivity activity, String dialogId) throws Exception {
        EngineTestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag(dialogId) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogId);
    }

    private static void tap(DialogFragment dialog) {
        dialog.getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static FragmentActivity openApp() throws Exception {
        EngineTestSupport.awaitAppSetup();
        return Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    @Test
    public void engineNotificationIsShownUntilItsButtonIsTapped() throws Exception {
        FragmentActivity activity = openApp();
        ShadowEndUserRequestCallback.notification("Service", "Welcome", "Your messages are ready", "OK");

        DialogFragment shown = shown(activity, "End User Notification");
        assertEquals("Your messages are ready", ((TextView) shown.getView().findViewById(R.id.tv_custom_dialog_message)).getText().toString());
        tap(shown);
        assertFalse(DialogManager.dialogExists("End User Notification"));
    }

    @Test
    public void oneTimeCodeTypedInThePromptIsHandedToTheEngine() throws Exception {
        FragmentActivity activity = openApp();
        EngineStandIn.clearEvents();
        ShadowEndUserRequestCallback.request("Web access", "Log in on the computer?", true);

        // Continue with no code typed keeps the prompt open
        CustomButtonDialog prompt = (CustomButtonDialog) shown(activity, "Authentication");
        tap(prompt);
        assertTrue(DialogManager.dialogExists("Authentication"));

        prompt.getInputEditText().setText("482913");
        tap(prompt);
        tap(shown(activity, "End User Request"));

        assertEquals(Collections.singletonList("end-user-request:true:482913"), EngineStandIn.events());
    }
}
