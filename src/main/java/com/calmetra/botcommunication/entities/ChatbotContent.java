package com.calmetra.botcommunication.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One content of a general card: title, description, optional media or location, and the
 * suggestions shown under it. Heights are 0 short, 1 medium and 2 tall.
 */
public class ChatbotContent {

    private String mTitle;
    private String mDescription;
    private String mMediaUrl;
    private String mMediaContentType;
    private String mThumbnailContentType;
    private String mThumbnailUrl;
    private int mMediaFileSize;
    private int mHeight;
    private Double mLatitude;
    private Double mLongitude;
    private String mLocationFallbackUrl;
    private final List<IChatbotSuggestion> mSuggestions = new ArrayList<>();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        mMediaUrl = mediaUrl;
    }

    public String getMediaContentType() {
        return mMediaContentType;
    }

    public void setMediaContentType(String mediaContentType) {
        mMediaContentType = mediaContentType;
    }

    public void setThumbnailContentType(String thumbnailContentType) {
        mThumbnailContentType = thumbnailContentType;
    }

    public String getMediaThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    public int getMediaFileSize() {
        return mMediaFileSize;
    }

    public void setMediaFileSize(int mediaFileSize) {
        mMediaFileSize = mediaFileSize;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    public void setLocationFallbackUrl(String locationFallbackUrl) {
        mLocationFallbackUrl = locationFallbackUrl;
    }

    public List<IChatbotSuggestion> getSuggestions() {
        return mSuggestions;
    }

    public void addSuggestion(IChatbotSuggestion suggestion) {
        mSuggestions.add(suggestion);
    }
}
