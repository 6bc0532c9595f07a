package com.calmetra.wmc.plugin.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.dao.PluginsDatabaseAdapter;
import com.calmetra.wmc.database.entities.PluginDbEntry;
import com.calmetra.wmc.plugin.PluginInfo;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class that provides a parser responsible for all
 * operations related to parse the plugin XML.
 *
 */
public class PluginInfoParser extends PluginsInfoParser
{
    /**
     * Name of the Tag used to retrieve the plugin id
     */
    protected static final String TAG_PLUGIN_ID = "plugin-id";
    /**
     * Name of the Tag used to retrieve the plugin version name
     */
    private static final String TAG_PLUGIN_VERSION_NAME = "plugin-version-name";
    /**
     * Name of the Tag used to retrieve the plugin version number
     */
    private static final String TAG_PLUGIN_VERSION_NUMBER = "plugin-version-number";
    /**
     * Name of the Tag used to retrieve the manager version
     */
    private static final String TAG_PLUGIN_MANAGER_VERSION = "manager-version";
    /**
     * Name of the Tag used to retrieve the plugin MIME type
     */
    private static final String TAG_PLUGIN_MIMETYPE = "mimetype";
    /**
     * Name of the Tag used to retrieve the plugin title name in the store
     */
    private static final String TAG_PLUGIN_STORE_TITLE = "store-title";
    /**
     * Name of the Tag used to retrieve the plugin title name in the placeholder tab
     */
    private static final String TAG_PLUGIN_PLACEHOLDER_TITLE = "placeholder-title";
    /**
     * Name of the Tag used to retrieve the plugin logo in the store
     */
    private static final String TAG_PLUGIN_STORE_LOGO = "store-logo";
    /**
     * Name of the Tag used to retrieve the plugin logo in the placeholder tab
     */
    private static final String TAG_PLUGIN_PLACEHOLDER_LOGO = "placeholder-logo";
    /**
     * Name of the Tag used to retrieve the plugin url in the Play Store
     */
    private static final String TAG_PLUGIN_PLAYSTORE_URL = "play-store-url";
    /**
     * Name of the Tag used to retrieve if the plugin should be shown in the placeholder tab
     */
    private static final String TAG_PLUGIN_PLACEHOLDER_FILTER = "placeholder-filter";
    /**
     * Name of the Tag used to retrieve if the plugin should be shown in the placeholder tab according to the device model
     */
    private static final String TAG_PLUGIN_PLACEHOLDER_DEVICE_FILTER = "placeholder-device-filter";
    /**
     * Name of the Tag used to retrieve if the plugin should be shown in the placeholder tab according to the system features not supported
     */
    private static final String TAG_PLUGIN_PLACEHOLDER_FEATURE_FILTER = "placeholder-feature-filter";
    /**
     * Name of the Tag used to retrieve if the plugin should be shown in the store
     */
    private static final String TAG_PLUGIN_STORE_FILTER = "store-filter";
    /**
     * Name of the Tag used to retrieve if the plugin is featured
     */
    private static final String TAG_PLUGIN_FEATURED = "featured";
    /**
     * Name of the Tag used to retrieve the plugin short description
     */
    private static final String TAG_PLUGIN_SHORT_DESCRIPTION = "short-description";
    /**
     * Name of the Tag used to retrieve the plugin description
     */
    private static final String TAG_PLUGIN_DESCRIPTION = "description";
    /**
     * Name of the Tag used to retrieve the plugin MCC(s)
     */
    private static final String TAG_PLUGIN_MCC = "mcc";
    /**
     * Name of the Tag used to retrieve the device model(s)
     */
    private static final String TAG_PLUGIN_DEVICE_MODEL = "device-model";
    /**
     * Name of the Tag used to retrieve the plugin "not supported" feature(s)
     */
    private static final String TAG_PLUGIN_FEATURE_NOT_SUPPORTED = "feature-not-supported";
    /**
     * Name of the Tag used to retrieve the plugin date added
     */
    private static final String TAG_PLUGIN_DATE_ADDED = "date-added";
    /**
     * Name of the Tag used to retrieve the plugin date updated
     */
    private static final String TAG_PLUGIN_DATE_UPDATED = "date-updated";
    /**
     * Name of the Tag used to retrieve the minimum or maximum blocked version of the plugin
     */
    private static final String TAG_PLUGIN_BLOCKED = "blocked";
    /**
     * Name of the Tag used to retrieve the minimum or maximum mandatory update version of the plugin
     */
    private static final String TAG_PLUGIN_MANDATORY_UPDATES = "mandatory-updates";
    /**
     * Name of the Attribute used to retrieve the type of the filter
     *
     */
    private static final String ATTR_PLUGIN_FILTER_TYPE = "type";
    /**
     * Constant name for the TAG used on all logs.
     */
    private static final String TAG = "PluginParser";
    /**
     * Filter type under which the plugin is available for all values
     */
    private static final String TYPE_PLUGIN_FILTER_ALL = "all";
    /**
     * Filter type under which the plugin is available only for the listed values
     */
    private static final String TYPE_PLUGIN_FILTER_WHITELIST = "whitelist";
    /**
     * Filter type under which the plugin is available for all but the listed values
     */
    private static final String TYPE_PLUGIN_FILTER_BLACKLIST = "blacklist";

