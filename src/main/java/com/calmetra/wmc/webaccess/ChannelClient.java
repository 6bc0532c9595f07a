/*
 * Base class for a message channel. Transport subclasses implement sending and naming, and feed
 * open, text, binary and close events into the handle methods, which pass them on to the
 * registered listeners. Every incoming message and the open event first go through
 * handleHeartbeat. It restarts a one-shot ping timer, answers "ping" with "pong", and keeps "ping"
 * and "pong" away from listeners, so they see only other traffic. lastMessageTime and both timers
 * are shared between caller threads and timer threads under one lock. Subclasses must call
 * handleOpen and handleClose so the heartbeat starts and stops with the connection.
 */
package com.calmetra.wmc.webaccess;

import com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger;
import com.calmetra.wmc.webaccess.listeners.WebSocketListener;
import com.calmetra.wmc.webaccess.utils.TaskExecutor;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract channel client that handle all the common methods: send/receive text/binary messages as
 * well ping/pong mechanism.
 */
public abstract class ChannelClient {
    protected boolean connected;
    /**
     * Milliseconds of silence before a ping is sent; subclasses may override it in their
     * constructor.
     */
    protected int pingInterval = 8000;
    /**
     * Milliseconds allowed after a ping for some message to arrive before the channel is
     * disconnected.
     */
    protected int pongTimeout = 4000;
    /**
     * Updated on every pass through handleHeartbeat; both timer tasks measure silence against it.
     */
    private long lastMessageTime;
    private Timer pingTimer;
    private Timer pongTimer;

    protected IWebAccessLogger logger;
    protected TaskExecutor executor;

    /**
     * Guards lastMessageTime and both timer fields across caller threads and timer threads.
     */
    private final Object lock = new Object();

    /**
     * Copy-on-write, so a listener can be added while another thread is dispatching to the list.
     */
    private List<WebSocketListener> listeners = new CopyOnWriteArrayList<>();

    public ChannelClient(IWebAccessLogger logger) {
        this.logger = logger;
        // The executor is created and started here, so it is ready before any subclass method
        // hands it work.
        executor = new TaskExecutor(logger);
        executor.start();
    }

    public void handleOpen() {
        // An empty string only starts the ping timer, since it matches neither keyword; the
        // returned false is ignored.
        handleHeartbeat("");
        for (WebSocketListener listener : listeners)
            listener.onOpen(this);
    }

    public void handleTextMessage(String data) {
        if (!handleHeartbeat(data))
            for (WebSocketListener listener : listeners)
                listener.onTextMessage(data, this);
    }

    public void handleBinaryMessage(byte[] data) {
        // Binary frames are decoded as UTF-8 and delivered through onTextMessage, so listeners
        // never receive raw bytes.
        String textMsg = new String(data, Charset.forName("UTF-8"));
        if (!handleHeartbeat(textMsg))
            for (WebSocketListener listener : listeners)
                listener.onTextMessage(textMsg, this);
    }

    public void handleClose(int code, String reason) {
        // Timers are stopped before listeners run, so no ping goes out on a closed transport.
        cancelTimers();
        for (WebSocketListener listener : listeners)
            listener.onClose(code, reason, this);
    }

    public void disconnect() {
        // Here this only stops the heartbeat; transport subclasses override it to close the
        // connection.
        cancelTimers();
    }

    public void addListener(WebSocketListener listener) {
        listeners.add(listener);
    }

    // Restarts the ping timer on every message; returns true if the message was a ping or pong
    private boolean handleHeartbeat(String textMsg) {
        boolean handled = true;

        synchronized (lock) {
            lastMessageTime = System.currentTimeMillis();
            // Every message replaces both timers, because a cancelled Timer cannot be reused. The
            // ping timer is one-shot: with pingInterval 8000 and pongTimeout 4000, 8 s of silence
            // sends one ping, and if nothing arrives in the next 4 s the channel disconnects.
            cancelTimers();
            pingTimer = new Timer();
            pingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // Re-checks the silence under the lock, since a message may have arrived
                        // just before this task ran; the ping below is sent either way.
                        if (System.currentTimeMillis() - lastMessageTime >= pingInterval) {
                            pongTimer = new Timer();
                            pongTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    synchronized (lock) {
                                        // Measured from the last message, not from the ping; any
                                        // reply would already have cancelled this timer through
                                        // cancelTimers.
                                        if (System.currentTimeMillis() - lastMessageTime > pongTimeout) {
                                            logger.debug("Web.ChannelClient", getTransportName() + " Pong timer triggered, ending connection");
                                            disconnect();
                                        }
                                    }
                                }
                            }, pongTimeout);
                        }
                    }
                    logger.debug("Web.ChannelClient", getTransportName() + " Ping timer triggered");
                    sendText("ping");
                }
            }, pingInterval);
        }

        if (textMsg.equals("ping"))
        {
            logger.debug("Web.ChannelClient", getTransportName() + " Ping received, pong sent");
            sendText("pong");
        }
        else if (textMsg.equals("pong"))
            logger.debug("Web.ChannelClient", getTransportName() + " Pong received");
        else
            handled = false;

        return handled;
    }

    public void send(String data) {
        sendText(data);
    }

    public void send(byte[] data) {
        sendBinary(data);
    }

    public String getName() {
        return getTransportName();
    }

    public void setListener(WebSocketListener listener) {
        addListener(listener);
    }

    public abstract void sendText(String data);

    public abstract void sendBinary(byte[] data);

    protected abstract String getTransportName();

    public abstract boolean isConnected();

    protected void cancelTimers() {
        synchronized (lock) {
            if (pingTimer != null) {
                pingTimer.cancel();
                // purge drops the cancelled tasks from the timer's queue.
                pingTimer.purge();
            }
            if (pongTimer != null) {
                pongTimer.cancel();
                pongTimer.purge();
            }
        }
    }
}
