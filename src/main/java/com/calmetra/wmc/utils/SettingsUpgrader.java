/*
 * Runs one-time migration steps for stored settings and data, keyed by a settings version number
 * kept in preferences. checkSettingsUpgrade compares the stored number with CURR_VERSION and, when
 * they differ, hands the next number to applyUpgradeSteps, whose switch falls through from that
 * step to the last one and then saves CURR_VERSION. Some steps only start history loads and do
 * their work in callbacks that nothing here waits for. The check method is synchronized on the
 * class, so two callers cannot run the steps at the same time.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.database.adapters.ChatBackgroundDatabaseAdapter;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.ChatWallpaper;
import com.calmetra.wmc.database.entities.PeerMute;
import com.calmetra.wmc.emoticons.StickerManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * This class make the necessary update of settings based in versions.
 */
public class SettingsUpgrader {

    /**
     * The number saved after upgrading; a stored value equal to it skips every step.
     */
    private static final int CURR_VERSION = 10;

    /**
     * Check if is need to make some settings upgrade.
     *
     * @param context The application context.
     */
    public static synchronized void checkSettingsUpgrade(Context context) {
        // Get settings version
        int version = PreferencesHelper.getSettingsUpgradeVersion(context);

        // Check if is need to upgrade
        if (CURR_VERSION != version) {
            // The increment means steps begin after the stored version: a stored 7 runs cases 8, 9
            // and 10, while a stored 10 never gets here. A stored value above 10 or below 0
            // matches no case, so only the version is rewritten.
            Logger.debug("SettingsUpgrade", "upgrading from " + version + " | current version = " + CURR_VERSION);
            // Apply step upgrades
            applyUpgradeSteps(context, ++version);
        } else {
            Logger.debug("SettingsUpgrade", "upgrade not found");
        }
    }