    /**
     * Name of the Attribute used to retrieve the minimum version of the plugin
     */
    private static final String ATTR_PLUGIN_MIN_VERSION_NUMBER = "minVersionNumber";
    /**
     * Name of the Attribute used to retrieve the maximum version of the plugin
     */
    private static final String ATTR_PLUGIN_MAX_VERSION_NUMBER = "maxVersionNumber";
    /**
     * Filter type under which the plugin is available for no value
     */
    private static final String TYPE_PLUGIN_FILTER_NONE = "none";
    /**
     * Class variable holding a parser object to handle the XML Content.
     */
    private static PluginInfoParser mParser;

    /**
     * Method used to return the single instance of this class.
     *
     * @return An instance of this class used to handle the XML content
     */
    public static PluginInfoParser getInstance()
    {
        // If instance is unavailable create a new one (singleton pattern)
        if (mParser == null)
        {
            // Each class keeps its own static mParser, and this getInstance hides the parent's, so
            // PluginsInfoParser.getInstance() returns a separate object of the parent type.
            mParser = new PluginInfoParser();
        }

        // Return single instance
        return mParser;
    }

    /**
     * Parses an {@link java.io.InputStream} that contains a {@link PluginInfo}
     *
     * @param context          The app's context
     * @param hostUrl          The host plugins url base address
     * @param in               The {@link java.io.InputStream} object
     * @param id               Plugin id
     * @return PluginInfo
     * @throws org.xmlpull.v1.XmlPullParserException
     *
     * @throws java.io.IOException
     */
    public PluginInfo parsePlugin(Context context, String id, String hostUrl, final InputStream in) throws XmlPullParserException, IOException
    {
        // Try to parse XML
        try
        {
            // Namespace processing is off and ns is null, so tags match by their plain names as
            // written.
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(in, null);
            // Moves past the prolog and whitespace to the root START_TAG, which readPlugin
            // requires to be named "plugin"; any other root throws XmlPullParserException.
            parser.nextTag();

            // This overload takes the context and id and does not override the parent's
            // readPlugin(String, XmlPullParser), so readFeed still uses the parent's shorter
            // version.
            return readPlugin(context, id, hostUrl, parser);
        }
        // Close reference for the InputStream
        finally
        {
            // The stream is closed here even when parsing throws, so callers must not reuse it
            // after this call.
            in.close();
        }
    }

