package com.calmetra.wmc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.ConfigAPI.UtilsConfigurationChangedEventCallback;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.ServiceProvider;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.UtilsConfiguration;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.ViewType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.INotificationEvents;
import com.calmetra.wmc.notifications.Notification;
import com.calmetra.wmc.notifications.Notification.NotificationType;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.rate.RateManager;
import com.calmetra.wmc.updates.UpdateManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This class has as goal to provide the logic for the service that will run
 * forever in background.
 *
 */
public class JoynService extends Service implements UtilsConfigurationChangedEventCallback {

    /**
     * Tag used for debugging purposes.
     */
    private static final String TAG = JoynService.class.getSimpleName();

    /**
     * Reference of the service context.
     */
    private static Context mContext;

    /**
     * The list of receiver for any data.
     */
    private static List<Messenger> mListeners = new ArrayList<Messenger>();

    /**
     * The list of notification event subscribers.
     */
    private static List<INotificationEvents> mNotifications = new LinkedList<INotificationEvents>();

    /**
     * The startId of the service started.
     */
    private int mStartId;

    /**
     * Flag passed to wizard if user request MSISDN while registering to wizard activity.
     */
    private static boolean mPendingMSISDNProvisioning = false;

    /**
     * Flag passed to wizard if user request OTP while registering to wizard activity.
     */
    private static boolean mPendingOTPProvisioning = false;

