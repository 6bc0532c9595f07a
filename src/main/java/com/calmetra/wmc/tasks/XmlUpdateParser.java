/*
 * Reads the update server's XML reply from a stream into one UpdateResponse using a pull parser.
 * parse walks the events and hands each one to handleEvent, which remembers the last trimmed text
 * and copies it into the response when a known element closes. getResponse returns the result once
 * parse has returned. The response starts as a success, and a parse or read error replaces it with
 * a fresh failed one.
 */
package com.calmetra.wmc.tasks;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.update.UpdateResponse;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlUpdateParser {
    /**
     * The result being built; it is replaced by a failed UpdateResponse on an XML or I/O error.
     */
    private UpdateResponse response;
    /**
     * Text of the most recent TEXT event, trimmed. It is reset to "" after each end tag, so it
     * does not carry over into the next element.
     */
    private String text;


    public XmlUpdateParser() {
        response = new UpdateResponse(true);
    }

    public void parse(InputStream stream) {
        try {
            // Get XML Pull Parser and set InputStream
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns local names, so prefixed tags still match the
            // names compared below.
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();

            // A null stream fails here, the error is logged, and the response reports failure.
            parser.setInput(stream, "UTF-8");
            int eventType = parser.getEventType();

            // XML errors are logged and the response is replaced with a failed one; fields read
            // before the error are discarded.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                handleEvent(parser, eventType);
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Logger.error("XmlUpdateParser", e.getMessage());
            response = new UpdateResponse(false);
        } catch (IOException e) {
            Logger.error("XmlUpdateParser", e.getMessage());
            response = new UpdateResponse(false);
        }
    }

    /**
     * Handle the parsed event
     *
     * @param parser  the XML Pull Parser
     * @param eventType the event type to handle
     */
    private void handleEvent(XmlPullParser parser, int eventType) {
        switch (eventType) {
            case XmlPullParser.START_TAG:
                String name = parser.getName();

                // Tag names are compared ignoring case. Without this element, updateFound is never
                // set to true here, even when url and version are present.
                if (name.equalsIgnoreCase("direct_update_response")) {
                    response.setUpdateFound(true);
                }

                break;

            case XmlPullParser.END_TAG:
                if (response != null) {
                    if (parser.getName().equalsIgnoreCase("url")) {
                        response.setUrl(text);

                    } else if (parser
                            .getName()
                            .equalsIgnoreCase("update_description")) {
                        response.setDescription(text);

                    } else if (parser
                            .getName()
                            .equalsIgnoreCase("mandatory_update")) {
                        // Only the exact text "1" marks the update mandatory; "true", "0" or an
                        // empty element give false.
                        response.setMandatory("1".equals(text));
                    } else if (parser
                            .getName()
                            .equalsIgnoreCase("version")) {
                        response.setVersion(text);
                    }

                    // Resets after every end tag, including unknown ones, so an empty element such
                    // as <url></url> normally stores "" instead of the previous element's text.
                    text = "";
                }
                break;

            case XmlPullParser.TEXT:
                // Whitespace between tags also arrives as TEXT and trims to ""; the element's own
                // text then overwrites it before its end tag.
                text = parser.getText();

                if (text != null) {
                    text = text.trim();
                }

                break;

            default:
                break;
        }
    }

    public UpdateResponse getResponse() {

        return response;
    }
}
