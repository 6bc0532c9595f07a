/*
 * Tracks whether a chosen phone number can be reached over RCS by combining the device's data
 * connectivity, the stack's registration state and a capability check for that number, and reports
 * each distinct result as a StackAndRcsState to one callback. Connectivity broadcasts, telephony
 * data-state changes and registration events all lead into checkState, which picks an UpdateCause
 * and passes it to updateStatus. updateStatus either settles the state directly or starts a
 * CheckCallPlusCaps query whose answer comes back through onCapResult. Capability events pushed by
 * the stack are matched against the cached E.164 number and fed into the same result path.
 * onCreate must run before onResume, because the receiver and registration callback that onResume
 * registers and onPause removes are built there.
 */
package com.ixvoza.callplus.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.CapabilitiesUtils;
import com.ixvoza.callplus.utils.CheckCallPlusCaps;
import com.ixvoza.callplus.utils.ConnectionUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.StackAndRcsState;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UserAgentDefines;
import com.dortatra.wcl.api.CapabilityAPI;
import com.dortatra.wcl.api.SessionAPI;

import java.util.LinkedList;

/**
 * Contains methods to monitor network and RCS stack status and checks capabilities to see if the user
 * is CALLPlus.
 */
public class RCSConnectionStateHelper implements CheckCallPlusCaps.CheckCallPlusCapCallback,
        CapabilityAPI.EventCapabilitiesUpdatedCallback {

    private final String LOGTAG;

    /**
     * Result reported to the callback: LANDLINE for an empty or landline number, DATA_OFFLINE
     * without data, STACK_OFFLINE when not registered, SMS_ONLY when registered without
     * capabilities or after a 403, RCS_ONLINE with capabilities.
     */
    public static enum ConnectionState {
        DATA_OFFLINE, LANDLINE, STACK_OFFLINE, SMS_ONLY, RCS_ONLINE,
    }
    
    /**
     * Reason passed to updateStatus. checkState keeps only the first cause found, in the order
     * connected, network, session, reconnection; the two manual causes come from
     * manualUpdateStatus.
     */
    private static enum UpdateCause {
        CONNECTED_STATE_CHANGED, NETWORK_STATE_CHANGED, SESSION_STATE_CHANGED, RECONNECTION, MANUAL_UPDATE, MANUAL_UPDATE_AND_FORCE
    }

    /**
     * Reduced form of Session.SessionState produced by getSessionState; any state other than the
     * three registration states becomes IDLE.
     */
    public enum SessionState {
        REGISTERED, REGISTERING, PENDING, IDLE
    }

    /**
     * Last result; it is replaced, never changed in place, so setConnectionState can compare it
     * with equals and skip duplicate reports.
     */
    private StackAndRcsState mStackAndRcsState;

    /**
     * Last session state and connectivity seen; checkState compares new values against these to
     * detect changes.
     */
    private SessionState mSessionState;
    private boolean mConnected;

    private final Context mContext;

    private final ConnectivityStatusChangeCallback mConnectivityStatusChangeCallback;

    private BroadcastReceiver mConnectivityChangeReceiver;
    private PhoneStateListener mPhoneStateListener;

    private SessionAPI.EventRegistrationCallback mEventRegistrationCallback;

    private String mUserNumber;
    private String mUserCountryIso;
    /**
     * Null when the number is empty; computed only in setUserNumber and used to look up the
     * service's cached state and to match pushed capability events.
     */
    private String mUserE164Number; // This is used as cache

    /**
     * Taken from the service, or false without one; passed on to landline checks, number
     * formatting and feature checks.
     */
    private boolean mIsIncomingCall;

    /**
     * When true, a second REGISTERED event outside initialization starts a RECONNECTION update and
     * so a new capability check.
     */
    private boolean mCapsCheckOnReconnection;

    /**
     * Default forceCheck used by the no-argument checkCallplusCapabilities.
     */
    private boolean mCapsCheckForcedRefresh;

    /**
     * Set when the stack answers a capability request with 403 Forbidden; while set, a registered
     * updateStatus reports SMS_ONLY without querying again. Cleared by manualUpdateStatus and at
     * the end of onResume.
     */
    private boolean mPreventLoop;

    /**
     * When true, updateStatus skips the landline test and, once registered, reports the current
     * state again after every capability check.
     */
    private boolean mUseOnlyWithoutNumber;

    public interface ConnectivityStatusChangeCallback {
        void onConnectivityStatusChanged(StackAndRcsState currentStackAndRcsState);
    }

    /**
     * 
     * @param logtag The logTag of the activity using
     * @param context Calling activity {@link Context}
     * @param useOnlyWithoutNumber True to skip the landline check of the user number
     * @param connectivityStatusChangeCallback {@link ConnectivityStatusChangeCallback}
     */
    public RCSConnectionStateHelper(String logtag, Context context, boolean useOnlyWithoutNumber,
            ConnectivityStatusChangeCallback connectivityStatusChangeCallback) {
        LOGTAG = logtag;
        mContext = context;
        mConnectivityStatusChangeCallback = connectivityStatusChangeCallback;

        // The initial state carries only the current network type, with no connection state or
        // capabilities yet.
        mStackAndRcsState = new StackAndRcsState(null, null, ConnectionUtils.checkConnectionState(mContext));

        mCapsCheckForcedRefresh = false;

        mUseOnlyWithoutNumber = useOnlyWithoutNumber;

        // Built here but only registered in onResume; the one-argument callback forwards to the
        // two-argument one, and both call checkState with initialization true.
        mPhoneStateListener = new PhoneStateListener() {
            public void onDataConnectionStateChanged(int state) {
                onDataConnectionStateChanged(state, -1);
            }

            public void onDataConnectionStateChanged(int state, int networkType) {
                // Connectivity is read fresh from Utility rather than taken from the state
                // argument.
                final boolean connectionState = Utility.getInternetConnectionState(mContext);
                Logger.d(LOGTAG, "Data connection state changed: connected = " + connectionState);
                checkState(connectionState, mSessionState, true);
            }
        };
    }

    public void onCreate() {
        // Registered for CONNECTIVITY_ACTION in onResume and removed in onPause.
        mConnectivityChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final boolean connectionState = Utility.getInternetConnectionState(context);
                Logger.d(LOGTAG, "Connectivity change: connected = " + connectionState);
                checkState(connectionState, mSessionState, true);
            }
        };

        mEventRegistrationCallback = new SessionAPI.EventRegistrationCallback() {
            @Override
            public void onEventRegistration(final Session.SessionState state,
                    final Session.SessionRegistrationError error, final int reasonCause, final int sipStatusCode) {
                // Registration events are handed to CallbackManager.runCallback, and checkState
                // runs from that runnable.
                CallbackManager.runCallback(new Runnable() {

                    @Override
                    public void run() {
                        Logger.d(LOGTAG, "Session state changed to " + state.name()
                                + " sipStatusCode: " + sipStatusCode + " reasonCause: "
                                + reasonCause + (error != null ? " error: " + error.name() : ""));
                        // mConnected is passed unchanged and initialization is false, so only a
                        // session change counts, and a repeated REGISTERED may count as a
                        // reconnection.
                        checkState(mConnected, getSessionState(state), false);
                    }
                });
            }
        };

        // Baseline values that later checkState calls compare against.
        mConnected = Utility.getInternetConnectionState(mContext);
        mSessionState = getSessionState();
        if (mStackAndRcsState == null) {
            mStackAndRcsState = new StackAndRcsState(null, null,
                    ConnectionUtils.checkConnectionState(mContext));
        } else {
            // Keeps the last result but refreshes the network type, so checkState measures network
            // changes against the current network.
            mStackAndRcsState = new StackAndRcsState(mStackAndRcsState.mConnectionState,
                    mStackAndRcsState.mCaps, ConnectionUtils.checkConnectionState(mContext));
        }
    }

    /**
     * Adopts the service's cached state for the number only while no connection state has been
     * settled, so an existing result is not replaced.
     */
    public synchronized void onServiceConnected(RCSService service) {
        if (service == null)
            return;

        if (!TextUtils.isEmpty(mUserE164Number) && mStackAndRcsState.mConnectionState == null) {
            mStackAndRcsState = service.getStackAndRcsState(mUserE164Number);
        }
    }

    /**
     * Set the userNumber that has to be tested.
     * 
     * @param userNumber Number that has to be checked
     * @param userCountryIso user iso country
     * @param service A reference to RCSService can be NULL if it's not available
     * @param startCheck Start the check of the number
     */
    protected synchronized void setUserNumber(String userNumber, String userCountryIso,
            RCSService service, boolean startCheck) {
        // Same as the five-argument form with forceRefresh false.
        setUserNumber(userNumber, userCountryIso, service, startCheck, false);
    }

    /**
     * Set the userNumber that has to be tested.
     * 
     * @param userNumber Number that has to be checked
     * @param userCountryIso user iso country
     * @param service A reference to RCSService can be NULL if it's not available
     * @param startCheck Start the check of the number
     * @param forceRefresh Force the caps check with the server.
     */
    protected synchronized void setUserNumber(String userNumber, String userCountryIso,
            RCSService service, boolean startCheck, boolean forceRefresh) {
        mUserNumber = userNumber;
        mUserCountryIso = userCountryIso;
        // Formatted once here and cached; an empty number yields null, which later makes
        // checkCallplusCapabilities skip the server query.
        mUserE164Number = TextUtils.isEmpty(mUserNumber) ? null : PhoneNumberUtilsWrapper.formatNumberToE164(
                mContext, mUserNumber, mUserCountryIso, true);

        // Without a service the call is treated as outgoing and the current state is kept.
        if (service != null) {
            mIsIncomingCall = service.isIncomingCall();
            if (!TextUtils.isEmpty(mUserE164Number)) {
                mStackAndRcsState = service.getStackAndRcsState(mUserE164Number);
            }
        } else {
            mIsIncomingCall = false;
        }

        if (startCheck) {
            // Goes through manualUpdateStatus, which also clears mPreventLoop so a number blocked
            // by an earlier 403 is queried again.
            manualUpdateStatus(forceRefresh);
        }
    }

    /**
     * Registers the connectivity monitoring receiver, phone state listener and stack connection
     * monitoring listener.
     */
    public void onResume() {
        // Stack subscriptions are made only once stack setup has completed; onPause applies the
        // same test before unsubscribing.
        if (StackUtils.isStackSetupCompleted()) {
            COMLibApp.comLibInstance().apis().session()
                    .subscribeRegistrationEvent(mEventRegistrationCallback);
        }
        mContext.registerReceiver(mConnectivityChangeReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        // checkState is given this same value, so on resume the connected flag never counts as
        // changed; only a network-type or session-state change triggers an update.
        mConnected = Utility.getInternetConnectionState(mContext);

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        checkState(mConnected, getSessionState(), true);
        // Cleared after the check, so the check run here still honours a 403 seen before the
        // pause.
        mPreventLoop = false;
        
        if (StackUtils.isStackSetupCompleted()) {
            COMLibApp.comLibInstance().apis().capability().subscribeCapabilitiesUpdatedEvent(this);
        }
    }

    /**
     * De-registers the connectivity monitoring receiver, phone state listener and stack connection
     * monitoring listener.
     */
    public void onPause() {
        // Must follow onResume; unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered.
        mContext.unregisterReceiver(mConnectivityChangeReceiver);

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops every callback for this listener.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (StackUtils.isStackSetupCompleted()) {
            COMLibApp.comLibInstance().apis().session()
                    .unsubscribeRegistrationEvent(mEventRegistrationCallback);
            COMLibApp.comLibInstance().apis().capability()
                    .unsubscribeCapabilitiesUpdatedEvent(this);
        }
    }

    protected synchronized void checkState(boolean isConnected, SessionState state,
            boolean initialization) {
        // Stays null when nothing changed, in which case no update runs.
        UpdateCause updateCause = null;
        Logger.d(LOGTAG, "Check state: saved " + mSessionState + " new " + state
                + " initialization " + initialization);
        // Update connected state
        if (mConnected != isConnected) {
            mConnected = isConnected;
            updateCause = UpdateCause.CONNECTED_STATE_CHANGED;
        }

        // Fresh network type, compared against the one stored in the last result.
        ConnectionUtils.NetworkConnectedType networkConnectionState = ConnectionUtils.checkConnectionState(mContext);
        Logger.d(LOGTAG, "Check networkConnectionState. networkConnectionState:" + networkConnectionState
                + " stack state:" + mStackAndRcsState);

        // Update network type
        if (((networkConnectionState != null) && (mStackAndRcsState == null || mStackAndRcsState.mNetworkConnectedType == null))
                || (mStackAndRcsState != null && mStackAndRcsState.mNetworkConnectedType != networkConnectionState)) {
            if (updateCause == null) {
                updateCause = UpdateCause.NETWORK_STATE_CHANGED;
            }
        }

        // Update session state
        if (state != mSessionState) {
            // Stored before updateStatus runs, because updateStatus switches on mSessionState.
            mSessionState = state;
            if (updateCause == null) {
                updateCause = UpdateCause.SESSION_STATE_CHANGED;
            }
        } else if (!initialization && state == SessionState.REGISTERED) {
            // A REGISTERED event repeated outside initialization is taken as a reconnection, but
            // only when mCapsCheckOnReconnection is set and no other cause was found.
            Logger.d(LOGTAG, "Check state: REGISTERED received two times?");
            if (updateCause == null && mCapsCheckOnReconnection) {
                updateCause = UpdateCause.RECONNECTION;
            }
        }

        if (updateCause != null) {
            updateStatus(updateCause);
        }
    }

    protected synchronized void manualUpdateStatus() {
        manualUpdateStatus(false);
    }

    protected synchronized void manualUpdateStatus(boolean forceRefresh) {
        // Clears the 403 guard so a manual request always queries capabilities again.
        mPreventLoop = false;
        updateStatus(forceRefresh ? UpdateCause.MANUAL_UPDATE_AND_FORCE : UpdateCause.MANUAL_UPDATE);
    }

    /**
     * Check if connection is lost, stack is offline or if the user has capabilities. Sets the
     * values to mStackAndRcsState as well.
     * 
     * @param updateCause the cause which triggered the update
     */
    protected synchronized void updateStatus(UpdateCause updateCause) {
        // The number is tested before connectivity: an empty or landline number gives LANDLINE
        // whatever the network or session state.
        if (!mUseOnlyWithoutNumber
                && PhoneNumberUtilsWrapper.isEmptyOrLandline(mContext, mUserNumber, mUserCountryIso,
                        mIsIncomingCall)) {
            Logger.d(LOGTAG, "updateStatus! LANDLINE because of number = " + mUserNumber);
            setConnectionState(ConnectionState.LANDLINE, null, null);
        } else {
            if (!mConnected) {
                setConnectionState(ConnectionState.DATA_OFFLINE, null, null);
            } else {

                ConnectionUtils.NetworkConnectedType networkConnectedType = ConnectionUtils.checkConnectionState(mContext);
                Logger.d(LOGTAG, "updateStatus! Sessionstate: " + mSessionState + " network: "
                        + networkConnectedType + ", user: " + mUserNumber);

                // Only REGISTERED goes on to a capability check; REGISTERING, PENDING and IDLE all
                // give STACK_OFFLINE.
                switch (mSessionState) {
                case REGISTERED:
                    // After a 403 for this number, report SMS_ONLY instead of sending the same
                    // capability request again.
                    if (mPreventLoop) {
                        setConnectionState(ConnectionState.SMS_ONLY, null, networkConnectedType);
                        return;
                    }

                    // A network change while registered keeps the connection state and
                    // capabilities, stamps the new network type and reports it directly, without a
                    // new query and without setConnectionState's duplicate check.
                    if (mStackAndRcsState != null
                            && UpdateCause.NETWORK_STATE_CHANGED == updateCause) {
                        mStackAndRcsState = new StackAndRcsState(mStackAndRcsState.mConnectionState,
                                mStackAndRcsState.mCaps, networkConnectedType);
                        mConnectivityStatusChangeCallback
                                .onConnectivityStatusChanged(mStackAndRcsState);
                        return;
                    }

                    // A forced check happens only for MANUAL_UPDATE_AND_FORCE; otherwise the
                    // mCapsCheckForcedRefresh default applies.
                    if (updateCause == UpdateCause.MANUAL_UPDATE_AND_FORCE) {
                        checkCallplusCapabilities(true);
                    } else {
                        checkCallplusCapabilities();
                    }
                    // The state left by checkCallplusCapabilities is reported at once, then stored
                    // again without capabilities and with the fresh network type;
                    // setConnectionState reports it a second time only if that differs.
                    if (mUseOnlyWithoutNumber && updateCause != null) {
                        mConnectivityStatusChangeCallback
                                .onConnectivityStatusChanged(mStackAndRcsState);
                        setConnectionState(mStackAndRcsState.mConnectionState, null,
                                networkConnectedType);
                    }
                    break;
                default:
                    setConnectionState(ConnectionState.STACK_OFFLINE, null, networkConnectedType);
                    break;
                }
            }
        }
    }

    protected void checkCallplusCapabilities() {
        checkCallplusCapabilities(mCapsCheckForcedRefresh);
    }

    protected void checkCallplusCapabilities(boolean forceCheck) {
        // With no number the state keeps its connection state, drops capabilities and refreshes
        // the network type without notifying the callback.
        if (TextUtils.isEmpty(mUserE164Number)) {
            mStackAndRcsState = new StackAndRcsState(mStackAndRcsState.mConnectionState, null,
                    ConnectionUtils.checkConnectionState(mContext));
        } else {
            // The query reports back through onCapResult, since this helper is passed as the
            // callback.
            new CheckCallPlusCaps(mContext, this, mUserNumber, mUserCountryIso, forceCheck);
        }
    }

    /**
     * Connectivity and session state are re-read when the answer arrives because they may have
     * changed since the query started; the order is landline, data offline, registered with or
     * without capabilities, then stack offline.
     */
    @Override
    public void onCapResult(CapabilitiesUtils.CapabilitiesResult result, boolean isLandline, String e164User,
            CheckCallPlusCaps.Error error) {
        Logger.d(LOGTAG, "onCapResult for user " + e164User + ": " + result
                + (error == null ? ", no error" : ", error = " + error.name()));

        if (isLandline) {
            setConnectionState(ConnectionState.LANDLINE, null,
                    ConnectionUtils.checkConnectionState(mContext));
        } else if (!mConnected) {
            setConnectionState(ConnectionState.DATA_OFFLINE, null,
                    ConnectionUtils.checkConnectionState(mContext));
        } else if (mSessionState == SessionState.REGISTERED) {
            if (result == null) {
                setConnectionState(ConnectionState.SMS_ONLY, null,
                        ConnectionUtils.checkConnectionState(mContext));
            } else {
                setConnectionState(ConnectionState.RCS_ONLINE, result,
                        ConnectionUtils.checkConnectionState(mContext));
            }
        } else {
            setConnectionState(ConnectionState.STACK_OFFLINE, null,
                    ConnectionUtils.checkConnectionState(mContext));
        }
    }

    /**
     * Builds a new state and notifies only when it differs by equals; for example, two SMS_ONLY
     * results on the same network type produce a single callback.
     */
    protected synchronized void setConnectionState(ConnectionState connectionState,
            CapabilitiesUtils.CapabilitiesResult result, ConnectionUtils.NetworkConnectedType networkConnectedType) {
        Logger.d(LOGTAG, "setConnectionState: " + connectionState + "mCaps = " + result);
        StackAndRcsState newState = new StackAndRcsState(connectionState, result,
                networkConnectedType);

        if (!newState.equals(mStackAndRcsState)) {
            mStackAndRcsState = newState;
            mConnectivityStatusChangeCallback.onConnectivityStatusChanged(mStackAndRcsState);
        }
    }

    public synchronized StackAndRcsState getCurrentStackAndRcsState() {
        return mStackAndRcsState;
    }

    @Override
    public void onEventCapabilitiesUpdated(Capabilities capabilities) {
        // Read once so a concurrent setUserNumber cannot change the number partway through the
        // match.
        final String userE164Number = mUserE164Number;
        if (!TextUtils.isEmpty(userE164Number)) {
            URI uri = capabilities.getUri();
            Logger.v(LOGTAG, "Received capabilities for user " + uri + ", registered user " + mUserE164Number);
            
            if (uri != null) {
                final String user = uri.getUsername();
                // Events arrive for any user; the URI username is formatted to E.164 and compared,
                // so only events for the current number are handled.
                if (!TextUtils.isEmpty(user)
                        && userE164Number.equals(PhoneNumberUtilsWrapper.formatNumberToE164(
                                mContext, user, null, mIsIncomingCall))) {
                    // A 403 only sets the guard and reports nothing; any other status is checked
                    // and delivered to onCapResult.
                    if (capabilities.getStatus() == UserAgentDefines.UAStatusCode.UA_SC_FORBIDDEN) {
                        Logger.d(LOGTAG, "Warning: 403 Forbidden detected while checking caps for "
                                + mUserE164Number);
                        mPreventLoop = true;
                    } else {
                        CheckCallPlusCaps.checkCapsAndTriggerCallback(mContext, capabilities,
                                userE164Number, false, mIsIncomingCall, this, null);
                    }
                }
            }
        } else {
            Logger.v(LOGTAG, "Received capabilities but no number is registered");
        }
    }

    /**
     * Only while RCS_ONLINE, asks the stack for the given user's capabilities and blocks for up to
     * two seconds; otherwise it returns the current state at once.
     */
    public synchronized StackAndRcsState getUserCachedCaps(String e164User) {
        StackAndRcsState result = null;
        if (mStackAndRcsState.mConnectionState == ConnectionState.RCS_ONLINE) {
            final Object myLock = new Object();
            final LinkedList<StackAndRcsState> list = new LinkedList<StackAndRcsState>();
            // Because myLock is held from the request until wait releases it, a callback on
            // another thread cannot add and notify before this thread is waiting, so the
            // notification is not lost.
            synchronized (myLock) {
                COMLibApp.comLibInstance()
                        .apis()
                        .capability()
                        .retrieveCapabilities(
                                new CapabilityAPI.CapabilitiesCallback() {
                                    @Override
                                    public void onCapabilities(Capabilities capabilities) {
                                        synchronized (myLock) {
                                            // The result keeps the current connection state but
                                            // takes its capabilities from checkFeatures and a
                                            // fresh network type.
                                            list.add(new StackAndRcsState(mStackAndRcsState.mConnectionState,
                                                    CapabilitiesUtils.checkFeatures(mContext,
                                                            capabilities, mIsIncomingCall),
                                                    ConnectionUtils.checkConnectionState(mContext)));
                                            myLock.notify();
                                        }
                                    }
                                },
                                COMLibApp.uri().builder(PhoneNumberUtilsWrapper.stripNumber(e164User))
                                        .build());
                try {
                    // Wait up to two seconds for the capabilities callback
                    myLock.wait(2 * 1000);
                } catch (InterruptedException e) {
                    // NO OP
                }
            }
            // With no answer within 2000 ms, or after an interrupt, the list is empty and the
            // current state is returned instead.
            result = list.isEmpty() ? mStackAndRcsState : list.getFirst();
            Logger.d(LOGTAG, "getting user cached caps ("
                    + (list.isEmpty() ? "retreive timed out" : "retreived") + "): " + result);
        } else {
            result = mStackAndRcsState;
            Logger.d(LOGTAG, "getting user cached caps (stacknotconnected): " + result);
        }
        return result;
    }

    public synchronized void setCapsCheckOnReconnection(boolean capsCheckOnReconnection) {
        this.mCapsCheckOnReconnection = capsCheckOnReconnection;
    }

    public synchronized void setCapsCheckForcedRefresh(boolean capsCheckForcedRefresh) {
        this.mCapsCheckForcedRefresh = capsCheckForcedRefresh;
    }

    /**
     * E.164 form from the last setUserNumber, or null if that number was empty.
     */
    public String getLastE164UserNumber() {
        return mUserE164Number;
    }

    /**
     * Returns IDLE whatever the argument until stack setup has completed; otherwise, for example,
     * REG_STATE_REGISTERING maps to REGISTERING and any unlisted value to IDLE.
     */
    public static SessionState getSessionState(Session.SessionState state) {
        SessionState sessionState;
        if (StackUtils.isStackSetupCompleted()) {
            switch (state) {
            case REG_STATE_REGISTERED:
                sessionState = SessionState.REGISTERED;
                break;
            case REG_STATE_REGISTERING:
                sessionState = SessionState.REGISTERING;
                break;
            case REG_STATE_PENDING:
                sessionState = SessionState.PENDING;
                break;
            default:
                sessionState = SessionState.IDLE;
                break;
            }
        } else {
            sessionState = SessionState.IDLE;
        }
        return sessionState;
    }

    /**
     * Reads the live session state from the stack, or IDLE before setup has completed.
     */
    public static SessionState getSessionState() {
        SessionState sessionState;
        if (StackUtils.isStackSetupCompleted()) {
            sessionState = getSessionState(COMLibApp.comLibInstance().apis().session()
                    .getSessionState());
        } else {
            sessionState = SessionState.IDLE;
        }
        return sessionState;
    }

    /**
     * Maps each simplified state back to the stack's enum, with IDLE becoming REG_STATE_IDLE;
     * unlike getSessionState it does not depend on stack setup.
     */
    public static Session.SessionState getWitSessionState(SessionState state) {
        Session.SessionState sessionState;
        switch (state) {
        case PENDING:
            sessionState = Session.SessionState.REG_STATE_PENDING;
            break;
        case REGISTERED:
            sessionState = Session.SessionState.REG_STATE_REGISTERED;
            break;
        case REGISTERING:
            sessionState = Session.SessionState.REG_STATE_REGISTERING;
            break;
        default:
            sessionState = Session.SessionState.REG_STATE_IDLE;
            break;
        }
        return sessionState;
    }
}
