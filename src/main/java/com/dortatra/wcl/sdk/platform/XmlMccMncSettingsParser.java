/*
 * Loads network-specific settings from the mcc_mnc_settings.xml asset into an ordered list of
 * MccMncItem rules during construction. Lookups return the first rule whose match accepts the
 * given MCC and MNC. Parsing is a pull-parser loop that feeds each event into a small state
 * machine: an item start tag opens a rule, the mcc, mnc and property end tags fill it from the
 * last text seen, and the item end tag appends it.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.Context;
import android.content.res.AssetManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.entities.MccMncItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlMccMncSettingsParser {

	private static String TAG = "COMLib.XmlMccMncSettingsParser";

	/**
	 * Rules keep the order of the file, which decides precedence in getMatch.
	 */
	List<MccMncItem> rules = new ArrayList<MccMncItem>();

	private MccMncItem currentItem = null;

	private String currentKey;

	private String currentText;

	private Context context;

	public XmlMccMncSettingsParser(Context context) {
		this.context = context;
		readXmlConfig();
	}

	/**
	 * Returns null when no rule matches, including when the rule list is empty.
	 */
	public MccMncItem getMatch(String mccActive, String mncActive) {
		for (MccMncItem mccMncItem : rules) {
			if (mccMncItem.match(mccActive, mncActive)) {
				return mccMncItem;
			}
		}
		return null;
	}

	private void readXmlConfig() {
		// Clearing makes a reload replace earlier rules rather than append to them.
		rules.clear();

		AssetManager assetManager = context.getAssets();
		InputStream inputStream;
		try {
			inputStream = assetManager.open("mcc_mnc_settings.xml");
			readXml(inputStream);
			inputStream.close();
		} catch (IOException e1) {
			// A missing or unreadable asset is only logged; the constructor still completes, with
			// an empty rule list.
			ReportManagerAPI.error(TAG, e1.getMessage());
			e1.printStackTrace();
		}
		ReportManagerAPI.info(TAG, "MCC MNC settings found:" + rules.size());
	}

	private void readXml(InputStream is) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();

			// A parse error ends the loop but keeps rules already appended, so a malformed file
			// can leave a partial list.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				parseTagSettingsItem(xpp, eventType);
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			ReportManagerAPI.error(TAG, e.getMessage());
		} catch (IOException e) {
			ReportManagerAPI.error(TAG, e.getMessage());
		}
	}

	private void parseTagSettingsItem(XmlPullParser xpp, int eventType) {
		switch (eventType) {
		case XmlPullParser.START_TAG:
			// Tag names are compared case-insensitively, so Item and ITEM are handled the same
			// way.
			if (xpp.getName().equalsIgnoreCase("item")) {
				currentItem = new MccMncItem();
				currentItem.setName(xpp.getAttributeValue(null, "name"));
			} else if (xpp.getName().equalsIgnoreCase("property")) {
				currentKey = xpp.getAttributeValue(null, "name");
			}
			break;
		case XmlPullParser.END_TAG:
			if (xpp.getName().equalsIgnoreCase("item")) {
				if (currentItem != null) {
					rules.add(currentItem);
				}
			} else if (xpp.getName().equalsIgnoreCase("mcc")) {
				currentItem.setMccRegex(currentText);
			} else if (xpp.getName().equalsIgnoreCase("mnc")) {
				currentItem.setMncRegEx(currentText);
			} else if (xpp.getName().equalsIgnoreCase("property")) {
				// A property without a name attribute leaves the key null and is skipped; the key
				// is reset after use so it cannot carry over to the next property.
				if (currentKey != null) {
					currentItem.addProperty(currentKey, currentText);
					currentKey = null;
				}
			}
			// Resetting after every end tag keeps the text of one element from being reused by the
			// next.
			currentText = "";
			break;
		case XmlPullParser.TEXT:
			// Trimming removes indentation and line breaks around values, e.g. "\n  310\n" becomes
			// "310".
			currentText = xpp.getText();
			if (currentText != null) {
				currentText = currentText.trim();
			}
			break;
		default:
			break;
		}
	}
}
