package com.calmetra.wmc.clientsettings;

import android.text.TextUtils;
import android.util.Xml;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.clientsettings.ClientSettingsChangedEventCallback;
import com.ixvoza.common_library.clientsettings.IClientSettingsAPI;
import com.ixvoza.common_library.clientsettings.entities.Value;
import com.ixvoza.common_library.clientsettings.exceptions.SettingsNotInitializedException;
import com.ixvoza.common_library.clientsettings.exceptions.UnknownSettingException;
import com.ixvoza.common_library.clientsettings.exceptions.WrongSettingTypeException;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.settings.Settings;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A helper class that will be used to retrieve information about the client settings.
 */
public class ClientSettingsApi implements IClientSettingsAPI
{
    private static final String TAG = "ClientSettingsAPI";

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final ClientSettingsApi instance = new ClientSettingsApi();
    private HashMap<String, String> settingsMap = new HashMap<>();
    /**
     * Static, yet replaced under the instance lock in applySettings; getFeatureValue reads it
     * under the same lock.
     */
    private static HashMap<String, OperatorConfig> featureMap = new HashMap<>();
    /**
     * One shared config filled in place while parsing and never reset, so a key missing from a
     * newer file keeps its earlier value.
     */
    private static final CrashDumpConfig dumpConfig = new CrashDumpConfig();

    private List<ClientSettingsChangedEventCallback> callbacks = new ArrayList<>();

    /**
     * Stays false until the first non-empty parse; map lookups throw
     * SettingsNotInitializedException before then.
     */
    private boolean initialized = false;

    public static ClientSettingsApi getInstance()
    {
        return instance;
    }

    /**
     * It's class constructor
     */
    private ClientSettingsApi()
    {
    }

    /**
     * Applies new Client Settings values
     *
     * @param newMap new map containing all parsed settings
     * @param features   new map containing all parsed features
     */
    private synchronized void applySettings(HashMap<String, String> newMap,
                                            HashMap<String, OperatorConfig> features)
    {
        // Maps are swapped whole, never merged, so keys absent from the new file disappear.
        settingsMap = newMap;
        featureMap = features;
        initialized = true;

        // Callbacks run while this lock is held and before the framework cache is refreshed; a
        // callback reading settings gets the new maps.
        notifyConfigurationChanged();
        invalidateCache();
    }

    /**
     * Invalidates the cached settings for features that the framework retrieves directly from client
     * settings, so that the updated value is used.
     */
    private synchronized void invalidateCache()
    {
        Logger.debug(TAG, "Client settings updated, invalidating client settings cache");
        try
        {
            // Re-reads the video share networks value and pushes it to the framework so its cached
            // copy is replaced; any failure is only logged.
            int videoShareNetworksVal = COMLibImpl.getCPlusCommonApp().getAppSettingsInterface().getVideoShareAllowedNetworks();
            Logger.debug(TAG, "VS allowed networks from Call+, returned value=" + videoShareNetworksVal);
            COMLibApp.getAppSettings().notifySettingChanged(Settings.APPSETTINGS_VIDEOSHAREALLOWEDNETWORKS, videoShareNetworksVal);
        } catch (Exception e)
        {
            Logger.warn(TAG, "Failed to invalidate cached setings - " + e.getMessage());
        }
    }

    /**
     * Notifies all the registered callbacks about change in the client settings.
     */
    private synchronized void notifyConfigurationChanged()
    {
        List<ClientSettingsChangedEventCallback> ccs;

        // create an shallow copy of the callbacks list in order to avoid blocking
        // the whole call back list.
        ccs = new ArrayList<>(callbacks);

        // Iterating a copy lets a callback subscribe or unsubscribe on this thread, where the lock
        // is reentrant, without a ConcurrentModificationException.
        for (ClientSettingsChangedEventCallback callback : ccs)
        {
            callback.onConfigurationChangedEvent();
        }
    }

    /**
     * Used to register to listen to any change on the client settings.
     *
     * @param callback to be notified when the client settings get updated.
     */
    @Override
    public synchronized void subscribeClientSettingsChangedEvent(ClientSettingsChangedEventCallback callback)
    {
        // Duplicate registrations are ignored, so each callback is notified once per change.
        if (!callbacks.contains(callback))
        {
            callbacks.add(callback);
        }
    }

    /**
     * Used to unregister to listen to any change on the client settings.
     *
     * @param callback to be removed from the list of callbacks to be notified.
     */
    @Override
    public synchronized void unsubscribeClientSettingsChangedEvent(ClientSettingsChangedEventCallback callback)
    {
        callbacks.remove(callback);
    }

