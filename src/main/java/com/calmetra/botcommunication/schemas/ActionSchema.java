/*
 * Gson data model for one action suggestion in chatbot JSON: a display text, a postback, and one
 * nested object per action family (URL, dialer, map, calendar, compose, device, settings). Each
 * SerializedName gives the JSON key, so Java field names may change freely but the strings must
 * match the wire format. Nested static classes mirror the JSON nesting; for example,
 * mapAction.showLocation.location.latitude reaches LocationSchema. Absent keys leave fields null,
 * so a reader can check which action object is non-null to tell which kind was sent.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

public class ActionSchema {

    @SerializedName("displayText")
    private String mDisplayText;
    /**
     * Postback is read as a nested PostbackSchema object rather than a bare string.
     */
    @SerializedName("postback")
    private PostbackSchema mPostbackSchema;
    @SerializedName("urlAction")
    private UrlActionSchema mUrlActionSchema;
    @SerializedName("dialerAction")
    private DialerActionSchema mDialerActionSchema;
    @SerializedName("mapAction")
    private MapActionSchema mMapActionSchema;

    @SerializedName("calendarAction")
    private CalendarActionSchema mCalendarActionSchema;
    @SerializedName("composeAction")
    private ComposeActionSchema mComposeActionSchema;
    @SerializedName("deviceAction")
    private DeviceActionSchema mDeviceActionSchema;
    @SerializedName("settingsAction")
    private SettingsActionSchema mSettingsActionSchema;

    public String getDisplayText() {
        return mDisplayText;
    }

    public PostbackSchema getPostback() {
        return mPostbackSchema;
    }

    public UrlActionSchema getUrlAction() {
        return mUrlActionSchema;
    }

    public DialerActionSchema getDialerAction() {
        return mDialerActionSchema;
    }

    public MapActionSchema getMapAction() {
        return mMapActionSchema;
    }

    public CalendarActionSchema getCalendarAction() {
        return mCalendarActionSchema;
    }

    public ComposeActionSchema getComposeAction() {
        return mComposeActionSchema;
    }

    public DeviceActionSchema getDeviceAction() {
        return mDeviceActionSchema;
    }

    public SettingsActionSchema getSettingsAction() {
        return mSettingsActionSchema;
    }

    /**
     * Only display text and postback can be set from code; every action object stays as Gson
     * filled it, or null on an instance built with new.
     */
    public void setDisplayText(String displayText) {
        this.mDisplayText = displayText;
    }

    public void setPostbackSchema(PostbackSchema postbackSchema) {
        this.mPostbackSchema = postbackSchema;
    }

    /**
     * Wraps openUrl one level deeper, so the URL sits at urlAction.openUrl.url.
     */
    public static class UrlActionSchema {

        @SerializedName("openUrl")
        private OpenUrlSchema mOpenUrlSchema;

        public OpenUrlSchema getOpenUrl() {
            return mOpenUrlSchema;
        }
    }

    public static class OpenUrlSchema {

        @SerializedName("url")
        private String mUrl;

        public String getUrl() {
            return mUrl;
        }
    }

    /**
     * The three dial variants share phoneNumber and fallbackUrl, and only the enriched call adds a
     * subject. Each variant is its own field and stays null when its key is absent.
     */
    public static class DialerActionSchema {

        @SerializedName("dialPhoneNumber")
        private DialPhoneNumberSchema mDialPhoneNumberSchema;
        @SerializedName("dialEnrichedCall")
        private DialEnrichedCallSchema mDialEnrichedCallSchema;
        @SerializedName("dialVideoCall")
        private DialVideoCallSchema mDialVideoCallSchema;

        public DialPhoneNumberSchema getDialPhoneNumber() {
            return mDialPhoneNumberSchema;
        }

        public DialEnrichedCallSchema getDialEnrichedCall() {
            return mDialEnrichedCallSchema;
        }

        public DialVideoCallSchema getDialVideoCall() {
            return mDialVideoCallSchema;
        }
    }

    public static class DialPhoneNumberSchema {

        @SerializedName("phoneNumber")
        private String mPhoneNumber;
        @SerializedName("fallbackUrl")
        private String mFallbackUrl;

        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        public String getFallbackUrl() {
            return mFallbackUrl;
        }

    }

    /**
     * Same shape as DialPhoneNumberSchema plus a subject string.
     */
    public static class DialEnrichedCallSchema {

        @SerializedName("phoneNumber")
        private String mPhoneNumber;
        @SerializedName("subject")
        private String mSubject;
        @SerializedName("fallbackUrl")
        private String mFallbackUrl;

        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        public String getSubject() {
            return mSubject;
        }

        public String getFallbackUrl() {
            return mFallbackUrl;
        }

    }

    public static class DialVideoCallSchema {

        @SerializedName("phoneNumber")
        private String mPhoneNumber;
        @SerializedName("fallbackUrl")
        private String mFallbackUrl;

        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        public String getFallbackUrl() {
            return mFallbackUrl;
        }

    }

    /**
     * showLocation carries data, but requestLocationPush is typed Object and its content is never
     * read. A non-null value only shows the key was present; an empty JSON object still gives a
     * non-null map.
     */
    public static class MapActionSchema {

        @SerializedName("showLocation")
        private ShowLocationSchema mShowLocationSchema;
        @SerializedName("requestLocationPush")
        private Object mRequestLocationPush;

        public ShowLocationSchema getShowLocation() {
            return mShowLocationSchema;
        }

        public Object getRequestLocationPush() {
            return mRequestLocationPush;
        }
    }

    /**
     * Location and fallbackUrl are separate keys, so either may be null without the other.
     */
    public static class ShowLocationSchema {

        @SerializedName("location")
        private LocationSchema mLocationSchema;
        @SerializedName("fallbackUrl")
        private String mFallbackUrl;

        public LocationSchema getLocation() {
            return mLocationSchema;
        }

        public String getFallbackUrl() {
            return mFallbackUrl;
        }

    }

    public static class LocationSchema {

        /**
         * Boxed Doubles stay null when a coordinate is missing instead of defaulting to 0.0, which
         * is itself a valid point.
         */
        @SerializedName("latitude")
        private Double mLatitude;
        @SerializedName("longitude")
        private Double mLongitude;
        @SerializedName("label")
        private String mLabel;

        public Double getLatitude() {
            return mLatitude;
        }

        public Double getLongitude() {
            return mLongitude;
        }

        public String getLabel() {
            return mLabel;
        }
    }

    public static class CalendarActionSchema {

        @SerializedName("createCalendarEvent")
        private CreateCalendarEventSchema mCreateCalendarEventSchema;

        public CreateCalendarEventSchema getCreateCalendarEvent() {
            return mCreateCalendarEventSchema;
        }
    }

    public static class CreateCalendarEventSchema {

        /**
         * Start and end times stay raw strings; no date parsing happens in this class.
         */
        @SerializedName("startTime")
        private String mStartTime;
        @SerializedName("endTime")
        private String mEndTime;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("description")
        private String mDescription;
        @SerializedName("fallbackUrl")
        private String mFallbackUrl;

        public String getStartTime() {
            return mStartTime;
        }

        public String getEndTime() {
            return mEndTime;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getFallbackUrl() {
            return mFallbackUrl;
        }
    }

    /**
     * Text and recording compose variants are separate keys; the getters' order differs from the
     * fields', which has no effect on mapping.
     */
    public static class ComposeActionSchema {

        @SerializedName("composeRecordingMessage")
        private ComposeRecordingMessageSchema mComposeRecordingMessageSchema;
        @SerializedName("composeTextMessage")
        private ComposeTextMessageSchema mComposeTextMessageSchema;

        public ComposeTextMessageSchema getComposeTextMessage() {
            return mComposeTextMessageSchema;
        }

        public ComposeRecordingMessageSchema getComposeRecordingMessage() {
            return mComposeRecordingMessageSchema;
        }
    }

    public static class ComposeTextMessageSchema {

        @SerializedName("phoneNumber")
        private String mPhoneNumber;
        @SerializedName("text")
        private String mText;

        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        public String getText() {
            return mText;
        }
    }

    public static class ComposeRecordingMessageSchema {

        @SerializedName("phoneNumber")
        private String mPhoneNumber;
        /**
         * Recording type is kept as a free string; nothing here checks it against known values.
         */
        @SerializedName("type")
        private String mType;

        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        public String getType() {
            return mType;
        }
    }

    /**
     * Uses the same presence-only pattern as requestLocationPush: typed Object, and a non-null
     * value marks that the key was sent.
     */
    public static class DeviceActionSchema {

        @SerializedName("requestDeviceSpecifics")
        private Object mRequestDeviceSpecifics;

        public Object getRequestDeviceSpecifics() {
            return mRequestDeviceSpecifics;
        }

    }

    /**
     * Both settings flags use the presence-only Object pattern. The JSON key
     * enableDisplayedNotifications differs from the entity constant name
     * ENABLE_DISPLAY_NOTIFICATIONS, so keep the string exactly as written.
     */
    public static class SettingsActionSchema {

        @SerializedName("disableAnonymization")
        private Object mDisableAnonymization;
        @SerializedName("enableDisplayedNotifications")
        private Object mEnableDisplayedNotifications;

        public Object getDisableAnonymization() {
            return mDisableAnonymization;
        }

        public Object getEnableDisplayedNotifications() {
            return mEnableDisplayedNotifications;
        }

    }
}