    /**
     * Processes a given PluginInfo within the retrieved xml
     *
     * @param context          The app's context
     * @param id               Plugin id
     * @param hostUrl          The host plugins url base address
     * @param parser           The parser responsible to iterate over the xml elements
     * @return Data retrieved from the xml
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected PluginInfo readPlugin(Context context, String id, String hostUrl, final XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Tags absent from the XML keep these defaults. Text fields and dates stay null, the four
        // filters stay true, featured stays false and the version bounds stay -1.
        String version = null;
        Integer versionNumber = null;
        String managerVersion = null;
        String mimetype = null;
        String storeTitle = null;
        String placeholderTitle = null;
        String storeLogo = null;
        String placeholderLogo = null;
        String playStoreUrl = null;
        Boolean placeholderFilter = true;
        Boolean placeholderDeviceFilter = true;
        Boolean placeholderFeatureNotSupportedFilter = true;
        Boolean storeFilter = true;
        Boolean featured = false;
        String shortDescription = null;
        String description = null;
        Date dateAdded = null;
        Date dateUpdated = null;
        Integer minBlockedVersion = -1;
        Integer maxBlockedVersion = -1;
        Integer minMandatoryUpdatesVersion = -1;
        Integer maxMandatoryUpdatesVersion = -1;

        parser.require(XmlPullParser.START_TAG, ns, "plugin");

        // Iterate through the successive elements
        while (parser.next() != XmlPullParser.END_TAG)
        {
            // Ignore the element if it's not the START TAG
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                // Text and whitespace between children are ignored. Every branch below must leave
                // the parser on the child's own END_TAG; otherwise the loop condition would stop
                // at a nested END_TAG before </plugin> is reached.
                continue;
            }
            // Retrieve the element name
            String name = parser.getName();
            // Read (and exclude from the search) the version name tag name
            if (name.equals(TAG_PLUGIN_VERSION_NAME))
            {
                version = readTag(parser, name, false);
            }
            // Read (and exclude from the search) the version number tag name
            else if (name.equals(TAG_PLUGIN_VERSION_NUMBER))
            {
                try
                {
                    // An unparsable number is only logged, leaving versionNumber null; an empty
                    // tag yields "" and fails here as well.
                    versionNumber = Integer.parseInt(readTag(parser, name, false));

                }
                catch (NumberFormatException e)
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to parse plugin version number for plugin id=" + id);
                }
            }
            // Read (and exclude from the search) the manager version tag name
            else if (name.equals(TAG_PLUGIN_MANAGER_VERSION))
            {
                managerVersion = readTag(parser, name, false);
            }
            // Read (and exclude from the search) the mimetype tag name
            else if (name.equals(TAG_PLUGIN_MIMETYPE))
            {
                mimetype = readTag(parser, name, false);
            }
            // Read (and include in the search) the store title tag name
            else if (name.equals(TAG_PLUGIN_STORE_TITLE))
            {
                // Localized reads return null when no language child matches the locale or
                // English.
                storeTitle = readTag(parser, name, true);
            }
            // Read (and include in the search) the placeholder title tag name
            else if (name.equals(TAG_PLUGIN_PLACEHOLDER_TITLE))
            {
                placeholderTitle = readTag(parser, name, true);
            }
            // Read (and exclude from the search) the store logo tag name
            else if (name.equals(TAG_PLUGIN_STORE_LOGO))
            {
                // An empty tag yields "" from readTag, which is handed to getAbsolutePath as is.
                storeLogo = StoreUtils.getAbsolutePath(hostUrl, readTag(parser, name, false));
            }
            // Read (and exclude from the search) the placeholder logo tag name
            else if (name.equals(TAG_PLUGIN_PLACEHOLDER_LOGO))
            {
                placeholderLogo = StoreUtils.getAbsolutePath(hostUrl, readTag(parser, name, false));
            }
            // Read (and exclude from the search) the play store url tag name
            else if (name.equals(TAG_PLUGIN_PLAYSTORE_URL))
            {
                playStoreUrl = readTag(parser, name, false);
            }
            // Read (and exclude from the search) the short description tag name
            else if (name.equals(TAG_PLUGIN_SHORT_DESCRIPTION))
            {
                shortDescription = readTag(parser, name, true);
            }
            // Read (and exclude from the search) the description tag name
            else if (name.equals(TAG_PLUGIN_DESCRIPTION))
            {
                description = readTag(parser, name, true);
            }
            // Read (and exclude from the search) the placeholder filter tag name
            else if (name.equals(TAG_PLUGIN_PLACEHOLDER_FILTER))
            {
                String type = parser.getAttributeValue(null, ATTR_PLUGIN_FILTER_TYPE);
                // The || chain short-circuits. A null or "all" type reads no list. For "whitelist"
                // the blacklist test fails on type.equals before readMCCs, so the list is read at
                // most once. Any other type, such as "none", gives false without reading. Example:
                // a whitelist with two mcc entries is true only when getMCC() equals one of them.
                placeholderFilter = (type == null || type.equals(TYPE_PLUGIN_FILTER_ALL) ||
                        (type.equals(TYPE_PLUGIN_FILTER_WHITELIST) && readMCCs(parser, name).contains(PlatformService.getMCC())) ||
                        (type.equals(TYPE_PLUGIN_FILTER_BLACKLIST) && !readMCCs(parser, name).contains(PlatformService.getMCC())));
                // Skip the tag if isn't the closing tag
                if (parser.getEventType() != XmlPullParser.END_TAG)
                {
                    // After a list was read the parser is already on this tag's END_TAG. skip is
                    // only needed when no list was read, and calling it on an END_TAG would throw
                    // IllegalStateException.
                    skip(parser);
                }
            }
            // Read (and exclude from the search) the device filter tag name
            else if (name.equals(TAG_PLUGIN_PLACEHOLDER_DEVICE_FILTER))
            {
                String type = parser.getAttributeValue(null, ATTR_PLUGIN_FILTER_TYPE);
                // Same rule as the MCC filter, matched against Build.MODEL by exact string
                // equality.
                placeholderDeviceFilter = (type == null || type.equals(TYPE_PLUGIN_FILTER_ALL) ||
                        (type.equals(TYPE_PLUGIN_FILTER_WHITELIST) && readDeviceModels(parser, name).contains(Build.MODEL)) ||
                        (type.equals(TYPE_PLUGIN_FILTER_BLACKLIST) && !readDeviceModels(parser, name).contains(Build.MODEL)));
                // Skip the tag if isn't the closing tag
                if (parser.getEventType() != XmlPullParser.END_TAG)
                {
                    skip(parser);
                }
            }
            // Read (and exclude from the search) the feature filter tag name
            else if (name.equals(TAG_PLUGIN_PLACEHOLDER_FEATURE_FILTER))
            {
                String type = parser.getAttributeValue(null, ATTR_PLUGIN_FILTER_TYPE);
                // An empty feature list counts as all unsupported, so an empty whitelist gives
                // true and an empty blacklist gives false. A whitelist is true only when the
                // device lacks every listed feature; a blacklist is true when the device has at
                // least one of them.
                placeholderFeatureNotSupportedFilter = (type == null || type.equals(TYPE_PLUGIN_FILTER_ALL) ||
                        (type.equals(TYPE_PLUGIN_FILTER_WHITELIST) && areAllFeaturesNotSupported(readFeaturesNotSupported(parser, name))) ||
                        (type.equals(TYPE_PLUGIN_FILTER_BLACKLIST) && !areAllFeaturesNotSupported(readFeaturesNotSupported(parser, name))));
                // Skip the tag if isn't the closing tag
                if (parser.getEventType() != XmlPullParser.END_TAG)
                {
                    skip(parser);
                }
            }
            // Read (and exclude from the search) the store filter tag name
            else if (name.equals(TAG_PLUGIN_STORE_FILTER))
            {
                String type = parser.getAttributeValue(null, ATTR_PLUGIN_FILTER_TYPE);
                storeFilter = (type == null || type.equals(TYPE_PLUGIN_FILTER_ALL) ||
                        (type.equals(TYPE_PLUGIN_FILTER_WHITELIST) && readMCCs(parser, name).contains(PlatformService.getMCC())) ||
                        (type.equals(TYPE_PLUGIN_FILTER_BLACKLIST) && !readMCCs(parser, name).contains(PlatformService.getMCC())));
                // Skip the tag if isn't the closing tag
                if (parser.getEventType() != XmlPullParser.END_TAG)
                {
                    skip(parser);
                }
            }
            // Read (and exclude from the search) the featured tag name
            else if (name.equals(TAG_PLUGIN_FEATURED))
            {
                List<String> mccs = readMCCs(parser, name);
                // An empty featured tag, or one with no mcc children, marks the plugin featured
                // for every MCC.
                featured = (mccs.isEmpty() || mccs.contains(PlatformService.getMCC()));
                // Skip the tag if isn't the closing tag
                if (parser.getEventType() != XmlPullParser.END_TAG)
                {
                    skip(parser);
                }
            }
            // Read (and exclude from the search) the date added tag name
            else if (name.equals(TAG_PLUGIN_DATE_ADDED))
            {
                String dateAddedString = readTag(parser, name, false);
                // The pattern quotes Z as a literal, so the text carries no zone. The UTC zone set
                // next is what makes the value read as UTC instead of device-local time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                try
                {
                    // An unparsable or empty string is only logged and leaves dateAdded null.
                    dateAdded = sdf.parse(dateAddedString);
                }
                catch (ParseException e)
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to parse plugin added date for plugin id=" + id);
                }
            }
            // Read (and exclude from the search) the date updated tag name
            else if (name.equals(TAG_PLUGIN_DATE_UPDATED))
            {
                String dateUpdatedString = readTag(parser, name, false);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                try
                {
                    // Same rule as for dateAdded: a failed parse leaves dateUpdated null.
                    dateUpdated = sdf.parse(dateUpdatedString);
                }
                catch (ParseException e)
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to parse plugin updated date for plugin id=" + id);
                }
            }
            // Read (and exclude from the search) the blocked version tag name
            else if (name.equals(TAG_PLUGIN_BLOCKED))
            {
                // Store the min version if one is provided
                String min = parser.getAttributeValue(null, ATTR_PLUGIN_MIN_VERSION_NUMBER);
                // Bounds come from attributes only and the element's content is never read, which
                // is why skip runs at the end of this branch.
                if (min != null)
                {
                    try
                    {
                        // A non-numeric value is logged and leaves the bound at -1.
                        minBlockedVersion = Integer.parseInt(min);

                    }
                    catch (NumberFormatException e)
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to parse plugin min blocked version for plugin id=" + id);
                    }
                }
                // Store the max version if one is provided
                String max = parser.getAttributeValue(null, ATTR_PLUGIN_MAX_VERSION_NUMBER);
                if (max != null)
                {
                    try
                    {
                        maxBlockedVersion = Integer.parseInt(max);

                    }
                    catch (NumberFormatException e)
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to parse plugin max blocked version for plugin id=" + id);
                    }
                }
                // If there is no min and no max version, block all versions
                if (min == null && max == null)
                {
                    // An attribute that is present but unparsable still counts as provided, so
                    // this fallback does not apply. Example: minVersionNumber="x" alone leaves min
                    // at -1 and max at -1.
                    maxBlockedVersion = 0;
                }
                // Skip the tag if isn't the closing tag
                if (parser.getEventType() != XmlPullParser.END_TAG)
                {
                    // Only attributes were read, so the parser is still on this START_TAG and skip
                    // always runs here, consuming any content.
                    skip(parser);
                }
            }
            // Read (and exclude from the search) the mandatory updates version tag name
            else if (name.equals(TAG_PLUGIN_MANDATORY_UPDATES))
            {
                // Store the min version if one is provided
                String min = parser.getAttributeValue(null, ATTR_PLUGIN_MIN_VERSION_NUMBER);
                // Same attribute handling as the blocked tag, applied to the mandatory update
                // bounds.
                if (min != null)
                {
                    try
                    {
                        minMandatoryUpdatesVersion = Integer.parseInt(min);

                    }
                    catch (NumberFormatException e)
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to parse plugin min blocked version for plugin id=" + id);
                    }
                }
                // Store the max version if one is provided
                String max = parser.getAttributeValue(null, ATTR_PLUGIN_MAX_VERSION_NUMBER);
                if (max != null)
                {
                    try
                    {
                        maxMandatoryUpdatesVersion = Integer.parseInt(max);

                    }
                    catch (NumberFormatException e)
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to parse plugin max blocked version for plugin id=" + id);
                    }
                }
                // If there is no min and no max version, all versions require a mandatory update
                if (min == null && max == null)
                {
                    // Example: an empty mandatory-updates tag gives min -1 and max 0, while
                    // maxVersionNumber="5" alone gives min -1 and max 5.
                    maxMandatoryUpdatesVersion = 0;
                }
                // Skip the tag if isn't the closing tag
                if (parser.getEventType() != XmlPullParser.END_TAG)
                {
                    skip(parser);
                }
            }
            else
            {
                // Skip all the remaining tags
                skip(parser);
            }
        }

        // Stays false when no mimetype was read, and then no database lookup is made.
        boolean isNew = false;
        if (!TextUtils.isEmpty(mimetype))
        {
            // The lookup is keyed by mimetype, not by id, and runs synchronously inside the parse.
            PluginDbEntry dbEntry = PluginsDatabaseAdapter.getInstance().read(mimetype);
            // A plugin is considered new if it's not in the database
            // or is still flagged as new there.
            isNew = (dbEntry == null || dbEntry.isNew());
        }

        // Return the plugin metadata
        return new PluginInfo(id, version, versionNumber, managerVersion, mimetype, storeTitle, placeholderTitle, storeLogo, placeholderLogo, playStoreUrl,
                placeholderFilter, placeholderDeviceFilter, placeholderFeatureNotSupportedFilter, storeFilter, shortDescription, description, featured, dateAdded, dateUpdated, minBlockedVersion,
                maxBlockedVersion, minMandatoryUpdatesVersion, maxMandatoryUpdatesVersion, isNew);
    }

    /**
     * Processes the retrieved mobile country code values within the mobile country codes XML element provided
     *
     * @param parser          The parser responsible to iterate over the xml elements
     * @param sectionToSearch The mobile country codes XML element tag name
     * @return An {@link java.util.ArrayList} containing the mobile country codes found
     * @throws org.xmlpull.v1.XmlPullParserException Failure to find and over-search the XML section provided
     * @throws java.io.IOException
     */
    protected List<String> readMCCs(final XmlPullParser parser, final String sectionToSearch) throws IOException, XmlPullParserException
    {
        // Values are kept in document order as raw text, duplicates included; an mcc element with
        // no text adds an empty string.
        List<String> filteredMCCs = new ArrayList<String>();
        // Entry requires the named START_TAG and exit requires its END_TAG, so callers get the
        // parser back on the section's END_TAG.
        parser.require(XmlPullParser.START_TAG, ns, sectionToSearch);
        // Iterate through the successive elements
        while (parser.next() != XmlPullParser.END_TAG)
        {
            // Ignore the element if it's not the START TAG
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            // Retrieve the element name
            String name = parser.getName();
            // Read (and exclude from the search) the mobile country codes tag names
            if (name.equals(TAG_PLUGIN_MCC))
            {
                filteredMCCs.add(readMCC(parser));
            }
            else
            {
                // Children other than mcc are skipped together with all their nesting.
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, sectionToSearch);

        return filteredMCCs;
    }

    /**
     * Processes the retrieved device model values within the device models XML element provided
     *
     * @param parser          The parser responsible to iterate over the xml elements
     * @param sectionToSearch The device models XML element tag name
     * @return An {@link java.util.ArrayList} containing the device models found
     * @throws org.xmlpull.v1.XmlPullParserException Failure to find and over-search the XML section provided
     * @throws java.io.IOException
     */
    protected List<String> readDeviceModels(final XmlPullParser parser, final String sectionToSearch) throws IOException, XmlPullParserException
    {
        List<String> deviceModels = new ArrayList<String>();
        parser.require(XmlPullParser.START_TAG, ns, sectionToSearch);
        // Iterate through the successive elements
        while (parser.next() != XmlPullParser.END_TAG)
        {
            // Ignore the element if it's not the START TAG
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            // Retrieve the element name
            String name = parser.getName();
            // Read (and exclude from the search) the device model tag names
            if (name.equals(TAG_PLUGIN_DEVICE_MODEL))
            {
                // An empty device-model element adds an empty string.
                deviceModels.add(readText(parser));
            }
            else
            {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, sectionToSearch);

        return deviceModels;
    }

    /**
     * Processes the retrieved not supported feature values within the not supported feature XML element provided
     *
     * @param parser          The parser responsible to iterate over the xml elements
     * @param sectionToSearch The not supported feature XML element tag name
     * @return An {@link java.util.ArrayList} containing the not supported features found
     * @throws org.xmlpull.v1.XmlPullParserException Failure to find and over-search the XML section provided
     * @throws java.io.IOException
     */
    protected List<String> readFeaturesNotSupported(final XmlPullParser parser, final String sectionToSearch) throws IOException, XmlPullParserException
    {
        List<String> deviceModels = new ArrayList<String>();
        parser.require(XmlPullParser.START_TAG, ns, sectionToSearch);
        // Iterate through the successive elements
        while (parser.next() != XmlPullParser.END_TAG)
        {
            // Ignore the element if it's not the START TAG
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            // Retrieve the element name
            String name = parser.getName();
            // Read (and exclude from the search) the not supported feature tag names
            if (name.equals(TAG_PLUGIN_FEATURE_NOT_SUPPORTED))
            {
                // Each entry is passed to hasSystemFeature as written, so names must match the
                // feature strings exactly.
                deviceModels.add(readText(parser));
            }
            else
            {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, sectionToSearch);

        return deviceModels;
    }

    /**
     * Check if all features are not supported
     *
     * @param notSupportedFeatures The system features to check
     * @return true if none of the given features is available on the device
     */
    protected boolean areAllFeaturesNotSupported(List<String> notSupportedFeatures)
    {
        // Returns true for an empty list. The application context is used here, not the context
        // passed to parsePlugin.
        for (String feature : notSupportedFeatures)
        {
            // Stops at the first listed feature the device has.
            if (WmcApplication.getContext().getPackageManager().hasSystemFeature(feature))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Processes the individual MCC value in the retrieved XML
     *
     * @param parser The parser responsible to iterate over the XML data and retrieve the individual values
     * @return Data retrieved from the xml
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     *
     */
    protected String readMCC(final XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_PLUGIN_MCC);
        // readText leaves the parser on the mcc END_TAG that the next require checks; an element
        // nested after the text makes that require throw.
        String mcc = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_PLUGIN_MCC);

        return mcc;
    }

    /**
     * Parses an {@link java.io.InputStream} that contains a {@link PluginInfo}
     *
     * @param in An {@link java.io.InputStream} object
     * @return The version of the Plugin
     * @throws org.xmlpull.v1.XmlPullParserException
     *
     * @throws java.io.IOException
     */
    public String parseVersion(final InputStream in) throws XmlPullParserException, IOException
    {
        // Try to parse XML
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();

            // Unlike parsePlugin, this reads only the "version" tag, not "plugin-version-name".
            return readPluginXMLVersion(parser);
        }
        // Close reference for the InputStream
        finally
        {
            in.close();
        }
    }

    /**
     * Processes the retrieved Plugin and extracts its version
     *
     * @param parser The parser responsible to iterate over the xml elements
     * @return Data regarding the plugin version extracted from the xml document
     * @throws org.xmlpull.v1.XmlPullParserException
     *
     * @throws java.io.IOException
     */
    protected String readPluginXMLVersion(final XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String version = null;
        // TAG_PLUGIN is inherited from the parent and equals the "plugin" literal used in
        // readPlugin.
        parser.require(XmlPullParser.START_TAG, ns, TAG_PLUGIN);

        // Iterate through the successive elements
        while (parser.next() != XmlPullParser.END_TAG)
        {
            // Ignore the element if it's not the START TAG
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            // Retrieve the element name
            String name = parser.getName();
            // Read (and exclude from the search) the version tag name
            if (name.equals(TAG_PLUGIN_VERSION))
            {
                // A repeated version tag keeps the last value; the result is null when the tag is
                // absent.
                version = readTag(parser, name, false);
            }
            else
            {
                // Skip all the remaining tags.
                skip(parser);
            }
        }

        return version;
    }
}
