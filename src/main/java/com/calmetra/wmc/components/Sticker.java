package com.calmetra.wmc.components;

import java.util.HashMap;
import java.util.Map;

/**
 * Sticker
 *
 */
public class Sticker extends Emoticon {

    private String mName;

    private String mVersion;

    private boolean isProtected;

    private String mProtection;

    private HashMap<String, String> mOriginalUrls = new HashMap<>();

    private String mPreviewUrl;

    /**
     * Sticker constructor.
     *
     * @param theName         sticker name
     * @param theStickerUrl   sticker url
     * @param thePreviewUrl   sticker preview url
     * @param theProtection   sticker protection
     */
    public Sticker(String theName, String theStickerUrl, String thePreviewUrl, String theProtection) {
        // The single URL is stored under key "v0", which getUrl() reads back.
        this.mName = theName;
        this.mProtection = theProtection;
        this.mPreviewUrl = thePreviewUrl;
        HashMap<String, String> data = new HashMap<>();
        data.put("v0", theStickerUrl);
        setUrls(data);
    }

    /**
     * Sticker constructor.
     *
     * @param theName         sticker name
     * @param theStickerUrl   sticker url map
     * @param thePreviewUrl   sticker preview url
     * @param theProtection   sticker protection
     */
    public Sticker(String theName, HashMap<String, String> theStickerUrl, String thePreviewUrl, String theProtection) {
        this.mName = theName;
        this.mProtection = theProtection;
        this.mPreviewUrl = thePreviewUrl;
        setUrls(theStickerUrl);
    }

    public String getName() {
        return mName;
    }

    public void setName(String theName) {
        this.mName = theName;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    /**
     * Sets the sticker urls.
     *
     * @param theStickerUrl   sticker url map
     */
    public void setUrls(HashMap<String, String> theStickerUrl) {
        // Previous URLs are dropped first, and the entries are copied, so later changes to the
        // caller's map do not reach the sticker. A null map, key or value throws
        // NullPointerException.
        mOriginalUrls.clear();
        for (Map.Entry<String, String> entry : theStickerUrl.entrySet()) {
            mOriginalUrls.put(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Gets the sticker url.
     *
     * @param theFormat   format index
     *
     * @return sticker url
     */
    public String getStickerUrl(int theFormat) {
        return getStickerUrl("v" + theFormat);
    }

    /**
     * Gets the sticker url.
     *
     * @param theFormat   format
     *
     * @return sticker url
     */
    public String getStickerUrl(String theFormat) {

        // Returns null when the sticker has no URL for that format.
        if(mOriginalUrls.containsKey(theFormat)) {
            return mOriginalUrls.get(theFormat);
        }

        return null;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    /**
     * Gets the sticker url with v0 format.
     *
     * @return sticker url
     */
    public String getUrl() {
        return getStickerUrl(0);
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String theVersion) {
        this.mVersion = theVersion;
    }

    /**
     * Equality uses the name only. A sticker without a name equals only itself, and subclasses
     * never match because classes are compared exactly.
     */
    @Override
    public boolean equals(Object o) {

        if(this == o) {
            return true;
        }

        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        Sticker sticker = (Sticker) o;

        return getName() != null && getName().equals(sticker.getName());
    }

    /**
     * A sticker without a name gets a fixed hash, which matches equals since such stickers equal
     * only themselves.
     */
    @Override
    public int hashCode() {

        return getName() != null ? getName().hashCode() : -2147483647;
    }
}
