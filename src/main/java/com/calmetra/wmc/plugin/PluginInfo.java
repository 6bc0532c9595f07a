/*
 * Holds one plugin's metadata as a mutable bean, built in one of two ways. The long constructor
 * fills the store-listing fields (titles, logos, descriptions, dates, availability flags and
 * version ranges). The three-argument constructor fills only the id, a version string and a URL.
 * The two sets share only mId, so getVersion and getUrl return null on a store-built object unless
 * set later, and a short-built object keeps its store fields null and its four range fields at -1.
 * isPlaceholderAvailable is the only method that computes anything; every other member is a plain
 * getter or setter.
 */
package com.calmetra.wmc.plugin;

import com.calmetra.wmc.utils.Utils;

import java.util.Date;

public class PluginInfo {

    // Plugin information from store
    String mId;
    String mPluginVersion;
    Integer mPluginVersionNumber;
    /**
     * Compared against the installed manager version in isPlaceholderAvailable, where the
     * comparison result must not be positive for the check to pass.
     */
    String mManagerVersion;
    String mMimetype;
    String mStoreTitle;
    String mPlaceholderTitle;
    String mStoreLogo;
    String mPlaceholderLogo;
    String mPlayStoreUrl;
    /**
     * All three placeholder flags must be true for isPlaceholderAvailable to return true. They are
     * unboxed there, so a null in any one throws NullPointerException once the version check
     * passes.
     */
    Boolean mPlaceholderMCCAvailable;
    Boolean mPlaceholderDeviceAvailable;
    Boolean mPlaceholderFeatureNotSupportedAvailable;
    Boolean mStoreAvailable;
    String mShortDescription;
    String mDescription;
    Boolean mFeatured;
    Date mDateAdded;
    Date mDateUpdated;
    /**
     * The four range fields start at -1, but only a short-built object keeps that value. The long
     * constructor overwrites them with whatever it receives, null included.
     */
    Integer mBlockedMinVersion = -1;
    Integer mBlockedMaxVersion = -1;
    Integer mMandatoryUpdateMinVersion = -1;
    Integer mMandatoryUpdateMaxVersion = -1;
    Boolean mIsNew;

    /**
     * Set only by the three-argument constructor or the setters. It is separate from
     * mPluginVersion, which holds the store's version string next to its numeric form
     * mPluginVersionNumber.
     */
    String mVersion;
    String mUrl;

    /**
     * Copies each argument into its field with no checks or defaults, so nulls pass straight
     * through; mVersion and mUrl stay null.
     */
    public PluginInfo(String id, String pluginVersion, Integer pluginVersionNumber, String managerVersion,
            String mimetype, String storeTitle, String placeholderTitle, String storeLogo, String placeholderLogo,
            String playStoreUrl, Boolean placeholderMCCAvailable, Boolean placeholderDeviceAvailable,
            Boolean placeholderFeatureNotSupportedAvailable, Boolean storeAvailable,
            String shortDescription, String description, Boolean featured, Date dateAdded, Date dateUpdated,
            Integer blockedMinVersion, Integer blockedMaxVersion, Integer mandatoryUpdateMinVersion, Integer mandatoryUpdateMaxVersion, Boolean isNew) {
        mId = id;
        mPluginVersion = pluginVersion;
        mPluginVersionNumber = pluginVersionNumber;
        mManagerVersion = managerVersion;
        mMimetype = mimetype;
        mStoreTitle = storeTitle;
        mPlaceholderTitle = placeholderTitle;
        mStoreLogo = storeLogo;
        mPlaceholderLogo = placeholderLogo;
        mPlayStoreUrl = playStoreUrl;
        mPlaceholderMCCAvailable = placeholderMCCAvailable;
        mPlaceholderDeviceAvailable = placeholderDeviceAvailable;
        mPlaceholderFeatureNotSupportedAvailable = placeholderFeatureNotSupportedAvailable;
        mStoreAvailable = storeAvailable;
        mShortDescription = shortDescription;
        mDescription = description;
        mFeatured = featured;
        mDateAdded = dateAdded;
        mDateUpdated = dateUpdated;
        mBlockedMinVersion = blockedMinVersion;
        mBlockedMaxVersion = blockedMaxVersion;
        mMandatoryUpdateMinVersion = mandatoryUpdateMinVersion;
        mMandatoryUpdateMaxVersion = mandatoryUpdateMaxVersion;
        mIsNew = isNew;
    }

