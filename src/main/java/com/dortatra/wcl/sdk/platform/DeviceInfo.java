/*
 * Reads per-device quirk settings from an XML configuration file and caches them in static fields:
 * audio levels and flags, media codec flags, camera descriptions, OMX encoder and decoder
 * component lists, and telephony entries. Each public getter returns its cached value and, when
 * that value is null, calls loadConfig, which parses the whole file once. loadConfig hands each
 * known top-level section to its own parser, and those parsers write into the shared caches.
 * Camera information falls back to probing the hardware when the configuration has no usable entry
 * for this device and Android release. clear() and resetCameraInfo() drop cached values so the
 * next getter call reloads them.
 */
package com.dortatra.wcl.sdk.platform;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Device configuration.
 */
public class DeviceInfo {

    /**
     * Configuration files must declare exactly this major version; a mismatch only produces a
     * warning in loadConfig.
     */
    public static final int MAJOR_VERSION = 1;
    /**
     * Configuration files should declare at least this minor version; a lower or missing value
     * only produces a warning.
     */
    public static final int MINOR_VERSION = 12;
    /**
     * Key matched against the "device" attributes in the configuration: manufacturer and model
     * with spaces turned into dashes, lowercased with the root locale and joined by a dash, e.g.
     * "Big Maker" and "Tab 7" give "big-maker-tab-7".
     */
    public static final String DEVICE_NAME = android.os.Build.MANUFACTURER.replace(' ', '-').toLowerCase(Locale.ROOT) + "-" + android.os.Build.MODEL.replace(' ', '-').toLowerCase(Locale.ROOT);
    private static final String TAG = "COMLib.DeviceInfo";

    /**
     * Filled by parseAudioQuirks from the attributes of matching entries; any attribute the file
     * leaves out keeps its zero or false default.
     */
    public static class AudioQuirks {
        public int maxInnerPhoneLevel = 0;
        public int maxSpeakerPhoneLevel = 0;
        public int maxMicLevel = 0;
        public boolean lowLatency = false;
        public boolean useAudioTrack = false;
        public boolean useAudioRecord = false;
    }

    /**
     * Filled by parseMediaCodecQuirks; the flag stays false unless a matching entry sets it.
     */
    public static class MediaCodecQuirks {
        public boolean useStrideSliceh = false;
    }

    /**
     * Replaced with a fresh object each time a mediacodec-quirks section is parsed, and reset to
     * null by clear().
     */
    private static MediaCodecQuirks sCachedMediaCodecQuirks = null;

    /**
     * Parses the whole configuration file on every call, so every section present overwrites its
     * cache, not only the one the caller asked for. A parse or number-format failure is logged and
     * ends the parse early, which leaves caches filled by earlier sections in place and later ones
     * untouched.
     */
    private void loadConfig(String device) {

        ReportManagerAPI.debug(TAG, "loadConfig: device=" + device);
        FileStoreInputStream is = null;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            is = new FileStoreInputStream(COMLibApp.getCoreConfig().getDeviceInfoFilePath());
            // A pull parser walks the document one event at a time, and each section parser below
            // advances this same parser, so they must share its position.
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        // The version attributes are only checked and logged; a wrong version does
                        // not stop parsing. A non-numeric value makes Integer.parseInt throw,
                        // which aborts the whole load through the catch below.
                        if (name.equals("device-info")) {
                            String major = parser.getAttributeValue(null, "major");
                            String minor = parser.getAttributeValue(null, "minor");

                            // Passes only when the attribute is present and equals MAJOR_VERSION
                            // exactly, e.g. "1".
                            if (major == null || Integer.parseInt(major) != MAJOR_VERSION) {
                                ReportManagerAPI.warn(TAG,  "major version missmatch, required-major=" + MAJOR_VERSION + ", cfg-major=" + major);
                            }
                            // A newer minor version is accepted; only one below MINOR_VERSION
                            // (e.g. "11") or a missing one triggers the warning.
                            if (minor == null || Integer.parseInt(minor) < MINOR_VERSION) {
                                ReportManagerAPI.warn(TAG,  "minor version is less then required, required-minor=" + MINOR_VERSION + ", cfg-minor=" + minor);
                            }

                            ReportManagerAPI.info(TAG, "loadConfig: major=" + major + " minor="+minor);
                        }
                        else if (name.equals("audio-quirks"))
                            parseAudioQuirks(device, parser);
                        else if (name.equals("camera-quirks"))
                            parseCameraQuirks(device, parser);
                        else if (name.equals("omx"))
                            parseOMXWhitelist(device, parser);
                        else if (name.equals("telephony"))
                            parseTelephonyInfo(device, parser);
                        else if(name.equals("mediacodec-quirks")) {
                            parseMediaCodecQuirks(device, parser);
                        }
                        else
                            ignoreTag(name, parser);
                        // Each section parser returns while the parser sits on that section's end
                        // tag, and ignoreTag stops on the matching end tag, so the next() below
                        // resumes right after the handled element.
                        break;
                }

