package com.dortatra.wcl.sdk.platform.device.telephony;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.util.HashMap;

/**
 * Represents a SIM card in a SIM slot.
 */
public abstract class SIMHandlerBase {
  /**
   * Tag used for every log line from this class.
   */
  private static final String TAG = "SIMHandlerBase";

  /**
   * Lazily built snapshot of this slot. Null means stale, and the next getSIMSlotInfo() call
   * rebuilds it. It is read and written only while holding this object's lock.
   */
  private SIMSlotInfo mCachedInfo;
  private final DeviceController mDeviceController;
  protected HashMap<SIMSlotInfo.MetadataType, String> mMetadata;
  protected final int mSlotId;
  protected final SIMSlotInfo.SIMType mType;

  /**
   * Constructor made protected to be called only by a subclass and when the real Hardware type of
   * the SIM card is not known.
   *
   * @param deviceController the associated device controller
   * @param slotId the associated slot ID
   */
  protected SIMHandlerBase(DeviceController deviceController, int slotId) {
    // The real hardware type is unknown here, so the handler is typed as a soft SIM.
    this(deviceController, slotId, SIMSlotInfo.SIMType.TYPE_SOFT_SIM);
  }

  /**
   * Constructor used internally to set the correct hardware type
   *
   * @param deviceController the associated device controller
   * @param slotId the associated slot ID
   * @param type the hardware type of the SIM Card on this slot
   */
  SIMHandlerBase(DeviceController deviceController, int slotId, SIMSlotInfo.SIMType type) {
    mSlotId = slotId;
    mType = type;
    // The controller must be set before the registration below. Registration runs inside the base
    // constructor, so subclass fields are still unset when the handler is published under its
    // slot.
    mDeviceController = deviceController;
    ((TelephonyManagerBase) mDeviceController.getTelephonyManager()).registerSIMHandler(mSlotId,
        this);
  }

  /**
   * Creates a handler with an invalid slot ID and an unknown SIM type, without registering it.
   */
  SIMHandlerBase(DeviceController deviceController) {
    // Slot -1 and an unknown type mark a handler that is never registered with the telephony
    // manager.
    mSlotId = -1;
    mType = SIMSlotInfo.SIMType.TYPE_UNKNOWN;
    mDeviceController = deviceController;
  }

  /**
   * Triggers a SIM slot changed event.
   */
  protected void triggerSIMSlotChanged() {
    // Only the cache reset is done under the lock. The change notification below runs after the
    // lock is released.
    synchronized (this) {
      mCachedInfo = null;

      ReportManagerAPI.debug(TAG, "Cleaning SIMSlotInfo cache for slotId " + mSlotId);
    }

    ((TelephonyManagerBase) mDeviceController.getTelephonyManager()).triggerSIMSlotChanged(this);
  }

  /**
   * @return the slot ID
   */
  public final int getSlotId() {
    return mSlotId;
  }

  /**
   * @return associated metadata
   */
  public synchronized HashMap<SIMSlotInfo.MetadataType, String> getMetadata() {
    return mMetadata;
  }

  /**
   * Associates some metadata to a SIM slot
   *
   * @param metadata metadata to associate
   */
  public synchronized void setMetadata(HashMap<SIMSlotInfo.MetadataType, String> metadata) {
    mMetadata = metadata;
  }

  /**
   * @return the SIM card information as a {@link SIMSlotInfo}
   */
  public final synchronized SIMSlotInfo getSIMSlotInfo() {
    // The snapshot is built once and reused until triggerSIMSlotChanged() clears it or
    // checkSIMSlotChanged() replaces it. Every abstract getter is called while holding this lock.
    if (mCachedInfo == null) {
      final SIMSlotInfo s = new SIMSlotInfo();

      s.setSlotId(mSlotId);
      s.setType(mType);
      s.setId(getId());
      s.setMCC(getMCC());
      s.setNetworkMCC(getNetworkMCC());
      s.setMNC(getMNC());
      s.setIMEI(getIMEI());
      s.setIMSI(getIMSI());
      s.setRadioType(getRadioType());
      s.setState(getState());
      s.setMSISDN(getMSISDN());
      s.setMetadata(mMetadata);
      s.setCarrierName(getCarrierName());

      mCachedInfo = s;
    }

    return mCachedInfo;
  }

