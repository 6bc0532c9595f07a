/*
 * Answers per-slot telephony queries using the platform SubscriptionManager. Each
 * subscription-scoped accessor looks up the active subscription in the slot. It returns null,
 * false, idle or unknown when none is active; otherwise it hands the int subscription ID to a
 * method resolved by reflection in the constructor, or to SubscriptionManager for roaming. A
 * subscriptions-changed listener is added and removed together with the base's own SIM monitoring.
 * It asks the base to refresh hardware SIMs whenever the subscription set changes.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

/**
 * A Telephony Manager Wrapper API for the Lollipop MR1
 */
@TargetApi(VERSION_CODES.LOLLIPOP_MR1)
class TelephonyManagerAPI22 extends TelephonyManagerBase {

  //----------------------------------------------------------------------------------------------
  // Reflection
  //----------------------------------------------------------------------------------------------
  final ReflectionMethod<TelephonyManager,String> mGetLine1Number;
  final ReflectionMethod<TelephonyManager,String> mGetSimOperator;
  final ReflectionMethod<TelephonyManager,String> mGetSubscriberId;
  final ReflectionMethod<TelephonyManager,String> mGetNetworkOperator;
  final ReflectionMethod<TelephonyManager,String> mGetSimSerialNumber;
  final ReflectionMethod<TelephonyManager,Integer> mGetSimState;
  final ReflectionMethod<TelephonyManager,Integer> mGetCallState;
  final ReflectionMethod<TelephonyManager,Integer> mGetNetworkType;

  //----------------------------------------------------------------------------------------------
  // Base
  //----------------------------------------------------------------------------------------------
  private final TelephonyManager mTelephonyManager;
  /**
   * Source of the slot-to-subscription lookups, the SIM count, roaming checks and change
   * notifications.
   */
  private final SubscriptionManager mSubscriptionManager;
  /**
   * Created once in the constructor. The same instance must be passed to both add and remove so
   * that unmonitoring detaches it.
   */
  private SubscriptionManager.OnSubscriptionsChangedListener mSubChangedListener;

