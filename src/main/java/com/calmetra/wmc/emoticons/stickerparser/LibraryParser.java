/*
 * Parses one sticker library XML document whose root is "library" into a full StickerLibrary, or
 * pulls just its version or expiry text from it. Each public entry point builds a fresh pull
 * parser with namespace processing off and moves to the root tag. It then hands off to a private
 * reader and closes the caller's stream in a finally block. readLibrary replaces the
 * catalogue-level reader it inherits: it walks the direct children of "library", resolves path
 * fields against storeUrl through StoreUtils and gives the "stickers" element to StickerParser.
 * Text, skip, version, url and localized-text helpers come from XmlLibraryParser.
 */
package com.calmetra.wmc.emoticons.stickerparser;

import android.text.TextUtils;
import android.util.Xml;

import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LibraryParser extends XmlLibraryParser {
    /**
     * Volatile so that a thread reading the field without the lock sees a fully constructed object
     * under double-checked locking.
     */
    private static volatile LibraryParser instance = null;

    /**
     * Element name that StickerParser.readStickers requires as its start tag.
     */
    final String rootTag = "stickers";

    /**
     * Protected so that StickerParser can extend this class through an implicit super() call.
     */
    protected LibraryParser() {
    }

    /**
     * Returns the singleton instance of this class
     *
     * @return LibraryParser object
     */
    public static LibraryParser getInstance() {
        // The outer check avoids taking the lock once the instance exists. The inner check stops
        // two threads that both passed the outer check from each creating an instance.
        if (instance == null) {
            synchronized (LibraryParser.class) {
                if (instance == null) {
                    instance = new LibraryParser();
                }
            }
        }

        return instance;
    }

    /**
     * Method that parses the info of an XML
     *
     * @param stickerId Library ID
     * @param storeUrl  Base URL used to resolve relative paths
     * @param in        InputStream that contains the XML data
     * @return StickerLibrary object based on the information of the XML
     * @throws IOException
     * @throws XmlPullParserException
     */
    public StickerLibrary parseLibrary(final String stickerId, final String storeUrl, final InputStream in) throws IOException, XmlPullParserException {

        // The stream is closed whether parsing returns or throws, so the caller hands over
        // ownership and must not read it afterwards.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding makes the pull parser detect the encoding from the document itself.
            parser.setInput(in, null);
            // Advances to the root start tag, which readLibrary then requires to be "library". Any
            // other root name makes require throw XmlPullParserException.
            parser.nextTag();

            StickerLibrary stickerLibrary = readLibrary(storeUrl, parser);
            if (stickerLibrary != null) {
                // The id comes from the caller, not from the XML, and is applied only after
                // parsing succeeds.
                stickerLibrary.setId(stickerId);
            }

            return stickerLibrary;
        }
        finally {
            in.close();
        }

    }

    /**
     * Method that parses the version of an XML
     *
     * @param in InputStream that contains the XML data
     * @return Version based on the information of the XML
     * @throws IOException
     * @throws XmlPullParserException
     */
    public String parseVersion(final InputStream in) throws IOException, XmlPullParserException {

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();

            // Returns the text of the last "version" child of "library", or null if there is none.
            // All other children are skipped unread.
            return readLibraryVersion(parser);
        }
        finally {
            in.close();
        }

    }

    /**
     * Method that parses the expired date of an XML
     *
     * @param in InputStream that contains the XML data
     * @return String object based on the expired date of the XML
     * @throws IOException
     * @throws XmlPullParserException
     */
    public String parseExpiredDate(final InputStream in) throws IOException, XmlPullParserException {

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();

            // Same walk as parseVersion but for "expiry". The result is the raw text, and an empty
            // element yields an empty string.
            return readExpiryDate(parser);
        }
        finally {
            in.close();
        }

    }

    /**
     * Method that reads the library of an XML
     *
     * @param storeUrl Base URL used to resolve relative paths
     * @param parser   Parser to read tags of the XML
     * @return Library containing the information in the XML
     * @throws IOException
     * @throws XmlPullParserException
     */
    @Override
    protected StickerLibrary readLibrary(final String storeUrl, final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Unlike the inherited version, which expects "sticker-library", this override requires
        // the current tag to be "library".
        parser.require(XmlPullParser.START_TAG, namespace, "library");
        String title = null;
        String description = null;
        String version = null;
        String url = null;
        String expiry = null;
        String thumb_active = null;
        String thumb_normal = null;
        String thumb_active_v2 = null;
        String thumb_normal_v2 = null;
        String thumb_store = null;
        List<Emoticon> emoticons = null;
        List<String> allowedAvailabilityFilter = null;
        List<String> blockedAvailabilityFilter = null;
        List<String> preload = null;
        List<String> featured = null;
        String category = null;

        // Each child reader leaves the parser on its own element's end tag. The next END_TAG seen
        // here is therefore </library>, which ends the loop. The END_DOCUMENT check stops the loop
        // on truncated input, and whitespace text between tags falls through the continue.
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // A repeated tag overwrites the value read earlier, so the last occurrence wins.
            // Unknown tags are skipped together with all of their content.
            switch (name) {
                case "title":
                    title = readTitle(parser);
                    break;
                case "description":
                    description = readDescription(parser);
                    break;
                case "version":
                    version = readVersion(parser);
                    break;
                case "url":
                    // Path-like fields go through StoreUtils.getAbsolutePath with storeUrl as the
                    // base. Title, description, version, expiry and colour are kept as read.
                    url = StoreUtils.getAbsolutePath(storeUrl, readUrl(parser));
                    break;
                case "expiry":
                    expiry = readExpiry(parser);
                    break;
                case "thumb_active":
                    thumb_active = StoreUtils.getAbsolutePath(storeUrl, readThumbActive(parser));
                    break;
                case "thumb_normal":
                    thumb_normal = StoreUtils.getAbsolutePath(storeUrl, readThumbNormal(parser));
                    break;
                case "thumb_active-v2":
                    thumb_active_v2 = StoreUtils.getAbsolutePath(storeUrl, readThumbActiveV2(parser));
                    break;
                case "thumb_normal-v2":
                    thumb_normal_v2 = StoreUtils.getAbsolutePath(storeUrl, readThumbNormalV2(parser));
                    break;
                case "thumb_store":
                    thumb_store = StoreUtils.getAbsolutePath(storeUrl, readThumbStore(parser));
                    break;
                case "availability-filter":
                    // A missing "type" attribute counts as "allowed", and "blocked" fills the
                    // second list. Any other value drops the whole element. A second filter of the
                    // same type replaces the first rather than merging with it.
                    String availabilityFilterType = parser.getAttributeValue(null, "type");
                    if (availabilityFilterType == null || availabilityFilterType.equals("allowed")) {
                        allowedAvailabilityFilter = readAvailabilityFilter(parser);
                    }
                    else if (availabilityFilterType.equals("blocked")) {
                        blockedAvailabilityFilter = readAvailabilityFilter(parser);
                    }
                    else {
                        skip(parser);
                    }
                    break;
                case "preload":
                    preload = readPreload(parser);
                    break;
                case "featured":
                    featured = readFeatured(parser);
                    break;
                case "stickers":
                    // The parser is on the "stickers" start tag, which readStickers requires. That
                    // method returns with the parser on </stickers>, so this loop carries on with
                    // the next sibling.
                    emoticons = StickerParser.getInstance().readStickers(storeUrl, parser);
                    break;
                case "background-colour":
                    // The colour text is passed to StickerLibrary in the last constructor slot,
                    // which this method holds in the category variable.
                    category = readBackgroundColour(parser);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        // A v2 thumbnail wins only when its resolved value is non-empty. For example, thumb_active
        // "a.png" with thumb_active-v2 "b.png" keeps b's resolved path, while a missing v2 tag
        // leaves a's.
        if (!TextUtils.isEmpty(thumb_active_v2)) {
            thumb_active = thumb_active_v2;
        }

        if (!TextUtils.isEmpty(thumb_normal_v2)) {
            thumb_normal = thumb_normal_v2;
        }

        // Any element absent from the XML reaches the constructor as null, including the lists.
        // For example, a library with no "preload" element passes null rather than an empty list.
        StickerLibrary stickerLibrary = new StickerLibrary(title, description, url, thumb_active, thumb_normal, thumb_store, version, emoticons,
                allowedAvailabilityFilter, blockedAvailabilityFilter, preload, featured, category);

        // A missing or empty expiry leaves the StickerLibrary expire date untouched.
        if (!TextUtils.isEmpty(expiry)) {
            stickerLibrary.setExpireDate(expiry);
        }

        return stickerLibrary;
    }

    /**
     * The local called name holds the version text, and the last "version" child wins.
     */
    private String readLibraryVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "library");
        String name = null;
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String parserName = parser.getName();
            if (parserName.equals("version")) {
                name = readVersion(parser);
            }
            else {
                skip(parser);
            }
        }

        return name;
    }

    /**
     * Mirrors readLibraryVersion but keeps the last "expiry" text.
     */
    private String readExpiryDate(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "library");
        String name = null;
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String parserName = parser.getName();
            if (parserName.equals("expiry")) {
                name = readExpiry(parser);
            }
            else {
                skip(parser);
            }
        }

        return name;
    }

    private String readExpiry(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "expiry");
        // For an empty element such as <expiry/>, readText returns "" and leaves the parser on the
        // end tag, so the next require passes. If the element holds a child element, the parser is
        // left on that child's start tag and the end-tag require throws.
        String date = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "expiry");
        return date;
    }

    /**
     * Returns the raw text; readLibrary resolves it against storeUrl.
     */
    private String readThumbActive(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "thumb_active");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "thumb_active");
        return name;
    }

    private String readThumbNormal(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "thumb_normal");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "thumb_normal");
        return name;
    }

    /**
     * The v2 tag names use a hyphen where the older names use an underscore, and require needs an
     * exact match.
     */
    private String readThumbActiveV2(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "thumb_active-v2");
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "thumb_active-v2");
        return version;
    }

    private String readThumbNormalV2(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "thumb_normal-v2");
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "thumb_normal-v2");
        return version;
    }

    private String readThumbStore(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "thumb_store");
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "thumb_store");
        return version;
    }

    /**
     * Collects the text of each "mcc" child in document order and keeps duplicates. Other children
     * are skipped, and an element with no "mcc" children yields an empty list.
     */
    private List<String> readAvailabilityFilter(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> updatedAvailabilityFilter = new ArrayList<String>();
        parser.require(XmlPullParser.START_TAG, namespace, "availability-filter");
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("mcc")) {
                updatedAvailabilityFilter.add(readMcc(parser));
            }
            else {
                skip(parser);
            }
        }

        // After the loop the parser sits on an END_TAG, and this require confirms it is this
        // element's own. If the loop ended on END_DOCUMENT instead, require throws.
        parser.require(XmlPullParser.END_TAG, namespace, "availability-filter");
        return updatedAvailabilityFilter;
    }

    /**
     * Same shape as readAvailabilityFilter, collecting "mcc" texts from a "preload" element.
     */
    private List<String> readPreload(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> updatedPreload = new ArrayList<String>();
        parser.require(XmlPullParser.START_TAG, namespace, "preload");
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("mcc")) {
                updatedPreload.add(readMcc(parser));
            }
            else {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, namespace, "preload");
        return updatedPreload;
    }

    /**
     * Same "mcc" collection for a "featured" element.
     */
    private List<String> readFeatured(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> updatedFeature = new ArrayList<String>();
        parser.require(XmlPullParser.START_TAG, namespace, "featured");
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("mcc")) {
                updatedFeature.add(readMcc(parser));
            }
            else {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, namespace, "featured");
        return updatedFeature;
    }

    /**
     * An empty <mcc/> contributes an empty string, because readText returns "" when no text
     * follows the start tag.
     */
    private String readMcc(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "mcc");
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "mcc");
        return text;
    }

    private String readDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "description");
        // readLocalizedText consumes the language children and returns with the parser on
        // </description>, which this require checks.
        String description = readLocalizedText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "description");
        return description;
    }

    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "title");
        String title = readLocalizedText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "title");
        return title;
    }

    private String readBackgroundColour(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "background-colour");
        // The colour is returned as raw text with no parsing or validation.
        String colour = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "background-colour");
        return colour;
    }
}
