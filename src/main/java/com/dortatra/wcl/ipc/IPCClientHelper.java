/*
 * Drives one client-side connection through the states IDLE, BINDING, REGISTERING, STARTING and
 * READY. connect checks the target package and binds. onStateChanged sends a register request once
 * the bind succeeds, a successful register ack triggers start exchange, and a redirected report
 * from SignalingService moves the helper to READY and reports true to the Callback. Failures call
 * reset, which returns to IDLE, drops all three subscriptions and unbinds; onMessageReceived
 * ignores messages in states it does not expect.
 */
package com.dortatra.wcl.ipc;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

public class IPCClientHelper implements IPCBoundClient.IMessageReceived, IPCBoundClient.IConnectionStateChanged,
        SignalingService.IRedirectionStatusChanged {

    private static final String TAG = "IPCClientHelper";

    private enum State {
        IDLE,
        BINDING,
        REGISTERING,
        STARTING,
        READY
    }

    public interface Callback {
        void onIPCConnectionChanged(boolean isRedirected);
        void onIPCConnectionTerminated();
    }

    private final IPCBoundClient mClient;
    private final Callback mCallback;
    private State mState;
    private boolean mHasRecoveryData;

    public IPCClientHelper(Context context, Callback cb) {
        mCallback = cb;
        mState = State.IDLE;
        mClient = new IPCBoundClient(context);
        mHasRecoveryData = false;
    }

    public boolean isConnected() {
        return mState == State.READY;
    }

    public boolean hasRecoveryData() {
        return isConnected() && mHasRecoveryData;
    }

    /**
     * The package checks run before the state check. A call made while already connecting
     * therefore still reports false to the callback when the package is missing or disabled;
     * getApplicationEnabledSetting throws IllegalArgumentException for an unknown package.
     */
    public void connect(String packageName) {
        ReportManagerAPI.info(TAG, "connect | packageName=" + packageName);

        // Validate package name
        int appEnabled;
        try {
            appEnabled = COMLib.getContext().getPackageManager().getApplicationEnabledSetting(packageName);
        } catch(IllegalArgumentException e) {
            ReportManagerAPI.error(TAG, "application not found: " + packageName);
            mCallback.onIPCConnectionChanged(false);
            return;
        }

        // DEFAULT counts as enabled, because it means the manifest's own enabled setting applies.
        if(appEnabled != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                appEnabled != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            ReportManagerAPI.error(TAG, "application not enabled: " + packageName);
            mCallback.onIPCConnectionChanged(false);
            return;
        }

        if (mState != State.IDLE) {
            ReportManagerAPI.error(TAG, "connect already in progress");
            return;
        }

        // Subscriptions are in place before binding starts; reset removes all three again.
        mState = State.BINDING;
        mClient.subscribeMessageReceived(this);
        mClient.subscribeStateChanged(this);
        SignalingService.instance().subscribeRedirectionStateChanged(this);

        ReportManagerAPI.debug(TAG, "binding service");
        if (!mClient.bindService(packageName)) {
            ReportManagerAPI.error(TAG, "bind service failed");
            reset();

            mCallback.onIPCConnectionChanged(false);
        }
    }

    /**
     * The Callback is not called here; each caller decides what to report, and in which order.
     */
    private void reset() {
        mState = State.IDLE;
        SignalingService.instance().unsubscribeRedirectionStateChanged(this);
        mClient.unsubscribeMessageReceived(this);
        mClient.unsubscribeStateChanged(this);
        mClient.unbindService();
    }

    // Called when the client has bound to the signaling service. Now we can do the registration and start the media exchange.
    @Override
    public void onStateChanged(boolean isConnected) {
        ReportManagerAPI.debug(TAG, "state changed | isConnected=" + isConnected + ", curState=" + mState);
        // Unlike the other failure paths, a disconnection leaves the state and the subscriptions
        // as they were.
        if (!isConnected) {
            mCallback.onIPCConnectionChanged(false);
            return;
        }

        ReportManagerAPI.debug(TAG, "registering | state=" + mState);
        // This runs from any state, so a fresh connection while READY starts registration over.
        mState = State.REGISTERING;

        if (!mClient.register()) {
            ReportManagerAPI.error(TAG, "register failed");
            reset();
            mCallback.onIPCConnectionChanged(false);
        }
    }

    @Override
    public void onIPCConnectionTerminated() {
        ReportManagerAPI.debug(TAG, "IPC connection terminated");
        reset();
        mCallback.onIPCConnectionTerminated();
    }

    @Override
    public void onMessageReceived(IMessage.MessageType msgType, IMessage msg) {
        ReportManagerAPI.debug(TAG, "message received | msgType=" + msgType + ", state=" + mState);

        switch (mState) {
            case REGISTERING:
                // A failed register ack, or any other message, is ignored here and leaves the
                // helper in REGISTERING.
                if ((msgType == IMessage.MessageType.REGISTER_ACK) &&
                        ((MessageRegisterAck)msg).isRegisterSuccessful()) {
                    mState = State.STARTING;
                    ReportManagerAPI.debug(TAG, "starting exchange");
                    if(!mClient.sendStartExchange()) {
                        ReportManagerAPI.error(TAG, "start exchange failed");
                        reset();
                        mCallback.onIPCConnectionChanged(false);
                    }
                }
                break;
            case READY:
            case STARTING:
                // on a successful start exchange ack, keep whether the client has recoverable data
                if ((msgType == IMessage.MessageType.START_EXCHANGE_ACK) &&
                        ((MessageStartExchangeAck)msg).isExchangeStarted()) {
                    // Only the recovery flag is stored; the state stays STARTING, because READY
                    // comes only from onRedirectionState, and hasRecoveryData reports the flag
                    // only once READY.
                    mHasRecoveryData = ((MessageStartExchangeAck)msg).clientHasRecoverableData();
                    ReportManagerAPI.info(TAG, "connect successful");
                }
                break;
        }
    }

    @Override
    public void onRedirectionState(boolean redirected) {
        ReportManagerAPI.debug(TAG, "redirection state changed | redirected=" + redirected + "| state=" + mState);
        switch (mState) {
            case STARTING:
                if(redirected) {
                    ReportManagerAPI.info(TAG, "redirection successful");
                    mState = State.READY;
                    mCallback.onIPCConnectionChanged(true);
                    break;
                }
                // fall through
            default:
                mCallback.onIPCConnectionChanged(false);
                reset();
                break;
        }
    }
}
