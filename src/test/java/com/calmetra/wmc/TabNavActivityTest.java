package com.calmetra.wmc;

import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen: a splash while the engine's set-up runs, then the navigation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TabNavActivityTest {

    private static void setSetupCompleted(boolean completed) throws Exception {
        Field field = COMLibImpl.class.getDeclaredField("isComlibInitialized");
        field.setAccessible(true);
        field.setBoolean(null, completed);
    }

    @After
    public void tearDown() throws Exception {
        setSetupCompleted(false);
    }

    @Test
    public void splashStaysUntilSetupCompletesThenNavigationOpens() throws Exception {
        setSetupCompleted(false);
        ActivityController<TabNavActivity> controller = Robolectric.buildActivity(TabNavActivity.class).setup();
        TabNavActivity activity = controller.get();

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        setSetupCompleted(true);
        activity.onCOMLibSetupComplete();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void upgradeScreenRequestOpensNothingAfterSetup() throws Exception {
        setSetupCompleted(true);
        Intent intent = new Intent().putExtra("com.ixvoza.messaging.intent.extra.UPGRADE_SCREEN", true);
        TabNavActivity activity = Robolectric.buildActivity(TabNavActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