    /**
     * Returns the per-operator value from featureMap first, then hard-coded values for four
     * feature keys, else null so callers fall back to settingsMap. An empty MCC or key always
     * gives null.
     */
    private synchronized String getFeatureValue(String key)
    {
        String mcc = AppUtils.getMCC();
        String value = null;

        if (TextUtils.isEmpty(mcc) || TextUtils.isEmpty(key))
        {
            Logger.debug(TAG, "getFeatureValue error retrieving feature value, key=" + key + " | mcc=" + mcc);

        }
        else
        {
            // Check if it's a feature configured in client settings
            if (key.startsWith("settings/features/"))
            {
                try
                {
                    // Retrieving a feature configured in client settings
                    String[] split = key.split("/");
                    // "settings/features/videoShareEnabled" splits to the feature name at index 2.
                    // A feature absent from the map throws NullPointerException here, which is
                    // logged and falls through to the hard-coded values.
                    String featureName = split[2];
                    OperatorConfig feature = featureMap.get(featureName);
                    value = feature.getValue(mcc, AppUtils.getMNC());
                    // A feature with no value for this MCC/MNC also falls through.
                    if (value != null)
                    {
                        return value;
                    }
                }
                catch (Exception e)
                {
                    Logger.debug(TAG, "getFeatureValue error retrieving feature value, key=" + key + " | e=" + e.toString());
                }
            }

            // Video share is always enabled
            if ("settings/features/videoShareEnabled".equalsIgnoreCase(key))
            {
                // Reached only when featureMap gave no value, so a configured value overrides
                // these.
                value = "1";
            }
            // VideoShare over 3g: "1" for MCCs 204, 222, 268, 226 and 230, "2" for 655 and 286, "0" otherwise
            else if ("settings/features/videoShareOver3gEnabled".equalsIgnoreCase(key))
            {
                if ("204".equals(mcc) || "222".equals(mcc) ||
                        "268".equals(mcc) || "226".equals(mcc) ||
                        "230".equals(mcc))
                {
                    value = "1";
                }
                else if ("655".equals(mcc) || "286".equals(mcc))
                {
                    value = "2";
                }
                else
                {
                    value = "0";
                }
            }
            // inCallShareOver3gEnabled is enabled for all MCCs except 655 and 286
            else if ("settings/features/inCallShareOver3gEnabled".equalsIgnoreCase(key))
            {
                if ("655".equals(mcc) || "286".equals(mcc))
                {
                    value = "0";
                }
                else
                {
                    value = "1";
                }
            }
            // Custom Video Recording is turned off
            else if ("settings/features/customVideoRecordingEnabled".equalsIgnoreCase(key))
            {
                value = "0";
            }
        }

        return value;
    }


    /**
     * Retrieves the setting associated to the provided key as an String.
     *
     * @param key the setting key.
     * @return the value of the setting associated to the given key.
     */
    @Override
    public synchronized String getValueAsString(String key)
    {
        // Check if it is a feature
        String value = getFeatureValue(key);
        // The settings map is consulted only when the feature lookup returns null.
        if (value == null)
        {
            // Try settings map
            checkInitialized();
            value = settingsMap.get(key);
            if (value == null)
            {
                throw new UnknownSettingException("No setting available for key=" + key);
            }
        }
        return value;
    }

    /**
     * Retrieves the setting associated to the provided key as a boolean.
     *
     * @param key the setting key.
     * @return the value of the setting associated to the given key.
     */
    @Override
    public synchronized boolean getValueAsBoolean(String key)
    {
        // Check if it is a feature
        boolean result;
        String value = getFeatureValue(key);
        if (value != null)
        {
            // Feature values accept only "0" and "1"; map values below also accept "true" and
            // "false" in any case.
            if (value.equals("0"))
            {
                result = false;
            }
            else if (value.equals("1"))
            {
                result = true;
            }
            else
            {
                throw new WrongSettingTypeException("No boolean setting for key=" + key + " | This is not a boolean setting, value=" + value);
            }
        }
        else
        {
            // Check map
            checkInitialized();
            value = settingsMap.get(key);
            if (value != null)
            {
                if (value.equals("0") || value.equalsIgnoreCase("false"))
                {
                    result = false;
                }
                else if (value.equals("1") || value.equalsIgnoreCase("true"))
                {
                    result = true;
                }
                else
                {
                    throw new WrongSettingTypeException("No boolean setting for key=" + key + " | value of the setting=" + value);
                }
            }
            else
            {
                throw new UnknownSettingException("No setting available for key=" + key);
            }
        }
        return result;
    }

