/*
 * Reads three kinds of XML from an input stream with an XmlPullParser. readXmlModules sends each
 * parser event to parseTagModule, which builds a Modules object through static fields that persist
 * between calls: pending names from start tags wait for the next text event, and end tags commit
 * the module map, themes and whitelist into the Modules object. readXmlLogin uses per-instance
 * state instead, with a stack that turns nested characteristic elements into a tree.
 * readXmlConfiguration looks up a single attribute value in one pass and lets parse errors reach
 * its caller.
 */
package com.calmetra.wmc.utils;

import android.text.TextUtils;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.Modules;
import com.calmetra.wmc.settings.entities.CharacteristicEntry;
import com.calmetra.wmc.settings.entities.ParamEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Xml parser
 *
 */
public class XmlParser {

    private static final String TAG = "XmlParser";

    /** Last variables assigned */
    private static String lastArgumentName;
    /**
     * Each pending name is set by a start tag and consumed by the next TEXT event that sees it
     * non-empty, which then resets it to null so later text is not misattributed.
     */
    private static String lastSettingName;
    private static String lastSettingState;
    private static String lastThemeName;
    private static String lastNetworkWhiteList;

    /** Module information assigned */
    private static boolean hasDependencies;
    /**
     * Top-level module currently being built; arguments and settings from TEXT events are attached
     * to it, including those that follow its dependencies.
     */
    private static Module module;
    private static Modules applicationModules;
    /**
     * Dependency list for the current top-level module, replaced at every top-level Module start
     * tag and filled while hasDependencies is true.
     */
    private static ArrayList<Module> dependencies;
    /**
     * LinkedHashMap keeps modules in document order; each key maps to the dependency list gathered
     * for it.
     */
    private static Map<Module, List<Module>> modules = new LinkedHashMap<Module, List<Module>>();
    private static Map<String, String> themes = new LinkedHashMap<String, String>();
    
    /** Characteristics of the xml */
    private Stack<CharacteristicEntry> mCharacteristicStack;
    /**
     * Top of mCharacteristicStack, or null when the parser is outside every characteristic
     * element.
     */
    private CharacteristicEntry mCurCharacteristic;
    
    /**
     * Holds only root-level characteristics; nested ones are reached through their parents.
     */
    private ArrayList<CharacteristicEntry> mCharacteristics;

    // We don't use namespaces
    private static final String ns = null;

    /**
     * Returns the static applicationModules, which stays null if no Application tag has been seen.
     * On a parse or IO error the message is logged and whatever was built up to that point is
     * returned.
     */
    public static Modules readXmlModules(InputStream in) {
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();

            // The first event is START_DOCUMENT, which parseTagModule ignores because no case in
            // its switch matches it.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                parseTagModule(parser, eventType);
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
        }

