package com.calmetra.wmc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Feature;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UserAgentDefines;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Contains methods to aid on the management of Namek contacts.
 *
 */
public class NamekUtils {
    private static final String TAG = "NamekUtils";

    private static String uxReportContentId;
    private static String uxReportContentReceived;
    private static String uxReportActivity;

    /**
     * Gets the capabilities for a given Namek contact.
     * Use for code readability when in a context which is handling specifically Namek contacts.
     *
     * @param uri URI of the Namek contact
     * @return Capabilities of the Namek contact
     */
    public static Capabilities getNamekCapabilities(URI uri) {
        Capabilities capabilities = new Capabilities();
        capabilities.setUri(uri);
        capabilities.setLastupdated(new Date());
        capabilities.setStatus(UserAgentDefines.UAStatusCode.UA_SC_OK);
        HashMap<Feature, Boolean> features = new HashMap<>();
        features.put(new Feature("RCSEENABLED"), true);
        features.put(new Feature("RCSIM"), true);
        features.put(new Feature("RCSIM-FT"), true);
        features.put(new Feature("GEOPUSH"), true);
        capabilities.setFeatures(features);
        return capabilities;
    }

    /**
     * Checks if the uri belongs to a Namek contact (as the uri scheme is different).
     *
     * @param uri URI of the contact
     * @return The Namek status of the contact
     */
    public static boolean isNamekContact(URI uri) {
        return uri != null && uri.getScheme().equals("namek");
    }

    /**
     * Utility method to construct the UxReport content received parameter, which is used to report usage of Namek content.
     */
    public static void setupUxReportContentReceived(Context context, List<HistoryEntry> entries) {
        for (int i = entries.size() - 1; i >= 0; --i) {
            HistoryEntry entry = entries.get(i);
            // Not incoming or already read, skip entry
            if (!HistoryEntryUtils.isIncoming(entry) || HistoryEntryUtils.isDisplayed(entry)) {
                continue;
            }
            switch (entry.getHistoryId().getEntryType()) {
                case 1: {
                    // Chat message
                    String networkId = entry.isGC() ?
                            ((GroupChatMessage) ((HistoryEntryData) entry).getData()).getNetworkId()
                            : ((ChatMessage) ((HistoryEntryData) entry).getData()).getNetworkId();
                    String[] split = networkId.split(";");
                    if (split.length > 0) {
                        String promotionId = split[0];
                        if (!TextUtils.isEmpty(uxReportContentId) && !uxReportContentId.equals(promotionId)) {
                            break;
                        }
                        uxReportContentId = promotionId;
                    }
                    appendUxReportContentReceived("text");
                    break;
                }

                case 2: {
                    // File transfer message
                    FileTransferInfo ftInfo = (FileTransferInfo) ((HistoryEntryData) entry).getData();
                    String promotionId = extractPromotionId(ftInfo.getHandlerData());
                    if (!TextUtils.isEmpty(promotionId)) {
                        if (!TextUtils.isEmpty(uxReportContentId) && !uxReportContentId.equals(promotionId)) {
                            break;
                        }
                        uxReportContentId = promotionId;
                    }
                    appendUxReportContentReceived(getContentTypeLabel(context, ftInfo));
                    break;
                }

                case 16384: {
                    // Location message
                    Location location = (Location) ((HistoryEntryData) entry).getData();
                    String promotionId = extractPromotionId(location.getHandlerData());
                    if (!TextUtils.isEmpty(promotionId)) {
                        if (!TextUtils.isEmpty(uxReportContentId) && !uxReportContentId.equals(promotionId)) {
                            break;
                        }
                        uxReportContentId = promotionId;
                    }
                    appendUxReportContentReceived("location");
                    break;
                }

            }
        }
        Logger.debug(TAG, "setupUxReportContentReceived - UxReportContentId = " + uxReportContentId
              + ", UxReportContentReceived = " + uxReportContentReceived
              + ", UxReportActivity = " + uxReportActivity);
    }

    /**
     * Gets the content type label to report, which means lower case and only "_" as separator. Ex.: plugin-{plugin_label}.
     *
     * @param context Current context
     * @param file Transferred file information
     * @return The content type label
     */
    private static String getContentTypeLabel(Context context, FileTransferInfo file) {
        // According to the type of content, get appropriate label to report.
        String contentTypeLabel;
        if (MediaTypeUtils.isStickerType(file.getFileType())) {
            contentTypeLabel = "sticker";
        } else if (PluginFileTransferHelper.isPluginFileTransfer(context, file)) {
            ExtensionsManager extensionsManager = ExtensionsManager.getInstance(context);
            ExtensionInfo extensionInfo = extensionsManager.getExtensionInfo(file.getFileType().toString());
            String pluginLabel = extensionInfo != null ? extensionInfo.label : "";
            // Lower case, with "_" instead of spaces.
            contentTypeLabel = "plugin-"
                    + (!TextUtils.isEmpty(pluginLabel) ? pluginLabel.replace(" ", "_").toLowerCase()
                    : pluginLabel);
        } else if (MediaTypeUtils.isImageMediaType(file.getFileName(), file.getFileType())) {
            contentTypeLabel = "image";
        } else if (MediaTypeUtils.isVideoMediaType(file.getFilePath().getPath(), file.getFileType())) {
            contentTypeLabel = "video";
        } else if (MediaTypeUtils.isAudioMediaType(file.getFilePath().getPath(), file.getFileType())) {
            contentTypeLabel = "audio";
        } else if (MediaTypeUtils.isVCardType(file.getFileName())) {
            contentTypeLabel = "vcard";
        } else {
            contentTypeLabel = "file-transfer";
        }

        return contentTypeLabel;
    }

