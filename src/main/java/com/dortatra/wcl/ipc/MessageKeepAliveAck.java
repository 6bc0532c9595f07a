/*
 * Reply to a keep-alive, holding only a millisecond timestamp stored in the Bundle under
 * timestamp, with what set to the KEEP_ALIVE_ACK type value. IPCBoundService builds it with the
 * no-argument constructor, so the timestamp is the service's clock at reply time rather than the
 * client's value.
 */
package com.dortatra.wcl.ipc;

import android.os.Bundle;
import android.os.Message;

public class MessageKeepAliveAck implements IMessage {

    private long m_timestamp;

    //-------------------------------------------------------------------------
    //
    // Static Methods
    //
    //-------------------------------------------------------------------------
    public static MessageKeepAliveAck deserialize(Message msg) {
        // The no-argument constructor already sets the current time. A null message therefore
        // returns the time of decoding, while a non-null message without the key returns 0, the
        // default of Bundle.getLong.
        MessageKeepAliveAck registerAckMsg = new MessageKeepAliveAck();

        // Get the message data
        if (null != msg) {
            Bundle bundle = msg.getData();

            // Set the attributes
            registerAckMsg.m_timestamp = bundle.getLong("timestamp");
        }

        return registerAckMsg;
    }

    public static MessageType getType() {
        return MessageType.KEEP_ALIVE_ACK;
    }

    //-------------------------------------------------------------------------
    //
    // Constructor
    //
    //-------------------------------------------------------------------------
    public MessageKeepAliveAck() {
        m_timestamp = System.currentTimeMillis();
    }
    /**
     * Lets a caller set the timestamp directly instead of using the current time.
     */
    public MessageKeepAliveAck(long timestamp) {
        m_timestamp = timestamp;
    }

    //-------------------------------------------------------------------------
    //
    // Accessors
    //
    //-------------------------------------------------------------------------
    public long getTimestamp() {return m_timestamp;}

    //-------------------------------------------------------------------------
    //
    // Virtual Methods
    //
    //-------------------------------------------------------------------------
    public Message serialize() {
        Bundle bundle = new Bundle();
        bundle.putLong("timestamp", m_timestamp);

        // Same layout as MessageKeepAlive.serialize: no target handler, arg1 and arg2 zero, and
        // the data carried in the Bundle.
        Message msg = Message.obtain(null, getType().getValue(), 0, 0);
        msg.setData(bundle);

        return msg;
    }
}
