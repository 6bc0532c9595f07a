/*
 * Declares the catalogue of typed setting keys for the application and for supplementary call
 * services. Each public constant is built once, when the class initializes, by passing a SettingId
 * constant and a SettingValue.Type to SettingKeyUtils, and for several enum-valued keys an enum
 * Class as well. The three generic arguments fix the Java types that callers exchange through that
 * key. App settings come from newSyncKey as SyncSettingKey, while supplementary-service settings
 * come from newAsyncKey as AsyncSettingKey. SettingId also maps a plain int position back to an
 * identifier, so the declaration order of its constants is part of its contract.
 */
package com.dortatra.wcl.api.settings;

import android.util.Pair;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import java.util.List;
import java.util.Map;

/**
 * Has no instance fields or constructor logic, and every member shown is static, so callers reach
 * the keys through the class name.
 */
public class Settings {


  /**
   * fromInt resolves an int by position in values(), so each constant's int is its place in this
   * list, starting at 0. Adding, removing or reordering constants changes the int of every
   * constant after that point. Every constant here is paired with exactly one key field below.
   */
  public enum SettingId {
    /**
     * Position 0, so fromInt(0) returns this constant.
     */
    ID_APPSETTINGS_ADDITIONALCONFIGSETTINGS,
    ID_APPSETTINGS_AVATARFILESPATH,
    ID_APPSETTINGS_CALLACTIONONCSCALL,
    ID_APPSETTINGS_CALLWAITINGENABLE,
    ID_APPSETTINGS_CONFIGUTILSDEFAULTMCC,
    ID_APPSETTINGS_ENHANCEDFCDENABLED,
    ID_APPSETTINGS_FIRSTRUN,
    ID_APPSETTINGS_FORMATTEDSTRING,
    ID_APPSETTINGS_FTAUTOACCEPTCFG,
    ID_APPSETTINGS_FTAUTOACCEPTMOBILEAUDIOSCFG,
    ID_APPSETTINGS_FTAUTOACCEPTMOBILEIMAGESCFG,
    ID_APPSETTINGS_FTAUTOACCEPTMOBILEOTHERCFG,
    ID_APPSETTINGS_FTAUTOACCEPTMOBILEVIDEOSCFG,
    ID_APPSETTINGS_FTAUTOACCEPTROAMINGAUDIOSCFG,
    ID_APPSETTINGS_FTAUTOACCEPTROAMINGIMAGESCFG,
    ID_APPSETTINGS_FTAUTOACCEPTROAMINGOTHERCFG,
    ID_APPSETTINGS_FTAUTOACCEPTROAMINGVIDEOSCFG,
    ID_APPSETTINGS_FTAUTOACCEPTWIFIAUDIOSCFG,
    ID_APPSETTINGS_FTAUTOACCEPTWIFIIMAGESCFG,
    ID_APPSETTINGS_FTAUTOACCEPTWIFIOTHERCFG,
    ID_APPSETTINGS_FTAUTOACCEPTWIFIVIDEOSCFG,
    ID_APPSETTINGS_FTPLUGINREGEXMAP,
    ID_APPSETTINGS_LANGUAGE,
    ID_APPSETTINGS_MASTERSWITCH,
    ID_APPSETTINGS_MAXMMSSIZE,
    ID_APPSETTINGS_OIROVERRIDE,
    ID_APPSETTINGS_PRIMARYDEVICE,
    ID_APPSETTINGS_RECEIVEDFILESPATH,
    ID_APPSETTINGS_REPORTINGENABLED,
    ID_APPSETTINGS_ROAMINGAUTOACCEPTCFG,
    ID_APPSETTINGS_SENDIMDISPLAYNOTIFICATIONENABLED,
    ID_APPSETTINGS_SENDPRESENCECONTACTSONLY,
    ID_APPSETTINGS_SERVICEENABLED,
    ID_APPSETTINGS_SMSDELIVERYREPORTSENABLED,
    ID_APPSETTINGS_SOUNDFILEPATH,
    ID_APPSETTINGS_TIPENABLED,
    ID_APPSETTINGS_TIROVERRIDE,
    ID_APPSETTINGS_TRIALID,
    ID_APPSETTINGS_USELASTACTIVEENABLED,
    ID_APPSETTINGS_VIBRATEONRINGENABLED,
    ID_APPSETTINGS_VIDEOQUALITYCELLULAR,
    ID_APPSETTINGS_VIDEOQUALITYWIDEBAND,
    ID_APPSETTINGS_VIDEOSHAREALLOWEDNETWORKS,
    ID_APPSETTINGS_VOICEOVERWIFIENABLED,
    ID_APPSETTINGS_VOICEOVERWIFISSIDS,
    /**
     * Position 45, the last app-setting id. A constant inserted anywhere above this line shifts
     * this one and all twelve supplementary-service ids that follow.
     */
    ID_APPSETTINGS_AUTODELETEMESSAGESBLOCKCONTACTS,
    /**
     * Supplementary-service ids run from position 46 here to 57 at the end of the list, so
     * fromInt(46) returns this constant.
     */
    ID_SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
    ID_SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_ROAMING,
    ID_SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL,
    ID_SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC,
    ID_SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL,
    ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_ENABLED,
    ID_SUPPSERVICESSETTINGS_CALL_FORWARGING_NO_REPLY_TIME,
    ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY,
    ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NO_ANSWER,
    ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REACHABLE,
    ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REGISTERED,
    /**
     * Position 57, the highest, so fromInt(57) returns it and fromInt(58) yields null. The
     * semicolon ends the constant list, which Java requires before the enum can declare a method.
     */
    ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_UNCONDITIONAL;

