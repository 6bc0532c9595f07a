/*
 * Tracks phone calls while the app is not the default dialer. A PhoneStatusHandler registered with
 * TelephonyManager reports call events through the OnPhoneStatusListener callbacks, and outgoing
 * calls also arrive as ACTION_NEW_OUTGOING_CALL start intents. A call start sends an event
 * broadcast and may promote the service to the foreground with a notification; for outgoing calls
 * it also starts a self-rescheduling poll that reads the call state until it sees the line idle. A
 * call end sends an end broadcast, checking long single outgoing calls for being unanswered, then
 * demotes and stops the service. The last outgoing number, its start time and the multiple-calls
 * flag are shared between these paths and cleared when a call ends.
 */
package com.ixvoza.callplus.phone.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.notifications.CallPlusNotifications;
import com.ixvoza.callplus.notifications.NotificationsHelper;
import com.ixvoza.callplus.phone.OnPhoneStatusListener;
import com.ixvoza.callplus.phone.PhoneStatusHandler;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.phone.PhoneStatusUtils;

public class PhoneStatusService extends Service implements OnPhoneStatusListener {

    private static final String LOGTAG = PhoneStatusService.class.getName();

    /**
     * Intent extra keys, prefixed with the class name so they stay distinct from other extras;
     * handleIntent reads only EXTRA_CALL_USER.
     */
    public static final String
            EXTRA_CALL_STATUS = PhoneStatusService.class.getName() + ".EXTRA_CALL_STATUS",
            EXTRA_CALL_USER = PhoneStatusService.class.getName() + ".EXTRA_CALL_USER",
            EXTRA_CALL_INCOMING = PhoneStatusService.class.getName() + ".EXTRA_CALL_INCOMING";
    /**
     * Plain action strings compared against the start intent's action in handleIntent.
     */
    public static final String     ACTION_NEW_OUTGOING_CALL = "ACTION_NEW_OUTGOING_CALL",
            ACTION_PHONE_STATE_CHANGED = "ACTION_PHONE_STATE_CHANGED",
            ACTION_RESTORE_STATUS = "ACTION_RESTORE_STATUS";
    /**
     * Poll delays in milliseconds: SLOW_CHECK while a call is ringing or off-hook, FAST_CHECK for
     * a quick recheck after the line first reads idle; SLOW_CHECK is also the gap below which an
     * idle reading ends the call.
     */
    private static final long SLOW_CHECK = 2500L,
            FAST_CHECK = 500L;
    // Milliseconds an outgoing call must last before it is checked for being unanswered
    public static final long UNANSWERED_THRESHOLD = 5000L;


    /**
     * Created and registered in onCreate, unregistered in onDestroy; it calls back into this
     * service as its OnPhoneStatusListener.
     */
    private PhoneStatusHandler mPhoneStatusHandler;

    /**
     * Contains the last used phone number for an outgoing call.
     */
    private String mLastOutgoingCall;

    /**
     * Contains the time of a new outgoing call.
     * It is useful to compare this value with ending call time to check if it was unanswered or not.
     */
    private long mLastOutgoingCallStarted;

    /**
     * Is this service running in the foreground right now?
     */
    private boolean mIsForeground;

    /**
     * Set when a new outgoing call has a different number from the one still recorded; while set,
     * onOutgoingCallEnded skips the unanswered check.
     */
    private boolean
            mMultipleOutgoingCalls;

    /**
     * Set in onDestroy so a poll still queued for this instance does nothing.
     */
    private boolean mDestroyed;


