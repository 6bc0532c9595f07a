/*
 * Announces that video redirection has started, handing the peer a single shared-memory
 * descriptor. The sending side builds it with the int descriptor and calls serialize, which
 * parcels a duplicate under sharedMemId. The receiving side calls deserialize and reads a raw
 * descriptor number back through getSharedMemId.
 */
package com.dortatra.wcl.ipc;

import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MessageVideoRedirectStarted implements IMessage {
    private int m_sharedMemId;
    
    public static MessageVideoRedirectStarted deserialize(Message msg) {
        MessageVideoRedirectStarted videoRedirectMsg = new MessageVideoRedirectStarted();
        // With a null msg nothing is read and m_sharedMemId stays 0.
        if (msg != null) {
            Bundle bundle = msg.getData();
            ParcelFileDescriptor fileDesc = bundle.getParcelable("sharedMemId");
            // Only the raw descriptor number is kept. It is detached from the ParcelFileDescriptor
            // object, which is not stored.
            videoRedirectMsg.m_sharedMemId = fileDesc.detachFd();
        }
        return videoRedirectMsg;
    }

    public static MessageType getType() {
        return MessageType.VIDEO_REDIRECT_STARTED;
    }
    
    private MessageVideoRedirectStarted() {
    }
    
    public MessageVideoRedirectStarted(int sharedMemId) {
        m_sharedMemId = sharedMemId;
    }
    
    public int getSharedMemId() {
        return m_sharedMemId;
    }

    @Override
    public Message serialize() {
        Bundle bundle = new Bundle();
        try {
            // ParcelFileDescriptor.fromFd dups the int, so the caller's original descriptor is
            // left open and is still its own to close.
            bundle.putParcelable("sharedMemId", ParcelFileDescriptor.fromFd(m_sharedMemId));
        } catch (IOException e) {
            return null; // no message without its descriptor: the send reports false
        }
        Message msg = Message.obtain(null, getType().getValue(), 0, 0);
        msg.setData(bundle);
        return msg;
    }
}
