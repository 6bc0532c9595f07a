package com.calmetra.wmc;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.ServiceProvider;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.UserInputUtils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * User Input
 */
public class UserInputImpl extends UserInputInterface {

    /**
     * Read once when the class loads, and every dialog string, preference and started activity
     * here goes through this context. All the state below is static, so every instance shares it.
     */
    private static Context appContext = AppContextHolder.getContext();
    private static OTPCallback otpCallback;
    private static MSISDNCallback msisdnCallback;
    private static TermsCallback termsCallback;
    private static boolean pendingMsisdnProvisioning = false;
    private static boolean pendingOtpRequest = false;
    private static int msisdnType = 0;
    private static boolean userRequested = false;
    private static boolean userOtpRequested = false;
    private static boolean tapToChangeNumber = false;
    private static int registerTries = 0;

    @Override
    public void showTerms(final TermsCallback callback, String header, String title, boolean acceptButton,
                          boolean rejectButton, int days, String termsLink) {

        Logger.debug("UserInput", "Accept terms dialog");
        // Kept so rejectAcceptTerms can answer false from outside the dialog. The accept button
        // calls its own callback and then clears this field, so a later rejectAcceptTerms does not
        // answer a second time.
        termsCallback = callback;

        DialogConfig.Builder dialog = new DialogConfig.Builder(0, 2)
                .dialogId("Accept Terms and Conditions")
                .title(header)
                .message(title)
                .viewType(9)
                .persistent(true);
        // Each button is added only when its flag is set. With both flags false, the dialog is
        // created with no buttons.
        if (acceptButton) {
            dialog.addButton(appContext.getString(R.string.dialog_accept), 0, new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    // The intercept mode is stored before dismissing and before the callback, so
                    // it is already set when the callback runs.
                    PreferencesHelper.setSmsInterceptMode(appContext, true);
                    DialogManager.dismissDialog(dialogFragment);
                    //Set critical accept terms
                    callback.doTermsCallback(true);
                    termsCallback = null;
                }
            });
        }
        if (rejectButton) {
            dialog.addButton(appContext.getString(R.string.dialog_reject), 2, new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    PreferencesHelper.setSmsInterceptMode(appContext, false);
                    DialogManager.dismissDialog(dialogFragment);
                    //Reject critical accept terms
                    UserInputImpl.setUserRequested(true);
                    // This answers whatever callback termsCallback holds at click time and then
                    // clears it. If the field is already null, nothing is reported.
                    rejectAcceptTerms();
                    AppService.send(Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY_SERVICE));
                }
            });
        }
        DialogManager.createDialog(dialog.build());
    }

    /**
     * Rejects the accept terms dialog
     */
    public static void rejectAcceptTerms() {
        //Reject critical accept terms
        if (termsCallback != null) {
            termsCallback.doTermsCallback(false);
            termsCallback = null;
        }
    }

    @Override
    public void endUserAck(String header, String title, String message, String buttonName, boolean termButton) {
        Logger.debug("UserInput", "End user ack dialog");
        DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                .dialogId("End User Ack")
                .title(title)
                .message(message)
                .viewType(1)
                .persistent(true)
                .addButton(buttonName, 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .build());
    }

    @Override
    public void endUserNotification(String header, String title, String notificationText, String buttonName) {
        Logger.debug("UserInput", "End user notification dialog");
        DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                .dialogId("End User Notification")
                .title(title)
                .message(notificationText)
                .persistent(true)
                .addButton(buttonName, 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .build());
    }

    @Override
    public void endUserRequest(final EndUserRequestCallback callback, final String header, final String title,
                               final String positiveButton, final String negativeButton, final boolean requestOTP, final int timeout) {
        Logger.debug("UserInput", "End user request dialog");
        DialogConfig config;
        // With requestOTP set, the user first enters a code in the authentication dialog. Only a
        // non-empty code leads on to the request dialog, and both of its answers carry that code.
        if (requestOTP) {
            int applicationIcon = AppContextHolder.getAttributeId(R.attr.applicationNotificationIcon);
            DialogConfig tempConfig = buildAuthenticationDialog(
                    appContext.getString(R.string.dialog_otp_title),
                    appContext.getString(R.string.dialog_otp_message),
                    applicationIcon,
                    createOtpSubmitListener(appContext, callback, header, title, positiveButton, negativeButton,
                            timeout));
            config = tempConfig;
        } else {
            // Without an OTP step, both answers carry an empty string. As in the OTP path, the
            // request's title becomes the dialog message.
            config = buildEndUserRequestDialog(callback, header, title, positiveButton, negativeButton, "");
        }
        DialogManager.createDialog(config);
    }

    /**
     * Not handled.
     *
     * @param callback - Client callback
     */
    @Override
    public void requestCellularNetworkAccess(CellularNetworkAccessCallback callback) {
    }

    /**
     * Create a listener to be invoked when button is clicked in otp dialog
     *
     * @return Listener to be invoked
     */
    private SelectionListener createOtpSubmitListener(final Context context, final EndUserRequestCallback callback,
                                                      final String header, final String title, final String positiveButton,
                                                      final String negativeButton, final int timeout) {
        return new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                // The listener assumes the dialog is a CustomButtonDialog; any other fragment type
                // throws ClassCastException.
                final CustomButtonDialog mFragment = (CustomButtonDialog) dialogFragment;
                final String otp = mFragment.getEditTextValue();
                // Null or empty input keeps the dialog open and only shows a warning toast.
                if (!TextUtils.isEmpty(otp)) {
                    DialogManager.dismissDialog(dialogFragment);
                    DialogManager.createDialog(buildEndUserRequestDialog(callback, header, title, positiveButton,
                            negativeButton, otp));
                } else {
                    Toast.makeText(appContext, context.getString(R.string.dialog_otp_warn), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Build the end user request dialog
     *
     * @return DialogConfig
     */
    private DialogConfig buildEndUserRequestDialog(final EndUserRequestCallback callback, final String header,
                                                   final String message, final String positiveButton,
                                                   final String negativeButton, final String otp) {
        return new DialogConfig.Builder(0, 2)
                .dialogId("End User Request")
                .title(header)
                .message(message)
                .persistent(true)
                .addButton(positiveButton, 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                        // Both buttons dismiss first and then report, and only the boolean tells
                        // accept from decline.
                        callback.doEndUserRequestCallback(true, otp);
                    }
                })
                .addButton(negativeButton, 2, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                        callback.doEndUserRequestCallback(false, otp);
                    }
                })
                .build();
    }

    /**
     * Display a dialog to request the Primary Identity Selection for the current user.
     * <p>
     * The providers are grouped by country code.
     *
     * @param callback            Object to {@link com.dortatra.wcl.UserInputInterface.PrimaryIdentityCallback implements the Primary Identity callback method}.
     * @param supportedProviders  List with the credentials providers available in the device.
     * @param primaryIdentityType Primary Identity type to be requested.
     */
    @Override
    public void requestPrimaryIdentity(final PrimaryIdentityCallback callback,
                                       List<ServiceProvider> supportedProviders,
                                       int primaryIdentityType) {
        //Prepare list of providers
        HashMap<String, List<ServiceProvider>> listProviders = new HashMap<>();
        // Providers are grouped by country code. Within a group they keep their input order, but
        // the HashMap gives the groups no fixed order. An empty list still shows the dialog, with
        // no providers.
        for (ServiceProvider provider : supportedProviders) {
            String brand = provider.getCountryCode();
            if (listProviders.containsKey(brand)) {
                listProviders.get(brand).add(provider);
            } else {
                List<ServiceProvider> providers = new ArrayList<>();
                providers.add(provider);
                listProviders.put(brand, providers);
            }
        }

        DialogConfig dialog = new DialogConfig.Builder(0, 2)
                .dialogId("Request Primary Identity")
                .title(appContext.getString(R.string.dialog_msisdn_title))
                .viewType(4)
                .setListProviders(listProviders)
                .persistent(true)
                .addButton(appContext.getString(R.string.dialog_continue), 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        final CustomButtonDialog mFragment = (CustomButtonDialog) dialogFragment;
                        final String msisdn = mFragment.getEditTextValue();
                        final ServiceProvider spProvider = mFragment.getSelectedServiceProvider();
                        // A missing or empty number keeps the dialog open. On success the answer
                        // is always true with 0, and the selected provider is passed on as the
                        // dialog returns it.
                        if (msisdn != null && msisdn.length() > 0) {
                            DialogManager.dismissDialog(dialogFragment);
                            callback.doPrimaryIdentityCallback(true, 0, msisdn, spProvider);
                        } else {
                            Toast.makeText(appContext, appContext.getString(R.string.dialog_msisdn_warn), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .build();
        DialogManager.createDialog(dialog);
    }

    /**
     * Request manually the MSISDN
     *
     * @param c    - Client callback to be invoked with the MSISDN
     * @param type - The type of provisioning to be performed.
     */
    @Override
    public void requestMSISDN(MSISDNCallback c, int type) {
        Logger.debug("UserInput", "requestMSISDN | type=" + type);
        // Stored before branching, so isMSISDNReset, isMSISDNRetry and getMSISDNCallback reflect
        // this request even when it stays pending.
        msisdnCallback = c;
        msisdnType = type;

        // Type 2 is the value isMSISDNReset reports. The stored number is cleared before any
        // branch below reads it back through getMSISDN.
        if (msisdnType == 2) {
            PreferencesHelper.storeMSISDN(appContext, "");
            PreferencesHelper.setRCSAvailableRolloutAvailable(appContext, true);
        }

        // When the selected SIM's network is not allowed, the request is refused at once. Both
        // pending notification flags are cleared, together with notification
        // NOTIFICATION_REGISTER_ID, the same one the cancel methods remove.
        if (!WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim())) {
            c.doMSISDNCallback(false, "");
            PreferencesHelper.putBoolean(appContext, "pending_tap_to_setup_notification", false);
            PreferencesHelper.putBoolean(appContext, "pending_setup_successful_notification", false);
            NotificationHelper.cancelNotification(appContext, Values.NOTIFICATION_REGISTER_ID);
        } else if (PreferencesHelper.hasWizardBeenShown(appContext) && !AppUtils.isTopActivity(appContext,
                ProvisioningActivity.class.getName())) {
            // The wizard is done and the provisioning screen is not on top. With no stored number
            // the user is prompted through a notification; otherwise the stored number is answered
            // at once.
            if (TextUtils.isEmpty(PreferencesHelper.getMSISDN(appContext))) {
                if (UserInputUtils.canShowProvisioningNotification(appContext)) {
                    Logger.debug("UserInput", "requestMSISDN | showing notification");
                    // Show notification to request MSISDN
                    UserInputUtils.triggerNotification(appContext);
                } else {
                    Logger.debug("UserInput", "requestMSISDN | not showing notification");
                }

                // Sent whether or not the notification was shown.
                Message msg = Message.obtain(null, Values.MSG_PROVISIONING_NOW_ACTIVE);
                AppService.send(msg);
            } else {
                // MSISDN was already received, warn the client directly
                c.doMSISDNCallback(true, PreferencesHelper.getMSISDN(appContext));
                // Dropping the callback after answering makes getMSISDNCallback return null, so
                // later readers see no open request.
                resetMSISDNCallback();
            }
            // Clear other pending flag
            pendingMsisdnProvisioning = false;
        } else if (!AppUtils.isApplicationSentToBackground(appContext)) {
            if (TextUtils.isEmpty(PreferencesHelper.getMSISDN(appContext))) {
                // Set pending MSISDN to provide later
                pendingMsisdnProvisioning = true;
                // Check if we are in on the OOBE, let's not start the provisioning
                if (AppUtils.isTopActivity(appContext, OobeWizardActivity.class.getName())) {
                    // While the wizard is on top no screen is opened, and the request stays
                    // pending for later.
                    pendingMsisdnProvisioning = true;
                } else if (msisdnType == 1 || msisdnType == 2) {
                    // Only types 1 and 2 open the provisioning screen here. Any other type leaves
                    // the request pending with no screen opened.
                    Intent intent = IntentUtils.openProvisioningMsisdn(appContext, false);
                    appContext.startActivity(intent);
                }
            } else {
                // MSISDN was already received, warn the client directly
                c.doMSISDNCallback(true, PreferencesHelper.getMSISDN(appContext));

                // Reset MSISDN callback
                resetMSISDNCallback();

                // Reset pending MSISDN request
                pendingMsisdnProvisioning = false;
            }

            // Reset user requested flag
            setUserRequested(false);
        } else {
            // Set flag to pending
            pendingMsisdnProvisioning = true;
        }
    }

    /**
     * Request manually the OTP
     *
     * @param c    - Client callback to be invoked with the OTP
     * @param type - credential type for which we are requesting OTP
     */
    @Override
    public void requestOTP(OTPCallback c, int type) {
        Logger.debug("UserInput", "Request OTP dialog");
        otpCallback = c;
        // There are three outcomes. With the wizard done and the app in the background, a status
        // bar notification is shown. With the app in the foreground, the OTP screen opens
        // directly. With the app in the background before the wizard, the request is only marked
        // pending. The callback is stored in every case and cleared only by resetOTPCallback.
        if (PreferencesHelper.hasWizardBeenShown(appContext) && AppUtils.isApplicationSentToBackground
                (appContext)) {
            // Add notification to the status bar
            NotificationHelper.addProvisioningOnGoingNotification(appContext,
                    appContext.getString(R.string.provisioning_joyn_password_text),
                    IntentUtils.openProvisioningOtp(appContext), false);

            Message msg = Message.obtain(null, Values.MSG_PROVISIONING_NOW_ACTIVE);
            AppService.send(msg);
            // Not left pending, since the notification now carries the request.
            pendingOtpRequest = false;
        } else if (!AppUtils.isApplicationSentToBackground(appContext)) {
            //Launch otp screen
            Intent intent = IntentUtils.openProvisioningOtp(appContext);
            appContext.startActivity(intent);

            // Reset user requested flag
            setUserRequested(false);
            pendingOtpRequest = false;
        } else {
            // Mark the OTP request as pending
            pendingOtpRequest = true;
        }
    }

    /**
     * Build an authentication dialog
     *
     * @param title             Dialog title
     * @param message           Dialog message
     * @param applicationIcon   Application icon id
     * @param selectionListener Listener to be called when button is clicked
     * @return Dialog config object
     */
    private DialogConfig buildAuthenticationDialog(String title, String message, int applicationIcon,
                                                   SelectionListener selectionListener) {
        return new DialogConfig.Builder(0, 2)
                .dialogId("Authentication")
                .title(title)
                .message(message)
                .viewType(1)
                .persistent(true)
                .addButton(appContext.getString(R.string.dialog_continue), 0,
                        selectionListener)
                .build();
    }

    /**
     * Notifies the UI that network access is no longer required
     */
    @Override
    public void cancelRequestCellularNetworkAccess() {
    }

    /**
     * Notifies the UI to clean UI components updated due to a previous {@link #requestMSISDN(MSISDNCallback, int)} request.
     */
    @Override
    public void cancelRequestMSISDN() {
        // The alarm is restarted before MSG_TERMINATE_WIFI_PROVISIONING_CANCELED and the
        // notification cancel. This method leaves msisdnCallback and msisdnType as they are.
        UserInputUtils.restartProvisioningNotificationAlarm(appContext);

        // Cancel MSISDN request
        Logger.debug("UserInput", "User Input | cancelRequestMSISDN");
        // The same MSG_TERMINATE_WIFI_PROVISIONING_CANCELED is sent by cancelRequestOTP.
        AppService.send(Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING_CANCELED));

        // Warn automatic login the MSISDN request has finished
        if (PreferencesHelper.shouldBroadcastToAutoLogin(appContext)) {
            // Notify AutoLogin
            AppService.sendToAutoLogin();

            // Clear flag
            PreferencesHelper.broadcastToAutoLogin(appContext, false);
        }

        // Clear the provisioning notification
        NotificationHelper.cancelNotification(appContext, Values.NOTIFICATION_REGISTER_ID);

        // Cancel flag MSISDN provisioning
        pendingMsisdnProvisioning = false;
    }

    /**
     * Notifies the UI to clean UI components updated due to a previous {@link #requestOTP(OTPCallback, int)}
     * request.
     */
    @Override
    public void cancelRequestOTP() {
        // Cancel OTP request
        Logger.debug("UserInput", "User Input | cancelRequestOTP");
        // Unlike cancelRequestMSISDN, this neither restarts the notification alarm nor touches a
        // pending flag.
        AppService.send(Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING_CANCELED));

        // Warn automatic login the OTP request has finished
        if (PreferencesHelper.shouldBroadcastToAutoLogin(appContext)) {
            // Notify AutoLogin
            AppService.sendToAutoLogin();

            // Clear flag
            PreferencesHelper.broadcastToAutoLogin(appContext, false);
        }

        // Clear the provisioning notification
        NotificationHelper.cancelNotification(appContext, Values.NOTIFICATION_REGISTER_ID);
    }

    /**
     * Notifies the UI about the necessity to request a permission from the device user.
     *
     * @param permissionCallback - The callback to invoke once the permission has been requested/dismissed to the device user.
     */
    @Override
    public void requestPermission(PermissionCallback permissionCallback) {
        Logger.debug("UserInput", "User Input | requestPermission");
        // Answered at once, with no prompt shown to the user.
        permissionCallback.doPermissionCallback();
    }

    /**
     * Notifies the UI to cancel a previous request for permission made to the device user
     * by calling {@link #requestPermission(PermissionCallback)}.
     */
    @Override
    public void cancelRequestPermission() {
        Logger.debug("UserInput", "User Input | cancelRequestPermission");
    }

    /**
     * Notifies the UI to cancel a previous request for Primary Identity made to the device user
     * by calling {@link #requestPrimaryIdentity(PrimaryIdentityCallback, List, int)}.
     */
    @Override
    public void cancelRequestPrimaryIdentity() {
        Logger.debug("UserInput", "User Input | cancelRequestPrimaryIdentity");
        // Only forwarded to AppService, and no callback is cleared here.
        AppService.send(Message.obtain(null, Values.MSG_TERMINATE_PRIMARY_IDENTITY));
    }

    /**
     * Notifies the UI to cancel a previous request for terms accept request made to the device user
     * by calling {@link #showTerms(TermsCallback, String, String, boolean, boolean, int, String)}.
     */
    @Override
    public void cancelShowTerms() {
        Logger.debug("UserInput", "User Input | cancelShowTerms");
        // Only forwarded to AppService. termsCallback stays set, so rejectAcceptTerms can still
        // answer it.
        AppService.send(Message.obtain(null, Values.MSG_TERMINATE_SHOW_TERMS));
    }

    /**
     * Reset register tries
     */
    public static void resetRegisterTries() {
        registerTries = 0;
    }

    /**
     * Increment register number of tries
     */
    public static void incrementRegisterTries() {
        registerTries++;
    }

    /**
     * Check if we reached the maximum number of registration tries
     *
     * @return True if reached, False otherwise
     */
    public static boolean reachedMaxTries() {
        // True from the fifth counted try on. The counter is static and goes back to 0 only
        // through resetRegisterTries.
        return (registerTries >= 5);
    }

    /**
     * @return Current MSISDN Callback or null if it was not set
     */
    public static MSISDNCallback getMSISDNCallback() {
        return msisdnCallback;
    }

    /**
     * Check if the provisioning has been requested by the number reset feature
     *
     * @return True if msisdn is reset, False otherwise
     */
    public static boolean isMSISDNReset() {
        // msisdnType is 0 by default and after resetMSISDNType, 1 for a retry and 2 for a number
        // reset. requestMSISDN sets it from its type argument.
        return msisdnType == 2;
    }

    /**
     * Check if MSISDN retry triggered the request
     *
     * @return True if is retry, False otherwise
     */
    public static boolean isMSISDNRetry() {
        return msisdnType == 1;
    }

    /**
     * Reset MSISDN Type
     */
    public static void resetMSISDNType() {
        msisdnType = 0;
    }

    /**
     * @return Current OTP Callback or null if it was not set
     */
    public static OTPCallback getOTPCallback() {
        return otpCallback;
    }

    /**
     * Reset/clear the MSISDN callback
     */
    public static void resetMSISDNCallback() {
        msisdnCallback = null;
    }

    /**
     * Reset/clear the OTP callback
     */
    public static void resetOTPCallback() {
        otpCallback = null;
    }

    /**
     * Set user requested flag
     *
     * @param value True if requested by user, False otherwise.
     */
    public static void setUserRequested(boolean value) {
        userRequested = value;
    }

    /**
     * Whether the OTP was requested by the user
     *
     * @return True if the OTP was requested by the user, False otherwise
     * @see UserInputImpl#setUserOTPRequested(boolean)
     */
    public static boolean getUserOTPRequested() {
        return userOtpRequested;
    }

    /**
     * Set if the OTP is requested by the user
     *
     * @param userOTPRequested True if requested by the user, False otherwise
     */
    public static void setUserOTPRequested(boolean userOTPRequested) {
        userOtpRequested = userOTPRequested;
    }

    /**
     * Check if the user requested the number change
     *
     * @return True if tapping to change number is active, False otherwise
     */
    public static boolean isTapToChangeNumber() {
        return tapToChangeNumber;
    }

    /**
     * Set tapping to change number flag
     *
     * @param value True if tapping to change number is active, False otherwise
     */
    public static void setTapToChangeNumber(boolean value) {
        tapToChangeNumber = value;
    }

    /**
     * Gets whether there is an pending MSISDN request or not
     *
     * @return boolean if there is pending MSISDN request or not
     */
    public static boolean getPendingMSISDNProviosioning() {
        return pendingMsisdnProvisioning;
    }

    /**
     * Set pending MSISDN provisioning
     *
     * @param isPending True if there is a pending MSISDN request, False otherwise
     */
    public static void setPendingMSISDNProviosioning(boolean isPending) {
        pendingMsisdnProvisioning = isPending;
    }

    /**
     * Select the active SIM slot.
     *
     * @param simSlotCallback the client callback for the SIM selection.
     * @param activeSimSlots  the list of active SIM slots.
     */
    @Override
    public void selectActiveSIMSlot(SelectActiveSIMSlotCallback simSlotCallback, List<SIMSlotInfo> activeSimSlots) {
        //Check if T&C have been accepted
        if (!PreferencesHelper.getTermsAndConditionsAcceptance(AppContextHolder.getContext())
                && !AppUtils.isSystemApp(AppContextHolder.getContext())) {
            Logger.debug("UserInput", "selectActiveSIMSlot | !Terms && !System | null");
            // Without accepted terms, a non-system app is given no slot, and neither slot list is
            // looked at.
            simSlotCallback.selectActiveSIMSlot(null);
        } else {
            // A saved slot is reused only when an entry in activeSimSlots has the same id.
            // Otherwise the code falls through to the scan below.
            String slotId = PreferencesHelper.getSelectedSim(AppContextHolder.getContext());
            // Check if a sim card was selected and it is in the available sims list
            if (!TextUtils.isEmpty(slotId)) {
                for (SIMSlotInfo slotInfo : activeSimSlots) {
                    if (slotInfo.getId().equals(slotId)) {
                        Logger.debug("UserInput", "selectActiveSIMSlot | slotId = " + slotInfo.getSlotId() + " | mcc" +
                                " = " + slotInfo.getMCC() +
                                " | mnc = " + slotInfo.getMNC());
                        PreferencesHelper.setSelectedSim(AppContextHolder.getContext(), slotInfo.getId());
                        simSlotCallback.selectActiveSIMSlot(slotInfo);
                        return;
                    }
                }
            }

            //Check if the network is allowed in one of the available slots
            if (AppUtils.isSystemApp(AppContextHolder.getContext()) || PreferencesHelper
                    .getTermsAndConditionsAcceptance(AppContextHolder.getContext())) {
                // The fallback scans SimUtils.getAvailableSimsList rather than activeSimSlots, and
                // the first slot whose MCC and MNC are allowed wins, in list order. Its id is
                // saved so the saved-slot check above can match it on a later call.
                List<SIMSlotInfo> sims = SimUtils.getAvailableSimsList();
                for (SIMSlotInfo slotInfo : sims) {
                    if (WmcCommonApplication.getWmcApplication().isNetworkAllowed(slotInfo.getMCC(),
                            slotInfo.getMNC())) {
                        Logger.debug("UserInput", "selectActiveSIMSlot | slotId = " + slotInfo.getSlotId() + " | mcc" +
                                " = " + slotInfo.getMCC() +
                                " | mnc = " + slotInfo.getMNC());
                        PreferencesHelper.setSelectedSim(AppContextHolder.getContext(), slotInfo.getId());
                        simSlotCallback.selectActiveSIMSlot(slotInfo);
                        return;
                    }
                }
            }
            // No allowed SIM slot found
            Logger.debug("UserInput", "selectActiveSIMSlot | null");
            // Reached when no saved slot matched and no available slot is allowed, including when
            // both lists are empty.
            simSlotCallback.selectActiveSIMSlot(null);
        }
    }

    /**
     * Notifies the UI to cancel the SIM slot selection request made to the device user by
     * previously calling {@link #selectActiveSIMSlot(SelectActiveSIMSlotCallback, List)}.
     */
    @Override
    public void cancelSelectActiveSIMSlot() {

    }

}
