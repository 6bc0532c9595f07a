package com.dortatra.wcl;

import com.dortatra.wcl.api.settings.AppSettingsInterface;
import com.dortatra.wcl.api.settings.GlobalSettingsInterface;
import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;

import java.lang.reflect.Proxy;

/**
 * The engine's application base (COMLibApp) with settings that answer their defaults, for the
 * engine's tests while the app's own Application (COMLibImpl) can't start yet.
 */
public class TestCOMLibApp extends COMLibApp {

    @SuppressWarnings("unchecked")
    private <T> T settings(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getTemporaryFilesPath":
                    return getCacheDir().getAbsolutePath();
                case "getReceivedFilesPath":
                    return getFilesDir().getAbsolutePath();
                default:
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) {
                        return Boolean.FALSE;
                    } else if (r == int.class) {
                        return Integer.valueOf(0);
                    } else if (r == long.class) {
                        return Long.valueOf(0L);
                    }
                    return null;
            }
        });
    }

    @Override
    public void onCreate() {
        // The manifest doesn't give a version yet (asked of the shell part); the engine's core
        // configuration reads it.
        android.content.pm.PackageInfo info = org.robolectric.Shadows.shadowOf(getPackageManager())
                .getInternalMutablePackageInfo(getPackageName());
        if (info.versionName == null) {
            info.versionName = "9.7.21";
        }
        // Each test's application starts as in a new process: the SDK's singletons made by an
        // earlier test's application (with its receivers and databases) are dropped.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.dortatra.wcl.sdk.platform.PlatformService.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.dortatra.wcl.sync.live.mms.WclMmsSmsDatabaseHelper.class, "sCeInstance", null);
        super.onCreate();
    }

    @Override
    protected AppSettingsInterface getAppSettingsInterface() {
        return new TestAppSettings(getFilesDir().getAbsolutePath());
    }

    @Override
    protected GlobalSettingsInterface getGlobalSettingsInterface() {
        return settings(GlobalSettingsInterface.class);
    }

    @Override
    protected void setupCoreConfig(CoreConfig coreConfig) {
        coreConfig.setConfigFilePath(FileStoreAsset.create("comlib/config.xml"));
    }

    @Override
    protected UserInputInterface getUserInputInterface() {
        return null;
    }

    @Override
    protected boolean useLegacyAPI() {
        return true;
    }
}
