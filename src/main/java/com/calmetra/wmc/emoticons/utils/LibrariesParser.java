/*
 * Turns a sticker-library catalogue XML stream into a list of StickerLibrary entries, each with an
 * id, a name, a version and a url resolved against the host. parse finds the first libraries start
 * tag, readFeed walks its children, and readLibrary reads each sticker-library element through the
 * small read helpers. All of them share one XmlPullParser, and each helper leaves it on the end
 * tag of the element it consumed. readLocalizedText, readText and skip are reused by the
 * LibraryParser and StickerParser subclasses.
 */
package com.calmetra.wmc.emoticons.utils;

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

/**
 * XMLPullParser for the sticker libraries list
 */
public class LibrariesParser {

    /**
     * Used as the namespace in every require call; a null namespace makes require check only the
     * event type and the name, which fits parsers created with namespace processing turned off.
     */
    protected static final String ns = null;

    protected final String TAG_LIBRARIES = "libraries";
    protected final String TAG_STICKER_LIBRARY = "sticker-library";
    protected final String TAG_LIBRARY_ID = "id";
    protected final String TAG_LIBRARY_NAME = "name";
    protected final String TAG_LIBRARY_VERSION = "version";
    protected final String TAG_LIBRARY_URL = "url";
    protected final String TAG_LIBRARY_STICKER_LANGUAGE = "language";
    protected final String TAG_LIBRARY_STICKER_LANGUAGE_CODE = "code";

    private static LibrariesParser mParser = null;

    /**
     * Lazily creates one instance on the first call and returns that same instance afterwards;
     * each subclass declares its own field and method, so each class caches its own instance.
     */
    public static LibrariesParser getInstance() {
        if (mParser == null) {
            mParser = new LibrariesParser();
        }

        return mParser;
    }

    /**
     * Parses an XML input stream into a sticker library list
     *
     * @param hostUrl The host url
     * @param stringContent The XML input stream, closed when done
     * @return The sticker library list
     * @throws XmlPullParserException
     * @throws IOException
     */
    public List<StickerLibrary> parse(String hostUrl, InputStream stringContent)
            throws XmlPullParserException, IOException {

        try {
            int eventType;
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringContent, null);

            // Every event is visited, not only top-level ones, so the first libraries start tag is
            // found at any depth; without one the loop ends at END_DOCUMENT and returns an empty
            // list rather than null.
            do {
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    return new ArrayList<StickerLibrary>();
                } else {
                    eventType = parser.getEventType();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals(TAG_LIBRARIES)) {
                            return readFeed(hostUrl, parser);
                        }
                    }
                }
            } while (true);

        } finally {
            // Runs on every exit, including the empty-list return and parse exceptions.
            stringContent.close();
        }
    }

    /**
     * Expects the parser on the libraries start tag and returns with it on the matching end tag,
     * since each child is consumed fully by readLibrary or skip; readLibrary is resolved on the
     * runtime class, so a subclass override decides which element each sticker-library child must
     * be.
     */
    private List<StickerLibrary> readFeed(String hostUrl, XmlPullParser parser) throws XmlPullParserException,
            IOException {
        List<StickerLibrary> entries = new ArrayList();
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARIES);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals(TAG_STICKER_LIBRARY)) {
                entries.add(readLibrary(hostUrl, parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    protected StickerLibrary readLibrary(String hostUrl, XmlPullParser parser) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_STICKER_LIBRARY);
        String id = null;
        String name = null;
        String version = null;
        String link = null;

        // Children may come in any order; a missing child leaves its value null and a repeated one
        // keeps the last value.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(TAG_LIBRARY_NAME)) {
                name = readName(parser);
            } else if (tagName.equals(TAG_LIBRARY_VERSION)) {
                version = readVersion(parser);
            } else if (tagName.equals(TAG_LIBRARY_ID)) {
                id = readId(parser);
            } else if (tagName.equals(TAG_LIBRARY_URL)) {
                // The url text may be relative, so it is resolved against hostUrl before it is
                // stored.
                link = StoreUtils.getAbsolutePath(hostUrl, readLink(parser));
            } else {
                skip(parser);
            }
        }
        return new StickerLibrary(id, name, link, version);
    }


    //===============================================================================================
    // PROTECTED METHODS
    //===============================================================================================

    protected String readId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_ID);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_ID);
        return title;
    }

    protected String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_NAME);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_NAME);
        return title;
    }

    /**
     * Chooses one text among the language children of the current element, using the default
     * Locale: a code that starts with the language and ends with the lower-cased country wins at
     * once; otherwise the last language-only match; otherwise the first code starting with en;
     * else null. For de_DE with children en, de_at, fr: en is taken, de_at replaces it (it ends
     * with at, not de), and fr is skipped.
     */
    protected String readLocalizedText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String textResult = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(TAG_LIBRARY_STICKER_LANGUAGE)) {
                String languageCode = parser.getAttributeValue(null, TAG_LIBRARY_STICKER_LANGUAGE_CODE);
                // With an empty country, endsWith("") holds for every code, so the first code that
                // matches the language alone is taken here.
                if (languageCode.startsWith(Locale.getDefault().getLanguage()) && languageCode.endsWith(Locale.getDefault().getCountry().toLowerCase())) {
                    textResult = readText(parser);
                    // Skips the remaining siblings up to the parent's end tag, so the break leaves
                    // the parser where a normal loop exit would, on the parent's end tag that
                    // callers require.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        skip(parser);
                    }
                    break;
                } else if (languageCode.startsWith(Locale.getDefault().getLanguage())) {
                    textResult = readText(parser);
                } else if (languageCode.startsWith("en")) {
                    // English is only a fallback: it never replaces a text already chosen, while a
                    // later language match does replace it.
                    if (textResult == null) {
                        textResult = readText(parser);
                    } else {
                        skip(parser);
                    }
                } else {
                    skip(parser);
                }
            } else {
                skip(parser);
            }
        }

        return textResult;
    }

    protected String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_VERSION);
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_VERSION);
        return version;
    }

    protected String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_URL);
        String link = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_URL);
        return link;
    }

    /**
     * With text, nextTag leaves the parser on the element's end tag; an empty element gives ""
     * with next already on that end tag. A child element in place of text gives "" and leaves the
     * parser on the child's start tag, so the callers' END_TAG require throws.
     */
    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and all its descendants and leaves the parser on its matching
     * end tag; it must start on a start tag. For <a><b/></a>, depth goes from 1 to 2 at <b>, to 1
     * at </b> and to 0 at </a>.
     */
    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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