        return applicationModules;
    }

    private static void parseTagModule(XmlPullParser parser, int eventType) {
        String moduleName;
        switch (eventType) {
            case XmlPullParser.START_TAG:
                // These attributes are read for every start tag, whatever its name. A missing
                // boolean attribute gives null, which Boolean.parseBoolean turns into false.
                moduleName = parser.getAttributeValue(null, "name");
                String moduleClass = parser.getAttributeValue(null, "class");
                boolean moduleDefaultState = Boolean.parseBoolean(parser.getAttributeValue(null,
                        "default_state"));
                boolean moduleAvailable = Boolean.parseBoolean(parser.getAttributeValue(null, "available"));
                if (parser.getName().equalsIgnoreCase("Application")) {
                    String version = parser.getAttributeValue(null, "version");
                    String theme = parser.getAttributeValue(null, "theme");
                    boolean debug = Boolean.parseBoolean(parser.getAttributeValue(null, "debug"));
                    applicationModules = new Modules(moduleName, version, theme, debug);
                } else if (parser.getName().equalsIgnoreCase("Module")) {
                    // Example: <Module name="A"><Dependencies><Module
                    // name="B"/></Dependencies></Module> makes A the current module and adds B to
                    // A's list. B's end tag is skipped because hasDependencies is still true, and
                    // A's end tag stores A mapped to [B].
                    if (!hasDependencies) {
                        module = new Module(moduleName, moduleClass, moduleDefaultState,
                                moduleAvailable);
                        dependencies = new ArrayList<Module>();
                    } else {
                        dependencies.add(new Module(moduleName, moduleClass, moduleDefaultState,
                                moduleAvailable));
                    }
                } else if (parser.getName().equalsIgnoreCase("Dependencies")) {
                    hasDependencies = true;
                } else if (parser.getName().equalsIgnoreCase("Argument")) {
                    lastArgumentName = moduleName;
                } else if (parser.getName().equalsIgnoreCase("Setting")) {
                    lastSettingName = moduleName;
                    // Kept as the raw attribute string; it is only passed to addSetting if the
                    // element text turns out to be "true".
                    lastSettingState = parser.getAttributeValue(null, "default_state");
                } else if (parser.getName().equalsIgnoreCase("Theme")) {
                    lastThemeName = moduleName;
                } else if (parser.getName().equalsIgnoreCase("NetworkWhiteList")) {
                    lastNetworkWhiteList = parser.getAttributeValue(null, "value");
                }
                break;
            case XmlPullParser.TEXT:
                // Only one pending name is consumed per text event, checked in the order argument,
                // setting, theme.
                if (!TextUtils.isEmpty(lastArgumentName)) {
                    module.addArgument(lastArgumentName, parser.getText());
                    lastArgumentName = null;
                } else if (!TextUtils.isEmpty(lastSettingName)) {
                    // The text acts as an enable flag, compared case-insensitively; with any other
                    // text the setting is dropped, but its pending name is still cleared.
                    if (parser.getText().equalsIgnoreCase("true")) {
                        module.addSetting(lastSettingName, lastSettingState);
                    }
                    lastSettingName = null;
                } else if (!TextUtils.isEmpty(lastThemeName)) {
                    themes.put(lastThemeName, parser.getText());
                    lastThemeName = null;
                }
                break;
            case XmlPullParser.END_TAG:
                if (parser.getName().equalsIgnoreCase("Module")) {
                    if (!hasDependencies) {
                        // Only top-level modules become map keys; dependency modules exist only
                        // inside their parent's list.
                        modules.put(module, dependencies);
                    }
                } else if (parser.getName().equalsIgnoreCase("Dependencies")) {
                    hasDependencies = false;
                } else if (parser.getName().equalsIgnoreCase("ApplicationModules")) {
                    // The Modules object receives the shared static map itself when
                    // ApplicationModules closes, so Application must already have been parsed by
                    // then.
                    applicationModules.setModules(modules);
                } else if (parser.getName().equalsIgnoreCase("Themes")) {
                    applicationModules.setThemes(themes);
                } else if (parser.getName().equalsIgnoreCase("NetworkWhiteList")) {
                    applicationModules.setNetworkWhiteList(lastNetworkWhiteList);
                }
                break;
        }
    }

    /**
     * Resets the stack, current entry and result list so each call starts fresh on the same
     * instance. Parse errors are printed, and the partially built list is returned.
     */
    public ArrayList<CharacteristicEntry> readXmlLogin(InputStream in) {

        mCurCharacteristic = null;
        mCharacteristicStack = new Stack<CharacteristicEntry>();
        mCharacteristics = new ArrayList<CharacteristicEntry>();

        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "UTF-8");

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                parseTagLogin(parser, eventType);
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mCharacteristics;
    }

    private void parseTagLogin(XmlPullParser parser, int eventType) {

        switch (eventType) {
        case XmlPullParser.START_TAG:

            // Example: <characteristic type="A"><characteristic type="B"/></characteristic> adds A
            // to the root list, adds B as a child of A, and pushes both onto the stack.
            if (parser.getName().equalsIgnoreCase("characteristic")) {
                String newType = parser.getAttributeValue(null, "type");
                CharacteristicEntry cur = new CharacteristicEntry(newType);
                mCharacteristicStack.push(cur);
                if (mCurCharacteristic == null) {
                    mCharacteristics.add(cur);
                } else {
                    mCurCharacteristic.addCharacteristic(cur);
                }
                mCurCharacteristic = cur;

            } else if (parser.getName().equalsIgnoreCase("parm")
                    || parser.getName().equalsIgnoreCase("param")) {

                // Both "parm" and "param" spellings are accepted. A param outside every
                // characteristic is built but discarded.
                ParamEntry param = new ParamEntry(parser.getAttributeValue(null, "name"),
                        parser.getAttributeValue(null, "value"));
                if (mCurCharacteristic != null) {
                    mCurCharacteristic.addParam(param);
                }
            }
            break;

        case XmlPullParser.END_TAG:
            if (parser.getName().equalsIgnoreCase("characteristic")) {
                // Popping the closed element and peeking restores its parent as the current entry;
                // an empty stack means the parser is back at root level.
                mCharacteristicStack.pop();
                if (mCharacteristicStack.empty()) {
                    mCurCharacteristic = null;
                } else {
                    mCurCharacteristic = mCharacteristicStack.peek();
                }
            }
            break;

        }
    }

    /**
     * The root element must be named tag, or require throws. Returns the value from the first
     * element named xmlParameter that gives one, "" if none does, or null if there is none. Parse
     * errors propagate to the caller.
     */
    public static String readXmlConfiguration(InputStream in, String tag, String xmlParameter)
            throws XmlPullParserException, IOException {
        String value = null;
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is off, so getName returns the tag name exactly as written, and the
        // null ns in require matches any namespace.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // Skips the prolog and whitespace to reach the root start tag; require then throws if the
        // root is not named tag.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, tag);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(xmlParameter)) {
                // When readboolean returns "" (an element whose name attribute differs), the scan
                // continues to later elements with the same tag.
                value = readboolean(parser, xmlParameter);
                if (!"".equals(value)) {
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Returns the value attribute only if name is "gsma.joyn.enabled", else "". Either way the
     * element must hold only whitespace, as the parser moves on to its end tag.
     */
    private static String readboolean(XmlPullParser parser, String listName) throws IOException,
            XmlPullParserException {
        String value = "";
        parser.require(XmlPullParser.START_TAG, ns, listName);
        String tag = parser.getName();
        String nameTag = parser.getAttributeValue(null, "name");
        if (tag.equals(listName) && nameTag.equals("gsma.joyn.enabled")) {
            // If the matching element has no value attribute, this is null; readXmlConfiguration
            // then stops there, because "".equals(null) is false, and returns null.
            value = parser.getAttributeValue(null, "value");
        }
        // goto the next tag and finish
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, listName);
        return value;
    }

}
