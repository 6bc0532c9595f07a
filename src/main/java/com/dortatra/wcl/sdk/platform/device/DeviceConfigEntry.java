/*
 * Holds one device-specific configuration as a string map, tagged with how specifically it
 * applies: to the full manufacturer and model, to the manufacturer only, or as a wildcard default.
 * DeviceConfigType.find maps a qualifier string onto one of these levels.
 */
package com.dortatra.wcl.sdk.platform.device;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceConfigEntry extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public enum DeviceConfigType {

		NONE(null),
		DEFAULT("*"),
		/**
		 * Computed from Build when the enum is initialised. Example: manufacturer "Acme Corp" and
		 * model "X 1" give BASE "acme-corp" and FULL "acme-corp-x-1".
		 */
		BASE(String.valueOf(Build.MANUFACTURER.replace(' ', '-').toLowerCase(Locale.ROOT))),
		FULL(BASE.str() + '-' + Build.MODEL.replace(' ', '-').toLowerCase(Locale.ROOT));

		private final String mStr;

		DeviceConfigType(String str) {
			mStr = str;
		}

		String str() {
			return mStr;
		}

		/**
		 * NONE is skipped because its string is null. Any other qualifier, including null, returns
		 * NONE unless it equals "*" or the current device's BASE or FULL string.
		 */
		public static DeviceConfigType find(String qualifier) {
			for (DeviceConfigType type : DeviceConfigType.values()) {
				if (type != NONE && type.str().equals(qualifier)) {
					return type;
				}
			}
			return NONE;
		}
	}

	private final DeviceConfigType mDeviceConfigType;

	public DeviceConfigEntry(DeviceConfigType deviceConfigType) {
		mDeviceConfigType = deviceConfigType;
	}

	public boolean isFullMatch() {
		return mDeviceConfigType == DeviceConfigType.FULL;
	}

	public boolean isManufactorMatch() {
		return mDeviceConfigType == DeviceConfigType.BASE;
	}

	public boolean isDefaultMatch() {
		return mDeviceConfigType == DeviceConfigType.DEFAULT;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		boolean comma = false;
		// F marks a FULL entry; all other types, including BASE and DEFAULT, print as P.
		sb.append(isFullMatch() ? "F" : "P");
		sb.append("{");
		for (Map.Entry<String, String> entry : entrySet()) {
			if (comma) {
				sb.append(", ");
			}
			else {
				comma = true;
			}
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
		}
		sb.append("}");

		return sb.toString();
	}
}
