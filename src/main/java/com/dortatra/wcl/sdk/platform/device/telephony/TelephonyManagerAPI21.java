/*
 * Answers per-slot telephony queries on a platform where TelephonyManager's subscription-scoped
 * methods are reached by reflection and take a long subscription ID. The constructor resolves
 * those methods once. Most slot-based accessors then turn the slot index into a subscription ID
 * through the device controller's subscription manager. They treat -1 as "no subscription" and
 * return null, false, idle or unknown in that case; otherwise they invoke the stored method. SIM
 * state is read by slot index directly, and data state is combined across all slots when the
 * optional method was found.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.ISubscriptionManager;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

/**
 * A Telephony Manager Wrapper API for the Lollipop
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
class TelephonyManagerAPI21 extends TelephonyManagerBase {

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
  final ReflectionMethod<TelephonyManager,Integer> mGetPhoneCount;
  final ReflectionMethod<TelephonyManager,Integer> mGetNetworkType;
  final ReflectionMethod<TelephonyManager,Boolean> mIsNetworkRoaming;
  final ReflectionMethod<TelephonyManager,Integer> mOptionalGetDataState;

  //----------------------------------------------------------------------------------------------
  // Base
  //----------------------------------------------------------------------------------------------
  private final TelephonyManager mTelephonyManager;
  /**
   * Kept so every slot accessor can reach the controller's subscription manager, which maps a slot
   * index to a subscription ID.
   */
  private final DeviceController mDeviceController;

  public TelephonyManagerAPI21(final Context context,
      final DeviceController deviceController) throws Exception {
    super("TelephonyManagerAPI21", deviceController);
    // This single system-service instance is the target of every reflected call below and serves
    // the non-reflected calls as well.
    mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    mDeviceController = deviceController;
    // Each required method is resolved here with a long parameter, the subscription ID type on
    // this platform level. If a load throws, construction fails and no wrapper exists.
    mGetLine1Number =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getLine1NumberForSubscriber",
            String.class, long.class);
    mGetSimOperator =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getSimOperator", String.class,
            long.class);
    mGetSubscriberId =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getSubscriberId", String.class,
            long.class);
    mGetNetworkOperator =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getNetworkOperator", String.class,
            long.class);
    mGetSimSerialNumber =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getSimSerialNumber", String.class,
            long.class);
    // Unlike its neighbours, getSimState is resolved with an int parameter because it is called
    // with the slot index rather than a subscription ID.
    mGetSimState =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getSimState", int.class,
            int.class);
    mGetCallState =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getCallState", int.class,
            long.class);
    // getPhoneCount takes no arguments; its result bounds the slot loop in getCellularDataState.
    mGetPhoneCount =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getPhoneCount", int.class);
    mGetNetworkType =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "getNetworkType", int.class,
            long.class);
    mIsNetworkRoaming =
        ReflectionMethod.loadInstanceMethod(mTelephonyManager, "isNetworkRoaming", boolean.class,
            long.class);
    // Loaded as optional: getCellularDataState treats a null field as "method not available" and
    // falls back to the base implementation.
    mOptionalGetDataState =
        ReflectionMethod.loadOptionalInstanceMethod(mTelephonyManager, "getDataState", int.class,
            long.class);
  }

  //----------------------------------------------------------------------------------------------
  // TelephonyManagerBase Implementation
  //----------------------------------------------------------------------------------------------
  @Override
  public int getCellularCallState(int slotId) {
    // A slot without a subscription (-1) reports idle rather than failing the reflected call.
    long subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
    if (subId != -1L) {
      return mGetCallState.invoke(subId);
    }
    return TelephonyManager.CALL_STATE_IDLE;
  }

  @Override
  public final int getCellularDataState() {
    // The field is final, so this branch is chosen once per instance and stays the same for its
    // lifetime.
    if (mOptionalGetDataState == null) {
      // fall back because not available
      return super.getCellularDataState();
    } else {
      // Starts at DATA_DISCONNECTED (0) and keeps the largest state seen. For example, slot 0
      // CONNECTED (2) and slot 1 DISCONNECTED (0) give 2, so any connected slot makes the device
      // report a connection.
      int max = TelephonyManager.DATA_DISCONNECTED;

      int count = getSIMCardCount();
      ISubscriptionManager subscriptionManager = mDeviceController.getSubscriptionManager();
      for(int i = 0; i < count; i++) {
        // Slots without a subscription are skipped. If no slot has one, the result stays
        // DATA_DISCONNECTED.
        long subId = subscriptionManager.getSubscriptionId(i);
        if(subId != -1L) {
          int state = mOptionalGetDataState.invoke(subId);
          if(state > max) {
            max = state;
          }
        }
      }

      return max;
    }
  }

  @Override
  public int getCellularNetworkType(int slotId) {
    long subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
    if (subId != -1L) {
      return mGetNetworkType.invoke(subId);
    }
    return TelephonyManager.NETWORK_TYPE_UNKNOWN;
  }

  @Override
  public CellLocation getCellLocation(int slotId) {
    // The slot index is ignored; the location comes from the default TelephonyManager for every
    // slot.
    return mTelephonyManager.getCellLocation();
  }

  @SuppressLint("NewApi")
  @Override
  public String getDeviceId(int slotId) {
    // This is the one device-identity call that passes the slot index straight to the platform.
    return mTelephonyManager.getDeviceId(slotId);
  }

  @Override
  public String getLine1Number(int slotId) {
    final long subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
    // A null result means the slot has no subscription, not that the number is empty.
    return subId == -1L ? null : mGetLine1Number.invoke(subId);
  }

  @Override
  public String getNetworkOperator(int slotId) {
    final long subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
    return subId == -1L ? null : mGetNetworkOperator.invoke(subId);
  }

  @Override
  public int getPhoneType(int slotId) {
    // The slot index is ignored, so all slots report the default phone type.
    return mTelephonyManager.getPhoneType();
  }

  @Override
  public int getSIMCardCount() {
    // The count of phone slots is used as the number of SIM cards. It therefore includes empty
    // slots.
    return mGetPhoneCount.invoke();
  }

  @Override
  public int getSIMCardState(int slotId) {
    // Passes the slot index unchanged; no subscription lookup is needed for SIM state.
    return mGetSimState.invoke(slotId);
  }

  @Override
  public String getSIMOperator(int slotId) {
    final long subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
    return subId == -1L ? null : mGetSimOperator.invoke(subId);
  }

  @Override
  public String getSIMSerialNumber(int slotId) {
    final long subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
    return subId == -1L ? null : mGetSimSerialNumber.invoke(subId);
  }

  @Override
  public String getSubscriberId(int slotId) {
    final long subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
    return subId == -1L ? null : mGetSubscriberId.invoke(subId);
  }

  @Override
  public boolean isNetworkRoaming(int slotId) {
    final long subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
    // The short-circuit skips the reflected call entirely when the slot has no subscription,
    // reporting not roaming.
    return (subId != -1L) && mIsNetworkRoaming.invoke(subId);
  }

  @SuppressLint("NewApi")
  @Override
  public boolean isVoiceCapable() {
    return mTelephonyManager.isVoiceCapable();
  }

  /**
   * Listeners passed here receive no per-slot phone-state events on this platform level.
   */
  @Override
  public void listen(PhoneStateListener listener, int events, int slotId) {
    // intentionally a no-op
  }
}
