/*
 * Reads the web phase-out XML with an Android pull parser and writes each value it recognises
 * straight into the WebPhaseOutManager singleton. parse walks the whole document and hands each
 * web-phase-out element to parseWebPhaseOut, which dispatches on the child tags. parseVersion is a
 * shorter pass that returns the first such element's version without touching the manager. Each
 * helper starts on a START_TAG and returns with the parser on that element's END_TAG, so the loops
 * that call them can stop at the next END_TAG they see. Both public methods close the stream they
 * are given.
 */
package com.calmetra.wmc.webphaseout;

import android.text.TextUtils;
import android.util.Xml;

import com.ixvoza.common_library.messageplus.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class handles the parsing of the web phase out xml.
 */
public class WebPhaseOutParser {

    private static final String TAG = "WebPhaseOutParser";

    /**
     * A null namespace lets require match the tag name in any namespace.
     */
    private static final String namespace = null;

    private static volatile WebPhaseOutParser instance = null;

    public static WebPhaseOutParser getInstance() {
        if (instance == null) {
            synchronized (WebPhaseOutParser.class) {
                if (instance == null) {
                    instance = new WebPhaseOutParser();
                }
            }
        }
        return instance;
    }

    private WebPhaseOutParser() {
    }

    public void parse(InputStream input) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);

            // Handles every web-phase-out element, nested or not; a later one overwrites the
            // values an earlier one set.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("web-phase-out")) {
                    parseWebPhaseOut(parser);
                }
            }
        } finally {
            input.close();
        }
    }

    private void parseWebPhaseOut(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tagName = "web-phase-out";
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        // Ends at the first END_TAG seen here, which is web-phase-out's own end, because
        // readTagValue and skipTag consume each child up to its END_TAG.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            tagName = parser.getName();
            switch (tagName) {
                case "version":
                    WebPhaseOutManager.getInstance().setXMLVersion(readTagValue(parser, tagName, false));
                    Logger.debug(TAG, "version = " + WebPhaseOutManager.getInstance().getXMLVersion());
                    break;
                case "start-date":
                    String startDateString = readTagValue(parser, tagName, false);
                    // Obtain phase out starting date
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                    // The pattern treats Z as plain text, so this UTC zone is what makes the time
                    // read as UTC. The string must be year-month-day, then 'T', then
                    // hours:minutes:seconds.
                    SimpleTimeZone gmt = new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC");
                    dateFormat.setTimeZone(gmt);
                    try {
                        WebPhaseOutManager.getInstance().setStartDate(dateFormat.parse(startDateString));
                        Logger.debug(TAG, "startDate = " + WebPhaseOutManager.getInstance().getStartDate());
                    } catch (ParseException e) {
                        // A bad or empty date is only logged, so any start date stored earlier
                        // stays in effect.
                        Logger.error(TAG, "Unable to parse start date for web phase out; date=" + startDateString);
                    }
                    break;
                case "message-title":
                    WebPhaseOutManager.getInstance().setMessageTitle(readTagValue(parser, tagName, true));
                    Logger.debug(TAG, "messageTitle = " + WebPhaseOutManager.getInstance().getMessageTitle());
                    break;
                case "message-body":
                    WebPhaseOutManager.getInstance().setMessageBody(readTagValue(parser, tagName, true));
                    Logger.debug(TAG, "messageBody = " + WebPhaseOutManager.getInstance().getMessageBody());
                    break;
                case "info-bar-text":
                    WebPhaseOutManager.getInstance().setInfoBarText(readTagValue(parser, tagName, true));
                    Logger.debug(TAG, "infoBarText = " + WebPhaseOutManager.getInstance().getInfoBarText());
                    break;
                default:
                    skipTag(parser);
                    break;
            }
        }
    }

    private String readTagValue(XmlPullParser parser, String tagName, boolean isLocalized)
            throws IOException, XmlPullParserException {

        // Make sure we are in the right section
        parser.require(XmlPullParser.START_TAG, namespace, tagName);

        // Localized text is null when no language element matches; isEmpty guards the trim, and
        // the null is passed on unchanged.
        String result = isLocalized ? readLocalizedText(parser) : readPlainText(parser);
        if (!TextUtils.isEmpty(result)) {
            result = result.trim();
        }

        // Both helpers must leave the parser on this tag's END_TAG, or require throws
        // XmlPullParserException.
        parser.require(XmlPullParser.END_TAG, namespace, tagName);

        return result;
    }

    private String readPlainText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element, next returns END_TAG, so result stays "" and the parser is already
        // in place; otherwise nextTag moves past the text to the END_TAG.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        if (!TextUtils.isEmpty(result)) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Looks for the device's language and country, falling back to the
     * language alone and then to the english version.
     */
    private String readLocalizedText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = null;
        // Later matches can overwrite earlier ones. On a fr-CA device with children en and then
        // fr-fr, en is taken as the fallback because result is still null. fr-fr then replaces it
        // as a language-only match, but an en entry after a match does not override it.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            if (tagName.equals("language")) {
                // Every language element needs a code attribute, because a missing one yields null
                // and the next line dereferences it.
                String code = parser.getAttributeValue(null, "code");
                // An exact match starts with the device language and ends with its lowercased
                // country, for example "fr-ca" on a fr-CA device. When the device has no country,
                // endsWith("") holds, so any code that starts with the language counts as exact.
                if (code.startsWith(Locale.getDefault().getLanguage()) && code.endsWith(Locale.getDefault().getCountry().toLowerCase())) {
                    result = readPlainText(parser);
                    // Skip everything and exit
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        skipTag(parser);
                    }
                    // Leaves with the parser on the parent's END_TAG, reached by the skip loop
                    // above, which is the tag readTagValue then requires.
                    break;
                } else if (code.startsWith(Locale.getDefault().getLanguage()) || (code.startsWith("en") && result == null)) {
                    // Language only match, or fallback to english
                    result = readPlainText(parser);
                } else {
                    // Codes that match neither the device language nor the English fallback are
                    // skipped whole.
                    skipTag(parser);
                }
            } else {
                skipTag(parser);
            }
        }
        // Null when no code starts with the device language or with en.
        return result;
    }

    private void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts nesting, so <a><b/></a> goes 1, 2, 1, 0 and the parser stops on </a>.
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
     * Parse and obtain the version of the xml file.
     *
     * @param input The xml file.
     * @return The version of the xml file.
     * @throws IOException            if reading the xml fails.
     * @throws XmlPullParserException if the xml is malformed.
     */
    public String parseVersion(InputStream input) throws IOException, XmlPullParserException {
        String result = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Only the first web-phase-out element is read; returning here still runs the
                // finally block that closes the stream.
                if (name.equals("web-phase-out")) {
                    result = readVersion(parser);
                    return result;
                }
            }
        } finally {
            input.close();
        }

        return result;
    }

    private String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = null;
        String tagName = "web-phase-out";
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            tagName = parser.getName();
            // Stops at the first version child and leaves the parser inside the element, since
            // parseVersion returns right after; the result is null if there is no version child.
            if (tagName.equals("version")) {
                result = readTagValue(parser, tagName, false);
                break;
            } else {
                skipTag(parser);
            }
        }
        return result;
    }
}
