/*
 * Parses a store catalogue XML into a list of short StickerLibrary entries, and supplies the
 * pull-parsing helpers that LibraryParser and StickerParser build on. parse scans until the first
 * "libraries" start tag and reads each "sticker-library" child into an id, name, url and version.
 * It closes the input stream in every case. Each element reader is called on its element's start
 * tag and leaves the parser on that element's end tag, which lets every enclosing loop stop at its
 * own END_TAG.
 */
package com.calmetra.wmc.emoticons.stickerparser;

import android.util.Xml;

import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlLibraryParser {

    /**
     * A null namespace makes require check only the event type and tag name, which matches parsing
     * with namespace processing off.
     */
    protected static final String namespace = null;
    private static volatile XmlLibraryParser instance = null;

    /**
     * Returns the singleton instance of this class
     *
     * @return XmlLibraryParser object
     */
    public static XmlLibraryParser getInstance() {
        if (instance == null) {
            synchronized (XmlLibraryParser.class) {
                if (instance == null) {
                    instance = new XmlLibraryParser();
                }
            }
        }

        return instance;
    }

    XmlLibraryParser() {
    }

    public List<StickerLibrary> parse(final String storeUrl, final InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Events before "libraries" are ignored, and only the first such element is read. If
            // the document has none, the loop reaches END_DOCUMENT and an empty list is returned.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("libraries")) {
                    return readLibraries(storeUrl, parser);
                }
            }
        }
        finally {
            in.close();
        }

        return new ArrayList<>();
    }

    private List<StickerLibrary> readLibraries(final String storeUrl, final XmlPullParser parser) throws IOException, XmlPullParserException {
        List<StickerLibrary> libraries = new ArrayList<StickerLibrary>();

        parser.require(XmlPullParser.START_TAG, namespace, "libraries");
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("sticker-library")) {
                // readLibrary is overridable, so on a subclass instance this call runs the
                // subclass version.
                libraries.add(readLibrary(storeUrl, parser));
            }
            else {
                skip(parser);
            }
        }

        return libraries;
    }

    protected StickerLibrary readLibrary(final String storeUrl, final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "sticker-library");
        String id = null;
        String name = null;
        String version = null;
        String url = null;

        // Each tag is read once per occurrence, and repeats overwrite earlier values. Unknown
        // children are skipped whole.
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("name")) {
                name = readName(parser);
            }
            else if (tag.equals("version")) {
                version = readVersion(parser);
            }
            else if (tag.equals("id")) {
                id = readId(parser);
            }
            else if (tag.equals("url")) {
                url = StoreUtils.getAbsolutePath(storeUrl, readUrl(parser));
            }
            else {
                skip(parser);
            }
        }

        // Any of the four fields absent from the XML is passed as null.
        return new StickerLibrary(id, name, url, version);
    }

    private String readId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "id");
        String id = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "id");
        return id;
    }

    /**
     * Method that reads the name of a library
     *
     * @param parser Parser to read tags of the XML
     * @return Library name
     * @throws IOException
     * @throws XmlPullParserException
     */
    protected String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "name");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "name");
        return name;
    }

    // Picks the "language" child matching the default locale's language and country; otherwise falls back
    // to one matching the language only, or to English if nothing was found yet.
    String readLocalizedText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String description = null;
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("language")) {
                String languageCode = parser.getAttributeValue(null, "code");
                // Example with default locale en_GB and codes "en-us" then "en-gb": "en-us" fails
                // the "gb" suffix test and is taken by the fallback branch. "en-gb" then matches
                // exactly and ends the search. With an empty default country, endsWith("") is
                // true, so any code starting with the language matches exactly.
                if (languageCode != null && languageCode.startsWith(Locale.getDefault().getLanguage()) && languageCode.endsWith(Locale.getDefault().getCountry().toLowerCase())) {
                    description = readText(parser);
                    // Drains the remaining siblings so the parser ends on the parent's end tag
                    // before the break. Without this, the caller's END_TAG require would see the
                    // wrong tag.
                    while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skip(parser);
                        }
                    }
                    break;
                }
                else if ((languageCode != null && languageCode.startsWith(Locale.getDefault().getLanguage())) || (languageCode != null && languageCode.startsWith("en") && description == null)) {
                    description = readText(parser);
                }
                else {
                    skip(parser);
                }
            }
            else {
                skip(parser);
            }
        }
        return description;
    }

    String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "version");
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "version");
        return version;
    }

    String readUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "url");
        String url = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "url");
        return url;
    }

    /**
     * Method that reads the text of an XML tag
     *
     * @param parser Parser to read tags of the XML
     * @return Text of an XML tag
     * @throws IOException
     * @throws XmlPullParserException
     */
    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // If the next event is not text, as with an empty element or a child element, "" is
        // returned and the parser stays on that event. After text, nextTag moves on to the
        // following tag, normally the element's end tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must be called on a start tag and leaves the parser on its matching end tag. For
     * <a><b/></a>, depth goes 1 at <a>, 2 at <b>, 1 at </b> and 0 at </a>. END_DOCUMENT returns
     * early on truncated input.
     */
    protected void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_DOCUMENT:
                    return;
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
