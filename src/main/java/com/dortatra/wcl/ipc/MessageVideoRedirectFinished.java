/*
 * Signals that video redirection has finished. The Message carries no Bundle, only the type value
 * in what, and deserialize ignores its argument.
 */
package com.dortatra.wcl.ipc;

import android.os.Message;

public class MessageVideoRedirectFinished implements IMessage {
    public static MessageVideoRedirectFinished deserialize(Message msg) {
        return new MessageVideoRedirectFinished();
    }

    public static MessageType getType() {
        return MessageType.VIDEO_REDIRECT_FINISHED;
    }
    
    @Override
    public Message serialize() {
        return Message.obtain(null, getType().getValue(), 0, 0);
    }
}
