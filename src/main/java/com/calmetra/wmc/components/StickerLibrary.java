/*
 * Holds one sticker library's metadata and its stickers, and decides whether the library is
 * available, featured or preloaded for the session code returned by AppUtils.getMCC(). Most
 * members are plain accessors. Each availability check reads that code on every call and compares
 * it case-insensitively against lists set through the constructors or setters. Expiry is delegated
 * to StoreUtils, and the background colour is normalised to a leading '#' when read. Equality and
 * hashing rest solely on the id.
 */
package com.calmetra.wmc.components;

import android.text.TextUtils;

import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.StoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker Library
 *
 */
public class StickerLibrary {

    private static final String TAG = "StickerLibrary";

    public static final String RECENTS_ID = "recents";

    private String mTitle;

    private String mDescription;

    private String mBackgroundColour;

    private String mId;

    private int mOrder;

    private String mLibraryUrl;

    private String mThumbnailNormal;

    private String mThumbnailActive;

    private String mThumbnailStore;

    private String mVersion;

    private String mExpireDate;

    private boolean mDownloaded;

    /**
     * Starts as an empty list, but the list-taking constructors and setStickers replace it with
     * whatever reference is passed, including null.
     */
    private List<Emoticon> mStickers = new ArrayList<>();

    /**
     * The allowed, preload, featured and blocked lists hold codes matched case-insensitively
     * against AppUtils.getMCC(); a null list and an empty list mean different things in the checks
     * below.
     */
    private List<String> mAvailabilityAllowed;

    private List<String> mPreloaded;

    private List<String> mFeatured;

    private List<String> mAvailabilityBlocked;

    private boolean mIsNew;

    public StickerLibrary() {

    }

    /**
     * Library constructor.
     *
     * @param theId           library id
     * @param theOrder        library order
     * @param isDownloaded    download status
     * @param isNew           new status
     */
    public StickerLibrary(String theId, int theOrder, boolean isDownloaded, boolean isNew) {
        setId(theId);
        setOrder(theOrder);
        setDownloaded(isDownloaded);
        setIsNew(isNew);
    }

    public StickerLibrary(String theId, String theTitle, String theLibraryUrl, String theVersion) {
        this.mId = theId;
        this.mTitle = theTitle;
        this.mLibraryUrl = theLibraryUrl;
        this.mVersion = theVersion;
    }

    /**
     * The lists are stored by reference, so later changes the caller makes to them show up in the
     * availability checks.
     */
    public StickerLibrary(String theTitle, String theDescription, String theUrl, String theThumbnailActiveUrl, String theThumbnailUrl,
                          String theThumbnailStoreUrl, String theVersion, List<Emoticon> theStickers, List<String> allowedCountries,
                          List<String> blockedCountries, List<String> preloadCountries, List<String> featuredCountries, String theBackgroundColour) {

        this.mTitle = theTitle;
        this.mDescription = theDescription;
        this.mLibraryUrl = theUrl;
        this.mThumbnailActive = theThumbnailActiveUrl;
        this.mThumbnailNormal = theThumbnailUrl;
        this.mThumbnailStore = theThumbnailStoreUrl;
        this.mVersion = theVersion;
        this.mStickers = theStickers;
        this.mAvailabilityAllowed = allowedCountries;
        this.mAvailabilityBlocked = blockedCountries;
        this.mPreloaded = preloadCountries;
        this.mFeatured = featuredCountries;
        this.mBackgroundColour = theBackgroundColour;
    }

    public StickerLibrary(List<Emoticon> theStickers) {

        this.mStickers = theStickers;
    }

    public String getLibraryUrl() {
        return mLibraryUrl;
    }

    public String getThumbnailActive() {
        return mThumbnailActive;
    }

    public String getThumbnailNormal() {
        return mThumbnailNormal;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String theVersion) {
        this.mVersion = theVersion;
    }

    public List<String> getAvailabilityAllowed() {
        return mAvailabilityAllowed;
    }

    public void setAvailabilityAllowed(List<String> theCountriesList) {
        this.mAvailabilityAllowed = theCountriesList;
    }

    public List<String> getAvailabilityBlocked() {
        return mAvailabilityBlocked;
    }

    public void setAvailabilityBlocked(List<String> theCountriesList) {
        this.mAvailabilityBlocked = theCountriesList;
    }

    public String getExpireDate() {
        return mExpireDate;
    }

    public void setExpireDate(String theExpiryDate) {
        this.mExpireDate = theExpiryDate;
    }

    public List<Emoticon> getStickers() {
        return mStickers;
    }

