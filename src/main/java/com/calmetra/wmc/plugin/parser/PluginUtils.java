package com.calmetra.wmc.plugin.parser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionManagerProvider;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.utils.AppUtils;

import java.io.File;

/**
 * Static helpers linking file transfers and chats with the extensions manager.
 */
public class PluginUtils {

    /**
     * Builds the user identifier handed to extensions for a peer or group chat URI
     *
     * @param uri Peer or group chat URI
     * @return User identifier, empty if the URI is null
     */
    public static String getUserId(URI uri) {
        // Group chat URIs are percent-encoded after their angle brackets are removed, so "sip:a@b"
        // becomes "rcs-chat:sip%3Aa%40b". Other URIs use the tel format.
        return uri == null ? ""
                : GroupChatUtils.isGroupChatURI(uri) ? "rcs-chat:" + Uri.encode(AppUtils.removeAngleBrackets(uri.toString()))
                : AppUtils.getTelFormatUri(uri);
    }

    /**
     * Hands a received plugin object over to the extensions manager
     *
     * @param info     Received file info
     * @param sender   Sender identifier
     * @param receiver Receiver identifier
     */
    public static void pluginObjectReceived(final FileTransferInfo info, final String sender, final String receiver) {
        Logger.debug("PluginUtils", "onEventFileTransferStateChanged | isPluginFileTransfer receiver : " + receiver + " | sender : " + sender);
        // For base64 paths the inline data, decoded with the platform default charset, is the
        // consumer id and is also passed as the regex text. Otherwise the full file path is the
        // id, and a file URI is passed with the provider class.
        if (FileStore.isBase64(info.getFilePath())) {
            final String consumerId = new String(FileStoreBase64.extract(info.getFilePath()));
            Logger.debug("PluginUtils", "calling objectReceived (base64) " + "| userId : " + info.getPeer().getUsername() + " | consumerId : " + consumerId + " | regExText : " + consumerId
                    + " | mimeType : " + info.getFileType().toString() + " | receiver : " + receiver + " | sender : " + sender);
            ExtensionsManager.getInstance(WmcApplication.getContext()).objectReceived(WmcApplication.getContext(), sender, receiver,
                    consumerId, consumerId, info.getFileType().toString(), PluginApi.getExtensionReceiver());
        } else {
            Uri objectUri;
            objectUri = Uri.fromFile(new File(FileStore.fullpath(info.getFilePath())));
            Logger.debug("PluginUtils", "calling objectReceived | receiver : " + receiver + " | sender : " + sender + " | consumerId : " + FileStore.fullpath(info.getFilePath()));
            ExtensionsManager.getInstance(WmcApplication.getContext()).objectReceived(WmcApplication.getContext(), sender, receiver,
                    FileStore.fullpath(info.getFilePath()), objectUri, ExtensionManagerProvider.class, PluginApi.getExtensionReceiver());
        }
    }

    /**
     * Checks if an extension supports group chat
     *
     * @param context       Context
     * @param extensionInfo Object' extension info
     * @return True or false in case the extension supports group chat
     */
    public static boolean hasGroupChatSupport(Context context, ExtensionInfo extensionInfo) {
        // Top-level context names are checked before sub-contexts. Both matches ignore case, and
        // null or empty entries are passed over.
        com.garvivan.extension.library.parser.Context[] contexts = ExtensionsManager.getInstance(context)
                .getContextsForAction(extensionInfo, "CREATE_OBJECT");
        for (com.garvivan.extension.library.parser.Context con : contexts) {
            if (con.name != null && con.name.equalsIgnoreCase("group-chat")) {
                return true;
            }
        }
        for (com.garvivan.extension.library.parser.Context con : contexts) {
            if (con.subContext != null) {
                for (String subContext : con.subContext) {
                    if (!TextUtils.isEmpty(subContext) && subContext.equalsIgnoreCase("group-chat")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if any context on which an extension may create an object is a chat context.
     *
     * @param context       Context
     * @param extensionInfo Object' extension info
     * @return True or false in case the extension is related to chat one to one
     */
    public static boolean hasChatSupport(Context context, ExtensionInfo extensionInfo) {
        // Only top-level context names are checked. Sub-contexts are not consulted here.
        for (com.garvivan.extension.library.parser.Context con : ExtensionsManager.getInstance(context)
                .getContextsForAction(extensionInfo, "CREATE_OBJECT")) {
            if (con.name != null && (con.name.equalsIgnoreCase("chat"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the share extension is installed by trying to access the associated app's package
     *
     * @param context    Context
     * @param loggingTag Tag to display in logs
     * @param info       Plugin info
     * @return True in case the app's package exists, otherwise false
     */
    public static boolean isShareExtensionInstalled(Context context, String loggingTag, PluginDetails info) {
        boolean installed = false;
        if (info == null) {
            Logger.debug(loggingTag, "isShareExtensionInstalled | pluginInfo == null");
        } else {
            try {
                // The package name is the "id" query parameter of the store URL. Any exception
                // while resolving it gives false.
                String packageName = Uri.parse(info.getPlayStoreUrl()).getQueryParameter("id");
                Logger.debug(loggingTag, "Share extension " + info.getId() + " packagename:" + packageName);
                installed = AppUtils.appPackageExists(context, packageName);
            } catch (Exception e) {
                Logger.debug(loggingTag, "Unable to see if share extension " + info.getId() + " is installed");
            }
        }
        return installed;
    }
}
