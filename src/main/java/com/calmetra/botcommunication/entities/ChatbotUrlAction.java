/*
 * Suggestion action that opens a URL, adding one url string to the base-class fields and carrying
 * it through Android Parcels.
 */
package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatbotUrlAction extends ChatbotActionBase {

    private String mUrl;

    public ChatbotUrlAction(String displayText, String postback, String url) {
        // Passes the fixed value 6 to the base constructor.
        super(displayText, postback, 6);
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    protected ChatbotUrlAction(Parcel in) {
        // Base fields must be read first, matching writeToParcel, which writes them before the
        // URL; readString restores null as null.
        super(in);
        mUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUrl);
    }

    public static final Parcelable.Creator<ChatbotUrlAction> CREATOR = new Parcelable.Creator<ChatbotUrlAction>() {
        @Override
        public ChatbotUrlAction createFromParcel(Parcel in) {
            return new ChatbotUrlAction(in);
        }

        @Override
        public ChatbotUrlAction[] newArray(int size) {
            return new ChatbotUrlAction[size];
        }
    };
}
