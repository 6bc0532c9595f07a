package com.ixvoza.common_library.messageplus;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;

import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.clientsettings.IClientSettingsAPI;
import com.ixvoza.common_library.contacts.IContactsAPI;
import com.ixvoza.common_library.messageplus.cb.ICheckIfVodafoneCallback;
import com.ixvoza.common_library.messageplus.cb.IWebAccessStateCallback;
import com.ixvoza.common_library.messageplus.cb.IWebAccessVideoShareStateCallback;

import java.util.Date;

/**
 * What the message-plus plug-in offers to the common library and to the call-plus side.
 */
public interface IMPlusAPI {

    /**
     * Result of {@link #checkSimStatus(Context)}.
     */
    enum CHECK_SIM_STATUS {
        OK,
        PHONE_PERMISSION,
        NO_SIM_CARD,
        NO_SIM_CARD_WHITELISTED
    }

    String getVersionName(Context context);
    void launchMessagePlus(Context context);
    void launchMessagePlusWizard(Context context);
    void launchCallPlusWizard(Context context);
    boolean isWizardComplete(Context context);
    void showAutoDownloadSetting(Context context, @DrawableRes int icon);
    void showServiceOptionsSetting(Context context, @DrawableRes int icon);
    boolean isRcsServiceEnabled(Context context);
    void sendMessageInChatThread(Context context, String number, String body, boolean autosend);
    void openSingleMessageComposer(Context context, String body);
    IContactsAPI getContactsAPI();
    void checkIfVodafone(String phoneNumber, Capabilities capabilities, ICheckIfVodafoneCallback callback);
    boolean markAsInvited(String phoneNumber);
    IClientSettingsAPI getClientSettingsAPI();
    void onLowMemory();
    void showCallShareContentView(Context context, String from);
    void showCallShareContentView(Context context, String from, int callId);
    int getVideoShareSupport(Capabilities capabilities);
    Intent getOpenChatNotificationIntent(Context context, String number, boolean finishOnReturnToCall);
    Intent getOpenChatListNotificationIntent(Context context);
    void launchPhonePermissionScreen(Context context);
    String getStaticMapsApiKey();
    boolean isCOMLibSetupCompleted();
    void subscribeCOMLibSetupState(COMLibImpl.ICOMBLibInitializationCallback callback);
    void unsubscribeCOMLibSetupState(COMLibImpl.ICOMBLibInitializationCallback callback);
    void launchUpgradeScreen(Context context);
    boolean userDidProvisioning(Context context);
    boolean needsToShowWebAccessWhatsNewTour(Context context);
    void showWebAccessWhatsNewTour(Context context);
    boolean isWebAccessEnabled();
    void showWebAccessSetting(Context context);
    boolean isWebAccessConnected();
    void subscribeWebAccessConnectionState(IWebAccessStateCallback webAccessStateCallback);
    void unsubscribeWebAccessConnectionState(IWebAccessStateCallback webAccessStateCallback);
    void onPermissionGranted(String permissionGroup);
    boolean isWebAccessVideoSharing();
    void subscribeWebAccessVideoShareState(IWebAccessVideoShareStateCallback callback);
    void unsubscribeWebAccessVideoShareState(IWebAccessVideoShareStateCallback callback);
    SIMSlotInfo getSelectedSimCardForCalls(Context context);
    void showManageSimCardForCallsSetting(Context context);
    boolean isMultiSim();
    CHECK_SIM_STATUS checkSimStatus(Context context);
    void apdexEventReport(ReportDefinitions.ReportKey reportKey, Date startDate, Date endDate, String extraField);
    boolean isSelectedSimRcsWhitelisted();
    boolean isRcsWhitelisted(String mcc, String mnc);
    String getContactUsUrl();
    String getFaqUrl();
    boolean isNetworkAllowed();
    boolean isSimCardInfoAvailable();
    String getPrivacyUrl();
    String getTermsUrl();
    boolean isAnotherRcsClientEnabled(Context context);
    void askToDisableOtherRcsClient(Context context);
}