    /**
     * Turns a position back into its constant, and returns null instead of throwing when i is
     * negative or is 58 or more. Being private, it can be called only from code inside Settings.
     */
    private static SettingId fromInt(int i) {
      SettingId ret = null;
      // values() returns a fresh copy of the constant array on each call, so indexing it never
      // alters the enum itself.
      try {
        // Example: i = 2 yields ID_APPSETTINGS_CALLACTIONONCSCALL, the third constant. i = -1 or i
        // = 58 throws ArrayIndexOutOfBoundsException, which the catch below absorbs.
        ret = SettingId.values()[i];
      } catch (Exception e) {
        // Every exception from the lookup becomes null, so callers must test the result for null
        // rather than catch anything.
        ret = null;
      }
      return ret;
    }
  };


  // *************************************************************
  // App Settings definitions
  //
  public static final SyncSettingKey<Map<String, String>, Pair<String, String>, AppSettingsDefinitions.ConfigJobType> APPSETTINGS_ADDITIONALCONFIGSETTINGS =
      SettingKeyUtils.<Map<String, String>, Pair<String, String>, AppSettingsDefinitions.ConfigJobType>newSyncKey(
          SettingId.ID_APPSETTINGS_ADDITIONALCONFIGSETTINGS,
          SettingValue.Type.TYPE_MAP_STRING_STRING);

