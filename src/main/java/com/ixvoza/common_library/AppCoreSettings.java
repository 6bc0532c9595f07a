package com.ixvoza.common_library;

import com.dortatra.wcl.api.settings.CoreSettingsInterface;

/**
 * This class is part of the WIT COMLib settings infrastructure, allowing querying core settings.
 * <p>
 * We override the base class only to keep control over settings that should always have a
 * specific value.
 */
public class AppCoreSettings extends CoreSettingsInterface {

    /**
     * Every boolean core setting answers false here, whatever the id, so the base class lookup is
     * never used.
     */
    @Override
    public boolean getBooleanValue(int id) {
        return false;
    }

    @Override
    public boolean getBooleanValue(int id, String phoneNumber) {
        return false;
    }

    /**
     * Every string core setting answers null, whatever the id or phone number.
     */
    @Override
    public String getStringValue(int id) {
        return null;
    }

    @Override
    public String getStringValue(int id, String phoneNumber) {
        return null;
    }
}
