/*
 * Describes the JSON body sent as shared data: a root object holds a sharedData object, which
 * holds a deviceSpecifics object with device model, platform version, client vendor, client
 * version and remaining battery minutes. Callers fill the three levels through setters and nest
 * them. Gson maps each field to the key named in its SerializedName annotation.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

public class RootSharedDataSchema {

    @SerializedName("sharedData")
    private SharedDataSchema mSharedDataSchema;

    public void setSharedDataSchema(SharedDataSchema sharedDataSchema) {
        mSharedDataSchema = sharedDataSchema;
    }

    public static class SharedDataSchema {

        @SerializedName("deviceSpecifics")
        private DeviceSpecificsSchema mDeviceSpecificsSchema;

        public void setDeviceSpecifics(DeviceSpecificsSchema chatbotDeviceSpecifics) {
            mDeviceSpecificsSchema = chatbotDeviceSpecifics;
        }
    }

    public static class DeviceSpecificsSchema {

        @SerializedName("deviceModel")
        private String mDeviceModel;

        @SerializedName("platformVersion")
        private String mPlatformVersion;

        @SerializedName("clientVendor")
        private String mClientVendor;

        @SerializedName("clientVersion")
        private String mClientVersion;

        /**
         * Boxed so it can be left null. With Gson's default settings a null field is left out of
         * the output, and the same holds for every other unset field here.
         */
        @SerializedName("batteryRemainingMinutes")
        private Integer mBatteryRemainingMinutes;


        public void setDeviceModel(String deviceModel) {
            mDeviceModel = deviceModel;
        }

        public void setPlatformVersion(String platformVersion) {
            mPlatformVersion = platformVersion;
        }

        public void setClientVendor(String clientVendor) {
            mClientVendor = clientVendor;
        }

        public void setClientVersion(String clientVersion) {
            mClientVersion = clientVersion;
        }

        public void setBatteryRemainingMinutes(Integer batteryRemainingMinutes) {
            mBatteryRemainingMinutes = batteryRemainingMinutes;
        }
    }
}
