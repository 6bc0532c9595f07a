/*
 * Turns a contact's capabilities into a flat CapabilitiesResult of flags and logs what was found.
 * checkFeatures formats the capabilities URI's username to E.164, walks the feature map and sets a
 * flag for each known descriptor, asks the app API for video share support, and then logs any
 * content types. CapabilitiesResult is a Parcelable value object: its equals and hashCode cover
 * the same nine fields, and its write and read order must match field for field.
 * isWebAccessEnabled only forwards to the app API.
 */
package com.ixvoza.callplus.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.common_library.COMLibImpl;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilityExtensionsUtils;
import com.dortatra.wcl.Feature;

import java.util.Map;

/**
 * Class that provides utility to store results of client capabilities check.
 */
public class CapabilitiesUtils {

  private static final String LOGTAG = CapabilitiesUtils.class.getName();

  /** ENRICHED_CALL_CALL_COMPOSER **/
  private static final String CALLCOMPOSER_FEATURE = "ENRICHEDCALLINGCALLCOMPOSER";
  /**
   * Descriptors here are compared with equals against Feature.getDescriptor, so matching is exact
   * and case-sensitive; VIDEOSHARE_FEATURE is public, but checkFeatures does not match on it.
   */
  private static final String CALLUNANSWERED_FEATURE = "ENRICHEDCALLINGPOSTCALL";
  public static final String GEOLOC_PUSH_FEATURE = "GEOPUSH";
  public static final String RCSIM_FEATURE = "RCSIM";
  public static final String RCSIM_FT_FEATURE = "RCSIM-FT";
  public static final String VIDEOSHARE_FEATURE = "GSMAVIDEOSHARE";
  private static final String JOYN_OFFLINE_FEATURE = "JOYNOFFLINE";

  /**
   * checkFeatures - check the features reported in the capabilities
   *
   * @param aContext the context
   * @param aCap the aCap
   * @return the capabilities result
   */
  public static CapabilitiesResult checkFeatures(Context aContext, Capabilities aCap, boolean isIncoming) {
    // When aCap or its URI is null, the placeholder "no user" is used, and it still goes through
    // the E.164 formatter below.
    String user = aCap == null || aCap.getUri() == null ? "no user" : aCap.getUri().getUsername();

    // A null username skips formatting and is logged as "null".
    if (user != null) {
      user = PhoneNumberUtilsWrapper.formatNumberToE164(aContext, user, null, isIncoming);
    }

    StringBuilder features = new StringBuilder();
    features.append("Features: ");

    // new instance of capabilities result for the user
    CapabilitiesResult result = null;

    // result stays null when aCap is null, so callers get null rather than an all-false result.
    if (aCap != null) {
      result = new CapabilitiesResult(user);

      Map<Feature, Boolean> capMap = aCap.getFeatures();
      if (capMap != null) {
        // Every entry's descriptor and value go into the log text; a null key is logged as "null"
        // and skipped.
        for (Feature feature : capMap.keySet()) {
          if (feature == null) {
            features.append("null ");
            continue;
          }
          Boolean hasFeature = capMap.get(feature);
          String sfeature = feature.getDescriptor();

          features.append(sfeature);
          features.append('=');
          features.append(hasFeature);
          features.append(" ");

          // An empty descriptor or a false value sets nothing, and each flag is set at most once;
          // a repeated descriptor falls through every branch without effect.
          if (TextUtils.isEmpty(sfeature) || !hasFeature) {
            continue;
          } else if (!result.callComposer && CALLCOMPOSER_FEATURE.equals(sfeature)) {
            result.callComposer = true;
          } else if (!result.callUnanswered && CALLUNANSWERED_FEATURE.equals(sfeature)) {
            result.callUnanswered = true;
          } else if (!result.rcsIm && CapabilitiesUtils.RCSIM_FEATURE.equals(sfeature)) {
            result.rcsIm = true;
          } else if (!result.rcsFt && CapabilitiesUtils.RCSIM_FT_FEATURE.equals(sfeature)) {
            result.rcsFt = true;
          } else if (!result.locationPush && CapabilitiesUtils.GEOLOC_PUSH_FEATURE.equals(sfeature)) {
            result.locationPush = true;
          } else if (!result.joynOffline && CapabilitiesUtils.JOYN_OFFLINE_FEATURE.equals(sfeature)) {
            result.joynOffline = true;
          }
        }
      }
      // Video share capability
      // check the capabilities and settings
      int vsSupport = COMLibImpl.getMPlusCommonApp().getAppAPIInterface().getVideoShareSupport(aCap);
      Logger.d(LOGTAG, "Capability getVideoShareSupport: " +
          COMLibImpl.getMPlusCommonApp().getAppAPIInterface().getVideoShareSupport(aCap));
      // Any positive support value counts as available, and 2 also marks it as disabled by
      // settings: 2 gives videoShare true and videoShareDisabledBySettings true, 1 gives true and
      // false, and 0 gives false and false.
      result.videoShare = vsSupport > 0;

      // Special case - Video share is available but is disabled from settings
      result.videoShareDisabledBySettings = (vsSupport == 2);

    }
    // The feature list is only logged when aCap is present; otherwise "no caps" is appended
    // directly after the user.
    Logger.d(LOGTAG, "Capability check for user " + user + (aCap == null ? "no caps" : (" caps: " + features)));

    if (aCap != null) {
      // Content types are only logged and do not change the result.
      String[] contentTypes = CapabilityExtensionsUtils.getContentTypes(aCap);
      if (contentTypes == null || contentTypes.length == 0) {
        Logger.d(LOGTAG, "No content types available");
      } else {
        StringBuilder types = new StringBuilder();
        for (String type : contentTypes) {
          types.append(type);
          types.append(' ');
        }
        Logger.d(LOGTAG, "Content type(s): " + types.toString());
      }
    }
    // Returns null when aCap was null, else the populated result.
    return result;
  }

