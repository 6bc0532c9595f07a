/*
 * Replies to a start-exchange request with two booleans: whether the exchange began and whether
 * the client has recoverable data. They are carried in a Bundle under success and hasRecoveryData.
 */
package com.dortatra.wcl.ipc;

import android.os.Bundle;
import android.os.Message;

public class MessageStartExchangeAck implements IMessage {
    private boolean m_success;
    private boolean m_hasRecoveryData;

    /**
     * Bundle.getBoolean yields false for a missing key, and a null msg leaves the constructor's
     * defaults. Any absent input therefore reads as not started, with nothing to recover.
     */
    public static MessageStartExchangeAck deserialize(Message msg) {
        MessageStartExchangeAck startExchangeAckMsg = new MessageStartExchangeAck();
        if (msg != null) {
            Bundle bundle = msg.getData();
            startExchangeAckMsg.m_success = bundle.getBoolean("success");
            startExchangeAckMsg.m_hasRecoveryData = bundle.getBoolean("hasRecoveryData");
        }
        return startExchangeAckMsg;
    }

    public static MessageType getType() {
        return MessageType.START_EXCHANGE_ACK;
    }
    
    public MessageStartExchangeAck() {
        m_success = false;
        m_hasRecoveryData = false;
    }
    
    public MessageStartExchangeAck(boolean success, boolean hasRecoveryData) {
        m_success = success;
        m_hasRecoveryData = hasRecoveryData;
    }

    public boolean isExchangeStarted() {
        return m_success;
    }

    public boolean clientHasRecoverableData() {
        return m_hasRecoveryData;
    }

    @Override
    public Message serialize() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", m_success);
        bundle.putBoolean("hasRecoveryData", m_hasRecoveryData);
        // Only the what field identifies the message kind; arg1 and arg2 stay zero and the target
        // handler is null.
        Message msg = Message.obtain(null, getType().getValue(), 0, 0);
        msg.setData(bundle);
        return msg;
    }
}
