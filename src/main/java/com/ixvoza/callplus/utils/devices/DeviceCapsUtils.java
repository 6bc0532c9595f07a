package com.ixvoza.callplus.utils.devices;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.widget.EditText;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.clientsettings.IClientSettingsAPI;
import com.ixvoza.common_library.clientsettings.entities.Value;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Resolves capability tags (privileges, positions, drawables) from the Device entries that match
 * this phone, and decides whether the default-phone-app alias is enabled. The alias flags are
 * static, so all instances share them.
 */
public class DeviceCapsUtils {

    private static final String LOGTAG = DeviceCapsUtils.class.getName();
    //white list tags
    public static final String WHITE_LIST_DISABLED = "whitelist-disabled";
    /**
     * Static, so areWeEnabledAsDefaultPhoneApp() works without an instance. Stays false until
     * initWhitelistAndBlacklistRule or enablePhoneApp runs.
     */
    private static boolean enabledDefaultPhoneApp;
    private static boolean ignoreDefaultPhoneAppWhitelist;
    // XML constants
    public static final String TUTORIALS_TOOLTIPS_DISABLED = "tutorials-tooltips-disabled";
    public static final String CALL_PRIVILEGED = "call-privileged";

    public static final String ALTERNATIVE_UX = "alternative_ux";
    public static final String EXPLICIT_TRANSFER = "explicit-transfer";
    public static final String MUTE_CALL = "mute-call";
    public static final String END_CALL = "end-call";
    public static final String MMI = "mmi";
    public static final String LOUD_SPEAKER_SPECIFIC = "loud_speaker_specific";
    public static final String PRECISE_STATE = "precise-state";
    public static final String SMART_COVER_LOCK_SCREEN_BEHAVIOUR = "smart-cover-lock-screen-behaviour";
    public static final String OPEN_EMERGENCY_CALL_SCREEN_DIRECTLY = "open-emergency-call-screen-directly";
    public static final String SHOW_DEFAULT_PHONE_APP_STICKY_BAR = "show-default-phone-app-sticky";
    public static final String MISSED_CALL_BADGE_ZTE = "missed-call-badge-zte";
    public static final String MISSED_CALL_BADGE_TCT = "missed-call-badge-tct";
    public static final String DO_NOT_SHOW_OVERLAY_PERMISSIONS = "do-not-show-overlay-permissions";


    private enum PropertyType {PRIVILEGE, POSITION, DRAWABLE}

    private Context mContext;

    private List<Pair<Set<Device.DeviceMatchType>, Device>> mDevices;

    /**
     * Static and shared by every instance; only enableAlternativeIncallButtonsPosition changes it,
     * and it defaults to false.
     */
    private static boolean alternativeIncallButtonsPosition = false;

    public DeviceCapsUtils(Context context, List<Device> devices) {
        mContext = context.getApplicationContext();
        if (mContext == null) {
            //as last chance
            mContext = context;
        }
        //we need this in order to initialize the phone capabilities object
        PhoneCapabilitiesUtils.getInstance(mContext);
        // List order sets priority, because getBestMatchProperty lets a later matching device
        // override an earlier one. Null entries and devices with an empty or null match set are
        // dropped, so every stored match set is non-empty.
        mDevices = new LinkedList<Pair<Set<Device.DeviceMatchType>, Device>>();

        for (Device device : devices) {
            if (device != null) {
                Set<Device.DeviceMatchType> deviceMatches = device.matchDevice(context);
                if (deviceMatches != null && !deviceMatches.isEmpty()) {
                    mDevices.add(new Pair<Set<Device.DeviceMatchType>, Device>(deviceMatches, device));
                }
            }
        }
        // toString walks mDevices, so this must stay after the list is filled.
        Logger.v(LOGTAG, toString());
        if (Device.isTestingMode()) {
            Logger.v(LOGTAG, "Is " + (isEndCallCapable() ? "" : "NOT ") + " end call capable");
        }
    }


    /**
     * Ends current call (if any).
     *
     * @return True, if call was ended.
     */
    public boolean endCall() {
        //if enable endCall
        if (isEndCallCapable()) {
            return PhoneCapabilitiesUtils.getInstance(mContext).endCall();
        }
        return false;
    }

    /**
     * Handles an MMI/USSD code.
     *
     * @param msg The USSD code msg.
     * @return True, if the code was handled.
     */
    public boolean handleCode(Activity activity, final String msg, final EditText clickedEditText) {
        if (isHandleCodeCapable()) {
            return PhoneCapabilitiesUtils.getInstance(mContext).handleCode(activity, msg, clickedEditText);
        }
        return false;
    }

