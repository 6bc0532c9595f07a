/*
 * Runs as a started service that may show the messaging tour as an overlay dialog while the
 * device's home screen is in front. Each start calls showTour, which stops the service unless the
 * home launcher's package owns the top task. The first two such starts only bump a stored counter;
 * from the third on, it asks the chat heads service for its list through a Messenger. The Handler
 * reply decides the outcome: a non-empty chat heads list stops the service, otherwise the dialog
 * is built and shown, and its dismissal stops the service. Each branch of the reply unregisters
 * the messenger afterwards.
 */
package com.calmetra.wmc.oobe;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.chatheads.ChatHeadService;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that shows the overlay tour dialog while the home screen is showing
 */
public class OobeReplaceMessagingService extends Service
{

    /**
     * Reply target handed to the chat heads service; it is recreated on each showTour pass that
     * requests the list.
     */
    private Messenger messenger;
    /**
     * Kept across starts so a later start can see whether the tour is already showing and skip a
     * new request.
     */
    private OverlayedOobeTourDialog tourDialog;

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Returns null, so clients cannot bind; the service is driven only through startService and
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.debug("OobeReplaceMessagingService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // Every start re-runs the whole check, so repeated starts are what advance the counter in
        // showTour.
        showTour();
        Logger.debug("OobeReplaceMessagingService", "onStartCommand");

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Compares, ignoring case, the package of the default home activity with the package of the
     * top activity in the most recent running task; false when no home activity resolves or no
     * task is returned.
     */
    private boolean isHomeScreenShowing()
    {
        boolean result = false;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null)
        {
            return false;
        }

        String currentLauncherPackage = resolveInfo.activityInfo.packageName;
        ActivityManager am = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE);
        // Only one task is requested, so only the foreground task's top activity is compared.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty())
        {
            ComponentName currentLauncherComponent = taskInfo.get(0).topActivity;
            result = currentLauncherComponent.getPackageName().equalsIgnoreCase(currentLauncherPackage);
        }

        return result;
    }

    /**
     * Shows the tour dialog from the third start on, unless chat heads are present.
     */
    private void showTour()
    {
        if (!isHomeScreenShowing())
        {
            //only runs while the home screen is showing
            stopSelf();
        } else
        {
            // Worked example: stored 0 gives 1 and stops, stored 1 gives 2 and stops, stored 2
            // gives 3 and goes on; 3 is never written back, so every later start also reads 2 and
            // reaches the tour.
            int counter = PreferencesHelper.getInt(this, "oobe_replace_messaging_tour_counter", 0);
            counter++;
            if (counter < 3)
            {
                PreferencesHelper.putInt(this, "oobe_replace_messaging_tour_counter", counter);
                stopSelf();
            } else
            {
                //if the dialog is null or not shown
                if (tourDialog == null || !tourDialog.isShowing())
                {
                    //receives the chat heads list from the chat heads service
                    final Messenger[] boundMessenger = new Messenger[1];
                    // The one-element array lets the anonymous callback reach this messenger,
                    // which exists only after the constructor returns and is stored right after;
                    // since the Handler uses this thread's looper, no reply is handled before this
                    // method returns.
                    messenger = new Messenger(new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            // A MSG_REQUESTED_CHAT_HEADS reply with a non-empty chat heads list
                            // means chat heads are present, so the service stops without showing
                            // the tour.
                            if (msg.what == Values.MSG_REQUESTED_CHAT_HEADS &&
                                    !new ArrayList<>((List) msg.getData().getSerializable("com.ixvoza.messaging.intent.extra.CHAT_HEADS_LIST")).isEmpty())
                            {
                                OobeReplaceMessagingService.this.stopSelf();
                                unbindChatHeads(boundMessenger[0]);
                            } else
                            {
                                // A reply that arrives while a dialog from an earlier reply is
                                // still up only unregisters, so no second dialog is stacked.
                                if (tourDialog != null && tourDialog.isShowing())
                                {
                                    unbindChatHeads(boundMessenger[0]);
                                } else
                                {
                                    tourDialog = new OverlayedOobeTourDialog(OobeReplaceMessagingService.this, null, 7, "oobe_replace_messaging_tour");
                                    try
                                    {
                                        // If show throws, the service stops, but the dismiss
                                        // listener is still attached and the messenger is still
                                        // unregistered below.
                                        tourDialog.show();
                                    } catch (Exception e)
                                    {
                                        Logger.error("OobeReplaceMessagingService", "Unable to show oobe tour overlay dialog: " + e.getMessage());
                                        OobeReplaceMessagingService.this.stopSelf();
                                    }
                                    // After a successful show the service lives as long as the
                                    // dialog, since dismissal is what stops it.
                                    tourDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            OobeReplaceMessagingService.this.stopSelf();
                                        }
                                    });
                                    unbindChatHeads(boundMessenger[0]);
                                }
                            }
                            // Every message is marked handled; messages with other what codes fail
                            // the first test and fall into the else branch, which shows the tour.
                            return true;
                        }
                    }));
                    boundMessenger[0] = messenger;
                    bindChatHeads(messenger);
                }
            }

        }
    }

    /**
     * Registers the messenger as reply target with ChatHeadService before starting the service
     * with the chat heads request intent; the reply is then handled by the callback built in
     * showTour.
     */
    private void bindChatHeads(Messenger messeger)
    {
        Message message = new Message();
        message.replyTo = messeger;
        ChatHeadService.bind(message);
        startService(IntentUtils.requestChatHeads(this));
    }

    /**
     * Passes the same replyTo messenger to ChatHeadService.unbind, undoing the registration made
     * in bindChatHeads.
     */
    private void unbindChatHeads(Messenger messeger)
    {
        Message message = new Message();
        message.replyTo = messeger;
        ChatHeadService.unbind(message);
    }

}
