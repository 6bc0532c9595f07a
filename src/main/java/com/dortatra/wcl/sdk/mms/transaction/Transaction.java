package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.com.google.android.mms.MmsException;

/**
 * One exchange with the MMSC (sending, downloading, reporting), run by the TransactionService,
 * which it tells when it has finished. PDUs go to the MMSC by HTTP POST and come from it by
 * HTTP GET, through the operator's MMS proxy when there is one.
 */
public abstract class Transaction extends Observable {
    private static final String TAG = "COMLib.Sync.Live.Transaction";
    private static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";
    private static final int TIMEOUT_MS = 60000;

    protected final Context mContext;
    protected final DeviceController mDeviceController;
    protected final TransactionSettings mTransactionSettings;
    protected final int mSlotId;
    protected final ISqliteWrapper mSqliteWrapper;
    protected final TransactionState mTransactionState;
    /** Identifies the exchange (the message URI or the content location). */
    protected String mId;
    private String mLocalId;

    Transaction(Context context, DeviceController deviceController, TransactionSettings settings, int slotId,
            ISqliteWrapper sqliteWrapper) {
        mContext = context;
        mDeviceController = deviceController;
        mTransactionSettings = settings;
        mSlotId = slotId;
        mSqliteWrapper = sqliteWrapper;
        mTransactionState = new TransactionState();
    }

    public abstract void process();

    /**
     * @return 0 retrieve, 1 send, 2 read report, 3 notify response, 4 acknowledge
     */
    public abstract int getType();

    public abstract boolean isValid();

    public abstract void release(Context context);

    public TransactionState getState() {
        return mTransactionState;
    }

    public int getSlotId() {
        return mSlotId;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public void setLocalId(String localId) {
        mLocalId = localId;
    }

    protected byte[] sendPdu(byte[] pdu) throws IOException, MmsException {
        return sendPdu(-1L, pdu);
    }

    /**
     * Posts a PDU to the MMSC.
     *
     * @param token the sending progress token of the message, or -1
     * @return the MMSC's answer
     */
    protected byte[] sendPdu(long token, byte[] pdu) throws IOException, MmsException {
        if (pdu == null) {
            throw new MmsException("sendPdu: nothing to send");
        }
        if (mTransactionSettings == null || TextUtils.isEmpty(mTransactionSettings.getMmscUrl())) {
            throw new MmsException("sendPdu: no MMSC");
        }
        ReportManagerAPI.debug(TAG, "sendPdu | token=" + token + " | size=" + pdu.length);
        return http(mTransactionSettings.getMmscUrl(), pdu);
    }

    /**
     * Fetches a PDU from the MMSC.
     */
    protected byte[] getPdu(String url) throws IOException, MmsException {
        if (TextUtils.isEmpty(url)) {
            throw new MmsException("getPdu: no location");
        }
        return http(url, null);
    }

    private byte[] http(String url, byte[] body) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        if (mTransactionSettings != null && mTransactionSettings.isProxySet()) {
            proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
                    mTransactionSettings.getProxyAddress(), mTransactionSettings.getProxyPort()));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "*/*, " + MMS_CONTENT_TYPE);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", MMS_CONTENT_TYPE);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    response.write(buffer, 0, n);
                }
                return response.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + mId + ", localId=" + mLocalId + ", slotId=" + mSlotId + "}";
    }
}
