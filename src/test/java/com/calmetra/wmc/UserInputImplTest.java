package com.calmetra.wmc;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogManager;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.After;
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
 * The engine's requests to the user (through the user input the app hands it) are shown as dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInputImplTest {

    @After
    public void tearDown() {
        DialogManager.dismissDialog("End User Notification");
    }

    @Test
    public void endUserNotificationIsQueuedAsADialog() {
        assertFalse(DialogManager.dialogExists("End User Notification"));

        COMLibApp.getUserInput().endUserNotification("Service", "Welcome", "Your messages are ready", "OK");

        assertTrue(DialogManager.dialogExists("End User Notification"));
    }

    /** Shows the app's next queued dialog in the activity; the dialog. */
    private static DialogFragment showNext(FragmentActivity activity, String dialogId) {
        DialogManager.showDialog(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogId);
    }

    @Test
    public void oneTimeCodeTypedInThePromptIsHandedToTheEngine() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EngineStandIn.clearEvents();
        EngineTestSupport.requestWithOneTimeCode("Web access", "Log in on the computer?");

        // Continue with no code typed keeps the prompt open
        DialogFragment prompt = showNext(activity, "Authentication");
        prompt.getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DialogManager.dialogExists("Authentication"));

        ((CustomButtonDialog) prompt).getInputEditText().setText("482913");
        prompt.getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment request = showNext(activity, "End User Request");
        request.getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();

        assertEquals(Collections.singletonList("end-user-request:true:482913"), EngineStandIn.events());
    }
}
