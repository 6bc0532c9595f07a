package com.calmetra.wmc.modules;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One module of the app's modules file: its name, class, default state and availability, with the
 * arguments and settings listed under it.
 */
public class Module {

    private final String moduleName;
    private final String moduleClass;
    private final boolean moduleDefaultState;
    private final boolean moduleAvailable;
    private final Map<String, String> arguments = new LinkedHashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();

    public Module(String moduleName, String moduleClass, boolean moduleDefaultState, boolean moduleAvailable) {
        this.moduleName = moduleName;
        this.moduleClass = moduleClass;
        this.moduleDefaultState = moduleDefaultState;
        this.moduleAvailable = moduleAvailable;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleClass() {
        return moduleClass;
    }

    public boolean getModuleDefaultState() {
        return moduleDefaultState;
    }

    public boolean isModuleAvailable() {
        return moduleAvailable;
    }

    public void addArgument(String name, String value) {
        arguments.put(name, value);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    public void addSetting(String name, String value) {
        settings.put(name, value);
    }

    public Map<String, String> getSettings() {
        return settings;
    }
}
