package com.dortatra.wcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.api.COMLibCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The engine's start inside the app's start: core, account "default" with its APIs, app events. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test
    public void startMakesTheCoreAndLoadsTheDefaultAccountWithItsApis() {
        assertTrue(COMLibApp.isCOMLibLoaded());
        COMLibCore core = COMLibApp.comLibCoreInstance();
        assertNotNull(core);
        List<String> accounts = new ArrayList<>();
        for (COMLibCore.Account account : core.accountsList()) {
            accounts.add(account.name + (account.loaded ? " (loaded)" : ""));
        }
        assertEquals("[default (loaded)]", accounts.toString());

        COMLib comLib = COMLibApp.comLibInstance();
        assertNotNull(comLib);
        COMLib.APIs apis = comLib.apis();
        assertNotNull(apis.chat());
        assertNotNull(apis.groupChat());
        assertNotNull(apis.fileTransfer());
        assertNotNull(apis.call());
        assertNotNull(apis.conversation());
        assertNotNull(apis.settings());
        assertNotNull(core.apis().history());
    }

    @Test
    public void appEventsReachTheAppsSubscribers() {
        final List<String> received = new ArrayList<>();
        COMLibApp.subscribeAppEvents((eventKey, eventParams) -> received.add(eventKey + "=" + eventParams));

        COMLibApp.comLibCoreInstance().invokeAppEvent("wcl.test", "{}");

        assertEquals("[wcl.test={}]", received.toString());
    }
}
