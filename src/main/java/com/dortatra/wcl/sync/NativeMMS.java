package com.dortatra.wcl.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the values of one multimedia message, passed between the phone's MMS store and the
 * engine's history: its ids, addresses, state and the file holding its PDU.
 */
public class NativeMMS {
    public static final int INVALID_ID = -1;

    private long mNativeId = INVALID_ID;
    private String mNetworkId;
    private String mMessageId;
    private String mFrom;
    private List<String> mRecipients = new ArrayList<String>();
    private boolean mIncoming;
    private boolean mRead;
    private int mState;
    private long mTimestamp;
    private String mFilePath;
    private String mFileType;
    private long mFileSize;
    private int mSlotId = -1;

    public void setNativeId(long nativeId) {
        mNativeId = nativeId;
    }

    public String getNetworkId() {
        return mNetworkId;
    }

    public void setNetworkId(String networkId) {
        mNetworkId = networkId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public List<String> getRecipients() {
        return mRecipients;
    }

    public void setRecipients(List<String> recipients) {
        mRecipients = recipients != null ? recipients : new ArrayList<String>();
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setIncoming(boolean incoming) {
        mIncoming = incoming;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public int getSlotId() {
        return mSlotId;
    }

    public void setSlotId(int slotId) {
        mSlotId = slotId;
    }

    @Override
    public String toString() {
        return "NativeMMS{id=" + mNativeId + ", networkId=" + mNetworkId + ", from=" + mFrom + ", to=" + mRecipients
                + ", incoming=" + mIncoming + ", read=" + mRead + ", state=" + mState + ", timestamp=" + mTimestamp
                + ", file=" + mFilePath + " (" + mFileType + ", " + mFileSize + "), slot=" + mSlotId + "}";
    }
}
