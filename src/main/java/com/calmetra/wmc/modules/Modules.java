package com.calmetra.wmc.modules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Module objects informations.
 */
public class Modules {

    private String mAppName;

    private String mAppVersion;

    private String mAppTheme;

    private String mNetworkWhiteList;
    /**
     * Parsed configuration value. ModuleManager only writes it to the debug log and does not use
     * it to gate that logging.
     */
    private boolean mDebugMode;

    /**
     * Each module is a key mapped to its list of dependency modules. ModuleManager reads only the
     * keys' state to decide activity.
     */
    private Map<Module, List<Module>> mModules;
    /**
     * Theme name mapped to a flag string. ModuleManager.getAvailableThemes keeps a theme only when
     * this string parses as true.
     */
    private Map<String, String> mThemes;

    /**
     * Starts with empty HashMaps and an empty white list. Iteration order of modules and themes is
     * then unspecified.
     */
    public Modules(String appName, String appVersion, String appTheme, boolean debugMode) {
        this(appName, appVersion, appTheme, debugMode, new HashMap<Module, List<Module>>(),
                new HashMap<String, String>(), new String());
    }

    /**
     * The maps are stored as given, not copied, so later changes by the caller are visible through
     * this object.
     */
    public Modules(String appName, String appVersion, String appTheme, boolean debugMode,
                   Map<Module, List<Module>> modules, Map<String, String> themes,
                   String networkWhiteList) {
        mAppName = appName;
        mAppVersion = appVersion;
        mAppTheme = appTheme;
        mNetworkWhiteList = networkWhiteList;
        mDebugMode = debugMode;
        mModules = modules;
        mThemes = themes;
    }

    /**
     * Gets the app name.
     * 
     * @return the appName
     */
    public String getAppName() {
        return mAppName;
    }

    /**
     * Sets the app name.
     * 
     * @param appName the appName to set
     */
    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    /**
     * Gets the app version.
     * 
     * @return the appVersion
     */
    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * Sets the app version.
     * 
     * @param appVersion the appVersion to set
     */
    public void setAppVersion(String appVersion) {
        this.mAppVersion = appVersion;
    }

    /**
     * Gets the app theme.
     * 
     * @return the appTheme
     */
    public String getAppTheme() {
        return mAppTheme;
    }

    /**
     * Sets the app theme.
     * 
     * @param appTheme the appTheme to set
     */
    public void setAppTheme(String appTheme) {
        this.mAppTheme = appTheme;
    }

    /**
     * Gets the network white list.
     * 
     * @return the networkWhiteList
     */
    public String getNetworkWhiteList() {
        return mNetworkWhiteList;
    }

    /**
     * Sets the network white list.
     * 
     * @param networkWhiteList the networkWhiteList to set
     */
    public void setNetworkWhiteList(String networkWhiteList) {
        this.mNetworkWhiteList = networkWhiteList;
    }

    /**
     * Gets the debug mode.
     * 
     * @return the debugMode
     */
    public boolean getDebugMode() {
        return mDebugMode;
    }

    /**
     * Sets the debug mode.
     * 
     * @param debugMode the debugMode to set
     */
    public void setDebugMode(boolean debugMode) {
        this.mDebugMode = debugMode;
    }

    /**
     * Gets the modules list.
     * 
     * @return the modules list
     */
    public Map<Module, List<Module>> getModules() {
        // Returns the stored map itself. ModuleManager iterates it directly, so changes made
        // through setModules or to the map are seen by later lookups.
        return mModules;
    }

    /**
     * Sets the modules list.
     * 
     * @param modules the modules list to set
     */
    public void setModules(Map<Module, List<Module>> modules) {
        this.mModules = modules;
    }

    /**
     * Gets the themes list.
     * 
     * @return the themes list
     */
    public Map<String, String> getThemes() {
        return mThemes;
    }

    /**
     * Sets the themes list.
     * 
     * @param themes the themes list to set
     */
    public void setThemes(Map<String, String> themes) {
        this.mThemes = themes;
    }
}
