package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.sdk.platform.CellIdInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * PANI indicators for carriers.
 */
public class PANIAPI {

  /**
   * Wifi device types.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface WifiDevice {
    /**
     * WifiDevice has SOURCE retention, so it is a compile-time hint only. onInfoChangeEvent
     * receives a plain int, and nothing at runtime limits it to these four values.
     */
    int NONE = 0;
    int UNKNOWN = 1;
    int MIFI = 2;
    int ODU = 3;
  }

  /**
   * Callback that is raised when the network status information is updated.
   */
  public interface InfoChangeEventCallback {

    /**
     * @param mcc mobile country code
     * @param mnc mobile network code
     * @param cellIdInfo cell id info
     * @param wifiDeviceType wifi device type. Value should be one of {@link WifiDevice}
     */
    void onInfoChangeEvent(String mcc, String mnc, CellIdInfo cellIdInfo, @WifiDevice int wifiDeviceType);
  }

  /*****************************************************
   * Event Subscriptions
   *******************************************/

  /**
   * Subscribe to network information change events.
   *
   * @param cb Callback for the {@link InfoChangeEventCallback} event.
   * @return Handle for the subscription, needed to unsubscribe.
   *
   * @see #unsubscribe(EventSubscription)
   */
  public native EventSubscription subscribeInfoChangeEvent(InfoChangeEventCallback cb);

  /**
   * Unsubscribe from a previous event subscription.
   *
   * @param evtSubs The subscription info object to remove from the service.
   */
  public native void unsubscribe(EventSubscription evtSubs);

  /*****************************************************
   * Public methods
   *******************************************/

  /**
   * Enables PANI header.
   */
  public native void enablePANIHeader();

  /**
   * Disables PANI header.
   */
  public native void disablePANIHeader();

  private COMLib m_comlib;

  /**
   * The constructor is package-private, so instances are created only from within com.dortatra.wcl.api.
   */
  PANIAPI(COMLib comlib) {
    m_comlib = comlib;
  }
}
