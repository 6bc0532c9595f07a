/*
 * Gson model for a chatbot's detail JSON, nested as a personal contact card ("pcc") holding
 * organization details, which in turn hold the name, contact addresses, media, web links,
 * description and external properties. Each nested class mirrors one JSON object, and Gson fills
 * their private fields by reflection through the SerializedName keys, many of which contain
 * hyphens and so cannot be Java field names. Any object or list whose key is absent stays null, so
 * a reader walking from getPersonalContactCardSchema down to, for example, getDisplayName must
 * null-check each level.
 */
package com.calmetra.botmanagement.parse.information;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class that represents the chatbot detailed information
 */
public class ChatbotDetailedSchema {

    /**
     * The whole detail tree hangs off this single field; if "pcc" is missing, nothing below it can
     * be reached.
     */
    @SerializedName("pcc")
    private PersonalContactCardSchema mPersonalContactCardSchema;

    public PersonalContactCardSchema getPersonalContactCardSchema() {
        return mPersonalContactCardSchema;
    }

    public static class PersonalContactCardSchema {
        @SerializedName("pcc-type")
        private String mPccType;

        @SerializedName("org-details")
        private OrgDetailsSchema mOrgDetailsSchema;

        public String getPccType() {
            return mPccType;
        }

        /**
         * Returns the "org-details" object; all organization data is reached only through it.
         */
        public OrgDetailsSchema getOrganizationDetailsSchema() {
            return mOrgDetailsSchema;
        }
    }

    /**
     * Each of the six members is optional in practice: Gson sets only those whose keys appear and
     * leaves the rest null.
     */
    public static class OrgDetailsSchema {
        @SerializedName("name")
        private NameSchema mNameSchema;

        @SerializedName("comm-addr")
        private ComAddrSchema mComAddrSchema;

        @SerializedName("external-properties")
        private ExternalPropertiesSchema mExternalProperties;

        @SerializedName("media-list")
        private MediaListSchema mMediaListSchema;

        @SerializedName("web-resources")
        private WebResourcesSchema mWebResourcesSchema;

        @SerializedName("org-description")
        private String mOrgDescription;

        public NameSchema getNameSchema() {
            return mNameSchema;
        }

        public ComAddrSchema getCommAddrSchema() {
            return mComAddrSchema;
        }

        public MediaListSchema getMediaListSchema() {
            return mMediaListSchema;
        }

        public WebResourcesSchema getWebResourcesSchema() {
            return mWebResourcesSchema;
        }

        public String getOrgDescription() {
            return mOrgDescription;
        }

        public ExternalPropertiesSchema getExternalProperties() {
            return mExternalProperties;
        }
    }

    public static class NameSchema {
        /**
         * The display name path is "name", then "name-entry", then "display-name", so the visible
         * name sits two objects below the organization details.
         */
        @SerializedName("name-entry")
        private NameEntrySchema mNameEntrySchema;

        public NameEntrySchema getNameEntrySchema() {
            return mNameEntrySchema;
        }
    }

    public static class NameEntrySchema {
        @SerializedName("display-name")
        private String mDisplayName;

        public String getDisplayName() {
            return mDisplayName;
        }
    }

    public static class ComAddrSchema {
        /**
         * A list, so one organization may carry several URI entries, each with its own label and
         * type; the list is null, not empty, when "uri-entry" is absent.
         */
        @SerializedName("uri-entry")
        private List<UriEntrySchema> mUriEntrySchema;

        /**
         * Unlike "uri-entry", "tel" is a single object, so only one telephone entry can be
         * represented.
         */
        @SerializedName("tel")
        private TelSchema mTelSchema;

        public TelSchema getTelSchema() {
            return mTelSchema;
        }

        public List<UriEntrySchema> getUriEntrySchemaList() {
            return mUriEntrySchema;
        }
    }

    public static class UriEntrySchema {
        @SerializedName("label")
        private String mLabel;

        @SerializedName("addr-uri-type")
        private String mUriType;

        @SerializedName("addr-uri")
        private String mUri;

        public String getUriType() {
            return mUriType;
        }

        public String getUri() {
            return mUri;
        }

        public String getLabel() {
            return mLabel;
        }
    }

    public static class TelSchema {
        @SerializedName("label")
        private String mLabel;

        /**
         * The number text is wrapped one level deeper, under "tel-nb" and then "tel-str".
         */
        @SerializedName("tel-nb")
        private TelNbSchema mTelNbSchema;

        @SerializedName("tel-type")
        private String mTelType;

        public String getLabel() {
            return mLabel;
        }

        public TelNbSchema getTelNbSchema() {
            return mTelNbSchema;
        }

        public String getTelType() {
            return mTelType;
        }
    }

