/*
 * Registers broadcast receivers at runtime on the given context, choosing them by Android version.
 * On Android 7 and later the app service receiver is registered for connectivity changes; on
 * Android 8 and later both branches run, adding receivers for library startup, SIM, airplane mode,
 * wearable notification actions, downloads, install referrer, plugin events, power and default SMS
 * package changes. Each registration creates a new receiver instance, so calling this method twice
 * registers every receiver twice.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Telephony;

import com.ixvoza.common_library.COMLibServiceBroadcastReceiver;
import com.ixvoza.lib.sec.receiver.ConnectivityReceiver;
import com.calmetra.wmc.AppServiceBroadcastReceiver;
import com.calmetra.wmc.ReferrerReceiver;
import com.calmetra.wmc.filetransfer.FileTransferDownloadBroadcastReceiver;
import com.calmetra.wmc.kitkat.SmsDefaultPackageChangedBroadcastReceiver;
import com.calmetra.wmc.notifications.NotificationIntentReceiver;
import com.calmetra.wmc.plugin.PluginManagerReceiver;
import com.calmetra.wmc.plugin.PluginReceiver;

/**
 * This class is used to register explicitly defined broadcast receivers, those which are declared through the code.
 */
public class ReceiverRegistrar {

    /**
     * Registers explicit broadcast receivers based on the current Android version, by filtering out the ones which are not relevant.
     *
     * @param context The application context.
     */
    public static void registerExplicitReceivers(Context context) {
        // Android 7 and later deliver CONNECTIVITY_ACTION only to receivers registered at runtime,
        // not to those declared in the manifest.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // General connectivity receiver
            context.registerReceiver(new AppServiceBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Android 8 and later stop delivering most implicit broadcasts to manifest-declared
        // receivers, so from that version every receiver below is registered here at runtime.
        // Because the first branch also runs on these versions, the app service receiver already
        // gets connectivity changes and is not registered for them again below.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // COMLIB broadcasts
            context.registerReceiver(new COMLibServiceBroadcastReceiver(), new IntentFilter("com.dortatra.wcl.ipc.intent.ACTION_CONNECTED"));
            // Every filter holds one action and gets its own receiver instance, so a broadcast
            // reaches only the instance whose filter matches it.
            context.registerReceiver(new COMLibServiceBroadcastReceiver(), new IntentFilter("com.dortatra.wcl.sdk.sms.STARTUP_SERVICE"));

            // On these versions the library receiver, the app service receiver from the first
            // branch and the connectivity receiver at the end each get their own
            // CONNECTIVITY_ACTION delivery, three per change.
            context.registerReceiver(new COMLibServiceBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            context.registerReceiver(new COMLibServiceBroadcastReceiver(), new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
            context.registerReceiver(new COMLibServiceBroadcastReceiver(), new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

            // App broadcasts
            context.registerReceiver(new AppServiceBroadcastReceiver(), new IntentFilter("com.dortatra.wcl.ipc.intent.ACTION_CONNECTED"));
            context.registerReceiver(new AppServiceBroadcastReceiver(), new IntentFilter("com.dortatra.wcl.sdk.sms.STARTUP_SERVICE"));
            context.registerReceiver(new AppServiceBroadcastReceiver(), new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
            context.registerReceiver(new AppServiceBroadcastReceiver(), new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

            // Notification broadcasts
            context.registerReceiver(new NotificationIntentReceiver(), new IntentFilter("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_TEXT"));
            context.registerReceiver(new NotificationIntentReceiver(), new IntentFilter("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_START_RECORD"));

            // File transfer download broadcast
            context.registerReceiver(new FileTransferDownloadBroadcastReceiver(), new IntentFilter("com.ixvoza.messaging.intent.action.DOWNLOAD_FILE"));

            // Referrer
            context.registerReceiver(new ReferrerReceiver(), new IntentFilter("com.android.vending.INSTALL_REFERRER"));

            // Plugins
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.message.show"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.message.new"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.message.modified"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.message.deleted"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.object.new"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.object.modified"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.object.deleted"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.session.new"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.session.modified"));
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.session.close"));
            // The eleven plugin actions above are registered as eleven separate PluginReceiver
            // instances, one filter each.
            context.registerReceiver(new PluginReceiver(), new IntentFilter("com.garvivan.extensions.refresh"));
            // These broadcasts carry the package as "package:" data, which only a filter with that scheme matches
            IntentFilter packageFilter = new IntentFilter("com.garvivan.extensions.init.finished");
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // The scheme applies to every action in this filter, so the init.finished broadcast
            // also matches only when it carries package: data.
            packageFilter.addDataScheme("package");
            // One PluginManagerReceiver instance handles all three actions of this filter.
            context.registerReceiver(new PluginManagerReceiver(), packageFilter);

            // Battery power monitoring
            context.registerReceiver(new PowerConnectionReceiver(), new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            // Connect and disconnect events go to two separate PowerConnectionReceiver instances.
            context.registerReceiver(new PowerConnectionReceiver(), new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

            // KitKat specific broadcasts
            context.registerReceiver(new SmsDefaultPackageChangedBroadcastReceiver(), new IntentFilter(Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED));

            // Connectivity changes
            context.registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

}
