/*
 * Stand-in (engine): see EngineStandIn. The account's configuration, which the engine gets from
 * the operator's servers: here it is read from a settings file (java properties: a configuration
 * key, such as /application/serviceproviderext/stickercatalogueurl, and its value; a list's values
 * are separated by commas) that the system property "engine.settings" names. The start command and
 * the tests write that file, pointing the URLs at the loopback servers they run. The engine loads it
 * when the account starts (again on each start): then the subscribers of that moment get it on the
 * engine's thread as the network's configuration, as a change; a load answers with it. The account's
 * public user identity (/application/public_user_identity_list/public_user_identity) is the number
 * provisioning knows (ShadowMSISDNCallback.identity()). With no settings file the engine has no
 * configuration and answers nothing. The SDK's static ConfigAPI (ShadowStaticConfigAPI) shares these
 * subscribers and this delivery.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.api.ConfigAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

@Implements(value = ConfigAPI.class, isInAndroidSdk = false)
public class ShadowConfigAPI {
    /** The system property that names the settings file. */
    public static final String SETTINGS = "engine.settings";
    private static final int EVENT_CONFIG = 0x71;
    /** The subscribers of configuration changes, by subscription. */
    static final Map<EventSubscription, ConfigAPI.ConfigChangedEventCallback> sSubscribers = new LinkedHashMap<>();

    @Resetter
    public static void reset() {
        synchronized (sSubscribers) {
            sSubscribers.clear();
        }
    }

    /** The configuration of the settings file, or null when there is none. */
    private static Configuration configuration() {
        String file = System.getProperty(SETTINGS);
        if (file == null) {
            return null;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("engine settings " + file, e);
        }
        Map<String, List<String>> values = new HashMap<>();
        for (String key : settings.stringPropertyNames()) {
            values.put(key, new ArrayList<>(Arrays.asList(settings.getProperty(key).split(","))));
        }
        String identity = ShadowMSISDNCallback.identity();
        if (identity != null) {
            values.put("/application/public_user_identity_list/public_user_identity", new ArrayList<>(Arrays.asList(identity)));
        }
        Configuration configuration = new Configuration();
        configuration.setConfig(values);
        return configuration;
    }

    /** The account starts: the engine loads its configuration and tells the subscribers it has now. */
    static void loaded() {
        final Configuration configuration = configuration();
        final List<ConfigAPI.ConfigChangedEventCallback> subscribers;
        synchronized (sSubscribers) {
            subscribers = new ArrayList<>(sSubscribers.values());
        }
        if (configuration != null) {
            new Handler(COMLibApp.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (ConfigAPI.ConfigChangedEventCallback callback : subscribers) {
                        callback.onConfigChangedEvent(configuration, false);
                    }
                }
            });
        }
    }

    @Implementation
    protected EventSubscription subscribeConfigChangedEvent(ConfigAPI.ConfigChangedEventCallback callback) {
        return subscribe(callback);
    }

    static EventSubscription subscribe(ConfigAPI.ConfigChangedEventCallback callback) {
        EventSubscription subscription = EngineStandIn.newSubscription(EVENT_CONFIG);
        synchronized (sSubscribers) {
            sSubscribers.put(subscription, callback);
        }
        return subscription;
    }

    @Implementation
    protected void unsubscribe(EventSubscription subscription) {
        synchronized (sSubscribers) {
            sSubscribers.remove(subscription);
        }
    }

    @Implementation
    protected void loadConfig(final ConfigAPI.ConfigLoadedCallback callback) {
        load(callback::onConfigLoaded);
    }

    /** A load: the configuration goes to the callback on the engine's thread (none without settings). */
    static void load(final Consumer<Configuration> callback) {
        final Configuration configuration = configuration();
        if (configuration != null) {
            new Handler(COMLibApp.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(configuration);
                }
            });
        }
    }
}
