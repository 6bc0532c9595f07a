/*
 * Read-only holder for a peer's capability flags, online state, last-active time and extra
 * name/value pairs, filled through the nested Builder. Each Builder setter stores one value and
 * returns the builder for chaining. build passes the builder to the public constructor, which
 * copies every field, and any field that was never set stays null.
 */
package com.calmetra.wmc.webaccess.objects;

import android.util.Pair;

import java.util.List;

public class WebCapabilities {

    private String peer;
    /**
     * Every flag is a boxed Boolean, so null means the builder never set it, and unboxing an unset
     * getter result in a condition throws NullPointerException.
     */
    private Boolean imAvailable;
    private Boolean rcs;
    private Boolean voipCall;
    private Boolean fileTransfer;
    private Boolean geoLocationPush;
    private Boolean groupFileTransfer;
    private Boolean groupIm;
    private Boolean groupShareVCard;
    private Boolean imageShare;
    private Boolean postCall;
    private Boolean sharedMap;
    private Boolean sharedSketch;
    private Boolean videoOIPCall;
    private Boolean videoShare;
    private Boolean enrichedCall;
    private Boolean online;
    private Long lastActiveTimestamp;
    /**
     * Name/value pairs with untyped values. The constructor keeps the builder's list reference, so
     * later changes to that list show here.
     */
    private List<Pair<String, Object>> extras;

    /**
     * Copies each builder field one by one. A field added to both classes must also be copied
     * here, or it stays null in every instance.
     */
    public WebCapabilities(Builder builder) {
        peer = builder.peer;
        imAvailable = builder.imAvailable;
        rcs = builder.rcs;
        lastActiveTimestamp = builder.lastActiveTimestamp;
        online = builder.online;
        extras = builder.extras;

        enrichedCall = builder.enrichedCall;
        fileTransfer = builder.fileTransfer;
        geoLocationPush = builder.geoLocationPush;
        groupFileTransfer = builder.groupFileTransfer;
        groupIm = builder.groupIm;
        groupShareVCard = builder.groupShareVCard;
        imageShare = builder.imageShare;
        postCall = builder.postCall;
        sharedMap = builder.sharedMap;
        sharedSketch = builder.sharedSketch;
        videoOIPCall = builder.videoOIPCall;
        videoShare = builder.videoShare;
        voipCall = builder.voipCall;
    }

    public String getPeer() {
        return peer;
    }

    /**
     * Returns null if setImAvailable was never called or was passed null.
     */
    public Boolean isImAvailable() {
        return imAvailable;
    }

    public Boolean isRcs() {
        return rcs;
    }

    public Boolean isOnline() {
        return online;
    }

    public Boolean hasVOIPCall() {
        return voipCall;
    }

    public Boolean hasFileTransfer() {
        return fileTransfer;
    }

    public Boolean hasGeoLocationPush() {
        return geoLocationPush;
    }

    public Boolean hasGroupFileTransfer() {
        return groupFileTransfer;
    }

    public Boolean hasGroupIm() {
        return groupIm;
    }

    public Boolean hasGroupShareVCard() {
        return groupShareVCard;
    }

    public Boolean hasImageShare() {
        return imageShare;
    }

    public Boolean hasPostCall() {
        return postCall;
    }

    public Boolean hasSharedMap() {
        return sharedMap;
    }

    public Boolean hasSharedSketch() {
        return sharedSketch;
    }

    public Boolean hasVideoOIPCall() {
        return videoOIPCall;
    }

    public Boolean hasVideoShare() {
        return videoShare;
    }

    public Boolean hasEnrichedCall() {
        return enrichedCall;
    }

    public Long getLastActiveTimestamp() {
        return lastActiveTimestamp;
    }

    public List<Pair<String, Object>> getExtras() {
        return extras;
    }

    /**
     * A builder can be reused, because each build call makes a new WebCapabilities from the
     * current values. All instances built from it share the same extras list.
     */
    public static class Builder {

        private String peer;
        private Boolean imAvailable;
        private Boolean rcs;
        private Boolean voipCall;
        private Boolean fileTransfer;
        private Boolean geoLocationPush;
        private Boolean groupFileTransfer;
        private Boolean groupIm;
        private Boolean groupShareVCard;
        private Boolean imageShare;
        private Boolean postCall;
        private Boolean sharedMap;
        private Boolean sharedSketch;
        private Boolean videoOIPCall;
        private Boolean videoShare;
        private Boolean enrichedCall;
        private Boolean online;
        private Long lastActiveTimestamp;
        private List<Pair<String, Object>> extras;

        public WebCapabilities build() {
            return new WebCapabilities(this);
        }

        public Builder setPeer(String peer) {
            this.peer = peer;
            return this;
        }

        /**
         * Takes a boxed Boolean, as setIsRcs and setIsOnline do, so null can be stored explicitly.
         */
        public Builder setImAvailable(Boolean imAvailable) {
            this.imAvailable = imAvailable;
            return this;
        }

        public Builder setIsRcs(Boolean rcs) {
            this.rcs = rcs;
            return this;
        }

        /**
         * Stored as given, with no unit or range check.
         */
        public Builder setLastActiveTimestamp(Long lastActiveTimestamp) {
            this.lastActiveTimestamp = lastActiveTimestamp;
            return this;
        }

        public Builder setIsOnline(Boolean online){
            this.online = online;
            return this;
        }

        /**
         * Stores the caller's list reference without copying it.
         */
        public Builder setExtras(List<Pair<String, Object>> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * The setHas setters take a primitive boolean that is auto-boxed, so once one of them is
         * called its field can no longer be null. Passing a null Boolean to any of them throws
         * NullPointerException on unboxing.
         */
        public Builder setHasEnrichedCall(boolean enrichedCall) {
            this.enrichedCall = enrichedCall;
            return this;
        }

        public Builder setHasFileTransfer(boolean fileTransfer) {
            this.fileTransfer = fileTransfer;
            return this;
        }

        public Builder setHasGeoLocationPush(boolean geoLocationPush) {
            this.geoLocationPush = geoLocationPush;
            return this;
        }

        public Builder setHasGroupFileTransfer(boolean groupFileTransfer) {
            this.groupFileTransfer = groupFileTransfer;
            return this;
        }

        public Builder setHasGroupIm(boolean groupIm) {
            this.groupIm = groupIm;
            return this;
        }

        public Builder setHasGroupShareVCard(boolean groupShareVCard) {
            this.groupShareVCard = groupShareVCard;
            return this;
        }

        public Builder setHasImageShare(boolean imageShare) {
            this.imageShare = imageShare;
            return this;
        }

        public Builder setHasPostCall(boolean postCall) {
            this.postCall = postCall;
            return this;
        }

        public Builder setHasSharedMap(boolean sharedMap) {
            this.sharedMap = sharedMap;
            return this;
        }

        public Builder setHasSharedSketch(boolean sharedSketch) {
            this.sharedSketch = sharedSketch;
            return this;
        }

        public Builder setHasVideoOIPCall(boolean videoOIPCall) {
            this.videoOIPCall = videoOIPCall;
            return this;
        }

        public Builder setHasVideoShare(boolean videoShare) {
            this.videoShare = videoShare;
            return this;
        }

        public Builder setHasVOIPCall(boolean voipCall) {
            this.voipCall = voipCall;
            return this;
        }

    }
}