    /**
     * Attempts to extract the promotion id from the XML found in the handler data on a message.
     */
    private static String extractPromotionId(String xmlContent) {
        String id = null;

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // The XML comes from received messages, so entities and doctypes are not resolved
        dbFactory.setExpandEntityReferences(false);
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(xmlContent)));
            doc.getDocumentElement().normalize();

            NodeList promotionNodes = doc.getElementsByTagName("promotion");
            if (promotionNodes.getLength() > 0) {
                id = ((Element) promotionNodes.item(0)).getAttribute("id");
            }
            Logger.debug(TAG, "Promotion id extracted from XML, id=" + id);
        } catch (Exception e) {
            Logger.error(TAG, "Could not extract promotion id from XML, errorMessage=" + e.getMessage() + ",  XML input: " + xmlContent);
        }

        return id;
    }

    private static void appendUxReportContentReceived(String contentReceived) {
        if (TextUtils.isEmpty(uxReportContentReceived)) {
            uxReportContentReceived = contentReceived;
        } else {
            uxReportContentReceived += ", " + contentReceived;
        }
        Logger.debug(TAG, "addUxReportContentReceived - contentReceived = " + contentReceived + ", UxReportContentReceived = " + uxReportContentReceived);
    }

    /**
     * Utility method to add an activity, which is used to report usage of Namek content.
     */
    public static void addUxReportActivity(String activity) {
        if (TextUtils.isEmpty(uxReportActivity)) {
            uxReportActivity = activity;
        } else {
            uxReportActivity += ", " + activity;
        }
        Logger.debug(TAG, "addUxReportActivity - activity = " + activity + ", UxReportActivity = " + uxReportActivity);
    }

    /**
     * Utility method to add an activity of a given file transfer type, which is used to report usage of Namek content.
     */
    public static void addUxReportFileTransferActivity(int fileType) {
        switch (fileType) {
            case 8:
                addUxReportActivity("image");
                break;

            case 4:
                addUxReportActivity("vcard");
                break;

            case 6:
            case 7:
                addUxReportActivity("location");
                break;

            case 9:
                addUxReportActivity("video");
                break;

            case 10:
                addUxReportActivity("audio");
                break;

            case 12:
                addUxReportActivity("sticker");
                break;

            default:
                addUxReportActivity("file-transfer");
                break;

        }
    }

    /**
     * Sends the pending UxReport content display information. And then clears it for the next report.
     */
    public static void sendUxReport() {
        Logger.debug(TAG, "sendUxReport - UxReportContentId = " + uxReportContentId
                + ", UxReportContentReceived = " + uxReportContentReceived
                + ", UxReportActivity = " + uxReportActivity);


        if (!TextUtils.isEmpty(uxReportContentId)) {
            if (TextUtils.isEmpty(uxReportContentReceived)) {
                uxReportContentReceived = "none";
            }
            if (TextUtils.isEmpty(uxReportActivity)) {
                uxReportActivity = "none";
            }
            UxReportEvents.sendVirtualContactContentDisplayedEvent(uxReportContentId, uxReportContentReceived, uxReportActivity);
        }

        // Clear data
        uxReportContentId = null;
        uxReportContentReceived = null;
        uxReportActivity = null;
    }

    /**
     * Sends UxReport event informing the promotion id of a received text message.
     */
    public static void sendPromotionContentReceivedEvent(ChatMessage message) {
        String[] split = message.getNetworkId().split(";");
        UxReportEvents.sendPromotionContentReceivedEvent(
                split.length > 0 ? split[0] : "",
                "text");
    }

    /**
     * Sends UxReport event informing the promotion id of a received location.
     */
    public static void sendPromotionContentReceivedEvent(Location location) {
        String promotionId = NamekUtils.extractPromotionId(location.getHandlerData());
        UxReportEvents.sendPromotionContentReceivedEvent(promotionId, "location");
    }

    /**
     * Sends UxReport event informing the promotion id of a received file transfer.
     */
    public static void sendPromotionContentReceivedEvent(FileTransferInfo file) {
        String contentTypeLabel = NamekUtils.getContentTypeLabel(AppContextHolder.getContext(), file);
        String promotionId = NamekUtils.extractPromotionId(file.getHandlerData());
        UxReportEvents.sendPromotionContentReceivedEvent(promotionId, contentTypeLabel);
    }
}