  /**
   * String value stored as TYPE_STRING, with Void for both trailing type arguments. Most keys in
   * this class use that simplest shape.
   */
  public static final SyncSettingKey<String, Void, Void> APPSETTINGS_AVATARFILESPATH =
      SettingKeyUtils.<String, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_AVATARFILESPATH,
          SettingValue.Type.TYPE_STRING);

  /**
   * Uses the CallAction enum as its Java type over TYPE_INT32 storage. Unlike the other INT32 enum
   * keys here, it is built through the two-argument newSyncKey without an enum Class.
   */
  public static final SyncSettingKey<AppSettingsDefinitions.CallAction, Void, Void> APPSETTINGS_CALLACTIONONCSCALL =
      SettingKeyUtils.<AppSettingsDefinitions.CallAction, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_CALLACTIONONCSCALL,
          SettingValue.Type.TYPE_INT32);

  /**
   * Plain boolean key. Its Java type Boolean matches TYPE_BOOL, and it takes no extra typed
   * argument.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_CALLWAITINGENABLE =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_CALLWAITINGENABLE,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Boolean key in the same shape as the one above, stored as TYPE_BOOL.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FIRSTRUN =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FIRSTRUN,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Typed with Integer as the second argument and AppSettingsFormatData as the third. It is one of
   * only three app keys whose third argument is not Void; ADDITIONALCONFIGSETTINGS and
   * SOUNDFILEPATH are the other two.
   */
  public static final SyncSettingKey<String, Integer, AppSettingsFormatData> APPSETTINGS_FORMATTEDSTRING =
      SettingKeyUtils.<String, Integer, AppSettingsFormatData>newSyncKey(
          SettingId.ID_APPSETTINGS_FORMATTEDSTRING,
          SettingValue.Type.TYPE_STRING);

  /**
   * Enum value stored as TYPE_INT32. Generic types are erased at runtime, so the
   * FTAutoAccept.class argument is the only runtime record of which enum SettingKeyUtils must map
   * the stored integer to.
   */
  public static final SyncSettingKey<AppSettingsDefinitions.FTAutoAccept, Void, Void> APPSETTINGS_FTAUTOACCEPTCFG =
      SettingKeyUtils.<AppSettingsDefinitions.FTAutoAccept, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTCFG,
          SettingValue.Type.TYPE_INT32,
          AppSettingsDefinitions.FTAutoAccept.class);

  /**
   * First of twelve boolean keys named for three contexts (mobile, roaming, wifi) across four
   * content kinds (audios, images, other, videos). Each has its own SettingId, which gives 3 × 4 =
   * 12 separate keys instead of one key with a typed argument.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTMOBILEAUDIOSCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTMOBILEAUDIOSCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTMOBILEIMAGESCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTMOBILEIMAGESCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTMOBILEOTHERCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTMOBILEOTHERCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTMOBILEVIDEOSCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTMOBILEVIDEOSCFG,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Roaming row of that grid. These four keys are distinct from the single ROAMINGAUTOACCEPTCFG
   * boolean further down.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTROAMINGAUDIOSCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTROAMINGAUDIOSCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTROAMINGIMAGESCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTROAMINGIMAGESCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTROAMINGOTHERCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTROAMINGOTHERCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTROAMINGVIDEOSCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTROAMINGVIDEOSCFG,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Wifi row of the grid. Like the other rows, it is declared in the order audios, images, other,
   * videos.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTWIFIAUDIOSCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTWIFIAUDIOSCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTWIFIIMAGESCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTWIFIIMAGESCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTWIFIOTHERCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTWIFIOTHERCFG,
          SettingValue.Type.TYPE_BOOL);

  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_FTAUTOACCEPTWIFIVIDEOSCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTAUTOACCEPTWIFIVIDEOSCFG,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Stored as TYPE_VECTOR_PAIR_STRING_STRING and typed as a List of Pairs. Unlike the Map used by
   * ADDITIONALCONFIGSETTINGS, a List keeps entry order and allows the same first string to appear
   * more than once.
   */
  public static final SyncSettingKey<List<Pair<String, String>>, Void, Void> APPSETTINGS_FTPLUGINREGEXMAP =
      SettingKeyUtils.<List<Pair<String, String>>, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_FTPLUGINREGEXMAP,
          SettingValue.Type.TYPE_VECTOR_PAIR_STRING_STRING);


  /***
   * The application's preferred language.
   */
  public static final SyncSettingKey<String, Void, Void> APPSETTINGS_LANGUAGE =
      SettingKeyUtils.<String, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_LANGUAGE,
          SettingValue.Type.TYPE_STRING);

  /**
   * Another enum over TYPE_INT32 that passes its enum Class, as FTAUTOACCEPTCFG does.
   */
  public static final SyncSettingKey<AppSettingsDefinitions.MasterSwitch, Void, Void> APPSETTINGS_MASTERSWITCH =
      SettingKeyUtils.<AppSettingsDefinitions.MasterSwitch, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_MASTERSWITCH,
          SettingValue.Type.TYPE_INT32,
          AppSettingsDefinitions.MasterSwitch.class);

  /***
   * Maximum size to use for MMS sending.
   */
  public static final SyncSettingKey<Long, Void, Void> APPSETTINGS_MAXMMSSIZE =
      SettingKeyUtils.<Long, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_MAXMMSSIZE,
          SettingValue.Type.TYPE_UINT64);

  /***
   * Override of the OIR rules.
   */
  public static final SyncSettingKey<AppSettingsDefinitions.OIROverride, Void, Void> APPSETTINGS_OIROVERRIDE =
      SettingKeyUtils.<AppSettingsDefinitions.OIROverride, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_OIROVERRIDE,
          SettingValue.Type.TYPE_INT32,
          AppSettingsDefinitions.OIROverride.class);

  /***
   * Defines if the device is the primary device of the user or not.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_PRIMARYDEVICE =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_PRIMARYDEVICE,
          SettingValue.Type.TYPE_BOOL);

  /***
   * Path where we store the attachments received, per media type.
   */
  public static final SyncSettingKey<String, MediaType, Void> APPSETTINGS_RECEIVEDFILESPATH =
      SettingKeyUtils.<String, MediaType, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_RECEIVEDFILESPATH,
          SettingValue.Type.TYPE_STRING);


  /**
   * Boolean key of the plain shape, stored as TYPE_BOOL.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_REPORTINGENABLED =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_REPORTINGENABLED,
          SettingValue.Type.TYPE_BOOL);

  /**
   * A single boolean, separate from the four per-kind roaming keys above. Changing one does not,
   * within this class, touch the others.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_ROAMINGAUTOACCEPTCFG =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_ROAMINGAUTOACCEPTCFG,
          SettingValue.Type.TYPE_BOOL);

  /***
   * Enables/disables a service, per service name.
   */
  public static final SyncSettingKey<Boolean, AppSettingsDefinitions.ServiceName, Void> APPSETTINGS_SERVICEENABLED =
      SettingKeyUtils.<Boolean, AppSettingsDefinitions.ServiceName, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_SERVICEENABLED,
          SettingValue.Type.TYPE_BOOL);

  /***
   * Defines if enhanced FCD is enabled.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_ENHANCEDFCDENABLED =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_ENHANCEDFCDENABLED,
          SettingValue.Type.TYPE_BOOL);

  /***
   * Sets a sound file path, keyed by an integer id.
   */
  public static final SyncSettingKey<String, Integer, String> APPSETTINGS_SOUNDFILEPATH =
      SettingKeyUtils.<String, Integer, String>newSyncKey(
          SettingId.ID_APPSETTINGS_SOUNDFILEPATH,
          SettingValue.Type.TYPE_STRING);

  /**
   * Boolean key of the plain shape, stored as TYPE_BOOL.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_TIPENABLED =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_TIPENABLED,
          SettingValue.Type.TYPE_BOOL);

  /**
   * String key of the plain shape, stored as TYPE_STRING.
   */
  public static final SyncSettingKey<String, Void, Void> APPSETTINGS_TRIALID =
      SettingKeyUtils.<String, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_TRIALID,
          SettingValue.Type.TYPE_STRING);

  /***
   * The app's default MCC used in configutils.
   */
  public static final SyncSettingKey<String, Void, Void> APPSETTINGS_CONFIGUTILSDEFAULTMCC =
      SettingKeyUtils.<String, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_CONFIGUTILSDEFAULTMCC,
          SettingValue.Type.TYPE_STRING);

  /***
   * Override of the TIR rules.
   */
  public static final SyncSettingKey<AppSettingsDefinitions.TIROverride, Void, Void> APPSETTINGS_TIROVERRIDE =
      SettingKeyUtils.<AppSettingsDefinitions.TIROverride, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_TIROVERRIDE,
          SettingValue.Type.TYPE_INT32,
          AppSettingsDefinitions.TIROverride.class);

  /**
   * Boolean key whose second type argument is URI, the same shape as
   * SENDIMDISPLAYNOTIFICATIONENABLED. Calls made through it are typed with a URI in that position.
   */
  public static final SyncSettingKey<Boolean, URI, Void> APPSETTINGS_USELASTACTIVEENABLED =
      SettingKeyUtils.<Boolean, URI, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_USELASTACTIVEENABLED,
          SettingValue.Type.TYPE_BOOL);

  /***
   * Defines if the phone's vibrate mode for notification sound is on.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_VIBRATEONRINGENABLED =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_VIBRATEONRINGENABLED,
          SettingValue.Type.TYPE_BOOL);

  /***
   * Defines the preferred video quality to use in a cellular network connection.
   */
  public static final SyncSettingKey<AppSettingsDefinitions.VideoQuality, Void, Void> APPSETTINGS_VIDEOQUALITYCELLULAR =
      SettingKeyUtils.<AppSettingsDefinitions.VideoQuality, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_VIDEOQUALITYCELLULAR,
          SettingValue.Type.TYPE_INT32,
          AppSettingsDefinitions.VideoQuality.class);

  /***
   * Defines the preferred video quality to use in a wifi/wideband connection.
   */
  public static final SyncSettingKey<AppSettingsDefinitions.VideoQuality, Void, Void> APPSETTINGS_VIDEOQUALITYWIDEBAND =
      SettingKeyUtils.<AppSettingsDefinitions.VideoQuality, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_VIDEOQUALITYWIDEBAND,
          SettingValue.Type.TYPE_INT32,
          AppSettingsDefinitions.VideoQuality.class);

  /***
   * Defines the types of network we should check before allowing a video share.
   * This value can be an ORed combination of network flags.
   */
  public static final SyncSettingKey<Integer, Void, Void> APPSETTINGS_VIDEOSHAREALLOWEDNETWORKS =
      SettingKeyUtils.<Integer, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_VIDEOSHAREALLOWEDNETWORKS,
          SettingValue.Type.TYPE_INT32);


  /**
   * Boolean key of the plain shape, stored as TYPE_BOOL.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_VOICEOVERWIFIENABLED =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_VOICEOVERWIFIENABLED,
          SettingValue.Type.TYPE_BOOL);

  /**
   * List<String> stored as TYPE_VECTOR_STRING. The list keeps order and can hold duplicate
   * entries.
   */
  public static final SyncSettingKey<List<String>, Void, Void> APPSETTINGS_VOICEOVERWIFISSIDS =
      SettingKeyUtils.<List<String>, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_VOICEOVERWIFISSIDS,
          SettingValue.Type.TYPE_VECTOR_STRING);

  /**
   * Boolean key with URI as its second type argument, matching USELASTACTIVEENABLED.
   */
  public static final SyncSettingKey<Boolean, URI, Void> APPSETTINGS_SENDIMDISPLAYNOTIFICATIONENABLED =
      SettingKeyUtils.<Boolean, URI, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_SENDIMDISPLAYNOTIFICATIONENABLED,
          SettingValue.Type.TYPE_BOOL);

  /***
   * Defines which presence information to send to others
   * (all contacts, all user's devices, or no one)
   */
  public static final SyncSettingKey<AppSettingsDefinitions.SharePresenceInfo, Void, Void> APPSETTINGS_SENDPRESENCECONTACTSONLY =
      SettingKeyUtils.<AppSettingsDefinitions.SharePresenceInfo, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_SENDPRESENCECONTACTSONLY,
          SettingValue.Type.TYPE_INT32,
          AppSettingsDefinitions.SharePresenceInfo.class);

  /**
   * Boolean key of the plain shape. It is the last but one of the sync app keys.
   */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_SMSDELIVERYREPORTSENABLED =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_SMSDELIVERYREPORTSENABLED,
          SettingValue.Type.TYPE_BOOL);


  /** Enables automatic deletion of messages from blocked contacts. */
  public static final SyncSettingKey<Boolean, Void, Void> APPSETTINGS_AUTODELETEMESSAGESBLOCKCONTACTS =
      SettingKeyUtils.<Boolean, Void, Void>newSyncKey(
          SettingId.ID_APPSETTINGS_AUTODELETEMESSAGESBLOCKCONTACTS,
          SettingValue.Type.TYPE_BOOL);



  // *************************************************************
  // SuppServices Settings definitions
  //
  public static final AsyncSettingKey<Boolean, Boolean, Void> SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED =
      SettingKeyUtils.<Boolean, Boolean, Void>newAsyncKey(
          SettingId.ID_SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Built by newAsyncKey, so it is typed AsyncSettingKey. Code written for SyncSettingKey cannot
   * accept it without going through that type.
   */
  public static final AsyncSettingKey<Boolean, Void, Void> SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_ROAMING =
      SettingKeyUtils.<Boolean, Void, Void>newAsyncKey(
          SettingId.ID_SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_ROAMING,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Async boolean key with Void in both trailing type positions, like ROAMING above.
   */
  public static final AsyncSettingKey<Boolean, Void, Void> SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL =
      SettingKeyUtils.<Boolean, Void, Void>newAsyncKey(
          SettingId.ID_SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Same shape as INTERNATIONAL. Only the SettingId passed here tells the two keys apart.
   */
  public static final AsyncSettingKey<Boolean, Void, Void> SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC =
      SettingKeyUtils.<Boolean, Void, Void>newAsyncKey(
          SettingId.ID_SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC,
          SettingValue.Type.TYPE_BOOL);

  /**
   * One of only two barring keys, with CALL_BARRING_ENABLED, whose second type argument is Boolean
   * rather than Void.
   */
  public static final AsyncSettingKey<Boolean, Boolean, Void> SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL =
      SettingKeyUtils.<Boolean, Boolean, Void>newAsyncKey(
          SettingId.ID_SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Async boolean key with Void in both trailing type positions.
   */
  public static final AsyncSettingKey<Boolean, Void, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_ENABLED =
      SettingKeyUtils.<Boolean, Void, Void>newAsyncKey(
          SettingId.ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_ENABLED,
          SettingValue.Type.TYPE_BOOL);

  /**
   * Java Integer is a signed 32-bit value, so it covers exactly the range TYPE_INT32 describes. No
   * narrowing or widening happens between them.
   */
  public static final AsyncSettingKey<Integer, Void, Void> SUPPSERVICESSETTINGS_CALL_FORWARGING_NO_REPLY_TIME =
      SettingKeyUtils.<Integer, Void, Void>newAsyncKey(
          SettingId.ID_SUPPSERVICESSETTINGS_CALL_FORWARGING_NO_REPLY_TIME,
          SettingValue.Type.TYPE_INT32);

  /**
   * Value is a Pair of Boolean and URI stored as TYPE_PAIR_BOOL_URI, with ForwardingMediaType as
   * the second type argument. The five forwarding-type keys share identical generics, so the
   * compiler cannot catch one being used in place of another; only the SettingId keeps them
   * distinct.
   */
  public static final AsyncSettingKey<
      Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY =
      SettingKeyUtils.<
          Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void>newAsyncKey(
              SettingId.ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY,
              SettingValue.Type.TYPE_PAIR_BOOL_URI);

  /**
   * Same generic shape as BUSY. It differs only by its SettingId.
   */
  public static final AsyncSettingKey<
      Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NO_ANSWER =
      SettingKeyUtils.<
          Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void>newAsyncKey(
              SettingId.ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NO_ANSWER,
              SettingValue.Type.TYPE_PAIR_BOOL_URI);

  /**
   * Same generic shape as BUSY. It differs only by its SettingId.
   */
  public static final AsyncSettingKey<
      Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REACHABLE =
      SettingKeyUtils.<
          Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void>newAsyncKey(
              SettingId.ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REACHABLE,
              SettingValue.Type.TYPE_PAIR_BOOL_URI);

  /**
   * Same generic shape as BUSY. It differs only by its SettingId.
   */
  public static final AsyncSettingKey<
      Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REGISTERED =
      SettingKeyUtils.<
          Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void>newAsyncKey(
              SettingId.ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REGISTERED,
              SettingValue.Type.TYPE_PAIR_BOOL_URI);

  /**
   * Last key. Its SettingId is position 57, the highest value fromInt accepts.
   */
  public static final AsyncSettingKey<
      Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_UNCONDITIONAL =
      SettingKeyUtils.<
          Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void>newAsyncKey(
              SettingId.ID_SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_UNCONDITIONAL,
              SettingValue.Type.TYPE_PAIR_BOOL_URI);

}
