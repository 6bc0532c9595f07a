package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Dialer suggestion action: a call to a number, plain (type 0), enriched with a subject (type 1)
 * or video (type 2), with a fallback URL.
 */
public class ChatbotDialerAction extends ChatbotActionBase {

    private String mPhoneNumber;
    private String mFallbackUrl;
    private String mSubject;
    private int mDialerType;

    public ChatbotDialerAction(String displayText, String postback, String phoneNumber, String fallbackUrl,
                               String subject, int type) {
        super(displayText, postback, 1);
        mPhoneNumber = phoneNumber;
        mFallbackUrl = fallbackUrl;
        mSubject = subject;
        mDialerType = type;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getFallbackUrl() {
        return mFallbackUrl;
    }

    public int getDialerType() {
        return mDialerType;
    }

    protected ChatbotDialerAction(Parcel in) {
        super(in);
        mPhoneNumber = in.readString();
        mFallbackUrl = in.readString();
        mSubject = in.readString();
        mDialerType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPhoneNumber);
        dest.writeString(mFallbackUrl);
        dest.writeString(mSubject);
        dest.writeInt(mDialerType);
    }

    public static final Parcelable.Creator<ChatbotDialerAction> CREATOR = new Parcelable.Creator<ChatbotDialerAction>() {
        @Override
        public ChatbotDialerAction createFromParcel(Parcel in) {
            return new ChatbotDialerAction(in);
        }

        @Override
        public ChatbotDialerAction[] newArray(int size) {
            return new ChatbotDialerAction[size];
        }
    };
}
