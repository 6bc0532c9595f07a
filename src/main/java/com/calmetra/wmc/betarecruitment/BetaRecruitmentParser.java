package com.calmetra.wmc.betarecruitment;

import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no result object; every parsed value is written straight into BetaRecruitmentManager's
 * fields.
 */
class BetaRecruitmentParser {

    private static final String TAG = "BetaRecruitmentParser";

    // Single instance
    private static volatile BetaRecruitmentParser instance = null;

    // Name spaces
    private static final String namespace = null;

    /**
     * @return BetaRecruitmentParser unique instance
     */
    public static BetaRecruitmentParser getInstance() {
        if (instance == null) {
            synchronized (BetaRecruitmentParser.class) {
                if (instance == null) {
                    instance = new BetaRecruitmentParser();
                }
            }
        }

        return instance;
    }

    /**
     * Private Constructor
     */
    private BetaRecruitmentParser() {

    }

    /**
     * Parse specified input stream with the beta recruitment data and store the values in
     * {@link BetaRecruitmentManager}
     *
     * @param in the input stream to be parsed
     * @return an empty list
     * @throws IOException
     * @throws XmlPullParserException
     */
    public List<PluginDetails> parse(InputStream in) throws IOException, XmlPullParserException {
        // The stream is closed on every path, including exceptions.
        try {
            // Parse the xml
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            do {
                // Without a beta-recruitment-v2 element nothing in the manager is touched.
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    return new ArrayList<>();
                }
            } while (!(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(
                    "beta-recruitment-v2")));
            return parseBetaRecruitment(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Parses the 'beta-recruitment-v2' element and stores its values in
     * {@link BetaRecruitmentManager}
     *
     * @param parser input parser to be processed
     * @return an empty list
     * @throws IOException
     * @throws XmlPullParserException
     */
    private List<PluginDetails> parseBetaRecruitment(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Never filled, so the returned list is always empty.
        List<PluginDetails> items = new ArrayList<>();

        // -1 means no version limit unless set by the xml
        BetaRecruitmentManager.getInstance().minSupportedVersion = -1;
        BetaRecruitmentManager.getInstance().maxSupportedVersion = -1;

        parser.require(XmlPullParser.START_TAG, namespace, "beta-recruitment-v2");
        // Ends on the root's end tag because every branch below leaves the cursor on its own
        // element's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("version")) {
                BetaRecruitmentManager.getInstance().version = parseText(parser, name, false);
                Logger.debug(TAG, "version = " + BetaRecruitmentManager.getInstance().version);
            } else if (name.equals("expiry-date")) {
                String date = parseText(parser, name, false);
                // The trailing 'Z' is a literal, so the zone must be set explicitly to UTC. An
                // empty or malformed date keeps the previous expiryDate.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                        Locale.getDefault());
                sdf.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
                try {
                    BetaRecruitmentManager.getInstance().expiryDate = sdf.parse(date);
                    Logger.debug(TAG,
                            "expiryDate = " + BetaRecruitmentManager.getInstance().expiryDate);
                } catch (ParseException e) {
                    Logger.debug(TAG,
                            "Unable to parse expiry date for beta recruitment; date=" + date);
                }
            } else if (name.equals("banner-url")) {
                BetaRecruitmentManager.getInstance().bannerUrl = parseText(parser, name, false);
                Logger.debug(TAG,
                        "bannerUrl = " + BetaRecruitmentManager.getInstance().bannerUrl);
            } else if (name.equals("target-url")) {
                BetaRecruitmentManager.getInstance().targetUrl = parseText(parser, name, false);
                Logger.debug(TAG,
                        "targetUrl = " + BetaRecruitmentManager.getInstance().targetUrl);
            } else if (name.equals("min-supported-version")) {
                // Unlike confirmation-timeout, a non-numeric value here is not caught.
                // NumberFormatException leaves parse, and updateBetaRecruitmentManager does not
                // catch it.
                BetaRecruitmentManager.getInstance().minSupportedVersion = Integer.parseInt(parseText(parser, name, false));
                Logger.debug(TAG,
                        "MinSupportedVersion = " + BetaRecruitmentManager.getInstance().minSupportedVersion);
            } else if (name.equals("max-supported-version")) {
                BetaRecruitmentManager.getInstance().maxSupportedVersion = Integer.parseInt(parseText(parser, name, false));
                Logger.debug(TAG,
                        "MaxSupportedVersion = " + BetaRecruitmentManager.getInstance().maxSupportedVersion);
            } else if (name.equals("confirmation-timeout")) {
                try {
                    BetaRecruitmentManager.getInstance().confirmationTimeout = Integer.parseInt(
                            parseText(parser, name, false));
                    Logger.debug(TAG, "confirmationTimeout = "
                            + BetaRecruitmentManager.getInstance().confirmationTimeout);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "Unable to parse " + name + " from beta recruitment xml");
                }
            } else if (name.equals("notification-title")) {
                BetaRecruitmentManager.getInstance().notificationTitle = parseText(parser, name,
                        true);
                Logger.debug(TAG, "notificationTitle = "
                        + BetaRecruitmentManager.getInstance().notificationTitle);
            } else if (name.equals("notification-body")) {
                BetaRecruitmentManager.getInstance().notificationBody = parseText(parser, name,
                        true);
                Logger.debug(TAG, "notificationBody = "
                        + BetaRecruitmentManager.getInstance().notificationBody);
            } else if (name.equals("notification-terms")) {
                BetaRecruitmentManager.getInstance().notificationTerms = parseText(parser, name,
                        true);
                Logger.debug(TAG, "notificationTerms = "
                        + BetaRecruitmentManager.getInstance().notificationTerms);
            } else if (name.equals("prompt-list")) {
                // Replaced as a whole on each parse. A copy-on-write list gives iteration in
                // scheduleNextPrompt a fixed snapshot.
                BetaRecruitmentManager.getInstance().promptList = new CopyOnWriteArrayList<>(
                        parseElapsedHours(parser, name));
                Logger.debug(TAG, "promptList = " + BetaRecruitmentManager.getInstance().promptList);
            } else if (name.equals("enabled-countries")) {
                // Consumes the whole enabled-countries element. A missing element leaves the
                // previous value.
                BetaRecruitmentManager.getInstance().enabledCountry = matchesCountry(parser);
                Logger.debug(TAG, "enabledCountry = "
                        + BetaRecruitmentManager.getInstance().enabledCountry);
            } else if (name.equals("device-filter")) {
                BetaRecruitmentManager.getInstance().allowedDevice = matchesDeviceFilter(parser);
                Logger.debug(TAG, "allowedDevice = "
                        + BetaRecruitmentManager.getInstance().allowedDevice);
            } else {
                skipElement(parser);
            }
        }
        return items;
    }

    /**
     * Parse an element with child 'elapsed-hours' in a sorted List
     *
     * @param parser
     * @param name
     * @return {@link List} with elapsed hours
     * @throws IOException
     * @throws XmlPullParserException
     */
    private List<Integer> parseElapsedHours(XmlPullParser parser, String name) throws IOException,
            XmlPullParserException {
        // Example: elapsed-hours 72, 24 and "abc" give [24, 72]. Duplicates are kept, and other
        // children are skipped.
        List<Integer> items = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, namespace, name);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String localName = parser.getName();
            if (localName.equals("elapsed-hours")) {
                try {
                    items.add(Integer.parseInt(readText(parser)));
                } catch (NumberFormatException nfe) {
                    // invalid values are ignored
                }
            } else {
                skipElement(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, name);
        // Sorted because scheduleNextPrompt takes the first entry that qualifies.
        Collections.sort(items);
        return items;
    }

    /**
     * Parses a node and returns a string containing the matching value. The parser cursor is
     * positioned at the start tag of the node before the method is invoked and positioned at the
     * end tag when the method returns.
     *
     * @param parser
     * @param name
     * @return string containing the matching value
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String parseText(XmlPullParser parser, String name, boolean localized)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, name);
        // The localized path can return null when no language matches. That null is stored, and
        // the manager getters turn it into "".
        String text = localized ? readLocalizedText(parser) : readText(parser);
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
        }
        parser.require(XmlPullParser.END_TAG, namespace, name);
        return text;
    }

    /**
     * Parses a simple text value. The parser cursor is positioned at the start tag of the node
     * before the method is invoked and positioned at the end tag when the method returns. The value
     * of the element is returned. This method can only handle simple nodes without children.
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element yields "" with the cursor already on its end tag. Only leaf elements
        // work: after the text, nextTag must land on the end tag.
        String result = "";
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
     * Parses a localized text value. The parser cursor is positioned at the start tag of the node
     * before the method is invoked and positioned at the end tag when the method returns. The value
     * of the element is returned matching the language preferred by the Operating System. If no
     * text is found for that language, a default text in english is returned. This method only
     * handles the xml with localized strings structured as following: &lt;element&gt;;
     * &lt;language code="en_GB"&gt;
     * locale_text_goes_here
     * &lt;/language&gt;
     * &lt;language code="pt_PT"&gt;
     * locale_text_goes_here
     * &lt;/language&gt;
     * &lt;/element&gt;;
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String readLocalizedText(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        String defaultText = null;
        String localeResult = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // First branch: the code starts with the device language and ends with the device
            // country, ignoring case. Otherwise, any code starting with the device language overwrites
            // defaultText (the last one wins), and an "en" code fills it only while it is empty.
            // Example: device pt_PT with en_GB then pt_BR returns the pt_BR text.
            String name = parser.getName();
            // Check if this is the only supported child element
            if (name.equals("language")) {
                // Check if the code of this language is the same as default
                // locale
                // And it's the device preferred locale
                String code = parser.getAttributeValue(null, "code");

                if (code.startsWith(Locale.getDefault().getLanguage()) && code.toLowerCase().endsWith(
                        Locale.getDefault().getCountry().toLowerCase())) {
                    // Parse the preferred locale string
                    localeResult = readText(parser);
                    // Skip the reading of the rest of this node
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skipElement(parser);
                        }
                    }
                    break;
                } else if (code.startsWith(Locale.getDefault().getLanguage()) || (code.startsWith(
                        "en") && defaultText == null)) {
                    // If the default locale string wasn't already set by
                    // previous
                    // language or this language is the same as the device's
                    // preferred
                    // then parse this one as default
                    defaultText = readText(parser);
                } else {
                    skipElement(parser);
                }
            } else {
                skipElement(parser);
            }
        }
        if (localeResult != null) {
            return localeResult;
        } else {
            // Default result (or null, if there is none)
            return defaultText;
        }
    }

    /**
     * @param parser
     * @return true if the current MCC and phone number match one of the 'mcc' elements
     * @throws IOException
     * @throws XmlPullParserException
     */
    private boolean matchesCountry(XmlPullParser parser) throws IOException, XmlPullParserException {
        // False unless an mcc entry matches, so an empty element disables recruitment.
        boolean accept = false;
        // Get user info
        String myCurrentMCC = AppUtils.getMCC();
        String myNumber = AppUtils.getMyPhoneNumber().getUsername();
        Logger.debug(TAG, "my number= " + myNumber + " my mcc= " + myCurrentMCC);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("mcc")) {
                String msisdnFilter = parser.getAttributeValue(null, "msisdnSuffixFilter");
                String xmlMccValue = readText(parser);
                Logger.debug(TAG, "msisdnSuffixFilter=" + msisdnFilter + " mcc=" + xmlMccValue);
                // An empty device MCC never matches. Otherwise the MCC comparison ignores case,
                // and the number must end with msisdnSuffixFilter when one is given.
                if (!TextUtils.isEmpty(myCurrentMCC)
                        && myCurrentMCC.equalsIgnoreCase(xmlMccValue)
                        && (TextUtils.isEmpty(msisdnFilter) || myNumber.endsWith(msisdnFilter))) {
                    // Country match
                    accept = true;
                    // Skip child nodes of this element
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skipElement(parser);
                        }
                    }
                    break;
                }
            }
        }
        return accept;
    }

    private boolean matchesDeviceFilter(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        String model = android.os.Build.MODEL;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        String firmware = android.os.Build.DISPLAY;

        boolean typeAllowed = "allowed".equalsIgnoreCase(
                parser.getAttributeValue(null, "type"));
        // With type="allowed" the list is an allow list (default false, a match gives true). Any
        // other type makes it a block list (default true, a match gives false). The first matching
        // device decides.
        boolean accept = !typeAllowed;
        Logger.debug(TAG, "myModel=" + model + " myFirmware=" + firmware
                + " mySDKVersion=" + sdkVersion + " typeAllowed=" + typeAllowed
        );

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("device")) {
                String deviceModel = parser.getAttributeValue(null, "model");
                String deviceFirmware = parser.getAttributeValue(null, "firmware");
                int minVersion = 0;
                try {

                    // A missing or non-numeric minSdkVersion leaves 0, which every SDK level
                    // meets.
                    minVersion = Integer.parseInt(parser.getAttributeValue(null, "minSdkVersion"));

                } catch (NumberFormatException e) {
                }
                Logger.debug(TAG, "model=" + deviceModel + " firmware=" + deviceFirmware
                        + " minSdkVersion=" + minVersion);
                if (sdkVersion >= minVersion && matchesPattern(deviceModel, model)
                        && matchesPattern(deviceFirmware, firmware)) {
                    accept = typeAllowed;
                    // Skip child nodes of this element
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skipElement(parser);
                        }
                    }
                    // Skip the remaining siblings up to the filter's end tag
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                // Moves to this device's end tag so the loop continues with the next sibling.
                parser.nextTag();
            }
        }
        return accept;
    }

    private boolean matchesPattern(String spec, String str) {
        // An empty spec, or an empty device value, matches anything.
        if (TextUtils.isEmpty(spec) || TextUtils.isEmpty(str)) {
            return true;
        }
        // Only '*' is rewritten. Other characters keep their regex meaning, and the match must
        // cover the whole string. Example: "SM-G9*" matches "SM-G950F", and "Pixel" does not match
        // "Pixel 2".
        String pattern = spec.replace("*", "(.*)");
        return str.matches(pattern);
    }

    /**
     * Skips the current element from parsing
     *
     * @param parser
     * @throws IOException
     * @throws XmlPullParserException
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Must start on a start tag. It returns on the matching end tag. Example <a><b/></a>:
        // depth goes 1, 2, 1, 0.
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
     * Parse specified input stream
     *
     * @param in the input stream to be parsed
     * @return the parsed version of xml file
     * @throws IOException
     * @throws XmlPullParserException
     */
    public String parseVersion(InputStream in) throws IOException, XmlPullParserException {
        // Same root scan as parse, but it reads only the version and never writes to the manager.
        // It returns null when the root or version element is missing.
        try {
            // Parse the xml
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            do {
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    return null;
                }
            } while (!(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(
                    "beta-recruitment-v2")));
            return parseVersionOnly(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Reads only the 'version' element of the 'beta-recruitment-v2' element
     *
     * @param parser input parser to be processed
     * @return xml version, or null if there is none
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String parseVersionOnly(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "beta-recruitment-v2");
        String version = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("version")) {
                version = parseText(parser, name, false);
                // Stops at the first version element and leaves the rest of the document unread.
                break;
            } else {
                skipElement(parser);
            }
        }
        return version;
    }
}
