/*
 * Holds the data describing one chatbot as a value object. Code outside the class can only get one
 * through the nested Builder, because the constructor is private. Callers chain Builder setters,
 * optionally first seeding every field from an existing instance with setChatbot, and then call
 * build, which refuses to proceed without a service id. Once built, every field is final except
 * the etag and the expiration date, which keep setters. Equality, hashing and the string form each
 * read all thirty-one fields, so any new field must be wired into the constructor, the Builder,
 * setChatbot, equals, hashCode and toString together.
 */
package com.calmetra.botmanagement.entities;

import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Chatbot Class implementation.
 */
public class Chatbot {

    // Entity fields
    private final String mServiceId;
    private final String mName;
    private final String mTermsAndConditionsUrl;
    private final String mIcon;
    private final String mPhoneNumber;
    private final String mDescription;
    private final String mThemeBackgroundImage;
    private final String mThemeColor;
    private final String mWebsite;
    private final String mEmailAddress;
    private final String mType;
    private final String mSmsNumber;
    private final boolean mIsFeatured;
    private final boolean mIsNew;
    private final String mNickname;
    private final boolean mIsVerified;
    private final int mNumberOfSubscribers;
    private final String mFeaturedImage;
    private final String mPersistentMenu;
    private final String mAddress;
    private final String mAddressCoordinates;
    private final String mWelcomeImage;
    private final String mShortMessage;
    private final String mFirstMessage;
    private final boolean mIsSubscribed;
    private final boolean mAllowCallABot;
    private final int mInformationStatus;
    /**
     * This is one of only two non-final fields: setEtag can replace it after construction, and
     * because equals and hashCode read it, doing so changes how this instance compares and hashes.
     */
    private String mEtag;
    /**
     * This is mutable like mEtag, through setExpirationDate, and it is also read by equals and
     * hashCode, so a change here alters the hash of an existing instance.
     */
    private long mExpirationDate;
    private final boolean mAllowSubscribers;
    private final boolean mAllowOperatorMessaging;

    /**
     * Constructor.
     *
     * @param serviceId             Chatbot Service Id.
     * @param name                  Chatbot Name.
     * @param termsAndConditionsUrl Terms and Conditions URL.
     * @param icon                  Icon Url.
     * @param phoneNumber           Phone Number.
     * @param description           Chatbot Description.
     * @param themeBackgroundImage  Background Theme Image Url.
     * @param themeColor            Theme color in hexadecimal form.
     * @param website               Website URL.
     * @param emailAddress          Email address.
     * @param type                  Chatbot type.
     * @param smsNumber             SMS number.
     * @param isFeatured            Flag indicating whether the Chatbot is featured or not.
     * @param isNew                 Flag indicating whether the Chatbot is recent or not.
     * @param nickname              Chatbot nickname.
     * @param isVerified            Flag indicating whether the Chatbot is verified or not.
     * @param numberOfSubscribers   Number of Chatbot subscribers.
     * @param featuredImage         Featured image url.
     * @param persistentMenu        Persistent menu descriptor.
     * @param address               Chatbot address.
     * @param addressCoordinates    Address latitude and longitude coordinates.
     * @param welcomeImage          Welcome image url.
     * @param shortMessage          Chatbot short message.
     * @param firstMessage          Chatbot first message.
     * @param isSubscribed          Flag indicating whether the Chatbot is subscribed or not.
     * @param allowCallABot         Flag indicating whether the Chatbot allows Call a BOT or not.
     * @param allowSubscribers      Flag indicating whether the Chatbot allows Subscribers or not.
     * @param allowOperatorMessaging Flag indicating whether the Chatbot allows Operator Messaging or not.
     * @param informationStatus     Chatbot information status.
     * @param eTag                  Chatbot Etag.
     * @param expirationDate        Chatbot expiration date.
     */
    private Chatbot(String serviceId, String name, String termsAndConditionsUrl, String icon,
                   String phoneNumber, String description, String themeBackgroundImage,
                   String themeColor, String website, String emailAddress, String type,
                   String smsNumber, boolean isFeatured, boolean isNew, String nickname,
                   boolean isVerified, int numberOfSubscribers, String featuredImage, String persistentMenu,
                   String address, String addressCoordinates, String welcomeImage, String shortMessage,
                   String firstMessage, boolean isSubscribed, boolean allowCallABot, int informationStatus,
                   String eTag, long expirationDate, boolean allowSubscribers, boolean allowOperatorMessaging) {
        // Stores each argument as given, with no checks; the one validation on the way in, the
        // non-null service id, happens in Builder.build before this constructor is reached.
        mServiceId = serviceId;
        mName = name;
        mTermsAndConditionsUrl = termsAndConditionsUrl;
        mIcon = icon;
        mPhoneNumber = phoneNumber;
        mDescription = description;
        mThemeBackgroundImage = themeBackgroundImage;
        mThemeColor = themeColor;
        mWebsite = website;
        mEmailAddress = emailAddress;
        mType = type;
        mSmsNumber = smsNumber;
        mIsFeatured = isFeatured;
        mIsNew = isNew;
        mNickname = nickname;
        mIsVerified = isVerified;
        mNumberOfSubscribers = numberOfSubscribers;
        mFeaturedImage = featuredImage;
        mPersistentMenu = persistentMenu;
        mAddress = address;
        mAddressCoordinates = addressCoordinates;
        mWelcomeImage = welcomeImage;
        mShortMessage = shortMessage;
        mFirstMessage = firstMessage;
        mIsSubscribed = isSubscribed;
        mAllowCallABot = allowCallABot;
        mInformationStatus = informationStatus;
        mEtag = eTag;
        mExpirationDate = expirationDate;
        mAllowSubscribers = allowSubscribers;
        mAllowOperatorMessaging = allowOperatorMessaging;
    }