    /**
     * Broadcast receiver to receive intents from the application.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Received Intent | Action=" + intent.getAction());

            // Check if it is a message from the settings screen in order to update configs
            if (intent.getAction().equalsIgnoreCase("com.ixvoza.messaging.settings.SETTINGS_UPDATE_CONFIG")) {
                // The reloaded file is config.xml in the app's private files directory.
                String location = context.getFilesDir().getAbsolutePath() + "/config.xml";
                ControlManager.getInstance().reloadLocalConfig(location);
            }
        }
    };

    /**
     * Send a message to the UI.
     *
     * @param msg the message
     */
    public static void send(Message msg) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "send | msg=" + msg.what);

        // Iterate over a copy so that dead listeners can be removed
        for (Messenger listener : new ArrayList<Messenger>(mListeners)) {
            try {
                // Each listener gets its own copy made by Message.obtain. A Message that has been
                // handed to one queue cannot be sent again, so the caller's msg is never sent
                // itself.
                listener.send(Message.obtain(msg));
            } catch (RemoteException e) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Listener not found");
                // A RemoteException means the receiving side is gone. Removing it from the live
                // list is allowed here only because the loop walks a copy.
                mListeners.remove(listener);
            }
        }
    }

    /**
     * Broadcast successful registration to auto login service.
     */
    private static void sendToAutoLogin() {
        Intent intent = new Intent("com.ixvoza.setupwizard.LOGINRESULT");
        intent.putExtra("package", "com.ixvoza.setupwizard");
        intent.putExtra("result", "success");
        intent.putExtra("result_code", 0);
        intent.putExtra("result_desc", "Operation successful");

        // This relies on mContext, which is set in onCreate, so the service must have been created
        // first.
        mContext.sendBroadcast(intent);
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "Broadcasting result...");
    }

    /**
     * Add subscriber
     *
     * @param notification subscriber
     */
    public static void addSubscriber(INotificationEvents notification) {
        // A subscriber already in the list, by equals, is moved to the end rather than added
        // twice. onSubscribeEvent is still called again for it.
        if (mNotifications.indexOf(notification) != -1)
            mNotifications.remove(notification);

        mNotifications.add(notification);
        notification.onSubscribeEvent();
    }

    /**
     * Unsubscribe all listeners
     */
    private void unsubscribe() {
        // Only notifies subscribers. The static list itself is left as it is.
        for (INotificationEvents it : mNotifications) {
            it.onUnsubscribeEvent();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Binding...");
        // Returning null means bindService gives no binder. Clients register their Messenger
        // through bind(Message) instead.
        return null;
    }

    /**
     * Add the listener
     */
    public static void bind(Message msg) {
        // No duplicate check is made, so a Messenger bound twice receives every message twice.
        mListeners.add(msg.replyTo);
    }

    /**
     * A central point, where we making the decision to start or not the comlib.
     * This is done since we have to check all the use cases and to avoid having
     * this all over the app or passing any paramater in the next intent.
     */
    public void initialize() {
        // When installed on the SD card, the comlib starts only after the user presses one of the
        // two buttons. Both buttons start it. The dialog is persistent, so it stays until a button
        // is chosen.
        if (Utils.isInstalledOnSdCard(this)) {
            final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("SD Card warning")
                    .title(getString(R.string.dialog_sdcard_warning_title))
                    .message(getString(R.string.dialog_sdcard_warning_message))
                    .persistent(true)
                    .addButton(getString(R.string.dialog_discard_button), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);

                            initializeComlib();
                        }
                    })
                    .addButton(getString(R.string.dialog_app_info_button), ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);

                            initializeComlib();

                            try {
                                // The app details screen is opened after initialization. If it
                                // cannot be opened, this is only logged and initialization is
                                // unaffected.
                                WmcApplication.getContext().startActivity(IntentCreator.openApplicationDetails(WmcApplication.getContext().getPackageName()));
                            } catch (Exception ex) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to open application details view. " + ex.toString());
                            }
                        }
                    }).build();

            DialogManager.createDialog(params);
        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Initialize Comlib");
            initializeComlib();
        }
    }
    /**
     * Start the comlib if the splash screen has been shown or if the system app flow is being used.
     */
    private void initializeComlib() {
        // If neither condition holds, the comlib is not started here at all.
        if (Preferences.hasSplashScreenBeenShown(mContext) || Utils.shouldUseSystemAppFlow(mContext)) {
            ControlManager.getInstance().initialize();
        }
    }

    /**
     * The remove listener.
     */
    public static void unbind(Message msg) {
        // List.remove drops only the first matching Messenger. A replyTo that was never bound
        // leaves the list unchanged.
        mListeners.remove(msg.replyTo);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Creating Service");

        // Register to config updates
        ConfigAPI.subscribeUtilsConfigurationChangedEvent(this);

        // Initialize the start id for the service
        mStartId = -1;

        // Register to the settings config update broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvoza.messaging.settings.SETTINGS_UPDATE_CONFIG");
        registerReceiver(receiver, filter);

        // Schedule next alarm if needed
        RateManager.INSTANCE.scheduleNextRateAlarm();

        // Keep a reference to the service context
        mContext = this;

        // Start the update manager
        UpdateManager.getInstance().start(this);
    }

    @Override
    public void onDestroy() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Destroying Service");

        super.onDestroy();

        UpdateManager.getInstance().stop();
        SMSModule.getInstance().stopObserver();

        // Unsubscribe listeners and unregister from the settings config update broadcast
        unsubscribe();
        // This undoes the registerReceiver call in onCreate. Both must stay paired, or the
        // receiver is leaked or the unregister fails.
        unregisterReceiver(receiver);
        // Unregister from config updates
        ConfigAPI.unsubscribeUtilsConfigurationChangedEvent(this);

        mStartId = -1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onStartCommand flags=" + flags + " startId=" + startId);

        // Initialize only on the first start command
        if (mStartId == -1) {
            // Only the first start command initializes. Later startService calls still arrive here
            // but are ignored while mStartId holds a real id. Android start ids are positive, so
            // -1 never matches one. onDestroy sets the sentinel back to -1.
            initialize();
            mStartId = startId;
        }

        // START_STICKY asks the system to recreate the service after it is killed. The redelivered
        // intent may then be null, which is fine because the intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onUtilsConfigurationChangedEvent(UtilsConfiguration utilsConfiguration) {
        String countryCode = PhoneNumberUtils.getDefaultCountryCode();
        String defaultHost = URIUtils.getDefaultHost();
        String intFormat = URIUtils.getInternationalSchema();
        String nationalFormat = URIUtils.getNationalSchema();
        boolean enforceInt = URIUtils.isEnforceTelURIInternational();
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Country Code="+ countryCode
                + " | host=" + defaultHost + " | int=" + intFormat + " | nat=" + nationalFormat + " | enfInt=" + enforceInt);
        // The values above are only logged and nothing is stored. The broadcast asks the SMS
        // module to reload its history, since number formats may have changed.
        mContext.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
    }

    /**
     * Provides callback methods for the User Input interface.
     *
     */
    public static class UserInput extends UserInputInterface {
        /**
         * The maximum number of tries allowed.
         */
        private static final int MAX_TRIES_ALLOWED = 1;

        /**
         * Term Callback object
         */
        private static TermsCallback mTermsCallback;

        /**
         * MSISDN Callback object
         */
        private static MSISDNCallback mMSISDNCallback;

        /**
         * MSISDN request type
         */
        private static MSISDNRequestType mMSISDNType = MSISDNRequestType.DEFAULT;

        /**
         * Flag to indicate instantiation by user or automatic
         */
        private static boolean mUserRequested = false;

        /**
         * OTP Callback object.
         */
        private static OTPCallback mOTPCallback;

        /**
         * Intent to open wizard screen.
         */
        private Intent mIntent;

        /**
         * The registration tries since the app has started.
         */
        private static int mRegisterTries = 0;

        /**
         * Show terms and conditions to the user.
         *
         * @param cb The callback to pass if user accepts terms
         * @param title Dialog title
         * @param message Dialog message
         * @param okButton Whether to show the positive button
         * @param cancelButton Whether to show the negative button
         */
        @Override
        public void showTerms(final TermsCallback cb, String title, String message, boolean okButton, boolean cancelButton) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Accept terms dialog");

            // The callback is kept so rejectAcceptTerms can answer it with false later. It is set
            // back to null once answered, so it is answered only once.
            mTermsCallback = cb;

            DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId(
                    "Accept Terms and Conditions").title(title).message(message).viewType(ViewType.TERMS_AND_CONDITIONS).persistent(true);

            if (okButton)
                params.addButton(mContext.getString(R.string.dialog_accept), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        Preferences.setSmsInterceptMode(mContext, true);

                        DialogManager.dismissDialog(dialog);
                        cb.doTermsCallback(true);
                        mTermsCallback = null;
                    }
                });

            if (cancelButton)
                params.addButton(mContext.getString(R.string.dialog_reject), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        Preferences.setSmsInterceptMode(mContext, false);

                        DialogManager.dismissDialog(dialog);
                        // The user-requested flag is set before the rejection is passed on. UI
                        // listeners get message 105 only after the callback has been answered.
                        UserInput.setUserRequested(true);
                        UserInput.rejectAcceptTerms();
                        JoynService.send(Message.obtain(null, 105));
                    }
                });

            DialogManager.createDialog(params.build());

        }

        /**
         * Reject the terms
         */
        public static void rejectAcceptTerms() {
            // Answers and clears the stored callback. When none is stored, for example after the
            // terms were accepted, this does nothing.
            if (mTermsCallback != null) {
                mTermsCallback.doTermsCallback(false);
                mTermsCallback = null;
            }
        }

        /**
         * Interactive call with end user to get acknowledgement.
         *
         * @param requestId The id associated to the request
         * @param title Dialog title
         * @param message Dialog message
         * @param okButton Positive button caption
         * @param isWebAdress Not used
         */
        @Override
        public void endUserAck(final String requestId, String title, String message, final String okButton, boolean isWebAdress) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "End user ack dialog");

            // This only dismisses the dialog. Nothing is reported back, and requestId and
            // isWebAdress are not read.
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("End User Ack").title(title).message(message).viewType(ViewType.INPUT_NUMBER).persistent(true).addButton(
                    okButton, ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                    }).build();

            DialogManager.createDialog(params);
        }

        /**
         * Show notifications to end user.
         *
         * @param requestId The id associated to the request
         * @param title Dialog title
         * @param message Dialog message
         * @param okButton Positive button caption
         */
        @Override
        public void endUserNotification(final String requestId, String title, String message, final String okButton) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "End user notification dialog");

            final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("End User Notification").title(title).message(message).persistent(true).addButton(
                    okButton, ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                    }).build();

            DialogManager.createDialog(params);
        }



        /**
         * Message to ask end user to confirm or deny a request by SP
         *
         * @param cb The callback which will bridge the response to comlib.
         * @param title Dialog title
         * @param message Dialog message
         * @param okButton Positive button caption
         * @param cancelButton Negative button caption
         * @param isPinNeeded True if PIN is needed to accept or reject the request
         * @param timeOut Time out allowed for ack
         */
        @Override
        public void endUserRequest(final EndUserRequestCallback cb, final String title, final String message, final String okButton, final String cancelButton, final boolean isPinNeeded, final int timeOut) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "End user request dialog");

            DialogParams params;
            // With a PIN, a first dialog collects it and the request dialog opens only once it is
            // filled in. Without a PIN, the request dialog opens directly and both answers carry
            // an empty pin.
            if (isPinNeeded) {
                params = authenticationDialog(mContext.getString(R.string.dialog_otp_title), mContext.getString(R.string.dialog_otp_message), WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                        createEndUserRequestDialogAction(mContext, cb, title, message, okButton, cancelButton, timeOut));
            } else {
                params = endUserRequestDialog(cb, title, message, okButton, cancelButton,  "");
            }

            DialogManager.createDialog(params);
        }

        /**
         * Create dialog action for End User request.
         * @param context
         * @param cb The callback which will bridge the response to comlib.
         * @param title Dialog title
         * @param message Dialog message
         * @param okButton Positive button caption
         * @param cancelButton Negative button caption
         * @param timeOut Time out allowed for ack
         * @return dialog action for End User request.
         */
        private ICustomDialogAction createEndUserRequestDialogAction(final Context context, final EndUserRequestCallback cb, final String title, final String message, final String okButton, final String cancelButton, final int timeOut) {
            return new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // The action expects the dialog to be a CustomButtonDialog, because it reads
                    // the typed text from it.
                    final String pin = ((CustomButtonDialog) dialog).getEditTextValue();

                    // TextUtils.isEmpty treats both null and "" as empty. In that case the dialog
                    // stays open, a toast is shown, and the callback is not answered.
                    if (!TextUtils.isEmpty(pin)) {
                        DialogManager.dismissDialog(dialog);

                        DialogManager.createDialog(endUserRequestDialog(cb, title, message, okButton, cancelButton, pin));
                    } else
                        Toast.makeText(mContext, context.getString(R.string.dialog_otp_warn), Toast.LENGTH_SHORT).show();
                }
            };
        }

        /**
         * Create End User request dialog.
         * @param cb The callback which will bridge the response to comlib.
         * @param pin PIN needed to accept or reject the request
         * @param title Dialog title
         * @param message Dialog message
         * @param okButton Positive button caption
         * @param cancelButton Negative button caption
         * @return End User request dialog
         */
        private DialogParams endUserRequestDialog(final EndUserRequestCallback cb, String title, String message, String okButton, String cancelButton, final String pin) {
            final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("End User Request").title(title).message(message).persistent(true).addButton(
                    okButton, ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            // Both buttons pass the same pin, since the PIN applies to accepting
                            // and rejecting alike.
                            cb.doEndUserRequestCallback(true, pin);
                        }
                    }).addButton(cancelButton, ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    cb.doEndUserRequestCallback(false, pin);
                }
            }).build();

            return params;
        }

        /**
         * Ask end user primary identity: Phone Number or Email Address.
         *
         * @param cb The callback.
         */
        @Override
        public void requestPrimaryIdentity(final PrimaryIdentityCallback cb,List<ServiceProvider> providers,boolean isRetry) {
        	// Providers are grouped by country code, keeping their input order within each group.
        	// An empty list gives an empty map. A null country code becomes a null key, which
        	// HashMap allows.
        	HashMap<String, List<ServiceProvider>> listProviders=new HashMap<String, List<ServiceProvider>>();
        	

        	for(ServiceProvider it:providers){
                String key = it.getCountryCode();
                if(listProviders.containsKey(key)){
                    listProviders.get(key).add(it);
                }else{
                    List<ServiceProvider> list = new ArrayList<ServiceProvider>();
                    list.add(it);
                    listProviders.put(key, list);
                }
            }

            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId(
                    "Request Primary Identity").title(mContext.getString(R.string.dialog_msisdn_title)).viewType(ViewType.SERVICE_PROVIDERS).setListProviders(listProviders).persistent(true).addButton(
                    mContext.getString(R.string.dialog_continue), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            String msisdn = ((CustomButtonDialog) dialog).getEditTextValue();
                            ServiceProvider sp = ((CustomButtonDialog) dialog).getSelectedServiceProvider();
                            // A null or empty number keeps the dialog open with a warning. The
                            // callback is answered only with a non-empty number.
                            if (msisdn != null && msisdn.length() > 0) {
                                DialogManager.dismissDialog(dialog);

                                cb.doPrimaryIdentityCallback(true, PrimaryIdentityType.MSISDN, msisdn, sp);
                            } else
                                Toast.makeText(mContext, mContext.getString(R.string.dialog_msisdn_warn), Toast.LENGTH_SHORT).show();
                        }
                    }).build();

            DialogManager.createDialog(params);
        }

        /**
         * Ask end user very first primary identity: Phone Number or Email Address.
         *
         * @param cb The callback.
         * @param type Type of request (default, reset, retry)
         */
        @Override
        public void requestMSISDN(MSISDNCallback cb, MSISDNRequestType type) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "requestMSISDN | type=" + type);

            mMSISDNCallback = cb;
            mMSISDNType = type;

            // Clear the MSISDN if user want to reset
            if (mMSISDNType == MSISDNRequestType.RESET) {
                // The stored number is cleared before the checks below, so a reset always counts
                // as having no MSISDN. The empty-string test then asks the user again instead of
                // answering the callback with the old number.
                Preferences.storeMSISDN(mContext, "");
                Preferences.setRCSAvailableRolloutAvailable(mContext, true);
            }

            // If the wizard has been shown and the provisioning screen is not on top
            if (Preferences.hasWizardBeenShown(mContext) && !Utils.isTopActivity(mContext, ProvisioningActivity.class.getName())) {
                // The wizard has already been shown and the provisioning screen is not in front.
                // The user is prompted through an ongoing notification instead of a new screen,
                // unless a number is already stored. A stored number answers the callback at once
                // and clears it.
                if (TextUtils.isEmpty(Preferences.getMSISDN(mContext))) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "requestMSISDN | showing notification");
                    addProvisioningOnGoingNotification(mContext.getString(R.string.actionbar_rollout_register_available), IntentCreator.openProvisioningMsisdn(mContext));
                    JoynService.send(Message.obtain(null, 117));
                } else {
                    cb.doMSISDNCallback(true, Preferences.getMSISDN(mContext));
                    resetMSISDNCallback();
                }
                // The request has been handled here, so it is no longer pending.
                JoynService.mPendingMSISDNProvisioning = false;
            }
            // App is in foreground
            else if (!Utils.isApplicationSentToBackground(mContext)) {
                if (TextUtils.isEmpty(Preferences.getMSISDN(mContext))) {
                    mIntent = IntentCreator.openProvisioningMsisdn(mContext);
                    mContext.startActivity(mIntent);
                } else {
                    cb.doMSISDNCallback(true, Preferences.getMSISDN(mContext));
                    resetMSISDNCallback();
                }
                // A request handled in the foreground is recorded as not user-requested.
                setUserRequested(false);
                JoynService.mPendingMSISDNProvisioning = false;
            } else {
                // The app is in the background and the wizard has not been shown yet. Only the
                // pending flag is set, and the callback stays in mMSISDNCallback so it can be
                // fetched later with getMSISDNCallback.
                JoynService.mPendingMSISDNProvisioning = true;
            }
        }

        /**
         * Ask end user for OTP. If the app is in background the request is marked as pending.
         *
         * @param cb The callback.
         */
        @Override
        public void requestOTP(final OTPCallback cb) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Request OTP dialog");

            // Store the cb
            mOTPCallback = cb;

            // If the wizard has been shown and the provisioning screen is not on top
            if (Preferences.hasWizardBeenShown(mContext) && !Utils.isTopActivity(mContext, ProvisioningActivity.class.getName())) {
                // Unlike the MSISDN path, there is no stored OTP to answer with, so this branch
                // always shows the notification.
                addProvisioningOnGoingNotification(mContext.getString(R.string.provisioning_joyn_password_text), IntentCreator.openProvisioningOtp(mContext));
                JoynService.send(Message.obtain(null, 117));
                JoynService.mPendingOTPProvisioning = false;
            }
            // App is in foreground
            else if (!Utils.isApplicationSentToBackground(mContext)) {
                mIntent = IntentCreator.openProvisioningOtp(mContext);
                mContext.startActivity(mIntent);
                setUserRequested(false);
                JoynService.mPendingOTPProvisioning = false;
            } else {
                // Same as the MSISDN case: the request is only marked pending, and the OTP
                // callback stays stored for getOTPCallback.
                JoynService.mPendingOTPProvisioning = true;
            }
        }

        /**
         * Add provisioning on going notification.
         *
         * @param message
         * @param intent
         */
        private void addProvisioningOnGoingNotification(String message, Intent intent){
            // Id 1000 must stay equal to the id passed to cancelNotification in
            // cancelRequestMSISDN and cancelRequestOTP. Otherwise the ongoing registering
            // notification is never removed. The MSISDN and OTP paths share this id.
            Notification ongoingNotification = new Notification(1000,
                    NotificationType.NOTIFICATION_REGISTER,
                    WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), mContext.getString(R.string.app_name), message,
                    mContext.getString(R.string.dialog_registering), 0, intent, -1, null);
            StatusNotificationManager.createNotification(mContext, ongoingNotification);
        }

        /**
         * Ask end user to access roaming networks.
         *
         * @param cb The callback.
         */
        @Override
        public void requestRoamingAccess(final RoamingAccessCallback cb) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Request roaming access");

            // Id "109" is also used to dismiss the dialog, both before it is shown and in
            // cancelRequestRoamingAccess. Any earlier roaming dialog is closed first, so at most
            // one is shown.
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM).dialogId(
                    "109").title(mContext.getString(R.string.dialog_roaming_check_title)).message(
                    mContext.getString(R.string.dialog_roaming_check_message)).componentMessage(mContext.getString(R.string.chat_make_as_default)).viewType(ViewType.CHECKBOX).persistent(true).addButton(
                    mContext.getString(R.string.dialog_roaming_check_off), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            boolean isChecked = ((CustomButtonDialog) dialog).getSelectedValue();

                            // The preference is written only when the checkbox is ticked, 0 for
                            // off and 1 for on. If it is unticked, the stored choice is left as it
                            // was and only this request is answered.
                            if (isChecked)
                                Preferences.setRcseWhileRoaming(mContext, 0);

                            cb.doRoamingAccessCallback(false);
                            DialogManager.dismissDialog(dialog);
                        }
                    }).addButton(mContext.getString(R.string.dialog_roaming_check_on), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    boolean isChecked = ((CustomButtonDialog) dialog).getSelectedValue();

                    if (isChecked)
                        Preferences.setRcseWhileRoaming(mContext, 1);

                    cb.doRoamingAccessCallback(true);
                    DialogManager.dismissDialog(dialog);
                }
            }).build();

            // Cancel last request
            DialogManager.dismissDialog("109");

            DialogManager.createDialog(params);
        }

        /**
         * Cancel show roaming dialog.
         */
        @Override
        public void cancelRequestRoamingAccess() {
            DialogManager.dismissDialog("109");
        }

        /**
         * Create authentication dialog.
         *
         * @param title
         * @param message
         * @param resourceId
         * @param action
         *
         * @return Dialog params.
         */
        private DialogParams authenticationDialog(String title, String message, int resourceId, ICustomDialogAction action) {
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Authentication").title(title).message(
                    message).persistent(true).addButton(mContext.getString(R.string.dialog_continue), ButtonType.BUTTON_POSITIVE, action).build();

            return params;
        }

        /**
         * Cancel show phone number / e-mail address dialog
         */
        @Override
        public void cancelRequestMSISDN() {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "User Input | cancelRequestMSISDN");

            JoynService.send(Message.obtain(null, 119));

            // Broadcast to auto login
            if (Preferences.shouldBroadcastToAutoLogin(mContext)) {
                sendToAutoLogin();
                Preferences.broadcastToAutoLogin(mContext, false);
            }

            // This removes the ongoing registering notification posted with id 1000.
            StatusNotificationManager.cancelNotification(mContext, 1000);
        }

        /**
         * Cancel show OTP dialog.
         */
        @Override
        public void cancelRequestOTP() {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "User Input | cancelRequestOTP");

            JoynService.send(Message.obtain(null, 119));

            // Broadcast to auto login
            if (Preferences.shouldBroadcastToAutoLogin(mContext)) {
                sendToAutoLogin();
                Preferences.broadcastToAutoLogin(mContext, false);
            }

            StatusNotificationManager.cancelNotification(mContext, 1000);
        }

        /**
         * Cancel show phone number / e-mail address dialog
         */
        @Override
        public void cancelRequestPrimaryIdentity() {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "User Input | cancelRequestPrimaryIdentity");

            JoynService.send(Message.obtain(null, 108));
        }

        /**
         * Cancel show terms dialog
         */
        @Override
        public void cancelShowTerms() {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "User Input | cancelShowTerms");

            JoynService.send(Message.obtain(null, 107));
        }

        /**
         * Reset a stored OTP callback and notify the listeners.
         */
        public static void ignoreOtpRequest() {
            // Message 116 is sent only when a callback was stored, so repeated calls notify the UI
            // once.
            if (mOTPCallback != null) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "User Input | ignoreOtpRequest");

                // Reset the wizard callback
                mOTPCallback = null;
                JoynService.send(Message.obtain(null, 116));
            }
        }

        /**
         * Reset the register tries.
         */
        public static void resetRegisterTries() {
            mRegisterTries = 0;
        }

        /**
         * Increment the register tries.
         */
        public static void incrementRegisterTries() {
            mRegisterTries++;
        }

        /**
         * Check whether the app has reached the max tries of msisdn.
         *
         * @return true if number of tries reached the max limit, otherwise, false
         */
        public static boolean reachedMaxTries() {
            // With MAX_TRIES_ALLOWED at 1, the limit is reached at two tries. After
            // resetRegisterTries the count is 0, so this is false and isFirstTry is true. One
            // increment gives 1, which is still false. A second increment gives 2, and this
            // becomes true.
            return mRegisterTries >= MAX_TRIES_ALLOWED + 1;
        }

        /**
         * Check whether is the app first try.
         *
         * @return true if app is in first try, otherwise, false
         */
        public static boolean isFirstTry() {
            return mRegisterTries == 0;
        }

        /**
         * Get stored MSISDN callback.
         *
         * @return MSISDN callback
         */
        public static MSISDNCallback getMSISDNCallback() {
            return mMSISDNCallback;
        }

        /**
         * Check whether MSISDN is of type reset.
         *
         * @return true if MSISDN is of type reset, otherwise, false
         */
        public static boolean isMSISDNReset() {
            return mMSISDNType == MSISDNRequestType.RESET;
        }

        /**
         * Check whether MSISDN is of type retry.
         *
         * @return true if MSISDN is of type retry, otherwise, false
         */
        public static boolean isMSISDNRetry() {
            return mMSISDNType == MSISDNRequestType.RETRY;
        }

        /**
         * Get stored OTP callback.
         *
         * @return OTP callback
         */
        public static OTPCallback getOTPCallback() {
            return mOTPCallback;
        }

        /**
         * Reset the MSISDN callback to null.
         */
        public static void resetMSISDNCallback() {
            mMSISDNCallback = null;
        }

        /**
         * Reset the OTP callback to null.
         */
        public static void resetOTPCallback() {
            mOTPCallback = null;
        }

        /**
         * Set whether the request was made by the user.
         *
         * @param userRequested true if requested by the user
         */
        public static void setUserRequested(boolean userRequested) {
            mUserRequested = userRequested;
        }

        /**
         * Test if the request was made by the user.
         *
         * @return true if requested by the user
         */
        public static boolean getUserRequested() {
            return mUserRequested;
        }

        /**
         * Indicates if MSISDN was requested and needs to be checked if wizard screen is already shown.
         *
         * @return true if the MSISDN request is pending
         */
        public static boolean getPendingMSISDNProviosioning() {
            // This is true only after a request arrived while the app was in the background before
            // the wizard was shown. Handling a request in either other branch clears it.
            return mPendingMSISDNProvisioning;
        }

        /**
         * Indicates if OTP was requested and needs to be checked if wizard screen is already shown.
         *
         * @return true if the OTP request is pending
         */
        public static boolean getPendingOTPProviosioning() {
            return mPendingOTPProvisioning;
        }

        /**
         * Indicates if MSISDN has been requested during provisioning.
         *
         * @param state
         */
        public static void setPendingMSISDNProviosioning(boolean state) {
            mPendingMSISDNProvisioning = state;
        }

        /**
         * Indicates if OTP has been requested during provisioning.
         *
         * @param state
         */
        public static void setPendingOTPProviosioning(boolean state) {
            mPendingOTPProvisioning = state;
        }
    }
}
