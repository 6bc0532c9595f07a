/*
 * Gson mapping for the short form of one chatbot as returned in lists.
 * ChatbotInformationParser.parseChatbotSimpleList in the same package reads it through its getters
 * and copies each value onto a Chatbot builder. Absent string keys stay null and absent boolean
 * keys stay false.
 */
package com.calmetra.botmanagement.parse.information;

import com.google.gson.annotations.SerializedName;

public class ChatbotSimpleSchema {

    /**
     * The JSON key is "id", but its value is used as the chatbot's service id.
     */
    @SerializedName("id")
    private String mServiceId;

    @SerializedName("name")
    private String mName;

    @SerializedName("icon")
    private String mIcon;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("featureImage")
    private String mFeatureImage;

    /**
     * These booleans are primitives, so a missing key reads as false, never null; for example a
     * missing "verified" key gives an unverified Chatbot.
     */
    @SerializedName("verified")
    private boolean mIsVerified;

    @SerializedName("featured")
    private boolean mIsFeatured;

    @SerializedName("new")
    private boolean mIsNew;

    @SerializedName("shortMessage")
    private String mShortMessage;

    @SerializedName("subscribed")
    private boolean mIsSubscribed;

    @SerializedName("allowSubscribers")
    private boolean mAllowSubscribers;

    @SerializedName("allowOperatorMessaging")
    private boolean mAllowOperatorMessaging;

    String getServiceId() {
        return mServiceId;
    }

    String getName() {
        return mName;
    }

    String getIcon() {
        return mIcon;
    }

    String getNickname() {
        return mNickname;
    }

    String getFeatureImage() {
        return mFeatureImage;
    }

    boolean isVerified() {
        return mIsVerified;
    }

    boolean isFeatured() {
        return mIsFeatured;
    }

    boolean isNew() {
        return mIsNew;
    }

    public String getShortMessage() {
        return mShortMessage;
    }

    public boolean isSubscribed() {
        return mIsSubscribed;
    }

    boolean allowSubscribers() {
        return mAllowSubscribers;
    }

    boolean allowOperatorMessaging() {
        return mAllowOperatorMessaging;
    }
}
