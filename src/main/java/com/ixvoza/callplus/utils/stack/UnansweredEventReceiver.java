/*
 * Receives enriched-calling post-call events. subscribe registers this object for incoming
 * post-call events and state-change events, and unsubscribe removes both. An incoming post-call
 * with reason text is saved through CallbackManager.runCallback. One that has only a voice note is
 * downloaded first and saved when the download succeeds. Saving matches the peer to the latest
 * missed call in the system call log, stores the reason or voice note in that call's CallPlus
 * provider row, and shows a missed-call notification. Outgoing post-calls that reach STATE_SENT
 * are recorded with DBUtils.saveCallUnanswered.
 */
package com.ixvoza.callplus.utils.stack;

import android.app.Notification;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.callplus.CallPlusFileTransferInfo;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.component.GroupCallNotificationItem;
import com.ixvoza.callplus.notifications.MissedCallNotifications;
import com.ixvoza.callplus.notifications.NotificationsHelper;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.FileTransferUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

public class UnansweredEventReceiver extends RCSServiceReceiver implements EnrichedCallingAPI.EventIncomingPostCallCallback, EnrichedCallingAPI.EventPostCallStateChangeCallback {
    private static final String LOGTAG = UnansweredEventReceiver.class.getName();
    /**
     * Subscription handles stay null until subscribe runs, and unsubscribe reads them.
     */
    private EventSubscription mIncomingPostCallEventSubscription;
    private EventSubscription mPostCallStateChangeEvent;

    public UnansweredEventReceiver(final RCSService rcsService) {
        super(rcsService);
    }

    @Override
    public void subscribe() {
        mIncomingPostCallEventSubscription = COMLibApp.comLibInstance().apis().enrichedCalling().subscribeIncomingPostCallEvent(this);
        mPostCallStateChangeEvent = COMLibApp.comLibInstance().apis().enrichedCalling().subscribePostCallStateChangedEvent(this);
    }

    @Override
    public void unsubscribe() {
        // The null checks let unsubscribe run before subscribe. The handles are not cleared
        // afterwards.
        if (mIncomingPostCallEventSubscription != null) {
            COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(mIncomingPostCallEventSubscription);
        }

        if (mPostCallStateChangeEvent != null) {
            COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(mPostCallStateChangeEvent);
        }
    }

    @Override
    public void onIncomingPostCall(final EnrichedCallingPostCall enrichedCallingPostCall, final FileTransferInfo fileTransferInfo) {
        URI uri = enrichedCallingPostCall.getPeer();
        // -1 marks "no voice note file".
        final int ftVoiceId = fileTransferInfo == null ? -1 : fileTransferInfo.getId();

        Logger.d(LOGTAG, "Received call unanswered data from " + (uri == null ? null : uri.getUsername()) + ": " +
                (enrichedCallingPostCall == null ? null : enrichedCallingPostCall.getReason() + ", " + ftVoiceId));
        if (TextUtils.isEmpty(enrichedCallingPostCall.getReason())) {
            if (ftVoiceId == -1) {
                Logger.e(LOGTAG, "Received empty call unanswered data!");
            } else {
                final FileTransferUtils.OnDownloadListener downloadListener = new FileTransferUtils.OnDownloadListener() {
                    @Override
                    public void onDownloadStart(long ftId, String peer, String filePath, String mimetype, String thumbnailPath, String thumbnailMimeType,
                                                long fileSize, long dateTimestamp) {
                        Logger.d(LOGTAG, "Starting voice note downloading");
                    }

                    @Override
                    public void onDownloadSuccess(long ftId, String path, String mimetype, String thumbnailPath, String thumbnailMimetype) {
                        Logger.d(LOGTAG, "Voice note downloaded to " + path);
                        CallbackManager.runCallback(new Runnable() {

                            @Override
                            public void run() {
                                // The reason is empty in this branch, so the save depends on the
                                // downloaded path alone.
                                saveIncomingCallUnansweredData(uri, enrichedCallingPostCall.getReason(), path);
                            }

                        }, null, 2000L);
                    }

                    @Override
                    public void onDownloadProgress(long ftId, String path, String mimetype, String thumbnailPath, String thumbnailMimeType, long progress, long total) {
                        Logger.d(LOGTAG, "Voice note progress: " + progress + "/" + total);
                    }

                    @Override
                    public void onDownloadPendingAccept(final long ftId, final String peer, final String filePath, final String mimetype, String thumbnailPath,
                                                        String thumbnailMimeType, final long fileSize, final long dateTimestamp) {
                        Logger.d(LOGTAG, "Voice note transfer: pending accept");
                    }

                    @Override
                    public void onDownloadError(long ftId, String path, String mimetype, String thumbnailPath, String thumbnailMimeType) {
                        // A failed download is only logged. Nothing is saved and no notification
                        // is shown.
                        Logger.d(LOGTAG, "Aborting voice note downloading");
                    }
                };

                // FileTransferUtils drives the listener above through the stages of the download.
                FileTransferUtils.handleIncomingDownload(fileTransferInfo, uri.getUsername(), downloadListener);
            }
        } else {
            // The same save path as the voice-note case, with the path null, deferred through
            // runCallback with a 2000L argument.
            CallbackManager.runCallback(new Runnable() {

                @Override
                public void run() {
                    saveIncomingCallUnansweredData(uri, enrichedCallingPostCall.getReason(), null);
                }

            }, null, 2000L);
        }
    }

