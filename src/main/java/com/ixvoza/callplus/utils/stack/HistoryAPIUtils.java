/*
 * Reports how many unread in-call sharing history entries a peer has, and watches that peer's
 * in-call history so each incoming chat message, file or location becomes a local broadcast. Every
 * monitor callback first sends a badge-update broadcast carrying the E164 form of the number, then
 * a preview broadcast for that kind of event. Calls into the stack run only once
 * StackUtils.isStackSetupCompleted() reports true. The monitor returned by the subscribe method is
 * kept by the caller and later passed to the unsubscribe method.
 */
package com.ixvoza.callplus.utils.stack;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.common_library.messageplus.call.IInCallHistoryMonitorCallback;
import com.ixvoza.common_library.messageplus.call.InCallHistoryMonitor;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

public class HistoryAPIUtils {

    public static final String LOGTAG = HistoryAPIUtils.class.getName();

    /**
     * Returns 0 when the stack is not set up or the user is empty, and logs an error in that case.
     * Otherwise it asks the history API for the unread count of entries whose type falls in the
     * mask below, for the user's stack URI.
     */
    public static long getInCallSharingCounter(final String user) {
        long unreadCounter = 0;
        // bit mask of the history entry types counted as in-call sharing
        int searchEntryTypes = 2031367;

        // The setup check also protects createWitUser, which yields a null URI before setup
        // completes.
        if (StackUtils.isStackSetupCompleted() && !TextUtils.isEmpty(user)) {
            unreadCounter = COMLibApp.comLibCoreInstance().apis().history().
                    getURIEntryTypeUnreadCount(User.createWitUser(user).getUser(), searchEntryTypes);
        } else {
            Logger.e(LOGTAG, "getInCallSharingCounter the user is null!!!!!");
        }

        return unreadCounter;
    }

    /**
     * Returns null for an empty or landline number, as judged by PhoneNumberUtilsWrapper with the
     * fromHistory flag. Otherwise it returns a new monitor that the caller must keep and hand to
     * unsubscribeInCallHistoryMonitor.
     */
    public static InCallHistoryMonitor subscribeAnInCallHistoryMonitor(final Context context, final String user, final boolean fromHistory) {
        InCallHistoryMonitor inCallHistoryMonitor = null;

        if (!PhoneNumberUtilsWrapper.isEmptyOrLandline(context, user, fromHistory)) {
            IInCallHistoryMonitorCallback cb = new IInCallHistoryMonitorCallback() {

                @Override
                public void onChatMessageEvent(String s) {
                    // In all three callbacks the badge update comes before the preview.
                    updateBadge(context, user);
                    showIncallSharingMessagePreview(context, user);
                }

                @Override
                public void onFileTransferEvent(MediaType mediaType, String path) {
                    updateBadge(context, user);
                    showInCallSharingFileTransferPreview(context, user, mediaType, path);
                }

                @Override
                public void onGeolocationEvent(double latitude, double longitude) {
                    updateBadge(context, user);
                    showIncallSharingLocationPreview(context, latitude, longitude);
                }
            };

            inCallHistoryMonitor = new InCallHistoryMonitor();
            // If setup is not complete, the monitor is still returned but never subscribed, so its
            // callbacks never fire.
            if (StackUtils.isStackSetupCompleted())
                inCallHistoryMonitor.subscribe(cb, User.createWitUser(user).getUser());

        }
        return inCallHistoryMonitor;
    }

    /**
     * Does nothing when the stack is not set up or the monitor is null, so the null returned for
     * landline numbers can be passed here directly.
     */
    public static void unsubscribeInCallHistoryMonitor(InCallHistoryMonitor inCallHistoryMonitor) {
        if (StackUtils.isStackSetupCompleted()) {
            if (inCallHistoryMonitor != null) {
                inCallHistoryMonitor.unsubscribe();
            }
        }
    }

    /**
     * The extra holds the E164-formatted number, not the raw user string. The broadcast is local,
     * so it reaches only receivers registered in this process.
     */
    public static void updateBadge(Context context, String user) {
        String userE164 = PhoneNumberUtilsWrapper.formatNumberToE164(context, user, null, true);
        Intent i = new Intent("ACTION_REQUEST_UPDATE_IN_CALL_SHARING_BADGE");
        i.putExtra("extra_user", userE164);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private static void showIncallSharingLocationPreview(Context context, double latitude, double longitude) {
        Intent intent = new Intent("ACTION_NEW_LOCATION");
        // The order is fixed: index 0 holds the latitude and index 1 the longitude.
        double[] location = new double[2];
        location[0] = latitude;
        location[1] = longitude;
        intent.putExtra("LOCATION", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void showIncallSharingMessagePreview(Context ctx, String user) {
    }


    /**
     * Sends ACTION_NEW_IMAGE with the path only when the path is non-empty, the media type is
     * present and its major type starts with "image". Other non-empty major types are dropped
     * without a log, and the empty or null cases are logged as errors. For example, major type
     * "image" with subtype "basic-sticker" also adds SUBTYPE = SUBTYPE_STICKER.
     */
    private static void showInCallSharingFileTransferPreview(Context context, String user, MediaType mediaType, String path) {

        // stickers arrive as an image with the "basic-sticker" subtype

        Logger.d(LOGTAG, "ENTRY_FILE_TRANSFER -> MediaType:" + mediaType + " path: " + path);
        if (!TextUtils.isEmpty(path)) {
            if (mediaType != null) {
                String majorType = mediaType.getMajortype();
                String minorType = mediaType.getMinortype();
                String subtype = mediaType.getSubtype();
                Logger.d(LOGTAG, "ENTRY_FILE_TRANSFER -> MajorType: " + majorType +
                        " MinorType: " + minorType + " subtype: " + subtype);

                if (!TextUtils.isEmpty(majorType)) {
                    if (majorType.startsWith("image")) {
                        Intent i = new Intent("ACTION_NEW_IMAGE");
                        i.putExtra("PATH", path);
                        if (!TextUtils.isEmpty(subtype) && subtype.equals("basic-sticker")) {
                            i.putExtra("SUBTYPE", "SUBTYPE_STICKER");
                        }

                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                } else {
                    Logger.e(LOGTAG, "The mimetype is empty!!!");
                }
            } else {
                Logger.e(LOGTAG, "The MediaType is null!!!");
            }
        } else {
            Logger.e(LOGTAG, "The path is empty!!!");
        }
    }
}
