/*
 * Builds a single, process-wide description of the device cameras: the allowed frame rates, the
 * frame sizes, and per-camera facing, rotation and flip settings. getInfo first runs readXML,
 * which reads an asset named after the device and feeds every pull-parser event to parse. parse
 * builds one AndroidCameraInfo per camerasetting element, and readXML then keeps the entry for the
 * running Android release, or "default". If no entry is found, buildDefaultCameraInfo opens each
 * camera, intersects their supported rates and sizes, and filters the result. parse depends on
 * state shared between calls (appender, currAPI, mTempInfo), so events must reach it in document
 * order.
 */
package com.dortatra.wcl.sdk.platform.video;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CameraUtil {
    // text of the last TEXT event, consumed on the following END_TAG
    static String appender = null;

    private static final String TAG = "CameraUtil";

    /**
     * Created eagerly, so every caller of instance() shares one object and one cached mInfo.
     */
    private static CameraUtil mInstance = new CameraUtil();

    public static CameraUtil instance() {
        return mInstance;
    }

    /**
     * Stays null until the first getInfo call, which always leaves it non-null, so readXML runs at
     * most once.
     */
    private AndroidCameraInfo mInfo = null;
    /**
     * Keyed by each camerasetting's release attribute; readXML sets it to null once it has picked
     * an entry.
     */
    private Hashtable<String, AndroidCameraInfo> mTempInfo = new Hashtable<>();
    /**
     * Key of the camerasetting currently open; parse looks up its target AndroidCameraInfo with
     * this key on every event.
     */
    private String currAPI = "default";

    public static class AndroidCameraInfo {
        public static class SpecificInfo {
            public int facing = 0;
            public int rotation = 0;
            public boolean horizontalFlip = false;
            public boolean positiveRotation = true;

            public SpecificInfo() {
            }

            public SpecificInfo(int facing, int rotation) {
                this.facing = facing;
                this.rotation = rotation;
            }
        }

        /**
         * One entry per camera, in XML order or in camera index order; frameRates and sizes apply
         * to all cameras together.
         */
        List<SpecificInfo> specificInfo = new ArrayList<>();

        List<Integer> frameRates = new ArrayList<>();
        List<Point> sizes = new ArrayList<>();
    }

    public AndroidCameraInfo getInfo() {
        if (mInfo == null)
            readXML();

        if (mInfo == null)
            buildDefaultCameraInfo();

        return mInfo;
    }

    /**
     * Lowercased and with spaces turned to underscores, e.g. manufacturer "Acme", model "Acme
     * Phone 2" gives "acme_phone_2", while model "X1" gives "acme_x1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String model = Build.MODEL.toLowerCase(Locale.ROOT);

        if (model.startsWith(manufacturer))
            return model.replace(' ', '_');
        else
            return (manufacturer + " " + model).replace(' ', '_');
    }

    private void parse(XmlPullParser parser, int eventType) {
        AndroidCameraInfo info = null;
        // Camera, size and value tags are read into the currently open camerasetting, so they are
        // expected to sit inside one.
        if (mTempInfo.containsKey(currAPI))
            info = mTempInfo.get(currAPI);
        String name = parser.getName();
        String x;
        switch (eventType) {
            case XmlPullParser.START_TAG:
                if (name.equalsIgnoreCase("camera")) {
                    info.specificInfo.add(new AndroidCameraInfo.SpecificInfo());
                } else if (name.equalsIgnoreCase("size")) {
                    info.sizes.add(new Point());
                }
                // Not chained to the branches above; a repeated release value replaces the earlier
                // entry with an empty one.
                if (name.equalsIgnoreCase("camerasetting")) {
                    String api = null;
                    for (int k = 0; k < parser.getAttributeCount(); k++) {
                        if (parser.getAttributeName(k).equalsIgnoreCase("release")) {
                            api = parser.getAttributeValue(k);
                            break;
                        }
                    }
                    if (api == null)
                        api = "default";
                    mTempInfo.put(api, new AndroidCameraInfo());
                    currAPI = api;
                }
                break;

            case XmlPullParser.END_TAG:
                // x is the text of the event just before this end tag; clearing appender stops it
                // from reaching a later end tag.
                x = appender;
                appender = null;
                if (name.equalsIgnoreCase("framerate")) {
                    info.frameRates.add(Integer.parseInt(x));
                } else if (name.equalsIgnoreCase("x")) {
                    // x and y fill the most recently started size element, just as the fields
                    // below fill the most recent camera element.
                    info.sizes.get(info.sizes.size() - 1).x = Integer.parseInt(x);
                } else if (name.equalsIgnoreCase("y")) {
                    info.sizes.get(info.sizes.size() - 1).y = Integer.parseInt(x);
                } else if (name.equalsIgnoreCase("facing")) {
                    // Values other than front or back leave the facing at its default.
                    if (x.equalsIgnoreCase("front"))
                        info.specificInfo.get(info.specificInfo.size() - 1).facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    else if (x.equalsIgnoreCase("back"))
                        info.specificInfo.get(info.specificInfo.size() - 1).facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                } else if (name.equalsIgnoreCase("rotation")) {
                    info.specificInfo.get(info.specificInfo.size() - 1).rotation = Integer.parseInt(x);
                } else if (name.equalsIgnoreCase("horizontal-flip")) {
                    info.specificInfo.get(info.specificInfo.size() - 1).horizontalFlip = Boolean.parseBoolean(x);
                } else if (name.equalsIgnoreCase("positive-rotation")) {
                    info.specificInfo.get(info.specificInfo.size() - 1).positiveRotation = Boolean.parseBoolean(x);
                }
                break;

            case XmlPullParser.TEXT:
                appender = parser.getText();
                break;
        }
    }

    private void readXML() {
        InputStreamReader inputStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xrp = factory.newPullParser();
            // For the device above this opens "comlib/cameras/acme_phone_2.xml"; if the asset is
            // missing, the IOException is logged and mTempInfo stays empty.
            inputStream = new InputStreamReader(COMLib.getContext().getAssets().open("comlib/cameras/" + getDeviceName() + ".xml"));
            xrp.setInput(inputStream);
            int eventType = xrp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                parse(xrp, eventType);
                eventType = xrp.next();
            }
        } catch (XmlPullParserException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, e.toString());
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Matched exactly and case-sensitively against release attributes, e.g. "4.4.2".
        String currSDK = Build.VERSION.RELEASE;
        if (!mTempInfo.containsKey(currSDK))
            currSDK = "default";

        // Null when neither the release nor "default" was parsed, which makes getInfo fall back to
        // buildDefaultCameraInfo.
        mInfo = mTempInfo.get(currSDK);
        mTempInfo = null;
    }

    private void buildDefaultCameraInfo() {
        mInfo = new AndroidCameraInfo();

        Camera c = null;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            try {
                // Cameras that fail to open are skipped, so they add no specificInfo entry and do
                // not narrow the lists.
                c = Camera.open(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            mInfo.specificInfo.add(new AndroidCameraInfo.SpecificInfo(info.facing, info.orientation));
            // Front cameras are marked mirrored and back cameras are marked with negative
            // rotation.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                mInfo.specificInfo.get(mInfo.specificInfo.size() - 1).horizontalFlip = true;
            else
                mInfo.specificInfo.get(mInfo.specificInfo.size() - 1).positiveRotation = false;
            try {
                // The first camera that answers seeds the list, and each later camera narrows it
                // to the values they share.
                if (mInfo.frameRates.isEmpty())
                    mInfo.frameRates.addAll(c.getParameters().getSupportedPreviewFrameRates());
                else
                    mInfo.frameRates.retainAll(c.getParameters().getSupportedPreviewFrameRates());
            } catch (Exception e) {
            }

            try {
                if (mInfo.sizes.isEmpty())
                    for (Camera.Size size : c.getParameters().getSupportedVideoSizes())
                        mInfo.sizes.add(new Point(size.width, size.height));
                else {
                    List<Point> tmpSize = new ArrayList<>();
                    for (Camera.Size size : c.getParameters().getSupportedVideoSizes())
                        tmpSize.add(new Point(size.width, size.height));
                    // retainAll compares Points by x and y, so only sizes that every camera
                    // reports survive.
                    mInfo.sizes.retainAll(tmpSize);
                }
            } catch (Throwable e) {
                // fall back to preview sizes when video sizes are unavailable
                try {
                    if (mInfo.sizes.isEmpty())
                        for (Camera.Size size : c.getParameters().getSupportedPreviewSizes())
                            mInfo.sizes.add(new Point(size.width, size.height));
                    else {
                        List<Point> tmpSize = new ArrayList<>();
                        for (Camera.Size size : c.getParameters().getSupportedPreviewSizes())
                            tmpSize.add(new Point(size.width, size.height));
                        mInfo.sizes.retainAll(tmpSize);
                    }
                } catch (Exception ee) {
                }
            }

            // The camera's current preview size is added if it is absent, so it is kept even when
            // the intersection dropped it, as long as it passes the filter below.
            Point size = new Point(c.getParameters().getPreviewSize().width, c.getParameters().getPreviewSize().height);
            if (!mInfo.sizes.contains(size))
                mInfo.sizes.add(size);

            c.release();
        }

        for (int i = 0; i < mInfo.sizes.size(); i++) {
            Point size = mInfo.sizes.get(i);
            // A size is kept when it is a multiple of 176x144 or of 320x240, e.g. 640x480 and
            // 352x288 stay, while 1920x1080 is removed (1080 % 240 = 120 and 1920 % 176 = 160).
            if ((size.x % 176 != 0 || size.y % 144 != 0) && (size.x % 320 != 0 || size.y % 240 != 0)) {
                mInfo.sizes.remove(i);
                // Steps back so that the element moved into slot i is not skipped.
                i--;
            }
        }
        // Both 10 and 15 pass the filter below, so the final list always contains them.
        if (!mInfo.frameRates.contains(10))
            mInfo.frameRates.add(10);
        if (!mInfo.frameRates.contains(15))
            mInfo.frameRates.add(15);
        for (int i = 0; i < mInfo.frameRates.size(); i++) {
            int fr = mInfo.frameRates.get(i);
            // Only 10, 15 and 20 can remain, e.g. 30 and 12 are removed.
            if (fr % 5 != 0 || fr > 20 || fr < 10) {
                // i is an int, so this removes by index, not by Integer value.
                mInfo.frameRates.remove(i);
                i--;
            }
        }
    }
}