  /**
   * @return the id of the SIM card
   */
  public abstract String getId();

  /**
   * @return a string representation of the mobile country code
   */
  public abstract String getMCC();

  /**
   * @return a string representation of the mobile network code
   */
  public abstract String getMNC();

  /**
   * @return the IMEI
   */
  public abstract String getIMEI();

  /**
   * @return the IMSI
   */
  public abstract String getIMSI();

  /**
   * Returns a static constant that represent the radio technology (network type) currently in use
   *
   * @return the radio type currently in use
   */
  @SIMSlotInfo.RadioType
  public abstract int getRadioType();

  /**
   * @return the state value for the SIM provided by telephony manager
   */
  public abstract SIMSlotInfo.SIMState getState();

  /**
   * @return the MSISDN for the slot
   */
  public abstract String getMSISDN();

  /**
   * @return the MCC from the network
   */
  public abstract String getNetworkMCC();

  /**
   * @return the name of the cellular operator
   */
  public abstract String getCarrierName();

  /**
   * Called by the TelephonyManagerBase class to check and trigger a sim slot changed event.
   */
  void checkSIMSlotChanged() {
    final String mcc = getMCC();
    final String mnc = getMNC();
    final String imsi = getIMSI();
    final SIMSlotInfo.SIMState state = getState();

    // A READY SIM counts as mid-transition, and is skipped without touching the cache, when its
    // IMSI, MCC or MNC is empty or the IMSI does not begin with MCC+MNC. For example, MCC "310"
    // and MNC "260" need an IMSI starting "310260". Other states always go on to the comparison.
    if (state == SIMSlotInfo.SIMState.STATE_READY && (TextUtils.isEmpty(imsi) || TextUtils.isEmpty(mcc)
        || TextUtils.isEmpty(mnc) || !imsi.startsWith(mcc + mnc))) {
      ReportManagerAPI.trace(TAG, "checkSIMSlotChanged | ignoring transitive event | slotId=" + mSlotId);
      return;
    }

    // The snapshot is assembled outside the lock, so the subclass getters run without holding it.
    final SIMSlotInfo newInfo = new SIMSlotInfo();

    newInfo.setMCC(mcc);
    newInfo.setMNC(mnc);
    newInfo.setIMSI(imsi);

    newInfo.setType(mType);
    newInfo.setId(getId());
    newInfo.setIMEI(getIMEI());
    newInfo.setSlotId(mSlotId);
    newInfo.setRadioType(getRadioType());
    newInfo.setState(getState());
    newInfo.setMetadata(mMetadata);
    newInfo.setMSISDN(getMSISDN());
    newInfo.setNetworkMCC(getNetworkMCC());
    newInfo.setCarrierName(getCarrierName());

    synchronized (this) {
      // A null cache never equals the new snapshot, so the first check after a reset always
      // reports a change.
      if (newInfo.equals(mCachedInfo)) {
        ReportManagerAPI.debug(TAG, "checkSIMSlotChanged | sim slot unchanged | info=" + newInfo);
        return;
      }

      // Set new SIMSlotInfo
      ReportManagerAPI.debug(TAG, "checkSIMSlotChanged | sim slot changed | info=" + newInfo);

      // The new snapshot becomes the cache only on a real difference. The event is fired after the
      // lock is released.
      mCachedInfo = newInfo;
    }

    ((TelephonyManagerBase) mDeviceController.getTelephonyManager()).triggerSIMSlotChanged(this);
  }
}
