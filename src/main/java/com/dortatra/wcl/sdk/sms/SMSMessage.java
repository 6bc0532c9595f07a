package com.dortatra.wcl.sdk.sms;

/**
 * A text message handed between the SMS handlers, with its delivery status.
 */
public class SMSMessage {

    /**
     * Delivery status of a sent message; the handlers pass it as its ordinal.
     */
    public enum Status {
        SENT,
        DELIVERED,
        FAILED
    }
}
