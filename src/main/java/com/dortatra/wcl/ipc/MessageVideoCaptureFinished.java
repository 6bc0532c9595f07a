/*
 * Signals that video capture has finished. It has no payload, so serialize sends only the type in
 * what and deserialize ignores its input.
 */
package com.dortatra.wcl.ipc;

import android.os.Message;

public class MessageVideoCaptureFinished implements IMessage {
    public static MessageVideoCaptureFinished deserialize(Message msg) {
        return new MessageVideoCaptureFinished();
    }

    public static MessageType getType() {
        return MessageType.VIDEO_CAPTURE_FINISHED;
    }
    
    @Override
    public Message serialize() {
        return Message.obtain(null, getType().getValue(), 0, 0);
    }
}
