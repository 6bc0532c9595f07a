/*
 * Turns a plugin descriptor XML stream into a PluginDetails, reading each known child of the root
 * plugin element and checking its country, device-model and system-feature filters against the
 * current device as it goes. A second entry point reads only the version child. readPlugin walks
 * the children and hands list-valued filters to readMccList, readDeviceModels and readFeatureList
 * and the bubbles block to readBubble, each of which consumes its whole element. When a mimetype
 * is present, parsing also reads the plugins database and creates or updates the stored extension
 * record. One shared instance is used, and it keeps no state between parses.
 */
package com.calmetra.wmc.plugin.parser;

import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.adapters.PluginDataDatabaseAdapter;
import com.calmetra.wmc.database.adapters.PluginsDatabaseAdapter;
import com.calmetra.wmc.database.entities.ExtensionEntity;
import com.calmetra.wmc.database.entities.MimeTypeInfo;
import com.calmetra.wmc.plugin.BubbleStyle;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PluginParser extends PluginXmlParser {

    /**
     * Volatile so that a thread seeing a non-null reference during double-checked locking also
     * sees a fully constructed object.
     */
    private static volatile PluginParser instance = null;

    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static PluginParser getInstance() {
        if (instance == null) {
            synchronized (PluginParser.class) {
                if (instance == null) {
                    instance = new PluginParser();
                }
            }
        }
        return instance;
    }

    private PluginParser() {
    }

    /**
     * Closes the stream in the finally block whether parsing succeeds or throws, so callers must
     * not reuse it. Namespace processing is off, so tag names are matched as raw strings. A null
     * encoding lets the parser detect it from the input.
     */
    public PluginDetails parsePlugin(final String pluginId, final String basePath, final InputStream in)
            throws IOException, XmlPullParserException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the root start tag, past any whitespace or prolog, so that readPlugin's
            // require check sees the root element.
            parser.nextTag();
            return readPlugin(pluginId, basePath, parser);
        } finally {
            in.close();
        }
    }

    private PluginDetails readPlugin(final String pluginId, final String basePath, final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Throws XmlPullParserException if the root element is not plugin.
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "plugin");

        //Version name
        String versionName = null;
        //Version number
        Integer versionNumber = null;
        //Manager version
        String managerVersion = null;
        //Mimetype
        String mimetype = null;
        //Plugin regex
        String pluginRegex = "";
        //Share extension
        Boolean shareExtension = false;
        //File extension
        String fileExtension = null;
        //Store title
        String storeTitle = null;
        //Placeholder title
        String placeholderTitle = null;
        //Store logo
        String storeLogo = "";
        //Placeholder logo
        String placeholderLogo = "";
        //Placeholder backgound color
        String placeholderBgColour = null;
        //Icon inbox
        String iconInbox = null;
        //Play store url
        String playStoreUrl = null;
        //Placeholder filter
        Boolean placeholderFilter = true;
        Boolean placeholderDeviceFilter = true;
        Boolean placeholderFeatureFilter = true;
        String placeholderChatType = "chat";
        //Enabled filter
        Boolean enabledFilter = true;
        Boolean enabledDeviceFilter = true;
        Boolean enabledFeatureFilter = true;
        //Store filter
        Boolean storeFilter = true;
        //Short description
        String shortDescription = null;
        //Description
        String description = null;
        //Featured
        Boolean featured = false;
        //Date added
        Date added = null;
        //Date updated
        Date updated = null;
        //Blocked min version
        Integer blockedMinVersion = -1;
        //Blocked max version
        Integer blockedMaxVersion = -1;
        //Update min version
        Integer updateMinVersion = -1;
        //Update max version
        Integer updateMaxVersion = -1;
        //Bubble style
        BubbleStyle bubbleStyle = null;
        //Allowed during calls
        Boolean allowedDurinCalls = true;

        // Each branch below consumes its whole child element and leaves the parser on that child's
        // end tag. An END_TAG seen here is therefore the root's closing tag. The END_DOCUMENT
        // check ends the loop on truncated input instead of spinning. If a child appears twice,
        // the later value overwrites the earlier one.
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            // Text, whitespace and other non-start events between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();
            if (name.equals("plugin-version-name")) {
                versionName = readElement(parser, name, false);
            } else if (name.equals("plugin-version-number")) {
                try {
                    // On non-numeric content versionNumber stays null. The element has already
                    // been consumed, so the loop stays aligned.
                    versionNumber = Integer.parseInt(readElement(parser, name, false));
                } catch (NumberFormatException e) {
                    Logger.debug("PluginParser", "Unable to parse plugin version number for plugin id=" + pluginId);
                }
            } else if (name.equals("manager-version")) {
                managerVersion = readElement(parser, name, false);
            } else if (name.equals("mimetype")) {
                mimetype = readElement(parser, name, false);
            } else if (name.endsWith("plugin-regex")) {
                pluginRegex = readElement(parser, name, false);
            } else if (name.equals("share-extension")) {
                // The element's presence alone sets the flag, and its content is ignored. The
                // parser is still on the start tag, so the skip below consumes the element.
                shareExtension = true;
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("file-extension")) {
                fileExtension = readElement(parser, name, false);
            } else if (name.equals("store-title")) {
                storeTitle = readElement(parser, name, true);
            } else if (name.equals("placeholder-title")) {
                placeholderTitle = readElement(parser, name, true);
            } else if (name.equals("store-logo")) {
                // Resolves the path against basePath. When the element is absent the logo stays an
                // empty string.
                storeLogo = StoreUtils.getAbsolutePath(basePath, readElement(parser, name, false));
            } else if (name.equals("placeholder-logo-v2")) {
                placeholderLogo = StoreUtils.getAbsolutePath(basePath, readElement(parser, name, false));
            } else if (name.equals("placeholder-bg-colour")) {
                placeholderBgColour = readElement(parser, name, false);
            } else if (name.equals("icon-inbox")) {
                iconInbox = readElement(parser, name, false);
            } else if (name.equals("play-store-url")) {
                playStoreUrl = readElement(parser, name, false);
            } else if (name.equals("short-description")) {
                shortDescription = readElement(parser, name, true);
            } else if (name.equals("description")) {
                description = readElement(parser, name, true);
            } else if (name.equals("placeholder-filter-v2")) {
                final String type = parser.getAttributeValue(null, "type");
                //Assume that if no filter is defined, the plugin will be available
                //in all countries
                placeholderFilter = (type == null || type.equals("all"))
                        || (type.equals("whitelist") && readMccList(parser, name).contains(AppUtils.getMCC()))
                        || (type.equals("blacklist") && !readMccList(parser, name).contains(AppUtils.getMCC()));
                // For a null or "all" type no list was read and the parser is still on the start
                // tag, so skip consumes the element. After readMccList the parser is already on
                // the end tag and nothing more is skipped.
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("placeholder-device-filter-v2")) {
                final String type = parser.getAttributeValue(null, "type");
                //Assume that if no filter is defined, the plugin will be available
                //in all devices
                placeholderDeviceFilter = (type == null || type.equals("all"))
                        || (type.equals("whitelist") && readDeviceModels(parser, name).contains(Build.MODEL))
                        || (type.equals("blacklist") && !readDeviceModels(parser, name).contains(Build.MODEL));
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("placeholder-feature-filter-v2")) {
                final String type = parser.getAttributeValue(null, "type");
                //Assume that if no filter is defined, the plugin will be available
                //in all devices
                placeholderFeatureFilter = (type == null || type.equals("all"))
                        || (type.equals("whitelist") && hasNoSystemFeature(readFeatureList(parser, name)))
                        || (type.equals("blacklist") && !hasNoSystemFeature(readFeatureList(parser, name)));
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("placeholder-chat-type")) {
                // When the element is absent the chat type stays "chat".
                placeholderChatType = readElement(parser, name, false);
            } else if (name.equals("enabled-filter")) {
                final String type = parser.getAttributeValue(null, "type");
                //Assume that if no filter is defined, the plugin will be available
                //in all countries
                enabledFilter = (type == null || type.equals("all"))
                        || (type.equals("whitelist") && readMccList(parser, name).contains(AppUtils.getMCC()))
                        || (type.equals("blacklist") && !readMccList(parser, name).contains(AppUtils.getMCC()));
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("enabled-device-filter")) {
                final String type = parser.getAttributeValue(null, "type");
                //Assume that if no filter is defined, the plugin will be available
                //in all devices
                enabledDeviceFilter = (type == null || type.equals("all"))
                        || (type.equals("whitelist") && readDeviceModels(parser, name).contains(Build.MODEL))
                        || (type.equals("blacklist") && !readDeviceModels(parser, name).contains(Build.MODEL));
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("enabled-feature-filter")) {
                final String type = parser.getAttributeValue(null, "type");
                //Assume that if no filter is defined, the plugin will be available
                //in all devices
                enabledFeatureFilter = (type == null || type.equals("all"))
                        || (type.equals("whitelist") && hasNoSystemFeature(readFeatureList(parser, name)))
                        || (type.equals("blacklist") && !hasNoSystemFeature(readFeatureList(parser, name)));
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("store-filter")) {
                final String type = parser.getAttributeValue(null, "type");
                //Assume that if no filter is defined, the plugin will be available
                //in all countries
                storeFilter = (type == null || type.equals("all"))
                        || (type.equals("whitelist") && readMccList(parser, name).contains(AppUtils.getMCC()))
                        || (type.equals("blacklist") && !readMccList(parser, name).contains(AppUtils.getMCC()));
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("featured")) {
                // Unlike the filters, the list is always read here. An empty featured element
                // marks the plugin featured in every country, while a missing element leaves
                // featured false.
                final List<String> featuredMcclist = readMccList(parser, name);
                //Assume that if no filter is defined, the plugin will be available
                //in all countries
                featured = featuredMcclist.isEmpty() || featuredMcclist.contains(AppUtils.getMCC());
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("date-added")) {
                String str = readElement(parser, name, false);
                // The pattern ends in a literal Z rather than an offset field, so the zone is set
                // to UTC explicitly. A value carrying a numeric offset instead of Z fails to parse
                // and leaves the date null.
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                SimpleTimeZone tz = new SimpleTimeZone(0, "UTC");
                dateParser.setTimeZone(tz);
                try {
                    added = dateParser.parse(str);
                } catch (ParseException e) {
                    Logger.debug("PluginParser", "Unable to parse plugin added date for plugin id=" + pluginId);
                }
            } else if (name.equals("date-updated")) {
                String str = readElement(parser, name, false);
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                SimpleTimeZone tz = new SimpleTimeZone(0, "UTC");
                dateParser.setTimeZone(tz);
                try {
                    updated = dateParser.parse(str);
                } catch (ParseException e) {
                    Logger.debug("PluginParser", "Unable to parse plugin updated date for plugin id=" + pluginId);
                }
            } else if (name.equals("blocked")) {
                // A missing attribute leaves the bound at -1. An unparsable one also leaves -1 and
                // is logged.
                String blockedMinVersionStr = parser.getAttributeValue(null, "minVersionNumber");
                if (blockedMinVersionStr != null) {
                    try {
                        blockedMinVersion = Integer.parseInt(blockedMinVersionStr);
                    } catch (NumberFormatException e) {
                        Logger.debug("PluginParser", "Unable to parse plugin min blocked version for plugin id=" + pluginId);
                    }
                }
                String blockedMaxVersionStr = parser.getAttributeValue(null, "maxVersionNumber");
                if (blockedMaxVersionStr != null) {
                    try {
                        blockedMaxVersion = Integer.parseInt(blockedMaxVersionStr);
                    } catch (NumberFormatException e) {
                        Logger.debug("PluginParser", "Unable to parse plugin max blocked version for plugin id=" + pluginId);
                    }
                }
                // sets block max version to 0 if both are not present
                blockedMaxVersion = (blockedMinVersionStr == null && blockedMaxVersionStr == null) ? 0 : blockedMaxVersion;

                // The element carries attributes only and the parser is still on its start tag, so
                // skip consumes it along with any children.
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("mandatory-updates")) {
                // Follows the same rules as blocked: -1 for a missing or unparsable attribute, max
                // 0 when both attributes are absent, and -1 for both when the element itself is
                // absent.
                String updateMinVersionStr = parser.getAttributeValue(null, "minVersionNumber");
                if (updateMinVersionStr != null) {
                    try {
                        updateMinVersion = Integer.parseInt(updateMinVersionStr);
                    } catch (NumberFormatException e) {
                        Logger.debug("PluginParser", "Unable to parse plugin min blocked version for plugin id=" + pluginId);
                    }
                }
                String updateMaxVersionStr = parser.getAttributeValue(null, "maxVersionNumber");
                if (updateMaxVersionStr != null) {
                    try {
                        updateMaxVersion = Integer.parseInt(updateMaxVersionStr);
                    } catch (NumberFormatException e) {
                        Logger.debug("PluginParser", "Unable to parse plugin max blocked version for plugin id=" + pluginId);
                    }
                }
                // sets update max version to 0 if both are not present
                updateMaxVersion = (updateMinVersionStr == null && updateMaxVersionStr == null) ? 0 : updateMaxVersion;

                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("bubbles")) {
                String os = parser.getAttributeValue(null, "os");
                // Only a bubbles element whose os attribute contains "android", such as
                // "ios,android", is read. Others are skipped whole, and a later matching element
                // replaces an earlier one.
                if (!TextUtils.isEmpty(os) && os.contains("android")) {
                    bubbleStyle = readBubble(parser, basePath);
                }
                // readBubble leaves the parser on the end tag, so skip runs only for elements that
                // were not read.
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    skip(parser);
                }
            } else if (name.equals("allowedDuringCalls")) {
                // Only "true", in any letter case, enables this. Any other content disables it.
                allowedDurinCalls = readElement(parser, name, false).equalsIgnoreCase("true");
            } else {
                // Unrecognised children are skipped with all their content, so new descriptor
                // elements do not break older parsers.
                skip(parser);
            }
        }
        // Stays false when the descriptor has no mimetype.
        Boolean isNewExtension = false;
        //If it has mimetype, register/update the info in database
        if (!TextUtils.isEmpty(mimetype)) {
            MimeTypeInfo mimeTypeInfo = PluginsDatabaseAdapter.getInstance().read(mimetype);
            // Treated as new when no stored info exists for the mimetype or when the stored info
            // reports itself as new.
            isNewExtension = (mimeTypeInfo == null) || mimeTypeInfo.isNew();
            ExtensionEntity entity = PluginDataDatabaseAdapter.getInstance().read(mimetype);
            // Creates the record on first sight. Afterwards it rewrites the record only when the
            // inbox icon or the store title differs, which avoids a database write on every parse.
            if (entity == null) {
                PluginDataDatabaseAdapter.getInstance().create(new ExtensionEntity(mimetype, iconInbox, storeTitle));
            } else if (!entity.getInboxIcon().equals(iconInbox) || !entity.getName().equals(storeTitle)) {
                PluginDataDatabaseAdapter.getInstance().update(new ExtensionEntity(mimetype, iconInbox, storeTitle));
            }
        }
        // The arguments are positional and must follow the PluginDetails constructor's order.
        return new PluginDetails(pluginId, versionName, versionNumber, managerVersion, mimetype, pluginRegex,
                shareExtension, fileExtension, storeTitle, placeholderTitle, storeLogo, placeholderLogo, placeholderBgColour,
                iconInbox, playStoreUrl, placeholderFilter, placeholderDeviceFilter, placeholderFeatureFilter, placeholderChatType,
                enabledFilter, enabledDeviceFilter, enabledFeatureFilter, storeFilter, shortDescription, description, featured,
                added, updated, blockedMinVersion, blockedMaxVersion, updateMinVersion,
                updateMaxVersion, isNewExtension, bubbleStyle, allowedDurinCalls);
    }

    /**
     * Consumes the bubbles element up to its end tag and returns a style whose unset parts are
     * null. The image path is resolved against basePath, and unknown children are skipped.
     */
    private BubbleStyle readBubble(XmlPullParser parser, String basePath) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "bubbles");
        String regex = null;
        String logo = null;
        String color = null;
        String text = null;
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("message-regex")) {
                regex = readElement(parser, name, false);
            } else if (name.equals("bubble-image")) {
                logo = StoreUtils.getAbsolutePath(basePath, readElement(parser, name, false));
            } else if (name.equals("bubble-colour")) {
                color = readElement(parser, name, false);
            } else if (name.equals("bubble-text")) {
                text = readElement(parser, name, true);
            } else {
                skip(parser);
            }
        }
        return new BubbleStyle(regex, logo, color, text);
    }

    /**
     * Collects the text of each mcc child in document order, keeping duplicates and skipping other
     * children. An empty element yields an empty list. The parser is left on the element's own end
     * tag.
     */
    private List<String> readMccList(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        List<String> result = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("mcc")) {
                result.add(readLocalizedText(parser));
            } else {
                skip(parser);
            }
        }
        // Throws if the loop ended at END_DOCUMENT rather than at this element's closing tag, so
        // truncated input fails instead of returning a partial list.
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return result;
    }

    /**
     * Same walk as readMccList, but it collects device-model children and reads their text
     * directly.
     */
    private List<String> readDeviceModels(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        List<String> result = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("device-model")) {
                result.add(readText(parser));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return result;
    }

    /**
     * Same walk, collecting the text of feature-not-supported children as system feature names.
     */
    private List<String> readFeatureList(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        List<String> result = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("feature-not-supported")) {
                result.add(readText(parser));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return result;
    }

    /**
     * Checks that the device has none of the features of a given list
     *
     * @param features System feature names
     * @return True if no feature of the list is available on the device
     */
    private boolean hasNoSystemFeature(List<String> features) {
        // An empty list returns true. The loop stops at the first feature that the package manager
        // reports as present.
        for (String feature : features) {
            if (WmcApplication.getContext().getPackageManager().hasSystemFeature(feature)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that the parser starts on an mcc start tag and, after reading the text, that it ends
     * on the matching end tag.
     */
    private String readLocalizedText(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "mcc");
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "mcc");
        return result;
    }

    /**
     * Parses the same descriptor format as parsePlugin but returns only the version child's text,
     * or null when it is absent. The stream is always closed.
     */
    public String parseVersion(final InputStream in) throws IOException, XmlPullParserException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readVersion(parser);
        } finally {
            in.close();
        }
    }

    private String readVersion(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Throws if the root element is not plugin. Every child other than version is skipped, and
        // a repeated version element overwrites the earlier value.
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "plugin");
        String version = null;

        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();
            if (name.equals("version")) {
                version = readElement(parser, name, false);
            } else {
                skip(parser);
            }
        }
        return version;
    }
}
