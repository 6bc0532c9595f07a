package com.garvivan.extension.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.garvivan.extension.library.utils.CommunicationHelper;
import com.garvivan.extension.library.utils.ExtensionConsumerService;

/**
 * This broadcast receiver should be declared in the consumer app
 */
public abstract class ExtensionManagerBroadcastReceiver extends BroadcastReceiver {

    private final static String LOGTAG = ExtensionManagerBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String data = intent.getDataString();
            String action = intent.getAction();
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            // Log informations for debug
            Log.d(LOGTAG, "Received broadcast " + action + " with data " + data);
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                // Locale changed. Reset all infos
                ExtensionsManager.getInstance(appContext).clearExtensions(appContext);
            } else {
                // Received a package (add/remove) intent ?
                if (data != null && data.startsWith("package:")) {
                    String packageName = data.replace("package:", "");
                    // Not myself ?
                    if (!TextUtils.isEmpty(packageName) && !packageName.equals(context.getPackageName())) {
                        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                            // A new extension is available. Forward the intent to the consumer
                            // application in which the ExtensionConsumerService is declared:
                            CommunicationHelper.sendIntent(context, intent,
                                    getExtensionConsumerServiceClass(), true);

                        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                            // An extension was removed. Forward the intent to the consumer
                            // application in which the ExtensionConsumerService is declared:
                            CommunicationHelper.sendIntent(context, intent,
                                    getExtensionConsumerServiceClass(), true);

                        } else if ("com.garvivan.extensions.init.finished".equals(action)) {
                            // Extensions initialization if finished. Forward the intent to the
                            // consumer application in which the ExtensionConsumerService is
                            // declared:
                            CommunicationHelper.sendIntent(context, intent,
                                    getExtensionConsumerServiceClass(), true);

                        }
                    }
                }
            }
        } else {
            Log.d(LOGTAG, "Empty intent received");
        }
    }

    /**
     * This method must return the consumer service class associated with this conso app
     * 
     * @return the consumer service class
     */
    public abstract Class<? extends ExtensionConsumerService> getExtensionConsumerServiceClass();
}
