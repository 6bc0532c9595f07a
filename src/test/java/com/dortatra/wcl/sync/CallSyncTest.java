package com.dortatra.wcl.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.CallLog;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A returning user who let the app read the call log opens it: the phone's calls are synced into the history. */
@RunWith(RobolectricTestRunner.class)
public class CallSyncTest {

    private static void log(Application app, String number, int type, int duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, 1700000000000L);
        values.put(CallLog.Calls.DURATION, duration);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** The call kept in the history of a number, once the engine has synced it. */
    private static Call synced(String number) throws InterruptedException {
        URI peer = COMLibApp.uri().builder(number).build();
        EngineTestSupport.await(() -> !EngineStandIn.history(peer).isEmpty());
        List<HistoryEntry> entries = EngineStandIn.history(peer);
        assertEquals(number, 1, entries.size());
        return (Call) ((HistoryEntryData<?>) entries.get(0)).getData();
    }

    @Test
    public void callsOfThePhonesLogReachHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setSplashScreenShown(app);
        PreferencesHelper.setWizardShown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        log(app, "+34600111222", CallLog.Calls.MISSED_TYPE, 0);
        log(app, "+34600333444", CallLog.Calls.OUTGOING_TYPE, 95);
        EngineTestSupport.awaitAppSetup();
        Robolectric.buildActivity(NavigationActivity.class).setup();

        Call missed = synced("+34600111222");
        assertTrue(missed.getIncoming() && missed.getMissed());
        Call outgoing = synced("+34600333444");
        assertTrue(!outgoing.getIncoming() && outgoing.getDuration() == 95);
    }
}
