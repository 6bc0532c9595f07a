package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Plain reply suggestion made of display text and an optional postback. It always reports
 * SuggestionType.REPLY.
 */
public class ChatbotReply implements IChatbotSuggestion, Parcelable {

    private final String mDisplayText;
    private final String mPostback;

    public ChatbotReply(@NonNull String displayText, @Nullable String postback) {
        mDisplayText = displayText;
        mPostback = postback;
    }

    /**
     * Gets the reply display text.
     * This is the text that should be displayed in the suggestion.
     *
     * @return The display text.
     */
    @NonNull
    public String getDisplayText() {
        return mDisplayText;
    }

    /**
     * Gets the reply postback.
     * This is the text that should be used in the message when this suggestion is selected.
     *
     * @return The postback.
     */
    @Nullable
    public String getPostback() {
        return mPostback;
    }

    @Override
    public int getSuggestionType() {
        return SuggestionType.REPLY;
    }

    /**
     * Reads display text, then postback, in the same order writeToParcel writes them. A postback
     * written as null is read back as null.
     */
    protected ChatbotReply(Parcel in) {
        mDisplayText = in.readString();
        mPostback = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDisplayText);
        dest.writeString(mPostback);
    }

    public static final Creator<ChatbotReply> CREATOR = new Creator<ChatbotReply>() {
        @Override
        public ChatbotReply createFromParcel(Parcel in) {
            return new ChatbotReply(in);
        }

        @Override
        public ChatbotReply[] newArray(int size) {
            return new ChatbotReply[size];
        }
    };
}
