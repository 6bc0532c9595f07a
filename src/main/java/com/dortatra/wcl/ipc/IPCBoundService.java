/*
 * Runs a bound service that other apps reach through a Messenger. Each incoming message first
 * passes the caller check in IncomingHandler.sendMessageAtTime. handleMessage then decodes it by
 * type, keeps a map from client name to reply Messenger, forwards register, start-exchange and
 * unregister requests to SignalingService, and notifies subscribed IMessageReceived listeners. A
 * static m_instance, set in onCreate and cleared in onDestroy, lets the static send methods reach
 * the live service and reply through sendMessage. A death recipient linked at registration removes
 * a crashed client from the map, tells SignalingService and broadcasts a disconnected intent to
 * that client's package.
 */
package com.dortatra.wcl.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.HashMap;
import java.util.HashSet;

public class IPCBoundService extends Service {

    private static final String TAG = "COMLib.IPC.Signaling";

    public static final String INTENT_ACTION_DISCONNECTED = "com.dortatra.wcl.ipc.intent.ACTION_DISCONNECTED";
    public static final String INTENT_ACTION_CONNECTED = "com.dortatra.wcl.ipc.intent.ACTION_CONNECTED";
    /**
     * Extra key under which binderDied puts the client name in the disconnected broadcast.
     */
    public static final String INTENT_EXTRA_CLIENTID = "clientId";

    /**
     * Listener called from handleMessage after REGISTER, after UNREGISTER, and after
     * START_EXCHANGE from a registered client; KEEP_ALIVE and unknown message types never reach
     * it.
     */
    public static interface IMessageReceived {
        void onMessageReceived(IMessage.MessageType msgType, IMessage msg);
    }

    /**
     * One instance is created per REGISTER message, holding that client's name, and is linked to
     * the binder behind the client's reply Messenger.
     */
    private static class IPCDeathRecipient implements IBinder.DeathRecipient {
        private final String mClientName;

        public IPCDeathRecipient(String clientName) {
            mClientName = clientName;
        }

        @Override
        public void binderDied() {
            // The class lock is taken before reading m_instance so onDestroy cannot clear it
            // between the null check and the map access; the inner m_clients lock is the same one
            // handleMessage uses for the map.
            synchronized(IPCBoundService.class) {
                if (m_instance != null) {
                    synchronized (m_instance.m_clients) {
                        m_instance.m_clients.remove(mClientName);
                    }
                }
            }

            // This runs whether or not a service instance still exists, so SignalingService hears
            // of the disconnect even after onDestroy.
            SignalingService.instance().onClientDisconnected(mClientName);

            Intent intent = new Intent(IPCBoundService.INTENT_ACTION_DISCONNECTED);
            intent.putExtra(IPCBoundService.INTENT_EXTRA_CLIENTID, mClientName);
            // setPackage limits delivery to the app whose package name equals the registered
            // client name.
            intent.setPackage(mClientName);

            COMLib.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Live service used by the static send methods and by death recipients; it is read and written
     * only under the IPCBoundService.class lock.
     */
    private static IPCBoundService m_instance = null;
    /**
     * Maps each registered client name to the Messenger taken from msg.replyTo. Registering the
     * same name again replaces the earlier Messenger.
     */
    private HashMap<String, Messenger> m_clients = new HashMap<String, Messenger>();
    /**
     * Being a set, adding the same callback twice keeps one entry, and one unsubscribe removes it.
     */
    private HashSet<IMessageReceived> m_subscriptionsMessageReceived = new HashSet<IMessageReceived>();

    public void subscribeMessageReceived(IMessageReceived cb) {
        synchronized (m_subscriptionsMessageReceived) {
            m_subscriptionsMessageReceived.add(cb);
        }
    }
    public void unSubscribeMessageReceived(IMessageReceived cb) {
        synchronized (m_subscriptionsMessageReceived) {
            m_subscriptionsMessageReceived.remove(cb);
        }
    }

    /**
     * Callbacks run on the calling thread while the set lock is held. A callback must not
     * subscribe or unsubscribe from inside onMessageReceived, because changing a HashSet during
     * its for-each loop throws ConcurrentModificationException.
     */
    private void invokeMessageReceived(IMessage.MessageType msgType, IMessage msg) {
        synchronized(m_subscriptionsMessageReceived) {
            for(IMessageReceived msgReceivedCb : m_subscriptionsMessageReceived){
                msgReceivedCb.onMessageReceived(msgType, msg);
            }
        }
    }

    /**
     * Returns true only when a Messenger was found and send did not throw. A null message returns
     * false without logging.
     */
    private boolean sendMessage(String clientId, Message msg) {
        boolean result = false;
        if (msg == null) {
            return result;
        }

        Messenger messengerOut = null;
        synchronized (m_clients) {
            messengerOut = m_clients.get(clientId);

            // if no client messenger was found using the client name, but other clients are binded, choose the
            // first one.
            if ((null == messengerOut) && (m_clients.size() > 0)) {
                // HashMap order is unspecified, so when several clients are bound, which one
                // receives the message cannot be predicted.
                messengerOut = m_clients.get(m_clients.keySet().toArray()[0]);
            }
        }

        // This is reached only when the map is empty, since any bound client would have been
        // picked above.
        if (null == messengerOut) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "client not binded - client=" + clientId);
        } else {
            try {
                messengerOut.send(msg);
                result = true;
            } catch (RemoteException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "remote exception", e);
            }
        }