    private void saveIncomingCallUnansweredData(URI uri, String message, String voiceMessagePath) {
        // Without call-log read permission or a peer URI, nothing is stored or shown.
        if (NewPermissionModelUtils.checkReadCallLogPermission(getContext()) && uri != null) {
            String shortNumber = uri.getUsername();
            String durationFormatted = "";

            // Only the last 7 digits are compared, through LIKE "%digits". For example,
            // "+34612345678" becomes "2345678" and matches any stored number ending in those
            // digits. Numbers of 7 characters or fewer are used whole.
            if (shortNumber.length() > 7) {
                shortNumber = shortNumber.substring(shortNumber.length() - 7);
            }

            // The query takes only missed calls, newest _id first, so the first row is the most
            // recent missed call from that number.
            Cursor cur = getContext().getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    null,
                    "number LIKE ? AND type = " + CallLog.Calls.MISSED_TYPE,
                    new String[]{"%" + shortNumber},
                    "_id DESC"
            );

            if (cur.moveToFirst()) {
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());
                Calendar callTime = Calendar.getInstance();
                callTime.setTimeInMillis(cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE)));
                int callLogId = cur.getInt(cur.getColumnIndex(CallLog.Calls._ID));
                // The CallPlus provider row for this call, if any, is looked up by the call-log
                // id.
                Cursor plusCur = getContext().getContentResolver().query(
                        CallPlusProvider.CALLPLUS_URI,
                        null,
                        "call_log_id = " + callLogId,
                        null,
                        null
                );
                // A row already stored for this call decides between update and insert. Its content
                // supplies the date, subject and flags for the notification.
                UnansweredEventReceiver.CallComposerObjectInfo callComposerObjectInfo = getCallComposerObjectsInfo(plusCur);
                // A date of 0 means there is no stored row or no call_date, so the call log's time
                // is used instead.
                if (callComposerObjectInfo.date == 0) {
                    callComposerObjectInfo.date = callTime.getTimeInMillis();
                }

                ContentValues values = new ContentValues();

                if (!TextUtils.isEmpty(message)) {
                    values.put("unanswered_reason", message);
                }

                if (!TextUtils.isEmpty(voiceMessagePath)) {
                    // The voice note file is stored as a blob by DBUtils.convertUriToBlob with a
                    // size argument of 65536 (1024 * 64).
                    values.put(
                            "unanswered_voicemessage",
                            DBUtils.convertUriToBlob(getContext(), Uri.fromFile(new File(voiceMessagePath)), 1024 * 64)
                    );

                    //get VoiceNote duration first
                    MediaPlayer mp = MediaPlayer.create(getContext(), Uri.parse(voiceMessagePath));
                    // When MediaPlayer.create returns null, the duration fields are skipped, but
                    // the blob is still stored.
                    if (mp != null) {
                        long duration = mp.getDuration();
                        mp.release();

                        Logger.d(LOGTAG, "---> Voice note duration in sec:" + ((duration > 0) ? (duration / 1000) : "none"));

                        if (duration > 0) {
                            values.put("unanswered_voicemessage_seconds", duration / 1000);

                            // For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so
                            // "02:05". Minutes are not capped: 3700000 ms gives "61:40".
                            durationFormatted = String.format("%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(duration),
                                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                            );

                            values.put("unanswered_voicemessage_formatted", durationFormatted);
                        }
                    }
                }

                // With neither a reason nor a voice path, nothing is written and no notification
                // is shown.
                boolean show = values.size() > 0;
                if (show) {
                    boolean update = false;
                    // A row already stored for this call is updated in place. Otherwise a new
                    // row keyed by call_log_id is inserted.
                    if (plusCur != null && plusCur.getCount() > 0) {
                        int changedRows = getContext().getContentResolver().update(
                                CallPlusProvider.CALLPLUS_URI,
                                values,
                                "call_log_id = " + callLogId,
                                null
                        );

                        // Zero changed rows leaves update false, so no notification is built.
                        if (changedRows > 0) {
                            Logger.d(LOGTAG, "Updated CallPLusDB entry with the reason...");
                            update = true;
                        } else {
                            Logger.d(LOGTAG, "Update failed...");
                        }
                    } else {
                        // call_log_id is set only on insert, because an update already matches on
                        // it in the where clause.
                        values.put("call_log_id", callLogId);
                        getContext().getContentResolver().insert(CallPlusProvider.CALLPLUS_URI, values);
                        Logger.d(LOGTAG, "Inserted a new entry into CallPlusDB with the reason...");
                        update = true;

                        // A re-query follows so plusCur points at the new row when picture_path
                        // and location_address are read for the notification.
                        // callComposerObjectInfo was read before the insert, so it keeps its
                        // defaults plus the call-log date.
                        DBUtils.closeCursor(plusCur);
                        plusCur = getContext().getContentResolver().query(
                                CallPlusProvider.CALLPLUS_URI,
                                null,
                                "call_log_id = " + callLogId,
                                null,
                                null
                        );

                        // The same id is used by showNotification below, so any earlier
                        // notification under it is removed before the new one is posted.
                        NotificationsHelper.cancelNotification(getContext(), 65550);
                    }

                    if (update) {
                        Pair<ArrayList<Integer>, LinkedHashMap<String, GroupCallNotificationItem>> result = DBUtils.getMissedCallsNotificationCounters(getContext());
                        // The counter list is read by position: index 0 is the total, 1 the
                        // important count and 2 the location count.
                        int totalCount = result.first.get(0);
                        int importantCount = result.first.get(1);
                        int locationCount = result.first.get(2);
                        Notification n = null;

                        // More than one missed call gives a grouped notification built from the
                        // counters and the map. Otherwise a single notification is built for this
                        // call.
                        if (totalCount > 1) {
                            n = MissedCallNotifications.createGroupNotification(getContext(), totalCount, importantCount, locationCount, R.drawable.cp_icon_statusbar_missed_call, callComposerObjectInfo.date, result.second);
                        } else {
                            // An empty re-queried or stored row leaves n null, so no notification
                            // is shown.
                            if (plusCur.moveToFirst()) {
                                String user = uri.getUsername();
                                String displayName = mRcsService.getDisplayName(user);

                                // Reason text takes precedence over the voice note when choosing
                                // the notification type.
                                if (!TextUtils.isEmpty(message)) {
                                    n = MissedCallNotifications.createMissedCallPlusNotification(
                                            getContext(),
                                            uri.getUsername(),
                                            displayName,
                                            String.valueOf(callLogId),
                                            message,
                                            R.drawable.cp_icon_statusbar_missed_call,
                                            callComposerObjectInfo.date,
                                            callComposerObjectInfo.subject,
                                            callComposerObjectInfo.haveImportance,
                                            callComposerObjectInfo.haveLocation,
                                            callComposerObjectInfo.havePicture,
                                            plusCur.getString(plusCur.getColumnIndex("picture_path")),
                                            plusCur.getString(plusCur.getColumnIndex("location_address")),
                                            null
                                    );
                                } else if (!TextUtils.isEmpty(voiceMessagePath)) {
                                    n = MissedCallNotifications.createVoiceMessageNotification(
                                            getContext(),
                                            uri.getUsername(),
                                            displayName,
                                            R.drawable.cp_icon_statusbar_missed_call,
                                            callComposerObjectInfo.date,
                                            callLogId,
                                            callComposerObjectInfo.subject,
                                            callComposerObjectInfo.haveImportance,
                                            callComposerObjectInfo.haveLocation,
                                            callComposerObjectInfo.havePicture,
                                            durationFormatted
                                    );
                                }
                            }
                        }
                        if (n != null) {
                            NotificationsHelper.showNotification(getContext(), 65550, n);
                            // The change is announced on the call-log URI so observers of the call
                            // log refresh.
                            getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
                        }
                    }
                } else {
                    Logger.d(LOGTAG, "No unanswered information to show");
                }
                // plusCur is closed on every path inside the found-call branch, and cur is closed
                // right after.
                DBUtils.closeCursor(plusCur);
            } else {
                Logger.d(LOGTAG, "CallLogID for the number " + uri.getUsername() + " NOT found!");
            }
            DBUtils.closeCursor(cur);
        }
    }

    @Override
    public void onPostCallStateChange(final EnrichedCallingPostCall data, final FileTransferInfo ftInfo) {
        // The state change is handled through CallbackManager.runCallback without a delay
        // argument.
        CallbackManager.runCallback(new Runnable() {

            @Override
            public void run() {
                Logger.d(LOGTAG, "Reason delivery to " + (data.getPeer() == null ? null : data.getPeer().getUsername()) +
                        " changed state to " + data.getState().name());
                // Only STATE_SENT stores anything. Every other state is just logged.
                if (data.getState() == EnrichedCallingPostCall.State.STATE_SENT) {
                    {
                        // The file path comes from wrapping ftInfo in CallPlusFileTransferInfo.
                        CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
                        String path = cpfti.getFilePath();

                        // Records the peer, the reason, the voice note file id and the local path
                        // for this sent post-call.
                        DBUtils.saveCallUnanswered(getContext(), data.getPeer().getUsername(), data.getReason(),
                                data.getVoiceNoteFileId(), path);
                    }
                }
            }

        });
    }

    /**
     * Reads the first row of the cursor. A null or empty cursor yields defaults: a null subject,
     * all flags false and date 0. A failure while reading is logged, and the partly filled object
     * is returned. The cursor is left on its first row, and callers call moveToFirst again before
     * reading it.
     */
    public UnansweredEventReceiver.CallComposerObjectInfo getCallComposerObjectsInfo(Cursor plusCur) {
        UnansweredEventReceiver.CallComposerObjectInfo callComposerObjectInfo = new UnansweredEventReceiver.CallComposerObjectInfo();

        try {
            if (plusCur != null && plusCur.moveToFirst()) {
                callComposerObjectInfo.subject = plusCur.getString(plusCur.getColumnIndex("subject"));
                callComposerObjectInfo.haveSubject = !TextUtils.isEmpty(callComposerObjectInfo.subject);

                callComposerObjectInfo.haveLocation = DBUtils.isValidLocation(
                        plusCur.getDouble(plusCur.getColumnIndex("location_latitude")),
                        plusCur.getDouble(plusCur.getColumnIndex("location_longitude")));

                int importance = plusCur.getInt(plusCur.getColumnIndex("importance_level"));
                // Any positive importance_level counts as important.
                callComposerObjectInfo.haveImportance = (importance > 0);

                // A picture counts when either a stored path or a stored image blob is present.
                callComposerObjectInfo.havePicture = (!TextUtils.isEmpty(plusCur.getString(plusCur.getColumnIndex("picture_path")))
                        || plusCur.getBlob(plusCur.getColumnIndex("picture")) != null);

                callComposerObjectInfo.date = plusCur.getLong(plusCur.getColumnIndex("call_date"));
            }
        } catch (Throwable th) {
            Logger.d(LOGTAG, "Cannot read call composer content from cursor", th);
        }

        return callComposerObjectInfo;
    }

    /**
     * @see UnansweredEventReceiver#getCallComposerObjectsInfo(Cursor)
     */
    public static class CallComposerObjectInfo {
        String subject;
        boolean haveSubject;
        boolean haveLocation;
        boolean haveImportance;
        boolean havePicture;
        /**
         * A value of 0 means no call_date was read. saveIncomingCallUnansweredData replaces it
         * with the call-log time.
         */
        long date;

        /**
         * @return true if the object has data to be viewed
         */
        public boolean hasData() {
            // The date is not considered, so an object with only a date reports no data.
            return haveImportance || haveLocation || havePicture || haveSubject;
        }
    }
}
