package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device suggestion action: the chatbot asks for the device specifics, which are shared after
 * the user agrees.
 */
public class ChatbotDeviceAction extends ChatbotActionBase {

    private boolean mRequestDeviceSpecifics;

    public ChatbotDeviceAction(String displayText, String postback, boolean requestDeviceSpecifics) {
        super(displayText, postback, 2);
        mRequestDeviceSpecifics = requestDeviceSpecifics;
    }

    protected ChatbotDeviceAction(Parcel in) {
        super(in);
        mRequestDeviceSpecifics = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (mRequestDeviceSpecifics ? 1 : 0));
    }

    public static final Parcelable.Creator<ChatbotDeviceAction> CREATOR = new Parcelable.Creator<ChatbotDeviceAction>() {
        @Override
        public ChatbotDeviceAction createFromParcel(Parcel in) {
            return new ChatbotDeviceAction(in);
        }

        @Override
        public ChatbotDeviceAction[] newArray(int size) {
            return new ChatbotDeviceAction[size];
        }
    };
}