  public TelephonyManagerAPI22(final Context context,
      final DeviceController deviceController) throws Exception {
    super("TelephonyManagerAPI22", deviceController);
    mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Obtained from the same context as the TelephonyManager, before any reflection is attempted.
    mSubscriptionManager = SubscriptionManager.from(context);
    mSubChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
      @Override
      public void onSubscriptionsChanged() {
        super.onSubscriptionsChanged();
        // Delegates to the base class, so every subscription change re-reads the hardware SIM
        // slots.
        refreshHardSIMs();
      }
    };
    // On this platform level the subscription ID is an int, so every method is resolved with
    // int.class instead of long.class.
    mGetLine1Number =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getLine1NumberForSubscriber",
            String.class, int.class);
    mGetSimOperator =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getSimOperator", String.class,
            int.class);
    mGetSubscriberId =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getSubscriberId", String.class,
            int.class);
    // Resolved under a subscription-specific name because the per-subscription network operator
    // getter is named differently here.
    mGetNetworkOperator =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getNetworkOperatorForSubscription",
            String.class, int.class);
    mGetSimSerialNumber =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getSimSerialNumber", String.class,
            int.class);
    // As with the other methods, an int parameter, but callers pass the slot index, not a
    // subscription ID.
    mGetSimState =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getSimState", int.class,
            int.class);
    mGetCallState =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getCallState", int.class,
            int.class);
    mGetNetworkType =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getNetworkType", int.class,
            int.class);
  }

  //----------------------------------------------------------------------------------------------
  // TelephonyManagerBase Implementation
  //----------------------------------------------------------------------------------------------
  @Override
  public int getCellularCallState(final int slotId) {
    // A null SubscriptionInfo means no active subscription in the slot, so the call state defaults
    // to idle.
    SubscriptionInfo subscriptionInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
    if (subscriptionInfo != null) {
      return mGetCallState.invoke(subscriptionInfo.getSubscriptionId());
    }
    return TelephonyManager.CALL_STATE_IDLE;
  }

  @Override
  public int getCellularNetworkType(final int slotId) {
    // Same lookup as the call state; an empty slot yields NETWORK_TYPE_UNKNOWN.
    SubscriptionInfo subscriptionInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
    if (subscriptionInfo != null) {
      return mGetNetworkType.invoke(subscriptionInfo.getSubscriptionId());
    }
    return TelephonyManager.NETWORK_TYPE_UNKNOWN;
  }

  @Override
  public CellLocation getCellLocation(int slotId) {
    // Not per slot: the slot index is ignored and the default subscription's location is returned.
    return mTelephonyManager.getCellLocation();
  }

  @SuppressLint("NewApi")
  @Override
  public String getDeviceId(int slotId) {
    return mTelephonyManager.getDeviceId(slotId);
  }

  @Override
  public String getLine1Number(final int slotId) {
    final SubscriptionInfo subscriptionInfo =
        mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
    // Returns null when the slot has no active subscription; otherwise the number reported for
    // that subscription.
    return subscriptionInfo == null ? null :
        mGetLine1Number.invoke(subscriptionInfo.getSubscriptionId());
  }

  @Override
  public String getNetworkOperator(final int slotId) {
    final SubscriptionInfo subscriptionInfo =
        mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
    // Uses the network operator of the slot's subscription, unlike getSIMOperator, which reads the
    // operator stored on the SIM.
    return subscriptionInfo == null ? null :
        mGetNetworkOperator.invoke(subscriptionInfo.getSubscriptionId());
  }

  @Override
  public int getPhoneType(int slotId) {
    // The slot index is ignored; all slots report the default phone type.
    return mTelephonyManager.getPhoneType();
  }

  @Override
  public int getSIMCardCount() {
    // Reports the maximum number of subscriptions the device can hold active, not how many SIMs
    // are inserted now.
    return mSubscriptionManager.getActiveSubscriptionInfoCountMax();
  }

  @Override
  public int getSIMCardState(int slotId) {
    // The slot index goes straight to the reflected getSimState, so a slot without a subscription
    // still gets a state.
    return mGetSimState.invoke(slotId);
  }

  @Override
  public String getSIMSerialNumber(final int slotId) {
    final SubscriptionInfo subscriptionInfo =
        mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
    return subscriptionInfo == null ? null :
        mGetSimSerialNumber.invoke(subscriptionInfo.getSubscriptionId());
  }

  @Override
  public String getSIMOperator(final int slotId) {
    final SubscriptionInfo subscriptionInfo =
        mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
    // Null when no active subscription occupies the slot.
    return subscriptionInfo == null ? null : mGetSimOperator.invoke(subscriptionInfo.getSubscriptionId());
  }

  @Override
  public String getSubscriberId(int slotId) {
    final SubscriptionInfo subscriptionInfo =
        mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
    // The subscriber ID is read only for an active subscription; an empty slot gives null.
    return subscriptionInfo == null ? null :
        mGetSubscriberId.invoke(subscriptionInfo.getSubscriptionId());
  }

  @Override
  public boolean isNetworkRoaming(int slotId) {
    final SubscriptionInfo subscriptionInfo =
        mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
    // Roaming is asked of SubscriptionManager rather than of a reflected TelephonyManager method;
    // no active subscription means false.
    return (subscriptionInfo != null) &&
        mSubscriptionManager.isNetworkRoaming(subscriptionInfo.getSubscriptionId());
  }

  @Override
  public boolean isVoiceCapable() {
    // Device-wide capability, independent of any slot.
    return mTelephonyManager.isVoiceCapable();
  }

  /**
   * Per-slot phone-state listeners get no events on this platform level.
   */
  @Override
  public void listen(PhoneStateListener listener, int events, int slotId) {
    // intentionally a no-op
  }

  //---------------------------------------------------------------------------------------------
  // TelephonyManagerBase Implementation
  //---------------------------------------------------------------------------------------------
  @Override
  protected final void monitorSIMCardChanges(Context context) {
    // The base monitoring is started first; then the subscription listener is added so that
    // subscription changes also trigger a refresh.
    super.monitorSIMCardChanges(context);
    mSubscriptionManager.addOnSubscriptionsChangedListener(mSubChangedListener);
  }

  @Override
  protected final void unmonitorSIMCardChanges(Context context) {
    super.unmonitorSIMCardChanges(context);
    // Removes the same listener instance added in monitorSIMCardChanges, after the base monitoring
    // has been stopped.
    mSubscriptionManager.removeOnSubscriptionsChangedListener(mSubChangedListener);
  }
}
