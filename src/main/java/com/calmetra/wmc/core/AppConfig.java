package com.calmetra.wmc.core;

import android.content.Context;

import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.incall.VideoShareManager;
import com.calmetra.wmc.location.LocationManager;
import com.calmetra.wmc.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration class that initializes all the managers that controls the
 * technical flow of the application
 *
 */
public class AppConfig {

    /** Map of share rules */
    private static final Map<String, String> shareRules = new HashMap<String, String>();

    /** Map of MMS max size per MCC */
    private static final Map<Integer, Integer> maxMmsSizes = new HashMap<Integer, Integer>();

    /**
     * Declared after both maps so they already exist when the constructor fills them; moving it
     * above them would leave the maps null. userAgent is declared later, so it is still null while
     * the constructor runs.
     */
    private static final AppConfig INSTANCE = new AppConfig();

    /** The user agent */
    public static final String userAgent = "Andr-" + AppUtils.getAppVersionCode();

    /** The client version sent with configuration requests (MessagingSettingsProvider adds "-e"/"-d") */
    public static final String clientVersion = com.ixvoza.messaging.BuildConfig.VERSION_NAME;

    /**
     * Constructor
     */
    private AppConfig() {
        // Every manager below is created eagerly, in this order, the first time this class is
        // loaded.
        ChatManager.getInstance();
        ChatManager.getInstanceInternal();

        ControlManager.getInstance();

        // First load the contacts list
        ContactManager.getInstance();

        // Ask the internal contact manager to load the contacts
        ContactManager.getInstanceInternal().initialLoadContacts();
		
        // Initialize the capabilities manager
        CapabilitiesManager.getInstance();

        FileTransferManager.getInstance();

        LocationManager.getInstance();

        ChatbotsManagerProvider.getInstance();

        // Initialize the AliasManager
        AliasManagerHolder.getInstance();

        // Initialize all share rules
        shareRules.put("share_photo", "SINGLE|GROUP");
        shareRules.put("share_video", "SINGLE|GROUP");
        shareRules.put("share_sticker", "SINGLE|GROUP");
        shareRules.put("share_audio_file", "SINGLE|GROUP");
        shareRules.put("share_vcard", "SINGLE|GROUP");
        shareRules.put("share_current_location", "SINGLE|GROUP");
        // "NONE" contains neither SINGLE nor GROUP, so this key is never enabled for those
        // actions.
        shareRules.put("share_location", "NONE");

        // Initialize all MMS max size per MCC
        maxMmsSizes.put(20, 100);
        // Keys are MCCs; an MCC not listed here yields -1 from getMaxMmsSize.
        maxMmsSizes.put(359, 500);
        maxMmsSizes.put(351, 600);
        maxMmsSizes.put(33, 600);
        maxMmsSizes.put(380, 600);
        maxMmsSizes.put(886, 600);
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The call manager's start needs a Context, which the constructor does not receive, so both
     * start only when this is called.
     */
    public void initialize(Context context) {
        // Starts the call manager
        CallManager.getInstance().start(context);
        // Start Video Share manager
        VideoShareManager.getInstance().start();
    }

    /**
     * Check if a given Share Rule is enabled for a specific action.
     * 
     * @param item Share item: share_photo, share_video, etc.
     * @param action Rule: SINGLE, GROUP, etc.
     * @return True if enabled and false otherwise
     */
    public boolean isShareEnabled(String item, String action) {
        boolean isEnabled = false;
        String itemValue = shareRules.get(item);
        // Substring match: "GROUP" matches "SINGLE|GROUP". The item must be one of the keys put in
        // the constructor.
        if (itemValue.contains(action)) {
            isEnabled = true;
        }
        return isEnabled;
    }

    /**
     * Get MMS max size for a specific MCC
     * 
     * @param mcc given MCC
     * @return MMS max size, or -1 if none is defined
     */
    public int getMaxMmsSize(int mcc) {
        // Example: MCC 351 gives 600; MCC 262 is not listed and gives -1.
        Integer size = maxMmsSizes.get(mcc);
        return size == null ? -1 : size;
    }

}
