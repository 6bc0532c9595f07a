/*
 * Binds call-log cursor rows to list items on the call-info screen and adds extra per-call data
 * (subject, picture, location, importance, unanswered reason, voice message), looked up in the
 * activity's callLogMap by call ID. swapCursor caches the column indexes that bindView,
 * getNumberLabel and getHeaderSectionForPosition read later. newView attaches a ViewHolder to each
 * row's root view, and click listeners find that holder again by walking up from the clicked view.
 * Voice-message playback goes through an AudioPlayerService given via setAudioService, and a
 * single shared CountDownTimer updates the remaining time shown on the row. Section headers come
 * from SectionHelper, using the formatted call date of each position.
 */
package com.ixvoza.callplus.phone.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.CallLogItem;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.CustomNetworkImageView;
import com.ixvoza.callplus.component.SectionHelper;
import com.ixvoza.callplus.interfaces.SectionInterface;
import com.ixvoza.callplus.phone.activity.CallInfoActivity;
import com.ixvoza.callplus.phone.service.AudioPlayerService;
import com.ixvoza.callplus.provider.CallPlusFileProvider;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Implements SectionInterface so that SectionHelper can ask this adapter whether a position starts
 * a new date section and what text its header shows.
 */
public class CallInfoAdapter extends CursorAdapter implements SectionInterface{

    private static final String LOGTAG = CallInfoAdapter.class.getName();
    private final LayoutInflater mLayoutInflater;
    /**
     * Cast from the constructor's Activity; bindView reads its public callLogMap for the extra
     * data of each call.
     */
    private CallInfoActivity mActivity;
    /**
     * Stays null until setAudioService is called; while it is null, bindView skips the play-state
     * setup and the audio click handler does nothing beyond cancelling the timer.
     */
    private AudioPlayerService mAudioPlayerService;
    /**
     * One timer shared by all rows: a tap on any row's audio control cancels the countdown started
     * from another row before it starts a new one.
     */
    private CountDownTimer mCurrentFileTimer;

    private SectionHelper mSectionHelper;

    /**
     * Column indexes are assigned only in swapCursor and read by bindView, getNumberLabel and
     * getHeaderSectionForPosition; getColumnIndex gives -1 for a column the cursor lacks.
     */
    private int idxCachedName;
    private int idxCallDate;
    private int idxCallDuration;
    private int idxCallType;
    private int idxID;
    private int idxNumber;
    private int idxNumberType;
    private int idxNumberLabel;

    /**
     * The context must be a CallInfoActivity, otherwise the cast below throws ClassCastException.
     */
    public CallInfoAdapter(final Activity context, final Cursor c) {
        super(context, c);
        mLayoutInflater = LayoutInflater.from(context);
        mActivity = (CallInfoActivity) context;
        mSectionHelper = new SectionHelper(mActivity);
    }

    /**
     * Rows bound before this call show no play or pause state until they are bound again.
     */
    public void setAudioService(AudioPlayerService audioPlayerService) {
        mAudioPlayerService = audioPlayerService;
    }


