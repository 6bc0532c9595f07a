package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class with IP Network related functions.
 */
public class PlatformIPNetwork extends Base {

  /**
   * Type has SOURCE retention and no members. It only marks ints meant to be one of the TYPE_
   * constants, and nothing checks the value at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Type {
  }

  /**
   * No internet connection.
   */
  public static final int TYPE_NONE = 0;
  /**
   * Only 3G/LTE connection.
   */
  public static final int TYPE_CELLULAR = 1;
  /**
   * Only Wifi connection.
   */
  public static final int TYPE_WIDEBAND = 2;

  /**
   * PROTOCOL_ALL is 3, which equals PROTOCOL_SIP | PROTOCOL_HTTP (1 | 2). PROTOCOL_DEFAULT shares
   * the value 1 with PROTOCOL_SIP, so the two cannot be told apart once passed.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Protocol {
  }

  /**
   * Same value as PROTOCOL_SIP.
   */
  public static final int PROTOCOL_DEFAULT = 1;
  /**
   * Used for SIP connections.
   */
  public static final int PROTOCOL_SIP = 1;
  /**
   * Used for http connections.
   */
  public static final int PROTOCOL_HTTP = 2;
  /**
   * All protocols.
   */
  public static final int PROTOCOL_ALL = 3;

  /**
   * Callback for signal network changes.
   */
  public interface EventNetworkChangedCallback {

    /**
     * Called when the IP network changes.
     *
     * @param type The network type. {@link PlatformIPNetwork#TYPE_CELLULAR cellular} or
     *        {@link PlatformIPNetwork#TYPE_WIDEBAND wideband} or
     *        {@link PlatformIPNetwork#TYPE_NONE none}
     * @param protocol The protocol type {@link PlatformIPNetwork#PROTOCOL_DEFAULT default} or
     *        {@link PlatformIPNetwork#PROTOCOL_SIP sip} or
     *        {@link PlatformIPNetwork#PROTOCOL_HTTP http}.
     * @param connected true if the network is connected.
     *
     * @see PlatformIPNetwork#subscribeNetworkChanged(EventNetworkChangedCallback)
     */
    void onEventNetworkChanged(@Type int type, @Protocol int protocol, boolean connected);
  }

  /**
   * Check the type of the IP network on default protocol (PROTOCOL_DEFAULT).
   *
   * @return One of {@link #TYPE_CELLULAR cellular}, {@link #TYPE_WIDEBAND wideband} or
   *         {@link #TYPE_NONE none}
   */
  public final @Type int getType() {
    // PROTOCOL_DEFAULT is 1, so this is the same as getType(PROTOCOL_SIP).
    return getType(PROTOCOL_DEFAULT);
  }

  /**
   * Check the type of the IP network.
   *
   * @param protocol The protocol to check.
   *
   * @return One of {@link #TYPE_CELLULAR cellular}, {@link #TYPE_WIDEBAND wideband} or
   *         {@link #TYPE_NONE none}
   */
  public final
  native @Type int getType(@Protocol int protocol);

  /**
   * Check the network connection state on default protocol (PROTOCOL_DEFAULT).
   *
   * @return A boolean true if connected, false if not.
   */
  public final boolean isConnected() {
    // Because PROTOCOL_DEFAULT is 1, this is the same as isConnected(PROTOCOL_SIP).
    return isConnected(PROTOCOL_DEFAULT);
  }

  /**
   * Check the network connection state.
   *
   * @param protocol The protocol to check.
   *
   * @return A boolean true if connected, false if not.
   */
  public final
  native boolean isConnected(@Protocol int protocol);

  /**
   * Subscribe to network changes on default protocol (PROTOCOL_DEFAULT).
   */
  public final EventSubscription subscribeNetworkChanged(EventNetworkChangedCallback cb) {
    // This listens on the SIP protocol only. Use the two-argument overload for HTTP or
    // PROTOCOL_ALL.
    return subscribeNetworkChanged(cb, PROTOCOL_DEFAULT);
  }

  public final
  native EventSubscription subscribeNetworkChanged(EventNetworkChangedCallback cb, @Protocol int protocol);

  /**
   * Unsubscribe from a previous event subscription.
   *
   * @param subscription The subscription info object to remove from the service.
   */
  public final native void unsubscribe(EventSubscription subscription);

  /**
   * The constructor is protected, so subclasses outside the package can construct it. The COMLib
   * is handed to Base.
   */
  protected PlatformIPNetwork(COMLib comlib) {
    super(comlib);
  }
}
