package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.UtilsConfiguration;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.util.List;

/**
 * SIMManagerAPI provides an interface to operate on the SIM manager.
 */
public class SIMManagerAPI
    implements COMLibDefinitions, SIMManagerDefinitions
{
    /**
     * Tag string for log output from this class.
     */
    private static final String TAG                             = "SIMManagerAPI";

    private COMLib m_comlib;

    /**
     * Package-private, so only code in com.dortatra.wcl.api can create this object; it keeps the COMLib
     * it was created with.
     */
    SIMManagerAPI(COMLib comlib)
    {
        m_comlib = comlib;
    }

    /**
     * Gets the SIMSlotInfo of active SIM card.
     *
     * @return the active SIM card's slot info
     */
    public native SIMSlotInfo getActiveSIMSlotInfo();

    /**
     * Get a list of SIM card slot info.
     *
     * @param callback
     */
    public void loadSIMSlotInfoList(LoadSIMSlotInfoListCallback callback)
    {
        // Delegates with forceReload false. Callers that need a reload must use the two-argument
        // overload.
        loadSIMSlotInfoList(callback, false);
    }

    /**
     * Get a list of SIM card slot info.
     *
     * @param callback
     * @param forceReload If true, force a reload.
     */
    public native void loadSIMSlotInfoList(LoadSIMSlotInfoListCallback callback,
            boolean forceReload);

    /**
     * Reconfigures WCL.
     *
     * @param flags
     */
    public void reconfigure(int flags)
    {
        // Fixes the delay at -1. Callers that need another delay use the two-argument overload.
        reconfigure(flags, -1);
    }

    /**
     * Same as reconfigure(int), with an explicit delay. reconfigure(int) always passes -1 here.
     */
    public native void reconfigure(int flags, int reconfigureDelay);

    /**
     * Reconfigures WCL immediately.
     *
     * @param flags
     */
    public void reconfigureNow(int flags)
    {
        // Fixes the delay at -1, as reconfigure(int) does. Keep the two defaults in step if one
        // changes.
        reconfigureNow(flags, -1);
    }

    public native void reconfigureNow(int flags, int reconfigureDelay);

    /**
     * Gets the State of SIM Manager.
     *
     * @return SIM Manager State
     */
    public native State getState();

    /**
     * Gets the Reason of the SIM Manager State.
     *
     * @return SIM Manager State Reason
     */
    public native Reason getStateReason();

    /**
     * Gets UtilsConfiguration object.
     *
     * @return UtilsConfiguration object
     */
    public native UtilsConfiguration getUtilsConfiguration();

    /**
     * Subscribes to Active SIM Card Changed event.
     * 
     * @param eventCallback Active SIM Card Changed event callback
     * @return EventSubscription instance
     */
    public native EventSubscription subscribeActiveSIMCardChangedEvent(
            ActiveSIMCardChangedCallback eventCallback);

    /**
     * Subscribes to State Changed event.
     *
     * @param eventCallback State Changed event callback
     * @return EventSubscription instance
     */
    public native EventSubscription subscribeStateChangedEvent(
            StateChangedEventCallback eventCallback);

    /**
     * Subscribes to Utils Config Changed event.
     *
     * @param eventCallback Utils Config Changed event callback
     * @return EventSubscription instance
     */
    public native EventSubscription subscribeUtilsConfigChangedEvent(
            UtilsConfigChangedEventCallback eventCallback);

    /**
     * Unsubscribes events with referenced subscription.
     * 
     * @param subscription
     */
    public native void unsubscribe(EventSubscription subscription);

    /**
     * Receives the result of both loadSIMSlotInfoList overloads, forced or not.
     */
    public interface LoadSIMSlotInfoListCallback
    {
        void onSIMSlotInfoList(List<SIMSlotInfo> list);
    }

    /**
     * Interface for Active SIM Card Changed event callback.
     */
    public interface ActiveSIMCardChangedCallback
    {
        /**
         * Carries both the previous and the new slot info, so a listener can compare them without
         * keeping its own copy.
         */
        void onActiveSIMCardChanged(SIMSlotInfo old, SIMSlotInfo current);
    }

    /**
     * Interface for State Changed event callback.
     */
    public interface StateChangedEventCallback
    {
        void onStateChanged(State state, Reason reason);
    }

    /**
     * Interface for Utils Config Changed event callback.
     */
    public interface UtilsConfigChangedEventCallback
    {
        void onUtilsConfigChanged(UtilsConfiguration utilsConfig);
    }
}
