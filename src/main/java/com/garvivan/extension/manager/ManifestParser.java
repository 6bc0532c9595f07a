/*
 * Inspects the app's own manifest once, at construction, to find the consumer's broadcast
 * receiver, its consumer service class and configuration, and the ExtensionManagerProvider
 * authority, then serves these as fixed values. The receiver subclass is found by resolving test
 * package broadcasts. It is instantiated to learn the service class, and that service is
 * instantiated to check the configuration. The authority is used to build the four table URIs.
 * Anonymizer settings are read only when shouldInitializeAsConsumer holds. Most failures are
 * logged and leave fields null instead of aborting construction.
 */
package com.garvivan.extension.manager;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.garvivan.extension.library.configuration.ExtensionConsumerConfiguration;
import com.garvivan.extension.library.configuration.ILog;
import com.garvivan.extension.library.configuration.IPermissionHandler;
import com.garvivan.extension.library.parser.ExtensionInformations;
import com.garvivan.extension.library.utils.ExtensionConsumerService;
import com.garvivan.extension.library.utils.ExtensionEndorser;

import java.util.Collection;
import java.util.List;

/**
 * Class to parse AndroidManifest.xml
 */
public class ManifestParser {
    /**
     * Log
     */
    private final static String LOGTAG = ManifestParser.class.getName();

    /**
     * Consumer config retriever
     */
    private ExtensionConsumerConfiguration mConsumerConfiguration;

    /**
     * Authority of ExtensionManagerProvider
     */
    private String mProviderAuthority;

    /**
     * Uri for ExtensionManagerProvider
     */
    private final Uri mProviderAnonymizerUri;

    private final Uri mProviderMessageUri;

    private final Uri mProviderSessionUri;

    private final Uri mProviderExtensionUri;

    /**
     * These anonymizer settings come from the consumer configuration only when
     * shouldInitializeAsConsumer holds at the end of the constructor; otherwise they stay null or
     * false.
     */
    private final Collection<String> mNestedUriParametersToAnonymize;
    private final String mAnonymizerSalt;
    private final boolean mAlwaysAnonymize;
    /**
     * Consumer broadcast receiver
     */
    private final ExtensionManagerBroadcastReceiver mBroadcastReceiver;

    /**
     * Consumer service to instantiate
     */
    private final Class<?> mExtensionConsumerServiceClass;

    private final boolean mAnonymizerLogsEnabled;

