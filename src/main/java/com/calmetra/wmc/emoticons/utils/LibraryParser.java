/*
 * Parses the XML document of one sticker library, rooted at a library element, into a
 * StickerLibrary. The result holds a localized title and description, a version, a url and
 * thumbnail paths resolved against the host, an expiry, three lists of mcc texts (allowed or
 * blocked availability, preload and featured) and the sticker list. The stickers child is handed
 * to StickerParser on the same parser, which consumes it up to its end tag before this loop
 * continues. parseVersion and parseExpiredDate read only one child of library and skip the rest,
 * so stickers are never built on those paths. Each public entry point closes its stream in a
 * finally block.
 */
package com.calmetra.wmc.emoticons.utils;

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

/**
 * XMLPullParser for a single sticker library
 */
public class LibraryParser extends LibrariesParser {

    private final String TAG_LIBRARY_THUMB_NORMAL = "thumb_normal";
    private final String TAG_LIBRARY_THUMB_ACTIVE = "thumb_active";
    private final String TAG_LIBRARY_EXPIRE = "expiry";
    private final String TAG_LIBRARY_NUM_STICKERS = "stickers";
    private final String TAG_LIBRARY_AVAILABILITY = "availability-filter";
    private final String TAG_LIBRARY_AVAILABILITY_MCC = "mcc";
    private final String TAG_LIBRARY_AVAILABILITY_TYPE = "type";
    private final String TAG_LIBRARY_AVAILABILITY_BLOCKED = "blocked";
    private final String TAG_LIBRARY_AVAILABILITY_ALLOWED = "allowed";
    private final String TAG_LIBRARY_STICKER_DESCRIPTION = "description";
    private final String TAG_LIBRARY_STICKER_TITLE = "title";
    private final String TAG_LIBRARY_STICKER_THUMB_STORE = "thumb_store";
    private final String TAG_LIBRARY_STICKER_PRELOAD = "preload";
    private final String TAG_LIBRARY_STICKER_FEATURED = "featured";

    /**
     * Selects the stickers child handed to StickerParser, and is also the tag that
     * StickerParser.parseStickers requires.
     */
    protected final String TAG_LIBRARY = "library";
    protected final String TAG_LIBRARY_STICKERS = "stickers";

    private static LibraryParser mParser = null;

    /**
     * Hides the base getInstance with its own cached field, so this returns a LibraryParser that
     * is separate from the instance LibrariesParser.getInstance() caches.
     */
    public static LibraryParser getInstance() {
        if (mParser == null) {
            mParser = new LibraryParser();
        }

        return mParser;
    }

