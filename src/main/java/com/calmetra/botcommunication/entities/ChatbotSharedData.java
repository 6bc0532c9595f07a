/*
 * Immutable bundle of device and client details: model, platform version, client vendor and
 * version, and remaining battery minutes. Unlike the action entities it is not Parcelable, so it
 * cannot go through a Parcel as is.
 */
package com.calmetra.botcommunication.entities;

public class ChatbotSharedData {

    private final String mDeviceModel;
    private final String mPlatformVersion;
    private final String mClientVendor;
    private final String mClientVersion;
    /**
     * Boxed Integer, so the battery estimate may be null.
     */
    private final Integer mBatteryRemainingMinutes;

    public ChatbotSharedData(String deviceModel, String platformVersion, String clientVendor, String clientVersion, Integer batteryRemainingMinutes) {
        mDeviceModel = deviceModel;
        mPlatformVersion = platformVersion;
        mClientVendor = clientVendor;
        mClientVersion = clientVersion;
        mBatteryRemainingMinutes = batteryRemainingMinutes;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getPlatformVersion() {
        return mPlatformVersion;
    }

    public String getClientVendor() {
        return mClientVendor;
    }

    public String getClientVersion() {
        return mClientVersion;
    }

    public Integer getBatteryRemainingMinutes() {
        return mBatteryRemainingMinutes;
    }
}
