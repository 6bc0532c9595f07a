package com.dortatra.wcl;

import java.util.Date;

/**
 * Class that represents a file in cloud
 */
public class HTTPFileInfo {
    /**
     * Package-private fields, so code in this package can fill them without setters. mSize starts
     * at 0, and the rest start null.
     */
    MediaType mMediaType;
    Date mValidity;
    long mSize = 0;
    String mUrl;
    String mName;

    /**
     * Get the MediaType of the remote file
     *
     * @return The MediaType of the file
     */
    public MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * Get the name of the remote file
     *
     * @return The name of file
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the size of the remote file
     *
     * @return The file size
     */
    public long getSize() {
        return mSize;
    }

    /**
     * Get the url of the cloude file
     *
     * @return The url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Get the validity date for the cloud file
     *
     * @return The validity date
     */
    public Date getValidity() {
        return mValidity;
    }

    /**
     * Indicate whether the file is valid in the cloud
     *
     * @return True for valid, False for invalid
     */
    public boolean isValid() {
        // Depends only on a non-null, non-empty URL. mValidity is not checked, so an entry whose
        // validity date has passed still counts as valid.
        return ((mUrl != null) && !mUrl.isEmpty());
    }

    /**
     * Set the MediaType of the file
     *
     * @param mediaType The MediaType of the file
     */
    public void setMediaType(MediaType mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Set the name of the file
     *
     * @param name The name of the file
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Set the FileSize of the file
     *
     * @param fileSize The FileSize of the file
     */
    public void setSize(long fileSize) {
        mSize = fileSize;
    }

    /**
     * Set the URL of the file
     *
     * @param url Url of the resource file
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Set the validity for the file
     *
     * @param validity Validity of the file
     */
    public void setValidity(Date validity) {
        mValidity = validity;
    }
}