    /**
     * Checks the parents of the view but never the view itself, so the holder is found only on an
     * ancestor, such as the row root that newView tags; returns null for a null view or when no
     * ancestor carries a ViewHolder tag.
     */
    private ViewHolder searchForViewHolder(View view) {
        ViewHolder result = null;
        if (view != null) {
            // walk up from the inner view through its parents
            // to get the holder attached to the viewgroup (viewholder is attached to the root xml layout)
            View latestProcessedView = view;
            while (true) {
                ViewParent latestParent = latestProcessedView.getParent();
                if (latestParent != null && latestParent instanceof View) {
                    Object tag = ((View) latestParent).getTag();
                    if (tag instanceof ViewHolder) {
                        result = (ViewHolder) tag;
                        break;
                    }
                    latestProcessedView = (View) latestParent;
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * This click listener is added on the call_info_photo_missing_permission view
     * Its task is to request the Storage permission
     */
    private final View.OnClickListener mStoragePermissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The permission result goes to the activity's permission callback with request code
            // 86; this adapter does not receive it.
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    86);
        }
    };

    /**
     * Passed to BitmapUtils.loadPictureFromPath in bindView, so tapping the loaded picture opens
     * it in an external viewer.
     */
    private final View.OnClickListener mPictureOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = searchForViewHolder(v);
            // Nothing happens when the row has no holder or no file path; pictures loaded from a
            // database blob have no path.
            if (viewHolder != null && !TextUtils.isEmpty(viewHolder.picturePath)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file is exposed through the file-provider authority as a content URI so
                    // the viewing app can read it; any failure, such as no app handling
                    // ACTION_VIEW, is logged and not rethrown.
                    Uri providerURI = CallPlusFileProvider.getUriForFile(mActivity, "com.ixvoza.callplusdl.fileprovider", new File(viewHolder.picturePath));
                    intent.setDataAndType(providerURI, "image/*");
                    v.getContext().startActivity(intent);
                } catch (Throwable t) {
                    Logger.w(LOGTAG, "Error on click", t);
                }
            }
        }
    };

    /**
     * Opens the row's coordinates in a map app, using the row root's holder values and the label
     * stored as the box tag in bindView.
     */
    private final View.OnClickListener mLocationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = searchForViewHolder(v);
            if (viewHolder != null && DBUtils.isValidLocation(viewHolder.latitude, viewHolder.longitude)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    CharSequence label = (CharSequence) v.getTag();
                    Uri uri = null;
                    if (TextUtils.isEmpty(label)) {
                        // With no label, the coordinates go straight into the URI: latitude 45.1
                        // and longitude 7.6 give geo:45.1,7.6.
                        uri = Uri.parse("geo:" + viewHolder.latitude + "," + viewHolder.longitude);
                    } else {
                        //  0,0(Label) to search also for the query
                        uri = Uri.parse("geo:0,0?q=" + viewHolder.latitude + "," + viewHolder.longitude + "(" + Uri.encode(label.toString()) + ")");
                    }
                    intent.setData(uri);
                    mActivity.startActivity(intent);
                } catch (Throwable t) {
                    Logger.w(LOGTAG, "Error on click", t);
                }
            }
        }
    };

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated without attaching it to the parent; the list attaches it itself.
        View view = mLayoutInflater.inflate(R.layout.c_call_info_list_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.callDate = (TextView) view.findViewById(R.id.call_date);
        viewHolder.callTypeIcon = (ImageView) view.findViewById(R.id.call_type_icon);
        viewHolder.callTypeText = (TextView) view.findViewById(R.id.call_type_text);
        viewHolder.callDuration = (TextView) view.findViewById(R.id.call_duration);

        viewHolder.objectComposerContainer = view.findViewById(R.id.composer_object_container);

        viewHolder.callImportance = view.findViewById(R.id.call_info_importance);

        viewHolder.callLocationPhotoSpacer = view.findViewById(R.id.call_info_location_photo_spacer);

        viewHolder.callLocationBox = view.findViewById(R.id.call_info_location_box);
        viewHolder.callLocationImage = (CustomNetworkImageView) view.findViewById(R.id.call_info_location_image);
        viewHolder.callLocationText = (TextView) view.findViewById(R.id.call_info_location_text);

        viewHolder.callPhotoBox = view.findViewById(R.id.call_info_photo_box);
        viewHolder.callPhotoImage = (ImageView) view.findViewById(R.id.call_info_photo_image);

        viewHolder.callSubjectBox = view.findViewById(R.id.call_info_subject_box);
        viewHolder.callSubjectText = (TextView) view.findViewById(R.id.call_info_subject_text);

        viewHolder.unansweredReason = (TextView) view.findViewById(R.id.call_unanswered_reason);
        // Sets a starting prefix text; bindView replaces it for rows that have a reason or voice
        // message.
        viewHolder.unansweredReason.setText(Html.fromHtml(context.getString(R.string.c_missed_message_prefix_plus_bold)));

        viewHolder.unansweredAudioDuration = (TextView) view.findViewById(R.id.audio_duration);
        viewHolder.unansweredAudio = view.findViewById(R.id.call_unanswered_audio);
        viewHolder.playButton = (ImageView) view.findViewById(R.id.play_notification);
        viewHolder.unansweredBox = view.findViewById(R.id.call_unanswered_box);

        viewHolder.photoPermissionMask = view.findViewById(R.id.call_info_photo_missing_permission);
        viewHolder.photoPlaceHolder = view.findViewById(R.id.call_info_photo_placeholder);

        // The placeholder starts visible; bindView hides it only when the storage permission is
        // missing.
        viewHolder.photoPlaceHolder.setVisibility(View.VISIBLE);

        // The holder is stored on the root view, which is where searchForViewHolder finds it from
        // any child.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Asks SectionHelper, through this adapter's SectionInterface methods, whether this row
        // starts a new date section; the result is applied at the end of the method.
        boolean headerVisible = mSectionHelper.showSectionHeader(cursor, this);
        // Gathers the row's duration, date, number and ID from the cursor using the indexes cached
        // in swapCursor.
        ObjectContainerHolder objectContainerHolder = new ObjectContainerHolder();
        objectContainerHolder.callDurationMillis = cursor.getInt(idxCallDuration);
        objectContainerHolder.callDateMillis = cursor.getLong(idxCallDate);
        objectContainerHolder.number = cursor.getString(idxNumber);
        objectContainerHolder.callLogID = cursor.getString(idxID);

        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Cleared on every bind so that timer callbacks started for the row's earlier content stop
        // writing into this recycled view; it is set again only for voice-message rows.
        viewHolder.audioInternalId = null;
        viewHolder.callDuration.setText(Utility.getFormattedCallDurationTime(context, objectContainerHolder.callDurationMillis));

        viewHolder.callDate.setText(DateUtils.formatDateTime(context, objectContainerHolder.callDateMillis, DateUtils.FORMAT_SHOW_TIME));
        int callType = cursor.getInt(idxCallType);
        // Any call type other than incoming or outgoing, such as a rejected call, falls through to
        // the missed label and icon.
        switch (callType) {
            case Calls.INCOMING_TYPE:
                viewHolder.callTypeText.setText(R.string.c_incoming_call);
                viewHolder.callTypeIcon.setImageResource(R.drawable.c_vf_ic_incomming);
                break;
            case Calls.OUTGOING_TYPE:
                viewHolder.callTypeText.setText(R.string.c_outgoing_call);
                viewHolder.callTypeIcon.setImageResource(R.drawable.c_vf_ic_outgoing);
                break;
            case Calls.MISSED_TYPE:
            default:
                viewHolder.callTypeText.setText(R.string.c_missed_call);
                viewHolder.callTypeIcon.setImageResource(R.drawable.c_vf_ic_missed);
                break;
        }

        // Recycled rows keep their old listeners, so all three are removed here and only the
        // branches below attach them again.
        viewHolder.callPhotoImage.setOnClickListener(null);
        viewHolder.callLocationBox.setOnClickListener(null);
        viewHolder.photoPermissionMask.setOnClickListener(null);

        // Rows with no entry in callLogMap go to the else branch at the end, which hides all the
        // extra sections.
        if (mActivity.callLogMap.containsKey(cursor.getString(idxID))) {
            CallLogItem callItem = mActivity.callLogMap.get(cursor.getString(idxID));
            viewHolder.latitude = callItem.getLatitude();
            viewHolder.longitude = callItem.getLongitude();
            final boolean isCallSubjectFilled = callItem.getCallSubject() != null && !callItem.getCallSubject().isEmpty();
            final boolean isCallGeolocated = DBUtils.isValidLocation(callItem.getLatitude(), callItem.getLongitude());
            final boolean displayUrgent = callItem.getImportanceLevel();
            final boolean displayPicture = callItem.havePictureBlob();
            viewHolder.picturePath = callItem.getPicturePath();
            // A picture is shown when either a file path or a stored blob exists.
            final boolean displayExternalPicture = !TextUtils.isEmpty(viewHolder.picturePath) || displayPicture;
            final boolean haveUnansweredReason = ((callItem.getReason() != null && !callItem.getReason().isEmpty()) || callItem.haveVoiceMessage());

            // The container is hidden only when the call has no subject, no picture and no
            // location; the importance marker and the unanswered box are handled apart from this
            // check.
            if (!isCallSubjectFilled && !displayExternalPicture && !isCallGeolocated) {
                viewHolder.objectComposerContainer.setVisibility(View.GONE);
            } else {
                viewHolder.objectComposerContainer.setVisibility(View.VISIBLE);
                if (displayExternalPicture) {
                    // Check for the READ_EXTERNAL_STORAGE permission

                    // No permission? Show the protection overlay
                    if (!NewPermissionModelUtils.checkReadStoragePermission(mActivity)) {
                        // Without read-storage permission the picture and placeholder are hidden,
                        // and the mask takes a tap to request the permission.
                        viewHolder.callPhotoImage.setVisibility(View.GONE);
                        viewHolder.photoPlaceHolder.setVisibility(View.GONE);
                        viewHolder.photoPermissionMask.setVisibility(View.VISIBLE);
                        viewHolder.photoPermissionMask.setOnClickListener(mStoragePermissionClickListener);
                    } else {
                        // Has permission? Load the picture
                        viewHolder.photoPermissionMask.setVisibility(View.GONE);
                        viewHolder.callPhotoImage.setVisibility(View.VISIBLE);
                        viewHolder.photoPlaceHolder.setVisibility(View.VISIBLE);
                        viewHolder.callPhotoBox.setVisibility(View.VISIBLE);

                        // No picture path: load the picture stored as a blob
                        if (TextUtils.isEmpty(viewHolder.picturePath)) {
                            // The blob is looked up by the call-log ID as a string.
                            DBUtils.loadPictureFromBlob(mActivity, String.valueOf(callItem.getCallLogID()), viewHolder.callPhotoImage);
                        }
                        // Otherwise load it from the picture path
                        else {
                            // The picture click listener is passed here, so the picture opens on
                            // tap only when it was loaded from a path.
                            BitmapUtils.loadPictureFromPath(mActivity, viewHolder.picturePath, viewHolder.callPhotoImage, -1, true, mPictureOnClickListener);
                        }
                    }
                } else {
                    viewHolder.callPhotoBox.setVisibility(View.GONE);
                }
                if (isCallGeolocated) {
                    String callerName;
                    // Outgoing calls use a fixed label from resources; other calls use the cached
                    // name, which may be null, and a null label makes the location listener build
                    // the plain geo URI.
                    if (callType == Calls.OUTGOING_TYPE) {
                        callerName = mActivity.getString(R.string.c_location_label_me);
                    } else {
                        callerName = cursor.getString(idxCachedName);
                    }
                    Logger.d(LOGTAG, "Loading snapshot for the coordinate: " + callItem.getLatitude() + "," + callItem.getLongitude());
                    viewHolder.callLocationBox.setVisibility(View.VISIBLE);
                    // The label is kept as the box tag because mLocationOnClickListener reads it
                    // back from the clicked view.
                    viewHolder.callLocationBox.setTag(callerName);
                    viewHolder.callLocationBox.setOnClickListener(mLocationOnClickListener);
                    DBUtils.loadLocation(mActivity, String.valueOf(callItem.getCallLogID()), viewHolder.callLocationImage, viewHolder.callLocationText, displayExternalPicture);
                } else {
                    Logger.d(LOGTAG, "The coordinates are not valid!" + callItem.getLatitude() + "," + callItem.getLongitude());
                    viewHolder.callLocationImage.setVisibility(View.GONE);
                    viewHolder.callLocationBox.setVisibility(View.GONE);
                }
                // The spacer appears only when the location box and the picture box are both
                // shown.
                viewHolder.callLocationPhotoSpacer.setVisibility((isCallGeolocated && displayExternalPicture) ? View.VISIBLE : View.GONE);


                if (isCallSubjectFilled) {
                    viewHolder.callSubjectBox.setVisibility(View.VISIBLE);
                    // The subject is HTML-encoded before being put into the bold-prefix HTML
                    // string, so characters such as < in it show as text and are not parsed as
                    // markup.
                    viewHolder.callSubjectText.setText(Html.fromHtml(mActivity.getString(R.string.c_call_subject_prefix_plus_bold, TextUtils.htmlEncode(callItem.getCallSubject()))));
                    viewHolder.callSubjectText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.callSubjectBox.setVisibility(View.GONE);
                }
            }
            if (displayUrgent) {
                viewHolder.callImportance.setVisibility(View.VISIBLE);
            } else {
                viewHolder.callImportance.setVisibility(View.GONE);
            }
            // The box is shown when the call has either a reason text or a voice message.
            if (haveUnansweredReason) {
                viewHolder.unansweredBox.setVisibility(View.VISIBLE);
                viewHolder.unansweredReason.setVisibility(View.VISIBLE);

                // A voice message takes precedence over a text reason: the reason text is not
                // shown in this branch.
                if (callItem.haveVoiceMessage()) {
                    final int audioInternalId = callItem.getInternalID();
                    viewHolder.audioInternalId = audioInternalId;
                    String prefix = "";
                    viewHolder.unansweredReason.setText(Html.fromHtml(context.getString(R.string.c_missed_message_prefix_plus_bold, prefix)));
                    viewHolder.unansweredAudio.setVisibility(View.VISIBLE);
                    // A new listener is made on each bind, capturing this row's holder and audio
                    // ID, so a tap always acts on the call the row shows at that moment.
                    viewHolder.unansweredAudio.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Cancelling first keeps at most one countdown running across the
                            // whole list.
                            if (mCurrentFileTimer != null) {
                                Logger.d(LOGTAG, "Audio --> timer cancelled!");
                                mCurrentFileTimer.cancel(); // Cancel the current timer...
                            }

                            if (mAudioPlayerService != null) {
                                // playOrPauseAudio is called in both branches; when audio is
                                // already playing, no new timer is started, so the shown time
                                // stops changing.
                                if (mAudioPlayerService.isPlaying(audioInternalId)) {
                                    Logger.d(LOGTAG, "Audio --> Stopping player timer for audioInternalId: " + audioInternalId);
                                    mAudioPlayerService.playOrPauseAudio(audioInternalId);
                                } else {
                                    Logger.d(LOGTAG, "Audio --> Starting player timer for audioInternalId: " + audioInternalId);
                                    mAudioPlayerService.playOrPauseAudio(audioInternalId);

                                    // Read after playback starts; -1 means no remaining time is
                                    // available and no countdown is started.
                                    long remaningTime = mAudioPlayerService.getRemaningTime(audioInternalId);
                                    Logger.d(LOGTAG, "Audio --> Remaning time = " + remaningTime);
                                    if (remaningTime != -1) {
                                        // Ticks once a second; with 75000 ms remaining the first
                                        // tick shows 01:15.
                                        mCurrentFileTimer = new CountDownTimer(remaningTime, 1000) {

                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                String formattedRemaningTime = getFormattedRemaningTime(millisUntilFinished);
                                                Logger.d(LOGTAG, "Audio --> Play timer tick. Remaning time = " + formattedRemaningTime);
                                                // The holder's ID is compared with the captured one
                                                // so that a recycled row now showing another call is
                                                // not overwritten.
                                                if (viewHolder.audioInternalId != null && viewHolder.audioInternalId == audioInternalId) {
                                                    viewHolder.unansweredAudioDuration.setText(formattedRemaningTime);
                                                }
                                            }

                                            @Override
                                            public void onFinish() {
                                                Logger.d(LOGTAG, "Audio --> Play timer finish");
                                                if (viewHolder.audioInternalId != null && viewHolder.audioInternalId == audioInternalId) {
                                                    viewHolder.unansweredAudioDuration.setText(getFormattedRemaningTime(0));
                                                }
                                            }
                                        };
                                        mCurrentFileTimer.start();

                                    }
                                }
                            }
                        }
                    });

                    //Update the current state --> Play or Pause
                    if (mAudioPlayerService != null) {
                        // Sets the play or pause icon from the service state each time the row is
                        // bound, since the view may have been recycled from another call.
                        final boolean isPlaying = mAudioPlayerService.isPlaying(audioInternalId);
                        viewHolder.playButton.setImageResource(isPlaying ? R.drawable.c_audio_pause_btn : R.drawable.c_audio_play_btn); // Update button status

                        //Load the remaining time
                        long remaningTime = mAudioPlayerService.getRemaningTime(audioInternalId);

                        // A known remaining time shows the countdown position; otherwise the
                        // message's formatted length is shown, or an empty string when that is
                        // null.
                        if (remaningTime != -1) {
                            viewHolder.unansweredAudioDuration.setText(getFormattedRemaningTime(remaningTime));
                        } else {
                            viewHolder.unansweredAudioDuration.setText(callItem.getVoiceMessageFormatted() != null ? callItem.getVoiceMessageFormatted() : "");
                        }
                    }

                } else {
                    // The text reason is HTML-encoded before being put into the bold-prefix
                    // string, just like the subject.
                    viewHolder.unansweredReason.setText(Html.fromHtml(context.getString(R.string.c_missed_message_prefix_plus_bold, TextUtils.htmlEncode(callItem.getReason()))));
                    viewHolder.unansweredAudio.setVisibility(View.GONE);

                }
            } else {
                viewHolder.unansweredBox.setVisibility(View.GONE);
                viewHolder.unansweredReason.setVisibility(View.GONE);
                viewHolder.unansweredAudio.setVisibility(View.GONE);
            }
        } else {
            // Clearing the location and picture fields means a recycled row keeps no values from
            // an earlier call that the click listeners could use.
            viewHolder.objectComposerContainer.setVisibility(View.GONE);
            viewHolder.unansweredBox.setVisibility(View.GONE);
            viewHolder.callImportance.setVisibility(View.GONE);
            viewHolder.latitude = null;
            viewHolder.longitude = null;
            viewHolder.picturePath = null;
        }

        // The top divider appears only above the first row of the list.
        view.findViewById(R.id.header_top_divider).setVisibility(cursor.getPosition() == 0 ? View.VISIBLE : View.GONE);
        final View sectionHeader = view.findViewById(R.id.header);
        TextView sectionHeaderText = (TextView) view.findViewById(R.id.header_text);
        if (headerVisible) {
            sectionHeader.setVisibility(View.VISIBLE);
            // Header text comes from the date of this row's position; getHeaderSectionForPosition
            // moves the cursor to that same position, so the cursor stays where it was.
            sectionHeaderText.setText(getHeaderSectionForPosition(cursor.getPosition()));
        } else {
            sectionHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Caches column indexes before the superclass call, which notifies the list's observers of the
     * change, so later binds read the new cursor's indexes.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == null) {
            // With no cursor the indexes are set to -1.
            idxNumberType = idxNumberLabel = idxCallDuration = idxCallDate = idxCallType = idxNumber = idxID = -1;
        } else {
            idxID = cursor.getColumnIndex(Calls._ID);
            idxNumber = cursor.getColumnIndex(Calls.NUMBER);
            idxCachedName = cursor.getColumnIndex(Calls.CACHED_NAME);
            idxNumberLabel = cursor.getColumnIndex(Calls.CACHED_NUMBER_LABEL);
            idxNumberType = cursor.getColumnIndex(Calls.CACHED_NUMBER_TYPE);
            idxCallType = cursor.getColumnIndex(Calls.TYPE);
            idxCallDate = cursor.getColumnIndex(Calls.DATE);
            idxCallDuration = cursor.getColumnIndex(Calls.DURATION);
        }
        return super.swapCursor(cursor);
    }

    /**
     * Shows the header of the first visible position in the pinned top header; it is made visible
     * here only when that position is 0 and is never hidden by this method.
     */
    @Override
    public void configureTopHeader(TextView topHeader, int from, int alpha) {
        topHeader.setText(getHeaderSectionForPosition(from));
        topHeader.requestLayout();
        if (from == 0) {
            topHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tries the cached label first, then the type label Phone.getTypeLabel gives for the cached
     * number type, then the raw number; any exception, such as a -1 column index, returns null.
     */
    public CharSequence getNumberLabel(Context ctx, Cursor cursor) {
        CharSequence result = null;
        try {
            result = cursor.getString(idxNumberLabel); // try to use the numbertype/label...if it exists
            if (TextUtils.isEmpty(result)) {
                // For an empty label and the mobile type this gives the platform's localized
                // Mobile label.
                result = Phone.getTypeLabel(ctx.getResources(), cursor.getInt(idxNumberType), cursor.getString(idxNumberLabel));
                if (TextUtils.isEmpty(result)) {
                    result = cursor.getString(idxNumber);
                }
            }
        } catch (Throwable e) {
            result = null;
        }
        return result;
    }

    /**
     * Moves the adapter's shared cursor to the position; a position out of range returns null.
     */
    @Override
    public String getHeaderSectionForPosition(int position) {
        String result = null;
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            Long date = cursor.getLong(idxCallDate);
            // The call date in milliseconds is turned into the section text by Utility, so rows
            // with equal header text share one section.
            result = (String) Utility.getFormattedDateSectionHeaderString(mActivity, date);
        }
        return result;
    }

    /**
     * Holds the values bindView reads at the start of each bind.
     */
    private class ObjectContainerHolder {
        int callDurationMillis;
        long callDateMillis;
        String number;
        String callLogID;
    }

    /**
     * Caches the row's child views and per-row data; it is created in newView and reused on every
     * bind of that row.
     */
    private class ViewHolder {
        //Header
        TextView callDate, callDuration;
        TextView callTypeText;
        ImageView callTypeIcon;

        //ComposerLayout
        View objectComposerContainer;

        //Importance
        View callImportance;

        public View callLocationPhotoSpacer;
        //Location
        View callLocationBox;
        TextView callLocationText;
        CustomNetworkImageView callLocationImage;

        //Photo
        public View callPhotoBox;
        ImageView callPhotoImage;

        //Subject
        View callSubjectBox;
        TextView callSubjectText;
        public TextView unansweredReason;
        TextView unansweredAudioDuration;
        /**
         * Nullable coordinates read by the location listener; they are cleared when the call has
         * no extra data.
         */
        Double latitude;
        Double longitude;
        String picturePath;
        /**
         * Null means the row shows no voice message; the countdown callbacks write into the row
         * only while this matches their own ID.
         */
        Integer audioInternalId;
        public ImageView playButton;
        public View unansweredAudio;
        View unansweredBox;
        View photoPermissionMask;
        View photoPlaceHolder;
    }

    /**
     * Splits the milliseconds into whole minutes and leftover seconds: 75000 ms gives 1 minute and
     * 75-60 = 15 seconds, shown as 01:15. Minutes are not capped at 59, so 3725000 ms shows 62:05.
     */
    private String getFormattedRemaningTime(long millisUntilFinished) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
    }

}
