/*
 * Lazily creates one shared StorageManagerImpl behind the StorageApi interface and, as a broadcast
 * receiver, refreshes that instance's storage state whenever a broadcast arrives.
 */
package com.calmetra.wmc.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.messageplus.Logger;

public class StorageManager extends BroadcastReceiver {

    private static volatile StorageManagerImpl instance = null;

    /**
     * <p>Retrieve the object containing the storage related functions.</p>
     *
     * @return Object containing storage related functions
     */
    public static StorageApi getInstance() {
        // Double-checked locking on the volatile field, so only one instance is created.
        // initializeStorageIfNeeded runs on every call, not only the first.
        if (instance == null) {
            synchronized (StorageManager.class) {
                if (instance == null) {
                    instance = new StorageManagerImpl();
                }
            }
        }
        instance.initializeStorageIfNeeded();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("StorageManager", "Storage state changed " + intent);
        synchronized (StorageManager.class) {
            // A newly created instance is initialized on its next getInstance call.
            if (instance == null) {
                instance = new StorageManagerImpl();
            } else {
                instance.refreshStorageState();
            }
        }
    }
}
