/*
 * Reads device entries and version strings from a settings XML stream, one named section at a
 * time, and keeps the device lists in one instance shared by the process. parse finds every
 * element whose name equals the given section tag and hands it to parseRoot, which stores the
 * entries of its devices child in the whitelist or blacklist field, depending on that tag.
 * parseVersion instead stops at the first matching section and returns the text of its version
 * child. Both entry points close the stream they are given, so each call needs a fresh stream. A
 * stored list stays null until a matching section with a devices child has been parsed.
 */
package com.calmetra.wmc.clientsettings;

import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.ixvoza.common_library.clientsettings.entities.Value;
import com.ixvoza.common_library.messageplus.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DefaultPhoneAppParser handles the XML file settings
 */
public class DefaultPhoneAppParser {

    /**
     * Log filters
     */
    private static final String TAG = "DefaultPhoneAppParser";

    /**
     * XML namespace
     */
    private static final String namespace = null;
    /**
     * Volatile makes a fully built instance visible to threads that read the field outside the
     * lock in getInstance.
     */
    private static volatile DefaultPhoneAppParser instance = null;

    // devices whitelist
    private List<Value> whitelistDevices;
    /**
     * Each list is replaced, not merged, every time a devices child of the matching section is
     * read, so when the document holds two matching sections the later one wins.
     */
    private List<Value> blacklistDevices;

    /**
     * Get parser instance
     *
     * @return parser
     */
    public static DefaultPhoneAppParser getInstance() {
        // The outer check skips locking once the instance exists, and the inner check keeps two
        // threads that both passed the outer check from each building an instance.
        if (instance == null) {
            synchronized (DefaultPhoneAppParser.class) {
                if (instance == null) {
                    instance = new DefaultPhoneAppParser();
                }
            }
        }

        return instance;
    }

    /**
     * Private constructor
     */
    private DefaultPhoneAppParser() {
    }

    /**
     * Get the list of the devices which are whitelisted
     *
     * @return the list of the devices which are whitelisted
     */
    public List<Value> getDevicesWhitelist() {
        return whitelistDevices;
    }

    /**
     * Get the list of the devices which are blacklisted
     *
     * @return the list of the devices which are blacklisted
     */
    public List<Value> getDevicesBlacklist() {
        return blacklistDevices;
    }

    /**
     * Namespace processing is off, so element names are compared exactly as written, including any
     * prefix, and the null encoding lets the parser detect it from the stream.
     */
    public void parse(InputStream in, String tag) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                final int event = parser.getEventType();
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        final String name = parser.getName();
                        if (name.equals(tag)) {
                            parseRoot(parser, tag);
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        } finally {
            // The stream is closed even when parsing throws, so the caller's stream is used up
            // either way.
            in.close();
        }
    }

    private void parseRoot(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // Throws XmlPullParserException unless the parser is on the start of the tag element;
        // parse calls this only right after matching that name.
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        // The loop ends at the section's own end tag, because every child element is read to its
        // own end by readTag, readDevices or skip; text and other events are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Reads the version and devices tags
            if (name.equals("version")) {
                // The version text is read and thrown away here only to move past the element;
                // parseVersion is the way to obtain it.
                readTag(parser, name);
            } else if (name.equals("devices")) {
                if ("default-phone-app-whitelist".equals(tag)) {
                    whitelistDevices = readDevices(parser, name);
                } else if ("default-phone-app-blacklist".equals(tag)) {
                    blacklistDevices = readDevices(parser, name);
                }
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Reads list of devices if tag existing
     *
     * @param parser
     * @param tag
     * @return List of device models
     * @throws IOException
     * @throws XmlPullParserException
     */
    private List<Value> readDevices(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {

        // Each child element of devices becomes one Value named after the element, with three
        // restriction pairs in the fixed order model, firmware, minSdkVersion; an absent attribute
        // gives a null value, so <device model="X*" minSdkVersion="21"/> yields ("model","X*"),
        // ("firmware",null), ("minSdkVersion","21").
        List<Value> models = new ArrayList<Value>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (!TextUtils.isEmpty(name)) {
                List<Pair<String, String>> restrictions = new ArrayList<Pair<String, String>>();

                String model = parser.getAttributeValue(null, "model");
                String firmware = parser.getAttributeValue(null, "firmware");
                String minSdkVersion = parser.getAttributeValue(null, "minSdkVersion");

                restrictions.add(new Pair<String, String>("model", model));
                restrictions.add(new Pair<String, String>("firmware", firmware));
                restrictions.add(new Pair<String, String>("minSdkVersion", minSdkVersion));

                models.add(new Value(name, restrictions));

                Logger.debug(TAG, "readDevices: " + name + " | model[" + model + "] | firmware[" + firmware + "] | minSdkVersion[" + minSdkVersion + "]");

                // move on to the end tag of the device entry
                parser.nextTag();
            } else {
                skip(parser);
            }
        }

        // After the loop the parser sits on an end tag, and this confirms that it belongs to the
        // devices element, throwing otherwise.
        parser.require(XmlPullParser.END_TAG, namespace, tag);

        return models;
    }

    /**
     * Must be called on a start tag, and returns positioned on its matching end tag so the
     * caller's loop continues with the next sibling; for <a><b/></a> the depth goes 1, 2, 1, 0.
     */
    protected void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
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

    /**
     * Returns the version of the first section named tag, or null when there is no such section;
     * returning from inside try still runs the finally that closes the stream.
     */
    public String parseVersion(InputStream in, String tag) throws IOException, XmlPullParserException {
        String version = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                final int event = parser.getEventType();
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        final String name = parser.getName();
                        if (name.equals(tag)) {
                            return readXMLVersion(parser, tag);
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
            return version;
        } finally {
            in.close();
        }

    }

    /**
     * Only the first version child is read; later children stay unread, which does not matter
     * because parseVersion returns at once.
     */
    protected String readXMLVersion(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String version = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Looks for the version tag
            if (name.equals("version")) {
                version = readTag(parser, name);
                break;
            } else {
                skip(parser);
            }
        }
        return version;
    }

    /**
     * Requires the parser on the start of the tag element and leaves it on that element's end tag.
     */
    protected String readTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return version;
    }

    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element such as <version/>, next() gives END_TAG straight away and the
        // result stays "", with the parser already on the end tag; otherwise nextTag moves past
        // the text to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