    /**
     * The non-null promise holds because build throws when the service id is null and the field is
     * final, so no built instance can carry a null here.
     */
    @NonNull
    public String getServiceId() {
        return mServiceId;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public String getTermsAndConditionsUrl() {
        return mTermsAndConditionsUrl;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getThemeBackgroundImage() {
        return mThemeBackgroundImage;
    }

    public String getThemeColor() {
        return mThemeColor;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getType() {
        return mType;
    }

    public String getSmsNumber() {
        return mSmsNumber;
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public String getNickname() {
        return mNickname;
    }

    public boolean isVerified() {
        return mIsVerified;
    }

    public int getNumberOfSubscribers() {
        return mNumberOfSubscribers;
    }

    public String getFeaturedImage() {
        return mFeaturedImage;
    }

    public String getPersistentMenu() {
        return mPersistentMenu;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getAddressCoordinates() {
        return mAddressCoordinates;
    }

    public String getWelcomeImage() {
        return mWelcomeImage;
    }

    public String getShortMessage() {
        return mShortMessage;
    }

    public String getFirstMessage() {
        return mFirstMessage;
    }

    public boolean isSubscribed() {
        return mIsSubscribed;
    }

    public boolean allowCallABot() {
        return mAllowCallABot;
    }

    public int getInformationStatus() {
        return mInformationStatus;
    }

    public String getEtag() {
        return mEtag;
    }

    /**
     * Changing the etag changes hashCode, so an instance held in a HashSet or used as a HashMap
     * key must be removed before this call and added back after it to stay findable.
     */
    public void setEtag(String eTag) {
        mEtag = eTag;
    }

    public long getExpirationDate() {
        return mExpirationDate;
    }

    /**
     * The same hashing rule as setEtag applies, because the expiration date feeds both equals and
     * hashCode.
     */
    public void setExpirationDate(long expirationDate) {
        mExpirationDate = expirationDate;
    }

    public boolean allowOperatorMessaging() {
        return mAllowOperatorMessaging;
    }

    public boolean allowSubscribers() {
        return mAllowSubscribers;
    }

    @Override
    public boolean equals(Object o) {
        // The identity check comes first, so comparing an instance with itself returns true
        // without reading any field.
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Chatbot, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        Chatbot chatbot = (Chatbot) o;

        // Primitive fields are compared before the strings because they are cheap and end the
        // comparison at the first mismatch.
        if (mIsFeatured != chatbot.mIsFeatured) return false;
        if (mIsNew != chatbot.mIsNew) return false;
        if (mIsVerified != chatbot.mIsVerified) return false;
        if (mNumberOfSubscribers != chatbot.mNumberOfSubscribers) return false;
        if (mIsSubscribed != chatbot.mIsSubscribed) return false;
        if (mAllowCallABot != chatbot.mAllowCallABot) return false;
        if (mAllowSubscribers != chatbot.mAllowSubscribers) return false;
        if (mAllowOperatorMessaging != chatbot.mAllowOperatorMessaging) return false;
        if (mExpirationDate != chatbot.mExpirationDate) {
            return false;
        }
        if (mInformationStatus != chatbot.mInformationStatus) {
            return false;
        }
        // Every string comparison follows the same null-safe pattern: two nulls count as equal,
        // null against non-null is unequal, and otherwise String.equals decides. For example, a
        // null website on one side and any non-null website on the other makes the instances
        // unequal.
        if (mServiceId != null ? !mServiceId.equals(chatbot.mServiceId) : chatbot.mServiceId != null)
            return false;
        if (mName != null ? !mName.equals(chatbot.mName) : chatbot.mName != null) return false;
        if (mTermsAndConditionsUrl != null ? !mTermsAndConditionsUrl.equals(chatbot.mTermsAndConditionsUrl) : chatbot.mTermsAndConditionsUrl != null)
            return false;
        if (mIcon != null ? !mIcon.equals(chatbot.mIcon) : chatbot.mIcon != null) return false;
        if (mPhoneNumber != null ? !mPhoneNumber.equals(chatbot.mPhoneNumber) : chatbot.mPhoneNumber != null)
            return false;
        if (mDescription != null ? !mDescription.equals(chatbot.mDescription) : chatbot.mDescription != null)
            return false;
        if (mThemeBackgroundImage != null ? !mThemeBackgroundImage.equals(chatbot.mThemeBackgroundImage) : chatbot.mThemeBackgroundImage != null)
            return false;
        if (mThemeColor != null ? !mThemeColor.equals(chatbot.mThemeColor) : chatbot.mThemeColor != null)
            return false;
        if (mWebsite != null ? !mWebsite.equals(chatbot.mWebsite) : chatbot.mWebsite != null)
            return false;
        if (mEmailAddress != null ? !mEmailAddress.equals(chatbot.mEmailAddress) : chatbot.mEmailAddress != null)
            return false;
        if (mType != null ? !mType.equals(chatbot.mType) : chatbot.mType != null) return false;
        if (mSmsNumber != null ? !mSmsNumber.equals(chatbot.mSmsNumber) : chatbot.mSmsNumber != null)
            return false;
        if (mNickname != null ? !mNickname.equals(chatbot.mNickname) : chatbot.mNickname != null)
            return false;
        if (mFeaturedImage != null ? !mFeaturedImage.equals(chatbot.mFeaturedImage) : chatbot.mFeaturedImage != null)
            return false;
        if (mPersistentMenu != null ? !mPersistentMenu.equals(chatbot.mPersistentMenu) : chatbot.mPersistentMenu != null)
            return false;
        if (mAddress != null ? !mAddress.equals(chatbot.mAddress) : chatbot.mAddress != null)
            return false;
        if (mAddressCoordinates != null ? !mAddressCoordinates.equals(chatbot.mAddressCoordinates) : chatbot.mAddressCoordinates != null)
            return false;
        if (mWelcomeImage != null ? !mWelcomeImage.equals(chatbot.mWelcomeImage) : chatbot.mWelcomeImage != null)
            return false;
        if (mShortMessage != null ? !mShortMessage.equals(chatbot.mShortMessage) : chatbot.mShortMessage != null)
            return false;
        if (mFirstMessage != null ? !mFirstMessage.equals(chatbot.mFirstMessage) : chatbot.mFirstMessage != null)
            return false;
        // The last comparison is returned directly, so reaching this line means all thirty other
        // fields already matched.
        return mEtag != null ? mEtag.equals(chatbot.mEtag) : chatbot.mEtag == null;

    }

    @Override
    public int hashCode() {
        // Starts from the service id's hash, or 0 when it is null, and folds in each field that
        // equals compares as result = 31 * result + fieldHash. This field set must stay the same
        // as in equals so that equal instances hash alike. For example, with service id "a" (hash
        // 97) and a null name, the first two steps give 97 and then 31 * 97 + 0 = 3007.
        int result = mServiceId != null ? mServiceId.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mTermsAndConditionsUrl != null ? mTermsAndConditionsUrl.hashCode() : 0);
        result = 31 * result + (mIcon != null ? mIcon.hashCode() : 0);
        result = 31 * result + (mPhoneNumber != null ? mPhoneNumber.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mThemeBackgroundImage != null ? mThemeBackgroundImage.hashCode() : 0);
        result = 31 * result + (mThemeColor != null ? mThemeColor.hashCode() : 0);
        result = 31 * result + (mWebsite != null ? mWebsite.hashCode() : 0);
        result = 31 * result + (mEmailAddress != null ? mEmailAddress.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mSmsNumber != null ? mSmsNumber.hashCode() : 0);
        // Booleans contribute 1 for true and 0 for false, so each flag still shifts the hash
        // through the multiplications that follow.
        result = 31 * result + (mIsFeatured ? 1 : 0);
        result = 31 * result + (mIsNew ? 1 : 0);
        result = 31 * result + (mNickname != null ? mNickname.hashCode() : 0);
        result = 31 * result + (mIsVerified ? 1 : 0);
        // The int counter is added unchanged; int arithmetic wraps on overflow, which only
        // scrambles the hash further and never throws.
        result = 31 * result + mNumberOfSubscribers;
        result = 31 * result + (mFeaturedImage != null ? mFeaturedImage.hashCode() : 0);
        result = 31 * result + (mPersistentMenu != null ? mPersistentMenu.hashCode() : 0);
        result = 31 * result + (mAddress != null ? mAddress.hashCode() : 0);
        result = 31 * result + (mAddressCoordinates != null ? mAddressCoordinates.hashCode() : 0);
        result = 31 * result + (mWelcomeImage != null ? mWelcomeImage.hashCode() : 0);
        result = 31 * result + (mShortMessage != null ? mShortMessage.hashCode() : 0);
        result = 31 * result + (mFirstMessage != null ? mFirstMessage.hashCode() : 0);
        result = 31 * result + (mIsSubscribed ? 1 : 0);
        result = 31 * result + (mAllowCallABot ? 1 : 0);
        result = 31 * result + (mAllowSubscribers ? 1 : 0);
        result = 31 * result + (mAllowOperatorMessaging ? 1 : 0);
        result = 31 * result + (mEtag != null ? mEtag.hashCode() : 0);
        // Folds the 64-bit expiration date into 32 bits by XOR-ing its high half into its low half
        // before the int cast, as Long.hashCode does. For example, 0x100000002L shifted right by
        // 32 is 1, the XOR gives 0x100000003L, and the cast keeps 3.
        result = 31 * result + (int) (mExpirationDate ^ (mExpirationDate >>> 32));
        result = 31 * result + (mInformationStatus);
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, with string values wrapped in single quotes; string concatenation
        // prints a null field as the text null instead of throwing.
        return "Chatbot{" +
                "mServiceId='" + mServiceId + '\'' +
                ", mName='" + mName + '\'' +
                ", mTermsAndConditionsUrl='" + mTermsAndConditionsUrl + '\'' +
                ", mIcon='" + mIcon + '\'' +
                ", mPhoneNumber='" + mPhoneNumber + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mThemeBackgroundImage='" + mThemeBackgroundImage + '\'' +
                ", mThemeColor='" + mThemeColor + '\'' +
                ", mWebsite='" + mWebsite + '\'' +
                ", mEmailAddress='" + mEmailAddress + '\'' +
                ", mType='" + mType + '\'' +
                ", mSmsNumber='" + mSmsNumber + '\'' +
                ", mIsFeatured=" + mIsFeatured +
                ", mIsNew=" + mIsNew +
                ", mNickname='" + mNickname + '\'' +
                ", mIsVerified=" + mIsVerified +
                ", mNumberOfSubscribers=" + mNumberOfSubscribers +
                ", mFeaturedImage='" + mFeaturedImage + '\'' +
                ", mPersistentMenu='" + mPersistentMenu + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mAddressCoordinates='" + mAddressCoordinates + '\'' +
                ", mWelcomeImage='" + mWelcomeImage + '\'' +
                ", mShortMessage='" + mShortMessage + '\'' +
                ", mFirstMessage='" + mFirstMessage + '\'' +
                ", mIsSubscribed=" + mIsSubscribed +
                ", mAllowCallABot=" + mAllowCallABot +
                ", mAllowSubscribers=" + mAllowSubscribers +
                ", mAllowOperatorMessaging=" + mAllowOperatorMessaging +
                ", mEtag='" + mEtag + '\'' +
                ", mExpirationDate=" + mExpirationDate +
                ", mInformationStatus=" + mInformationStatus +
                '}';
    }

    /**
     * Chatbot Builder class.
     */
    public static class Builder {

        // Chatbot Builder fields
        private String mServiceId;
        /**
         * Builder fields start at Java defaults: null for strings, false for flags, 0 for counts
         * and status, and 0L for the expiration date. Build passes those defaults on unchanged for
         * anything never set, and only a null service id stops it.
         */
        private String mName;
        private String mTermsAndConditionsUrl;
        private String mIcon;
        private String mPhoneNumber;
        private String mDescription;
        private String mThemeBackgroundImage;
        private String mThemeColor;
        private String mWebsite;
        private String mEmailAddress;
        private String mType;
        private String mSmsNumber;
        private boolean mIsFeatured;
        private boolean mIsNew;
        private String mNickname;
        private boolean mIsVerified;
        private int mNumberOfSubscribers;
        private String mFeaturedImage;
        private String mPersistentMenu;
        private String mAddress;
        private String mAddressCoordinates;
        private String mWelcomeImage;
        private String mShortMessage;
        private String mFirstMessage;
        private boolean mIsSubscribed;
        private boolean mAllowCallABot;
        private boolean mAllowSubscribers;
        private boolean mAllowOperatorMessaging;
        private String mEtag;
        private long mExpirationDate;
        private int mInformationStatus;

        /**
         * Copies all thirty-one values from an existing instance through its getters. A caller can
         * therefore build a modified copy by calling this first and the individual setters after
         * it; calling it after other setters overwrites them. A null argument throws
         * NullPointerException at the first getter call. The source instance is left unchanged, so
         * this is the way to vary a chatbot's final fields.
         */
        public Builder setChatbot(Chatbot chatbot) {
            mServiceId = chatbot.getServiceId();
            mName = chatbot.getName();
            mTermsAndConditionsUrl = chatbot.getTermsAndConditionsUrl();
            mIcon = chatbot.getIcon();
            mPhoneNumber = chatbot.getPhoneNumber();
            mDescription = chatbot.getDescription();
            mThemeBackgroundImage = chatbot.getThemeBackgroundImage();
            mThemeColor = chatbot.getThemeColor();
            mWebsite = chatbot.getWebsite();
            mEmailAddress = chatbot.getEmailAddress();
            mType = chatbot.getType();
            mSmsNumber = chatbot.getSmsNumber();
            mIsFeatured = chatbot.isFeatured();
            mIsNew = chatbot.isNew();
            mNickname = chatbot.getNickname();
            mIsVerified = chatbot.isVerified();
            mNumberOfSubscribers = chatbot.getNumberOfSubscribers();
            mFeaturedImage = chatbot.getFeaturedImage();
            mPersistentMenu = chatbot.getPersistentMenu();
            mAddress = chatbot.getAddress();
            mAddressCoordinates = chatbot.getAddressCoordinates();
            mWelcomeImage = chatbot.getWelcomeImage();
            mShortMessage = chatbot.getShortMessage();
            mFirstMessage = chatbot.getFirstMessage();
            mIsSubscribed = chatbot.isSubscribed();
            mAllowCallABot = chatbot.allowCallABot();
            mInformationStatus = chatbot.getInformationStatus();
            mEtag = chatbot.getEtag();
            mExpirationDate = chatbot.getExpirationDate();
            mAllowSubscribers = chatbot.allowSubscribers();
            mAllowOperatorMessaging = chatbot.allowOperatorMessaging();
            // Returns the same builder so further setters can be chained after the copy.
            return this;
        }


        /**
         * Accepts null without complaint; the check is deferred to build.
         */
        public Builder setServiceId(String serviceId) {
            mServiceId = serviceId;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setTermsAndConditionsUrl(String termsAndConditionsUrl) {
            mTermsAndConditionsUrl = termsAndConditionsUrl;
            return this;
        }

        public Builder setIcon(String icon) {
            mIcon = icon;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            mPhoneNumber = phoneNumber;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setThemeBackgroundImage(String themeBackgroundImage) {
            mThemeBackgroundImage = themeBackgroundImage;
            return this;
        }

        public Builder setThemeColor(String themeColor) {
            mThemeColor = themeColor;
            return this;
        }

        public Builder setWebsite(String website) {
            mWebsite = website;
            return this;
        }

        public Builder setEmailAddress(String emailAddress) {
            mEmailAddress = emailAddress;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setSmsNumber(String smsNumber) {
            mSmsNumber = smsNumber;
            return this;
        }

        public Builder setFeatured(boolean isFeatured) {
            mIsFeatured = isFeatured;
            return this;
        }

        public Builder setNew(boolean isNew) {
            mIsNew = isNew;
            return this;
        }

        public Builder setNickname(String nickname) {
            mNickname = nickname;
            return this;
        }

        public Builder setVerified(boolean isVerified) {
            mIsVerified = isVerified;
            return this;
        }

        public Builder setNumberOfSubscribers(int numberOfSubscribers) {
            mNumberOfSubscribers = numberOfSubscribers;
            return this;
        }

        public Builder setFeaturedImage(String featuredImage) {
            mFeaturedImage = featuredImage;
            return this;
        }

        public Builder setPersistentMenu(String persistentMenu) {
            mPersistentMenu = persistentMenu;
            return this;
        }

        public Builder setAddress(String address) {
            mAddress = address;
            return this;
        }

        public Builder setAddressCoordinates(String addressCoordinates) {
            mAddressCoordinates = addressCoordinates;
            return this;
        }

        public Builder setWelcomeImage(String welcomeImage) {
            mWelcomeImage = welcomeImage;
            return this;
        }

        public Builder setShortMessage(String shortMessage) {
            mShortMessage = shortMessage;
            return this;
        }

        public Builder setFirstMessage(String firstMessage) {
            mFirstMessage = firstMessage;
            return this;
        }

        public Builder setSubscribed(boolean isSubscribed) {
            mIsSubscribed = isSubscribed;
            return this;
        }

        public Builder setAllowCallABot(boolean allowCallABot) {
            mAllowCallABot = allowCallABot;
            return this;
        }

        public Builder setInformationStatus(int informationStatus) {
            mInformationStatus = informationStatus;
            return this;
        }

        /**
         * Sets the initial etag; on an already built instance the value can still be changed with
         * Chatbot.setEtag.
         */
        public Builder setEtag(String eTag) {
            mEtag = eTag;
            return this;
        }

        /**
         * This can also be changed later through Chatbot.setExpirationDate; it stays 0L when never
         * set.
         */
        public Builder setExpirationDate(long expirationDate) {
            mExpirationDate = expirationDate;
            return this;
        }

        public Builder setAllowSubscribers(boolean allowSubscribers) {
            mAllowSubscribers = allowSubscribers;
            return this;
        }

        public Builder setAllowOperatorMessaging(boolean allowOperatorMessaging) {
            mAllowOperatorMessaging = allowOperatorMessaging;
            return this;
        }

        /**
         * Build Chatbot object.
         *
         * @return Chatbot object.
         */
        public Chatbot build() {
            // The service id is the only field checked, matching the non-null contract of
            // getServiceId; failing here throws IllegalStateException instead of producing an
            // instance.
            if (mServiceId == null) {
                throw new IllegalStateException("Chatbot Builder. Service Id cannot be null");
            }
            // Arguments must follow the constructor's parameter order, in which information
            // status, etag and expiration date come before the allowSubscribers and
            // allowOperatorMessaging flags. Many neighbouring parameters share a type, so a
            // swapped pair would still compile and store values in the wrong fields. The builder
            // keeps its state after this call, so calling build again returns a further instance
            // that is equal but separate.
            return new Chatbot(mServiceId, mName, mTermsAndConditionsUrl, mIcon, mPhoneNumber,
                    mDescription, mThemeBackgroundImage, mThemeColor, mWebsite,
                    mEmailAddress, mType, mSmsNumber, mIsFeatured, mIsNew,
                    mNickname, mIsVerified, mNumberOfSubscribers, mFeaturedImage,
                    mPersistentMenu, mAddress, mAddressCoordinates, mWelcomeImage,
                    mShortMessage, mFirstMessage, mIsSubscribed, mAllowCallABot,
                    mInformationStatus, mEtag, mExpirationDate, mAllowSubscribers,
                    mAllowOperatorMessaging);
        }
    }

    /**
     * Retained only in source, so the compiler discards it and it is absent at runtime. Its three
     * int constants BASIC, SIMPLE and FULL are 0, 1 and 2. Neither the informationStatus field nor
     * its setter checks an int against them, so any int is accepted.
     */
    @SuppressWarnings("unused")
    @Retention(RetentionPolicy.SOURCE)
    public @interface InformationStatus {
        int BASIC = 0;
        int SIMPLE = 1;
        int FULL = 2;
    }
}
