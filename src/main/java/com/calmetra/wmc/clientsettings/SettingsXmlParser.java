package com.calmetra.wmc.clientsettings;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SettingsXmlParser reads the chatbots element of the client settings XML:
 * <pre>
 * &lt;chatbots&gt;&lt;version&gt;1.0&lt;/version&gt;&lt;sms_fallback&gt;true&lt;/sms_fallback&gt;&lt;/chatbots&gt;
 * </pre>
 */
class SettingsXmlParser {

    private static final String namespace = null;

    private static volatile SettingsXmlParser instance = null;

    /**
     * Whether chatbot messages may fall back to SMS; false until a settings file says otherwise.
     */
    private volatile boolean smsFallback = false;

    public static SettingsXmlParser getInstance() {
        if (instance == null) {
            synchronized (SettingsXmlParser.class) {
                if (instance == null) {
                    instance = new SettingsXmlParser();
                }
            }
        }
        return instance;
    }

    private SettingsXmlParser() {
    }

    /**
     * Reads the chatbots settings; a file without a chatbots element turns the SMS fallback off.
     * The stream is always closed.
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        boolean fallback = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("chatbots")) {
                    fallback = Boolean.parseBoolean(readChild(parser, "sms_fallback"));
                    break;
                }
            }
        } finally {
            in.close();
        }
        smsFallback = fallback;
    }

    /**
     * Returns the version of the first chatbots element, or null when there is none. The stream
     * is always closed.
     */
    public String parseVersion(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("chatbots")) {
                    return readChild(parser, "version");
                }
            }
            return null;
        } finally {
            in.close();
        }
    }

    public boolean hasSmsFallback() {
        return smsFallback;
    }

    /**
     * Returns the trimmed text of the first child with the given name of the current chatbots
     * element, or null when it has none.
     */
    private String readChild(XmlPullParser parser, String child) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "chatbots");
        String value = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (value == null && parser.getName().equals(child)) {
                value = parser.nextText().trim();
            } else {
                skip(parser);
            }
        }
        return value;
    }

    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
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
