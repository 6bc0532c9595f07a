package com.ixvoza.callplus.utils.devices;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Custom devices definition.
 * Builds the tree structure of configurable data defined for custom devices.
 */
public class Device {
	private static final boolean TESTING_MODE = false;
	private static final String LOGTAG = Device.class.getName();
	public static final String TEST_DEVICE = "test"; 
	public static final int TEST_DEVICE_VERSION = 9;
	public String mModel;
	public String mBrand;
	public String mManufacturer;
	public Boolean mTctTrick;
	public List<Configuration> mConfigurations = new LinkedList<Configuration>();
	
	/**
	 * Gets the current platform DEVICE Model
	 */
	private static String getCurrentDeviceModel() {
		return Build.MODEL;
	}
	
	/**
	 * Gets the current platform DEVICE BRAND
	 */
	private static String getCurrentDeviceBrand() {
		return Build.BRAND;
	}
	
	/**
	 * Gets the current platform DEVICE Manufacturer
	 */
	private static String getCurrentDeviceManufacturer() {
		return Build.MANUFACTURER;
	}
	
	/**
	 * Gets the current platform SDK-API level
	 */
	private static int getCurrentDeviceVersion(){
	    return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Checks the current platform matches the current instance of Device being iterated over. Returns all possible match
	 * types as a set.
	 * @param context the Android context
	 * @return the set of DeviceMatchType or the empty set if NO match is found 
	 */
	public Set<DeviceMatchType> matchDevice(Context context) {
		Set<DeviceMatchType> matches = new HashSet<DeviceMatchType>();
		boolean currentModelMatch = false;
		boolean currentBrandMatch = false;
		if (mModel != null) {
			if (mModel.equalsIgnoreCase(getCurrentDeviceModel())) {
				currentModelMatch = true;
				matches.add(DeviceMatchType.MODEL);
			}
		} else {
			currentModelMatch = true;
		}
		// A null brand acts as a wildcard, but it is only checked once the model passed. A brand
		// mismatch clears the set, dropping any MODEL match already found.
		if (currentModelMatch && mBrand != null) {
			if (mBrand.equalsIgnoreCase(getCurrentDeviceBrand())) {
				currentBrandMatch = true;
				matches.add(DeviceMatchType.BRAND);
			} else {
				matches.clear();
			}
		} else if (currentModelMatch) {
			currentBrandMatch = true;
		}
		// A manufacturer mismatch empties the set even if model and brand matched, so every
		// non-null field must match for a non-empty result.
		if (currentBrandMatch && mManufacturer != null) {
			if (mManufacturer.equalsIgnoreCase(getCurrentDeviceManufacturer())) {
				// With the TCT flag set, a matching manufacturer counts only on a custom TCT
				// phone. Otherwise MANUFACTURER is left out, but earlier MODEL/BRAND matches are
				// kept.
				if (Boolean.TRUE.equals(mTctTrick)) {
					PhoneCapabilitiesUtils phoneCapUtils = PhoneCapabilitiesUtils.getInstance(context);
					if (phoneCapUtils.isCustomTCTPhone()) {
						matches.add(DeviceMatchType.MANUFACTURER);
					}
				} else {
					matches.add(DeviceMatchType.MANUFACTURER);
				}
			} else {
				matches.clear();
			}
		}
		// GENERIC marks an entry with no device fields at all. An entry whose only setting is a
		// true TCT flag never matches generically.
		if (matches.isEmpty() && mModel == null && mBrand == null && mManufacturer == null && !Boolean.TRUE.equals(mTctTrick)) {
			matches.add(DeviceMatchType.GENERIC);
		}
		StringBuilder sb = new StringBuilder("[ ");
		for (DeviceMatchType matchType : matches) {
			sb.append(matchType == null ? "NULL" : matchType.name());
			sb.append(',').append(' ');
		}
		// "[ " is 2 chars, so a longer builder holds entries. Drop the trailing ", ", e.g. "[
		// MODEL, " becomes "[ MODEL" before " ]".
		if (sb.length() > 2) {
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append(" ]");
		StringBuilder toLog = new StringBuilder("Matching ");
		toLog.append(toString()).append(" with internal model: ").append(getCurrentDeviceModel())
			.append(", manufacturer: ").append(getCurrentDeviceManufacturer()).append(", brand: ").append(getCurrentDeviceBrand())
			.append("; result = ").append(sb.toString());
		Logger.v(LOGTAG, toLog.toString());
		return matches;
	}
	
	/**
	 * Checks device configuration to determine its degrees of matching to {@link ConstraintsMatchType}
	 * @param context the context
	 * @param config the configuration to check
	 */
	public static Set<ConstraintsMatchType> matchConfigurationConstraints(Context context, Configuration config){
		Set<ConstraintsMatchType> matches = new HashSet<Device.ConstraintsMatchType>();
		// A missing or all-null constraints block matches every device as GENERIC.
		if (config.mConstraints == null || config.mConstraints.isEmpty()){
			matches.add(ConstraintsMatchType.GENERIC);
		} else {
			//check android-version constraint
			Constraints constr = config.mConstraints;
			// Min and max both add ANDROID_VERSION, which the set holds once. With min 21, max 28
			// and SDK 23 the result contains ANDROID_VERSION. With SDK 29 the method returns empty
			// at once.
			if (constr.mMinAndroidVersion != null) {
				if (getCurrentDeviceVersion() >= constr.mMinAndroidVersion) {
					matches.add(ConstraintsMatchType.ANDROID_VERSION);
				} else {
					matches.clear();
					return matches;
				}
			}
			if (constr.mMaxAndroidVersion != null) {
				if (getCurrentDeviceVersion() <= constr.mMaxAndroidVersion) {
					matches.add(ConstraintsMatchType.ANDROID_VERSION);
				} else {
					matches.clear();
					return matches;
				}
			}
			if (constr.mEmbedded != null) {
				// A failed embedded check returns an empty set right away, skipping the
				// default-dialer check.
				if (isSystemApp(context)) { //if the app is a system app, the device is considered embedded
					if (constr.mEmbedded) {
						matches.add(ConstraintsMatchType.EMBEDDED);
					} else {
						matches.clear();
						return matches;
					}
				} else { //device is not embedded
					if (constr.mEmbedded) {
						matches.clear();
						return matches;
					} else {
						matches.add(ConstraintsMatchType.EMBEDDED);
					}
				}
			}
			// As the last check, clearing here without returning still ends in an empty result.
			if (constr.mDefaultPhoneApp != null) {
				PhoneCapabilitiesUtils utils = PhoneCapabilitiesUtils.getInstance(context);
				if (utils.amItheDefaultDialer(context)) {
					if (constr.mDefaultPhoneApp) {
						matches.add(ConstraintsMatchType.DEFAULT_PHONE_APP);
					} else {
						matches.clear();
					}
				} else {
					if (constr.mDefaultPhoneApp) {
						matches.clear();
					} else {
						matches.add(ConstraintsMatchType.DEFAULT_PHONE_APP);
					}
				}
			}
		}
		return matches;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Device: [ ");
		sb.append("Model: ").append(mModel).append(" ").append("Brand: ").append(mBrand).append(" ")
			.append("Manufacturer: ").append(mManufacturer).append(" ").append("Tcttrick: ").append(mTctTrick).append(" ]");
		return sb.toString();
	}
	
	private static boolean isSystemApp(Context context){
		ApplicationInfo appInfo = context.getApplicationInfo();
		// The app counts as embedded when the FLAG_SYSTEM bit is set in its ApplicationInfo flags.
		return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
	
	public static enum DeviceMatchType{
		MODEL, BRAND, MANUFACTURER, GENERIC
	}
	
	public static enum ConstraintsMatchType{
		ANDROID_VERSION,
		EMBEDDED,
		DEFAULT_PHONE_APP,
		GENERIC
	}
	
	/**
	 * Defines a device configuration
	 */
	public static class Configuration {
		public Constraints mConstraints;
		public Map<String, Boolean> mPrivileges = new HashMap<String, Boolean>();
		public Map<String, Position> mPositions = new HashMap<String, Device.Position>();
		public Map<String, Integer> mDrawables = new HashMap<String, Integer>();
	}
	
	/**
	 * Defines the constraints of a configuration, to determine whether or not it is adequate for
	 * the current device.
	 */
	public static class Constraints {
		public Integer mMinAndroidVersion;
		public Integer mMaxAndroidVersion;
		public Boolean mEmbedded;
		public Boolean mDefaultPhoneApp;
		
		/**
		 * True only when every field is null, which makes the configuration GENERIC.
		 */
		public boolean isEmpty() {
			return (mMinAndroidVersion == null 
					&& mMaxAndroidVersion == null
					&& mEmbedded == null
					&& mDefaultPhoneApp == null);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("(min-android-version: ").append(mMinAndroidVersion).append(", max-android-version: ")
			.append(mMaxAndroidVersion).append(", embedded: ").append(mEmbedded).append(", default-phone-app: ")
			.append(mDefaultPhoneApp).append(")");
			return sb.toString();
		}
	}
		
	
	/**
	 * Defines view position parameters.
	 */
	public static class Position {
		public Integer mTop;
		public Integer mLeft;
		public Integer mRight;
		public Integer mBottom;
		public String mGravity;
		public Integer mComposerMargin;
		
		/**
		 * A null or empty gravity string counts as unset, the same as null numeric fields.
		 */
		public boolean isEmpty() {
			return (mTop == null 
					&& mLeft == null
					&& mRight == null
					&& mBottom == null
					&& mComposerMargin == null
					&& TextUtils.isEmpty(mGravity));
		}
	}
	
	//TESTING - FAKE DEVICE MODE
	public static boolean isTestingMode() {
		return TESTING_MODE;
	}
}