                eventType = parser.next();
            }

            // Closed here on success; the catch block closes the stream when parsing fails.
            is.close();
        }
        catch (Exception e) {
            // The exception is only logged. Callers see whatever the caches hold afterwards, which
            // may be null.
            ReportManagerAPI.error(TAG,  "failed to parse device info", e);
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns the cached codec quirks, or loads the configuration when none are cached. If the
     * file has no mediacodec-quirks section, a fresh default object is returned without being
     * cached, so each later call re-parses the file.
     */
    public synchronized final MediaCodecQuirks getMediaCodecQuirks() {

        final String device = DEVICE_NAME;
        ReportManagerAPI.trace(TAG, "getMediaCodecQuirks: device=" +DEVICE_NAME);
        MediaCodecQuirks ret;

        if (null != sCachedMediaCodecQuirks) {
            ret = sCachedMediaCodecQuirks;
        } else {
            loadConfig(device);
            if (null == sCachedMediaCodecQuirks) {
                ret = new MediaCodecQuirks();
            } else {
                ret = sCachedMediaCodecQuirks;
            }
        }
        return ret;
    }
    /**
     * Fills sCachedMediaCodecQuirks from the entry elements of the mediacodec-quirks section,
     * applying only entries whose device attribute equals the given device. The attributes of the
     * most recent entry are kept and applied at every end tag while its device matches, so a later
     * matching entry overrides an earlier one.
     */
    private static void parseMediaCodecQuirks(String device, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        ReportManagerAPI.trace(TAG, "parseMediaCodecQuirks: device=" + device);

        // The cache is replaced before reading, so a section with no matching entry still leaves a
        // default, all-false object cached.
        sCachedMediaCodecQuirks = new MediaCodecQuirks();
        String key = null;
        String useStrideSliceh = null;

        // Starts on the section's own start tag, which is not "entry" and so is skipped.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("entry")) {
                        key = parser.getAttributeValue(null, "device");
                        useStrideSliceh = parser.getAttributeValue(null, "use-stride-sliceh");
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Stops on the section's closing tag and leaves the parser there for
                    // loadConfig's loop to advance.
                    if ("mediacodec-quirks".equals(parser.getName())) {
                        return;
                    }
                    // Runs for the entry's own end tag, because a self-closing entry still reports
                    // START_TAG then END_TAG. It also repeats for later end tags until the next
                    // entry replaces key.
                    if (key != null && key.equals(device)) {
                        if (useStrideSliceh != null) {
                            ReportManagerAPI.debug(TAG, "parseMediaCodecQuirks: use-stride-sliceh=" + useStrideSliceh);
                            sCachedMediaCodecQuirks.useStrideSliceh = Boolean.parseBoolean(useStrideSliceh);
                        }
                    }
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Skips an unhandled section by advancing to the first end tag with the same name. It stops on
     * that tag so the caller's next() moves past it.
     */
    private void ignoreTag(String tag, XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.END_TAG && tag.equals(parser.getName()))
            {
                break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Description of one camera, built either from the configuration by parseCameraQuirks or from
     * the hardware by enumerateCameras.
     */
    public static class CameraInfo {
        /**
         * -1 means unset; parseCameraQuirks drops configured cameras that still hold this value.
         */
        public int facing = -1;
        public int rotation = 0;
        public boolean horizontalFlip = false;
        /**
         * Hardware enumeration sets this to false for any camera that is not front-facing.
         */
        public boolean positiveRotation = true;
        public List<CameraInfoSize> sizes = new ArrayList<CameraInfoSize>();
        public List<Integer> frameRates = new ArrayList<Integer>();
        public List<Integer> formats = new ArrayList<Integer>();

        @Override
        public String toString() {
            return
                "(facing=" + facing +
                ", rotation=" + rotation +
                ", horizontal-flip=" + horizontalFlip +
                ", positive-rotation=" + positiveRotation +
                ", sizes=" + sizes +
                ", frameRates=" + frameRates +
                ")";
        }
    }

    /**
     * Width and height of one supported size. The no-argument form starts at 0x0, and
     * parseCameraQuirks drops a size if either dimension is still zero.
     */
    private static class CameraInfoSize {
        CameraInfoSize() {
            width = 0;
            height = 0;
        }

        CameraInfoSize(Camera.Size sz) {
            width = sz.width;
            height = sz.height;
        }

        @Override
        public String toString() {
            return
                    "(width=" + width +
                    ", height=" + height +
                    ")";
        }

        public int width;
        public int height;
    }

    /**
     * Null means "not loaded"; getCameraInfo then parses the configuration and, failing that,
     * enumerates the cameras.
     */
    private static List<CameraInfo> sCachedCameraInfo = null;
    private static AudioQuirks sCachedAudioQuirks = null;
    /**
     * These start as empty lists rather than null, so the OMX getters skip loading until clear()
     * sets them to null.
     */
    private static List<String> sCachedOMXDecList = new ArrayList<String>();
    private static List<String> sCachedOMXEncList = new ArrayList<String>();
    /**
     * Map from element path to matching entries. getTelephonyInfo hands it to the caller and nulls
     * it after every load.
     */
    private static HashMap<String, ArrayList<DeviceConfigEntry>> sTelephonyInfo = null;

    /**
     * Drops the camera cache and rebuilds it at once, either from the configuration or by opening
     * each camera, so it needs the camera permission to produce anything.
     */
    public synchronized final void resetCameraInfo() {

        sCachedCameraInfo = null;
        getCameraInfo();
    }

    /**
     * Nulls every cache, so each getter reloads the configuration on its next call.
     */
    public synchronized final void clear() {

        final String device = DEVICE_NAME;
        ReportManagerAPI.debug(TAG, "reset: device=" + device);
        sCachedAudioQuirks = null;
        sCachedCameraInfo = null;
        // After this, the OMX getters return null unless a reload finds an omx section with
        // encoder and decoder elements.
        sCachedOMXDecList = null;
        sCachedOMXEncList = null;
        sCachedMediaCodecQuirks = null;
        sTelephonyInfo = null;
    }

    /**
     * Returns the configured cameras for this device when the configuration has them, and
     * otherwise the cameras found by hardware enumeration. Without the camera permission it
     * returns a new empty list and drops the cache, so nothing stale is served.
     */
    public synchronized final List<CameraInfo> getCameraInfo() {

        List<CameraInfo> ret;
        final String device = DEVICE_NAME;

        // Checked before the cache, so losing the permission at runtime also hides previously
        // cached results.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.CAMERA)) {
            ReportManagerAPI.error(TAG, "getCameraInfo: no camera permission");
            sCachedCameraInfo = null;
            ret = new ArrayList<>(); // empty list;
        } else if (sCachedCameraInfo != null) {
            ret = sCachedCameraInfo;
        }
        else {
            // parseCameraQuirks sets sCachedCameraInfo only when it finds a non-empty list for
            // this device and Android release; otherwise the field stays null and enumeration
            // runs.
            loadConfig(device);
            // enumerateCameras caches its own result, but only when every camera could be queried.
            if (sCachedCameraInfo == null)
                ret = enumerateCameras(device);
            else
                ret =  sCachedCameraInfo;
        }

        return ret;
    }

    /**
     * Camera enumeration.
     */
	@SuppressWarnings("deprecation")
	private static ArrayList<CameraInfo> enumerateCameras(String device) {

        // Cameras that fail to open or report parameters are left out, so the list can be shorter
        // than nbCameras.
        ArrayList<CameraInfo> ret = new ArrayList<CameraInfo>();
        // Each camera index below is both queried and opened, so a camera held by another client
        // can throw here and be skipped.
        int nbCameras = Camera.getNumberOfCameras();
        boolean failure = false;

        ReportManagerAPI.info(TAG, "enumerateCameras: enumerating " + nbCameras + " camera(s) for device=" + device);
        for (int i = 0; i < nbCameras; ++i) {
            Camera camera = null;
            try {
                android.hardware.Camera.CameraInfo androidCamInfo = new android.hardware.Camera.CameraInfo();
                CameraInfo info = new CameraInfo();

                Camera.getCameraInfo(i, androidCamInfo);
                info.facing = androidCamInfo.facing;
                info.rotation = androidCamInfo.orientation;
                // Front cameras get horizontalFlip true and keep positiveRotation true; any other
                // facing keeps flip false and gets positiveRotation false.
                if (androidCamInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    info.horizontalFlip = true;
                } else {
                    info.positiveRotation = false;
                }

                // Opening is needed to read parameters; the finally block releases the camera
                // whatever happens, so it is never left held.
                camera = Camera.open(i);

                // Sizes
                Camera.Parameters params = camera.getParameters();
                // Android returns null here when video and preview share the same sizes, which is
                // why preview sizes are the fallback.
                List<Camera.Size> sizes = params.getSupportedVideoSizes();

                if (sizes == null) {
                    // Ok get the preview sizes then
                    sizes = params.getSupportedPreviewSizes();
                }

                for (android.hardware.Camera.Size sz : sizes) {
                    info.sizes.add(new CameraInfoSize(sz));
                }

                // These lists replace the empty ones from the constructor with whatever the
                // platform returns.
                info.frameRates = params.getSupportedPreviewFrameRates();
                info.formats = params.getSupportedPreviewFormats();

                ret.add(info);
                ReportManagerAPI.debug(TAG, "enumerateCameras(" + i + "): facing=" + info.facing + " flip=" + info.horizontalFlip + " positive-rot=" + info.positiveRotation + " frameRates=" + info.frameRates + " sizes=" + info.sizes + " formats=" + info.formats);
            }
            catch (Exception e)
            {
                // Failed to get camera info.
                ReportManagerAPI.error(TAG,  "enumerateCameras(" + i + "): failed to get camera info", e);
                // One failed camera keeps the whole result out of the cache, so the next
                // getCameraInfo call enumerates again.
                failure = true;
            }
            finally {
                if (camera != null) {
                    camera.release();
                }

            }

        }

        // Stores the list even when it is empty, e.g. on a device with no cameras, so later calls
        // return it without enumerating again.
        if (!failure) {
            sCachedCameraInfo = ret;
        }

        return ret;
    }

    /**
     * Builds CameraInfo lists from the camera-quirks section. The parser state is kept in local
     * cursors: infoList for the current cameras block, info for the current camera, sizes and size
     * for the current size entries, and text for the last text read. At the section's end it picks
     * the list for this Android release, else the "default" one, and stores it in
     * sCachedCameraInfo.
     */
    private static void parseCameraQuirks(String device, XmlPullParser parser) throws XmlPullParserException, IOException {

        ReportManagerAPI.trace(TAG, "parseCameraQuirks: device=" + device);
        // Keyed by the release attribute of each cameras block whose device matches; a later block
        // with the same release replaces an earlier one.
        Hashtable<String, List<CameraInfo>> settings = new Hashtable<String, List<CameraInfo>>();
        List<CameraInfo> infoList = null;
        CameraInfo info = null;
        List<CameraInfoSize> sizes = null;
        CameraInfoSize size = null;
        String text = null;

        // Nested elements are handled in order: a cameras block contains camera elements, each
        // with facing, rotation, flip, framerate and a sizes block of size elements with x and y.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {
                    String tag = parser.getName();

                    if (tag.equals("cameras"))
                    {
                        // Compared with the full device name, so blocks for other devices are
                        // parsed but never stored.
                        String dev = parser.getAttributeValue(null, "device");
                        // Blocks without a release attribute apply to any Android release that has
                        // no block of its own.
                        String androidReleaseVersion = parser.getAttributeValue(null, "release");
                        if (androidReleaseVersion == null) {
                            androidReleaseVersion = "default";
                        }

                        // A list is created even for other devices, so the camera end tags below
                        // always have a list to add to.
                        infoList = new ArrayList<CameraInfo>();

                        // device is never null here, so a block missing its device attribute
                        // simply does not match.
                        if (device.equals(dev))
                        {
                            settings.put(androidReleaseVersion, infoList);
                            ReportManagerAPI.trace(TAG, "parseCameraQuirks: device=\"" + dev + "\" setting-version=\"" + androidReleaseVersion + "\"");
                        }
                    }
                    else if (tag.equals("camera"))
                    {
                        info = new CameraInfo();

                        // Configured cameras always list the NV21 preview format
                        info.formats.add(ImageFormat.NV21);
                    }
                    else if (tag.equals("sizes"))
                    {
                        // Points at the current camera's own list, so sizes added below land
                        // directly in that camera.
                        sizes = info.sizes;
                    }
                    else if (tag.equals("size"))
                    {
                        // Starts at 0x0; the x and y end tags fill in the dimensions.
                        size = new CameraInfoSize();
                    }
                    else if (tag.equals("framerate"))
                    {
                        List<Integer> fr = info.frameRates;
                    }

                    break;
                }

                case XmlPullParser.TEXT:
                {
                    // Holds the most recent text event until the next end tag reads and clears it.
                    // Whitespace between tags also arrives here, but an element like x closes
                    // right after its own text.
                    text = parser.getText();
                    break;
                }

                case XmlPullParser.END_TAG:
                {
                    String tag = parser.getName();
                    if (tag.equals("camera-quirks"))
                    {
                        // An exact match on the running release wins, e.g. a block marked release
                        // "8.1.0" on such a device; otherwise the "default" block, if any, is
                        // used.
                        if (settings.containsKey(android.os.Build.VERSION.RELEASE)) {
                            sCachedCameraInfo = settings.get(android.os.Build.VERSION.RELEASE);
                        } else {
                            sCachedCameraInfo = settings.get("default");
                        }
                        // If it's empty consider it as none.
                        if (null != sCachedCameraInfo && 0 == sCachedCameraInfo.size()) {
                            // An empty list becomes null, so getCameraInfo falls back to probing
                            // the hardware.
                            sCachedCameraInfo = null;
                        }
                        return;
                    }
                    else if (tag.equals("cameras"))
                    {
                        // An empty block is only logged; nothing is stored differently for it.
                        if (infoList.size() == 0) {
                            ReportManagerAPI.warn(TAG, "parseCameraQuirks: camera info list is empty");
                        }
                        infoList = null;
                    }
                    else if (tag.equals("camera"))
                    {
                        // A camera is kept only when its facing is set and it has at least one
                        // size and one frame rate; e.g. a camera with sizes but no framerate
                        // element is dropped with a warning.
                        if (info.facing != -1 && info.sizes.size() != 0 && info.frameRates.size() != 0) {
                            infoList.add(info);
                        } else {
                            ReportManagerAPI.warn(TAG, "parseCameraQuirks: incomplete camera info " + info);
                        }

                        info = null;
                    }
                    else if (tag.equals("framerate"))
                    {
                        // Each framerate element adds one value; non-numeric text throws and
                        // aborts the whole load in loadConfig.
                        info.frameRates.add(Integer.parseInt(text));
                    }
                    else if (tag.equals("sizes"))
                    {
                        if (sizes.size() == 0) {
                            ReportManagerAPI.warn(TAG, "parseCameraQuirks: empty or invalid sizes tag");
                        }
                        sizes = null;
                    }
                    else if (tag.equals("size"))
                    {
                        // Both dimensions must be non-zero, so a size missing x or y is dropped.
                        if (size.width != 0 && size.height != 0) {
                            sizes.add(size);
                        } else {
                            ReportManagerAPI.warn(TAG, "parseCameraQuirks: empty or invalid size tag");
                        }
                        size = null;
                    }
                    else if (tag.equals("x"))
                    {
                        // Writes to the size opened by the enclosing size element.
                        size.width = Integer.parseInt(text);
                    }
                    else if (tag.equals("y"))
                    {
                        size.height = Integer.parseInt(text);
                    }
                    else if (tag.equals("facing"))
                    {
                        // Only "front" and "back" are recognised; any other text leaves facing at
                        // -1, which later drops the camera.
                        if (text.equals("front")) {
                            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        } else if (text.equals("back")) {
                            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                        }
                    }
                    else if (tag.equals("rotation"))
                    {
                        info.rotation = Integer.parseInt(text);
                    }
                    else if (tag.equals("horizontal-flip"))
                    {
                        info.horizontalFlip = Boolean.parseBoolean(text);
                    }
                    else if (tag.equals("positive-rotation"))
                    {
                        info.positiveRotation = Boolean.parseBoolean(text);
                    }

                    // Cleared after every end tag so text from one element cannot leak into the
                    // next.
                    text = null;
                    break;
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Returns the cached audio quirks, or loads the configuration when none are cached. It returns
     * null if the file has no audio-quirks section or fails before reaching it.
     */
    public synchronized final AudioQuirks getAudioQuirks() {

        final String device = DEVICE_NAME;
        ReportManagerAPI.trace(TAG, "getAudioQuirks: device=" +DEVICE_NAME);
        AudioQuirks ret;

        if (sCachedAudioQuirks != null) {
            ret = sCachedAudioQuirks;
        }
        else {
            // Returns whatever the parse left in the cache, with no default substituted here.
            loadConfig(device);
            ret = sCachedAudioQuirks;
        }
        return ret;
    }

    /**
     * Read audio quirks.
     */
    public static void parseAudioQuirks(String device, XmlPullParser parser) throws XmlPullParserException, IOException {

        // Works like parseMediaCodecQuirks: the attributes of the latest entry are kept and
        // applied at every end tag while its device attribute matches, and a later matching entry
        // overrides an earlier one.
        ReportManagerAPI.trace(TAG, "parseAudioQuirks: device=" +device);
        // Created before reading, so once the section is parsed the cache is non-null even if no
        // entry matches.
        sCachedAudioQuirks = new AudioQuirks();
        String key = null;
        String innerPhoneMaxLevelStr = null;
        String speakerPhoneMaxLevelStr = null;
        String micMaxLevelStr = null;
        String lowLatencyStr = null;
        String useAudioTrackStr = null;
        String useAudioRecordStr = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Attributes absent from this entry become null and leave the matching field
                    // unchanged.
                    if (parser.getName().equals("entry")) {
                        key = parser.getAttributeValue(null, "device");
                        innerPhoneMaxLevelStr = parser.getAttributeValue(null, "inner-phone-max-level");
                        speakerPhoneMaxLevelStr = parser.getAttributeValue(null, "speaker-phone-max-level");
                        micMaxLevelStr = parser.getAttributeValue(null, "mic-max-level");

                        lowLatencyStr = parser.getAttributeValue(null, "low-latency");
                        useAudioTrackStr = parser.getAttributeValue(null, "use-audio-track");
                        useAudioRecordStr = parser.getAttributeValue(null, "use-audio-record");
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Leaves the parser on the section's end tag for loadConfig to step past.
                    if ("audio-quirks".equals(parser.getName())) {
                        return;
                    }
                    // Level values go through Integer.parseInt, so a non-numeric level throws out
                    // of the whole load; boolean flags accept only "true", ignoring case.
                    if (key != null && key.equals(device)) {
                        ReportManagerAPI.debug(TAG, "getAudioQuirks: key=" + key);
                        if (innerPhoneMaxLevelStr != null) {
                            ReportManagerAPI.debug(TAG, "getAudioQuirks: inner-phone-max-level=" + innerPhoneMaxLevelStr);
                            sCachedAudioQuirks.maxInnerPhoneLevel = Integer.parseInt(innerPhoneMaxLevelStr);
                        }
                        if (speakerPhoneMaxLevelStr != null) {
                            ReportManagerAPI.debug(TAG, "getAudioQuirks: speaker-phone-max-level=" + speakerPhoneMaxLevelStr);
                            sCachedAudioQuirks.maxSpeakerPhoneLevel = Integer.parseInt(speakerPhoneMaxLevelStr);
                        }
                        if (micMaxLevelStr != null) {
                            ReportManagerAPI.debug(TAG, "getAudioQuirks: mic-max-level=" + micMaxLevelStr);
                            sCachedAudioQuirks.maxMicLevel = Integer.parseInt(micMaxLevelStr);
                        }
                        if (lowLatencyStr != null) {
                            ReportManagerAPI.debug(TAG, "getAudioQuirks: low-latency=" + lowLatencyStr);
                            sCachedAudioQuirks.lowLatency = Boolean.parseBoolean(lowLatencyStr);
                        }
                        if (useAudioTrackStr != null) {
                            ReportManagerAPI.debug(TAG, "getAudioQuirks: use-audio-track=" + useAudioTrackStr);
                            sCachedAudioQuirks.useAudioTrack = Boolean.parseBoolean(useAudioTrackStr);
                        }
                        if (useAudioRecordStr != null) {
                            ReportManagerAPI.debug(TAG, "getAudioQuirks: use-audio-record=" + useAudioRecordStr);
                            sCachedAudioQuirks.useAudioRecord = Boolean.parseBoolean(useAudioRecordStr);
                        }
                    }
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Returns the cached decoder whitelist. It loads the configuration only after clear() has
     * nulled the list, since the list otherwise starts empty.
     */
    public synchronized final List<String> getOMXDecoderWhiteList() {

        final String device = DEVICE_NAME;
        ReportManagerAPI.trace(TAG, "getOMXDecList: device=" + DEVICE_NAME);
        List<String> ret;

        if (sCachedOMXDecList != null) {
            ret = sCachedOMXDecList;
        }
        else {
            // Can return null when the reloaded file has no decoder element inside an omx section.
            loadConfig(device);
            ret = sCachedOMXDecList;
        }
        return ret;
    }

    /**
     * Same caching as the decoder list, for the encoder whitelist.
     */
    public synchronized final List<String> getOMXEncoderWhiteList() {

        final String device = DEVICE_NAME;
        ReportManagerAPI.trace(TAG, "getOMXEncList: device=" + DEVICE_NAME);
        List<String> ret;

        if (sCachedOMXEncList != null) {
            ret = sCachedOMXEncList;
        }
        else {
            // Can return null when the reloaded file has no encoder element inside an omx section.
            loadConfig(device);
            ret = sCachedOMXEncList;
        }
        return ret;
    }

    /**
     * Read OMX component whitelist.
     */
    private static void parseOMXWhitelist(String device, XmlPullParser parser) throws XmlPullParserException, IOException {

        // Collects the text of component elements into a working list. The end of an encoder or
        // decoder element assigns that list to the matching cache and starts a new one, e.g.
        // decoder with components A and B then encoder with C yields decoders [A, B] and encoders
        // [C]. The device argument is only logged, so every device gets the same whitelist.
        ReportManagerAPI.trace(TAG, "parseOMXWhitelist: device=" +device);

        // Components appearing after the last encoder or decoder end tag stay in this list and are
        // discarded when the section ends.
        List<String> list = new ArrayList<String>();
        String text = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                // The last text seen is what a component end tag reads.
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    String name = parser.getName();

                    // The logged lists are the caches, which may still hold older values if this
                    // section had no encoder or decoder element.
                    if (name.equals("omx")) {
                        ReportManagerAPI.info(TAG, "parseOMXWhitelist: " + "decoders=" + sCachedOMXDecList + " encoders=" + sCachedOMXEncList);
                        return;
                    } else if (name.equals("encoder")) {
                        // A second encoder element replaces the first one's list rather than
                        // extending it.
                        sCachedOMXEncList = list;
                        list  = new ArrayList<String>();
                    } else if (name.equals("decoder")) {
                        sCachedOMXDecList = list;
                        list  = new ArrayList<String>();
                    } else if (name.equals("component")) {
                        // Blank components are skipped with a warning instead of adding an empty
                        // name.
                        if (TextUtils.isEmpty(text)) {
                            ReportManagerAPI.warn(TAG, "parseOMXWhitelist: empty value provided");
                            break;
                        } else {
                            list.add(text);
                        }
                    }

                    // Reset so one component's text cannot be reused by the next end tag.
                    text = null;
                    break;

                default:
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Parses the configuration on every call and hands back the telephony map built by
     * parseTelephonyInfo, then drops the reference so the caller owns the map. It returns null
     * when the file has no telephony section. Each call also refreshes every other cache the file
     * sets.
     */
    public synchronized HashMap<String, ArrayList<DeviceConfigEntry>> getTelephonyInfo() {
        final String device = DEVICE_NAME;
        ReportManagerAPI.trace(TAG, "getTelephonyInfo: device=" + device);

        // Runs even if other caches are filled, because the telephony map is never kept between
        // calls.
        loadConfig(device);

        HashMap<String, ArrayList<DeviceConfigEntry>> ret = sTelephonyInfo;
        // Nulled so later calls cannot return this same map again.
        sTelephonyInfo = null;
        return ret;
    }

    /**
     * Maps each element path in the telephony section to the entries that apply to this device.
     * Each entry's device attribute is classified by DeviceConfigType.find; a higher-ordinal type
     * replaces collected matches of lower ordinal, and equal ordinals accumulate. Matches are
     * stored under the path of the first non-entry element that closes after them, for example
     * "/telephony/sim" for entries inside a sim element.
     */
    private static void parseTelephonyInfo(final String device, final XmlPullParser parser) throws XmlPullParserException, IOException {
        ReportManagerAPI.trace(TAG, "parseTelephonyInfo: device=" + DeviceConfigEntry.DeviceConfigType.FULL.toString());

        sTelephonyInfo = new HashMap<String, ArrayList<DeviceConfigEntry>>();

        // The first name pushed is "telephony" itself, since parsing starts on that start tag, so
        // every key begins with "/telephony".
        Stack<String> path = new Stack<String>();
        // Ordinal of the strongest match found so far for the current path; it is reset to NONE
        // each time a list is stored.
        DeviceConfigEntry.DeviceConfigType match = DeviceConfigEntry.DeviceConfigType.NONE;
        ArrayList<DeviceConfigEntry> matchList = new ArrayList<DeviceConfigEntry>();

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();

                    // Only non-entry elements build the path; entry elements contribute data.
                    if (!"entry".equals(name)) {
                        path.push(name);

                    } else {
                        String devAttr = parser.getAttributeValue(null, "device");
                        // Entries whose device attribute maps to NONE are ignored; the device
                        // argument is not used for this check.
                        DeviceConfigEntry.DeviceConfigType cur = DeviceConfigEntry.DeviceConfigType.find(devAttr);
                        if (cur != DeviceConfigEntry.DeviceConfigType.NONE) {
                            if (!matchList.isEmpty()) {
                                // A weaker entry than those already collected is skipped, e.g.
                                // when a match of higher ordinal has already been found for this
                                // path.
                                if (match.ordinal() > cur.ordinal()) {
                                    break;
                                }
                                else if (cur.ordinal() > match.ordinal()) {
                                    ReportManagerAPI.warn(TAG, cur + " match found, discard " + match + " matches");
                                    matchList.clear();
                                }
                            }
                            // Entries of equal ordinal reach this point and are appended alongside
                            // earlier ones.
                            match = cur;
                            DeviceConfigEntry entry = new DeviceConfigEntry(cur);
                            int count = parser.getAttributeCount();
                            // Copies every attribute except "device" into the entry as key-value
                            // pairs.
                            for(int idx = 0; idx < count; ++idx) {
                                String k = parser.getAttributeName(idx);
                                // The device attribute is only used for matching, so it is not
                                // stored in the entry.
                                if (!"device".equals(k)) {
                                    String v = parser.getAttributeValue(idx);
                                    entry.put(k, v);
                                }
                            }
                            matchList.add(entry);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();

                    // Returns without popping, so the parser stays on the section's end tag for
                    // loadConfig to advance.
                    if ("telephony".equals(name)) {
                        return;

                    } else if (!"entry".equals(name)) {
                        // An element with no collected matches just leaves the path.
                        if (matchList.isEmpty()) {
                            path.pop();
                            break;
                        }

                        // Builds the key before popping so the closing element's own name is
                        // included, e.g. path [telephony, sim] gives "/telephony/sim".
                        StringBuilder sb = new StringBuilder();
                        for (String p : path) {
                            sb.append('/');
                            sb.append(p);
                        }
                        // Popped after the key is built, which keeps the stack in step with the
                        // open elements.
                        path.pop();
                        if (!matchList.isEmpty()) {
                            // Duplicate paths overwrite each other, so only the last element with
                            // matches at a given path is kept.
                            sTelephonyInfo.put(sb.toString(), matchList);
                            ReportManagerAPI.debug(TAG, "  " + sb.toString() + ": " + matchList);
                            // A fresh list and a NONE match level start the next path, so entries
                            // under one element never carry over to another.
                            matchList = new ArrayList<DeviceConfigEntry>();
                            match = DeviceConfigEntry.DeviceConfigType.NONE;
                        }
                    }
                    break;
            }

            eventType = parser.next();
        }
    }
};
