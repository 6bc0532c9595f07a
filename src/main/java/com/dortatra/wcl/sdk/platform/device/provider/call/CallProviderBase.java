/*
 * Shared base for the call providers. It prefixes their log tag with "COMLib." and offers a helper
 * that picks the config entry naming a column present in the call log.
 */
package com.dortatra.wcl.sdk.platform.device.provider.call;

import android.os.Build;
import android.provider.CallLog.Calls;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.ICallProvider;

import java.util.ArrayList;
import java.util.Set;

public abstract class CallProviderBase implements ICallProvider {
	protected final String	mTag;
	
	/**
	 * Returns the first entry whose "column" appears in the call-log columns. The scan stops at
	 * the first entry with no column, so later entries are ignored. A null list or no match gives
	 * null, which the subclass constructors turn into an exception.
	 */
	protected static DeviceConfigEntry findValidConfigEntry(ArrayList<DeviceConfigEntry> deviceConfigEntryList, Set<String> callDBColumns) {
		if (deviceConfigEntryList != null) {
			for (DeviceConfigEntry deviceConfig : deviceConfigEntryList) {
				String column = deviceConfig.get("column");
				if (column == null) {
					break;
				}
				if (callDBColumns.contains(column)) {
					return deviceConfig;
				}
			}
		}
		return null;
	}
	
	protected CallProviderBase(String tag) {
		mTag = "COMLib." + tag;
	}
	
	@Override
	public String getNumberPresentationColumnName() {
		String columnName = null;
		// The presentation column only exists from KitKat on, so older devices get null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			columnName = Calls.NUMBER_PRESENTATION;
		}
		return columnName;
	}
}
