package com.ixvoza.callplus.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.cb.ICheckIfVodafoneCallback;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CapabilityAPI;
import com.dortatra.wcl.api.SIMManagerDefinitions;

/**
 * Class that manages client capabilities check and store the results.
 */
public class CheckCallPlusCaps {

  private static final String LOGTAG = CheckCallPlusCaps.class.getName();

  /**
   * The timeout is in milliseconds, here 35 seconds.
   */
  private static final long TIMEOUT = 35000;
  private static final boolean DEFAULT_FORCE_REFRESH = false;

  private final String mE164User;
  private final boolean mIsIncoming;
  private final Context mContext;
  private final boolean mForceRefresh;

  /**
   * Not final because abortCheck clears it. Once returnResult has delivered a result, later
   * results for the same check reach a null callback and are dropped.
   */
  private CheckCallPlusCapCallback mCallback;

  /**
   * interface to get notifications once verification is complete
   */
  public interface CheckCallPlusCapCallback {

    void onCapResult(CapabilitiesUtils.CapabilitiesResult aCapResult, boolean aIsLandline, String aUser, Error error);
  }

  /**
   * Error codes
   */
  public static enum Error {
    /** Invalid user */
    INVALID_USER,
    /** Check aborted because service not ready (registration or SIM provisioning) */
    SERVICE_UNAVAILABLE,
    /** Request aborted because forbidden user */
    FORBIDDEN_USER,
    /** Request timed out */
    TIMEOUT,

  }

  // =========================================================================================
  // class implementation
  // =========================================================================================

  /**
   * call check for capabilities will not cause a refresh of the server data
   */
  public CheckCallPlusCaps(Context aContext, CheckCallPlusCapCallback aCallback, String aUser, String aCountry, boolean isIncomingCall) {
    this(aContext, aCallback, aUser, aCountry, DEFAULT_FORCE_REFRESH, isIncomingCall);
  }

  /**
   * Request capabilities for the specified user
   *
   * @param aContext the context
   * @param aCallback callback object
   * @param aUser the user ID
   * @param aForceRefresh true to force refresh contact capabilities
   */
  public CheckCallPlusCaps(Context aContext, CheckCallPlusCapCallback aCallback, String aUser, String aCountry, boolean aForceRefresh, boolean isIncomingCall) {
    // The check starts inside the constructor. For invalid users, landlines, or an unready service
    // on the main thread, the callback fires before the constructor returns.
    mContext = aContext;
    mCallback = aCallback;

    // An empty user throws instead of reporting INVALID_USER.
    if (TextUtils.isEmpty(aUser)) {
      throw new IllegalArgumentException("User is empty");
    }

    // This is computed before checkUser, so every result reports the formatted number rather than
    // aUser.
    mE164User = PhoneNumberUtilsWrapper.formatNumberToE164(mContext, aUser, aCountry, isIncomingCall);
    mForceRefresh = aForceRefresh;
    mIsIncoming = isIncomingCall;

    checkUser(aUser, aCountry, isIncomingCall);
  }