  /**
   * isWebAccessEnabled - utility method to check if Web access is enabled in the stack or not
   *
   * @return true, if Web access enabled
   */
  public static boolean isWebAccessEnabled() {
    // Nothing is cached; each call queries the app API again.
    return COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWebAccessEnabled();
  }

  /**
   * The Class CapabilitiesResult.
   */
  public static class CapabilitiesResult implements Parcelable {

    /**
     * The username as checkFeatures formatted it, possibly null.
     */
    public String user;
    public boolean callComposer;
    public boolean callUnanswered;
    public boolean videoShare;

    public boolean locationPush;
    public boolean rcsIm;
    public boolean rcsFt;
    public boolean joynOffline;

    /**
     * true when the capabilities say video share is supported, but it is disabled by the settings.
     */
    public boolean videoShareDisabledBySettings;

    public CapabilitiesResult(String aUser) {
      this.user = aUser;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("User: ").append(user);
      builder.append(" call composer: ").append(callComposer);
      builder.append(" unanswered: ").append(callUnanswered);
      builder.append(" videoshare: ").append(videoShare);
      builder.append(" locationPush: ").append(locationPush);
      builder.append(" rcsIM: ").append(rcsIm);
      builder.append(" rcsFT: ").append(rcsFt);
      builder.append(" joynOffline: ").append(joynOffline);
      builder.append(" videoShareDisabledBySettings: ").append(videoShareDisabledBySettings);
      return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
      boolean equal = false;
      if (o instanceof CapabilitiesResult) {
        CapabilitiesResult other = (CapabilitiesResult)o;
        // user is compared null-safely, so two null users are equal; every boolean must also match
        // for the results to be equal.
        if ((user == other.user || (user != null && user.equals(other.user)))
            && callComposer == other.callComposer
            && callUnanswered == other.callUnanswered
            && videoShare == other.videoShare
            && locationPush == other.locationPush
            && rcsIm == other.rcsIm
            && rcsFt == other.rcsFt
            && joynOffline == other.joynOffline
            && videoShareDisabledBySettings == other.videoShareDisabledBySettings) {
          equal = true;
        }
      }
      return equal;
    }

    @Override
    public int hashCode() {
      // Folds the fields with a multiplier of 31 in the same order as equals; with a null user and
      // only callComposer true, the hash is 1 after the first step, and callUnanswered true would
      // then make it 31*1+1 = 32.
      int hash = user == null ? 0 : user.hashCode();
      hash = 31 * hash + (callComposer ? 1 : 0);
      hash = 31 * hash + (callUnanswered ? 1 : 0);
      hash = 31 * hash + (videoShare ? 1 : 0);
      hash = 31 * hash + (locationPush ? 1 : 0);
      hash = 31 * hash + (rcsIm ? 1 : 0);
      hash = 31 * hash + (rcsFt ? 1 : 0);
      hash = 31 * hash + (joynOffline ? 1 : 0);
      hash = 31 * hash + (videoShareDisabledBySettings ? 1 : 0);
      return hash;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // This order is the wire layout: the Parcel constructor reads the fields in exactly this
      // sequence, so a new field must be added at the same position in both places.
      dest.writeString(user);
      ParcelableUtils.writeBoolean(dest, callComposer);
      ParcelableUtils.writeBoolean(dest, callUnanswered);
      ParcelableUtils.writeBoolean(dest, videoShare);

      ParcelableUtils.writeBoolean(dest, locationPush);
      ParcelableUtils.writeBoolean(dest, rcsIm);
      ParcelableUtils.writeBoolean(dest, rcsFt);
      ParcelableUtils.writeBoolean(dest, joynOffline);
      ParcelableUtils.writeBoolean(dest, videoShareDisabledBySettings);
    }

    /**
     * Private, so building from a Parcel goes through CREATOR.
     */
    private CapabilitiesResult(Parcel in) {
      user = in.readString();
      callComposer = ParcelableUtils.readBoolean(in);
      callUnanswered = ParcelableUtils.readBoolean(in);
      videoShare = ParcelableUtils.readBoolean(in);

      locationPush = ParcelableUtils.readBoolean(in);
      rcsIm = ParcelableUtils.readBoolean(in);
      rcsFt = ParcelableUtils.readBoolean(in);
      joynOffline = ParcelableUtils.readBoolean(in);
      videoShareDisabledBySettings = ParcelableUtils.readBoolean(in);
    }

    // Required field that makes Parcelables from a Parcel
    public static final Parcelable.Creator<CapabilitiesResult> CREATOR
                    = new Parcelable.Creator<CapabilitiesResult>() {
      public CapabilitiesResult createFromParcel(Parcel in) {
        return new CapabilitiesResult(in);
      }

      // The array's elements start as null and are filled by the caller.
      public CapabilitiesResult[] newArray(int size) {
        return new CapabilitiesResult[size];
      }
    };
  }

}