    /**
     * Leaves every store field null and the four range fields at -1. Do not call
     * isPlaceholderAvailable on such an object until mManagerVersion and the three placeholder
     * flags have been set through their setters.
     */
    public PluginInfo(String id, String version, String url) {
        mId = id;
        mVersion = version;
        mUrl = url;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Returns the version given to the short constructor or setVersion, not the store value from
     * getPluginVersion.
     */
    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getPluginVersion() {
        return mPluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.mPluginVersion = pluginVersion;
    }

    public Integer getPluginVersionNumber() {
        return mPluginVersionNumber;
    }

    public void setPluginVersionNumber(Integer pluginVersionNumber) {
        this.mPluginVersionNumber = pluginVersionNumber;
    }

    public String getManagerVersion() {
        return mManagerVersion;
    }

    public void setManagerVersion(String managerVersion) {
        this.mManagerVersion = managerVersion;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public void setMimetype(String mimetype) {
        this.mMimetype = mimetype;
    }

    public String getStoreTitle() {
        return mStoreTitle;
    }

    public void setStoreTitle(String storeTitle) {
        this.mStoreTitle = storeTitle;
    }

    public String getPlaceholderTitle() {
        return mPlaceholderTitle;
    }

    public void setPlaceholderTitle(String placeholderTitle) {
        this.mPlaceholderTitle = placeholderTitle;
    }

    public String getStoreLogo() {
        return mStoreLogo;
    }

    public void setStoreLogo(String storeLogo) {
        this.mStoreLogo = storeLogo;
    }

    public String getPlaceholderLogo() {
        return mPlaceholderLogo;
    }

    public void setPlaceholderLogo(String placeholderLogo) {
        this.mPlaceholderLogo = placeholderLogo;
    }

    public String getPlayStoreUrl() {
        return mPlayStoreUrl;
    }

    public void setPlayStoreUrl(String playStoreUrl) {
        this.mPlayStoreUrl = playStoreUrl;
    }

    /**
     * Returns true only when comparing the required manager version with the installed one gives
     * zero or a negative result and all three placeholder flags are true.
     */
    public Boolean isPlaceholderAvailable(String installedManagerVersion) {
        // The && chain short-circuits left to right. If compareVersions returns, say, 1, the
        // result is false and no flag is read. With 0 or -1, each flag is unboxed in turn: the
        // first false ends the chain with false, and a null throws.
        return Utils.compareVersions(mManagerVersion, installedManagerVersion) <= 0 &&
                mPlaceholderMCCAvailable &&
                mPlaceholderDeviceAvailable &&
                mPlaceholderFeatureNotSupportedAvailable;
    }

    /**
     * Raw getter that may return null, unlike the combined check in isPlaceholderAvailable, which
     * needs all three flags to be non-null.
     */
    public Boolean getPlaceholderMCCAvailable() {
        return mPlaceholderMCCAvailable;
    }

    public void setPlaceholderMCCAvailable(Boolean placeholderMCCAvailable) {
        this.mPlaceholderMCCAvailable = placeholderMCCAvailable;
    }

    public Boolean getPlaceholderDeviceAvailable() {
        return mPlaceholderDeviceAvailable;
    }

    public void setPlaceholderDeviceAvailable(Boolean placeholderDeviceAvailable) {
        this.mPlaceholderDeviceAvailable = placeholderDeviceAvailable;
    }

    public Boolean getPlaceholderFeatureNotSupportedAvailable() {
        return mPlaceholderFeatureNotSupportedAvailable;
    }

    public void setPlaceholderFeatureNotSupportedAvailable(Boolean placeholderFeatureNotSupportedAvailable) {
        this.mPlaceholderFeatureNotSupportedAvailable = placeholderFeatureNotSupportedAvailable;
    }

    public Boolean getStoreAvailable() {
        return mStoreAvailable;
    }

    public void setStoreAvailable(Boolean storeAvailable) {
        this.mStoreAvailable = storeAvailable;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.mShortDescription = shortDescription;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public Boolean getFeatured() {
        return mFeatured;
    }

    public void setFeatured(Boolean featured) {
        this.mFeatured = featured;
    }

    public Date getDateAdded() {
        return mDateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.mDateAdded = dateAdded;
    }

    public Date getDateUpdated() {
        return mDateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.mDateUpdated = dateUpdated;
    }

    /**
     * The four range getters return -1 on a short-built object and otherwise whatever the long
     * constructor received; nothing in this class compares them to a version.
     */
    public Integer getBlockedMinVersion() {
        return mBlockedMinVersion;
    }

    public void setBlockedMinVersion(Integer blockedMinVersion) {
        this.mBlockedMinVersion = blockedMinVersion;
    }

    public Integer getBlockedMaxVersion() {
        return mBlockedMaxVersion;
    }

    public void setBlockedMaxVersion(Integer blockedMaxVersion) {
        this.mBlockedMaxVersion = blockedMaxVersion;
    }

    public Integer getMandatoryUpdateMinVersion() {
        return mMandatoryUpdateMinVersion;
    }

    public void setMandatoryUpdateMinVersion(Integer mandatoryUpdateMinVersion) {
        this.mMandatoryUpdateMinVersion = mandatoryUpdateMinVersion;
    }

    public Integer getMandatoryUpdateMaxVersion() {
        return mMandatoryUpdateMaxVersion;
    }

    public void setMandatoryUpdateMaxVersion(Integer mandatoryUpdateMaxVersion) {
        this.mMandatoryUpdateMaxVersion = mandatoryUpdateMaxVersion;
    }
}