    /**
     * Calls the certain number.
     *
     * @param contax    The Context.
     * @param number    The number.
     * @param simSlotId The SIM slot to call from.
     * @return True, if initiates the call proccess.
     */
    public boolean call(Context contax, String number, Integer simSlotId) {
        if (isCallPrivilegedCapable()) {
            return PhoneCapabilitiesUtils.getInstance(mContext).call(contax, number, true, simSlotId);
        }
        return false;
    }

    /**
     * Mutes the microphone.
     *
     * @param muteIt True, if mute.
     * @return True, if mute/unmute proccess initiates.
     */
    public boolean setMicMute(boolean muteIt) {
        return PhoneCapabilitiesUtils.getInstance(mContext).muteCall(muteIt);
    }


    /**
     * Checks of this shape need both the configured tag and the runtime check of
     * PhoneCapabilitiesUtils, with the tag evaluated first. The action methods above return false
     * without trying when either fails, but for setMicMute: each picked call unmutes the mic.
     */
    public boolean isEndCallCapable() {
        return isCapable(END_CALL) && PhoneCapabilitiesUtils.getInstance(mContext).isEndCallCapable();
    }


    public boolean isMuteCallCapable() {
        return isCapable(MUTE_CALL) && PhoneCapabilitiesUtils.getInstance(mContext).isMuteCapable();
    }

    public boolean isCallPrivilegedCapable() {
        return isCapable(CALL_PRIVILEGED) && PhoneCapabilitiesUtils.getInstance(mContext).isCallPrivilegedCapable();
    }

    public boolean weNeedToOpenEmergencyScreen() {
        return isCapable(OPEN_EMERGENCY_CALL_SCREEN_DIRECTLY);
    }

    public boolean isHandleCodeCapable() {
        return isCapable(MMI) && PhoneCapabilitiesUtils.getInstance(mContext).isHandleCodeCapable();
    }

    public boolean isPreciseStateCapable() {
        return isCapable(PRECISE_STATE) && PhoneCapabilitiesUtils.getInstance(mContext).isPreciseStateCapable();
    }

    /**
     * A tag that no matching configuration defines, or one holding a non-Boolean value, counts as
     * not capable.
     */
    public boolean isCapable(String privilegeTag) {
        Boolean privilege = getPrivilege(privilegeTag);
        //if the privilege it's specified then is enabled, otherwise no.
        return privilege == null ? false : privilege.booleanValue();
    }

    public boolean isExplicitTransferCallCapable() {
        return isCapable(EXPLICIT_TRANSFER) && PhoneCapabilitiesUtils.getInstance(mContext).isExplicitTransferCallCapable();
    }

    public boolean canShowDefaultPhoneAppStickyBar() {
        return isCapable(SHOW_DEFAULT_PHONE_APP_STICKY_BAR);
    }

    /**
     * Inverted tag: when the tag is absent this returns true, and only an explicit true hides the
     * sticky bar and tutorial.
     */
    public boolean canShowOverlayPermissionStickybarAndTutorial() {
        return !isCapable(DO_NOT_SHOW_OVERLAY_PERMISSIONS);
    }

    public boolean isSmartCoverLockScreenSupported() {
        return isCapable(SMART_COVER_LOCK_SCREEN_BEHAVIOUR);
    }

    public boolean alternativeIncallButtonsPosition() {
        return alternativeIncallButtonsPosition;
    }

    /**
     * Check if ZTE badge is capable
     *
     * @return true if is capable
     */
    public boolean isZTEBadgeCapable() {
        return isCapable(MISSED_CALL_BADGE_ZTE);
    }

    /**
     * Check if TCT badge is capable
     *
     * @return true if is capable
     */
    public boolean isTCTBadgeCapable() {
        return isCapable(MISSED_CALL_BADGE_TCT);
    }


