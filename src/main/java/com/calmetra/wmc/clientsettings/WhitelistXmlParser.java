package com.calmetra.wmc.clientsettings;

import android.text.TextUtils;
import android.util.Xml;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the whitelist XML. parse stores the enabled networks in preferences, while parseVersion
 * only returns the version. Both close the stream they are given.
 */
@SuppressWarnings("unused")
class WhitelistXmlParser
{
    // No namespace is being used in the whitelist's XML
    private static final String xmlNamespace = null;
    /**
     * volatile so the double-checked lock never exposes a half built parser.
     */
    private static volatile WhitelistXmlParser instance = null;

    /**
     * @return Instance for this class.
     */
    public static WhitelistXmlParser getInstance()
    {
        if (instance == null) {
            synchronized (WhitelistXmlParser.class) {
                if (instance == null) {
                    instance = new WhitelistXmlParser();
                }
            }
        }

        return instance;
    }

    private WhitelistXmlParser()
    {
    }

    /**
     * Given an InputStream, it parses it and stores the countries that should be whitelisted in the
     * preferences.
     *
     * @param inputStream the InputStream to be parsed.
     */
    public void parse(InputStream inputStream) throws IOException, XmlPullParserException
    {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(inputStream, null);
            // Every rcs-whitelist element is handled. If several contain enabled-countries, the
            // last one written to preferences wins.
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("rcs-whitelist")) {
                    parseWhitelist(parser);
                }
            }
        } finally {
            // The stream is closed even on a parse error, so each call needs a fresh stream.
            inputStream.close();
        }
    }

    private void parseWhitelist(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, xmlNamespace, "rcs-whitelist");
        // Each child is consumed up to its own END_TAG, so the first END_TAG returned by next() is
        // the closing rcs-whitelist tag.
        for (int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case "version":
                        // The version is read here only to move past it; parseVersion is what
                        // returns it.
                        readTagText(parser, name);
                        break;
                    case "enabled-countries":
                        parseEnabledCountries(parser, name);
                        break;
                    default:
                        skip(parser);
                }
            }
        }
    }

    private void parseEnabledCountries(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        // Store the networks that are whitelisted, the network is composed by
        // the mcc and mnc of each network, separate networks by "|"
        String networks = "";
        // Every child start tag counts as an entry whatever its name; its mcc and mnc attributes
        // form the entry.
        for (int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG && !TextUtils.isEmpty(parser.getName())) {
                String mcc = parser.getAttributeValue(null, "mcc");
                String mnc = parser.getAttributeValue(null, "mnc");
                // "1" means that it should be whitelisted, anything else that it shouldn't
                boolean result = false;
                // Convert the tag's text to boolean to avoid errors and facilitate the check that follows
                try {
                    // Only text that parses to exactly 1 enables the network. Empty, "0",
                    // space-padded or non-numeric text leaves it out.
                    int resultInt = Integer.parseInt(readText(parser));
                    result = resultInt == 1;
                } catch (NumberFormatException e) {
                }
                // Add the network to the list of whitelisted networks
                if (result) {
                    // Check if there are no networks stored yet
                    if (TextUtils.isEmpty(networks)) {
                        // Entries are mcc and mnc joined, separated by "|", e.g. "12345|67890".
                        networks += mcc + mnc;
                    } else {
                        networks += ("|" + mcc + mnc);
                    }
                }
            }
        }
        // An empty string is stored when no network is enabled, and loadWhitelist treats that as
        // unset.
        parser.require(XmlPullParser.END_TAG, xmlNamespace, tagName);

        // Store the parsed data into the preferences
        PreferencesHelper.setNetworkWhitelist(WmcApplication.getContext(), networks);
    }

    /**
     * Given an InputStream, it parses it and returns the version tag's value.
     *
     * @param inputStream the InputStream to be parsed.
     */
    public String parseVersion(InputStream inputStream) throws IOException, XmlPullParserException
    {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            // Stays null when there is no rcs-whitelist element or it has no version child.
            String version = null;
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("rcs-whitelist")) {
                    version = readVersion(parser);
                    // Only the first rcs-whitelist element is consulted.
                    break;
                }
            }
            return version;
        } finally {
            inputStream.close();
        }
    }

    private String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, xmlNamespace, "rcs-whitelist");
        String version = null;
        for (int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("version")) {
                    version = readTagText(parser, name);
                    // We got the version tag, so there is no need to keep looking for more
                    break;
                } else {
                    skip(parser);
                }
            }
        }
        return version;
    }

    private String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, xmlNamespace, tagName);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, xmlNamespace, tagName);
        return title;
    }

    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Gives an empty string for an element without text. After text, nextTag moves on to the
        // next tag, which is the end tag for a plain-text element.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    protected void skip(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Must start on a START_TAG and leaves the parser on the matching END_TAG. For
        // <a><b/></a>, depth goes 1, 2, 1, 0.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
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
