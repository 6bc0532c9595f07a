/*
 * Extracts the version text from the first features element of an XML stream, through one instance
 * shared by the process. parseVersion scans for that element, readVersion looks for its first
 * version child, and readVersionValue reads that child's text; the stream is closed whether
 * parsing ends or fails. readLocalizedText, which picks text from language children by the device
 * locale, is reached only through readVersionValue with localized set, and the calls shown pass
 * false.
 */
package com.calmetra.wmc.clientsettings;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * FeaturesParser handles the XML file settings
 */

class FeaturesParser {
	
	/**
	 * XML namespace
	 */
	private static final String namespace = null;

    /**
     * Volatile lets other threads see a fully built instance through the unlocked check in
     * getInstance.
     */
    private static volatile FeaturesParser instance = null;

    /**
     * Get parser instance
     *
     */
    public static FeaturesParser getInstance() {
        if (instance == null) {
            synchronized (FeaturesParser.class) {
                if (instance == null) {
                    instance = new FeaturesParser();
                }
            }
        }

        return instance;
    }

    /**
     * Private constructor
     */
    private FeaturesParser() {
   }

    /**
     * Returns null when the stream holds no features element or that element has no version child;
     * the early return still runs the finally that closes the stream.
     */
    public String parseVersion(InputStream in) throws IOException,
	XmlPullParserException {
	    String version = null;
		try {
		    XmlPullParser parser = Xml.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(in, null);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
			    final int event = parser.getEventType();
			    switch (event) {
			    case XmlPullParser.START_TAG: {
				final String name = parser.getName();
				if (name.equals("features")) {
				    return readVersion(parser);
				}
	
				break;
			    }
		
			    default:
				break;
			    }
			}
			return version;
		} finally {
			in.close();
		}
		
	}

    private String readVersion(XmlPullParser parser) throws IOException,
	    XmlPullParserException {
	    parser.require(XmlPullParser.START_TAG, namespace, "features");
		String version = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Looks for the version tag
			if (name.equals("version")) {
				// With localized false the element's own text is returned, and "" when it is
				// empty.
				version = readVersionValue(parser, name, false);
				break;
			} else {
				skip(parser);
			}
		}
		return version;
    }

    private String readVersionValue(XmlPullParser parser, String tag, boolean localized) throws IOException,
	    XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String version = localized ? readLocalizedText(parser) : readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, tag);
		return version;
    }

    protected String readText(XmlPullParser parser) throws IOException,
	    XmlPullParserException {
		String result = "";
		// An empty element gives END_TAG at once, so the result stays "" with the parser already
		// on the end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
    }

    private String readLocalizedText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = null;
		boolean done = false;
		while (!done) {
		    if (parser.next() == XmlPullParser.END_TAG) {
				break;
		    }
		    if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
		    }
		
		    String name = parser.getName();
		    if (name.equals("language")) {
				String code = parser.getAttributeValue(null, "code");
				// A code starting with the device language and ending with its lowercased country
				// is taken at once and ends the search; for locale fr_FR, "fr-fr" wins. A code
				// with only the language, such as "fr", is taken but the scan goes on so a later
				// exact match can replace it, and "en" is taken only while nothing has been chosen
				// yet.
				if (code.startsWith(Locale.getDefault().getLanguage())
					&& (code.endsWith(Locale.getDefault().getCountry().toLowerCase()))) {
					text = readText(parser);
					done = true;
				} else if (code.startsWith(Locale.getDefault().getLanguage()) || (code.startsWith("en") && text == null)) {
					text = readText(parser);
				} else {
					skip(parser);
				}
		    } else {
		    	skip(parser);
		    }
		}
		
		// After an exact match the remaining siblings are skipped so that the parser ends on the
		// enclosing end tag, which readVersionValue then requires; without a match, the break
		// above already left it there.
		if (done) {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					skip(parser);
				}
			}
		}
	
		return text;
    }

    /**
     * Counts nesting depth from the current start tag and returns on its matching end tag.
     */
    protected void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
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
