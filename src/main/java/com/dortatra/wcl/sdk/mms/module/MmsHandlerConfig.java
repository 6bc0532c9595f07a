/*
 * Holds two parallel sets of MMS connection settings, one for Wi-Fi and one for cellular. Each set
 * has an MMSC address, a proxy host and port, proxy credentials, and a pair of URL prefixes for
 * rewriting notification-indication URLs. The class only exposes these values. A set counts as
 * usable only when its MMSC string is non-empty.
 */
package com.dortatra.wcl.sdk.mms.module;

import android.text.TextUtils;

public class MmsHandlerConfig {

    private String mWifiMmsc;
    private String mWifiMmsProxy;
    /**
     * Left unassigned, an int port reads as 0.
     */
    private int mWifiMmsPort;
    private String mWifiProxyUsr;
    private String mWifiProxyPwd;
    /**
     * Paired with mWifiMmsNotificationIndUrlReplacementPrefix: one prefix is matched and the other
     * replaces it.
     */
    private String mWifiMmsNotificationIndUrlPrefixToReplace;
    private String mWifiMmsNotificationIndUrlReplacementPrefix;

    private String mCellularMmsc;
    private String mCellularMmsProxy;
    private int mCellularMmsPort;
    private String mCellularProxyUsr;
    private String mCellularProxyPwd;
    private String mCellularMmsNotificationIndUrlPrefixToReplace;
    private String mCellularMmsNotificationIndUrlReplacementPrefix;

    public MmsHandlerConfig() {
    }

    public String getWifiMmsc() {
        return mWifiMmsc;
    }

    String getWifiMmsProxy() {
        return mWifiMmsProxy;
    }

    int getWifiMmsPort() {
        return mWifiMmsPort;
    }

    public String getCellularMmsc() {
        return mCellularMmsc;
    }

    String getCellularMmsProxy() {
        return mCellularMmsProxy;
    }

    int getCellularMmsPort() {
        return mCellularMmsPort;
    }

    String getWifiProxyUsr() {
        return mWifiProxyUsr;
    }

    String getWifiProxyPwd() {
        return mWifiProxyPwd;
    }

    String getCellularProxyUsr() {
        return mCellularProxyUsr;
    }

    String getCellularProxyPwd() {
        return mCellularProxyPwd;
    }

    /**
     * Only the MMSC is checked, so a config with an empty proxy or a zero port still counts as
     * valid.
     */
    boolean isCellularConfigValid() {
        return !TextUtils.isEmpty(mCellularMmsc);
    }

    /**
     * Uses TextUtils.isEmpty, so both a null and a "" MMSC make the Wi-Fi set invalid.
     */
    boolean isWifiConfigValid() {
        return !TextUtils.isEmpty(mWifiMmsc);
    }

    String getWifiMmsNotificationIndUrlPrefixToReplace() {
        return mWifiMmsNotificationIndUrlPrefixToReplace;
    }

    String getCellularMmsNotificationIndUrlPrefixToReplace() {
        return mCellularMmsNotificationIndUrlPrefixToReplace;
    }

    String getWifiMmsNotificationIndUrlReplacementPrefix() {
        return mWifiMmsNotificationIndUrlReplacementPrefix;
    }

    String getCellularMmsNotificationIndUrlReplacementPrefix() {
        return mCellularMmsNotificationIndUrlReplacementPrefix;
    }

    @Override
    public String toString() {
        // The proxy usernames are printed, but the two password fields are left out of the string.
        return "MmsHandlerConfig{" +
                "mWifiMmsc='" + mWifiMmsc + '\'' +
                ", mWifiMmsProxy='" + mWifiMmsProxy + '\'' +
                ", mWifiMmsPort=" + mWifiMmsPort +
                ", mWifiProxyUsr='" + mWifiProxyUsr + '\'' +
                ", mWifiMmsNotificationIndUrlPrefixToReplace='" + mWifiMmsNotificationIndUrlPrefixToReplace + '\'' +
                ", mWifiMmsNotificationIndUrlReplacementPrefix='" + mWifiMmsNotificationIndUrlReplacementPrefix + '\'' +
                ", mCellularMmsc='" + mCellularMmsc + '\'' +
                ", mCellularMmsProxy='" + mCellularMmsProxy + '\'' +
                ", mCellularMmsPort=" + mCellularMmsPort +
                ", mCellularProxyUsr='" + mCellularProxyUsr + '\'' +
                ", mCellularMmsNotificationIndUrlPrefixToReplace='" + mCellularMmsNotificationIndUrlPrefixToReplace + '\'' +
                ", mCellularMmsNotificationIndUrlReplacementPrefix='" + mCellularMmsNotificationIndUrlReplacementPrefix + '\'' +
                '}';
    }
}
