/*
 * Reads the stickers element of a library document into a list of Emoticon values, each built as a
 * Sticker. LibraryParser.readLibrary calls parseStickers with its own parser placed on the
 * stickers start tag, and parseStickers returns with it on the stickers end tag. Within a sticker,
 * name, protection and preview are read by tag, and every other child becomes a link keyed by its
 * tag name. Both preview and the links are resolved against hostUrl.
 */
package com.calmetra.wmc.emoticons.utils;

import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMLPullParser for the stickers of a library
 */
public class StickerParser extends LibraryParser {

    private final String TAG_LIBRARY_STICKER = "sticker";
    private final String TAG_LIBRARY_STICKER_NAME = "name";
    private final String TAG_LIBRARY_STICKER_PROTECTION = "protection";
    private final String TAG_LIBRARY_STICKER_PREVIEW = "preview";

    private static StickerParser mParser = null;

    /**
     * Caches its own instance, separate from the instances of the two parent classes.
     */
    public static StickerParser getInstance() {
        if (mParser == null) {
            mParser = new StickerParser();
        }

        return mParser;
    }

    /**
     * Parses the stickers element into a stickers list
     *
     * @param hostUrl The host url
     * @param parser The parser
     * @return The emoticons list
     * @throws XmlPullParserException
     * @throws IOException
     */
    public List<Emoticon> parseStickers(String hostUrl, XmlPullParser parser)
            throws XmlPullParserException, IOException {

        // Expects the parser on the stickers start tag; children other than sticker are skipped
        // whole, and an element with no sticker children yields an empty list.
        List<Emoticon> entries = new ArrayList();
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKERS);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals(TAG_LIBRARY_STICKER)) {
                entries.add(readSticker(hostUrl, parser));
            } else {
                skip(parser);
            }
        }

        return entries;
    }

    protected Emoticon readSticker(String hostUrl, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER);
        String name = null;
        String protection = null;
        String preview = null;
        // Holds one entry for each child tag other than name, protection or preview, keyed by the
        // tag name; a repeated tag replaces the earlier value.
        HashMap<String, String> originalLinks = new HashMap<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(TAG_LIBRARY_STICKER_NAME)) {
                name = readName(parser);
            } else if (tagName.equals(TAG_LIBRARY_STICKER_PROTECTION)) {
                protection = readProtection(parser);
            } else if (tagName.equals(TAG_LIBRARY_STICKER_PREVIEW)) {
                preview = StoreUtils.getAbsolutePath(hostUrl, readPreview(parser));
            } else {
                // Unknown children are read rather than skipped, so each must be a text-only
                // element, since readVersion(tag, parser) requires the end tag right after the
                // text. For example, <large>s/1.png</large> stores the key large with s/1.png
                // resolved against hostUrl.
                originalLinks.put(tagName, StoreUtils.getAbsolutePath(hostUrl, readVersion(tagName, parser)));
            }
        }
        // Any of name, protection or preview that is absent is passed as null.
        return new Sticker(name, originalLinks, preview, protection);
    }

    /**
     * Requires this class's name tag, which has the same value as the base TAG_LIBRARY_NAME, and
     * reads its text the same way.
     */
    @Override
    protected String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER_NAME);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_STICKER_NAME);
        return title;
    }

    protected String readProtection(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER_PROTECTION);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_STICKER_PROTECTION);
        return title;
    }

    protected String readPreview(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER_PREVIEW);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_STICKER_PREVIEW);
        return title;
    }

    /**
     * An overload, not an override of readVersion(parser): it reads any text-only element whose
     * tag is passed in, and serves the link children of a sticker.
     */
    protected String readVersion(String tag, XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return title;
    }

}