    /**
     * Retrieves the setting associated to the provided key as an int.
     *
     * @param key the setting key.
     * @return the value of the setting associated to the given key.
     */
    @Override
    public synchronized int getValueAsInt(String key)
    {
        // Check if it is a feature
        int result;
        String value = getFeatureValue(key);
        if (value != null)
        {
            try
            {
                // Hard-coded feature values are always integers; a configured non-numeric feature
                // value throws WrongSettingTypeException.
                result = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                throw new WrongSettingTypeException("No integer setting for key=" + key + " | value of the setting=" + value);
            }
        }
        else
        {
            // Check map
            checkInitialized();
            value = settingsMap.get(key);
            if (value != null)
            {
                try
                {
                    result = Integer.parseInt(value);
                }
                catch (NumberFormatException e)
                {
                    throw new WrongSettingTypeException("No integer setting for key=" + key + " | value of the setting=" + value);
                }
            }
            else
            {
                throw new UnknownSettingException("No setting available for key=" + key);
            }
        }
        return result;
    }

    /**
     * Retrieves the list of devices that support Default Phone App feature
     *
     * @return white list of devices
     */
    @Override
    public synchronized List<Value> getDefaultPhoneAppWhitelist()
    {
        return DefaultPhoneAppManager.getInstance().getDevicesWhitelist();
    }

    /**
     * Retrieves the list of devices that do not support Default Phone App feature
     *
     * @return black list of devices
     */
    @Override
    public List<Value> getDefaultPhoneAppBlacklist()
    {
        return DefaultPhoneAppManager.getInstance().getDevicesBlacklist();
    }

    private synchronized void checkInitialized()
    {
        if (!initialized)
        {
            throw new SettingsNotInitializedException("The client settings were not initialized yet.");
        }
    }

