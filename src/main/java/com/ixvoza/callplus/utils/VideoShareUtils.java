/*
 * Handles a user's request to add video share during a call. If a browser video sharing session is
 * already running, it shows a toast and stops. Otherwise it branches on the precise video-share
 * status: it broadcasts a start action to the RCS service, opens the 3G video-share setup dialog,
 * or shows a toast giving the reason video is unavailable. A private helper decides whether to
 * show an in-call tooltip anchored to a view, and switches the tooltip's enabled flag off once it
 * has scheduled it.
 */
package com.ixvoza.callplus.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.component.Tooltip;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.activity.VideoShareOn3GDialogActivity;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.callplus.ICPlus;
import com.ixvoza.common_library.callplus.ICPlusAPI;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;

/**
 *  Handles Video Share specific UI Actions
 */
public class VideoShareUtils {

    private static final String LOGTAG = VideoShareUtils.class.getName();

    /**
     * Returns true only when the tooltip was shown. That needs the tooltip setting on, non-null
     * state and caps, caps reporting video share, and device tutorial tooltips enabled, so a null
     * state simply gives false.
     */
    private boolean showIncallVideoshareTooltip(Context context, View v, StackAndRcsState mStackAndRcsState) {
        boolean showTutorial = true;
        Logger.d(LOGTAG, "Showing VIDEOSHARE tooltip. isIncallVideoshareTooltipTooltipEnabled = " + ICPlusInitImpl.isIncallVideoshareTooltipTooltipEnabled());
        // The empty branch means every condition passed. The else returns false without touching
        // the tooltip setting, so it stays enabled for a later attempt.
        if (ICPlusInitImpl.isIncallVideoshareTooltipTooltipEnabled()
                && mStackAndRcsState != null
                && mStackAndRcsState.mCaps != null
                && mStackAndRcsState.mCaps.videoShare && ICPlusInitImpl.getDeviceCapsUtils().isTutorialsTooltipsEnabled()) {
        } else {
            showTutorial = false;
            return showTutorial;
        }

        // The horizontal offset stays 0 unless this app is the default dialer, in which case the
        // default-dialer offset dimension applies.
        int xOffset = 0;
        if (PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context)) {
            xOffset = context.getResources().getDimensionPixelOffset(R.dimen.c_tooltip_incall_vs_tooltip_default_xoff);
        }

        Tooltip tooltip = new Tooltip(context,
                Tooltip.TooltipType.TOOLTIP_TYPE_INCALL_VIDEOSHARE,
                1, R.string.c_add_video, xOffset,
                context.getResources().getDimensionPixelSize(R.dimen.c_tooltip_incall_tooltip_yoff),
                context.getResources().getDimensionPixelSize(R.dimen.c_tooltip_incall_videoshare_margin),
                Gravity.RIGHT | Gravity.TOP);
        // A delay of 0 shows the tooltip as soon as it is scheduled on the anchor view.
        tooltip.showDelayed(v, 0);

        // The flag is cleared only after the tooltip has been scheduled, never on the early-return
        // path.
        ICPlusInitImpl.setIncallVideoshareTooltipEnabled(context, false);
        return showTutorial;
    }



/**
 * userNumber is used only for the start broadcast, and displayName only to fill in the B-party and
 * country messages. Statuses not listed in the switch do nothing.
 */
public static void startAddVideoshareFlow(final Context context, final VideoSharePreciseStatus mVsStatus, final String userNumber, final String displayName) {

        // This check runs before the switch, so a running web video sharing session blocks every
        // status, including VIDEO_ENABLED.
        boolean isAdvancedCallAvailable = COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWebAccessVideoSharing();
        if (isAdvancedCallAvailable) {
            Toast.makeText(context, context.getString(R.string.c_browser_video_session_running), Toast.LENGTH_SHORT).show();
            return;
        }
            switch (mVsStatus) {
                case VIDEO_ENABLED:
                    // The broadcast is delivered synchronously through LocalBroadcastManager, so
                    // matching local receivers run before this method returns.
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync( new Intent(context, RCSService.class).setAction("ACTION_VS_START").putExtra("extra_user", userNumber));
                    break;

                case VIDEO_DISABLED_REASON_CALLPLUS_SETTINGS:
                    ICPlus mCallPlus = COMLibImpl.getCPlusCommonApp();
                    ICPlusAPI mCPLusApi = mCallPlus.getAppAPIInterface();

                    // The API is signalled before the setup dialog is launched.
                    mCPLusApi.signalStartActivityForResult(context);

                    //Start Video Share dialog
                    Intent startSetup = new Intent(context, VideoShareOn3GDialogActivity.class);
                    // NEW_TASK allows starting from a non-Activity context, CLEAR_TASK clears the
                    // target task first, and NO_HISTORY keeps the dialog off the back stack once
                    // the user leaves it.
                    startSetup.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(startSetup);
                    break;

                // Both of the calling party's configuration and RCS reasons share the "currently
                // disabled" message.
                case VIDEO_DISABLED_REASON_A_PARTY_CONFIGURATION:
                case VIDEO_DISABLED_REASON_A_PARTY_RCS:
                    Toast.makeText(context, R.string.c_incall_video_disabled_currently_disabled, Toast.LENGTH_SHORT).show();
                    break;

                // Multiple calls and an unsupported network share the "currently not available"
                // message.
                case VIDEO_DISABLED_REASON_MULTI_CALL:
                case VIDEO_DISABLED_REASON_A_PARTY_NETWORK_NOT_SUPPORTED:
                    Toast.makeText(context, R.string.c_incall_video_disabled_currently_not_available, Toast.LENGTH_SHORT).show();
                    break;

                case VIDEO_DISABLED_REASON_A_PARTY_NO_CONNECTION:
                    Toast.makeText(context, R.string.c_incall_video_disabled_no_connection, Toast.LENGTH_SHORT).show();
                    break;

                case VIDEO_DISABLED_REASON_B_PARTY:
                    // displayName is passed as the format argument of the localized message.
                    Toast.makeText(context, context.getString(R.string.c_incall_video_disabled_b_party, displayName), Toast.LENGTH_SHORT).show();
                    break;

                case VIDEO_DISABLED_REASON_B_PARTY_SETTINGS:
                    Toast.makeText(context, context.getString(R.string.c_incall_video_disabled_b_party_settings, displayName), Toast.LENGTH_SHORT).show();
                    break;

                case VIDEO_DISABLED_REASON_COUNTRY_SETTINGS:
                    Toast.makeText(context, context.getString(R.string.c_incall_video_disabled_country_settings, displayName), Toast.LENGTH_SHORT).show();
                    break;

                case VIDEO_DISABLED_REASON_NO_MOBILE_NUMBER:
                    Toast.makeText(context, context.getString(R.string.c_incall_video_disabled_no_mobile_number), Toast.LENGTH_SHORT).show();
                    break;

                // Any other status is ignored silently.
                default:
                    break;
            }
    }
}
