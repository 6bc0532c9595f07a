package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Compose suggestion action: opens a chat with a number, prefilled with text (type 0) or with an
 * audio (type 1) or video (type 2) recording share.
 */
public class ChatbotComposeAction extends ChatbotActionBase {

    private String mPhoneNumber;
    private String mText;
    private int mComposeType;

    public ChatbotComposeAction(String displayText, String postback, String phoneNumber, String text, int type) {
        super(displayText, postback, 3);
        mPhoneNumber = phoneNumber;
        mText = text;
        mComposeType = type;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getText() {
        return mText;
    }

    public int getComposeType() {
        return mComposeType;
    }

    protected ChatbotComposeAction(Parcel in) {
        super(in);
        mPhoneNumber = in.readString();
        mText = in.readString();
        mComposeType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPhoneNumber);
        dest.writeString(mText);
        dest.writeInt(mComposeType);
    }

    public static final Parcelable.Creator<ChatbotComposeAction> CREATOR = new Parcelable.Creator<ChatbotComposeAction>() {
        @Override
        public ChatbotComposeAction createFromParcel(Parcel in) {
            return new ChatbotComposeAction(in);
        }

        @Override
        public ChatbotComposeAction[] newArray(int size) {
            return new ChatbotComposeAction[size];
        }
    };
}
