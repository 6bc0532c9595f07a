/*
 * Builds device lists from an XML resource and checks whether the running phone is on them. A list
 * counts as a match when any one of its entries matches. Each entry is a Value holding model,
 * firmware and minimum SDK parameters. Parsing runs from getCallPlusWhiteList through parseDevices
 * to parseDevice, and matching runs from isDevicePresentInList through matchDevice to the text and
 * integer matchers. Model is compared with Build.MODEL, firmware with Build.DISPLAY and the
 * minimum SDK with Build.VERSION.SDK_INT, and since the class holds no state its static methods
 * can be called in any order.
 */
package com.ixvoza.callplus.utils.devices;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.common_library.clientsettings.entities.Value;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DevicesConfigurationParser {

    private static final String LOGTAG = DevicesConfigurationParser.class.getName();

    private static final String MODEL_TAG = "model";
    private static final String FIRMWARE_TAG = "firmware";
    private static final String MIN_SDK_TAG = "minSdkVersion";

    private static final String WHITELISTED_DEVICES_TAG = "whitelisted-devices";
    private static final String DEVICE_TAG = "device";

    /**
     * Returns false when the resource cannot be parsed or has no whitelisted-devices block,
     * because the resulting null list reaches isDevicePresentInList.
     */
    public static boolean checkCallPlusWhiteList(Context context, int whiteListResId) {
        Logger.d(LOGTAG, "-> checkCallPlusWhiteList:");
        List<Value> defaultPhoneAppWhiteList = getCallPlusWhiteList(context, whiteListResId);
        return isDevicePresentInList(defaultPhoneAppWhiteList);
    }

    public static boolean isDevicePresentInList(List<Value> list) {
        Logger.d(LOGTAG, "-> isDevicePresentInList");
        // A null or empty list yields false, and entries with null or no parameters are skipped,
        // so an entry whose device tag carried only unrecognized attributes can never match.
        if (list != null && list.size() > 0) {
            Iterator<Value> iterator = list.iterator();
            while (iterator.hasNext()) {
                Value listedDevice = iterator.next();
                if ((listedDevice.getParameters() != null) && (listedDevice.getParameters().size() > 0)) {
                    if (matchDevice(listedDevice.getParameters())) {
                        // if something matched we found our device!
                        return true;
                    }
                }
            }
        }
        // nothing was found
        return false;
    }

    /**
     * Get the whitelist from the given XML resource
     *
     * @return List of Value of devices to be whitelisted, determined in the XML resource
     */
    public static List<Value> getCallPlusWhiteList(Context context, int whiteListResId) {
        List<Value> devicesWhiteList = null;
        try {
            Resources res = context.getResources();
            // Any failure while opening or parsing is caught below as a Throwable and logged,
            // leaving the result null; the finally block closes the parser even when parsing
            // throws.
            XmlResourceParser parser = res.getXml(whiteListResId);
            try {
                devicesWhiteList = parseDevices(parser);
            } finally {
                parser.close();
            }
        } catch (Throwable throwable) {
            Logger.d(LOGTAG, "parseDevices: ", throwable);
        }
        return devicesWhiteList;
    }

    public static List<Value> parseDevices(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stays null unless a whitelisted-devices start tag is found; each such tag starts a fresh
        // list, so with several blocks only the last one is returned.
        List<Value> devices = null;
        // until parser is finished
        while ((parser.next()) != XmlPullParser.END_DOCUMENT) {
            // for the start of WHITELISTED_DEVICES_TAG
            if ((parser.getEventType() == XmlPullParser.START_TAG) && WHITELISTED_DEVICES_TAG.equalsIgnoreCase(parser.getName())) {
                // new list for the devices
                devices = new LinkedList<Value>();
                // Steps past the opening tag; the inner loop then runs until the next event named
                // whitelisted-devices, which is its end tag. Events without a name, such as text,
                // report a null name, which equalsIgnoreCase treats as unequal.
                parser.next();
                // inside the WHITELISTED_DEVICES_TAG
                while (!WHITELISTED_DEVICES_TAG.equalsIgnoreCase(parser.getName())) {
                    // on start of DEVICE_TAG
                    if ((parser.getEventType() == XmlPullParser.START_TAG) && DEVICE_TAG.equalsIgnoreCase(parser.getName())) {
                        // A device that throws while parsing is dropped without logging, and the
                        // loop goes on with the next event.
                        try {
                            Value device = parseDevice(parser);
                            if (device != null) {
                                devices.add(device);
                            }

                        } catch (Throwable th) {
                            // skip devices that fail to parse
                        }
                    }
                    parser.next();
                }
            }
        }
        return devices;
    }

    // parser is at the start of "device" tag; its attributes are read as parameters
    public static Value parseDevice(XmlPullParser parser) throws XmlPullParserException, IOException {
        Value device = null;
        if ((parser.getEventType() == XmlPullParser.START_TAG) && DEVICE_TAG.equalsIgnoreCase(parser.getName())) {
            String deviceTag = parser.getName();
            // A device tag with no attributes yields null and is not added. Attribute names are
            // compared case-sensitively here, while tag names are matched ignoring case, and
            // unrecognized attributes are dropped.
            if (parser.getAttributeCount() > 0) {
                List<Pair<String, String>> parameters = new LinkedList<Pair<String, String>>();
                for (int i_parameters = 0; i_parameters < parser.getAttributeCount(); i_parameters++) {
                    String valueString = parser.getAttributeValue(i_parameters);

                    if (parser.getAttributeName(i_parameters).equals(MODEL_TAG)) {
                        Pair<String, String> parameter = new Pair<String, String>(MODEL_TAG, valueString);
                        parameters.add(parameter);
                        Logger.d(LOGTAG, "model:" + valueString);
                    }
                    if (parser.getAttributeName(i_parameters).equals(FIRMWARE_TAG)) {
                        Pair<String, String> parameter = new Pair<String, String>(FIRMWARE_TAG, valueString);
                        parameters.add(parameter);
                        Logger.d(LOGTAG, "firmware:" + valueString);
                    }
                    if (parser.getAttributeName(i_parameters).equals(MIN_SDK_TAG)) {
                        Pair<String, String> parameter = new Pair<String, String>(MIN_SDK_TAG, valueString);
                        parameters.add(parameter);
                        Logger.d(LOGTAG, "minSdk:" + valueString);
                    }
                }
                // The Value is named after the tag as written in the XML and keeps the recognized
                // parameters in attribute order.
                device = new Value(deviceTag, parameters);
            }
        }
        return device;
    }

    public static boolean matchDevice(List<Pair<String, String>> deviceParameters) {
        boolean ifDeviceMatches = false;
        if (deviceParameters.size() > 0) {
            // Check if the device matches our parameters

            boolean modelMatch = false;
            boolean firmwareMatch = false;
            boolean minSdkMatch = false;
            // Each flag starts false and is set only by its own tag, so an entry missing model,
            // firmware or minSdkVersion never matches; if a tag repeats, its last occurrence
            // decides.
            for (Pair<String, String> tagValue : deviceParameters) {
                String tag = tagValue.first;
                String value = tagValue.second;

                if (MODEL_TAG.equals(tag)) {
                    // parse model
                    modelMatch = matchTextParameter(Build.MODEL, tag, value);
                    Logger.d(LOGTAG, "Tag: " + tag + " value: " + value + " my value: " + Build.MODEL + " match? " + modelMatch);
                } else if (FIRMWARE_TAG.equals(tag)) {
                    //parse firmware
                    firmwareMatch = matchTextParameter(Build.DISPLAY, tag, value);
                    Logger.d(LOGTAG, "Tag: " + tag + " value: " + value + " my value: " + Build.DISPLAY + " match? " + firmwareMatch);
                } else if (MIN_SDK_TAG.equals(tag)) {
                    // parse sdk
                    minSdkMatch = matchIntParameter(Build.VERSION.SDK_INT, tag, value);
                    Logger.d(LOGTAG, "Tag: " + tag + " value: " + value + " my value: " + Build.VERSION.SDK_INT + " match? " + minSdkMatch);
                } else {
                    // unknown
                    Logger.d(LOGTAG, "Unknow tag: " + tag);
                }
            }
            // Example: model "AB-1*", firmware "*" and minSdkVersion "23" match a device whose
            // Build.MODEL is "AB-100" at SDK 30, since the prefix "AB-1" is equal, any non-empty
            // firmware passes, and 30 >= 23.
            if (modelMatch && firmwareMatch && minSdkMatch) {
                // All parameters fit our phone!
                ifDeviceMatches = true;
            }
        }
        return ifDeviceMatches;
    }

    public static boolean matchTextParameter(String myParameter, String tag, String value) {
        // An empty pattern or an empty device value never matches, even when the pattern is "*".
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(myParameter)) {
            return false;
        }
        // A lone "*" matches any non-empty value; otherwise an exact match is tried before the
        // wildcard comparison.
        boolean valueFound = "*".equals(value) || myParameter.equals(value);
        if (!valueFound) {
            // let's check equal substrings
            valueFound = matchSubstrings(myParameter, value);
        }

        return valueFound;
    }

    /**
     * Compares both strings around the '*' wildcard in value: with a leading '*' the part after it
     * is compared with the end of myParameter, otherwise the part before it with the start.
     *
     * @param myParameter the device's own value
     * @param value       the value containing the wildcard
     * @return true if the compared parts are equal
     */
    public static boolean matchSubstrings(String myParameter, String value) {
        boolean valueFound = false;
        // Only the first '*' counts, and a value with no '*' gives index -1 and so false. Text
        // after a non-leading '*' is ignored, so "AB*Z" matches "ABC".
        int index = value.indexOf('*');
        if (index > 0) {
            String tagSubstring = value.substring(0, index);
            // Math.min guards a device value shorter than the prefix; the shortened value then
            // differs in length from the prefix and the comparison fails instead of throwing.
            String myParameterSubstring = myParameter.substring(0, Math.min(index, myParameter.length()));
            Logger.d(LOGTAG, "Check substring: ." + tagSubstring + ". and ." + myParameterSubstring + ".");
            valueFound = tagSubstring.equals(myParameterSubstring);
        } else {
            if (index == 0) {
                String tagSubstring = value.substring(1);
                // A leading '*' turns the rest into a suffix: "*X2" against "QX2" compares "X2"
                // with the last two characters "X2". Math.max keeps the start index non-negative
                // when the suffix is longer than the device value, which then cannot equal it.
                String myParameterSubstring = myParameter.substring(Math.max(0, myParameter.length() - tagSubstring.length()));
                Logger.d(LOGTAG, "Check substring: ." + tagSubstring + ". and ." + myParameterSubstring + ".");
                valueFound = tagSubstring.equals(myParameterSubstring);
            }
        }

        return valueFound;
    }

    public static boolean matchIntParameter(int myParameter, String tag, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // The value is a minimum, so SDK 30 passes "23" and fails "31". A non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which propagates up through matchDevice,
        // isDevicePresentInList and checkCallPlusWhiteList.
        return "*".equals(value) || myParameter >= Integer.parseInt(value);
    }
}
