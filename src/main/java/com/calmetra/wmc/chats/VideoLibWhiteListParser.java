/*
 * Decides whether this device may use the video library by matching its model and SDK level
 * against an XML whitelist, read either from a file-store path or from a bundled asset. Parsing
 * turns allow tags into Device entries, attaches exclude tags to the latest entry, and takes a
 * version string from the video-lib-support tag. The first call to
 * isDeviceSupportedForVideoRecorder caches its answer in static fields shared by every instance
 * until invalidate resets them. getWhiteListVersion and isNewerWhiteListVersion let callers
 * compare a candidate list's version with the loaded one.
 */
package com.calmetra.wmc.chats;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is responsible for parsing the configuration file containing the devices that support
 * the Video Library features.
 * Note that for each device model, there may be specified an optional minimum and maximum SDK version,
 * as well as excluded platform versions.
 * The list can be read from a remote copy; otherwise the default copy bundled in the assets is used.
 */
public class VideoLibWhiteListParser
{
    private static String TAG = "VideoLibWhiteListParser";
    /**
     * Shared by all instances: once true, constructors skip parsing and the support check returns
     * sIsSupported without reading the list; only invalidate clears it.
     */
    private static boolean sIsInitialized = false;
    /**
     * Cached answer from the first support check, meaningful only while sIsInitialized is true.
     */
    private static boolean sIsSupported;

    private Context mContext;
    /**
     * Kept so a lazy reload reads the same source; null selects the bundled asset.
     */
    private FileStorePath mFilePath;
    private List<Device> mDevices;
    /**
     * Taken from the version attribute of the video-lib-support tag; stays null when no list was
     * parsed by this instance or the tag is absent.
     */
    private String mCurrentVersion;

    /**
     * One allow entry; a bound of -1 leaves that side of the SDK range unchecked.
     */
    private class Device
    {
        private String mModel;
        private int mMinSdkInt;
        private int mMaxSdkInt;
        private Set<String> mExcludedVersions;

        private Device(String model, int min, int max)
        {
            mModel = model;
            mMinSdkInt = min;
            mMaxSdkInt = max;
            mExcludedVersions = new HashSet<>();
        }

        public void addSdkExcludedVersion(String version){
            mExcludedVersions.add(version);
        }

        public String getModel(){
            return mModel;
        }

        public int getMaxSdkInt()
        {
            return mMaxSdkInt;
        }

        public int getMinSdkInt()
        {
            return mMinSdkInt;
        }

        /**
         * Compares the platform version with each exclusion, one integer component at a time. An x
         * component excludes any version whose earlier components matched, and a component missing
         * from the version counts as 0. Matching every exclusion component excludes the version
         * even if it has more components. Components other than x must be integers. E.g. 9.x
         * excludes 9.1, 8.1 excludes 8.1.2, and 8.0 excludes 8. Against 8.2, the exclusion 8.1
         * hits a mismatch and breaks to the next exclusion.
         */
        public boolean isVersionExcluded(String version){
            if (!mExcludedVersions.contains(version)){
                for (String excludedVersion : mExcludedVersions){
                    if (!excludedVersion.equals(version)) {
                        String[] excludedVersionSplit = excludedVersion.split(Pattern.quote("."));
                        String[] versionSplit = version.split(Pattern.quote("."));
                        for (int i = 0; i < excludedVersionSplit.length; i++) {
                            int versionPoint = 0;
                            if (versionSplit.length > i){
                                versionPoint = Integer.parseInt(versionSplit[i]);
                            }
                            if (excludedVersionSplit[i].equalsIgnoreCase("x")) {
                                return true;
                            }
                            int excludedVersionPoint = Integer.parseInt(excludedVersionSplit[i]);
                            if (versionPoint != excludedVersionPoint) {
                                break;
                            }
                            if (i == excludedVersionSplit.length-1)
                                return true;
                        }
                    } else
                        return true;
                }
            } else {
                return true;
            }
            return false;
        }
    }