    public static class TelNbSchema {
        @SerializedName("tel-str")
        private String mTelStr;

        public String getTelStr() {
            return mTelStr;
        }
    }

    public static class MediaListSchema {
        @SerializedName("media-entry")
        private List<MediaEntrySchema> mMediaEntrySchema;

        public List<MediaEntrySchema> getMediaEntrySchemaList() {
            return mMediaEntrySchema;
        }
    }

    public static class MediaEntrySchema {
        @SerializedName("label")
        private String mLabel;

        /**
         * An entry can carry media both as a nested "media" object with URL and content and as a
         * flat "media-content" string; this class keeps both as received.
         */
        @SerializedName("media")
        private MediaSchema mMediaSchema;

        @SerializedName("media-content")
        private String mMediaContent;

        public String getLabel() {
            return mLabel;
        }

        public MediaSchema getMediaSchema() {
            return mMediaSchema;
        }

        public String getMediaContent() {
            return mMediaContent;
        }
    }

    public static class MediaSchema {
        @SerializedName("media-url")
        private String mUrl;

        @SerializedName("content")
        private String mContent;

        public String getUrl() {
            return mUrl;
        }

        public String getContent() {
            return mContent;
        }
    }

    public static class WebResourcesSchema {
        /**
         * Like the other lists in this model, this is null when the key is missing rather than an
         * empty list.
         */
        @SerializedName("web-entry")
        private List<WebEntrySchema> mWebEntrySchemaList;

        public List<WebEntrySchema> getWebEntrySchemaList() {
            return mWebEntrySchemaList;
        }
    }

    public static class WebEntrySchema {
        @SerializedName("label")
        private String mLabel;

        @SerializedName("url")
        private String mUrl;

        public String getUrl() {
            return mUrl;
        }

        public String getLabel() {
            return mLabel;
        }
    }

    /**
     * Mixes boxed and primitive flags: "verified" and "featured" use Boolean and read null when
     * absent, while the primitive booleans read false and "subscribers" reads 0, so among the
     * flags and the count, absence shows only for the two boxed ones.
     */
    public static class ExternalPropertiesSchema {
        @SerializedName("nickname")
        private String mNickName;

        @SerializedName("featureImage")
        private String mFeatureImage;

        /**
         * Callers unboxing isVerified into a boolean get a NullPointerException if the key was
         * absent.
         */
        @SerializedName("verified")
        private Boolean mVerified;

        @SerializedName("featured")
        private Boolean mFeatured;

        /**
         * A missing count and a real count of zero both give 0 here.
         */
        @SerializedName("subscribers")
        private int mNumberOfSubscribers;

        @SerializedName("isNew")
        private boolean mIsNew;

        @SerializedName("subscribed")
        private boolean mIsSubscribed;

        @SerializedName("allowCallABot")
        private boolean mAllowCallABot;

        @SerializedName("allowSubscribers")
        private boolean mAllowSubscribers;

        @SerializedName("allowOperatorMessaging")
        private boolean mAllowOperatorMessaging;

        @SerializedName("welcomeImage")
        private String mWelcomeImage;

        @SerializedName("shortMessage")
        private String mShortMessage;

        @SerializedName("firstMessage")
        private String mFirstMessage;

        @SerializedName("address")
        private String mAddress;

        /**
         * Kept as the raw string from "addressCoordinates"; no parsing into numbers happens here.
         */
        @SerializedName("addressCoordinates")
        private String mAddressCoordinates;

        /**
         * The nested menu schema is parsed in the same pass and is null when "persistentMenu" is
         * absent.
         */
        @SerializedName("persistentMenu")
        private ChatbotPersistentMenuSchema mPersistentMenu;

        public String getNickName() {
            return mNickName;
        }

        public String getFeatureImage() {
            return mFeatureImage;
        }

        public Boolean isVerified() {
            return mVerified;
        }

        public Boolean isFeatured() {
            return mFeatured;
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

        public ChatbotPersistentMenuSchema getPersistentMenu() {
            return mPersistentMenu;
        }

        public String getAddress() {
            return mAddress;
        }

        public String getAddressCoordinates() {
            return mAddressCoordinates;
        }

        public boolean allowCallABot() {
            return mAllowCallABot;
        }

        public int getNumberOfSubscribers() {
            return mNumberOfSubscribers;
        }

        public boolean isNew() {
            return mIsNew;
        }

        public boolean isSubscribed() {
            return mIsSubscribed;
        }

        /**
         * Package-private, unlike the other flag getters, so only code in the information package
         * can read it.
         */
        boolean allowSubscribers() {
            return mAllowSubscribers;
        }

        /**
         * Same package-only access as allowSubscribers.
         */
        boolean allowOperatorMessaging() {
            return mAllowOperatorMessaging;
        }
    }
}
