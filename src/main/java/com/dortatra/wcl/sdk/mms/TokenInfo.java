package com.dortatra.wcl.sdk.mms;

/**
 * What a sending token stands for: the recipients, the message's local (network) id and the
 * stored message's native id.
 */
public class TokenInfo {
    private final String[] mDestAddresses;
    private final String mMessageId;
    private final String mNativeMessageId;
    private long mToken = TokenManager.NO_TOKEN;

    public TokenInfo(String[] destAddresses, String messageId, String nativeMessageId) {
        mDestAddresses = destAddresses;
        mMessageId = messageId;
        mNativeMessageId = nativeMessageId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getNativeMessageId() {
        return mNativeMessageId;
    }

    public void setToken(long token) {
        mToken = token;
    }

    @Override
    public String toString() {
        return "TokenInfo{token=" + mToken + ", messageId=" + mMessageId + ", nativeId=" + mNativeMessageId
                + ", recipients=" + java.util.Arrays.toString(mDestAddresses) + "}";
    }
}
