package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Base of the action suggestions. The type code tells the actions apart: 0 calendar, 1 dialer,
 * 2 device, 3 compose, 4 map, 5 settings and 6 URL, as dispatched by ChatbotActionHelper.
 */
public abstract class ChatbotActionBase implements IChatbotSuggestion, Parcelable {

    private final String mDisplayText;
    private final String mPostback;
    private final int mType;

    protected ChatbotActionBase(String displayText, String postback, int type) {
        mDisplayText = displayText;
        mPostback = postback;
        mType = type;
    }

    /**
     * Reads the base fields in the order writeToParcel writes them; subclasses read theirs after.
     */
    protected ChatbotActionBase(Parcel in) {
        mDisplayText = in.readString();
        mPostback = in.readString();
        mType = in.readInt();
    }

    @NonNull
    public String getDisplayText() {
        return mDisplayText;
    }

    @Nullable
    public String getPostback() {
        return mPostback;
    }

    public int getType() {
        return mType;
    }

    @Override
    public int getSuggestionType() {
        return SuggestionType.ACTION;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDisplayText);
        dest.writeString(mPostback);
        dest.writeInt(mType);
    }
}