  /**
   * Validates the user and starts the capabilities fetch on the main thread
   */
  private void checkUser(final String aUser, final String aCountry, final boolean isIncoming) {
    // The raw string must be longer than 6 characters. For example, "123456" is rejected and
    // "1234567" passes.
    if (TextUtils.isEmpty(aUser) || aUser.length() <= 6) {
      Logger.d(LOGTAG, aUser + " is not a valid user. Aborting check.");
      returnResult(null, false, Error.INVALID_USER);
      return;
    }

    // First check if landline
    final boolean isLandline = PhoneNumberUtilsWrapper.isEmptyOrLandline(mContext, aUser, aCountry, isIncoming);
    if (isLandline) {
      Logger.d(LOGTAG, "User " + aUser + " is a LANDLINE number. Aborting capability check");
      // A landline result has no capabilities and no error; only aIsLandline is true.
      returnResult(null, isLandline, null);
      return;
    }

    // Everything below runs on the main looper. Calls from other threads repost themselves, so the
    // length and landline checks run again there. The CountDownTimer below also gets the main
    // looper for its callbacks.
    if (Looper.getMainLooper() != Looper.myLooper()) {
      CallbackManager.runOnUi(new Runnable() {
        @Override
        public void run() {
          checkUser(aUser, aCountry, isIncoming);
        }
      });
      return;
    }

    // Stack status check
    if (!StackUtils.isStackSetupCompleted()) {
      Logger.d(LOGTAG, "Capability check for user " + aUser + " aborted. Stack setup is not yet completed");
      returnResult(null, isLandline, Error.SERVICE_UNAVAILABLE);
      return;
    }

    // Make sure the SIM is enabled and the session is registered
    SIMManagerDefinitions.State serviceState = COMLibApp.comLibInstance().apis().simManager().getState();

    // Both conditions are needed: the SIM enabled and the session registered.
    if (!SIMManagerDefinitions.State.ENABLED.equals(serviceState)
        || !Session.SessionState.REG_STATE_REGISTERED.equals(
            COMLibApp.comLibInstance().apis().session().getSessionState())) {
      Logger.d(LOGTAG, "Capability check for user " + aUser + " aborted. RCS is not up and running: "
          + "ServiceManagerAPI state: " + serviceState.name());
      returnResult(null, isLandline, Error.SERVICE_UNAVAILABLE);
      return;
    }

    // The interval equals the total, so onTick does nothing useful. onFinish reports TIMEOUT after
    // 35 seconds unless the timer is cancelled first.
    final CountDownTimer timeoutTimer = new CountDownTimer(TIMEOUT, TIMEOUT) { // non countdown, just using a C.D.T
      // to run a timeout
      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        returnResult(null, isLandline, Error.TIMEOUT);
        abortCheck();
      }
    };
    timeoutTimer.start();

