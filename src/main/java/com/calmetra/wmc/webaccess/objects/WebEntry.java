/*
 * Flat record for one conversation item, with field groups for text, delivery state, file and
 * thumbnail, coordinates, conversation-level data, call data and address, filled according to
 * which setters the builder received. The constructor is private, so Builder.build is the only way
 * to create an entry, and it copies every builder field. All fields start null and stay null
 * unless set. After construction, callComposerEntry is the only field that can change, through its
 * setter.
 */
package com.calmetra.wmc.webaccess.objects;

import android.util.Pair;

import java.util.List;

public class WebEntry {

    /**
     * Integer id, unlike contactId, which is a Long.
     */
    private Integer id;
    private WebUri uri;
    private String textPreview;
    private Long timestamp;
    /**
     * All flags are boxed Booleans and null means not set, so Boolean.TRUE.equals avoids the
     * NullPointerException that direct unboxing would throw.
     */
    private Boolean incoming;
    /**
     * Kept as a String even though the builder also accepts a Long, which it converts with
     * String.valueOf.
     */
    private String order;
    private String tech;
    private String type;
    private String state;
    /**
     * Separate from timestamp and set through its own builder method.
     */
    private Long stateTimestamp;
    private Boolean displayed;
    private Boolean inCall;
    private String mimeType;
    private Integer duration;
    private String validity;
    private String fileName;
    private Long fileSize;
    private String fileUrl;
    private String thumbUrl;
    private String thumbMimeType;
    /**
     * Integer stored as given, with no range check.
     */
    private Integer orientation;
    /**
     * Set independently by setHasFile and not derived from fileUrl or fileName, so the two can
     * disagree.
     */
    private Boolean hasFile;
    /**
     * Boxed Doubles that stay null unless set.
     */
    private Double latitude;
    private Double longitude;
    private WebUri from;

    /**
     * The fields from here on hold conversation-level data: contact id, unread count,
     * per-participant states, importance flag, subject and participant list.
     */
    private Long contactId;
    private Integer unreadCount;
    /**
     * Filled by Builder.setParticipantsStates, whose name differs from this field's.
     */
    private List<Pair<WebUri, WebState>> states;
    private Boolean important;
    private String subject;
    private List<WebUri> participants;

    /**
     * Call-related fields: missed flag, call id, a nested entry and a call type string.
     */
    private Boolean missed;
    private Integer callId;
    /**
     * Another WebEntry nested inside this one. Because it can also be attached after build through
     * setCallComposerEntry, chains of nested entries are possible, and code that walks them should
     * stop at null.
     */
    private WebEntry callComposerEntry;
    private String callType;

    /**
     * Address text and its location type string, set independently of latitude and longitude.
     */
    private String address;
    private String locationType;

    /**
     * Every field is copied as a reference, so lists and nested entries are shared with the
     * builder.
     */
    private WebEntry(Builder builder) {
        id = builder.id;
        uri = builder.uri;
        contactId = builder.contactId;
        textPreview = builder.textPreview;
        timestamp = builder.timestamp;
        incoming = builder.incoming;
        order = builder.order;
        tech = builder.tech;
        type = builder.type;
        state = builder.state;
        stateTimestamp = builder.stateTimestamp;
        displayed = builder.displayed;
        inCall = builder.inCall;
        mimeType = builder.mimeType;
        duration = builder.duration;
        validity = builder.validity;
        fileName = builder.fileName;
        fileSize = builder.fileSize;
        fileUrl = builder.fileUrl;
        thumbUrl = builder.thumbUrl;
        thumbMimeType = builder.thumbMimeType;
        orientation = builder.orientation;
        hasFile = builder.hasFile;
        latitude = builder.latitude;
        longitude = builder.longitude;
        from = builder.from;
        unreadCount = builder.unreadCount;
        states = builder.states;
        important = builder.important;
        subject = builder.subject;
        participants = builder.participants;
        missed = builder.missed;
        callId = builder.callId;
        callComposerEntry = builder.callComposerEntry;
        callType = builder.callType;
        address = builder.address;
        locationType = builder.locationType;
    }

    public Integer getId() {
        return id;
    }

    public WebUri getUri() {
        return uri;
    }

