/*
 * Writes a decrypted copy of the device-info asset to the device-info file path, but only when
 * that file doesn't exist yet. Problems are logged, not thrown: an IOException from opening,
 * decrypting or storing is caught, and a null from storeFile is logged as a warning.
 */
package com.calmetra.wmc.config;

import android.content.Context;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;

public class DeviceConfigManagerUtils {
    public static void setupEarlyDeviceConfig(Context context) {
        Logger.info("DeviceConfigManagerUtils", "setup early device config");
        try {
            // An existing file is kept unchanged, so a newer asset never replaces it.
            if (AppUtils.fileExists(AppContextHolder.getDeviceInfoFileAbsolutePath())) {
                Logger.info("DeviceConfigManagerUtils", "device cfg already found, skip update");
            } else {
                InputStream decryptedStream = CipherUtils.decryptStream(context.getAssets().open("comlib/device-info.xml"));
                String deviceCfgFile = AppUtils.storeFile(AppContextHolder.getDeviceInfoFileAbsolutePath(), decryptedStream, true);
                if (deviceCfgFile == null)
                    Logger.warn("DeviceConfigManagerUtils", "unable to store new device cfg file");
            }
        } catch (IOException e) {
            Logger.error("DeviceConfigManagerUtils", "unable to store file", e);
        }
    }
}