    public void setStickers(List<Emoticon> theStickerList) {
        this.mStickers = theStickerList;
    }

    public String getId() {
        return mId;
    }

    public void setId(String theId) {
        this.mId = theId;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int theOrder) {
        this.mOrder = theOrder;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.mDownloaded = isDownloaded;
    }

    public List<String> getPreload() {
        return mPreloaded;
    }

    public void setPreload(List<String> thePreload) {
        this.mPreloaded = thePreload;
    }

    public List<String> getFeatured() {
        return mFeatured;
    }

    public void setFeatured(List<String> theFeatured) {
        this.mFeatured = theFeatured;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getThumbnailStore() {
        return mThumbnailStore;
    }

    /**
     * Returns false when no session code is available. If an allowed list is present, the result
     * is true only when the code appears in it or the list is empty, and the blocked list is then
     * ignored. Otherwise the blocked list excludes matching codes, and with neither list the
     * library is available.
     */
    public boolean isWhiteListed() {

        boolean isWhiteListed = true;

        String sessionMcc = AppUtils.getMCC();

        if(!TextUtils.isEmpty(sessionMcc)) {

            if(mAvailabilityAllowed != null) {

                isWhiteListed = false;

                for(String mcc : mAvailabilityAllowed) {
                    if(sessionMcc.equalsIgnoreCase(mcc)) {
                        isWhiteListed = true;
                        break;
                    }
                }

                // Example: an empty allowed list with code '310' gives true, while an allowed list
                // of ['234'] gives false.
                isWhiteListed = isWhiteListed || mAvailabilityAllowed.isEmpty();
            }
            else if(mAvailabilityBlocked != null) {

                // Reached only when there is no allowed list; code '234' with a blocked list of
                // ['234'] gives false.
                for(String mcc : mAvailabilityBlocked) {
                    if(sessionMcc.equalsIgnoreCase(mcc)) {
                        isWhiteListed = false;
                        break;
                    }
                }
            }
        }
        else {
            isWhiteListed = false;
        }

        return isWhiteListed;
    }

    /**
     * False when the session code is empty or no featured list is set; an empty featured list
     * features the library for every non-empty code.
     */
    public boolean isFeatured() {

        boolean isFeatured = false;

        String sessionMcc = AppUtils.getMCC();

        if(!TextUtils.isEmpty(sessionMcc) && mFeatured != null) {

            for(String mcc : mFeatured) {
                if(sessionMcc.equalsIgnoreCase(mcc)) {
                    isFeatured = true;
                    break;
                }
            }

            isFeatured = isFeatured || mFeatured.isEmpty();
        }

        return isFeatured;
    }

    /**
     * Same rule as isFeatured, applied to the preload list: null gives false, empty gives true,
     * otherwise a case-insensitive match is needed.
     */
    public boolean isPreloaded() {

        boolean isPreloaded = false;

        String sessionMcc = AppUtils.getMCC();

        if(!TextUtils.isEmpty(sessionMcc) && mPreloaded != null) {

            for(String mcc : mPreloaded) {
                if(sessionMcc.equalsIgnoreCase(mcc)) {
                    isPreloaded = true;
                    break;
                }
            }

            isPreloaded = isPreloaded || mPreloaded.isEmpty();
        }

        return isPreloaded;
    }

    /**
     * The expiry string is passed unparsed to StoreUtils.isLibraryExpired, so its format and null
     * handling are decided there.
     */
    public boolean isExpired() {
        return StoreUtils.isLibraryExpired(mExpireDate);
    }

    /**
     * A null or empty colour falls back to a fixed default, which is not stored. A value like
     * 'FF0000' gets '#' prepended and the field is updated, so later calls return '#FF0000'
     * directly.
     */
    public String getBackgroundColour() {

        if(TextUtils.isEmpty(mBackgroundColour)) {
            return "#EB9700";
        }
        else if(!mBackgroundColour.startsWith("#")) {
            mBackgroundColour = "#" + mBackgroundColour;
        }

        return mBackgroundColour;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean mIsNew) {
        this.mIsNew = mIsNew;
    }

    /**
     * Equality is by id alone: two libraries with the same id but different titles or versions
     * compare equal, and a null id on either side gives false.
     */
    @Override
    public boolean equals(Object o) {

        return(o != null &&
                o instanceof StickerLibrary &&
                ((StickerLibrary)o).getId() != null &&
                mId != null &&
                ((StickerLibrary)o).getId().equals(mId));
    }

    @Override
    public int hashCode() {
        // Hashing only the id keeps hashCode consistent with equals; a null id hashes to 0.
        return mId != null ? mId.hashCode() : 0;
    }
}