    /**
     * Decides the alias state in this order. The XML default is true when the whitelist is off for
     * this device or the device is in c_phone_app_white_list. The SharedPreferences ignore flag
     * forces true. Otherwise the downloaded blacklist forces false, and failing that the
     * downloaded whitelist may replace the default. Example: whitelist enabled, device absent from
     * the XML list (default false), backend whitelist non-empty and containing the device, giving
     * true.
     */
    public void initWhitelistAndBlacklistRule(Context context) {
        Logger.d(LOGTAG, "initWhitelistAndBlacklistRule()");
        boolean isDefaultPhoneApp;
        //case if the whitelist should be enabled for this device.
        if (!isWhiteListEnabledForThisDevice(context) || DevicesConfigurationParser.checkCallPlusWhiteList(context, R.xml.c_phone_app_white_list)) {
            //if inside the xml list then it will be clear to go.
            isDefaultPhoneApp = true;
        } else {
            isDefaultPhoneApp = false;
        }
        Logger.d(LOGTAG, "Default value (from xml white list): " + (isDefaultPhoneApp ? "ENABLE" : "DISABLE"));
        //the downloaded white/blacklists can be ignored via a SharedPreferences flag
        SharedPreferences sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        // The key must match the one written in setIgnoreDefaultPhoneAppWhitelist. The static flag
        // is refreshed from storage on every run.
        ignoreDefaultPhoneAppWhitelist = sp.getBoolean("IGNORE_DEFAULT_PHONE_APP_WHITELIST", false);
        // The blacklist is checked first, so a device on both downloaded lists ends up disabled.
        if (!ignoreDefaultPhoneAppWhitelist) {
            Logger.d(LOGTAG, "Checking downloaded Blacklist and Whitelist");
            // check if device is in BlackListed
            if (isBlackListed()) {
                // DISABLE
                isDefaultPhoneApp = false;
            } else {
                // check if device is in WhiteListed and enable isDefaultPhoneApp to true if it is true
                isDefaultPhoneApp = checkWhitelist(context, isDefaultPhoneApp);
            }
        } else {
            Logger.d(LOGTAG, "Whitelist is ignored via SP");
            // The ignore flag overrides the XML result and both downloaded lists.
            isDefaultPhoneApp = true;
        }
        enablePhoneApp(context, isDefaultPhoneApp);
    }

    /**
     * Check if devices is blacklisted
     *
     * @return true if is blacklisted and only in case that the list is not empty.
     */
    private boolean isBlackListed() {
        // A missing settings API or a null or empty downloaded blacklist means not blacklisted.
        // Unlike the whitelist, the blacklist applies even when the whitelist is disabled for this
        // device.
        Logger.d(LOGTAG, "isBlackListed()");
        IClientSettingsAPI clientSettingsAPI = Utility.getClientSettingsAPI();
        if (clientSettingsAPI != null) {
            //get blacklist retrieved from backend
            List<Value> blackList = clientSettingsAPI.getDefaultPhoneAppBlacklist();
            Logger.d(LOGTAG, "Checking if blacklisted. BlackList: " + ((blackList != null) ? "size=" + blackList.size() : "NULL"));
            if (blackList != null && blackList.size() > 0) {
                boolean isDevicePresent = DevicesConfigurationParser.isDevicePresentInList(blackList);
                Logger.d(LOGTAG, "Device is " + (isDevicePresent ? "" : "NOT") + " blacklisted.");
                return isDevicePresent;
            }
        }
        return false;
    }

    /**
     * Check if devices is whitelisted
     *
     * @return true if is whitelisted and only in case that the list is not empty.
     */
    private boolean checkWhitelist(Context context, boolean defaultEnabledValue) {
        // Returns defaultEnabledValue unchanged unless three things hold: the whitelist is enabled
        // for this device, the API is present, and the list is non-empty. Then presence in the
        // list alone decides, so a true default can turn false.
        Logger.d(LOGTAG, "checkWhitelist with defaultEnabledValue: " + defaultEnabledValue);
        boolean toEnable = defaultEnabledValue;
        //case if the whitelist should be enabled for this device.
        if (isWhiteListEnabledForThisDevice(context)) {
            //check the whitelist retrieved from backend
            IClientSettingsAPI clientSettingsAPI = Utility.getClientSettingsAPI();
            if (clientSettingsAPI != null) {
                List<Value> whiteList = clientSettingsAPI.getDefaultPhoneAppWhitelist();
                Logger.d(LOGTAG, "Checking if whitelisted. Whitelist: " + ((whiteList != null) ? "size=" + whiteList.size() : "NULL"));
                if (whiteList != null && whiteList.size() > 0) {
                    boolean isDevicePresent = DevicesConfigurationParser.isDevicePresentInList(whiteList);
                    Logger.d(LOGTAG, "Device is " + (isDevicePresent ? "" : "NOT") + " whitelisted.");
                    toEnable = isDevicePresent;
                }
            }
        } else {
            Logger.d(LOGTAG, "Whitelist not enabled for this device");
        }
        return toEnable;
    }

