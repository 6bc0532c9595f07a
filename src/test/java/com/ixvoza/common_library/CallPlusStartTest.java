package com.ixvoza.common_library;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calmetra.wmc.CPlusInitImpl;
import com.calmetra.wmc.WmcCommonApplicationCPlus;
import com.dortatra.wcl.EngineTestSupport;
import com.ixvoza.callplus.CallLogItem;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.service.PhoneStatusService;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calling plug-in's start (the Application from the manifest loads it from its meta-data and
 * starts its service) and the components the system drives: the phone state receiver, the SIM's
 * network (allowed once the app may read the phone) and the call-plus provider.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPlusStartTest {

    private static Intent nextServiceOf(Class<?> service) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void applicationLoadsTheCallingPluginAndStartsItsService() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof COMLibImpl);
        assertTrue(COMLibImpl.getCPlusCommonApp() instanceof WmcCommonApplicationCPlus);
        assertTrue(COMLibImpl.getCPlusCommonApp().getAppInitInterface() instanceof CPlusInitImpl);
        assertNotNull(ICPlusInitImpl.getDeviceCapsUtils());
        assertNotNull(nextServiceOf(RCSService.class));
    }

    @Test
    public void phoneStateChangeReachesThePhoneStatusService() {
        Intent state = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        state.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // Sent as the system sends it, to the receiver the manifest declares.
        RuntimeEnvironment.getApplication().sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = nextServiceOf(PhoneStatusService.class);
        assertEquals("ACTION_PHONE_STATE_CHANGED", started.getAction());
        assertEquals(TelephonyManager.EXTRA_STATE_RINGING, started.getStringExtra(PhoneStatusService.EXTRA_CALL_STATUS));
    }

    @Test
    public void theSimsOperatorIsAnAllowedNetworkOnceThePhoneMayBeRead() throws InterruptedException {
        EngineTestSupport.awaitAppSetup();
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(TelephonyUtils.isNetworkAllowed(app));

        // The user lets the app read the phone's state; the system reports the SIM ready.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"));
        shadowOf(Looper.getMainLooper()).idle();
        EngineTestSupport.drainEngineThread();

        assertTrue(TelephonyUtils.isNetworkAllowed(app));
    }

    @Test
    public void sharedCallContentIsStoredByCallLogId() {
        ContentValues values = new ContentValues();
        values.put("call_log_id", 42);
        values.put("subject", "Running late");
        values.put("importance_level", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallPlusProvider.CALLPLUS_URI, values);

        HashMap<String, CallLogItem> items = DBUtils.createHashMapFromCallPlusDB(
                RuntimeEnvironment.getApplication().getContentResolver(), false);
        CallLogItem item = items.get("42");
        assertEquals("Running late", item.getCallSubject());
        assertTrue(item.getImportanceLevel());
    }
}
