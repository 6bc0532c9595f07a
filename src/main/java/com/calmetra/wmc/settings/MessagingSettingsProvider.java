/*
 * Supplies the messaging library with the app's settings by implementing IMPlusSettings. Most
 * answers are read from PreferencesHelper, some are fixed constants, and a few are built on the
 * spot. getAdditionalConfigSettings tags the client version with the install type, and
 * getFtPluginRegexMap gathers mime-type/regex pairs from installed extensions and known plugins.
 * getFormattedString fills SMS templates for file-transfer links, locations and unknown senders.
 * The class holds no state of its own and reads the application context, preferences or plugin
 * managers on each call that needs them.
 */
package com.calmetra.wmc.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.garvivan.extension.library.parser.Action;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.library.utils.ExtensionObjectSerializer;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.messageplus.IMPlusSettings;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.api.settings.AppSettingsDefinitions;
import com.dortatra.wcl.api.settings.AppSettingsFormatData;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.core.AppConfig;
import com.calmetra.wmc.database.adapters.PluginFtInfoDatabaseAdapter;
import com.calmetra.wmc.database.entities.PluginFtInfo;
import com.calmetra.wmc.location.MapLauncher;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class MessagingSettingsProvider implements IMPlusSettings {

    @Override
    public Map<String, String> getAdditionalConfigSettings(AppSettingsDefinitions.ConfigJobType type) {
        // Null, not an empty map, is returned when AppConfig has no client version, so callers get
        // a map only when the version is known.
        Map<String, String> configMap = new HashMap<String, String>();

        String version = AppConfig.clientVersion;

        if (TextUtils.isEmpty(version)) {
            Logger.debug("AppSettings", "Client version not found");
            configMap = null;
        } else {
            String clientVersion;
            // The suffix marks the install type: version 5.2 becomes 5.2-e when AppUtils reports a
            // system app, and 5.2-d otherwise.
            if (AppUtils.isSystemApp(WmcApplication.getContext())) {
                clientVersion = version + "-e";
            } else {
                clientVersion = version + "-d";
            }

            Logger.debug("AppSettings", "Adding client_version | " + clientVersion);

            configMap.put("client_version", clientVersion);
        }

        return configMap;
    }

    @Override
    public String getAvatarFilesPath() {
        // Avatars share the temporary files folder, the same path that getTemporaryFilesPath
        // returns.
        return PreferencesHelper.getTemporaryFilesPath();
    }

    @Override
    public AppSettingsDefinitions.CallAction getCallActionOnCSCall() {
        // This is a fixed answer: the CS call action is always END_VOIP, whatever the preferences
        // hold.
        return AppSettingsDefinitions.CallAction.END_VOIP;
    }

    @Override
    public AppSettingsDefinitions.FTAutoAccept getFtAutoAcceptCfg() {
        return PreferencesHelper.getFtAutoAcceptCfg();
    }

    /**
     * Each FT auto-accept getter from here on returns one stored flag for one network (mobile,
     * Wi-Fi or roaming) and one media kind (images, videos, audios or other), with no combining in
     * this class.
     */
    @Override
    public boolean getFtAutoAcceptMobileImagesCfg() {
        return PreferencesHelper.getFtAutoAcceptMobileImagesCfg();
    }

    @Override
    public boolean getFtAutoAcceptMobileVideosCfg() {
        return PreferencesHelper.getFtAutoAcceptMobileVideosCfg();
    }

    @Override
    public boolean getFtAutoAcceptMobileAudiosCfg() {
        return PreferencesHelper.getFtAutoAcceptMobileAudiosCfg();
    }

    @Override
    public boolean getFtAutoAcceptMobileOtherCfg() {
        return PreferencesHelper.getFtAutoAcceptMobileOtherCfg();
    }

    @Override
    public boolean getFtAutoAcceptWifiImagesCfg() {
        return PreferencesHelper.getFtAutoAcceptWifiImagesCfg();
    }

    @Override
    public boolean getFtAutoAcceptWifiVideosCfg() {
        return PreferencesHelper.getFtAutoAcceptWifiVideosCfg();
    }

    @Override
    public boolean getFtAutoAcceptWifiAudiosCfg() {
        return PreferencesHelper.getFtAutoAcceptWifiAudiosCfg();
    }

    @Override
    public boolean getFtAutoAcceptWifiOtherCfg() {
        return PreferencesHelper.getFtAutoAcceptWifiOtherCfg();
    }

    @Override
    public boolean getFtAutoAcceptRoamingImagesCfg() {
        return PreferencesHelper.getFtAutoAcceptRoamingImagesCfg();
    }

    @Override
    public boolean getFtAutoAcceptRoamingVideosCfg() {
        return PreferencesHelper.getFtAutoAcceptRoamingVideosCfg();
    }

    @Override
    public boolean getFtAutoAcceptRoamingAudiosCfg() {
        return PreferencesHelper.getFtAutoAcceptRoamingAudiosCfg();
    }

    @Override
    public boolean getFtAutoAcceptRoamingOtherCfg() {
        return PreferencesHelper.getFtAutoAcceptRoamingOtherCfg();
    }

    @Override
    public List<Pair<String, String>> getFtPluginRegexMap() {
        final Context context = WmcApplication.getContext();
        List<Pair<String, String>> pluginsMap = new ArrayList<>();

        // Installed-extension regexes and remote regexes are collected only when the
        // plugins_active resource is true. The share-extension plugins below are added either way.
        if(context.getResources().getBoolean(R.bool.plugins_active)) {
            ExtensionsManager extensionsManager = ExtensionsManager.getInstance(context);

            // get All installed plugins
            for (ExtensionInfo extension : extensionsManager.getAllExtensionsInfo()) {
                // An extension contributes a (mimetype, regex) pair only through its CREATE_OBJECT
                // action, and only when that action's textRegexp is non-empty.
                Action action = extension.getActionWithType("CREATE_OBJECT");
                if (action != null && !TextUtils.isEmpty(action.textRegexp)) {
                    pluginsMap.add(new Pair<String, String>(extension.mimetype, action.textRegexp));
                }
            }

            // PluginsInfoManager receives the pairs gathered so far, and whatever it returns is
            // appended after them.
            pluginsMap.addAll(PluginsInfoManager.getInstance().getNewRemoteRegex(pluginsMap));
        }

        // Share extensions are appended last, so their pairs follow all other pairs in the
        // returned list.
        for (PluginDetails p : PluginsInfoManager.getInstance().getPluginsSet()) {
            if (p.isShareExtension()) {
                pluginsMap.add(new Pair<String, String>(p.getMimetype(), p.getPluginRegex()));
            }
        }

        return pluginsMap;
    }

    @Override
    public AppSettingsDefinitions.OIROverride getOIROverride() {
        return PreferencesHelper.getOIROverride();
    }

    @Override
    public String getReceivedFilesPath(MediaType mediaType) {
        return PreferencesHelper.getReceivedFilesPath();
    }

    @Override
    public boolean getRoamingAutoAcceptCfg() {
        return PreferencesHelper.getRoamingAutoAcceptCfg();
    }

    @Override
    public boolean getTIPEnabled() {
        return PreferencesHelper.getTIPEnabled();
    }

    @Override
    public AppSettingsDefinitions.TIROverride getTIROverride() {
        return PreferencesHelper.getTIROverride();
    }

    @Override
    public String getTrialId() {
        // The trial id is the stored install referrer.
        return PreferencesHelper.getInstallReferrer();
    }

    @Override
    public AppSettingsDefinitions.VideoQuality getVideoQualityCellular() {
        return PreferencesHelper.getVideoQualityCellular();
    }

    @Override
    public AppSettingsDefinitions.VideoQuality getVideoQualityWideband() {
        return PreferencesHelper.getVideoQualityWideband();
    }

    @Override
    public String getSoundFilePath(int i, String s) {
        // No sound file path is supplied: every id and name gets an empty string.
        return "";
    }

    @Override
    public List<String> getVoiceOverWiFiSSIDs() {
        return new ArrayList<>();
    }

    @Override
    public String getFormattedString(int msgFormat, AppSettingsFormatData appSettingsFormatData) {
        String msgToSend;
        // Three format codes are handled: 0 builds a file-transfer link message, 1 a geolocation
        // message and 7 the unknown-sender text. Any other code yields an empty string.
        switch (msgFormat) {
            case 0: // extension SMS, falls back to the HTTP file transfer format
                // A PluginFtInfo row for this transfer id means the file came from an extension,
                // and its serialized Bundle supplies the message fields.
                PluginFtInfo pluginFtInfo = (PluginFtInfo) PluginFtInfoDatabaseAdapter.getInstance().read(appSettingsFormatData.getFTId());
                String contentId = null;
                Bundle dataToDisplay = null;

                if (pluginFtInfo != null) {
                    contentId = pluginFtInfo.getStreamId();
                    FileStorePath fileStorePath = new FileStorePath(contentId, FileStorePath.View.ORIGINAL);
                    // The row is deleted before its stored object is read. It is therefore gone
                    // even when reading fails with IOException or ClassNotFoundException and the
                    // HTTP format is used instead.
                    PluginFtInfoDatabaseAdapter.getInstance().delete(pluginFtInfo);

                    try {
                        dataToDisplay = ExtensionObjectSerializer.getInfo(new FileStoreInputStream(fileStorePath));
                    } catch (IOException e) {
                        Logger.error("AppSettings", "getFormattedString IOException " + e.getMessage());
                    } catch (ClassNotFoundException e) {
                        Logger.error("AppSettings", "getFormattedString ClassNotFoundException " + e.getMessage());
                    }
                }

                // Without a readable Bundle, control drops to the generic HTTP file-transfer
                // template below. With one, the method builds its own template and breaks out
                // early.
                if (dataToDisplay != null) {
                    String link = dataToDisplay.getString("text_ft_link");
                    String message = dataToDisplay.getString("text_ft_msg");
                    String sizeText = dataToDisplay.getString("text_ft_size");
                    long size = 0;

                    if (!TextUtils.isEmpty(sizeText)) {
                        try {
                            // A missing or unparsable size stays 0, and that 0 is still passed to
                            // the size label.
                            size = Long.parseLong(sizeText);
                        } catch (NumberFormatException e) {
                            // keep size 0
                        }
                    }

                    String extension = dataToDisplay.getString("text_ft_type");
                    String expirationDay = dataToDisplay.getString("text_ft_expiration_day");
                    String expirationMonth = dataToDisplay.getString("text_ft_expiration_month");

                    StringBuilder smsTypeFormat = new StringBuilder();
                    // The template lines hold, in order, the message, the URL, the size with the
                    // extension, and the expiry, and each placeholder is replaced next.
                    smsTypeFormat.append(message).append("\n\n")
                            .append("[%URL%]").append("\n\n")
                            .append("[%SIZE%] [%EXTENSION%]").append("\n")
                            .append("Expires:[%EXPIRE%]");

                    msgToSend = smsTypeFormat.toString();

                    // Without a link, the [%URL%] placeholder stays in the text.
                    if (link != null) {
                        msgToSend = msgToSend.replace("[%URL%]", link);
                    }
                    msgToSend = msgToSend.replace("[%SIZE%]", AppUtils.getFileSizeRegexLabel(size));

                    if (extension != null) {
                        // The Bundle's type field only decides whether an extension is shown. The
                        // text itself comes from the plugin's fileExtension or, failing that, from
                        // the transfer's mime type. pluginFtInfo cannot be null here, because
                        // dataToDisplay is only set inside the branch that found it.
                        PluginDetails pluginDetails = PluginsInfoManager.getInstance().getPluginByMimeType(pluginFtInfo.getExtensionMimeType());

                        if (pluginDetails != null && !TextUtils.isEmpty(pluginDetails.getFileExtension())) {
                            extension = pluginDetails.getFileExtension();
                        } else {
                            extension = MediaTypeUtils.getExtensionFromMimeType(appSettingsFormatData.getFTMediaType());
                        }

                        if (extension == null) {
                            extension = "";
                        }

                        // The minor type is compared in lower case, so GIF and gif both match. The
                        // stored extension gif would become gif/basic-sticker, and an empty
                        // extension would give /basic-sticker.
                        extension = (appSettingsFormatData.getFTMediaType().getMinortype().toLowerCase().equals("gif")) ? extension + "/basic-sticker" : extension;
                        msgToSend = msgToSend.replace("[%EXTENSION%]", extension);
                    } else {
                        msgToSend = msgToSend.replace("[%EXTENSION%]", "");
                    }

                    // A missing day or month falls back to 1, and single digits get a leading
                    // zero. Day 3 and month 11 give Expires:03.11, while no date fields at all
                    // give Expires:01.01.
                    if (TextUtils.isEmpty(expirationDay)) {
                        expirationDay = "1";
                    }

                    if (TextUtils.isEmpty(expirationMonth)) {
                        expirationMonth = "1";
                    }

                    msgToSend = msgToSend.replace("[%EXPIRE%]",
                            (expirationDay.length() == 1 ? "0" + expirationDay : expirationDay) + "."
                                    + (expirationMonth.length() == 1 ? "0" + expirationMonth : expirationMonth));
                    break;
                }

                String smsTypeFormat = WmcApplication.getContext().getString(R.string.file_transfer_http_sms_format).replaceAll("\\uFEFF", "");
                String fileExtension;
                // For images the supplied extension is ignored and the mime type decides. Other
                // media fall back to the mime type only when no extension was given.
                if (MediaTypeUtils.isImageMediaType(appSettingsFormatData.getFTURL(), appSettingsFormatData.getFTMediaType())) {
                    fileExtension = null;
                } else {
                    fileExtension = appSettingsFormatData.getFTExtension();
                }

                if (TextUtils.isEmpty(fileExtension)) {
                    fileExtension = MediaTypeUtils.getExtensionFromMimeType(appSettingsFormatData.getFTMediaType());
                }

                MediaType ftMediaType = appSettingsFormatData.getFTMediaType();
                if (!TextUtils.isEmpty(fileExtension)) {
                    // A non-empty subtype is appended after a slash, so extension pdf with subtype
                    // x gives pdf/x. With no extension at all, the placeholder is blanked.
                    msgToSend = smsTypeFormat.replace("[%EXTENSION%]", !TextUtils.isEmpty(ftMediaType.getSubtype()) ? fileExtension + "/" + ftMediaType.getSubtype() : fileExtension);
                } else {
                    msgToSend = smsTypeFormat.replace("[%EXTENSION%]", "");
                }

                msgToSend = msgToSend.replace("[%URL%]", appSettingsFormatData.getFTURL());
                msgToSend = msgToSend.replace("[%SIZE%]", AppUtils.getFileSizeRegexLabel(appSettingsFormatData.getFTSize()));
                // The expiry date is rendered as day.month with the dd.MM pattern, the same
                // two-digit form the extension branch builds by hand.
                msgToSend = msgToSend.replace("[%EXPIRE%]", AppUtils.getStringFromDate(appSettingsFormatData.getFTExpireDate(), "dd.MM"));
                break;

            case 1: // geolocation SMS
                msgToSend = WmcApplication.getContext().getString(R.string.geolocation_sms_format);
                // replaceFirst treats $ and \ in a replacement specially, so the address is quoted
                // to appear literally. The map URL built from latitude and longitude then fills
                // the next remaining %s.
                msgToSend = msgToSend.replaceFirst("%s", Matcher.quoteReplacement(appSettingsFormatData.getLocationAddress()));
                msgToSend = msgToSend.replaceFirst("%s", MapLauncher.getGoogleUrl(appSettingsFormatData.getLocationLatitude(), appSettingsFormatData.getLocationLongitude()));
                break;

            case 7: // unknown sender SMS
                msgToSend = WmcApplication.getContext().getString(R.string.unknown_sms_sender);
                break;

            default:
                msgToSend = "";
                break;
        }
        return msgToSend;
    }

    @Override
    public AppSettingsDefinitions.MasterSwitch getMasterSwitchValue() {
        // Maps the stored RCSE flag onto the two MasterSwitch values.
        return PreferencesHelper.isRcseEnabled(WmcApplication.getContext()) ? AppSettingsDefinitions.MasterSwitch.MASTER_SWITCH_ENABLED: AppSettingsDefinitions.MasterSwitch.MASTER_SWITCH_DISABLED;
    }

    @Override
    public boolean isCallWaitingEnabled() {
        return false;
    }

    @Override
    public boolean isPrimaryDevice() {
        return PreferencesHelper.isPrimaryDevice();
    }

    @Override
    public boolean isSendImDisplayNotificationEnabled() {
        return PreferencesHelper.isSendImDisplayNotificationEnabled();
    }

    @Override
    public AppSettingsDefinitions.SharePresenceInfo getPresenceSentToContactsOnlyValue() {
        return AppSettingsDefinitions.SharePresenceInfo.SHARE_PRESENCE_INFO_ALL;
    }

    @Override
    public boolean isUseLastActiveEnabled() {
        return PreferencesHelper.isUseLastActiveEnabled();
    }

    @Override
    public boolean isFirstRun() {
        // First run lasts until the setup wizard has been marked as shown.
        return !PreferencesHelper.hasWizardBeenShown(WmcApplication.getContext());
    }

    @Override
    public boolean isReportingEnabled() {
        // Reporting follows the stored terms-and-conditions acceptance, so this returns false
        // until acceptance is saved.
        return PreferencesHelper.getTermsAndConditionsAcceptance(WmcApplication.getContext());
    }

    @Override
    public boolean isReportingDebugEnabled() {
        return false;
    }

    @Override
    public boolean isReportingEnvironmentProduction(Context context) {
        // A stored reporting environment of 0 counts as production, and any other value does not.
        return PreferencesHelper.getReportingEnvironment(context) == 0;
    }

    @Override
    public boolean isVibrateOnRingEnabled() {
        return false;
    }

    @Override
    public boolean isVoiceOverWiFiEnabled() {
        return false;
    }

    @Override
    public boolean isServiceEnabled(AppSettingsDefinitions.ServiceName serviceName) {
        boolean serviceEnabled;
        // Only SERVICE_CALL and SERVICE_ENRICHEDCALLING_CALLCOMPOSER are reported as enabled;
        // every other service name falls through to false.
        switch(serviceName){
            case SERVICE_CALL:
            case SERVICE_ENRICHEDCALLING_CALLCOMPOSER:
                serviceEnabled = true;
                break;
            default:
                serviceEnabled = false;
                break;
        }
        return serviceEnabled;
    }

    @Override
    public long getMmsAutoAcceptCfgTimeMillis() {
        return PreferencesHelper.getMmsAutoAcceptCfgTimeMillis();
    }

    @Override
    public int getMmsMaxSize() {
        return PreferencesHelper.getMyMaxMmsSize();
    }

    @Override
    public String getMmscUrl() {
        return PreferencesHelper.getMmscUrl();
    }

    @Override
    public String getMmsProxyHost() {
        return PreferencesHelper.getMmsProxyHost();
    }

    @Override
    public int getMmsProxyPort() {
        return PreferencesHelper.getMmsProxyPort();
    }

    @Override
    public long getMmsRoamingAutoAcceptCfgTimeMillis() {
        return PreferencesHelper.getMmsRoamingAutoAcceptCfgTimeMillis();
    }

    @Override
    public int getMmsConfigType() {
        return 0;
    }

    @Override
    public String getReceivedFilesPath() {
        return PreferencesHelper.getReceivedFilesPath();
    }

    @Override
    public String getTemporaryFilesPath() {
        return PreferencesHelper.getTemporaryFilesPath();
    }

    @Override
    public boolean isCallSynchronizationActive() {
        // Call synchronization is always reported active, while queued SMS sync below is always
        // reported off.
        return true;
    }

    @Override
    public boolean isMmsRequestDeliveryReportActive() {
        return PreferencesHelper.isMmsRequestDeliveryReportActive();
    }

    @Override
    public boolean isMmsRequestReadReportActive() {
        return PreferencesHelper.isMmsRequestReadReportActive();
    }

    @Override
    public boolean isMmsSendDeliveryReportActive() {
        return PreferencesHelper.isMmsSendDeliveryReportActive();
    }

    @Override
    public boolean isMmsSendReadReportActive() {
        return PreferencesHelper.isMmsSendReadReportActive();
    }

    @Override
    public boolean isMmsUserSettingsActive() {
        return PreferencesHelper.isMmsUserSettingsActive();
    }

    @Override
    public boolean isSmsDeliveryReportsEnabled() {
        return PreferencesHelper.isSmsDeliveryReportActive();
    }

    @Override
    public boolean isSmsQueuedSyncEnabled() {
        return false;
    }
}