    /**
     * Constructor
     */
    ManifestParser(Context context) {
        // Performance optimization: It is parsing the manifest file at initialization time. It will
        // be faster if it is initialized in application class extension at creation time.
        if (!(context instanceof Application)) {
            Log.w(this.getClass().getName(),
                    "Extensions manager will be faster if initialized in Application");
        }

        // Results are held in locals so that each final field is assigned exactly once after the
        // try, with null on each caught failure path.
        ExtensionManagerBroadcastReceiver broadcastReceiver = null;
        Class<?> consumerService = null;
        ExtensionConsumerConfiguration consumerConfig = null;

        try {
            // The test data carries the package scheme because receivers for package broadcasts
            // declare a "package" data scheme and would not match an intent without data.
            Class<?> consumerBroadcast = checkBroadcast(context, Intent.ACTION_PACKAGE_ADDED,
                    "package:com.test.package", ExtensionManagerBroadcastReceiver.class);
            if (consumerBroadcast == null) {
                // Throwing NameNotFoundException sends a missing receiver to the same handler as a
                // missing declaration.
                throw new PackageManager.NameNotFoundException(Intent.ACTION_PACKAGE_ADDED);
            }
            // Both actions must resolve to a receiver subclass, but the class found for the
            // removed action is only checked; the instance is created from the class found for the
            // added action.
            if (checkBroadcast(context, Intent.ACTION_PACKAGE_REMOVED,
                    "package:com.test.package", ExtensionManagerBroadcastReceiver.class) == null) {
                throw new PackageManager.NameNotFoundException(Intent.ACTION_PACKAGE_REMOVED);
            }
            // Load the extension consumer service:
            broadcastReceiver = ((ExtensionManagerBroadcastReceiver) consumerBroadcast
                    .newInstance());
            consumerService = broadcastReceiver.getExtensionConsumerServiceClass();
            ExtensionConsumerService service = (ExtensionConsumerService) consumerService
                    .newInstance();
            // This service instance exists only to run the configuration check and is not kept.
            service.checkExtensionConsumerConfiguration(context);

            // Load the ExtensionConsumerConfiguration:
            consumerConfig = ExtensionConsumerService.getExtensionConsumerConfiguration(context);

        } catch (PackageManager.NameNotFoundException e) {
            String typeMatch = Intent.ACTION_PACKAGE_ADDED + " and/or "
                    + Intent.ACTION_PACKAGE_REMOVED + " with schema=\"package\"";
            String message = ExtensionManagerBroadcastReceiver.class.getSimpleName()
                    + " is not declared or enabled in the manifest for broadcasts " + typeMatch;
            Log.d(LOGTAG, message);
            // All three are reset because a failure after the receiver was created would otherwise
            // leave a receiver without its service or configuration.
            consumerConfig = null;
            consumerService = null;
            broadcastReceiver = null;

        } catch (IllegalAccessException e) {
            String message = ExtensionManagerBroadcastReceiver.class.getSimpleName()
                    + " seems not to be instantiable";
            Log.d(LOGTAG, message, e);
            consumerConfig = null;
            consumerService = null;
            broadcastReceiver = null;

        } catch (InstantiationException e) {
            String message = ExtensionManagerBroadcastReceiver.class.getSimpleName()
                    + " seems not to be instantiable";
            Log.d(LOGTAG, message, e);
            consumerConfig = null;
            consumerService = null;
            broadcastReceiver = null;
        }

        mBroadcastReceiver = broadcastReceiver;
        mExtensionConsumerServiceClass = consumerService;
        mConsumerConfiguration = consumerConfig;

        Uri providerAnonymizerUri = null;
        Uri providerMessageUri = null;
        Uri providerExtensionUri = null;
        Uri providerSessionUri = null;
        // Retrieve the ExtensionManagerProvider authority to build its URIs
        try {
            // getProviderAuthority throws NameNotFoundException when ExtensionManagerProvider is
            // not declared; the Throwable handler below turns that into a log entry and null URIs.
            mProviderAuthority = getProviderAuthority(context);
            if (TextUtils.isEmpty(mProviderAuthority)) {
                mProviderAuthority = null;
                throw new PackageManager.NameNotFoundException(
                        "Extension manager content provider not found");
            }
            // An authority under the library's own prefix is rejected unless the host package
            // shares that prefix. The IllegalArgumentException is caught by the Throwable handler
            // below, so it is only logged, mProviderAuthority keeps its value and all four URIs
            // stay null.
            if (mProviderAuthority.startsWith("com.garvivan.extension")
                    && !context.getPackageName().startsWith("com.garvivan.extension")) {
                throw new IllegalArgumentException("You should change "
                        + ExtensionManagerProvider.class
                        + " authority (in AndroidManifest.xml) to something that identifies your package (such as "
                        + context.getPackageName() + ".extensions.Authority, for instance");
            }
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("content");
            uriBuilder.authority(mProviderAuthority);
            Uri uri = uriBuilder.build();

            providerExtensionUri = Uri.withAppendedPath(uri, ExtensionManagerProvider.EXTENSION_PATH);
            providerSessionUri = Uri.withAppendedPath(uri, ExtensionManagerProvider.SESSION_PATH);
            providerMessageUri = Uri.withAppendedPath(uri, ExtensionManagerProvider.MESSAGE_PATH);
            providerAnonymizerUri = Uri.withAppendedPath(uri, ExtensionManagerProvider.ANONYMIZER_PATH);

        } catch (Throwable e) {
            Log.w(LOGTAG,
                    "Extension manager content provider not found (or not declared properly). "
                            + "Please declare it in the manifest. (See ExtensionConsumer as an example)"
                            , e);
        }

        mProviderAnonymizerUri = providerAnonymizerUri;
        mProviderMessageUri = providerMessageUri;
        mProviderExtensionUri = providerExtensionUri;
        mProviderSessionUri = providerSessionUri;

        // Configuration values are read once here and cached, so later changes in the
        // configuration are not seen by this instance.
        if (shouldInitializeAsConsumer()) {
            mAnonymizerSalt = mConsumerConfiguration.getAnonymizerSalt(context);
            mNestedUriParametersToAnonymize = mConsumerConfiguration
                    .getNestedUriParametersToAnonymize(context);
            mAlwaysAnonymize = mConsumerConfiguration.isAlwaysAnonymizeEnabled(context);
            mAnonymizerLogsEnabled = mConsumerConfiguration.isAnonymizerLogsEnabled(context);
        } else {
            mAnonymizerSalt = null;
            mNestedUriParametersToAnonymize = null;
            mAlwaysAnonymize = false;
            mAnonymizerLogsEnabled = false;

        }
    }

    public boolean shouldInitializeAsConsumer() {
        // The session and extension URIs are not tested, but they are built in the same step as
        // the anonymizer and message URIs that are checked.
        return mConsumerConfiguration != null && mBroadcastReceiver != null
                && mProviderAnonymizerUri != null && mProviderMessageUri != null;
    }