    /**
     * Returns null when the configuration does not define propertyName for that type.
     */
    private Object getConfigurationProperty(Device.Configuration configuration, String propertyName, DeviceCapsUtils.PropertyType propertyType) {
        Object result = null;
        switch (propertyType) {
            case PRIVILEGE:
                result = configuration.mPrivileges.get(propertyName);
                break;
            case POSITION:
                result = configuration.mPositions.get(propertyName);
                break;
            case DRAWABLE:
                result = configuration.mDrawables.get(propertyName);
                break;
        }
        return result;
    }


    /**
     * Picks one value for propertyName across all matching devices and configurations. The first
     * candidate is taken. Among devices, the later one in mDevices wins. Within one device, a
     * later configuration replaces the best, except that a second GENERIC-only match does not
     * replace a GENERIC-only best. Returns null when nothing defines the property.
     */
    private Object getBestMatchProperty(String propertyName, DeviceCapsUtils.PropertyType propertyType) {
        Object bestresults = null;
        if (mDevices != null) {
            Set<Device.DeviceMatchType> bestDeviceMatches = null;
            Device bestMatchedDevice = null;
            Set<Device.ConstraintsMatchType> bestConstraintsMatches = null;
            for (Pair<Set<Device.DeviceMatchType>, Device> pair : mDevices) {
                //We need to check al the devices since we want to find the best one
                Set<Device.DeviceMatchType> deviceMatches = pair.first;
                Device device = pair.second;
                List<Device.Configuration> configurations = device.mConfigurations;
                if (configurations != null) {
                    for (Device.Configuration configuration : configurations) {
                        //Check if the constraints match and if they match check if they have the parameter we are finding
                        Set<Device.ConstraintsMatchType> constraintsMatches = Device.matchConfigurationConstraints(mContext, configuration);
                        // Only configurations whose constraints match at least one type are
                        // candidates, so every saved constraint set is non-empty.
                        if (constraintsMatches != null && !constraintsMatches.isEmpty()) {
                            Object results = getConfigurationProperty(configuration, propertyName, propertyType);
                            if (results != null) {
                                //We have a candidate.
                                boolean saveToBest = false;
                                if (bestresults == null) {
                                    //We don't have any result, so we win
                                    saveToBest = true;
                                } else {
                                    //cases
                                    //similar device or best device
                                    boolean sameDevice = (device == bestMatchedDevice);

                                    //similar or better device config matches
                                    if (sameDevice) {
                                        // The else branch below is defensive, since saved
                                        // constraint sets are never empty.
                                        if (bestConstraintsMatches != null && !bestConstraintsMatches.isEmpty()) {
                                            //we have already a result, check the constraints results
                                            if (bestConstraintsMatches.size() == 1 && bestConstraintsMatches.contains(Device.ConstraintsMatchType.GENERIC)) {
                                                if (constraintsMatches.size() > 1 || !constraintsMatches.contains(Device.ConstraintsMatchType.GENERIC)) {
                                                    //we have a param that is concrete, while the best is generic
                                                    saveToBest = true;
                                                } else {
                                                    Logger.w(LOGTAG, "Two configuration matched in the same device and they are both generic. Please check it " + device);
                                                }
                                            } else {
                                                //Best is not a single generic match, the later configuration wins
                                                saveToBest = true;
                                            }
                                        } else {
                                            Logger.w(LOGTAG, "Something fishy while checking constraints in device best match " + propertyType + ": " + propertyName);
                                            saveToBest = true;
                                        }
                                    } else {
                                        // mDevices holds only non-empty match sets and both
                                        // branches save, so across devices the last one in list
                                        // order always takes over.
                                        if (bestDeviceMatches != null && !bestDeviceMatches.isEmpty()) {
                                            //We have one with lower priority, we win
                                            saveToBest = true;
                                        } else {
                                            Logger.w(LOGTAG, "Something fishy while checking device match in device best match " + propertyType + ": " + propertyName);
                                            saveToBest = true;
                                        }
                                    }
                                }
                                if (saveToBest) {
                                    bestDeviceMatches = deviceMatches;
                                    bestMatchedDevice = device;
                                    bestresults = results;
                                    bestConstraintsMatches = constraintsMatches;
                                }
                            }
                        }
                    }
                }
            }
        }
        Logger.v(LOGTAG, "Best match for " + propertyName + " " + propertyType + ((bestresults == null) ? "NOT found" : "found: " + bestresults));
        return bestresults;
    }

    public Boolean getPrivilege(String name) {
        // A value of another type is treated as absent and yields null.
        Object results = getBestMatchProperty(name, DeviceCapsUtils.PropertyType.PRIVILEGE);
        Boolean returnResult = null;
        if (results instanceof Boolean) {
            returnResult = (Boolean) results;
        }
        return returnResult;
    }

