/*
 * Copies the extras of an incoming share intent into fields: object id, sender, receiver, MIME
 * type, and an opaque parcelable. Sender and receiver can be replaced afterwards; the other fields
 * are fixed at construction.
 */
package com.ixvoza.glympseextension.model;

import android.content.Intent;
import android.os.Parcelable;

public class ShareIntentData {

    private String objectId;
    private String mimeType;
    private String sender;
    private String receiver;
    private Parcelable blackbox;

    public ShareIntentData(Intent data) {
        // A null intent leaves every field null, as does any extra the intent lacks, so callers
        // must expect nulls from each getter.
        if (data != null) {
            this.objectId = data.getStringExtra("object_id");
            this.sender = data.getStringExtra("action_extra_sender");
            this.receiver = data.getStringExtra("action_extra_receiver");
            this.mimeType = data.getStringExtra("action_extra_mimetype");
            this.blackbox = data.getParcelableExtra("action_extra_blackbox");
        }
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Parcelable getBlackbox() {
        return blackbox;
    }
}
