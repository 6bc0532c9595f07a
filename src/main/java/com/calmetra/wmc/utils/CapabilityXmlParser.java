package com.calmetra.wmc.utils;

import android.util.Xml;

import com.calmetra.wmc.settings.characteristic.Characteristic;
import com.calmetra.wmc.settings.characteristic.Parameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds a tree of nested characteristic elements with their parm/param children.
 */
public class CapabilityXmlParser {
    private static final String NAMESPACE = null;
    private ArrayList<Characteristic> characteristics;
    private Characteristic currentCharacteristic;
    private Stack<Characteristic> characteristicStack;

    /**
     * Parses the characteristic tree of the given XML stream.
     *
     * @param inputStream XML input
     * @return the top level characteristics
     */
    public ArrayList<Characteristic> readXmlLogin(InputStream inputStream) {
        // State is reset so each call starts a fresh tree and result list.
        currentCharacteristic = null;
        characteristicStack = new Stack<>();
        characteristics = new ArrayList<>();

        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(inputStream, "UTF-8");

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                handleEvent(xpp, eventType);
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // On malformed XML or a read error, whatever was parsed so far is returned, never an
            // exception.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return characteristics;
    }

    // Builds the characteristic tree from start and end tags.
    private void handleEvent(XmlPullParser xpp, int eventType) {
        switch (eventType) {
            case XmlPullParser.START_TAG: {
                // Tag names match case-insensitively. A characteristic with no open parent goes to
                // the top-level list; otherwise it is nested under the open one.
                if (xpp.getName().equalsIgnoreCase("characteristic")) {
                    String type = xpp.getAttributeValue(null, "type");
                    Characteristic charac = new Characteristic(type);
                    characteristicStack.push(charac);
                    if (currentCharacteristic == null)
                        characteristics.add(charac);
                    else
                        currentCharacteristic.addCharacteristic(charac);

                    currentCharacteristic = charac;
                } else if (xpp.getName().equalsIgnoreCase("parm") || xpp.getName().equalsIgnoreCase("param")) {
                    Parameter param = new Parameter(xpp.getAttributeValue(null, "name"), xpp.getAttributeValue(null, "value"));
                    // Params outside any open characteristic are dropped.
                    if (currentCharacteristic != null)
                        currentCharacteristic.addParam(param);
                }
                break;
            }

            case XmlPullParser.END_TAG: {
                if (xpp.getName().equalsIgnoreCase("characteristic")) {
                    // Popping makes the enclosing characteristic current again, or none once the
                    // outermost one closes.
                    characteristicStack.pop();
                    if (characteristicStack.empty())
                        currentCharacteristic = null;
                    else
                        currentCharacteristic = characteristicStack.peek();
                }
                break;
            }
        }
    }

    /**
     * Finds the value of the first tag with the given name that gives one.
     *
     * @return the value, "" if no such tag gives one, or null if no such tag is found
     */
    static String findParamValue(InputStream is, String xmlNamespace, String findTagName) throws IOException, XmlPullParserException {
        String param_value = null;

        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName returns the raw name including any prefix.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, null);
        parser.nextTag();
        // The root tag name must equal xmlNamespace, or an XmlPullParserException is thrown. A
        // null NAMESPACE accepts any namespace.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, xmlNamespace);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals(findTagName)) {
                // Tags named findTagName are read in turn until one gives a value other than "".
                param_value = readParamValue(parser, findTagName);
                if (!"".equals(param_value))
                    break;
            }
        }
        return param_value;
    }

    // Parses the contents of an entry.
    private static String readParamValue(XmlPullParser parser, String parentTag) throws IOException, XmlPullParserException {
        String result = "";
        parser.require(XmlPullParser.START_TAG, NAMESPACE, parentTag);
        String tag = parser.getName();
        String relType = parser.getAttributeValue(null, "name");
        // A value is returned only when the tag's name attribute is "gsma.joyn.enabled"; otherwise
        // the result is "". nextTag moves to the end tag in either case so the check below can pass.
        if (tag.equals(parentTag) && relType.equals("gsma.joyn.enabled")) {
            result = parser.getAttributeValue(null, "value");
        }
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, NAMESPACE, parentTag);
        return result;
    }
}
