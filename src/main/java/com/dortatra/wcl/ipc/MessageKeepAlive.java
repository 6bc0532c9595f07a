/*
 * Carries a client's keep-alive: the client name and a millisecond timestamp travel in the Message
 * Bundle under the keys clientName and timestamp, with what set to the KEEP_ALIVE type value.
 * serialize and deserialize use the same keys, so a round trip keeps both fields. IPCBoundService
 * decodes it and answers registered clients with a MessageKeepAliveAck.
 */
package com.dortatra.wcl.ipc;

import android.os.Bundle;
import android.os.Message;

public class MessageKeepAlive implements IMessage {

    private String m_clientName;
    private long m_timestamp;

    //-------------------------------------------------------------------------
    //
    // Static Methods
    //
    //-------------------------------------------------------------------------
    public static MessageKeepAlive deserialize(Message msg) {
        // A null message, or a Bundle missing the keys, leaves the name null and the timestamp 0,
        // which are the private constructor's and Bundle's defaults. msg.what is not checked.
        MessageKeepAlive registerMsg = new MessageKeepAlive();

        // Get the message data
        if (null != msg) {
            Bundle bundle = msg.getData();

            // Set the attributes
            registerMsg.m_clientName = bundle.getString("clientName");
            registerMsg.m_timestamp = bundle.getLong("timestamp");
        }

        return registerMsg;
    }

    public static MessageType getType() {
        return MessageType.KEEP_ALIVE;
    }

    //-------------------------------------------------------------------------
    //
    // Constructor
    //
    //-------------------------------------------------------------------------
    private MessageKeepAlive() {}
    /**
     * The timestamp is wall-clock milliseconds since the epoch at construction.
     */
    public MessageKeepAlive(String clientName) {
        m_clientName = clientName;
        m_timestamp = System.currentTimeMillis();
    }
    public MessageKeepAlive(String clientName, long timestamp) {
        m_clientName = clientName;
        m_timestamp = timestamp;
    }

    //-------------------------------------------------------------------------
    //
    // Accessors
    //
    //-------------------------------------------------------------------------
    public String getClientName() {return m_clientName;}
    public long getTimestamp() {return m_timestamp;}

    //-------------------------------------------------------------------------
    //
    // Virtual Methods
    //
    //-------------------------------------------------------------------------
    public Message serialize() {
        Bundle bundle = new Bundle();
        bundle.putString("clientName", m_clientName);
        bundle.putLong("timestamp", m_timestamp);

        // The target handler is left null; the Messenger that sends the message delivers it to its
        // own handler.
        Message msg = Message.obtain(null, getType().getValue(), 0, 0);
        msg.setData(bundle);

        return msg;
    }
}
