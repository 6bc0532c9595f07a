/*
 * Loads whitelist rules once, at construction, from the sms_whitelist.xml asset using a streaming
 * pull parser. Lookups return the first rule whose match accepts the originator and text. Parsing
 * keeps its state in fields between events. An item start tag creates a new rule named by its name
 * attribute, and text nodes are trimmed and remembered. Closing originator or text tags copy the
 * remembered text into the current rule, and the rule is added to the list when its item tag
 * closes. A missing asset or malformed XML is only logged, leaving whatever rules were read before
 * the error.
 */
package com.dortatra.wcl.sdk.sms;

import android.content.Context;
import android.content.res.AssetManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.sms.entities.WhitelistItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Loads the SMS whitelist rules (originator and text matches) from the sms_whitelist.xml asset
public class XmlSmsWhitelistParser {
    private static String TAG = "COMLib.XmlSmsWhitelistParser";
    List<WhitelistItem> rules = new ArrayList<>();
    private Context context;
    private WhitelistItem currentItem = null;
    private String currentText;

    public XmlSmsWhitelistParser(Context context) {
        this.context = context;
        readXmlConfig();
    }

    public WhitelistItem getMatch(String originator, String text) {
        // Rules are checked in file order, so the earliest matching item wins when several match.
        for (WhitelistItem item : rules) {
            if (item.match(originator, text))
                return item;
        }
        return null;
    }

    private void readXmlConfig() {
        rules.clear();

        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open("sms_whitelist.xml");
            readXml(is);
            is.close();

        } catch (IOException ex) {
            ReportManagerAPI.error(TAG, ex.getMessage());
        }

        ReportManagerAPI.info(TAG, "SMS Whitelist rules found:" + rules.size());
    }

    private void readXml(InputStream is) {
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            /* Iterate between each event ---*/
            while (eventType != XmlPullParser.END_DOCUMENT) {

                parseTagWhitelist(parser, eventType);
                eventType = parser.next();
            }
        } catch (XmlPullParserException ex) {
            ReportManagerAPI.error(TAG, ex.getMessage());
        } catch (IOException ex) {
            ReportManagerAPI.error(TAG, ex.getMessage());
        }
    }

    private void parseTagWhitelist(XmlPullParser parser, int eventType) {
        switch (eventType) {
            case XmlPullParser.START_TAG:
                if (parser.getName().equalsIgnoreCase("item")) {
                    currentItem = new WhitelistItem();
                    currentItem.setName(parser.getAttributeValue(null, "name"));
                }
                break;

            case XmlPullParser.TEXT:
                // Whitespace between tags also arrives as text, so after trimming currentText may
                // be an empty string.
                currentText = parser.getText();
                if (currentText != null) {
                    //Removes whitespaces
                    currentText = currentText.trim();
                }
                break;

            case XmlPullParser.END_TAG:
                if (parser.getName().equalsIgnoreCase("item")) {
                    // Add item to list
                    if (currentItem != null) {
                        rules.add(currentItem);
                    }

                } else if (parser.getName().equalsIgnoreCase("originator")) {
                    currentItem.setOriginator(currentText);
                } else if (parser.getName().equalsIgnoreCase("text")) {
                    currentItem.setText(currentText);
                }

                // Resetting after every end tag keeps one element's text from being reused by a
                // later closing tag that has no text of its own; for example, an empty originator
                // element sets the originator to an empty string.
                currentText = "";
                break;
        }
    }
}
