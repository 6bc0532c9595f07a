/*
 * Parses the client settings XML for its promotion-list-v2 element. Each from child's
 * locale-matched avatar is loaded from the file store if cached, or downloaded on a new thread;
 * NamekContactsManager.saveContactPhoto then receives it. A run-interval child sets the promotions
 * interval preference, which is reset to -1 at the start of each list. parseTimestamp reads only
 * the list's timestamp attribute, so NamekContactsManager can compare file versions.
 */
package com.calmetra.wmc.namek;

import android.text.TextUtils;
import android.util.Xml;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NamekContactsParser {

    /**
     * With a null namespace, require checks only the event type and tag name.
     */
    private static final String namespace = null;

    /**
     * Volatile lets the double-checked lock in getInstance publish a fully built parser to other
     * threads.
     */
    private static volatile NamekContactsParser instance = null;

    public static NamekContactsParser getInstance() {
        if (instance == null) {
            synchronized (NamekContactsParser.class) {
                if (instance == null) {
                    instance = new NamekContactsParser();
                }
            }
        }
        return instance;
    }

    private NamekContactsParser() {
    }

    public void parse(InputStream inputStream) throws IOException, XmlPullParserException {
        Logger.debug("NamekContactsParser", "parse starting");
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser detect the encoding itself.
            parser.setInput(inputStream, null);

            // Every promotion-list-v2 start tag in the document is processed, not only the first
            // one.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("promotion-list-v2")) {
                    parsePromotionList(parser);
                }
            }
        } finally {
            // The caller's stream is closed here even when parsing throws.
            inputStream.close();
        }
    }

    private void parsePromotionList(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Disabled by default, until we have a coherent value
        PreferencesHelper.setPromotionsRunInterval(WmcApplication.getContext(), -1L);

        parser.require(XmlPullParser.START_TAG, namespace, "promotion-list-v2");
        String path, id;
        // Each child is consumed up to its own end tag by readAvatarPath or skipElement, so the
        // first END_TAG seen here belongs to promotion-list-v2.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("from")) {
                // The id attribute must be read now, while the parser is still on the from start
                // tag; readAvatarPath moves past it.
                id = parser.getAttributeValue(null, "id");
                path = readAvatarPath(parser, name);
                Logger.debug("NamekContactsParser", "Namek avatar path = " + path);

                // No avatar matched, or its text was empty, so no image is fetched for this id.
                if (!TextUtils.isEmpty(path)) {
                    obtainBitmapImage(id, path);
                }
            } else if (name.equals("run-interval")) {
                String promotionInterval = parser.getAttributeValue(null, "value");

                if (!TextUtils.isEmpty(promotionInterval)) {
                    try {
                        // For example, "3600" stores 3600; "abc" is logged and the -1 set at the
                        // start of the list stays. If there are several run-interval tags, the
                        // last valid one wins.
                        long promotionRunInterval = Long.parseLong(promotionInterval);
                        Logger.debug("NamekContactsParser", "readPromotions setting promotion interval: " + promotionRunInterval);
                        PreferencesHelper.setPromotionsRunInterval(WmcApplication.getContext(), promotionRunInterval);
                    } catch (NumberFormatException e) {
                        Logger.debug("NamekContactsParser", "readPromotions value is not a long, value: " + promotionInterval);
                    }
                }

                // Skip element in any case
                skipElement(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void obtainBitmapImage(final String contactId, final String path) {
        Logger.debug("NamekContactsParser", "obtainBitmapImage contactId: " + contactId + " | path: " + path);

        // Check if image is already on cache
        FileStorePath filepath = new FileStorePath(path, FileStorePath.View.ORIGINAL);
        // If the image is cached, the photo is saved at once on the parsing thread.
        if (FileStore.exists(filepath)) {
            NamekContactsManager.getInstance().saveContactPhoto(contactId, path);
        } else {
            // Download avatar
            Runnable thread = new Runnable() {

                @Override
                public void run() {
                    try {
                        // The photo is saved only after this returns; a DownloadException leaves
                        // the contact without a photo.
                        AppUtils.storeFileFromURL(path);
                        NamekContactsManager.getInstance().saveContactPhoto(contactId, path);

                    } catch (DownloadException e) {
                        Logger.error("NamekContactsParser", "DownloadNamekAvatar error downloading image, error: " + e);
                    }
                }
            };

            // Each uncached avatar gets its own thread, so parsing goes on without waiting for
            // downloads.
            new Thread(thread).start();
        }
    }

    private String readAvatarPath(XmlPullParser parser, String tagName) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        String avatarPath = readAvatarText(parser);
        // Confirms that readAvatarText left the parser on the matching from end tag.
        parser.require(XmlPullParser.END_TAG, namespace, tagName);
        return avatarPath;
    }

    // Reads the avatar path that best matches the current locale.
    private String readAvatarText(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Stays null when no avatar child is acceptable.
        String result = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("avatar")) {
                // check for language
                String lang = parser.getAttributeValue(null, "code");

                // An avatar without a code is always taken, replacing any earlier pick, though
                // later matches can still replace it.
                if (lang == null) {
                    // if there's no language tag, means it is valid for all
                    result = readText(parser);
                } else if (lang.startsWith(Locale.getDefault().getLanguage())
                        && lang.endsWith(Locale.getDefault().getCountry().toLowerCase())) {
                    // Validate promotion lang for exact country
                    result = readText(parser);

                    // Skip the rest of the elements on the promotion tab
                    while (parser.next() != XmlPullParser.END_TAG) {
                        // The remaining siblings are skipped so the break leaves the parser on the
                        // from end tag, as readAvatarPath requires.
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skipElement(parser);
                        }
                    }
                    break;
                } else if (lang.startsWith(Locale.getDefault().getLanguage())
                        || lang.startsWith("en") && result == null) {
                    // Store generic language
                    result = readText(parser);
                } else {
                    skipElement(parser);
                }
            } else {
                skipElement(parser);
            }
        }
        return result;
    }

    // Extracts the trimmed text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element returns "" with the parser already on its end tag; text is followed by
        // nextTag, which ends on the same end tag.
        String path = "";
        if (parser.next() == XmlPullParser.TEXT) {
            path = parser.getText();
            parser.nextTag();
        }
        return path.trim();
    }

    /**
     * Must start on a START_TAG and ends on its matching END_TAG. For <a><b/></a>, depth goes 1,
     * 2, 1, 0.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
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
     * Returns the timestamp attribute of the first promotion-list-v2, or null if it is absent or
     * the file cannot be read or parsed. Errors are only logged, and the stream is always closed.
     */
    String parseTimestamp(FileInputStream inputStream) {
        Logger.debug("NamekContactsParser", "parse starting");
        String timestamp = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("promotion-list-v2")) {
                    timestamp = parser.getAttributeValue(null, "timestamp");
                    // Stops at the first list; the rest of the file is not read.
                    break;
                }
            }
        } catch (XmlPullParserException e1) {
            Logger.debug("NamekContactsParser", "parseTimestampDate unable to parse document");
            e1.printStackTrace();
        } catch (IOException e2) {
            Logger.debug("NamekContactsParser", "parseTimestampDate unable to read file");
            e2.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignored
            }
        }

        return timestamp;
    }
}
