package com.dortatra.wcl.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.sdk.mms.MmsDatabase;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sync.live.mms.WclMmsContentAuthorityTranslator;
import com.dortatra.wcl.sync.live.mms.WclMmsContentSubIdColumnTranslator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wit.android.database.sqlite.SqliteWrapper;

/**
 * Sync of the phone's MMS with the engine's history: the links between an MMS's id in the phone's
 * store and its network id in the history are kept by the mms-sync provider, with the ones still
 * to sync listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsSyncLinksTest {

    @Test
    public void linksAreStoredLookedUpBothWaysAndListedWhileToSync() {
        MmsDatabase db = new MmsDatabase(RuntimeEnvironment.getApplication(),
                PlatformService.getInstance().deviceController(),
                new SqliteWrapper(new WclMmsContentAuthorityTranslator(), new WclMmsContentSubIdColumnTranslator()));

        db.storeNativeIdNetworkIdLink("41", "net-41", true);
        db.storeNativeIdNetworkIdLink("42", "net-42", false);

        assertEquals("net-41", db.loadNetworkId("41"));
        assertEquals("42", db.loadNativeId("net-42"));
        assertTrue(db.loadSyncPendingNativeIds().contains("41"));
        assertTrue(!db.loadSyncPendingNativeIds().contains("42"));

        db.storeNativeIdNetworkIdLink("41", "net-41", false);
        assertTrue(!db.loadSyncPendingNativeIds().contains("41"));
    }
}
