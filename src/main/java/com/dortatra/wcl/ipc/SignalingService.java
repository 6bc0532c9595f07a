/*
 * Connects the Java side of the IPC layer to native code. Most static send methods forward replies
 * and video notifications to IPCBoundService and return whether they were sent. Native on-methods
 * are declared for calls into native code. A lazily created singleton keeps listeners told of
 * redirection state changes, reached through instance(), which creates it on first use. Broadcast
 * intents provision an IPC-aware app and announce a connected client after a successful
 * start-exchange reply.
 */
package com.dortatra.wcl.ipc;

import android.content.Intent;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.HashSet;
import java.util.Iterator;

public class SignalingService {
    public interface IRedirectionStatusChanged {
        void onRedirectionState(boolean redirected);
    }

    private static final String TAG="COMLib.IPC.Signaling";
    public static final String INTENT_ACTION_PROVISIONING="com.dortatra.wcl.ipc.intent.ACTION_PROVISIONING";
    public static final String INTENT_EXTRA_APPID="appId";
    /**
     * volatile makes the double-checked locking in instance() publish a fully constructed object
     * to other threads.
     */
    private static volatile SignalingService m_instance=null;

    /**
     * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
     * callback twice keeps one entry, and notification order is unspecified.
     */
    private HashSet<IRedirectionStatusChanged> m_subscriptionsRedirectionStatusChanged=new HashSet<IRedirectionStatusChanged>();

    private SignalingService() {
        super();
        m_instance = this;
    }

    static public  SignalingService instance() {
        if (m_instance == null) {
            synchronized(SignalingService.class) {
                if (m_instance == null) {
                    try {
                        m_instance = new SignalingService();
                    } catch (Throwable e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, SignalingService.TAG, "new SignalingService() failed");
                    }
                }
            }
        }
        return m_instance;
    }

    static public void ipcAwareAppInstalled(String appId) {
        Intent intent=new Intent(INTENT_ACTION_PROVISIONING);
        intent.putExtra(INTENT_EXTRA_APPID, appId);
        // Without this flag Android skips packages in the stopped state, such as a freshly
        // installed app never launched, so the targeted app would not receive the provisioning
        // broadcast.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(appId);
        COMLib.getContext().sendBroadcast(intent);
    }

    static public void notifyRedirectionStatus(boolean redirected) {
        instance().invokeNotifyRedirectionStatus(redirected);
    }

    static public boolean sendRegisterResponse(String clientName, boolean success, int SHIdRead, int SHIdWrite) {
        return IPCBoundService.sendRegisterAck(clientName, success, SHIdRead, SHIdWrite);
    }
    
    static public boolean sendStartExchange(String clientName) {
        return false;
    }

    static public boolean sendStartExchangeResponse(String clientName, boolean success, boolean recover) {
        boolean res = IPCBoundService.sendStartExchangeAck(clientName, success, recover);
        // The connected broadcast goes out only when the ack was sent and reported success. For
        // example, res true with success false sends nothing.
        if (res && success) {
            Intent intent=new Intent("com.dortatra.wcl.ipc.intent.ACTION_CONNECTED");
            intent.putExtra("clientId", clientName);
            COMLib.getContext().sendBroadcast(intent);
        }
        return res;
    }

    static public boolean sendVideoRedirectStarted(String clientName, int SHId) {
        return IPCBoundService.sendVideoRedirectStarted(clientName, SHId);
    }

    static public boolean sendVideoRedirectFinished(String clientName) {
        return IPCBoundService.sendVideoRedirectFinished(clientName);
    }

    static public boolean sendVideoCaptureRedirectStarted(String clientName, int SHId) {
        return IPCBoundService.sendVideoCaptureRedirectStarted(clientName, SHId);
    }

    static public boolean sendVideoCaptureRedirectFinished(String clientName) {
        return IPCBoundService.sendVideoCaptureRedirectFinished(clientName);
    }

    public void subscribeRedirectionStateChanged(IRedirectionStatusChanged cb) {
        synchronized (m_subscriptionsRedirectionStatusChanged) {
            m_subscriptionsRedirectionStatusChanged.add(cb);
        }
    }

    public void unsubscribeRedirectionStateChanged(IRedirectionStatusChanged cb) {
        synchronized (m_subscriptionsRedirectionStatusChanged) {
            m_subscriptionsRedirectionStatusChanged.remove(cb);
        }
    }

    // implemented in native code
    public native void onClientDisconnected(String clientName);
    public native void onBeginRedirectAPIToIPC();
    public native void onInitiateRedirectAPIToIPC(int readSharedMemId, int writeSharedMemId);
    public native void onTerminateRedirectAPIToIPC();
    public native void onRegisterRequest(String clientName, String secret);
    public native void onStartExchangeRequest(String clientName);
    public native void onUnregisterRequest(String clientName);
    public native void onVideoRedirectStarted(int sharedMemId);
    public native void onVideoRedirectFinished();
    public native void onVideoCaptureRedirectStarted(int sharedMemId);
    public native void onVideoCaptureRedirectFinished();

    private void invokeNotifyRedirectionStatus(boolean redirected) {
        synchronized (m_subscriptionsRedirectionStatusChanged) {
            // Callbacks run while the lock is held, so a callback must not subscribe or
            // unsubscribe on this thread. Changing the set during iteration throws
            // ConcurrentModificationException.
            Iterator<IRedirectionStatusChanged> i = m_subscriptionsRedirectionStatusChanged.iterator();
            while (i.hasNext()) {
                i.next().onRedirectionState(redirected);
            }
        }
    }
}
