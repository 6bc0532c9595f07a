/*
 * Registers one broadcast receiver per port for data SMS, keeping them in a static map guarded by
 * its own lock so that a port is registered at most once and can later be unregistered.
 * registerPort builds an intent filter for data SMS on that port and hands the receiver to
 * COMLibApp, and unregisterPort reverses both steps. On arrival, onReceive joins the user data of
 * every PDU, decodes it as UCS2 text, gets the SIM slot through the device controller's SMS
 * provider, and passes text, port and slot to the native callback.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

// Very basic implementation of Data SMS
class DataSMSReceiver extends BroadcastReceiver {
    private static final String TAG = "COMLib.DataSMSReceiver";

    private final int mPort;
    private final DeviceController mDeviceController;

    /**
     * Keyed by the int port as passed in, not by its short form; every access is synchronized on
     * this map.
     */
    private static final HashMap<Integer, DataSMSReceiver> sReceivers = new HashMap<Integer, DataSMSReceiver>();

    public static void registerPort(DeviceController deviceController, int port) {
        synchronized (sReceivers) {
            final DataSMSReceiver receiver = sReceivers.get(port);
            // A second registration for the same port does nothing, so the first DeviceController
            // stays in use.
            if (receiver != null) {
                ReportManagerAPI.trace(TAG, "Receiver already registered");
                return;
            }

            // Create the filter
            final IntentFilter filter = new IntentFilter();
            // Highest possible priority, so this receiver is ordered first among matching
            // receivers of an ordered broadcast.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction("android.intent.action.DATA_SMS_RECEIVED");
            filter.addDataScheme("sms");
            // WARNING USE of Short.toString in order to convert the
            // port to its 16-bit (short) form
            filter.addDataAuthority("localhost", Short.toString((short)port));

            // register port
            final DataSMSReceiver ndsr = new DataSMSReceiver(deviceController, port);
            COMLibApp.register(ndsr, filter);

            sReceivers.put(port, ndsr);

            ReportManagerAPI.trace(TAG, "Receiver registered "
                    + "| port=" + port + " (" + Short.toString((short)port) + ")");
        }
    }

    public static void unregisterPort(int port) {
        synchronized (sReceivers) {
            final DataSMSReceiver receiver = sReceivers.get(port);
            if (receiver == null) {
                ReportManagerAPI.trace(TAG, "Receiver not registered");
                return;
            }

            // Removal and unregistration happen under the same lock, so a concurrent registerPort
            // cannot see a stale entry.
            sReceivers.remove(port);
            COMLibApp.unregister(receiver);

            ReportManagerAPI.trace(TAG, "Receiver unregistered");
        }
    }

    private DataSMSReceiver(DeviceController deviceController, int port) {
        mPort = port;
        mDeviceController = deviceController;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String message = readMessage(intent);

        ReportManagerAPI.trace(TAG, "onReceive | port=" + mPort + ", message=" + message);

        Integer slotId = mDeviceController.getSMSProvider().getSlotIdFromIntent(intent);
        // -1 marks an unknown slot for the native side.
        if (null == slotId)
            slotId = -1;

        // A null message means reading or decoding failed, so nothing is forwarded.
        if (null != message)
            JniPlatformService.onDataSMSReceivedCallback(message, mPort, slotId);
    }

    private static String readMessage(Intent intent) {
        String result = null;
        final Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();//concatenated user data of all PDUs
        // The PDUs of a multipart message are concatenated in order, so the text is decoded as one
        // whole.
        for (Object pdu : pdus) {
            final SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
            ReportManagerAPI.trace(TAG, "Received data SMS from " + msg.getOriginatingAddress());
            try {
                bos.write(msg.getUserData());
            } catch (IOException e) {
                ReportManagerAPI.error(TAG, "Failed to process data SMS: " + e.getMessage());
                // Returns null and drops the PDUs read so far.
                return result;
            }
        }

        try {
            // The bytes are decoded only once, after all parts are joined.
            result = new String(bos.toByteArray(), "UCS2");
        } catch (UnsupportedEncodingException e) {
            ReportManagerAPI.error(TAG, "Unsupported Encoding: UCS2");
            return result;
        }

        return result;
    }
}
