/*
 * Loads MMSC settings from the bundled asset mms_settings.xml, once, during construction, and
 * answers lookups by an mcc and mnc pair. The constructor calls readXmlConfig, which opens the
 * asset and passes the stream to readXml. readXml runs an XmlPullParser event loop and hands each
 * event to parseTagMmsc. parseTagMmsc carries state between events in current, currentText and
 * hasProxy: a Mmsc start tag begins a new MmsSettings, text events are buffered, and end tags copy
 * the buffered text into the matching field. An Mmsc end tag stores the entry under its getKey
 * value, so a later entry with the same key replaces an earlier one.
 */
package com.dortatra.wcl.sdk.mms;

import android.content.Context;
import android.content.res.AssetManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.entities.MmsSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlMmsParser {

    private static String TAG = "COMLib.XmlMmsParser";

    private Context context;
    /**
     * Filled only by parseTagMmsc and keyed by MmsSettings.getKey; getSetting reads it with an
     * "mcc_mnc" string.
     */
    Map<String, MmsSettings> settings = new HashMap<String, MmsSettings>();

    /**
     * Entry being built between an Mmsc start tag and its end tag.
     */
    private MmsSettings current;
    /**
     * Holds the most recent text event and is reset to "" after each end tag.
     */
    private String currentText;
    /**
     * True only between a proxy start tag and its end tag, so host and port values are taken only
     * inside a proxy element.
     */
    private boolean hasProxy = false;


    public XmlMmsParser(Context context) {
        this.context = context;
        readXmlConfig();
    }


    /**
     * Used to retrieve the settings using mcc and mnc of given user.
     *
     * @param mcc user mcc
     * @param mnc user mnc
     *
     * @return null if no setting mapped to the mcc/mnc couple
     */
    public MmsSettings getSetting(String mcc, String mnc) {
        if (mcc != null && mnc != null) {
            // For example, mcc "123" and mnc "45" give the key "123_45".
            String key = mcc + "_" + mnc;
            ReportManagerAPI.info(TAG, "Retrieving Mmsc settings for key:"+key);
            return this.settings.get(key);
        }
        return null;
    }


    private void readXmlConfig() {
        // The map starts empty, so the size logged below counts only the entries from this read.
        settings.clear();
        AssetManager assetManager = this.context.getAssets();
        try {
            // If the asset cannot be opened, the IOException is logged and the map stays empty.
            // readXml catches its own parse errors, so close still runs after a malformed file.
            InputStream in = assetManager.open("mms_settings.xml");
            readXml(in);
            in.close();
        } catch (IOException e) {
            ReportManagerAPI.error(TAG, e.getMessage());
            e.printStackTrace();
        }
        ReportManagerAPI.info(TAG, "Mmsc settings found:"+settings.size());

    }


    private void readXml(InputStream in) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns local names, and the attributes are
            // read with a null namespace.
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();

            parser.setInput(in, "UTF-8");

            // The first event is START_DOCUMENT, which the switch ignores. A parse exception ends
            // the loop, but entries stored before it are kept.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                parseTagMmsc(parser, eventType);
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            ReportManagerAPI.error(TAG, e.getMessage());
        } catch (IOException e) {
            ReportManagerAPI.error(TAG, e.getMessage());
        }
    }


    private void parseTagMmsc(XmlPullParser parser, int eventType) {
        switch(eventType) {
            case XmlPullParser.START_TAG:
                // Tag names are compared case-insensitively, so "MMSC" and "mmsc" both start a new
                // entry.
                if (parser.getName().equalsIgnoreCase("Mmsc")) {
                    this.current = new MmsSettings();
                    // The proxy flag is reset for each entry so it cannot carry over from an
                    // unclosed proxy element.
                    this.hasProxy = false;
                    this.current.setName(parser.getAttributeValue(null, "name"));
                    this.current.setMcc(parser.getAttributeValue(null, "mcc"));
                    this.current.setMnc(parser.getAttributeValue(null, "mnc"));
                } else if (parser.getName().equalsIgnoreCase("url")) {
                    this.current.setUrl(parser.getText());
                } else if (parser.getName().equalsIgnoreCase("proxy")) {
                    this.hasProxy = true;
                } else if (parser.getName().equalsIgnoreCase("mms_size")) {
                    // A non-numeric value is ignored, and the field keeps whatever it held before.
                    try {
                        this.current.setMmsSize(Integer.parseInt(parser.getText()));
                    } catch (NumberFormatException e) {}
                } else if (parser.getName().equalsIgnoreCase("concatenated_sms")) {
                    try {
                        this.current.setConcatenatedSms(Integer.parseInt(parser.getText()));
                    } catch (NumberFormatException e) {}
                }
                break;
            case XmlPullParser.TEXT:
                // Only the last text event is kept, so element content split into several events
                // keeps just its final piece.
                this.currentText = parser.getText();
                break;

            case XmlPullParser.END_TAG:
                if (parser.getName().equalsIgnoreCase("Mmsc")) {
                    // An entry whose getKey is null is dropped.
                    if (this.current != null && this.current.getKey() != null) {
                        this.settings.put(this.current.getKey(), this.current);
                    }
                } else if (parser.getName().equalsIgnoreCase("proxy")) {
                    this.hasProxy = false;
                } else if (parser.getName().equalsIgnoreCase("url")) {
                    this.current.setUrl(this.currentText);
                } else if (parser.getName().equalsIgnoreCase("host")) {
                    // A host or port that appears outside a proxy element is ignored.
                    if (this.hasProxy && this.current != null) {
                        this.current.setProxyHost(this.currentText);
                    }
                } else if (parser.getName().equalsIgnoreCase("port")) {
                    if (this.hasProxy) {
                        if (this.hasProxy && this.current != null) {
                            try {
                                this.current.setProxyPort(Integer.parseInt(this.currentText));
                            } catch (NumberFormatException e) {}
                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("mms_size")) {
                    try {
                        this.current.setMmsSize(Integer.parseInt(this.currentText));
                    } catch (NumberFormatException e) {}
                } else if (parser.getName().equalsIgnoreCase("concatenated_sms")) {
                    try {
                        this.current.setConcatenatedSms(Integer.parseInt(this.currentText));
                    } catch (NumberFormatException e) {}
                }
                // The buffer is cleared after every end tag, so the next end tag sees only text
                // read after this one.
                this.currentText = "";

                break;
        }
    }
}
