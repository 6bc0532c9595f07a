/*
 * Lazily created singleton that, once initialize has registered it with ExtensionsManager, reacts
 * to each change of the extension list by registering the current capability content types and
 * pushing the file-transfer plugin regex map setting, both only when the plugins_active resource
 * is true. It also launches the chat or chat-list screen from the background and keeps a hasChat
 * flag for others to set and read.
 */
package com.calmetra.wmc.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.COMLibImpl;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.api.settings.Settings;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.IntentUtils;

public class PluginManager implements ExtensionsManager.ExtensionListChangedListener {
	private static volatile PluginManager instance = null;

	// Flag to signal if instance was initialised
	private boolean initialized = false;
	private boolean hasChat = false;

	private PluginManager() {
	}

	/**
	 * The volatile field plus the second null check inside the lock make concurrent first calls
	 * share one instance.
	 */
	public static PluginManager getInstance() {
		if (instance == null) {
			synchronized (PluginManager.class) {
				if (instance == null)
					instance = new PluginManager();
			}
		}
		return instance;
	}

	/**
	 * initialized turns true only after registration succeeds; any exception is swallowed and
	 * leaves the flag false, so a later call tries again.
	 */
	public void initialize() {
		if (!initialized) {
			try {
				ExtensionsManager extensionsManager = ExtensionsManager.getInstance(WmcApplication.getContext());
				extensionsManager.registerExtensionListChangedListener(this);
				initialized = true;
			} catch (Exception e) {
			}
		}
	}

	void showChatNotification(String title, String preview, String uri) {
		Intent intent;
		// The uri opens a specific chat only when it is non-empty and a valid number; otherwise,
		// for example an empty uri, the chat list opens instead.
		if (!TextUtils.isEmpty(uri) && PhoneNumberUtils.isValidNumber(uri)) {
            intent = IntentUtils.openChatNotificationFromBackground(WmcApplication.getContext(), COMLibApp.comLibInstance().uri().builder(uri).build());
		} else {
			intent = IntentUtils.openChatListNotificationFromBackground(WmcApplication.getContext());
		}
		WmcApplication.getContext().startActivity(intent);
	}

	@Override
	public void onExtensionListChanged() {
		// Update content types
		Context context = WmcApplication.getContext();
		// When plugins_active is false a list change does nothing.
		if (context.getResources().getBoolean(R.bool.plugins_active)) {
			COMLibApp.comLibInstance().apis().capabilityExtensions()
					.registerContentTypes(ExtensionsManager.getInstance(context).getCapabilitiesList(context));
			COMLibApp.getAppSettings().notifySettingChanged(Settings.APPSETTINGS_FTPLUGINREGEXMAP,
					COMLibImpl.getMPlusCommonApp().getAppSettingsInterface().getFtPluginRegexMap());
		}
	}

	public boolean getHasChat() {
		return hasChat;
	}

	public void setHasChat(boolean hasChat) {
		this.hasChat = hasChat;
	}
}
