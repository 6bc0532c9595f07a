package com.dortatra.wcl.sdk.mms.entities;

import android.text.TextUtils;

/**
 * The MMS settings of one operator (MMSC, proxy, limits), from the settings file or the
 * application's configuration.
 */
public class MmsSettings {
    private String mName;
    private String mMcc;
    private String mMnc;
    private String mUrl;
    private String mProxyHost;
    private int mProxyPort = -1;
    private String mProxyUsr;
    private String mProxyPwd;
    private int mMmsSize;
    private int mConcatenatedSms;
    private String mNotificationIndUrlPrefixToReplace;
    private String mNotificationIndUrlReplacementPrefix;

    /**
     * @return the operator key (MCC and MNC), or null while either is unknown
     */
    public String getKey() {
        return mMcc != null && mMnc != null ? mMcc + mMnc : null;
    }

    /**
     * @return true when an MMSC is set
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(mUrl);
    }

    public void setName(String name) {
        mName = name;
    }

    public void setMcc(String mcc) {
        mMcc = mcc;
    }

    public void setMnc(String mnc) {
        mMnc = mnc;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url != null ? url.trim() : null;
    }

    public String getProxyHost() {
        return mProxyHost;
    }

    public void setProxyHost(String proxyHost) {
        mProxyHost = proxyHost;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public void setProxyPort(int proxyPort) {
        mProxyPort = proxyPort;
    }

    public String getProxyUsr() {
        return mProxyUsr;
    }

    public void setProxyUsr(String proxyUsr) {
        mProxyUsr = proxyUsr;
    }

    public String getProxyPwd() {
        return mProxyPwd;
    }

    public void setProxyPwd(String proxyPwd) {
        mProxyPwd = proxyPwd;
    }

    /**
     * @return the MMS size limit of the operator's MMSC, in KB; 0 when unknown
     */
    public int getMmsSize() {
        return mMmsSize;
    }

    public void setMmsSize(int mmsSize) {
        mMmsSize = mmsSize;
    }

    /**
     * @return how many SMS the operator concatenates into one message; 0 when unknown
     */
    public int getConcatenatedSms() {
        return mConcatenatedSms;
    }

    public void setConcatenatedSms(int concatenatedSms) {
        mConcatenatedSms = concatenatedSms;
    }

    public String getNotificationIndUrlPrefixToReplace() {
        return mNotificationIndUrlPrefixToReplace;
    }

    public void setNotificationIndUrlPrefixToReplace(String prefix) {
        mNotificationIndUrlPrefixToReplace = prefix;
    }

    public String getNotificationIndUrlReplacementPrefix() {
        return mNotificationIndUrlReplacementPrefix;
    }

    public void setNotificationIndUrlReplacementPrefix(String prefix) {
        mNotificationIndUrlReplacementPrefix = prefix;
    }

    @Override
    public String toString() {
        return "MmsSettings{name=" + mName + ", mcc=" + mMcc + ", mnc=" + mMnc + ", url=" + mUrl + ", proxy=" + mProxyHost + ":"
                + mProxyPort + ", mmsSize=" + mMmsSize + ", concatenatedSms=" + mConcatenatedSms + "}";
    }
}
