package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Calendar suggestion action: an event to create, with a fallback URL for devices without a
 * calendar app.
 */
public class ChatbotCalendarAction extends ChatbotActionBase {

    private String mStartTime;
    private String mEndTime;
    private String mTitle;
    private String mDescription;
    private String mFallbackUrl;

    public ChatbotCalendarAction(String displayText, String postback, String startTime, String endTime,
                                 String title, String description, String fallbackUrl) {
        super(displayText, postback, 0);
        mStartTime = startTime;
        mEndTime = endTime;
        mTitle = title;
        mDescription = description;
        mFallbackUrl = fallbackUrl;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public String getFallbackUrl() {
        return mFallbackUrl;
    }

    protected ChatbotCalendarAction(Parcel in) {
        super(in);
        mStartTime = in.readString();
        mEndTime = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mFallbackUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mStartTime);
        dest.writeString(mEndTime);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mFallbackUrl);
    }

    public static final Parcelable.Creator<ChatbotCalendarAction> CREATOR = new Parcelable.Creator<ChatbotCalendarAction>() {
        @Override
        public ChatbotCalendarAction createFromParcel(Parcel in) {
            return new ChatbotCalendarAction(in);
        }

        @Override
        public ChatbotCalendarAction[] newArray(int size) {
            return new ChatbotCalendarAction[size];
        }
    };
}
