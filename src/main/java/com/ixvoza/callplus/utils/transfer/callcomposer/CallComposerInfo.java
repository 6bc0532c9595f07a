/*
 * Holds one call composer payload for a user (subject, importance flag, location and picture file)
 * and stores it against that user's latest call. save(Context, ...) runs the static save 2000 ms
 * later through CallbackManager. The static save matches the newest call log row by the last seven
 * characters of the username, inserts a row into CallPlusProvider and sends an EventCall. For a
 * missed call it also posts a missed-call notification and sets the icon badge. If the picture has
 * only a fileId and no local path, it registers a transfer listener that replaces fileInfo and
 * runs save again once the file arrives.
 */
package com.ixvoza.callplus.utils.transfer.callcomposer;

import android.Manifest;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.GroupCallNotificationItem;
import com.ixvoza.callplus.notifications.MissedCallNotifications;
import com.ixvoza.callplus.notifications.NotificationsHelper;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.shortcutbadger.IconBadgeHelper;
import com.ixvoza.callplus.smapi.EventCall;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.FileTransferUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.TransferInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class CallComposerInfo extends TransferInfo {
    public User user;
    public String composerId;
    public String subject;
    public boolean importance;
    /**
     * first is the latitude and second the longitude, as save writes them.
     */
    public Pair<Double, Double> location;
    public String locationAddress;
    public String locationUrl;
    public Uri locationSnapshotUri;
    public FileInfo fileInfo;
    public long lastReceivedEvent;
    public boolean sent;

    public boolean incoming;

    public CallComposerInfo(User user, String composerId, String subject, boolean importance, Pair<Double, Double> location, FileInfo fileInfo, boolean incoming) {
        super();

        this.user = user;
        this.composerId = composerId;
        this.subject = subject;
        this.importance = importance;
        this.location = location;
        this.fileInfo = fileInfo;
        this.incoming = incoming;
    }

    /**
     * Compares the sender username, composerId, subject, importance and location, with nulls equal
     * only to nulls. fileInfo, the address fields and the direction are not compared.
     */
    public boolean sameInfo(CallComposerInfo another, boolean basedAsSender) {
        String thisFrom = user == null ? null : user.getUsername();
        String otherFrom = another.user == null ? null : another.user.getUsername();
        boolean fromMatch = TextUtils.equals(thisFrom, otherFrom);

        return fromMatch
                && TextUtils.equals(composerId, another.composerId)
                && TextUtils.equals(subject, another.subject)
                && importance == another.importance
                && (location == null ? another.location == null : location.equals(another.location))
                ;
    }

    /**
     * && binds tighter than ||, so the file only counts when fileInfo is non-null and has a fileId
     * other than null or -1, or a non-empty path. Any one of the four tests is enough: a payload
     * with only importance set is sendable, and one whose file has fileId -1 and an empty path,
     * with nothing else set, is not.
     */
    public boolean isSendable() {
        return importance || DBUtils.isValidLocation(location)
                || !TextUtils.isEmpty(subject)
                || null != fileInfo
                && ((null != fileInfo.fileId && fileInfo.fileId != -1) || !TextUtils.isEmpty(fileInfo.path));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(": [");
        builder.append(user).append(" - ");
        builder.append(incoming ? "incoming" : "outgoing").append(" - ");
        builder.append("composerId:").append(composerId).append(", ");
        builder.append("subject:").append(subject).append(", ");
        builder.append("importance:").append(importance).append(", ");
        builder.append("location:").append(location).append(", ");
        builder.append("image:").append(fileInfo).append("]");

        return builder.toString();
    }

    /**
     * Any non-null location counts as content here, valid or not. A picture counts only when its
     * path and fileId are both set and the fileId is not -1.
     */
    public boolean isEmpty() {
        return !importance && TextUtils.isEmpty(subject) && location == null && (fileInfo == null || fileInfo.path == null || fileInfo.fileId == null || fileInfo.fileId == -1);
    }

    /**
     * Defers the work by 2000 ms, so the call log query in the static save runs after that delay.
     */
    public void save(final Context theContext, final int videoShareRequestsCounter, final String contactName) {
        Logger.e(LOGTAG, "SHOULD SAVE OBJECTS! --> importance " + importance + ", subject: " + subject + ", loc: " + location + ", picture: " + fileInfo + " from user " + user);

        final Context context = theContext;
        final CallComposerInfo info = this;
        CallbackManager.runCallback(new Runnable() {
            @Override
            public void run() {
                save(context, info, videoShareRequestsCounter, contactName);
            }
        }, null , 2000L);
    }

    private static void save(final Context context, final CallComposerInfo info, final int videoShareRequestsCounter, final String contactName) {
        // The -2 values stay when READ_CALL_LOG is not granted or no row matches, and callLogId is
        // then stored as -2 in call_log_id.
        int callLogId = -2;
        int callType = -2;
        long callDateTime = 0l;
        long callEndDateTime = 0l;
        int callDuration = 0;

        boolean havePicture = false;
        boolean haveLocation = false;

        String address = info.user.getUsername();

        // Keeps only the last seven characters so the LIKE '%' + suffix query also matches numbers
        // stored with a different prefix. For example, "+4912345678901" becomes "5678901".
        if (address.length() > 7) {
            address = address.substring(address.length() - 7);
        }
        Cursor cursor = null;
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)) {
            // Rows are ordered by _ID descending, and only the first one is read below, so the
            // newest matching call wins.
            cursor = context.getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.NUMBER + " LIKE ?", new String[]{"%" + address}, CallLog.Calls._ID + " DESC");
        }
        if (cursor != null && cursor.moveToFirst()) {
            callLogId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
            callDateTime = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            callDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
            // DURATION is in seconds and DATE in milliseconds. A 42 s call starting at D ends at D
            // + 42000.
            callEndDateTime = callDateTime + (callDuration * 1000);
            callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        }

        SharedPreferences ps = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        // Falls back to "cs" when no call type was stored. The value is passed to EventCall as the
        // technology.
        String callType_tech = ps.getString("SMAPI_CALL_TYPE", "cs");

        DBUtils.closeCursor(cursor);

        ContentValues cv = new ContentValues();
        cv.put("contact_number", info.user.getUsername());
        cv.put("importance_level", info.importance ? 1 : 0);
        cv.put("subject", info.subject);
        cv.put("call_log_id", callLogId);

        if (info.location != null) {
            cv.put("location_latitude", info.location.first);
            cv.put("location_longitude", info.location.second);

            haveLocation = true;
        }

        // A local path is stored directly. Only without one is a remote fileId fetched.
        if (info.fileInfo != null && !TextUtils.isEmpty(info.fileInfo.path)) {
            cv.put("picture_path", info.fileInfo.path);
            havePicture = true;
        } else {
            synchronized (info) {
                // A null fileId is skipped before comparing it with -1, which unboxes it.
                if (info.fileInfo != null && info.fileInfo.fileId != null && info.fileInfo.fileId != -1) {

                    // On success the listener swaps in the received path and mime type and runs
                    // this save again, which inserts another row with picture_path. On failure it
                    // only logs.
                    FileTransferUtils.registerFileTransferInfo(info.user, info.fileInfo.fileId.intValue(), info.fileInfo.path,
                            new FileTransferUtils.OnFileTransferInfoListener() {

                                @Override
                                public void onTransferred(User from, long fileId, String origPath, String thePath,
                                                          String mimeType, String thumbPath, String thumbMimeType) {
                                    final String filePath = thePath;
                                    final String fileMimetype = mimeType;
                                    CallbackManager.runCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (filePath != null) {
                                                info.fileInfo = new FileInfo(filePath, fileMimetype);
                                            }
                                            save(context, info, videoShareRequestsCounter, contactName);
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(User from, long fileId, String origPath) {
                                    Logger.d(TransferInfo.LOGTAG, "Picture transfer failed " + origPath);
                                }
                            });
                }
            }
        }

        // The insert happens even while a picture transfer is pending. The new row's id, its last
        // path segment, is used to fetch and save the location address.
        Uri row = context.getContentResolver().insert(CallPlusProvider.CALLPLUS_URI, cv);
        if (row != null && info.location != null) {
            DBUtils.getAndSaveLocationAddress(context, row.getLastPathSegment(), info);
        }

        // Signals observers of the system call log so views built on it can reload.
        context.getContentResolver().notifyChange(android.provider.CallLog.Calls.CONTENT_URI, null);

        // The event is always reported as incoming. A zero duration, including when no call log
        // row was found, is reported as "no-answer"; otherwise it is "success".
        EventCall call = new EventCall(context,
            "incoming",
            callType_tech,
            callDuration == 0 ? "no-answer" : "success",
            callDuration);

        call.setCallComposerParameters(havePicture,
                haveLocation,
                info.importance,
                !TextUtils.isEmpty(info.subject), // subject
                false);
        call.setInCallSharingParametersAndSendAsync(info.user.getUsername(), callDateTime, videoShareRequestsCounter);

        // Only a missed latest matching call posts a notification. When no row was found, callType
        // stays -2 and nothing is posted.
        if (callType == CallLog.Calls.MISSED_TYPE) {

            // The counters are read by position: index 0 is all missed calls, 1 the important ones
            // and 2 those with call composer content. The map holds one item per number.
            final Pair<ArrayList<Integer>, LinkedHashMap<String, GroupCallNotificationItem>> result = DBUtils.getMissedCallsNotificationCounters(context);
            int missedCalls = result.first.get(0);
            int importantMissedCalls = result.first.get(1);
            int missedCallsWithCallComposer = result.first.get(2);
            LinkedHashMap<String, GroupCallNotificationItem> missedCallsMap = result.second;

            Logger.d(LOGTAG, "callCount: " + missedCalls);
            Set<String> missedCallsSet = result.second.keySet();
            for (String num : missedCallsSet) {
                GroupCallNotificationItem item = missedCallsMap.get(num);
                Logger.d(LOGTAG, num + " -> " + item.toString());
            }


            Notification n;
            // More than one missed call produces a grouped notification. Otherwise a single
            // notification carries this payload's subject, importance, picture path and location
            // details.
            if (missedCalls > 1) {
                n = MissedCallNotifications.createGroupNotification(
                        context,
                        missedCalls,
                        importantMissedCalls,
                        missedCallsWithCallComposer,
                        R.drawable.cp_icon_statusbar_missed_call,
                        callDateTime,
                        missedCallsMap);
            } else {
                n = MissedCallNotifications.createMissedCallPlusNotification(context, info.user.getUsername(),
                        contactName, String.valueOf(callLogId), null, R.drawable.cp_icon_statusbar_missed_call,
                        callDateTime, info.subject, info.importance, haveLocation, havePicture,
                        info.fileInfo == null ? null : info.fileInfo.path,
                        info.locationAddress, info.locationSnapshotUri);
            }
            NotificationsHelper.showNotification(context, 65550, n);

            // update icon badge
            IconBadgeHelper.set(context, missedCalls);
        }
    }
}
