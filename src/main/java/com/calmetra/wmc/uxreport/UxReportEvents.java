/*
 * Builds and sends UX analytics reports through the UxReportProvider singleton, with one static
 * method per event. Most methods run the same fixed sequence on a single report ID: create the
 * report, set each key as a string, send it, then delete it. They are static synchronized, so they
 * share the class monitor and never interleave with one another. A few methods instead push common
 * payload values that the provider holds outside any single report: connected off-screen devices,
 * the SIM list with its selection flag, and a channel id. A lazily created set of device ids and a
 * cached SIM list string guarded by its own lock back those setters.
 */
package com.calmetra.wmc.uxreport;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.utils.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every member is static: stateless event senders sit beside two cached values that let the
 * common-payload setters rebuild their output or skip it.
 */
public class UxReportEvents
{
    /******************* SIM DECK ********************/
    private static String multiSimList = "";

    /**
     * Guards multiSimList. setMultiSimCommonParams locks this object rather than the class, so it
     * neither waits on nor blocks the synchronized report methods.
     */
    private static final Object multiSimLock = new Object();

    /******************* WEB INTERFACE ********************/

    private static Set<Integer> offScreenDevices = null;

    /**
     * Sends the app-open report with the caller's trigger and the two plugin lists from
     * collectPluginLists. When plugins are switched off in resources, both list keys are sent as
     * empty strings.
     */
    public synchronized static void sendClientOpenedEvent(Context context, String trigger)
    {
        // The report must be created before the setters, which address it only by its ID.
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_APP_OPEN);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_APP_OPEN, ReportDefinitions.ReportKey.RKEY_TRIGGER, trigger);

        // Index 0 holds the supported list and index 1 the enabled list; swapping them would
        // mislabel the two keys below.
        String[] plugins = collectPluginLists(context);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_APP_OPEN, ReportDefinitions.ReportKey.RKEY_PLUGINS_SUPPORTED, plugins[0]);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_APP_OPEN, ReportDefinitions.ReportKey.RKEY_PLUGINS_ENABLED, plugins[1]);

        // Sending and then deleting leaves no app-open report held by this class between calls;
        // the same two closing steps end every report method here.
        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_APP_OPEN);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_APP_OPEN);
    }

    /**
     * Returns {supported, enabled} as comma-joined strings with no spaces. When the plugins_active
     * resource flag is false, it returns two empty strings without touching the extension manager.
     * Otherwise each extension's normalized package name goes into supported, and also into
     * enabled when the manager reports its mimetype enabled. The plugin found under a fixed id is
     * then appended by its own id. Example: extensions normalizing to a and b, with only b
     * enabled, plus an enabled plugin p, give {"a,b,p", "b,p"}.
     */
    private static String[] collectPluginLists(Context context)
    {
        // This flag is read from the passed context's resources, while the extension manager below
        // is reached through the application context instead.
        boolean activePlugins = context.getResources().getBoolean(R.bool.plugins_active);
        String supported = "";
        String enabled = "";

        if (!activePlugins)
        {
            return new String[]{supported, enabled};
        }

        // The loop requires a non-null list; an empty list leaves both strings empty before the
        // plugin step.
        List<ExtensionInfo> extensionsListInfo
                = ExtensionsManager.getInstance(WmcApplication.getContext()).getAllExtensionsInfo();
        for (ExtensionInfo info : extensionsListInfo)
        {
            //package name
            if (supported.length() > 0)
            {
                // The comma is added only once something is already present, so neither list
                // starts with a separator.
                supported += ",";
            }
            supported = supported + AppUtils.normalizeString(info.packageName);

            // Enabled state is looked up by the extension's mimetype, while the name added to
            // either list is its package name.
            if (ExtensionsManager.getInstance(WmcApplication.getContext())
                    .isExtensionEnabled(info.mimetype))
            {
                if (enabled.length() > 0)
                {
                    enabled += ",";
                }
                enabled = enabled + AppUtils.normalizeString(info.packageName);
            }
        }

        // The plugin is matched by a fixed id string; when no plugin is registered under it,
        // neither list changes.
        PluginDetails pluginDetails = PluginsInfoManager.getInstance().getPlugin("dropbox");
        if(pluginDetails != null) {
            if(supported.length() > 0)
            {
                supported += ",";
            }
            // The plugin is appended by getId() without normalizeString, unlike the extension
            // package names above.
            supported += pluginDetails.getId();

            // The plugin's enabled state depends on the extension manager's version name passed in
            // here.
            if(pluginDetails.isEnabled(ExtensionsManager.getVersionName())) {
                if(enabled.length() > 0) {
                    enabled += ",";
                }
                enabled += pluginDetails.getId();
            }
        }

        return new String[]{supported, enabled};
    }

    /**
     * Maps both package names to one of the labels "mplus", "oem" or "other" and sends them in the
     * default-SMS-app change report.
     */
    public synchronized static void sendDefaultSmsAppChangeEvent(Context context, String originalApp, String targetApp)
    {
        String original, target;
        // Before API 19 the arguments are ignored entirely and both keys carry "not-available".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            original = "not-available";
            target = "not-available";
        }
        else
        {
            final String packageName = context.getPackageName();
            // The app's own package maps to "mplus", one of three fixed stock messaging packages
            // maps to "oem", and anything else maps to "other". A null originalApp lands in
            // "other", because equals on the package name or a string literal returns false for
            // null. Example: originalApp equal to the own package and targetApp "com.android.mms"
            // yield "mplus" and then "oem".
            original = packageName.equals(originalApp) ? "mplus"
                    : "com.android.mms".equals(originalApp) || "com.htc.sense.mms".equals(originalApp) || "com.samsung.android.messaging".equals(originalApp) ? "oem"
                    : "other";

            // The same three-way mapping as for the original app, applied to the target.
            target = packageName.equals(targetApp) ? "mplus"
                    : "com.android.mms".equals(targetApp) || "com.htc.sense.mms".equals(targetApp) || "com.samsung.android.messaging".equals(targetApp) ? "oem"
                    : "other";
        }

        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE, ReportDefinitions.ReportKey.RKEY_ORIGINAL, original);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE, ReportDefinitions.ReportKey.RKEY_TARGET, target);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE);
    }

    /**
     * Sends the media source and the given id under the file-transfer report, both passed through
     * unchanged.
     */
    public synchronized static void sendMediaSourceEvent(String mediaSource, String id)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_FILE_TRANSFER);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_FILE_TRANSFER,
                ReportDefinitions.ReportKey.RKEY_MEDIA_SOURCE, mediaSource);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_FILE_TRANSFER,
                ReportDefinitions.ReportKey.RKEY_ID, id);
        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_FILE_TRANSFER);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_FILE_TRANSFER);
    }

    /**
     * The three counts are turned into decimal strings, so 3 becomes "3". This block report and
     * the unblock report below share the two total keys and the action key. They differ only in
     * report ID and in the per-event count key.
     */
    public synchronized static void sendBlockedContactsEvent(int numberBlocked, int totalBlocked, int totalUnBlocked, String action)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_BLOCK);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_BLOCK,
                ReportDefinitions.ReportKey.RKEY_NUMBER_OF_CONTACTS_BLOCKED, String.valueOf(numberBlocked));
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_BLOCK,
                ReportDefinitions.ReportKey.RKEY_TOTAL_NUMBER_OF_CONTACTS_BLOCKED, String.valueOf(totalBlocked));
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_BLOCK,
                ReportDefinitions.ReportKey.RKEY_TOTAL_NUMBER_OF_CONTACTS_UNBLOCKED, String.valueOf(totalUnBlocked));
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_BLOCK,
                ReportDefinitions.ReportKey.RKEY_UX_ACTION, action);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_BLOCK);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_BLOCK);
    }

    /**
     * Mirror of sendBlockedContactsEvent: the same totals and action keys, but the per-event count
     * goes to the unblocked key of the unblock report.
     */
    public synchronized static void sendUnblockedContactsEvent(int numberUnBlocked, int totalBlocked, int totalUnBlocked, String action)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_UNBLOCK);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_UNBLOCK,
                ReportDefinitions.ReportKey.RKEY_NUMBER_OF_CONTACTS_UNBLOCKED, String.valueOf(numberUnBlocked));
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_UNBLOCK,
                ReportDefinitions.ReportKey.RKEY_TOTAL_NUMBER_OF_CONTACTS_BLOCKED, String.valueOf(totalBlocked));
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_UNBLOCK,
                ReportDefinitions.ReportKey.RKEY_TOTAL_NUMBER_OF_CONTACTS_UNBLOCKED, String.valueOf(totalUnBlocked));
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_UNBLOCK,
                ReportDefinitions.ReportKey.RKEY_UX_ACTION, action);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_UNBLOCK);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_UNBLOCK);
    }

    /**
     * Sends the URL, name and version of a downloaded sticker library, passed through as given.
     */
    public synchronized static void sendStickersDownloadEvent(String url, String name, String version)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD,
                ReportDefinitions.ReportKey.RKEY_STICKERS_LIBRARY_URL, url);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD,
                ReportDefinitions.ReportKey.RKEY_STICKERS_LIBRARY_NAME, name);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD,
                ReportDefinitions.ReportKey.RKEY_STICKERS_LIBRARY_VERSION, version);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD);
    }

    /**
     * The three status arguments are already strings but go through String.valueOf(Object), which
     * turns a null status into the text "null" instead of passing null through. The url, name and
     * version values are passed as they are.
     */
    public synchronized static void sendStickersDownloadErrorEvent(String url, String name, String version, String formatStatus, String httpStatus, String transportStatus)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR,
                ReportDefinitions.ReportKey.RKEY_STICKERS_LIBRARY_URL, url);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR,
                ReportDefinitions.ReportKey.RKEY_STICKERS_LIBRARY_NAME, name);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR,
                ReportDefinitions.ReportKey.RKEY_STICKERS_LIBRARY_VERSION, version);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR,
                ReportDefinitions.ReportKey.RKEY_FORMAT_STATUS_CODE, String.valueOf(formatStatus));
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR,
                ReportDefinitions.ReportKey.RKEY_HTTP_STATUS_CODE, String.valueOf(httpStatus));
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR,
                ReportDefinitions.ReportKey.RKEY_TRANSPORT_STATUS_CODE, String.valueOf(transportStatus));

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR);
    }

    /**
     * The four contact counts arrive as strings and are passed through; inviteListViewed is
     * encoded as "1" or "0".
     */
    public synchronized static void sendTellAFriendPromptEvent(String contactsTotal,
                                                               String contactsEligible,
                                                               String contactsRequested,
                                                               String contactsSent,
                                                               String trigger,
                                                               String userAction,
                                                               boolean inviteListViewed)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_CONTACTS_TOTAL, contactsTotal);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_CONTACTS_ELIGIBLE, contactsEligible);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_CONTACTS_REQUESTED, contactsRequested);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_CONTACTS_SENT, contactsSent);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_TRIGGER, trigger);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_USER_ACTION, userAction);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_INVITE_LIST_VIEWED, inviteListViewed ? "1" : "0");

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_TELLAFRIEND_PROMPT);
    }

    /**
     * Sends the result and name values under the another-RCS-service-check report, unchanged.
     */
    public synchronized static void sendLifecycleAnotherRcsServiceCheck(String result, String name)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK,
                ReportDefinitions.ReportKey.RKEY_UX_RESULT, result);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK,
                ReportDefinitions.ReportKey.RKEY_UX_NAME, name);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK);
    }

    /**
     * Companion to sendLifecycleAnotherRcsServiceCheck that carries only the user action, under
     * its own report ID.
     */
    public synchronized static void sendLifecycleAnotherRcsServiceCheckAction(String userAction)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION,
                ReportDefinitions.ReportKey.RKEY_UX_USER_ACTION, userAction);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION);
    }

    /**
     * The argument order (usedDevice first, then service) differs from the order the keys are set
     * in, so callers should match arguments by name and not by position.
     */
    public synchronized static void sendOffScreenSendEvent(String usedDevice, String service, String mediaType)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_OFF_SCREEN_SEND);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_OFF_SCREEN_SEND,
                ReportDefinitions.ReportKey.RKEY_UX_SERVICE, service);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_OFF_SCREEN_SEND,
                ReportDefinitions.ReportKey.RKEY_UX_USED_DEVICE, usedDevice);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_OFF_SCREEN_SEND,
                ReportDefinitions.ReportKey.RKEY_UX_MEDIA_TYPE, mediaType);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_OFF_SCREEN_SEND);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_OFF_SCREEN_SEND);
    }

    /**
     * Sends the prompt type, trigger and user action for the beta invite prompt, unchanged.
     */
    public synchronized static void sendBetaInvitePromptEvent(String promptType,
                                                              String trigger,
                                                              String userAction)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_BETA_INVITE_PROMPT);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_BETA_INVITE_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_PROMPT_TYPE, promptType);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_BETA_INVITE_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_TRIGGER, trigger);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_BETA_INVITE_PROMPT,
                ReportDefinitions.ReportKey.RKEY_UX_USER_ACTION, userAction);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_BETA_INVITE_PROMPT);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_BETA_INVITE_PROMPT);
    }

    /**
     * Carries the plugin name, ftId, transport and chat type for text content sent through a
     * plugin, each passed through as given.
     */
    public synchronized static void sendPluginTextContentSendEvent(String pluginName,
                                                                   String ftId,
                                                                   String transport,
                                                                   String chatType)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_PLUGIN_TEXT_CONTENT_SEND);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_PLUGIN_TEXT_CONTENT_SEND,
                ReportDefinitions.ReportKey.RKEY_UX_PLUGIN_NAME, pluginName);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_PLUGIN_TEXT_CONTENT_SEND,
                ReportDefinitions.ReportKey.RKEY_UX_FT_ID, ftId);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_PLUGIN_TEXT_CONTENT_SEND,
                ReportDefinitions.ReportKey.RKEY_UX_TRANSPORT, transport);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_PLUGIN_TEXT_CONTENT_SEND,
                ReportDefinitions.ReportKey.RKEY_UX_CHAT_TYPE, chatType);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_PLUGIN_TEXT_CONTENT_SEND);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_PLUGIN_TEXT_CONTENT_SEND);
    }

    /**
     * Sends the content id, received value and activity under the content-displayed report;
     * sendPromotionContentReceivedEvent fills the related content-received report.
     */
    public synchronized static void sendVirtualContactContentDisplayedEvent(String contentId,
                                                                            String contentReceived,
                                                                            String activity)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_DISPLAYED);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_DISPLAYED,
                ReportDefinitions.ReportKey.RKEY_UX_CONTENT_ID, contentId);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_DISPLAYED,
                ReportDefinitions.ReportKey.RKEY_UX_CONTENT_RECEIVED, contentReceived);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_DISPLAYED,
                ReportDefinitions.ReportKey.RKEY_UX_ACTIVITY, activity);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_DISPLAYED);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_DISPLAYED);
    }

    /**
     * Adds or removes one device id, then rebuilds the whole off-screen-device-connected common
     * payload from the set. An empty set gives "none", while ids 0 and 1 each contribute their own
     * label. When both are present, the labels are joined by a comma with the wearable label
     * first. Example: connecting 1 gives web-interface alone; then connecting 0 gives the wearable
     * label, a comma and web-interface; disconnecting both gives none.
     */
    public synchronized static void setOffScreenDeviceParameter(int device, boolean connected)
    {
        // The set is created on first use, so a first call with connected false removes nothing
        // and publishes "none".
        if (offScreenDevices == null)
        {
            offScreenDevices = new HashSet<>();
        }

        if (connected)
        {
            // Set semantics make a repeated connect for the same id a no-op, and removing an
            // absent id does nothing, so connect and disconnect calls need not be paired.
            offScreenDevices.add(device);
        }
        else
        {
            offScreenDevices.remove(device);
        }

        // The payload is republished on every call, even when the add or remove changed nothing.
        if (offScreenDevices.isEmpty())
        {
            UxReportProvider.getInstance().addCommonPayload("off-screen-device-connected", "none");
        }
        else
        {
            // 0 is the wearable, 1 the web interface
            String deviceString = "";
            // Only ids 0 and 1 map to labels. If the set holds only other ids, it is not empty,
            // yet the string stays "" and that empty string is published.
            if (offScreenDevices.contains(0))
            {
                deviceString += "android-wear";
            }

            if (offScreenDevices.contains(1))
            {
                // The comma is only needed when the wearable label was added first.
                if (!deviceString.isEmpty())
                {
                    deviceString += ",";
                }

                deviceString += "web-interface";
            }

            UxReportProvider.getInstance().addCommonPayload("off-screen-device-connected", deviceString);
        }
    }

    /**
     * Sends the eight token-request fields under the OAuth token report, each passed through as
     * given with no null or empty check.
     */
    public static synchronized void sendIsVodafoneOauthTokenEvent(String status,
                                                                  String requestProtocol,
                                                                  String responseCode,
                                                                  String requestUrl,
                                                                  String responseTime,
                                                                  String tokenType,
                                                                  String tokenValidity,
                                                                  String eventDescription)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN,
                ReportDefinitions.ReportKey.RKEY_UX_STATUS, status);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN,
                ReportDefinitions.ReportKey.RKEY_UX_REQUEST_PROTOCOL, requestProtocol);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN,
                ReportDefinitions.ReportKey.RKEY_UX_RESPONSE_CODE, responseCode);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN,
                ReportDefinitions.ReportKey.RKEY_UX_REQUEST_URL, requestUrl);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN,
                ReportDefinitions.ReportKey.RKEY_UX_RESPONSE_TIME, responseTime);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN,
                ReportDefinitions.ReportKey.RKEY_UX_TOKEN_TYPE, tokenType);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN,
                ReportDefinitions.ReportKey.RKEY_UX_TOKEN_VALIDITY, tokenValidity);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN,
                ReportDefinitions.ReportKey.RKEY_UX_EVENT_DESCRIPTION, eventDescription);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_OAUTH_TOKEN);
    }

    /**
     * Follows the token event's pattern with ten fields for the query report. The status,
     * protocol, response code, URL, response time and description keys are the same ones the token
     * event uses. The response value, the flag value and the international value go to keys used
     * only here.
     */
    public static synchronized void sendIsVodafoneQueryEvent(String trigger,
                                                             String status,
                                                             String responseValue,
                                                             String isVodafone,
                                                             String international,
                                                             String requestProtocol,
                                                             String responseCode,
                                                             String requestUrl,
                                                             String responseTime,
                                                             String eventDescription)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_TRIGGER, trigger);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_STATUS, status);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_RESPONSE_VALUE, responseValue);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_IS_VODAFONE, isVodafone);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_INTERNATIONAL, international);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_REQUEST_PROTOCOL, requestProtocol);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_RESPONSE_CODE, responseCode);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_REQUEST_URL, requestUrl);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_RESPONSE_TIME, responseTime);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY,
                ReportDefinitions.ReportKey.RKEY_UX_EVENT_DESCRIPTION, eventDescription);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_IS_VODAFONE_QUERY);
    }

    /**
     * Logs the three values first, then sends the permission-granted report only when none of them
     * is null. A call with any null argument is logged but produces no report, while empty strings
     * are not filtered and are sent.
     */
    public static synchronized void sendPermissionGranted(String context, String trigger, String permission)
    {
        Logger.debug("UXReport", "sendPermissionGranted Context=" + context + " | trigger=" + trigger + " | permission=" + permission);
        // Here context is a plain string and not an Android Context, so the null check covers it
        // like the other two values.
        if (context != null && trigger != null && permission != null)
        {
            UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_PERMISSION_GRANTED);
            UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_PERMISSION_GRANTED,
                    ReportDefinitions.ReportKey.RKEY_UX_CONTEXT, context);
            UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_PERMISSION_GRANTED,
                    ReportDefinitions.ReportKey.RKEY_UX_TRIGGER, trigger);
            UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_PERMISSION_GRANTED,
                    ReportDefinitions.ReportKey.RKEY_UX_PERMISSION, permission);

            UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_PERMISSION_GRANTED);
            UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_PERMISSION_GRANTED);
        }
    }

    /**
     * Logs every argument on one debug line, then sends all eight as keys of the in-call share
     * report, unchanged.
     */
    public static synchronized void sendIncallShareEvent(String service,
                                                         String callDirection,
                                                         String direction,
                                                         String contentBearer,
                                                         String smsApi,
                                                         String smsWithLinkUsed,
                                                         String ftType,
                                                         String ftMediaSource)
    {
        Logger.debug("UXReport", "sendIncallShareEvent " +
                "service=" + service +
                " | callDirection=" + callDirection +
                " | direction=" + direction +
                " | contentBearer=" + contentBearer +
                " | smsApi=" + smsApi +
                " | smsWithLinkUsed=" + smsWithLinkUsed +
                " | ftType=" + ftType +
                " | ftMediaSource=" + ftMediaSource);

        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE,
                ReportDefinitions.ReportKey.RKEY_UX_SERVICE, service);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE,
                ReportDefinitions.ReportKey.RKEY_UX_CALL_DIRECTION, callDirection);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE,
                ReportDefinitions.ReportKey.RKEY_UX_DIRECTION, direction);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE,
                ReportDefinitions.ReportKey.RKEY_UX_CONTENT_BEARER, contentBearer);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE,
                ReportDefinitions.ReportKey.RKEY_UX_SMS_API, smsApi);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE,
                ReportDefinitions.ReportKey.RKEY_UX_SMS_WITH_LINK_USED, smsWithLinkUsed);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE,
                ReportDefinitions.ReportKey.RKEY_UX_FT_TYPE, ftType);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE,
                ReportDefinitions.ReportKey.RKEY_UX_FT_MEDIA_SOURCE, ftMediaSource);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_IN_CALL_SHARE);
    }

    /**
     * keepMeLoggedIn is written as "true" or "false" through String.valueOf, unlike the "1"/"0"
     * encoding used for booleans elsewhere in this class.
     */
    public static synchronized void sendWebLoginEvent(String browser, boolean keepMeLoggedIn)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_LOGIN);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_LOGIN,
                ReportDefinitions.ReportKey.RKEY_UX_BROWSER, browser);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_LOGIN,
                ReportDefinitions.ReportKey.RKEY_UX_KEEP_ME_LOGGED_IN, String.valueOf(keepMeLoggedIn));

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_LOGIN);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_LOGIN);
    }

    /**
     * Sends the disconnect reason unchanged under the web-interface disconnected report.
     */
    public static synchronized void sendWebDisconnectedEvent(String reason)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_DISCONNECTED);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_DISCONNECTED,
                ReportDefinitions.ReportKey.RKEY_UX_REASON, reason);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_DISCONNECTED);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_DISCONNECTED);
    }

    /**
     * Sends the code-generation result; sendWebRtcSessionEstablishedEvent uses the same result key
     * on a different report.
     */
    public static synchronized void sendWebGenerateCodeEvent(String result)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_CODE_GENERATED);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_CODE_GENERATED,
                ReportDefinitions.ReportKey.RKEY_UX_RESULT, result);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_CODE_GENERATED);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_CODE_GENERATED);
    }

    public static synchronized void sendWebRtcSessionEstablishedEvent(String result)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_WEBRTC_SESSION_SETUP);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_WEBRTC_SESSION_SETUP,
                ReportDefinitions.ReportKey.RKEY_UX_RESULT, result);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_WEBRTC_SESSION_SETUP);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_WEB_INTERFACE_WEBRTC_SESSION_SETUP);
    }

    /**
     * Logs the four codes, then writes each SIM as its MCC and MNC joined by "-". The original
     * pair becomes "none" when either of its codes is null or empty. The new pair is always
     * concatenated, so a null code there appears as the text "null". Example: originalMcc "" with
     * new codes "123" and "45" give original "none" and new "123-45".
     */
    public static synchronized void sendMultiSimSelectionChangeEvent(String originalMcc, String originalMnc, String newMcc, String newMnc)
    {
        Logger.debug("UXReport", "sendMultiSimSelectionChangeEvent " +
                "originalMcc=" + originalMcc +
                " | originalMnc=" + originalMnc +
                " | newMcc=" + newMcc +
                " | newMnc=" + newMnc);

        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_MULTI_SIM_SELECTION_CHANGE);
        // TextUtils.isEmpty treats both null and "" as empty, so either case falls to the "none"
        // branch.
        if (!TextUtils.isEmpty(originalMcc) && !TextUtils.isEmpty(originalMnc))
        {
            UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_MULTI_SIM_SELECTION_CHANGE,
                    ReportDefinitions.ReportKey.RKEY_UX_ORIGINAL_SIM_MCC_MNC, originalMcc + "-" + originalMnc);
        }
        else
        {
            UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_MULTI_SIM_SELECTION_CHANGE,
                    ReportDefinitions.ReportKey.RKEY_UX_ORIGINAL_SIM_MCC_MNC, "none");
        }

        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_MULTI_SIM_SELECTION_CHANGE,
                ReportDefinitions.ReportKey.RKEY_UX_NEW_SIM_MCC_MNC, newMcc + "-" + newMnc);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_MULTI_SIM_SELECTION_CHANGE);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_MULTI_SIM_SELECTION_CHANGE);
    }

    /**
     * Maps the boolean to self-promo-enable or self-promo-disable under the settings report; this
     * method reports no other setting.
     */
    public static synchronized void sendSelfPromotionSettingEvent(boolean setting)
    {
        Logger.debug("UXReport", "sendSelfPromotionSettingEvent enabled=" + setting);

        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_SETTINGS_REQUEST);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_SETTINGS_REQUEST,
                ReportDefinitions.ReportKey.RKEY_UX_SETTING, setting ? "self-promo-enable" : "self-promo-disable");

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_SETTINGS_REQUEST);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_SETTINGS_REQUEST);
    }

    /**
     * Sends the content id and received value under the content-received report, with the validity
     * key fixed to "none".
     */
    public static synchronized void sendPromotionContentReceivedEvent(String contentId, String contentReceived)
    {
        Logger.debug("UXReport", "sendPromotionContentReceivedEvent");

        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_RECEIVED);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_RECEIVED,
                ReportDefinitions.ReportKey.RKEY_UX_CONTENT_ID, contentId);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_RECEIVED,
                ReportDefinitions.ReportKey.RKEY_UX_VALIDITY, "none");
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_RECEIVED,
                ReportDefinitions.ReportKey.RKEY_UX_CONTENT_RECEIVED, contentReceived);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_RECEIVED);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_VIRTUAL_CONTACT_CONTENT_RECEIVED);
    }

    /**
     * Builds the comma-joined list of MCC-MNC pairs for the given slots and publishes it, with the
     * selection flag, as common payloads. It publishes only when the list differs from the last
     * one published. Slots missing either code are skipped, and if none remain the list is
     * "unknown". Because the comparison uses only the list, a change in simDeckAR alone is not
     * republished. Example: slots (123,45), (empty,67) and (123,89) give "123-45,123-89".
     */
    public static void setMultiSimCommonParams(List<SIMSlotInfo> simSlotInfoList, boolean simDeckAR)
    {
        String simInfoList = "";
        // simSlotInfoList must be non-null; an empty list leads to "unknown".
        for(SIMSlotInfo simInfo : simSlotInfoList)
        {
            String mcc = simInfo.getMCC();
            String mnc = simInfo.getMNC();
            if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc))
            {
                if (!simInfoList.isEmpty())
                {
                    simInfoList += ",";
                }
                simInfoList += (mcc + "-" + mnc);
            }
        }

        // After the loop the string is empty only when no slot had both codes.
        if (TextUtils.isEmpty(simInfoList))
        {
            simInfoList = "unknown";
        }

        // The check against the cache and the writes happen as one step under the lock, so a
        // concurrent caller with the same list sees it already cached and skips.
        synchronized (multiSimLock)
        {
            // An identical list skips both payload writes, including the flag.
            if (!simInfoList.equals(multiSimList))
            {
                // The cache is updated before the payloads are written, both inside the lock.
                multiSimList = simInfoList;

                UxReportProvider.getInstance().addCommonPayload(
                        "multi-sim-list", simInfoList);

                // The flag is published only together with a changed list, encoded as "1" or "0".
                UxReportProvider.getInstance().addCommonPayload(
                        "multi-sim-selection-available", simDeckAR ? "1" : "0");
            }
        }
    }

    /**
     * Publishes the channel id as a common payload, replacing a null or empty value with
     * "unknown". Unlike the SIM setter, it keeps no cache and takes no lock, so every call writes.
     */
    public static void addUrbanAirshipChannelId(String channelId)
    {
        if (TextUtils.isEmpty(channelId))
        {
            channelId = "unknown";
        }

        UxReportProvider.getInstance().addCommonPayload(
                "urban-airship-channel-id", channelId);
    }

    /**
     * Sends the dump text unchanged as the single key of the crash-dump report.
     */
    public static synchronized void sendDumpEvent(String dump)
    {
        UxReportProvider.getInstance().createReport(ReportDefinitions.ReportID.RID_UX_CRASH_DUMP);
        UxReportProvider.getInstance().setReportKeyAsString(ReportDefinitions.ReportID.RID_UX_CRASH_DUMP, ReportDefinitions.ReportKey.RKEY_UX_CRASH_DUMP, dump);

        UxReportProvider.getInstance().sendReport(ReportDefinitions.ReportID.RID_UX_CRASH_DUMP);
        UxReportProvider.getInstance().deleteReport(ReportDefinitions.ReportID.RID_UX_CRASH_DUMP);
    }
}