    public Device.Position getPosition(String name) {
        Object results = getBestMatchProperty(name, DeviceCapsUtils.PropertyType.POSITION);
        Device.Position returnResult = null;
        if (results instanceof Device.Position) {
            returnResult = (Device.Position) results;
        }
        return returnResult;
    }

    public Integer getDrawable(String name) {
        Object results = getBestMatchProperty(name, DeviceCapsUtils.PropertyType.DRAWABLE);
        Integer returnResult = null;
        if (results instanceof Integer) {
            returnResult = (Integer) results;
        }
        return returnResult;
    }

    public boolean haveAlternativeUX() {
        return isCapable(ALTERNATIVE_UX);
    }

    public boolean haveAlternativeLoudSpeakerIcon() {
        return isCapable(LOUD_SPEAKER_SPECIFIC);
    }

    public boolean isTutorialsTooltipsEnabled() {
        return !isCapable(TUTORIALS_TOOLTIPS_DISABLED);
    }

    //Check if Whitelist is enable for this device thanks the tag WHITE_LIST_DISABLED.
    //If yes the whitelist is not considered, otherwise the resource flag decides.
    public boolean isWhiteListEnabledForThisDevice(Context context) {
        boolean checkParameter;
        if (isCapable(WHITE_LIST_DISABLED)) {
            Logger.d(LOGTAG, "isCapable: The white list it's disabled!");
            checkParameter = false;
        } else {
            checkParameter = context.getResources().getBoolean(R.bool.c_whitelist_enabled);
            Logger.d(LOGTAG, "checkParameter: The white list it's " + (checkParameter ? " enabled!" : " disabled!"));
        }
        return checkParameter;
    }

    /**
     * Records the flag before toggling the alias, so areWeEnabledAsDefaultPhoneApp reflects the
     * request even while the component change is applied.
     */
    public static void enablePhoneApp(Context context, boolean enable) {
        enabledDefaultPhoneApp = enable;
        enableManifestPhoneAppAlias(context, enabledDefaultPhoneApp);
    }

    public static void enableAlternativeIncallButtonsPosition(boolean enable) {
        alternativeIncallButtonsPosition = enable;
    }

    private static void enableManifestPhoneAppAlias(Context context, boolean enable) {
        PackageManager p = context.getPackageManager();
        if (enable) {
            // The component must exist in this package or PackageManager throws
            // IllegalArgumentException. DONT_KILL_APP keeps the process running while the alias
            // state changes.
            p.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                            "com.ixvoza.callplus.default_dial"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            Logger.d(LOGTAG, "The Phone App it's enabled!");
        } else {
            p.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                            "com.ixvoza.callplus.default_dial"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Logger.d(LOGTAG, "The Phone App it's disabled!");
        }
    }

    public static void setIgnoreDefaultPhoneAppWhitelist(Context context, boolean isAppDefaultPhone) {
        SharedPreferences sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the rule re-run just below reads the new value. The
        // key must match the one read in initWhitelistAndBlacklistRule.
        sp.edit().putBoolean("IGNORE_DEFAULT_PHONE_APP_WHITELIST", isAppDefaultPhone).commit();
        // Assumes the app init interface is an ICPlusInitImpl; any other type throws
        // ClassCastException here.
        ICPlusInitImpl cPlusInitImpl = (ICPlusInitImpl) COMLibImpl.getCPlusCommonApp().getAppInitInterface();
        cPlusInitImpl.initWhitelistAndBlacklistRule();
    }

    public static boolean isIgnoreDefaultPhoneAppWhitelist() {
        return ignoreDefaultPhoneAppWhitelist;
    }

    public static boolean areWeEnabledAsDefaultPhoneApp() {
        //if ignore it's enabled we just ignore the manifest phone app alias
        return ignoreDefaultPhoneAppWhitelist || enabledDefaultPhoneApp;
    }

    @Override
    public String toString() {
        // Output example with two matches: "DeviceCapsUtils: device matches: [A matches: [X], B
        // matches: [Y]]".
        StringBuilder sb = new StringBuilder("DeviceCapsUtils: device matches: [");
        for (Pair<Set<Device.DeviceMatchType>, Device> pair : mDevices) {
            sb.append(pair.second).append(" matches: ").append(pair.first).append(',').append(' ');
        }
        //assuming we have at least one or non added
        if (',' == sb.charAt(sb.length() - 2)) {
            // Two deletions strip the trailing ", " left by the last pair; with no pairs the check
            // fails and nothing is removed.
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(']');
        return sb.toString();
    }
}
