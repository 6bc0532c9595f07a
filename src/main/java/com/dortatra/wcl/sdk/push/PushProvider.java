package com.dortatra.wcl.sdk.push;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.jni.NativeRef;

import java.util.Map;

/** Base class for push data delivery providers.
 *  @internal
 */
public abstract class PushProvider extends NativeRef {

    private static final String TAG = "COMLib.PushProvider";

    /**
     * Wraps an existing native object by storing its handle directly in m_native.
     */
    protected PushProvider(long ref) {
        m_native = ref;
    }

    /** Resolve the implementation class for the provided push provider name
     *
     * @param className - provider name ("GCM" or "FCM")
     * @return implementation class, or null if the name is unknown or the class is missing
     */
    private static Class<?> getPushProviderImpl(String className) {
        // Name matching ignores case, so "gcm" or "Fcm" also resolve. Any other name returns null
        // without logging. A missing class is reported through ReportManagerAPI.fatal, and c stays
        // null in that case.
        Class c = null;
        try {
            if(className.equalsIgnoreCase("GCM")) {
                c = Class.forName("com.dortatra.wcl.sdk.push.gcm.GCMPushProvider");
            } else if(className.equalsIgnoreCase("FCM")) {
                c = Class.forName("com.dortatra.wcl.sdk.push.fcm.FCMPushProvider");
            }
        } catch(ClassNotFoundException e) {
            ReportManagerAPI.fatal(TAG, "Invalid class name in Class.forName call!\n" + e);
        }

        return c;
    }

    /** Release the provider resources
     */
    protected abstract void deinit();

    /** Initialize provider resources
     * @param config configuration details such as the push types mask and the sender ID
     */
    protected abstract void init(PushProviderConfig config);

    /** Check if push is available from this provider.
     * @return true if push is enabled, false if push is disabled.
     */
    protected abstract boolean isEnabled();

    /** Request push token from the push service on this platform
     * @param type type parameter from PushType defining which token to request
     */
    protected abstract void requestAppIdentifier(int type);

    /** Update configuration details such as the sender ID
     * @param config configuration details such as the sender ID
     */
    protected abstract void updateConfig(PushProviderConfig config);

    /** Called to check if the app launch was triggered by a push notification.
     * @return true if the app launch was triggered by a push notification
     */
    protected abstract boolean wasLaunchTriggeredByPush();

    /**
     * Native callbacks that pass a new push token, or a received push as a key/value map, to the
     * native side, tagged with a PushType value.
     */
    protected native void onAppIdentifierUpdate(String identifier, int type);

    protected native void onPush(Map<String, String> push, int type);

    /**
     * PushType values are bit flags. For example, a config mask of 3 enables both NORMAL (1) and
     * HIGH_PRIORITY (2), and NONE (0) enables nothing.
     */
    protected class PushType {
        public static final int PUSH_TYPE_NONE = 0;
        public static final int PUSH_TYPE_NORMAL = 1;
        public static final int PUSH_TYPE_HIGH_PRIORITY = 2;
    }
}
