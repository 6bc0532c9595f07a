/*
 * Stand-in (engine): see EngineStandIn. The engine's SMS/MMS agent: the messages and status
 * changes the SDK hands to it are kept in EngineStandIn.events(), and the SDK's callbacks are
 * called back with success, as the engine does once it has taken a message into its history.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.sync.JniXMSAgent;
import com.dortatra.wcl.sync.NativeMMS;
import com.dortatra.wcl.sync.NativeSMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(value = JniXMSAgent.class, isInAndroidSdk = false)
public class ShadowJniXMSAgent {
    @Implementation
    protected static boolean isValidMmsAddress(List<String> addresses, int slotId) {
        if (addresses == null || addresses.isEmpty()) {
            return false;
        }
        for (String address : addresses) {
            if (address == null || address.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected static void processIncomingSms(NativeSMS message, List<byte[]> rawPdus) {
        EngineStandIn.event("sms-in", message.getPeer() + ":" + message.getContent());
    }

    @Implementation
    protected static void processSmsPdus(String smsId, List<byte[]> decodedPdus) {
        EngineStandIn.event("sms-pdus", smsId + ":" + (decodedPdus != null ? decodedPdus.size() : 0));
    }

    @Implementation
    protected static void processSmsStatusChange(String smsId, String networkId, int status) {
        EngineStandIn.event("sms-status", smsId + ":" + status);
    }

    @Implementation
    protected static boolean processHeadlessSms(NativeSMS message) {
        EngineStandIn.event("sms-headless", message.getPeer() + ":" + message.getContent());
        return true;
    }

    @Implementation
    protected static void processMms(JniXMSAgent.ProcessMMSDoneCallback callback, NativeMMS mms) {
        EngineStandIn.event("mms", (mms.isIncoming() ? "in:" + mms.getFrom() : "out") + ":" + mms.getState());
        if (callback != null) {
            callback.onProcessMMSDone(true);
        }
    }

    @Implementation
    protected static void processMmsStatusChange(JniXMSAgent.ProcessMMSStatusChangeDoneCallback callback,
                                                 String mmsId, String networkId, int status, int retriesLeft) {
        // The SDK passes the message's network id first, then the peer.
        EngineStandIn.event("mms-status", mmsId + ":" + status);
        if (callback != null) {
            callback.onProcessMMSStatusChangeDone(true);
        }
    }
}
