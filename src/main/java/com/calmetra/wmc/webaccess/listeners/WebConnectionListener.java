package com.calmetra.wmc.webaccess.listeners;

/**
 * Interface that will handle the connection listener.
 */
public interface WebConnectionListener
{
    /**
     * Called when login is complete
     *
     * @param result result of the login
     */
    void onLogin(String domain, boolean result);

    /**
     * Called when user logs out.
     */
    void onLogout();

    /**
     * Called when data connection has opened.
     */
    void onDataConnectionOpened();

    /**
     * Called when the data server connection has been closed.
     */
    void onDataConnectionClosed();

    /**
     * <p>
     * Called during a web codec session state change
     *
     * @param state call state.
     */
    void onWebRtcSession(boolean state);

    /**
     * Called while the web socket connection has opened.
     */
    void onServerConnectionOpened();

    /**
     * Counterpart of onServerConnectionOpened, for the web socket connection.
     */
    void onServerConnectionClosed();

    void onDataConnected();

    void onDataDisconnected();

    /**
     * isDisconnected tells whether the connection of the given type dropped.
     */
    void onDataConnectionChanged(String type, boolean isDisconnected);
}
