/*
 * Subclass of ExtensionInfo that PluginApi builds from the manager's records so callers get a
 * separate PluginExtensionInfo object.
 */
package com.calmetra.wmc.plugin;

import com.garvivan.extension.library.parser.ExtensionInfo;

/**
 * Extension class to parse the matching between hosting and plugin application
 * 
 */
public class PluginExtensionInfo extends ExtensionInfo {

	public PluginExtensionInfo(String packageName) {
		super(packageName);
	}

	public PluginExtensionInfo(ExtensionInfo extensionInfo) {
		// packageName goes through the super constructor first; the other fields are assigned one
		// by one, so any field not listed keeps whatever the String constructor sets.
		this(extensionInfo.packageName);
		name = extensionInfo.name;
		mimetype = extensionInfo.mimetype;
		actions = extensionInfo.actions;
		events = extensionInfo.events;
		label = extensionInfo.label;
		providers = extensionInfo.providers;
		type = extensionInfo.type;
		versionCode = extensionInfo.versionCode;
		versionName = extensionInfo.versionName;
	}
}
