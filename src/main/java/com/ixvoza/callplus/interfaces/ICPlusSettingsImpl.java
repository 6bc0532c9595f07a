/*
 * Answers the common library's question of which networks video share may use, and holds a
 * process-wide panic mode that narrows that answer. getVideoShareAllowedNetworks combines a client
 * setting, a user preference and panic mode. setPanicMode flips the flag, pushes the recomputed
 * value to the app settings through notifyVideoshareAllowedNetworksChanged, and asks the call list
 * on the UI thread to refresh. isInPanicMode lets static callers read the flag through the
 * registered settings interface.
 */
package com.ixvoza.callplus.interfaces;

import android.content.SharedPreferences;

import com.ixvoza.callplus.incallui.CallPlusCallList;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.callplus.ICPlusSettings;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.settings.Settings;

public class ICPlusSettingsImpl implements ICPlusSettings {

    private static final String LOGTAG = ICPlusSettingsImpl.class.getName();

    /**
     * Static, so every instance shares this one flag; it is read through isPanicMode.
     */
    private static boolean mIsPanicMode = false;

    @Override
    public int getVideoShareAllowedNetworks() {
        // The videoShareOver3gEnabled client setting gives the default and decides
        // whether the user preference is read
        SharedPreferences mSharedPreferences = COMLibImpl.getContext().getSharedPreferences(
                Constants.SP_NAME, 0);
        boolean videoShareEnabled3G = false;
        boolean result = true;
        // A client setting of 0 or 1 sets the default and lets the user preference override it;
        // any other value, for example 2, leaves the flag false and skips the preference.
        switch (Utility.getClientSettingsParam("settings/features/videoShareOver3gEnabled")) {
            case 0:
                videoShareEnabled3G = false;
                break;
            case 1:
                videoShareEnabled3G = true;
                break;
            default:
                result = false;
        }
        if (result) {
            videoShareEnabled3G = mSharedPreferences.getBoolean(
                    "SETTINGS_CALL_VIDEOCALL_DATA", videoShareEnabled3G);
        }
        // 57 also allows 3G, 33 does not
        return videoShareEnabled3G && !isPanicMode() ? 57 : 33;
    }

    /**
     * Returns true only when the flag actually changes; a repeated call with the same value does
     * nothing. The flag is set before the notify call, so the recomputed network value already
     * reflects panic mode.
     */
    public synchronized boolean setPanicMode(boolean enabled) {
        if (mIsPanicMode != enabled) {
            mIsPanicMode = enabled;
            notifyVideoshareAllowedNetworksChanged();
            CallbackManager.runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Refreshes only when this app is the default dialer; any error is logged and
                    // swallowed so it does not escape the UI task.
                    try {
                        if (PhoneCapabilitiesUtils.getInstance(COMLibImpl.getContext())
                                .amItheDefaultDialer(COMLibImpl.getContext())) {
                            CallPlusCallList.getInstance().refreshPanicMode();
                        }
                    } catch (Throwable t) {
                        Logger.d(LOGTAG, "Error sending panic mode refresh to call list", t);
                    }
                }
            });
            return true;
        }
        return false;
    }

    private synchronized boolean isPanicMode() {
        return mIsPanicMode;
    }

    public static void notifyVideoshareAllowedNetworksChanged() {
        COMLibApp.getAppSettings().notifySettingChanged(
                Settings.APPSETTINGS_VIDEOSHAREALLOWEDNETWORKS,
                Integer.valueOf(COMLibImpl.getCPlusCommonApp().getAppSettingsInterface()
                        .getVideoShareAllowedNetworks()));
    }

    public static boolean isInPanicMode() {
        try {
            // Casts the registered settings interface; if it is missing or of another type, the
            // exception is caught and panic mode reads as false.
            return ((ICPlusSettingsImpl) COMLibImpl.getCPlusCommonApp().getAppSettingsInterface())
                    .isPanicMode();
        } catch (Throwable t) {
            Logger.d(LOGTAG, "No info on panic mode available", t);
            return false;
        }
    }

}
