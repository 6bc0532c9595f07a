/*
 * Serves single-SIM devices: it has no slot column and every slot conversion yields null, so only
 * the inherited delivery-date and intent handling applies; its constructor skips the config check.
 */
package com.dortatra.wcl.sdk.platform.device.provider.sms;

import com.dortatra.wcl.sdk.platform.device.DeviceController;

/**
 * ISMSProvider for single sim devices.
 */
class SMSProviderSingleSIM extends SMSProviderBase {

    public SMSProviderSingleSIM(DeviceController deviceController) {
        super("SMSProviderSingleSIM", deviceController);
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return null;
    }

    @Override
    public Integer convertSlotIdFromDBValue(String dbValue) {
        return null;
    }

    @Override
    public String convertSlotIdToDBValue(int slotId) {
        return null;
    }

}
