/*
 * Answers a register request with a success flag and, on success, two shared-memory descriptors,
 * one for reading and one for writing. serialize wraps each int in a ParcelFileDescriptor under
 * readSHId and writeSHId. deserialize detaches the raw numbers again, so the receiver then owns
 * them and must close them.
 */
package com.dortatra.wcl.ipc;

import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MessageRegisterAck implements IMessage {
    private boolean m_success;
    private int m_readSHId;
    private int m_writeSHId;

    public static MessageRegisterAck deserialize(Message msg) {
        MessageRegisterAck registerAckMsg = new MessageRegisterAck();
        if (msg != null) {
            Bundle bundle = msg.getData();
            registerAckMsg.m_success = bundle.getBoolean("success");
            // The descriptor keys are read only when success is true, matching serialize, which
            // writes them only in that case.
            if (registerAckMsg.m_success) {
                ParcelFileDescriptor readFd = bundle.getParcelable("readSHId");
                ParcelFileDescriptor writeFd = bundle.getParcelable("writeSHId");
                registerAckMsg.m_readSHId = readFd.detachFd();
                registerAckMsg.m_writeSHId = writeFd.detachFd();
            }
        }
        return registerAckMsg;
    }

    public static MessageType getType() {
        return MessageType.REGISTER_ACK;
    }
    
    /**
     * -1 marks both descriptors as absent, and a null msg in deserialize leaves this failure
     * state.
     */
    public MessageRegisterAck() {
        m_success = false;
        m_readSHId = m_writeSHId = -1;
    }
    
    public MessageRegisterAck(boolean success, int readSharedMemId, int writeSharedMemId) {
        m_success = success;
        m_readSHId = readSharedMemId;
        m_writeSHId = writeSharedMemId;
    }

    public boolean isRegisterSuccessful() {
        return m_success;
    }

    public int getReadSharedMemId() {
        return m_readSHId;
    }

    public int getWriteSharedMemId() {
        return m_writeSHId;
    }

    @Override
    public Message serialize() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", m_success);
        if (m_success) {
            try {
                // fromFd duplicates the descriptor, so the caller's m_readSHId and m_writeSHId
                // stay open and remain its own to close.
                bundle.putParcelable("readSHId", ParcelFileDescriptor.fromFd(m_readSHId));
                bundle.putParcelable("writeSHId", ParcelFileDescriptor.fromFd(m_writeSHId));
            } catch (IOException e) {
                // Downgrades the reply to failure. If the read descriptor was added but the write
                // one throws, success becomes false and deserialize never reads the leftover
                // readSHId entry.
                bundle.putBoolean("success", false);
            }
        }
        Message msg = Message.obtain(null, getType().getValue(), 0, 0);
        msg.setData(bundle);
        return msg;
    }
}
