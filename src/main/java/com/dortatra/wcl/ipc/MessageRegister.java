/*
 * Carries a client's register request, a client name and a secret, in an Android Message. The
 * public constructor plus serialize builds the outgoing Message. deserialize rebuilds an instance
 * from a received one using the same two Bundle keys.
 */
package com.dortatra.wcl.ipc;

import android.os.Bundle;
import android.os.Message;

public class MessageRegister implements IMessage {
    private String m_clientName;
    private String m_secret;
    
    /**
     * A null msg yields an instance whose name and secret are both null, and absent keys also read
     * back as null.
     */
    public static MessageRegister deserialize(Message msg) {
        MessageRegister registerMsg = new MessageRegister();
        if (msg != null) {
            Bundle bundle = msg.getData();
            registerMsg.m_clientName = bundle.getString("clientName");
            registerMsg.m_secret = bundle.getString("secret");
        }
        return registerMsg;
    }

    public static MessageType getType() {
        return MessageType.REGISTER;
    }
    
    private MessageRegister() {
    }
    
    public MessageRegister(String clientName, String secret) {
        m_clientName = clientName;
        m_secret = secret;
    }
    
    public String getClientName() {
        return m_clientName;
    }
    
    public String getSecret() {
        return m_secret;
    }

    @Override
    public Message serialize() {
        Bundle bundle = new Bundle();
        bundle.putString("clientName", m_clientName);
        bundle.putString("secret", m_secret);
        Message msg = Message.obtain(null, getType().getValue(), 0, 0);
        msg.setData(bundle);
        return msg;
    }
}
