/*
 * Bridges the shared library's call-plus interface to this app's own components: it opens screens
 * through intents, checks whether a number can take composer content, and places calls from a web
 * interface with an optional subject, importance flag, location and image. Transfer methods from
 * the library enum are mapped by getCallplusTransferMethod onto TransferInfo's enum before they
 * reach StackUtils or CallComposerMap. placeCall records the web interface as the calling device,
 * builds, sends and stores composer content when there is any, and then dials. The signal methods
 * send RCSService-addressed intents through LocalBroadcastManager.sendBroadcastSync, so matching
 * receivers have run before each method returns.
 */
package com.ixvoza.callplus.interfaces;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.activity.MainActivity;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.bitmap.BitmapCache;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.TransferInfo;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerMap;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.callplus.ICPlusAPI;

public class ICPlusAPIImpl implements ICPlusAPI {
    /**
     * The fully qualified class name is the tag for every log call in this class.
     */
    private static final String LOGTAG = ICPlusAPIImpl.class.getName();

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String getVersionName(final Context context) {
        PackageInfo pInfo = null;
        try {
            // Flags of 0 ask only for basic package data, which already carries versionName.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(LOGTAG, "", e);
        }
        return pInfo.versionName;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean launchCallComposer(@NonNull final Context context, @NonNull final String remoteAddr,
                                      @NonNull final String trigger) {
        // Opens the composer activity with no country ISO and marks the launch with the
        // TRIGGER_MESSAGE_PLUS constant.
        CallComposerActivity.launchCallComposerActivity(context, null, remoteAddr, null, null, null, "TRIGGER_MESSAGE_PLUS", true);
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean launchCallComposer(@NonNull final Context context,
                                      @NonNull final String remoteAddr, @NonNull final String trigger, final String countryISO) {
        CallComposerActivity.launchCallComposerActivity(context, null, remoteAddr, countryISO, null, null, "TRIGGER_MESSAGE_PLUS", true);
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isCallComposerAvailable(@NonNull final Context context,
                                           @NonNull final String remoteAddr) {
        // Composer content is offered for any address that PhoneNumberUtilsWrapper does not
        // classify as empty or landline; the null country ISO leaves region handling to the
        // wrapper.
        return !PhoneNumberUtilsWrapper.isEmptyOrLandline(context, remoteAddr, null, false);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isCallComposerAvailable(@NonNull final Context context,
                                           @NonNull final String remoteAddr, final String countryISO) {
        // Same check as the two-argument overload, but the caller's country ISO is passed for
        // classifying the number.
        return !PhoneNumberUtilsWrapper.isEmptyOrLandline(context, remoteAddr, countryISO, false);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void launchCallPlus(@NonNull final Context context, final boolean skipWizard) {
        final Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is required when the context is not an Activity, such as an application
        // context; starting an activity from such a context without it throws.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // skipWizard is passed to MainActivity under the key EXTRA_SKIP_WIZARD_CHECK.
        i.putExtra("EXTRA_SKIP_WIZARD_CHECK", skipWizard);
        context.startActivity(i);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onLowMemory() {
        Logger.d(LOGTAG, "Low memory warning, clearing callplus caches");

        // Clear bitmap cache
        BitmapCache.getBitmapCache(COMLibImpl.getContext()).clear();

        // Clear phone number utils cache
        PhoneNumberUtilsWrapper.clearCaches();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String prepareRichCall(@NonNull String remoteAddr,
                                  final String composerId,
                                  final String subject,
                                  final boolean importance,
                                  final Pair<Double, Double> location,
                                  final String imagePath,
                                  final String imageUrl,
                                  final String imageMimeType,
                                  final long imageFileSize,
                                  final String imageFileValidity,
                                  final int imageFileId,
                                  final TransferMethod tm) {
        Logger.d(LOGTAG, "Webaccess: prepareRichCall() user=" + remoteAddr + " composerId=" + composerId
                + " subject=" + subject + " importance=" + importance
                + " location=" + location + " imagePath=" + imagePath
                + " imageUrl=" + imageUrl + " imageMimeType=" + imageMimeType
                + " imageFileSize=" + imageFileSize + " imageFileValidity=" + imageFileValidity
                + " imageFileId=" + imageFileId + " transferMethod=" + tm
        );
        return null;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void sendCallComposerImage(@NonNull String remoteAddr,
                                      final boolean started,
                                      final String composerId,
                                      final String imagePath,
                                      final String imageUrl,
                                      final String imageMimeType,
                                      final long imageFileSize,
                                      final String imageFileValidity,
                                      final int imageFileId,
                                      final TransferMethod tm) {
        Logger.d(LOGTAG, "Webaccess: sendCallComposerImage() user=" + remoteAddr + " composerId=" + composerId
                + " callStarted=" + started + " imagePath=" + imagePath + " imageUrl=" + imageUrl
                + " imageMimeType=" + imageMimeType + " imageFileSize=" + imageFileSize + " imageFileValidity=" + imageFileValidity
                + " imageFileId=" + imageFileId + " transferMethod=" + tm
        );
        // CALL_PLUS sends only the image id over the call-plus channel, whenever this is called;
        // RCS and SMS send the local file at imagePath, and only once the call has started.
        TransferInfo.TransferMethod method = getCallplusTransferMethod(tm);
        switch (method) {
            case CALL_PLUS:
                // Only composerId, imageFileId and the started flag go out here; path, URL, MIME
                // type, size and validity are not used on this branch.
                StackUtils.sendCallComposerPictureWithId(User.createWitUser(remoteAddr), started, composerId, imageFileId);
                break;
            case RCS:
                // Before the call has started nothing is sent on the RCS path.
                if (started) {
                    // This call and the one in the SMS branch differ only in this boolean, false
                    // here and true there.
                    StackUtils.sendFileTransfer(User.createWitUser(remoteAddr), imagePath, imageMimeType, null, null, false,
                            new StackUtils.DeliveryListener() {
                                @Override
                                public void onSuccess(User remote, String correlationId) {

                                }

                                @Override
                                public void onError(User remote, String correlationId, StackUtils.DeliveryError error) {

                                }
                            });
                }
                break;
            case SMS:
                if (started) {
                    StackUtils.sendFileTransfer(User.createWitUser(remoteAddr), imagePath, imageMimeType, null, null, true,
                            new StackUtils.DeliveryListener() {
                                @Override
                                public void onSuccess(User remote, String correlationId) {

                                }

                                @Override
                                public void onError(User remote, String correlationId, StackUtils.DeliveryError error) {

                                }
                            });
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String placeCall(@NonNull String remoteAddr,
                            final String composerId,
                            final String subject,
                            final boolean important,
                            final Pair<Double, Double> location,
                            final String imagePath,
                            final String imageUrl,
                            final String imageMimeType,
                            final long imageFileSize,
                            final String imageFileValidity,
                            final int imageFileId,
                            final TransferMethod tm) {
        Logger.d(LOGTAG, "Webaccess: placeCall() user=" + remoteAddr + " composerId=" + composerId
                + " subject=" + subject + " importance=" + important
                + " location=" + location + " imagePath=" + imagePath
                + " imageUrl=" + imageUrl + " imageMimeType=" + imageMimeType
                + " imageFileSize=" + imageFileSize + " imageFileValidity=" + imageFileValidity
                + " imageFileId=" + imageFileId + " transferMethod=" + tm
        );
        // commit writes synchronously, so the SMAPI_DEVICE_USED_FOR_CALL value is stored before
        // any composer content is sent or the number is dialed.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(COMLibImpl.getContext());
        pref.edit().putString("SMAPI_DEVICE_USED_FOR_CALL", "web-interface").commit();
        final CallComposerInfo info;
        // A FileInfo exists only when imagePath is non-null, even if imageUrl is null; the path is
        // set afterwards because the constructor used here takes no path.
        FileInfo f = imagePath == null ? null : new FileInfo(imageUrl, imageMimeType, imageFileSize, imageFileValidity, imageFileId);
        if (f != null) {
            f.path = imagePath;
        }
        // All four must be absent for a plain call. For example, an empty subject, important
        // false, a null location and a null imagePath give no composer and a null return, while
        // important true alone takes the rich path.
        if (TextUtils.isEmpty(subject) && !important && location == null && f == null) {
            Logger.d(LOGTAG, "Webaccess: placing a plain call since no composer content is attached");
            info = null;
        } else {
            // The CallComposerInfo comes from the shared CallComposerMap instance; the same info
            // is then sent over the mapped transfer method and saved as outgoing before dialing,
            // so the content goes out ahead of the call.
            info = CallComposerMap.getInstance().richCallStart(remoteAddr, composerId, subject, important, location, f, getCallplusTransferMethod(tm));
            StackUtils.sendCallComposer(COMLibImpl.getContext(), info, getCallplusTransferMethod(tm));
            DBUtils.saveOutgoingCallComposer(COMLibImpl.getContext(), info);

        }
        // Dialing happens on both branches, after any composer content has been handed to the
        // stack.
        TelephonyUtils.callNumber(COMLibImpl.getContext(), remoteAddr, "TRIGGER_WEB_INTERFACE", "TRIGGER_WEB_INTERFACE");
        // A null return means a plain call was placed with no composer attached.
        return info == null ? null : info.composerId;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isAnswerCapable() {
        //not supported
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isHangUpCapable() {
        //not supported
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void answerCall(String s) {
        //not supported
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void hangUpCall(String s) {
        //not supported
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isDefaultPhoneDialer(@NonNull Context context) {
        return PhoneCapabilitiesUtils.getInstance(context)
                .amItheDefaultDialer(context);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void launchEmergencyCallScreen(@NonNull Context context) {
        final Intent emergencyDialIntent = new Intent();
        emergencyDialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An implicit intent resolved by action alone; NEW_TASK lets it start from a non-activity
        // context, as in launchCallPlus.
        emergencyDialIntent.setAction("com.android.phone.EmergencyDialer.DIAL");
        context.startActivity(emergencyDialIntent);
    }

    /**
     * Any value other than RCS or SMS, including CALL_PLUS, maps to CALL_PLUS. A null tm throws
     * NullPointerException at the switch, since switching on a null enum does so.
     */
    private TransferInfo.TransferMethod getCallplusTransferMethod(ICPlusAPI.TransferMethod tm) {
        TransferInfo.TransferMethod m;
        switch (tm) {
            case RCS:
                m = TransferInfo.TransferMethod.RCS;
                break;
            case SMS:
                m = TransferInfo.TransferMethod.SMS;
                break;
            case CALL_PLUS:
            default:
                m = TransferInfo.TransferMethod.CALL_PLUS;
                break;
        }
        return m;
    }

    @Override
    public void signalActivityState(ActivityState activityState, @NonNull Context ctx, String remoteAddr) {
        Logger.d(LOGTAG, "signalActivityState: " + activityState.name() + " user: " + remoteAddr);
        // RESUME asks for the overlay icon for remoteAddr to be removed and PAUSE asks for it to
        // be shown; any other state sends nothing.
        switch (activityState) {
            case RESUME: {
                final Intent i = new Intent(ctx, RCSService.class).setAction("ACTION_REMOVE_OVERLAY_ICON").putExtra("extra_user", remoteAddr);
                final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ctx);
                //Send synchronously
                manager.sendBroadcastSync(i);
            }
            break;
            case PAUSE: {
                final Intent i = new Intent(ctx, RCSService.class).setAction("ACTION_SHOW_OVERLAY_ICON").putExtra("extra_user", remoteAddr);
                final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ctx);
                //Send synchronously
                manager.sendBroadcastSync(i);
            }
            break;
        }
    }

    @Override
    public void signalStartActivityForResult(@NonNull Context ctx) {
        Logger.d(LOGTAG, "signalStartActivityForResult");
        // Pairs with signalOnActivityResult: both send ACTION_SHOW_OVERLAY_ON_PAUSE, this one with
        // SHOW_ICON_ON_PAUSE false and that one with true, so calling this first and that one
        // afterwards leaves the value true again.
        final Intent i = new Intent(ctx, RCSService.class);
        i.setAction("ACTION_SHOW_OVERLAY_ON_PAUSE");
        i.putExtra("SHOW_ICON_ON_PAUSE", false);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ctx);
        //Send synchronously
        manager.sendBroadcastSync(i);
    }

    @Override
    public void signalOnActivityResult(@NonNull Context ctx) {
        Logger.d(LOGTAG, "signalOnActivityResult");
        final Intent i = new Intent(ctx, RCSService.class);
        i.setAction("ACTION_SHOW_OVERLAY_ON_PAUSE");
        i.putExtra("SHOW_ICON_ON_PAUSE", true);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ctx);
        //Send synchronously
        manager.sendBroadcastSync(i);
    }
}
