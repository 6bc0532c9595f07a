package com.dortatra.wcl.sdk.platform.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class DataSMSReceiver extends BroadcastReceiver {
    private static final String TAG = "DataSMSReceiver";
    /**
     * Maps each registered port to its live receiver; shared by all instances and guarded by
     * synchronizing on the map itself.
     */
    private static final HashMap<Short, DataSMSReceiver> sReceivers = new HashMap<Short, DataSMSReceiver>();
    /**
     * Port this instance was registered for; passed with each message so one callback can serve
     * several ports.
     */
    private short mPort;

    public DataSMSReceiver(short port) {
        mPort = port;
    }

    public static void registerPort(short port) {
        synchronized (sReceivers) {
            DataSMSReceiver receiver = sReceivers.get(port);

            // A repeated registerPort for the same port only logs, so one unregisterPort always
            // undoes any number of registrations.
            if (receiver != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Receiver already registered");
            } else {
                IntentFilter filter = new IntentFilter();
                filter.setPriority(Integer.MAX_VALUE);
                filter.addAction("android.intent.action.DATA_SMS_RECEIVED");
                filter.addDataScheme("sms");
                filter.addDataAuthority("localhost", Short.toString(port));

                DataSMSReceiver currReceiver = new DataSMSReceiver(port);

                COMLib.getContext().registerReceiver(currReceiver, filter);

                // Stored only after registerReceiver returns, so a failure there leaves the map
                // unchanged.
                sReceivers.put(port, currReceiver);

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Receiver registered");
            }
        }
    }

    public static void unregisterPort(short port) {
        synchronized (sReceivers) {
            DataSMSReceiver receiver = sReceivers.get(port);

            if (receiver == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Receiver not registered");
            } else {
                sReceivers.remove(port);

                COMLib.getContext().unregisterReceiver(receiver);

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Receiver unregistered");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = readMessage(intent);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onReceive | port=" + mPort + ", message=" + message);

        // A null message means reading or decoding failed, and the callback is skipped.
        if (message != null) {
            PlatformService.getInstance().onDataSMSReceivedCallback(message, mPort);
        }
    }

    private static String readMessage(Intent intent) {
        String message = null;

        // The "pdus" extra holds one byte array per part of the incoming message.
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Parts are appended in order into one buffer: two parts with 140 and 60 bytes of user
        // data give 200 bytes, which decode as UCS2 into 100 characters.
        for (Object pdu : pdus) {
            @SuppressWarnings("deprecation")
            SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);

            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "Received data SMS from " + msg.getOriginatingAddress());

            try {
                bos.write(msg.getUserData());
            } catch (IOException ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to process data SMS: " + ex.getMessage());

                // One unreadable part drops the whole message rather than delivering a partial
                // one.
                return null;
            }
        }

        try {
            // If the runtime lacks the "UCS2" charset, message stays null and onReceive skips the
            // callback.
            message = new String(bos.toByteArray(), "UCS2");
        } catch (UnsupportedEncodingException ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Unsupported Encoding: UCS2");
        }

        return message;
    }
}
