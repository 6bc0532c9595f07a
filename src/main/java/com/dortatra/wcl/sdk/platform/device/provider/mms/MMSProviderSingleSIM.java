package com.dortatra.wcl.sdk.platform.device.provider.mms;

import com.dortatra.wcl.sdk.platform.device.DeviceController;

/**
 * Implementation of {@link IMMSProvider} that does nothing (i.e. no SIM
 * customization will be performed). This implementation can be used on a device
 * with only one SIM.
 */
class MMSProviderSingleSIM extends MMSProviderBase {

    /**
     * Constructor.
     * @param deviceController the device controller
     */
    public MMSProviderSingleSIM(DeviceController deviceController) {
        super("MMSProviderSingleSIM", deviceController);
    }

    @Override
    public final String getSlotIdDBColumnName() {
        // A null column tells callers that no per-SIM value is stored, and it stops
        // getSlotIdFromIntent from logging misses.
        return null;
    }

    @Override
    public String convertSlotIdToDBValue(int slotId) {
        return null;
    }

    @Override
    public Integer convertSlotIdFromDBValue(String value) {
        return null;
    }

}
