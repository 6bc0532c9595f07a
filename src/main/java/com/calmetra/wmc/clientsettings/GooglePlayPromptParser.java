/*
 * Decides whether the running device is listed in the google-play-prompt-blacklist section of a
 * settings XML stream, and reads that section's version. parse walks the whole document, and for
 * each such section parseBlacklist sets the shared blacklisted flag from its devices child by
 * matching each listed device against Build.MODEL, Build.DISPLAY and Build.VERSION.SDK_INT.
 * parseVersion stops at the first such section and returns its version text. Both close the stream
 * they receive, so each call needs its own stream. The flag keeps its last value between parses
 * and is false until a devices child has been read.
 */
package com.calmetra.wmc.clientsettings;

import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.ixvoza.common_library.messageplus.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GooglePlayPromptParser handles the XML file settings according to the device's model and firmware version
 */
class GooglePlayPromptParser {

    /**
     * Log filters
     */
    private static final String TAG = "GooglePlayPromptParser";

    /**
     * XML namespace
     */
    private static final String namespace = null;
    /**
     * Volatile lets other threads see a fully built instance through the unlocked check in
     * getInstance.
     */
    private static volatile GooglePlayPromptParser instance = null;

    /**
     * model is blacklisted
     */
    private boolean blacklisted;

    /**
     * Get parser instance
     *
     * @return parser
     */
    public static GooglePlayPromptParser getInstance() {
        if (instance == null) {
            synchronized (GooglePlayPromptParser.class) {
                if (instance == null) {
                    instance = new GooglePlayPromptParser();
                }
            }
        }

        return instance;
    }

    /**
     * Private constructor
     */
    private GooglePlayPromptParser() {
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Every section with the blacklist name is handled, not just the first, so a later
            // section can overwrite the flag set by an earlier one.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                final int event = parser.getEventType();
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        final String name = parser.getName();
                        if (name.equals("google-play-prompt-blacklist")) {
                            parseBlacklist(parser);
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        } finally {
            // The stream is closed even when parsing throws, so a caller must open a new stream
            // for each call.
            in.close();
        }
    }

    private void parseBlacklist(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String tag = "google-play-prompt-blacklist";
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                // Reads the version and devices tags
                case "version":
                    // The version text is read only to move past the element; parseVersion is the
                    // way to get it.
                    readTagText(parser, name);
                    break;
                case "devices":
                    // The flag is overwritten by each devices child; a section with no devices
                    // child leaves the previous value in place.
                    this.blacklisted = readDevicesMatch(parser, name);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
    }

    /**
     * Reads list of devices if tag existing
     *
     * @param parser
     * @param tag
     * @return true if this device matches one of the listed devices
     * @throws IOException
     * @throws XmlPullParserException
     */
    private boolean readDevicesMatch(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {

        // Starts false and turns true on any matching entry; the loop still reads every remaining
        // entry so that the parser ends on the devices end tag that is required below.
        boolean match = false;
        final String myModel = Build.MODEL;
        final int mySDKVersion = Build.VERSION.SDK_INT;
        // The build display ID serves as the firmware string that firmware patterns are matched
        // against.
        final String myFirmware = Build.DISPLAY;

        Logger.debug(TAG, "myModel=" + myModel + " myFirmware=" + myFirmware + " mySDKVersion=" + mySDKVersion);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (!TextUtils.isEmpty(name)) {

                String model = parser.getAttributeValue(null, "model");
                String firmware = parser.getAttributeValue(null, "firmware");
                /*
                 * Check the minimum device SDK version.
                 */
                String attributeValue = parser.getAttributeValue(null, "minSdkVersion");
                int minSdkVersion = 0;
                try {
                    // Integer.parseInt throws NumberFormatException for both a missing (null) and
                    // a non-numeric attribute, so either case leaves 0, which every SDK level
                    // meets.
                    minSdkVersion = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // Ignore this error and assume minSdkVersion=0.
                }

                Logger.debug(TAG, "readDevices: " + name + " | model[" + model + "] | firmware[" + firmware + "] | minSdkVersion[" + minSdkVersion + "]");

                // An entry matches only when all three tests hold, and an empty or missing model
                // or firmware matches anything; model="Pixel*" with minSdkVersion="26" and no
                // firmware matches a "Pixel 4" on SDK 29 but not on SDK 25.
                if (mySDKVersion >= minSdkVersion && matchesPattern(model, myModel) && matchesPattern(firmware, myFirmware)) {
                    match = true;
                }

                // move on to the end tag of the device entry
                parser.nextTag();
            }
        }

        // Confirms that the end tag reached belongs to the devices element, throwing otherwise.
        parser.require(XmlPullParser.END_TAG, namespace, tag);

        return match;
    }

    /**
     * Returns the version of the first blacklist section, or null when there is none; the finally
     * still closes the stream on the early return.
     */
    public String parseVersion(InputStream in) throws IOException, XmlPullParserException {
        String version = null;
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                final int event = parser.getEventType();
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        final String name = parser.getName();
                        if (name.equals("google-play-prompt-blacklist")) {
                            return readVersion(parser);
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
     * Check if the parsed settings from the XML determines if the application is blacklisted
     *
     * @return state
     */
    public boolean isBlacklisted() {
        return this.blacklisted;
    }

    private String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String tag = "google-play-prompt-blacklist";
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String version = null;
        // Stops at the first version child, and other children before it are skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Looks for the version tag
            if (name.equals("version")) {
                version = readTagText(parser, name);
                break;
            } else {
                skip(parser);
            }
        }
        return version;
    }

    private String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return version;
    }

    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty version element gives END_TAG at once and returns "", with the parser already
        // on the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Requires a start tag and returns on its matching end tag by counting depth; for <a><b/></a>
     * the depth goes 1, 2, 1, 0.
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
     * Check if a string pattern matches a given value. Simple wildcard pattern "*" is allowed.
     *
     * @param pattern The pattern string.
     * @param value   The value to be checked.
     * @return True if pattern matches the value or either of them is empty. False otherwise.
     */
    private boolean matchesPattern(final String pattern, final String value) {
        // A null or empty pattern or value counts as a match, so an attribute left out of a device
        // entry does not restrict it.
        if (TextUtils.isEmpty(pattern) || TextUtils.isEmpty(value)) {
            return true;
        }

        // Only * is rewritten, and every other character keeps its regex meaning, so a dot matches
        // any character; String.matches must cover the whole value, so "SM-G*" becomes "SM-G(.*)"
        // and matches "SM-G950F" but not "XSM-G950F".
        String mpattern = pattern.replace("*", "(.*)");

        return value.matches(mpattern);
    }
}
