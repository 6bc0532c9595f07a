package com.calmetra.wmc.capabilities;

import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;

/**
 * Class responsible to simplify management of own capabilities.
 */
public class SelfCapabilities {
    /**
     * Checks if chat feature is available.
     *
     * @return Boolean flag to indicate if chat service is available
     */
    public static boolean isChatAvailable() {
        // Chat depends only on configuration, with no module flag.
        return ConfigurationCache.INSTANCE.isChatAvailable();
    }

    /**
     * Checks if group chat feature is available.
     *
     * @return Boolean flag to indicate if group chat service is available
     */
    public static boolean isGroupChatAvailable() {
        // Group chat has no separate switch. It is on exactly when chat is on.
        return isChatAvailable();
    }

    /**
     * Checks if file transfer feature is available.
     *
     * @return Boolean flag to indicate if file transfer service is available
     */
    public static boolean isFileTransferAvailable() {
        // Both the "Recent" module flag and the configuration must allow file transfer.
        return ModuleManager.isBoolArgumentEnabledName("Recent","file_transfer") && ConfigurationCache.INSTANCE.isFileTransferAvailable();
    }

    public static boolean isFileTransferToOfflineAvailable() {
        // Requires the module flag, SMS support and file transfer. So it is never true while file
        // transfer itself is off.
        return ModuleManager.isBoolArgumentEnabledName("Recent","file_transfer_over_mms") &&
                ControlManager.getInstance().hasSMS() && isFileTransferAvailable();
    }

    /**
     * Checks if vCard share feature is available.
     *
     * @return Boolean flag to indicate if vCard share service is available
     */
    public static boolean isVCardShareAvailable() {
        // vCard sharing is gated by the file transfer configuration, not a vCard-specific one.
        return ModuleManager.isBoolArgumentEnabledName("Recent","share_vcard")
                && ConfigurationCache.INSTANCE.isFileTransferAvailable();
    }

    /**
     * Checks if location push feature is available.
     *
     * @return Boolean flag to indicate if location push service is available
     */
    public static boolean isLocationPushAvailable() {
        return ModuleManager.isBoolArgumentEnabledName("Recent","share_location")
                && ConfigurationCache.INSTANCE.isLocationPushAvailable();
    }

    /**
     * Checks if image share feature is available.
     *
     * @return Boolean flag to indicate if image share service is available
     */
    public static boolean isImageShareAvailable() {
        return ConfigurationCache.INSTANCE.isImageShareAvailable();
    }

    /**
     * Checks if video share feature is available.
     *
     * @return Boolean flag to indicate if video share service is available
     */
    public static boolean isVideoShareAvailable() {
        return ConfigurationCache.INSTANCE.isVideoShareAvailable();
    }


    /**
     * Checks if voip feature is available.
     *
     * @return Boolean flag to indicate if voip service is available
     */
    public static boolean isVOIPAvailable() {
        // VOIP and video calls share the "voip_calls" module flag, so turning it off disables
        // both.
        return ModuleManager.isBoolArgumentEnabledName("Recent","voip_calls")
                && ConfigurationCache.INSTANCE.isVOIPAvailable();
    }

    /**
     * Checks if breakout to offline feature is available.
     *
     * @return Boolean flag to indicate if breakout to offline is available
     */
    public static boolean isBreakoutToOfflineAvailable() {
        return ConfigurationCache.INSTANCE.isBreakoutToOffline();
    }

    public static boolean isBreakoutToNonRCSAvailable() {
        return ConfigurationCache.INSTANCE.isBreakoutToNonRCS();
    }

    /**
     * Checks if video voip feature is available.
     *
     * @return Boolean flag to indicate if video voip service is available
     */
    public static boolean isVideoOIPAvailable() {
        // Uses the same "voip_calls" flag as audio VOIP, combined with the video-specific
        // configuration.
        return ModuleManager.isBoolArgumentEnabledName("Recent","voip_calls") &&
                ConfigurationCache.INSTANCE.isVideoOIPAvailable();
    }

}