    public String getTextPreview() {
        return textPreview;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Boolean isIncoming() {
        return incoming;
    }

    public String getOrder() {
        return order;
    }

    public String getTech() {
        return tech;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public Long getStateTimestamp() {
        return stateTimestamp;
    }

    public Boolean isDisplayed() {
        return displayed;
    }

    public Boolean isInCall() {
        return inCall;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Boolean hasFile() {
        return hasFile;
    }

    public Integer getOrientation() {
        return orientation;
    }

    public String getThumbMimeType() {
        return thumbMimeType;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getValidity() {
        return validity;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Long getContactId() {
        return contactId;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public WebUri getFrom() {
        return from;
    }

    public List<Pair<WebUri, WebState>> getStates() {
        return states;
    }

    public String getSubject() {
        return subject;
    }

    public Boolean isImportant() {
        return important;
    }

    public List<WebUri> getParticipants() {
        return participants;
    }

    public Boolean isMissed() {
        return missed;
    }

    public Integer getCallId() {
        return callId;
    }

    public WebEntry getCallComposerEntry() {
        return callComposerEntry;
    }

    /**
     * The only mutator on a built entry. Replacing the nested entry here does not affect the
     * builder it came from.
     */
    public void setCallComposerEntry(WebEntry entry) {
        callComposerEntry = entry;
    }

    public String getCallType() {
        return callType;
    }

    public String getAddress() {
        return address;
    }

    public String getLocationType() {
        return locationType;
    }

    /**
     * Most setters return the builder for chaining. build may be called repeatedly, and each call
     * produces a separate entry from the same current values.
     */
    public static class Builder {

        private Integer id;
        private WebUri uri;
        private String textPreview;
        private Long timestamp;
        private Boolean incoming;
        private String order;
        private String tech;
        private String type;
        private String state;
        private Long stateTimestamp;
        private Boolean displayed;
        private Boolean inCall;
        private String mimeType;
        private Integer duration;
        private String validity;
        private String fileName;
        private Long fileSize;
        private String fileUrl;
        private String thumbUrl;
        private String thumbMimeType;
        private Integer orientation;
        private Boolean hasFile;
        private Double latitude;
        private Double longitude;
        private WebUri from;

        private Long contactId;
        private Integer unreadCount;
        private List<Pair<WebUri, WebState>> states;
        private Boolean important;
        private String subject;
        private List<WebUri> participants;

        private Boolean missed;
        private Integer callId;
        private WebEntry callComposerEntry;
        private String callType;

        private String address;
        private String locationType;

        public WebEntry build() {
            return new WebEntry(this);
        }

        public Builder setId(Integer id) {
            this.id = id;
            return this;
        }

        public Builder setUri(WebUri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setTextPreview(String textPreview) {
            this.textPreview = textPreview;
            return this;
        }

        public Builder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setIncoming(Boolean incoming) {
            this.incoming = incoming;
            return this;
        }

        public Builder setOrder(String order) {
            this.order = order;
            return this;
        }

        /**
         * Example: setOrder(42L) stores "42". A null Long goes through String.valueOf(Object) and
         * stores the four-letter string "null" rather than leaving the field null.
         */
        public Builder setOrder(Long order) {
            this.order = String.valueOf(order);
            return this;
        }

        public Builder setTech(String tech) {
            this.tech = tech;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setStateTimestamp(Long stateTimestamp) {
            this.stateTimestamp = stateTimestamp;
            return this;
        }

        public Builder setDisplayed(Boolean displayed) {
            this.displayed = displayed;
            return this;
        }

        public Builder setInCall(Boolean inCall) {
            this.inCall = inCall;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDuration(Integer duration) {
            this.duration = duration;
            return this;
        }

        public Builder setValidity(String validity) {
            this.validity = validity;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFileSize(Long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
            return this;
        }

        public Builder setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
            return this;
        }

        public Builder setThumbMimeType(String thumbMimeType) {
            this.thumbMimeType = thumbMimeType;
            return this;
        }

        public Builder setOrientation(Integer orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setHasFile(Boolean hasFile) {
            this.hasFile = hasFile;
            return this;
        }

        /**
         * No range check, so any Double is stored, including values outside -90 to 90.
         */
        public Builder setLatitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setFrom(WebUri from) {
            this.from = from;
            return this;
        }

        public Builder setContactId(Long contactId) {
            this.contactId = contactId;
            return this;
        }

        public Builder setUnreadCount(Integer unreadCount) {
            this.unreadCount = unreadCount;
            return this;
        }

        /**
         * Sets the states field that getStates reads back, not participants.
         */
        public Builder setParticipantsStates(List<Pair<WebUri, WebState>> states) {
            this.states = states;
            return this;
        }

        public Builder setImportant(Boolean important) {
            this.important = important;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot sit inside a chain and must be
         * called as a separate statement on the builder.
         */
        public void setParticipants(List<WebUri> participants) {
            this.participants = participants;
        }

        public Builder setMissed(Boolean missed) {
            this.missed = missed;
            return this;
        }

        public Builder setCallId(Integer callId) {
            this.callId = callId;
            return this;
        }

        /**
         * Sets the nested entry before build. After build, WebEntry.setCallComposerEntry changes
         * it instead.
         */
        public Builder setCallComposerEntry(WebEntry callComposerEntry) {
            this.callComposerEntry = callComposerEntry;
            return this;
        }

        public Builder setCallType(String callType) {
            this.callType = callType;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setLocationType(String locationType) {
            this.locationType = locationType;
            return this;
        }

    }
}
