/*
 * Reads the "stickers" element of a library document into a list of Sticker emoticons;
 * LibraryParser.readLibrary calls readStickers with the parser on that start tag. Each "sticker"
 * child becomes one Sticker built from its name, protection and preview tags. Every other child
 * tag becomes an entry in a map from tag name to resolved URL. The class extends LibraryParser to
 * reuse rootTag and the text and skip helpers, and is a lazily created singleton.
 */
package com.calmetra.wmc.emoticons.stickerparser;

import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class StickerParser extends LibraryParser {
    private final String itemTag = "sticker";
    private final String nameTag = "name";
    private final String protectionTag = "protection";
    private final String previewTag = "preview";

    /**
     * Volatile for the same double-checked locking pattern used by the parent classes.
     */
    private static volatile StickerParser instance = null;

    private StickerParser() {
    }

    /**
     * Returns the singleton instance of this class
     *
     * @return StickerParser object
     */
    public static StickerParser getInstance() {
        if (instance == null) {
            synchronized (StickerParser.class) {
                if (instance == null) {
                    instance = new StickerParser();
                }
            }
        }

        return instance;
    }

    /**
     * Non-"sticker" children are skipped, and an empty element gives an empty list. The loop ends
     * on </stickers>, which leaves the caller's loop positioned correctly.
     */
    List<Emoticon> readStickers(final String storeUrl, final XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Emoticon> stickers = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, namespace, rootTag);
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals(itemTag)) {
                stickers.add(readSticker(storeUrl, parser));
            }
            else {
                skip(parser);
            }
        }

        return stickers;
    }

    private Emoticon readSticker(final String storeUrl, final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, itemTag);
        String name = null;
        String previewUrl = null;
        String protection = null;

        // Any other child tag is stored as an image URL keyed by its tag name
        HashMap<String, String> imagesUrl = new HashMap<>();
        // For example, <sticker><name>a</name><small>s.png</small><large>l.png</large></sticker>
        // gives the name "a" and the map {small: resolved s.png, large: resolved l.png}. A
        // repeated image tag overwrites its earlier map entry.
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String key = parser.getName();

            if (key.equals(nameTag)) {
                name = readName(parser);
            }
            else if (key.equals(protectionTag)) {
                protection = readProtection(parser);
            }
            else if (key.equals(previewTag)) {
                previewUrl = StoreUtils.getAbsolutePath(storeUrl, readPreview(parser));
            }
            else {
                // readTag requires a matching end tag, so an image child that holds nested
                // elements makes require throw.
                imagesUrl.put(key, StoreUtils.getAbsolutePath(storeUrl, readTag(key, parser)));
            }
        }

        // Name, preview URL and protection stay null when their tags are absent.
        return new Sticker(name, imagesUrl, previewUrl, protection);
    }

    @Override
    protected String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, nameTag);
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, nameTag);
        return name;
    }

    private String readProtection(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, protectionTag);
        String protection = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, protectionTag);
        return protection;
    }

    private String readPreview(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, previewTag);
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, previewTag);
        return name;
    }

    /**
     * Generic version of the single-text-element readers, with the expected tag name passed in.
     */
    private String readTag(final String tag, final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return name;
    }
}
