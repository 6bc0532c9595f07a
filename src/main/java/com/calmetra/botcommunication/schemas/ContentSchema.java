/*
 * Gson model for one card's content: title, description, optional media, optional location and a
 * list of suggestions. The same class serves a single card and each entry of a carousel, so a
 * change here affects both. Media and location are nested classes whose fields stay null when
 * their keys are absent, except mediaFileSize, which is a primitive.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContentSchema {

    @SerializedName("title")
    private String mTitle;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("media")
    private CardMediaSchema mChatbotCardMediaSchema;
    @SerializedName("location")
    private CardLocationSchema mChatbotCardLocationSchema;
    /**
     * Suggestions arrive as a JSON array; an absent key gives null rather than an empty list, so
     * check before iterating.
     */
    @SerializedName("suggestions")
    private List<SuggestionSchema> mSuggestionSchema;

    public CardMediaSchema getCardMedia() {
        return mChatbotCardMediaSchema;
    }

    public CardLocationSchema getCardLocation() {
        return mChatbotCardLocationSchema;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<SuggestionSchema> getSuggestions() {
        return mSuggestionSchema;
    }

    public static class CardMediaSchema {

        @SerializedName("mediaContentType")
        private String mMediaContentType;
        @SerializedName("mediaUrl")
        private String mMediaUrl;
        @SerializedName("thumbnailContentType")
        private String mThumbnailContentType;
        @SerializedName("thumbnailUrl")
        private String mThumbnailUrl;
        /**
         * Height is a string, not a number, so size values pass through unconverted.
         */
        @SerializedName("height")
        private String mHeight;
        /**
         * Primitive int: a missing mediaFileSize reads as 0, which cannot be told apart from a
         * real zero size.
         */
        @SerializedName("mediaFileSize")
        private int mMediaFileSize;

        public String getMediaUrl() {
            return mMediaUrl;
        }

        public String getMediaContentType() {
            return mMediaContentType;
        }

        public String getThumbnailUrl() {
            return mThumbnailUrl;
        }

        public int getMediaFileSize() {
            return mMediaFileSize;
        }

        public String getThumbnailContentType() {
            return mThumbnailContentType;
        }

        public String getHeight() {
            return mHeight;
        }

    }

    public static class CardLocationSchema {

        /**
         * Unlike ActionSchema.LocationSchema, this location has no label but adds fallbackUrl and
         * height.
         */
        @SerializedName("latitude")
        private Double mLatitude;
        @SerializedName("longitude")
        private Double mLongitude;
        @SerializedName("fallbackUrl")
        private String mFallbackUrl;
        @SerializedName("height")
        private String mHeight;

        public Double getLatitude() {
            return mLatitude;
        }

        public Double getLongitude() {
            return mLongitude;
        }

        public String getFallbackUrl() {
            return mFallbackUrl;
        }

        public String getHeight() {
            return mHeight;
        }

    }
}