        return result;
    }

    /**
     * One Messenger serves every client: onBind returns its binder each time. Its handler is built
     * when the service object is constructed, so it runs on that thread's looper.
     */
    final Messenger m_messenger = new Messenger(new IncomingHandler());
    private class IncomingHandler extends Handler {

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            boolean secure = IPCSecurity.isWhitelisted(getApplicationContext(), Binder.getCallingUid());
            if(!secure) {
                ReportManagerAPI.error(TAG, "unauthorized access");
                return false;
            }

            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "receiving message - what=" + msg.what);
            // fromInt yields null for an unknown what value; such messages go to the base Handler,
            // whose handleMessage does nothing.
            IMessage.MessageType msgType = IMessage.MessageType.fromInt(msg.what);
            if (null == msgType) {
                super.handleMessage(msg);
                return;
            }
            switch (msgType) {
                case REGISTER:
                    // Every REGISTER links a new death recipient, repeat registrations under the
                    // same name included. The client is stored even when linking fails.
                    MessageRegister msgRegister = MessageRegister.deserialize(msg);
                    synchronized(m_clients) {
                        // Associate a death recipient so we can invoke the registered client
                        // callback when disconnection was unexpected (e.g. crash, app removed from memory)
                        try {
                            msg.replyTo.getBinder().linkToDeath( new IPCDeathRecipient(msgRegister.getClientName()), 0);
                        } catch (RemoteException e) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "failed to attach death recipient - client=" + msgRegister.getClientName());
                        }
                        m_clients.put(msgRegister.getClientName(), msg.replyTo);
                    }
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "client registering - client=" + msgRegister.getClientName());

                    // SignalingService is told only after the map is updated, so a reply sent
                    // through sendRegisterAck during onRegisterRequest can already find this
                    // client's Messenger.
                    SignalingService.instance().onRegisterRequest(msgRegister.getClientName(), msgRegister.getSecret());

                    invokeMessageReceived(msgType, msgRegister);

                    break;

                case START_EXCHANGE:
                    MessageStartExchange msgStartExchange = MessageStartExchange.deserialize(msg);
                    synchronized(m_clients) {
                        // For an unregistered client, the break inside the synchronized block
                        // leaves the whole switch, so neither SignalingService nor the subscribers
                        // hear of the request.
                        if(!m_clients.containsKey(msgStartExchange.getClientName())) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "client cannot start exchange because it isn't registered - client=" + msgStartExchange.getClientName());

                            super.handleMessage(msg);
                            break;
                        }
                    }
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "client starting exchange - client=" + msgStartExchange.getClientName());

                    SignalingService.instance().onStartExchangeRequest(msgStartExchange.getClientName());

                    invokeMessageReceived(msgType, msgStartExchange);
                    break;

                case UNREGISTER:
                    MessageUnregister msgUnregister = MessageUnregister.deserialize(msg);
                    synchronized(m_clients) {
                        // Removing an unknown name does nothing, but SignalingService and the
                        // subscribers are still notified. The death recipient linked at
                        // registration stays linked, so a later crash of that client still runs
                        // binderDied.
                        m_clients.remove(msgUnregister.getClientName());
                    }
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "client succesfully unregistered - client=" + msgUnregister.getClientName());

                    SignalingService.instance().onUnregisterRequest(msgUnregister.getClientName());

                    invokeMessageReceived(msgType, msgUnregister);

                    break;

                case KEEP_ALIVE:
                    // Only registered clients get a reply, and the reply is sent while the
                    // m_clients lock is held. The ack carries the service's current time, not the
                    // client's timestamp, and subscribers are not notified.
                    MessageKeepAlive msgKeepAlive = MessageKeepAlive.deserialize(msg);
                    synchronized(m_clients) {
                        if(!m_clients.containsKey(msgKeepAlive.getClientName())) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "received a keep alive from an unknown client - client=" + msgKeepAlive.getClientName());
                            break;
                        }
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "keep alive - client=" + msgKeepAlive.getClientName() + ", timestamp=" + msgKeepAlive.getTimestamp());

                        try {
                            MessageKeepAliveAck msgOut = new MessageKeepAliveAck();
                            m_clients.get(msgKeepAlive.getClientName()).send(msgOut.serialize());
                        } catch (RemoteException e) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "remote exception", e);
                        }
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only hands out the messenger; a client enters m_clients later, when its REGISTER
        // message arrives.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "binding new client - package=" + intent.toUri(Intent.URI_INTENT_SCHEME));

        // return the api that clients must use to send messages to this service
        return m_messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // If a second instance is created, it replaces the first in m_instance after the warning
        // is logged.
        synchronized(IPCBoundService.class) {
            if(m_instance != null){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "more than one instance of IPCBoundService detected");
            }
            m_instance = this;
        }
    }

    public void onDestroy() {
        synchronized(IPCBoundService.class) {
            // From here on, every static send method logs a warning and returns false.
            m_instance = null;
        }
    }

    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isServiceInitialized() {
        synchronized(IPCBoundService.class) {
            return (m_instance != null);
        }
    }

    /**
     * Holds the class lock for the whole send so onDestroy cannot clear m_instance mid-call.
     * Returns false when no service exists or sendMessage fails; both shared memory ids pass
     * unchanged into the ack.
     */
    public static boolean sendRegisterAck(String clientId,boolean success,
                                          int readSharedMemId, int writeSharedMemId) {
        synchronized(IPCBoundService.class) {
            boolean result = false;
            if(null == m_instance){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "service not initialized");
            }else{
                MessageRegisterAck msg = new MessageRegisterAck(success, readSharedMemId, writeSharedMemId);
                result = m_instance.sendMessage(clientId, msg.serialize());
            }
            return result;
        }
    }

    /**
     * Same pattern as sendRegisterAck: false when the service is absent, when no client is bound,
     * or when send throws.
     */
    public static boolean sendStartExchangeAck(String clientId,boolean success, boolean hasRecoveryData){
        synchronized(IPCBoundService.class) {
            boolean result = false;
            if(null == m_instance){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "service not initialized");
            }else{
                // send start exchange ack
                MessageStartExchangeAck msg = new MessageStartExchangeAck(success, hasRecoveryData);
                result = m_instance.sendMessage(clientId, msg.serialize());
            }
            return result;
        }
    }

    /**
     * Sends the shared memory id for a started video redirect, following the same lock-and-send
     * pattern.
     */
    public static boolean sendVideoRedirectStarted(String clientId, int sharedMemId){
        synchronized(IPCBoundService.class) {
            boolean result = false;
            if(null == m_instance){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "service not initialized");
            }else{
                MessageVideoRedirectStarted msg = new MessageVideoRedirectStarted(sharedMemId);
                result = m_instance.sendMessage(clientId, msg.serialize());
            }
            return result;
        }
    }

    /**
     * Same pattern, with a message that carries no fields.
     */
    public static boolean sendVideoRedirectFinished(String clientId){
        synchronized(IPCBoundService.class) {
            boolean result = false;
            if(null == m_instance){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "service not initialized");
            }else{
                MessageVideoRedirectFinished msg = new MessageVideoRedirectFinished();
                result = m_instance.sendMessage(clientId, msg.serialize());
            }
            return result;
        }
    }

    /**
     * Same pattern as sendVideoRedirectStarted, but builds a capture-started message around the
     * shared memory id.
     */
    public static boolean sendVideoCaptureRedirectStarted(String clientId,int sharedMemId){
        synchronized(IPCBoundService.class) {
            boolean result = false;
            if(null == m_instance){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "service not initialized");
            }else{
                MessageVideoCaptureStarted msg = new MessageVideoCaptureStarted(sharedMemId);
                result = m_instance.sendMessage(clientId, msg.serialize());
            }
            return result;
        }
    }

    /**
     * Same pattern, with a capture-finished message that carries no fields.
     */
    public static boolean sendVideoCaptureRedirectFinished(String clientId){
        synchronized(IPCBoundService.class) {
            boolean result = false;
            if(null == m_instance){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "service not initialized");
            }else{
                MessageVideoCaptureFinished msg = new MessageVideoCaptureFinished();
                result = m_instance.sendMessage(clientId, msg.serialize());
            }
            return result;
        }
    }
}
