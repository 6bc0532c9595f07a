/*
 * Reuses all send and download logic from PushHandlerLollipop. It only changes the SmsManager
 * lookup, so requests go out on the subscription of the given SIM slot.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;

import com.dortatra.wcl.sdk.platform.device.DeviceController;

import wit.android.database.sqlite.ISqliteWrapper;

class PushHandlerLollipopMr1 extends PushHandlerLollipop {
    PushHandlerLollipopMr1(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper) {
        super(context, deviceController, sqliteWrapper);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    protected SmsManager getSmsManagerImplementation(int slotId) {
        // For example, slot 1 is mapped to its subscription id through the device controller's
        // SubscriptionManager. Slot -1 means no slot is known and falls back to the default
        // manager.
        return slotId == -1 ? SmsManager.getDefault() :
                SmsManager.getSmsManagerForSubscriptionId(mDeviceController.getSubscriptionManager().getSubscriptionId(slotId));
    }
}