    @Override
    public void onCreate() {
        super.onCreate();
        // Starts with no foreground state and no notification, matching mIsForeground = false
        // below.
        stopForeground(true);
        mIsForeground = false;
        mMultipleOutgoingCalls = false;

        // Start handling phone status
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mPhoneStatusHandler = new PhoneStatusHandler(this, this);
        // Registers for call state and data connection state changes; the handler turns them into
        // the listener callbacks below.
        telephony.listen(mPhoneStatusHandler, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    /**
     * Does nothing when this app is the default dialer or the RCS session is not REGISTERED.
     * Otherwise it calls startForeground at once with a notification whose landline flag is null.
     * It then works out whether the number is empty or a landline on a background callback, and
     * reposts the notification under the same id on the UI thread.
     */
    private void promoteToForegroundService(final String user, final boolean incoming) {
        if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
            Logger.d(LOGTAG, "Not promoting to foreground service because we are the default phone app");
        } else {
            if (RCSConnectionStateHelper.getSessionState() != RCSConnectionStateHelper.SessionState.REGISTERED) {
                Logger.d(LOGTAG, "Not promoting to foreground service because not phone app and RCS service is not enabled");
            } else {
                // First turn it to foreground synchronously, then update the notification
                // in the background once the landline check is done.
                final Notification notification = CallPlusNotifications.createForegroundServiceNotification(getApplicationContext(),
                        user, null, false, false);
                startForeground(65546, notification);
                mIsForeground = true;

                CallbackManager.runCallback(new Runnable() {
                    @Override
                    public void run() {
                        // The service may have been demoted before this callback ran; in that case
                        // the landline lookup is skipped.
                        if (!mIsForeground) {
                            return;
                        }
                        final boolean isFixedOrLandline = PhoneNumberUtilsWrapper.isEmptyOrLandline(getApplicationContext(),
                                user, incoming);
                        CallbackManager.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread so a demotion during the lookup
                                // does not bring the notification back.
                                if (mIsForeground) {
                                    Notification notification = CallPlusNotifications.createForegroundServiceNotification(getApplicationContext(),
                                            user, isFixedOrLandline, false, false);
                                    if (mIsForeground) {
                                        NotificationsHelper.showNotification(getApplicationContext(), 65546, notification);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Removes the foreground notification; clearing mIsForeground also stops any pending
     * notification update from promoteToForegroundService.
     */
    private void demoteToStandardService() {
        stopForeground(true);
        mIsForeground = false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Gives clients bound in the same process a direct reference to the running service.
     */
    public class LocalBinder extends Binder {

        public PhoneStatusService getService() {
            return PhoneStatusService.this;
        }
    }



    /**
     * Only ACTION_NEW_OUTGOING_CALL does any work; a null intent, such as the one a sticky restart
     * delivers, is ignored.
     */
    public void handleIntent(Intent intent, int startId) {
        if (intent != null) {
            if (ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                final String newOutgoingCall = intent.getStringExtra(PhoneStatusService.EXTRA_CALL_USER);

                // Check if the new outgoing call is the same as the previous one
                if (!TextUtils.isEmpty(mLastOutgoingCall) && !mLastOutgoingCall.equals(newOutgoingCall)) {
                    mMultipleOutgoingCalls = true;
                }

                mLastOutgoingCall = newOutgoingCall;
                // elapsedRealtime is monotonic and ignores wall-clock changes, so the later
                // subtraction against UNANSWERED_THRESHOLD stays valid.
                mLastOutgoingCallStarted = SystemClock.elapsedRealtime();

                // Send out-going-call start to phone status handler
                mPhoneStatusHandler.onOutgoingCallStart(mLastOutgoingCall);
                // incoming is false here, so onCallStarted also starts polling.
                onCallStarted(mLastOutgoingCall, false);

            } else if (ACTION_RESTORE_STATUS.equals(intent.getAction())) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent, startId);
        // START_STICKY asks the system to recreate the service if it is killed; the restart
        // arrives with a null intent.
        return START_STICKY;
    }


    /**
     * Shared start path for both directions: it broadcasts the start event, goes to the foreground
     * once per call, and polls outgoing calls only.
     */
    public void onCallStarted(final String user, final boolean incoming) {
        if (TelephonyUtils.isNetworkAllowed(this)) {
            if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
                // No actions
                return;
            }
            // Notify the call start immediately, before promoting to foreground
            PhoneStatusUtils.sendPhoneBroadcast(this, incoming ? "EVENT_INCOMING_CALL_START" : "EVENT_OUTGOING_CALL_START", user);

            // Skips promotion when already in the foreground, so a second call does not call
            // startForeground again.
            if (!mIsForeground) {
                promoteToForegroundService(user, incoming);
            }

            // Start polling only if it is an outgoing call!
            if (!incoming) {
                // Incoming calls end through onIncomingCallEnded; outgoing ends are also found by
                // polling.
                startCheck();
            }
        } else {
            Logger.d(LOGTAG, "onCallStarted() skipped: sim is not Vodafone");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // LISTEN_NONE removes every registration made in onCreate for this listener.
        telephony.listen(mPhoneStatusHandler, PhoneStateListener.LISTEN_NONE);
        mIsForeground = false;
        // Makes runnables already queued on the UI thread return without touching this instance.
        mDestroyed = true;
    }

    // OnPhoneStatusListener implementation
    @Override
    public void onIncomingCallStarted(Context context, String incomingNumber) {
        onCallStarted(incomingNumber, true);
    }

    @Override
    public void onIncomingCallPickedUp(Context context, String incomingNumber) {
        if (TelephonyUtils.isNetworkAllowed(this)) {
            if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
                // No actions
                return;
            }
            Logger.d(LOGTAG, "Incoming call picked up from " + incomingNumber);
            PhoneStatusUtils.sendPhoneBroadcast(context, "EVENT_INCOMING_CALL_PICKED", incomingNumber);
        } else {
            Logger.d(LOGTAG, "onIncomingCallPickedUp() skipped: sim is not Vodafone");
        }
    }

    @Override
    public void onOutgoingCallStarted(Context context) {

    }

    @Override
    public void onIncomingCallEnded(Context context, String incomingNumber) {
        if (TelephonyUtils.isNetworkAllowed(this)) {
            if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
                // No actions
                return;
            }
            Logger.d(LOGTAG, "Incoming call ended from " + incomingNumber);

            // Reset used flags
            mLastOutgoingCall = null;
            // Clears outgoing-call state too, so a later outgoing call is not counted as one of
            // several calls.
            mMultipleOutgoingCalls = false;

            PhoneStatusUtils.sendPhoneBroadcast(context, "EVENT_INCOMING_CALL_END", incomingNumber);
            demoteToStandardService();
            // Ends the started service once the call is over; the next call starts it again
            // through an intent or the handler.
            stopSelf();
        } else {
            Logger.d(LOGTAG, "onIncomingCallEnded() skipped: sim is not Vodafone");
        }
    }


    @Override
    public void onOutgoingCallEnded(Context context) {
        if (TelephonyUtils.isNetworkAllowed(this)) {
            if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this) == false) {
                Logger.d(LOGTAG, "Outgoing call ended");
                // Null when no outgoing call is recorded, for example after an earlier end already
                // cleared it. In that case only the demotion and stop below run.
                if (mLastOutgoingCall != null) {
                    final String outgoingCallNumber = mLastOutgoingCall;

                    final long now = SystemClock.elapsedRealtime();
                    Logger.d(LOGTAG, "now = " + now + ", mLastOutgoingCallStarted = " + mLastOutgoingCallStarted
                            + ", UNANSWERED_THRESHOLD = " + UNANSWERED_THRESHOLD);
                    Logger.d(LOGTAG, "outgoingCallNumber = " + outgoingCallNumber + ", mMultipleOutgoingCalls = " + mMultipleOutgoingCalls);

                    // Example: started at 10000 and ended at 16000 gives 6000 > 5000, so a single
                    // call is checked for being unanswered. Ending at 13000 gives 3000, which
                    // takes the plain end broadcast. The > 0 test excludes a start time that was
                    // never set.
                    if (!mMultipleOutgoingCalls && mLastOutgoingCallStarted > 0
                            && (now - mLastOutgoingCallStarted) > UNANSWERED_THRESHOLD) {
                        PhoneStatusUtils.checkUnansweredAndSendBroadcast(this, outgoingCallNumber);
                    } else {
                        // For multiple or short calls, just broadcast the ended event
                        // without checking for unanswered
                        CallbackManager.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                PhoneStatusUtils.sendPhoneBroadcast(PhoneStatusService.this, "EVENT_OUTGOING_CALL_END", outgoingCallNumber);
                            }
                        }, 1000);
                    }
                    // Reset used flags
                    mLastOutgoingCall = null;
                    mMultipleOutgoingCalls = false;
                }
            }
            // Runs even when this app is the default dialer, so the service never stays in the
            // foreground after a call.
            demoteToStandardService();
            stopSelf();
        } else {
            Logger.d(LOGTAG, "onOutgoingCallEnded() skipped: sim is not Vodafone");
        }
    }


    /**
     * The first poll runs after SLOW_CHECK; each poll then schedules the next one itself.
     */
    public void startCheck() {
        scheduleCheck(SLOW_CHECK);
    }

    private void scheduleCheck(long checkTime) {
        CallbackManager.runOnUi(mActiveCallPollingRunnable, checkTime);
    }


    /**
     * Check current phone status.
     */
    private Runnable mActiveCallPollingRunnable = new Runnable() {
        // Starts at 0, so the first run's gap is the whole uptime and an idle reading then
        // schedules a fast check instead of ending the call.
        private long mLastCheck;
        private TelephonyManager mTelephonyManager;

        @Override
        public void run() {
            if (mDestroyed) {
                return;
            }
            Logger.v(LOGTAG, "Polling active call(s)...");
            if (mTelephonyManager == null) {
                mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            }
            // Two idle readings close together are needed to end a call. Example: the first idle
            // reading comes about 2500 ms after the last check and schedules a 500 ms check; the
            // next one sees a gap of about 500 < 2500 and ends the call.
            long timeSinceLastCheck = SystemClock.elapsedRealtime() - mLastCheck;
            mLastCheck = SystemClock.elapsedRealtime();

            switch(mTelephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (timeSinceLastCheck < SLOW_CHECK) {
                        Logger.d(LOGTAG, "Polling tries to end a call");
                        // Ends the call through the same path the phone-state callbacks use; no
                        // further check is scheduled.
                        onOutgoingCallEnded(getApplicationContext());
                        break;
                    } else {
                        // No call active right now, schedule a check soon (in case we missed it on the phone state
                        // change)
                        Logger.d(LOGTAG, "Polling schedules a fast check");
                        scheduleCheck(FAST_CHECK);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.d(LOGTAG, "Polling schedules a slow check");
                    // The call is still active, so polling continues at the slow rate.
                    scheduleCheck(SLOW_CHECK);
                    break;
                default:
                    // No reschedule happens here, so polling stops.
                    Logger.d(LOGTAG, "Polling found an invalid state");
                    break;
            }
        }
    };

}
