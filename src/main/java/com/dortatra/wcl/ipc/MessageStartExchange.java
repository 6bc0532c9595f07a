/*
 * Carries a request to start the exchange for one named client as an Android Message holding only
 * the clientName key, with serialize and deserialize mirroring each other.
 */
package com.dortatra.wcl.ipc;

import android.os.Bundle;
import android.os.Message;

public class MessageStartExchange implements IMessage {
    private String m_clientName;
    
    /**
     * With a null msg or a missing clientName key, the returned instance has a null client name.
     */
    public static MessageStartExchange deserialize(Message msg) {
        MessageStartExchange startExchangeMsg = new MessageStartExchange();
        if (msg != null) {
            Bundle bundle = msg.getData();
            startExchangeMsg.m_clientName = bundle.getString("clientName");
        }
        return startExchangeMsg;
    }

    public static MessageType getType() {
        return MessageType.START_EXCHANGE;
    }
    
    /**
     * Only deserialize uses this, filling the field afterwards.
     */
    private MessageStartExchange() {
    }
    
    public MessageStartExchange(String clientName) {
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