    /**
     * Apply the necessary upgrade steps in case a new version is available.
     * @param context The application context.
     * @param version The settings version.
     */
    private static void applyUpgradeSteps(Context context, int version) {

        // No case ends in break, so execution falls through from the entry case to case 10 and
        // then saves CURR_VERSION.
        switch (version){
            case 1:
                // Reset MMS auto accept configuration time
                PreferencesHelper.setMmsAutoAcceptCfgTimeMillis(-1L);

            case 2:
                // Reset plugins last update
                PreferencesHelper.setPluginsLastUpdate(-1L);

            // Sets a default chat background only when none is stored and the first name in the
            // chat_wallpapers array is also a file in the assets wallpapers folder.
            case 3:
                ChatBackgroundDatabaseAdapter chatWallpaperAdapter = ChatBackgroundDatabaseAdapter.getInstance();
                if(chatWallpaperAdapter.read("default_background") == null){
                    String[] wallpaperFiles = null;
                    try {
                        wallpaperFiles = context.getAssets().list("wallpapers");
                    } catch (IOException e) {
                        // On failure wallpaperFiles stays null and the default wallpaper is simply
                        // not set.
                        Logger.error("SettingsUpgrade", "Unable to load the wallpapers list");
                    }
                    String[] wallpapers = context.getResources().getStringArray(R.array.chat_wallpapers);
                    ChatWallpaper wallpaper = null;

                    if ((wallpaperFiles != null && wallpaperFiles.length>0) && (wallpapers != null && wallpapers.length>0) && Arrays.asList(wallpaperFiles).contains(wallpapers[0])) {
                        wallpaper = new ChatWallpaper("default_background",true,wallpapers[0]);
                    }

                    if(wallpaper != null){
                        ChatBackgroundDatabaseAdapter.getInstance().update(wallpaper);
                    }
                }

            case 4:
                // Only for a system app whose terms were not accepted: marks splash screen, both
                // wizards and terms as done with the current time, then starts the service.
                if(!PreferencesHelper.getTermsAndConditionsAcceptance(context) && AppUtils.isSystemApp(context)) {
                    // Hide tutorial
                    PreferencesHelper.setSplashScreenShown(context);
                    // Hide wizard
                    PreferencesHelper.setWizardShown();            // Regular version wizard
                    PreferencesHelper.setCallPlusWizardShown(context); // Call+ wizard
                    // Accept Terms and Conditions
                    PreferencesHelper.setTermsAndConditions(context, true);
                    PreferencesHelper.setTermsAndConditionsLastAccepted(context, System.currentTimeMillis());
                    // Start engine
                    ControlManager.getInstance().activateService(context);
                }

            case 5:
            case 6:
                Logger.debug("SettingsUpgrade", "Updating group chat mute database");

                HistoryFilter filter = new HistoryFilter();
                filter.setTypes(513);
                filter.setSpamFilter(HistoryFilter.SpamFilterType.NON_SPAM);

                // The mute entries are rewritten inside this callback; the switch continues and
                // the version is saved without waiting for it.
                COMLibApp.comLibCoreInstance().apis().history().loadChatList(new HistoryAPI.ChatListLoadedCallback() {
                    @Override
                    public void onChatListLoaded(List<HistoryChatListEntry> chatList) {
                        for (PeerMute peerMute : GroupChatMuteNotificationDatabaseAdapter.getInstance().readAll()) {
                            for (HistoryChatListEntry chatListEntry : chatList) {
                                // A stored mute whose peer equals the username part of a group
                                // chat URI gets the full URI string as its new peer; the old peer
                                // keys the update, and break stops at the first matching chat.
                                if (chatListEntry.isGC() && chatListEntry.getURI().getUsername().equals(peerMute.getPeer())) {
                                    final String originalPeer = peerMute.getPeer();
                                    peerMute.setPeer(chatListEntry.getURI().toString());
                                    Logger.debug("SettingsUpgrade", "Updating group chat mute peer from " + originalPeer + " to " + peerMute.getPeer());
                                    GroupChatMuteNotificationDatabaseAdapter.getInstance().update(peerMute, originalPeer);
                                    break;
                                }
                            }
                        }
                    }
                }, filter);

            case 7:
                // Notify rcse state
                PreferencesHelper.setRcseState(context, PreferencesHelper.isRcseEnabled(context));

            case 8:
                // Only when the key is stored and true is the simple characters SMS option turned
                // off; a missing key leaves it alone.
                if (PreferencesHelper.contains(context, "use_lowercase_Greek_in_SMS") && PreferencesHelper.isLowercaseGreekInSms(context)) {
                    PreferencesHelper.setSimpleCharactersSmsEnabled(context, false);
                }

            case 9:
                // Moves the single chat draft from history into preferences and then clears it in
                // history by storing an empty text draft; an empty draft leaves both untouched.
                COMLibApp.comLibCoreInstance().apis().history().getDraftMessage(
                    new HistoryAPI.DraftMessageLoadedCallback() {
                        @Override
                        public void onDraftMessageLoaded(final byte[] bytes, final MediaType mediaType) {
                          // Decoded with the platform default charset.
                          final String draft = new String(bytes);
                          if (!TextUtils.isEmpty(draft)) {
                            PreferencesHelper.setDraftForSingleChat(AppContextHolder.getContext(),
                                    draft);

                            COMLibApp.comLibCoreInstance()
                                    .apis().history()
                                    .setDraftMessage(COMLibApp
                                              .comLibInstance().uri()
                                              .builder("sip:VDF_URI_SINGLE@message.plus")
                                              .build(),
                                            "".getBytes(), AppUtils.getTextPlainMediaType());
                          }
                        }
                    },
                    COMLibApp.comLibInstance().uri().builder("sip:VDF_URI_SINGLE@message.plus").build()
                );

                // Same move for the group chat draft, under its own URI.
                COMLibApp.comLibCoreInstance().apis().history().getDraftMessage(
                    new HistoryAPI.DraftMessageLoadedCallback() {
                        @Override
                        public void onDraftMessageLoaded(byte[] bytes, MediaType mediaType) {
                          final String draft = new String(bytes);
                          if (!TextUtils.isEmpty(draft)) {
                            PreferencesHelper.setDraftForGroupChat(AppContextHolder.getContext(), draft);

                            COMLibApp.comLibCoreInstance()
                                    .apis().history()
                                    .setDraftMessage(COMLibApp
                                              .comLibInstance().uri()
                                              .builder("sip:+VDF_URI_GROUP@message.plus")
                                              .build(),
                                            "".getBytes(), AppUtils.getTextPlainMediaType());
                          }
                        }
                    },
                    COMLibApp.comLibInstance().uri().builder("sip:+VDF_URI_GROUP@message.plus").build()
                );

            case 10:
                // Final step; every entry case from 1 up ends here before the version is saved.
                StickerManager.getInstance().setRegisterStickersFiles(true);
        }
        // Set current version in preferences
        PreferencesHelper.setSettingsUpgradeVersion(context, CURR_VERSION);
    }
}
