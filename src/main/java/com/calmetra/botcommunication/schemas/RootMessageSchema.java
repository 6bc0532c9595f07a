/*
 * Top-level Gson wrapper whose only key, message, holds the card or carousel payload.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

public class RootMessageSchema {

    @SerializedName("message")
    private MessageSchema mMessageSchema;

    public MessageSchema getMessage() {
        return mMessageSchema;
    }
}