    /**
     * Parses an XML input stream into a sticker library
     *
     * @param id The library id
     * @param hostUrl The host url
     * @param inputStream The XML input stream, closed when done
     * @return The sticker library
     * @throws XmlPullParserException
     * @throws IOException
     */
    public StickerLibrary parseLibrary(String id, String hostUrl, InputStream inputStream)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            // nextTag moves past the prolog to the root start tag; readLibrary then requires that
            // root to be library, and any other root throws XmlPullParserException.
            parser.nextTag();
            StickerLibrary library = readLibrary(hostUrl, parser);
            // readLibrary skips any id child, so the id supplied by the caller is set on the
            // result here.
            if (library != null)
                library.setId(id);
            return library;
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads only the version child of the root library element and skips every other child;
     * returns null when there is none and "" when it is empty.
     */
    public String parseVersion(InputStream inputStream)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            return readLibraryVersion(parser);
        } finally {
            inputStream.close();
        }
    }

    /**
     * The same pass as parseVersion but for the expiry child, returning its raw text unparsed.
     */
    public String parseExpiredDate(InputStream inputStream)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            return readLibraryExpiredDate(parser);
        } finally {
            inputStream.close();
        }
    }



    //===============================================================================================
    // PROTECTED METHODS
    //===============================================================================================
    @Override
    protected StickerLibrary readLibrary(String hostUrl, XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // Overrides the base reader, so on this class the element must be library instead of
        // sticker-library; children come in any order, absent ones stay null and a repeated one
        // keeps the last value.
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY);
        String title = null;
        String description = null;
        String version = null;
        String link = null;
        String expires = null;
        String thumbActive = null;
        String thumbNormal = null;
        String thumbStore = null;
        List<Emoticon> stickers = null;
        List<String> availabilityBlocked = null;
        List<String> availabilityAllowed = null;
        List<String> preload = null;
        List<String> featured = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(TAG_LIBRARY_STICKER_TITLE)) {
                title = readTitle(parser);
            } else if (tagName.equals(TAG_LIBRARY_STICKER_DESCRIPTION)) {
                description = readDescription(parser);
            } else if (tagName.equals(TAG_LIBRARY_VERSION)) {
                version = readVersion(parser);
            } else if (tagName.equals(TAG_LIBRARY_URL)) {
                // The url and the three thumbnail paths may be relative and are resolved against
                // hostUrl; title and description instead go through readLocalizedText to pick one
                // language.
                link = StoreUtils.getAbsolutePath(hostUrl, readLink(parser));
            } else if(tagName.equals(TAG_LIBRARY_EXPIRE)) {
                expires = readExpireDate(parser);
            } else if (tagName.equals(TAG_LIBRARY_THUMB_ACTIVE)) {
                thumbActive = StoreUtils.getAbsolutePath(hostUrl, readThumbActive(parser));
            } else if (tagName.equals(TAG_LIBRARY_THUMB_NORMAL)) {
                thumbNormal = StoreUtils.getAbsolutePath(hostUrl, readThumbNormal(parser));
            } else if (tagName.equals(TAG_LIBRARY_STICKER_THUMB_STORE)) {
                thumbStore = StoreUtils.getAbsolutePath(hostUrl, readThumbStore(parser));
            } else if (tagName.equals(TAG_LIBRARY_AVAILABILITY)) {
                // The type attribute must be read now, while the parser is still on the
                // availability-filter start tag; readApplicability moves past it.
                String type = parser.getAttributeValue(null, TAG_LIBRARY_AVAILABILITY_TYPE);
                // A filter without a type counts as allowed; a type other than allowed or blocked
                // drops the whole element through skip. A second filter of the same type replaces
                // the first list.
                if(type == null || type.equals(TAG_LIBRARY_AVAILABILITY_ALLOWED)) {
                    availabilityAllowed = readApplicability(parser);
                } else if(type.equals(TAG_LIBRARY_AVAILABILITY_BLOCKED)) {
                    availabilityBlocked = readApplicability(parser);
                } else {
                    skip(parser);
                }
            } else if(tagName.equals(TAG_LIBRARY_STICKER_PRELOAD)) {
                preload = readPreload(parser);
            } else if(tagName.equals(TAG_LIBRARY_STICKER_FEATURED)) {
                featured = readFeatured(parser);
            } else if(tagName.equals(TAG_LIBRARY_STICKERS)) {
                // StickerParser works on this same parser and returns with it on the stickers end
                // tag, so the next loop step continues with the following sibling.
                stickers = StickerParser.getInstance().parseStickers(hostUrl, parser);
            } else {
                skip(parser);
            }
        }
        StickerLibrary library = new StickerLibrary(title, description, link, thumbActive, thumbNormal,
                thumbStore, version, stickers, availabilityAllowed, availabilityBlocked, preload, featured);
        // readText yields "" for an empty expiry element, so both an empty and a missing expiry
        // leave the expire date as the constructor set it.
        if(!TextUtils.isEmpty(expires))
            library.setExpireDate(expires);
        return library;
    }

    /**
     * Builds nothing but the version; skip steps over the stickers and every other child, together
     * with their nested elements.
     */
    protected String readLibraryVersion(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY);
        String version = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(TAG_LIBRARY_VERSION)) {
                version = readVersion(parser);
            } else {
                skip(parser);
            }
        }
        return version;
    }

    protected String readLibraryExpiredDate(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY);
        String expiredDate = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals(TAG_LIBRARY_EXPIRE)) {
                expiredDate = readExpireDate(parser);
            } else {
                skip(parser);
            }
        }
        return expiredDate;
    }

    protected String readExpireDate(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_EXPIRE);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_EXPIRE);
        return title;
    }

    protected String readThumbActive(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_THUMB_ACTIVE);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_THUMB_ACTIVE);
        return title;
    }

    protected String readThumbNormal(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_THUMB_NORMAL);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_THUMB_NORMAL);
        return title;
    }

    protected String readThumbStore(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER_THUMB_STORE);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_STICKER_THUMB_STORE);
        return title;
    }

    /**
     * Collects the text of each mcc child in document order, keeping duplicates and skipping other
     * children; with no mcc children the result is an empty list, not null.
     */
    protected List<String> readApplicability(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> applicability = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_AVAILABILITY);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();

            if (tagName.equals(TAG_LIBRARY_AVAILABILITY_MCC)) {
                applicability.add(readMCC(parser));
            } else {
                skip(parser);
            }
        }

        // The loop can only stop on this element's own end tag, because each child was consumed up
        // to its end tag; this require confirms that position for the caller.
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_AVAILABILITY);

        return applicability;
    }

    /**
     * The same mcc collection as readApplicability but under a preload element; all three lists
     * use the same mcc child tag.
     */
    protected List<String> readPreload(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> preload = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER_PRELOAD);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();

            if (tagName.equals(TAG_LIBRARY_AVAILABILITY_MCC)) {
                preload.add(readMCC(parser));
            } else {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_STICKER_PRELOAD);

        return preload;
    }

    /**
     * The same mcc collection under a featured element.
     */
    protected List<String> readFeatured(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> featured = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER_FEATURED);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();

            if (tagName.equals(TAG_LIBRARY_AVAILABILITY_MCC)) {
                featured.add(readMCC(parser));
            } else {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_STICKER_FEATURED);

        return featured;
    }

    /**
     * Reads a text-only element; readText describes the handling of empty and nested content.
     */
    protected String readMCC(XmlPullParser parser) throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_AVAILABILITY_MCC);
        String mcc = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_AVAILABILITY_MCC);
        return mcc;
    }

    /**
     * readLocalizedText returns with the parser on the description end tag, whether it stopped on
     * a full locale match or ran out of children, so this require holds; the result is null when
     * no language child is usable.
     */
    protected String readDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER_DESCRIPTION);
        String description = readLocalizedText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_STICKER_DESCRIPTION);
        return description;
    }

    /**
     * The same as readDescription, but for the title element.
     */
    protected String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LIBRARY_STICKER_TITLE);
        String description = readLocalizedText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_LIBRARY_STICKER_TITLE);
        return description;
    }

}