    public VideoLibWhiteListParser(Context context)
    {
        this.mContext = context;
        // Parses only when no decision is cached; otherwise mDevices stays null and is built
        // lazily on the first support check.
        if (!sIsInitialized) {
            mDevices = new ArrayList<>();
            readXmlConfig(null);
        }
    }

    public VideoLibWhiteListParser(Context context, FileStorePath filePath)
    {
        this.mContext = context;
        this.mFilePath = filePath;
        if (!sIsInitialized) {
            mDevices = new ArrayList<>();
            readXmlConfig(filePath);
        }
    }

    /**
     * Clears the static cache so the next support check re-reads the list; the null mDevices
     * forces that reload on this instance.
     */
    public void invalidate(){
        sIsInitialized = false;
        sIsSupported = false;
        mCurrentVersion = null;
        mDevices = null;
    }

    private void readXmlConfig(FileStorePath filePath)
    {
        // Starts empty so a reload never keeps entries from an earlier read.
        mDevices.clear();

        try
        {
            InputStream inputStream;
            if (filePath != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "reading remote videolib whitelist");
                inputStream = new FileStoreInputStream(filePath);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "reading default videolib whitelist");
                inputStream = mContext.getAssets().open("video_lib_supported_devices.xml");
            }

            // readXml catches its own errors, so the stream is closed after it returns; an
            // IOException from opening the file or asset is only logged and leaves the list empty.
            readXml(inputStream);
            inputStream.close();
        }
        catch (IOException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private void readXml(InputStream is)
    {
        // create a XmlPullParserFactory
        try
        {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(is, "UTF-8");

            // Parse the XML
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                parseTagSettingsItem(parser, eventType);

                // Jump to next event
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
            // A malformed document discards the entries read so far, and the support check treats
            // that empty list as allowing every device; an I/O error below keeps the partial list.
            mDevices.clear();
        }
        catch (IOException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
        }
    }

    private void parseTagSettingsItem(XmlPullParser parser, int eventType)
    {
        switch (eventType)
        {
            // Found a start element in XML
            case XmlPullParser.START_TAG:
                if (parser.getName().equals("allow"))
                {
                    String model = parser.getAttributeValue(null, "deviceModel");
                    // allow tags without a deviceModel attribute add no entry.
                    if(model != null){
                        // -1 means no bound; parseInt throws NumberFormatException on a missing or
                        // non-numeric attribute, so that bound stays -1.
                        int minSdk = -1;
                        int maxSdk = -1;

                        // Min sdk version
                        try{
                            minSdk = Integer.parseInt(parser.getAttributeValue(null, "minSdkVersion"));
                        } catch (NumberFormatException ignore){}

                        // Max sdk version
                        try{
                            maxSdk = Integer.parseInt(parser.getAttributeValue(null, "maxSdkVersion"));
                        } catch (NumberFormatException ignore){}

                        mDevices.add(new Device(model, minSdk, maxSdk));
                    }
                } else if (parser.getName().equals("exclude")){
                    String excluded = parser.getAttributeValue(null, "platformVersion");

                    // An exclude applies to the most recent allow entry, so at least one allow tag
                    // must precede it in the document.
                    int index = mDevices.size() - 1;
                    Device device = mDevices.get(index);
                    device.addSdkExcludedVersion(excluded);
                } else if (parser.getName().equals("video-lib-support")){
                    mCurrentVersion = parser.getAttributeValue(null, "version");
                }
                break;
            case XmlPullParser.TEXT: parser.getText(); break;
            default: break;
        }
    }

    /**
     * Reads only up to the first video-lib-support tag and returns its version attribute, without
     * touching this parser's fields or closing the stream; returns null if no such tag is found or
     * parsing fails.
     */
    public String getWhiteListVersion(InputStream is){
        try
        {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("video-lib-support")){
                            return parser.getAttributeValue(null, "version");
                        }
                        break;
                    case XmlPullParser.TEXT: parser.getText(); break;
                    default: break;
                }

                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error parsing videolib whitelist xml: " + e.getMessage());
        }
        catch (IOException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error parsing videolib whitelist xml: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns true when otherVersion is newer than the loaded list's version, so mCurrentVersion
     * must have been set by a parsed video-lib-support tag before this is called.
     */
    public boolean isNewerWhiteListVersion(String otherVersion)
    {
        boolean result = false;
        String[] currValues = mCurrentVersion.split("\\.");
        String[] otherValues = otherVersion.split("\\.");

        int i = 0;
        while (i < currValues.length && i < otherValues.length) {
            if (currValues[i].equals(otherValues[i])) {
                i++;
            } else {
                break;
            }
        }

        // Stopped on a differing component, which is compared numerically: current 1.2 against
        // other 1.10 gives 2 < 10, so the result is true.
        if (i < currValues.length && i < otherValues.length) {
            // compare
            Integer currInteger = Integer.valueOf(currValues[i]);
            Integer otherInteger = Integer.valueOf(otherValues[i]);
            int diff = currInteger.compareTo(otherInteger);
            if (diff < 0) {
                // this version is anterior to other version
                result = true;
            } else {
                result = false;
            }
        } else {
            // compare length
            int diff = currValues.length - otherValues.length;
            // All shared components are equal, so the longer version counts as newer: 1.2 against
            // 1.2.1 gives true, and equal versions give false.
            if (diff < 0) {
                // this version is anterior to other version
                result = true;
            } else {
                result = false;
            }
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "isNewerWhiteListVersion - current version: " + mCurrentVersion +
                                                                      ", other version: " + otherVersion + ", result: " + result);
        return result;
    }

    /**
     * Computes the answer once per process and caches it statically; later calls, from any
     * instance, return the cached value and ignore their arguments.
     */
    public boolean isDeviceSupportedForVideoRecorder(String deviceModel, String deviceSdkVersion, int deviceSdkInt)
    {
        boolean isSupported = true;
        if(sIsInitialized){
            isSupported = sIsSupported;
        } else {
            // mDevices is null after invalidate, or when this instance was created while a
            // decision was cached, so the list is parsed now.
            if (mDevices == null) {
                mDevices = new ArrayList<>();
                readXmlConfig(mFilePath);
            }
            sIsInitialized = true;
            if (!mDevices.isEmpty()) {
                // Entries are tried in document order. A model match that fails its version check
                // does not end the scan, so a later * entry can still allow the device.
                for (Device device : mDevices) {
                    if (device.getModel().equalsIgnoreCase(deviceModel)) {
                        if (isVersionSupported(device, deviceSdkVersion, deviceSdkInt)) {
                            sIsSupported = true;
                            return isSupported;
                        }
                    } else if (device.getModel().equals("*")) {
                        if (isVersionSupported(device, deviceSdkVersion, deviceSdkInt)) {
                            sIsSupported = true;
                            return isSupported;
                        }
                    }
                }
                isSupported = false;
                sIsSupported = false;
            } else {
                // An empty list, including one emptied by a read or parse failure, allows every
                // device.
                sIsSupported = true;
            }
        }
        return isSupported;
    }

    /**
     * Rejects the device when its SDK int is below a set minimum or above a set maximum, or when
     * its platform version is excluded; e.g. min 21 and max -1 with SDK 19 gives false.
     */
    private boolean isVersionSupported(Device device, String currentVersion, int currentSdkInt){
        // Check if the current device meets the min and max sdk version and the version is not excluded
        return !((device.getMinSdkInt() != -1 && currentSdkInt < device.getMinSdkInt()) ||
                (device.getMaxSdkInt() != -1 && currentSdkInt > device.getMaxSdkInt()) ||
                (device.isVersionExcluded(currentVersion)));
    }
}