    try {
      Logger.d(LOGTAG, "Starting check of capabilities for user " + mE164User);

      URI uri = COMLibApp.uri().builder(PhoneNumberUtilsWrapper.stripNumber(mE164User)).build();
      CapabilityAPI capApi = COMLibApp.comLibInstance().apis().capability();
      capApi.fetchCapabilitiesWithCallback(new CapabilityAPI.CapabilitiesCallback() {
        @Override
        public void onCapabilities(final Capabilities aCapabilities) {
          // Cancelling first stops a late TIMEOUT from following a real result.
          timeoutTimer.cancel(); // cancel timeout

          // If callback is set, pass the result
          if (mCallback != null) {
            // Null capabilities are reported on this callback's thread. Non-null ones are parsed
            // and reported on a GENERIC pool thread, so onCapResult may run off the main thread.
            if (aCapabilities == null) {
              // Capabilities returned null. Assuming that RCS is not available
              returnResult(null, isLandline, Error.SERVICE_UNAVAILABLE);

            } else {
              CallbackManager.runCallback(new Runnable() {
                @Override
                public void run() {
                  returnResult(aCapabilities, isLandline, null);
                }
              });
            }
          }
        }
      }, uri, mForceRefresh,
          CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_USER_REFRESH);
    } catch (IllegalArgumentException e) {
      // The timer keeps running here. When it fires, returnResult has already cleared the
      // callback, so nothing more is reported.
      Logger.d(LOGTAG, "Could not create URI for user: " + aUser);
      returnResult(null, isLandline, Error.INVALID_USER);
    }
  }

  /**
   * Passes the error, or the features found in aCapabilities, to aReqCallback if it is set
   */
  public static void checkCapsAndTriggerCallback(Context aCtx, Capabilities aCapabilities, String aUser,
      boolean aIsLandline, boolean isIncoming, CheckCallPlusCapCallback aReqCallback, Error aError) {

    if (aReqCallback != null) {
      if (aError != null) {
        Logger.d(LOGTAG, "Returning capabilities result for user " + aUser + ": ERROR " + aError.name());
        // With an error the result is always null. Without one, checkFeatures returns null only
        // for null capabilities.
        aReqCallback.onCapResult(null, aIsLandline, aUser, aError);
      } else {
        CapabilitiesUtils.CapabilitiesResult result = CapabilitiesUtils.checkFeatures(aCtx, aCapabilities, isIncoming);
        Logger.d(LOGTAG, "Returning capabilities result for user " + aUser + ": " + result);
        aReqCallback.onCapResult(result, aIsLandline, aUser, aError);
      }
    }
  }

  /**
   * This only drops the callback. A pending fetch and the timer keep running but report nothing.
   */
  public void abortCheck() {
    mCallback = null;
  }

  /**
   * Abort the capabilities check and pass to the callback if it was set
   */
  private void returnResult(Capabilities aCapabilities, boolean aIsLandline, Error aError) {
    CheckCallPlusCaps.checkCapsAndTriggerCallback(mContext, aCapabilities, mE164User, aIsLandline, mIsIncoming,
        mCallback, aError);
    abortCheck();
  }

  /**
   *
   * OnCheckIfInvited
   *
   */
  public interface OnCheckIfInvited {

    public void onResult(String aUser, boolean aCanBeInvited, boolean aIsInvited);
  }

  /**
   *  Checks if aUser can be invited or has already been invited
   */
  public static void checkIfInvited(Context aContext, final String aUser, final OnCheckIfInvited aListener) {
    // Every failure path reports that aUser can neither be invited nor is invited. A null listener
    // is allowed on every path.
    if (aUser == null) {
      if (aListener != null) {
        aListener.onResult(aUser, false, false);
      }
    } else if (!StackUtils.isStackSetupCompleted()
        || COMLibApp.comLibInstance().apis().simManager().getState() != SIMManagerDefinitions.State.ENABLED) {
      if (aListener != null) {
        aListener.onResult(aUser, false, false);
      }
    } else {
      try {
        final String strippedNumber = PhoneNumberUtilsWrapper.stripNumber(aUser);

        CapabilityAPI capApi = COMLibApp.comLibInstance().apis().capability();
        capApi.fetchCapabilitiesWithCallback(new CapabilityAPI.CapabilitiesCallback() {
          @Override
          public void onCapabilities(Capabilities aCapabilities) {
            // Ask MessagePlus to check if can be invited by checking its capabilities, or if it is already invited
            COMLibImpl.getMPlusCommonApp().getAppAPIInterface().checkIfVodafone(
                strippedNumber,
                aCapabilities,
                new ICheckIfVodafoneCallback() {
                  // Give back the result to calling class AFTER being processed by MessagePlus
                  @Override
                  public void onCheckIfVodafoneResultCallback(String aMsisdn,
                      boolean aCanBeInvited,
                      boolean aAlreadyInvited) {
                    // aUser is reported as passed in, not the stripped aMsisdn.
                    Logger.v(LOGTAG, "onCheckIfVodafoneResultCallback for user[" + aUser
                        + "]: canBeInvited: " + aCanBeInvited
                        + " alreadyInvited:" + aAlreadyInvited);
                    if (aListener != null) {
                      aListener.onResult(aUser, aCanBeInvited, aAlreadyInvited);
                    }
                  }
                });
          }
        }, COMLibApp.uri().builder(strippedNumber).build(), false,
            CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_USER_REFRESH);

      } catch (Throwable t) {
        // Any throwable while building the URI or calling the API gives the same negative result
        // as an unready stack.
        Logger.d(LOGTAG, "Not checking if examplecarrier for user[" + aUser + "]: Error checking " + t.getMessage());
        if (aListener != null) {
          aListener.onResult(aUser, false, false);
        }
      }
    }

  }

}
