package com.calmetra.wmc.plugin.utils;

import android.util.Xml;

import com.calmetra.wmc.plugin.PluginInfo;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class that provides a parser responsible for all
 * operations related to parse the plugins XML.
 *
 */
public class PluginsInfoParser
{
    /**
     * Constant name that holds no namespace.
     */
    protected static final String ns = null;
    /**
     * Name of the Tag used to retrieve data from a plugin list
     */
    protected final String TAG_PLUGINS = "plugins";
    /**
     * Name of the Tag used to retrieve data from a plugin object
     */
    protected final String TAG_PLUGIN = "plugin";
    /**
     * Name of the Tag used to retrieve a plugin id
     */
    protected final String TAG_ID = "id";
    /**
     * Name of the Tag used to retrieve the latest plugin version
     */
    protected final String TAG_PLUGIN_VERSION = "version";
    /**
     * Name of the Tag used to retrieve a plugin url
     */
    protected final String TAG_PLUGIN_URL = "url";
    /**
     * Name of the Tag used to retrieve a localized plugin name, short description and description
     */
    private final String TAG_PLUGIN_LANGUAGE = "language";
    /**
     * Name of the Attribute used to retrieve the language of the localized text
     */
    private final String ATTR_PLUGIN_LANGUAGE_CODE = "code";
    /**
     * Class variable holding a parser object to handle the XML Content.
     */
    private static PluginsInfoParser mParser;

    /**
     * Method used to return the single instance of this class.
     *
     * @return An instance of this class used to handle the XML content
     */
    public static PluginsInfoParser getInstance()
    {
        // If instance is unavailable create a new one (singleton pattern)
        if (mParser == null)
        {
            // Created on first call and reused afterwards; PluginInfoParser keeps a separate
            // instance of its own.
            mParser = new PluginsInfoParser();
        }

        // Return single instance
        return mParser;
    }

    /**
     * Scans the whole stream for the first START_TAG named "plugins", at any depth, and parses
     * only that element. The stream is always closed.
     */
    public List<PluginInfo> parse(String hostUrl, final InputStream in) throws XmlPullParserException, IOException
    {
        // Try to parse XML
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);

