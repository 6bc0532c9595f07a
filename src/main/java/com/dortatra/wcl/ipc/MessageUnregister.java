/*
 * Carries a client's unregister request, holding just the client name, to and from an Android
 * Message under the clientName key.
 */
package com.dortatra.wcl.ipc;

import android.os.Bundle;
import android.os.Message;

public class MessageUnregister implements IMessage {
    private String m_clientName;

    /**
     * A null msg gives an instance with a null client name rather than null itself, so callers
     * always get an object back.
     */
    public static MessageUnregister deserialize(Message msg) {
        MessageUnregister registerMsg = new MessageUnregister();
        if (msg != null) {
            Bundle bundle = msg.getData();
            registerMsg.m_clientName = bundle.getString("clientName");
        }
        return registerMsg;
    }

    public static MessageType getType() {
        return MessageType.UNREGISTER;
    }
    
    /**
     * Reached only through deserialize.
     */
    private MessageUnregister() {
    }
    
    public MessageUnregister(String clientName) {
        m_clientName = clientName;
    }
    
    public String getClientName() {
        return m_clientName;
    }

    @Override
    public Message serialize() {
        Bundle bundle = new Bundle();
        bundle.putString("clientName", m_clientName);
        Message msg = Message.obtain(null, getType().getValue(), 0, 0);
        msg.setData(bundle);
        return msg;
    }
}
