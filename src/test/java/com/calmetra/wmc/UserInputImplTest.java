package com.calmetra.wmc;

import com.calmetra.wmc.dialogs.DialogManager;
import com.dortatra.wcl.COMLibApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