            while (true)
            {
                // Look for the plugins tag
                if ((parser.next() != XmlPullParser.END_DOCUMENT))
                {
                    // If the appropriate plugins tag was retrieved, proceed parsing the XML
                    if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TAG_PLUGINS))
                    {
                        // Returns after the first plugins element; any later one is never read.
                        return readFeed(hostUrl, parser);
                    }
                }
                else
                {
                    break;
                }
            }

            // Reached only when END_DOCUMENT comes before any plugins tag, so a document without
            // one yields an empty list.
            return new ArrayList<PluginInfo>();
        }
        // Close reference for the InputStream
        finally
        {
            in.close();
        }
    }

    /**
     * Parses the Plugins tag within the retrieved XML
     *
     * @param hostUrl The host plugins url base address
     * @param parser  The parser responsible to iterate over the xml elements
     * @return Data retrieved from the xml
     * @throws XmlPullParserException
     * @throws IOException
     */
    private List<PluginInfo> readFeed(String hostUrl, final XmlPullParser parser) throws XmlPullParserException, IOException
    {
        List<PluginInfo> entries = new ArrayList<PluginInfo>();
        parser.require(XmlPullParser.START_TAG, ns, TAG_PLUGINS);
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
            // Process the plugin block
            if (name.equals(TAG_PLUGIN))
            {
                // Entries keep document order and carry only id, version and url; the remaining
                // fields come from PluginInfoParser.parsePlugin.
                entries.add(readPlugin(hostUrl, parser));
            }
            // Skip all the remaining tags
            else
            {
                skip(parser);
            }
        }

        return entries;
    }

    /**
     * Parses the Plugin tag within the retrieved XML
     *
     * @param hostUrl The host plugins url base address
     * @param parser  The parser responsible to iterate over the xml elements
     * @return Data retrieved from the xml
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected PluginInfo readPlugin(String hostUrl, final XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String id = null;
        String url = null;
        String version = null;
        // A missing id, version or url stays null, and a repeated tag keeps the last value.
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
                version = readTag(parser, name, false);
            }
            // Read (and exclude from the search) the id tag name
            else if (name.equals(TAG_ID))
            {
                id = readTag(parser, name, false);
            }
            // Read (and exclude from the search) the url tag name
            else if (name.equals(TAG_PLUGIN_URL))
            {
                // A relative url is resolved against hostUrl.
                url = StoreUtils.getAbsolutePath(hostUrl, readTag(parser, name, false));
            }
            // Skip all the remaining tags
            else
            {
                skip(parser);
            }
        }
        return new PluginInfo(id, version, url);
    }

    /**
     * Processes the retrieved Plugin data within a given element provided as a parameter
     *
     * @param parser          The parser responsible to iterate over the xml elements
     * @param sectionToSearch Name of the element on which to perform the parsing
     * @param localized       Flag indicating if the value needs to be localized or not
     * @return Data regarding a given tag
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected String readTag(final XmlPullParser parser, final String sectionToSearch, final boolean localized) throws IOException, XmlPullParserException
    {
        String value;
        // The two requires make sure the parser ends on this element's END_TAG, which every
        // caller's loop depends on.
        parser.require(XmlPullParser.START_TAG, ns, sectionToSearch);
        if (localized)
        {
            // Returns null when no language entry matches.
            value = readLocalizedText(parser);
        }
        else
        {
            // Returns "" for an element with no text.
            value = readText(parser);
        }
        parser.require(XmlPullParser.END_TAG, ns, sectionToSearch);

        return value;
    }

    /**
     * Processes the retrieved Plugin value within the XML provided
     *
     * @param parser The parser responsible to iterate over the XML data and retrieve the individual values
     * @return Data retrieved from the xml
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected String readText(final XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Example: for a text element holding "abc" this returns "abc" untrimmed and leaves the
        // parser on its END_TAG. For an empty element it returns "" and the parser is already on
        // the END_TAG from next().
        String result = "";
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            // nextTag skips only whitespace. If another element follows the text, the parser lands
            // on its start and the caller's END_TAG require throws.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Processes the localized text according to the user's locale
     *
     * @param parser The parser responsible to iterate over the XML data and retrieve the individual values
     * @return Data retrieved from the xml
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected String readLocalizedText(final XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Priority is language plus country, then the last language-only match, then the first
        // English entry if nothing was found yet. A later language-only match still replaces
        // English. The result is null when no entry matches.
        String localizedString = null;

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
            // Read (and exclude from the search) the language tag name
            if (name.equals(TAG_PLUGIN_LANGUAGE))
            {
                String languageCode = parser.getAttributeValue(null, ATTR_PLUGIN_LANGUAGE_CODE);
                // Codes are matched by language prefix and lowercased country suffix, so the
                // country part must be lowercase in the XML. Example with locale pt_BR: "pt-br"
                // ends the search and "pt-pt" is kept as a fallback. With an empty country the
                // suffix test always passes, so the first code starting with the language ends the
                // search.
                if (languageCode.startsWith(Locale.getDefault().getLanguage()) && languageCode.endsWith(Locale.getDefault().getCountry().toLowerCase()))
                {
                    // Found the required language
                    localizedString = readText(parser);

                    // Skip remaining tags
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        // Ignore the element if it's not the START TAG
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        // Skip the remaining tags
                        skip(parser);
                    }

                    // The inner loop leaves the parser on the section's END_TAG, so breaking here
                    // gives readTag the state its END_TAG require expects.
                    break;
                }
                else if (languageCode.startsWith(Locale.getDefault().getLanguage()))
                {
                    // Found the language (without the country)
                    localizedString = readText(parser);
                }
                else if (languageCode.startsWith("en") && localizedString == null)
                {
                    // Found English
                    localizedString = readText(parser);
                }
                else
                {
                    // Other languages are skipped whole, including any nested elements.
                    skip(parser);
                }
            }
            else
            {
                // Skip all the remaining tags.
                skip(parser);
            }
        }

        return localizedString;
    }

    /**
     * Auxiliary function that skips the current element together with
     * all of its nested elements.
     *
     * @param parser The parser responsible to iterate over the xml elements
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected void skip(final XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Must be called on a START_TAG; any other event throws IllegalStateException.
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        // Depth counts open elements, and the loop ends on the matching END_TAG so the caller's
        // next() moves on to the following sibling. Example on the a tag of <a><b/></a>: the b
        // start raises depth to 2, the b end drops it to 1 and the a end drops it to 0. Text
        // events leave depth unchanged.
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