    /***
     * Get the framework informations
     * 
     * @param context Context
     * @return Extension informations object
     */
    ExtensionInformations getExtensionsInformation(Context context) {
        // Without a configuration, signature and endorsement checks default to false and the
        // endorser list to null.
        List<ExtensionEndorser> extensionEndorsers = null;
        boolean endorsement = false;
        boolean signature = false;
        if (mConsumerConfiguration != null) {
            signature = mConsumerConfiguration.isSignatureCheckEnabled(context);
            endorsement = mConsumerConfiguration.isEndorsementEnabled(context);
            extensionEndorsers = mConsumerConfiguration.getExtensionEndorsers(context);
        }
        return new ExtensionInformations(signature, endorsement, extensionEndorsers);
    }

    /**
     * @return Extension anonymizer uri
     */
    Uri getProviderAnonymizerUri() {
        return mProviderAnonymizerUri;
    }

    /**
     * @return Extension table uri
     */
    Uri getProviderExtensionUri() {
        return mProviderExtensionUri;
    }

    /**
     * @return Message table uri
     */
    Uri getProviderMessageUri() {
        return mProviderMessageUri;
    }

    /**
     * @return Session table uri
     */
    Uri getProviderSessionUri() {
        return mProviderSessionUri;
    }

    /**
     * @return Extension provider authority
     */
    String getProviderAuthority() {
        return mProviderAuthority;
    }

    String getAnonymizerSalt() {
        return mAnonymizerSalt;
    }

    ExtensionManagerBroadcastReceiver getBroadcastReceiver() {
        return mBroadcastReceiver;
    }

    public Collection<String> getNestedUriParametersToAnonymize() {
        return mNestedUriParametersToAnonymize;
    }

    public boolean isAlwaysAnonymizeEnabled() {
        return mAlwaysAnonymize;
    }

    public boolean isAnonymizerLogsEnabled() {
        return mAnonymizerLogsEnabled;
    }

    /**
     * Check if the broadcast is declared properly
     * 
     * @param context Application context
     * @param action Action
     * @param testData Test data
     * @param extensionClass Extension class
     * @return Declared class
     */
    private static Class<?> checkBroadcast(Context context, String action, String testData,
            Class<?> extensionClass) {
        Class<?> result = null;
        try {
            // Returns the first enabled receiver that resolves for the test intent and is a
            // subclass of extensionClass, or null when there is none.
            Intent testIntent = new Intent(action);
            if (testData != null) {
                testIntent.setData(Uri.parse(testData));
            }
            PackageManager pm = context.getPackageManager();
            // queryBroadcastReceivers can return matching receivers from any installed app.
            // Class.forName only loads names visible to this app's class loader, and its failures
            // are ignored, so receivers that cannot be loaded are skipped.
            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(testIntent, 0);
            for (ResolveInfo info : receivers) {
                ActivityInfo activityInfo = info.activityInfo;
                Log.v(LOGTAG, "Checking broadcast " + (activityInfo == null ? null : activityInfo.name));
                // Receivers with no ActivityInfo, or that are disabled, are skipped.
                if (activityInfo == null || !activityInfo.enabled) {
                    continue;
                }
                try {
                    Class<?> clazz = Class.forName(activityInfo.name);
                    // Test inheritance
                    if (extensionClass.isAssignableFrom(clazz)) {
                        // The first assignable match wins, so if several subclasses are declared,
                        // the order returned by the package manager decides which one is used.
                        result = clazz;
                        break;
                    }
                } catch (Throwable t) {
                    // Do nothing
                }
            }
        } catch (Throwable t) {
            // Any error ends with null, which the constructor treats as a receiver that is not
            // declared.
            Log.e(LOGTAG, "Error while verifying broadcast receiver for action " + action, t);
        }
        return result;
    }

    /**
     * Retrieves the provider authority
     * 
     * @param context Context
     * @return the provider authority if found, else <code>null</code>
     * @throws PackageManager.NameNotFoundException the name not found exception
     */
    public static String getProviderAuthority(Context context)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // The component is looked up in this app's own package, so getProviderInfo throws
        // NameNotFoundException when the provider is not declared in its manifest.
        ComponentName comp = new ComponentName(context, ExtensionManagerProvider.class);
        ProviderInfo info = pm.getProviderInfo(comp, 0);
        return info == null ? null : info.authority;
    }

    public Class<?> getExtensionConsumerServiceClass() {
        return mExtensionConsumerServiceClass;
    }

    public ILog getLogger(Context context) {
        // Returns null whenever the configuration could not be loaded; getPermissionHandler below
        // follows the same rule.
        ILog logger = null;
        if (mConsumerConfiguration != null) {
            logger = mConsumerConfiguration.getLogger(context);
        }
        return logger;
    }

    public IPermissionHandler getPermissionHandler(Context context) {
        IPermissionHandler permissionHandler = null;
        if (mConsumerConfiguration != null) {
            permissionHandler = mConsumerConfiguration.getPermissionHandler(context);
        }
        return permissionHandler;
    }
}