    /**
     * Flattens the XML into paths of element names, e.g. <settings><a><b>x</b></a></settings>
     * gives "settings/a/b" = "x". New maps are built locally and applied only if something was
     * read.
     */
    public void updateClientSettings() {
        HashMap<String, String> newMap = new HashMap<>();
        HashMap<String, OperatorConfig> features = new HashMap<>();

        File file = StorageUtils.getClientSettingsInternalFile(AppContextHolder.getContext(), ClientSettingsManager.settingsUrl);
        try {
            InputStream inputStream = new FileInputStream(file);

            Logger.debug(TAG, "parse starting");
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, null);
                String key = null;
                String value = null;
                String currentKeyPath = "";
                List<String> keyPath = new ArrayList<>();
                int eventType = parser.next();
                Map<String, String> tmpAtt = null;
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    switch (eventType)  {
                        case XmlPullParser.START_TAG:
                            // A new start tag drops text read before it, so a parent's whitespace
                            // is never stored under the parent's path.
                            if (key != null || value != null)
                            {
                                value = null;
                            }
                            key = parser.getName();
                            keyPath.add(key);
                            currentKeyPath = buildKeyPath(keyPath);
                            // Feature values are recorded only at depth 4,
                            // settings/features/{name}/value; other paths go only to the flat map.
                            if (currentKeyPath.startsWith("settings/features/") && currentKeyPath.endsWith("/value"))
                            {
                                // Need to save all mcc/mnc values
                                if (keyPath.size() == 4)
                                {
                                    // String of type: settings/features/{feature-name}/value
                                    String name = keyPath.get(2);
                                    // The first value element of a feature creates its
                                    // OperatorConfig; later ones add to it.
                                    if (!features.containsKey(name))
                                    {
                                        Logger.debug(TAG, "updateClientSettings creating feature with name: " + name);
                                        features.put(name, new OperatorConfig());
                                    }
                                    if (parser.getAttributeCount() > 0)
                                    {
                                        // The mcc and mnc attributes are held until the element's
                                        // text arrives; other attributes are ignored.
                                        if (tmpAtt == null)
                                        {
                                            tmpAtt = new HashMap<>();
                                        }
                                        // Get attributes
                                        for (int i = 0; i < parser.getAttributeCount(); i++)
                                        {
                                            if (parser.getAttributeName(i).equals("mcc"))
                                            {
                                                tmpAtt.put("mcc", parser.getAttributeValue(i));
                                            }
                                            else if (parser.getAttributeName(i).equals("mnc"))
                                            {
                                                tmpAtt.put("mnc", parser.getAttributeValue(i));
                                            }
                                        }
                                    }
                                }
                            }
                            break;

                        case XmlPullParser.TEXT:
                            String text = parser.getText();
                            text = text.trim();
                            if (key != null && text != null)
                            {
                                if (currentKeyPath.startsWith("settings/features/") && currentKeyPath.endsWith("/value"))
                                {
                                    // Need to save all mcc/mnc values
                                    if (keyPath.size() == 4)
                                    {
                                        // String of type: settings/features/{feature-name}/value
                                        try
                                        {
                                            String name = keyPath.get(2);
                                            OperatorConfig feature = features.get(name);
                                            // Without mcc/mnc attributes the text becomes the
                                            // feature's default value; with them it is stored for
                                            // that operator.
                                            if (tmpAtt == null)
                                            {
                                                Logger.debug(TAG, "updateClientSettings adding default value to feature, feature name: " + name + " | default value:" + text);
                                                feature.setDefaultValue(text);
                                            }
                                            else
                                            {
                                                Iterator it = tmpAtt.entrySet().iterator();
                                                String attrStr = "";
                                                while (it.hasNext())
                                                {
                                                    Map.Entry pair = (Map.Entry) it.next();
                                                    attrStr += ((String)(pair.getKey())).toUpperCase() + ":" + (String)(pair.getValue()) + " ";
                                                }
                                                Logger.debug(TAG, "updateClientSettings adding value to feature, feature name: " + name + " | " + attrStr + " value:" + text);
                                                feature.putValue(tmpAtt, text);
                                                // Cleared so the next value element without
                                                // attributes becomes the default.
                                                tmpAtt = null;
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Logger.debug(TAG, "updateClientSettings error TEXT, currentKeyPath=" + currentKeyPath + " | e=" + e.toString());
                                        }
                                    }
                                }
                                // Trimmed text, possibly empty, becomes the pending value for the
                                // current path.
                                value = text;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // The first value for a path wins; later elements with the same path,
                            // such as further feature values, are not added to the flat map.
                            if (key != null && value != null && !newMap.containsKey(currentKeyPath))
                            {
                                newMap.put(currentKeyPath, value);
                                Logger.debug(TAG, "Inserted setting, key=" + currentKeyPath + " | value=" + value);
                                // Check for settings that might affect crash dump reporting feature
                                if (currentKeyPath.startsWith("settings/features/crashDumpReporting/"))
                                    dumpConfig.setSetting(currentKeyPath, value);
                                value = null;
                            }
                            // Pops one element per end tag so keyPath matches the current depth;
                            // clearing key keeps text after a child off the parent.
                            keyPath.remove(keyPath.size() - 1);
                            key = null;
                            break;
                    }
                    eventType = parser.next();
                }

            } finally {
                inputStream.close();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse error the partial result is discarded and the previous settings are kept.
            Logger.debug(TAG, "Reason: error parsing base XML file");
            return;
        }

        // An empty result keeps the previous settings and initialized flag.
        if (newMap.size() != 0)
        {
            DefaultPhoneAppManager.getInstance().invalidateParse();
            applySettings(newMap, features);

            // If crash dump reporting is enabled, trigger check dumps service
            if (dumpConfig.isEnabled()) {
                Logger.debug(TAG, "updateClientSettings | Crash Dump Reporting enabled");
                // Enqueued on every update while enabled; the service itself limits sending by
                // elapsed hours.
                CrashDumpReportingService.checkDumps(AppContextHolder.getContext());
            } else {
                Logger.debug(TAG, "updateClientSettings | Crash Dump Reporting disabled");
            }
        }
    }

    /**
     * ["settings","features","x"] gives "settings/features/x"; an empty list gives "".
     */
    private String buildKeyPath(List<String> keyPath)  {
        StringBuilder settingKeyPathBuilder = new StringBuilder();
        int keyPathSize = keyPath.size();
        for (int i = 0; i < keyPathSize; i++)
        {
            settingKeyPathBuilder.append(keyPath.get(i));

            if (i != keyPathSize - 1)
            {
                settingKeyPathBuilder.append('/');
            }
        }
        return settingKeyPathBuilder.toString();
    }

    /**
     * Returns the shared instance, which later parses update in place.
     */
    CrashDumpConfig getCrashDumpConfig() {
        return dumpConfig;
    }

}
