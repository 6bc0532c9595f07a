/*
 * Binds call-log cursor rows into list rows grouped by GroupListAdapter, showing a display name, a
 * number label with group count, a call-type badge, date section headers and extra icons and text
 * taken from a map of CallLogItem entries. swapCursor must run before binding, because it caches
 * the column indexes, refreshes the reference date and thumbnail cache, and expires cached contact
 * info. During binding each callable number is checked against an expirable contact-info cache.
 * Misses, expired entries and mismatches are queued for a low-priority background thread, which
 * looks the number up, writes changed name/type/label back to the system call log and, once the
 * queue drains, posts a redraw to the main-thread handler. Taps open call details or place or
 * compose a call, and long presses open a dialog built from the row's call ids.
 */
package com.ixvoza.callplus.phone.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.callplus.CallLogItem;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.Tooltip;
import com.ixvoza.callplus.component.TransparentQuickContactBadge;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.activity.CallInfoActivity;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.phone.dialog.OnLongClickDialog;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.ExpirableCache;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.phone.ContactInfo;
import com.ixvoza.callplus.utils.phone.ContactInfoHelper;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter class to fill in data for the Call Log.
 */
public class CallLogAdapter extends GroupListAdapter implements
        View.OnLongClickListener {
    /**
     * Callback used by the adapter to request the calls logs to be fetched.
     */
    public interface CallFetcher {
        /**
         * Implemented by the owner to load call-log data; the adapter only keeps the instance in
         * mCallFetcher.
         */
        void fetchCalls();
    }

    private static final String LOGTAG = CallLogAdapter.class.getName();

    /**
     * Application context taken from the activity; string lookups and the call-log writes made on
     * the query thread go through it rather than through the activity.
     */
    private Context mAppContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * The constructor casts its FragmentActivity argument to PhoneActivity, so the adapter only
     * works inside that activity; it is used to start activities, show dialogs and read the view
     * pager.
     */
    private PhoneActivity mActivity;

    private final CallFetcher mCallFetcher;
    /**
     * Resolves a number and country ISO to ContactInfo; called only from queryContactInfo on the
     * query thread.
     */
    private final ContactInfoHelper mContactInfoHelper;

    /** Values used to compute the header for the listview*/
    private int mCurrentDay;
    /**
     * Together with mCurrentDay this is a snapshot of "today" taken by storeCurrentDate; bindView
     * compares each call's day-of-year and year with it, and swapCursor refreshes it.
     */
    private int mCurrentYear;

    /** boolean to see if the tooltip on the view was already shown*/
    private boolean mTooltipShown;

    /***
     * Requests used by the mCallerIdThread to load contact info off the main
     * thread
     */
    private final LinkedList<ContactInfoRequest> mRequests;
    /**
     * Once set, startRequestProcessing returns early and no query thread starts; nothing in this
     * class clears it again.
     */
    private volatile boolean mRequestProcessingDisabled = false;

    /** Cache of contact info by number and country ISO*/
    private ExpirableCache<NumberWithCountryIso, ContactInfo> mContactInfoCache;

    /** Cache of thumbnail Uris*/
    private HashMap<String, Uri> mThumbUriCache;

    // Whether the first header is the one for recent (today / yesterday) calls.
    private boolean mShowOlderHeader;

    /***
     * Indexes used to cache the columns of the Cursor used
     */
    private int idxId;
    private int idxNumber;
    private int idxNumberLabel;
    private int idxNumberType;
    private int idxCallType;
    private int idxCallDate;
    private int idxCallDuration;
    private int idxCachedName;
    /**
     * Stays -1 when the presentation column name is unavailable or missing from the cursor;
     * bindView then uses presentation 0.
     */
    private int idxPresentation;
    /**
     * Stays -1 when no country ISO column exists; bindView then stores a null country ISO.
     */
    private int idxCountryIso;

    /** Handler used to refresh after a query*/
    private static final int REDRAW = 1;

    // Time the query thread waits for new requests before checking again.
    private static final int START_PROCESSING_REQUESTS_DELAY_MILLIS = 1000; // 1 sec

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the adapter; the query thread posts REDRAW here so that notifyDataSetChanged happens on that
     * thread and not in the background.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REDRAW:
                notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    };
    /**
     * Guarded by the synchronized start and stop methods; null whenever no thread is running, so
     * the next start creates a fresh one.
     */
    private QueryThread mCallerIdThread;

    /**
     * Constructor.
     * 
     * @param context
     *            to use.
     * @param callFetcher
     *            to use.
     * @param contactInfoHelper
     *            to use.
     */
    public CallLogAdapter(FragmentActivity context, Cursor cur,
            boolean autoRequery, CallFetcher callFetcher,
            ContactInfoHelper contactInfoHelper) {
        super(context, autoRequery);
        mLayoutInflater = LayoutInflater.from(context);
        mActivity = (PhoneActivity) context;
        mAppContext = mActivity.getApplicationContext();
        mThumbUriCache = new HashMap<>();
        // Keyed by NumberWithCountryIso; invalidateCache marks every entry expired at once, and
        // queryContactInfo can still read expired values.
        mContactInfoCache = ExpirableCache.create(1000);
        mRequests = new LinkedList<>();
        mContactInfoHelper = contactInfoHelper;
        mCallFetcher = callFetcher;
        // Sets mCurrentDay and mCurrentYear so the first bind has a reference date even before the
        // first swapCursor.
        storeCurrentDate(context);
        Logger.d(LOGTAG, "mCurrentYear:" + mCurrentYear);
    }

    /**
     * @param view
     *            to check.
     * @return the ViewHolder to the view received.
     */
    private static ViewHolder getViewHolder(View view) {
        // Returns null, rather than throwing, when the tag is missing or holds some other type.
        Object temp = view.getTag();
        temp = temp instanceof ViewHolder ? (ViewHolder) temp : null;
        return (ViewHolder) temp;
    }

    /**
     * Get the view corresponding to the current number.
     * 
     * @param context
     *            to be used
     * @param parent
     *            View. Generally used to have access to the LayoutParams.
     * @return the view corresponding to the current number
     */
    public View getItemView(final Context context, ViewGroup parent) {
        // Inflates one row and wires its two click listeners; both listeners read the holder back
        // from the clicked view's tag, which is set at the end of this method and filled by each
        // bindView, so a recycled row always acts on the data bound last.
        View mView = mLayoutInflater.inflate(R.layout.c_call_log_list_item,
                parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.displayNameTextView = (TextView) mView
                .findViewById(R.id.display_name);
        viewHolder.callDate = (TextView) mView.findViewById(R.id.call_date);
        viewHolder.callBadge = (ImageView) mView.findViewById(R.id.call_badge);
        viewHolder.quickBadge = (TransparentQuickContactBadge) mView
                .findViewById(R.id.avatar_quickbadge);
        // The avatar badge is forced visible whatever the layout default is.
        viewHolder.quickBadge.setVisibility(View.VISIBLE);
        viewHolder.quickBadgeImage = (ImageView) mView
                .findViewById(R.id.avatar_contact_image);
        viewHolder.callDetails = mView.findViewById(R.id.call_details);
        viewHolder.callDetailsContainer = mView
                .findViewById(R.id.call_details_container);
        viewHolder.numberLabel = (TextView) mView
                .findViewById(R.id.call_number_label);
        viewHolder.importanceIcon = (ImageView) mView
                .findViewById(R.id.call_importance);
        viewHolder.locationIcon = (ImageView) mView
                .findViewById(R.id.call_location);
        viewHolder.photoIcon = (ImageView) mView.findViewById(R.id.call_photo);
        viewHolder.callLogItemContaneir = mView
                .findViewById(R.id.call_log_item_container);
        viewHolder.callLogItemSubjectText = (TextView) mView
                .findViewById(R.id.call_log_subject_text);
        viewHolder.callLogIcons = mView.findViewById(R.id.call_icons);
        viewHolder.callDetailsContainer
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The details container carries the same ViewHolder as the row, so this
                        // reads the number, date and group ids from the latest bind.
                        Object tag = v.getTag();
                        tag = tag instanceof ViewHolder ? (ViewHolder) tag
                                : null;
                        ViewHolder viewHolder = (ViewHolder) tag;
                        // Nothing happens until the row has been bound with a number.
                        if (viewHolder != null && context != null
                                && viewHolder.number != null) {
                            Intent intent = new Intent(v.getContext(),
                                    CallInfoActivity.class);
                            // Uptime millis give each launch intent distinct data, so intents for
                            // different taps are not equal under Intent.filterEquals.
                            intent.setData(Uri.parse("callinfo://"
                                    + SystemClock.uptimeMillis()));
                            intent.putExtra("view_open_trigger",
                                    "TRIGGER_CALL_LOG");
                            intent.putExtra("number", viewHolder.number);
                            intent.putExtra("numberlabel",
                                    viewHolder.numberLabel.getText());
                            intent.putExtra("date", viewHolder.callDateLong);
                            intent.putExtra("countryiso",
                                    viewHolder.countryIso);
                            // groupIds is never empty after a bind: it holds every id of a grouped
                            // entry or just this row's call-log id.
                            intent.putStringArrayListExtra("group_ids",
                                    viewHolder.groupIds);
                            // The result comes back to PhoneActivity under REQ_CODE_CALL_INFO.
                            mActivity.startActivityForResult(intent, PhoneActivity.REQ_CODE_CALL_INFO);
                        }
                    }
                });
        viewHolder.callLogItemContaneir
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        tag = tag instanceof ViewHolder ? (ViewHolder) tag
                                : null;
                        ViewHolder viewHolder = (ViewHolder) tag;
                        if (viewHolder != null && viewHolder.number != null) {
                            // Unknown numbers cannot be dialled, so only a toast is shown.
                            if (TelephonyUtils
                                    .isUnknownNumber(viewHolder.number)) {
                                Toast.makeText(
                                        context,
                                        context.getString(R.string.c_unknown_number_toast),
                                        Toast.LENGTH_SHORT).show();
                            } else {

                                // Evaluated before the branch below: a number that is empty or a
                                // landline, or a device whose caps report the alternative UX, is
                                // dialled directly in E.164 form built from the row's country ISO.
                                boolean emptyOrLandline = PhoneNumberUtilsWrapper
                                        .isEmptyOrLandline(context,
                                                viewHolder.number,
                                                viewHolder.countryIso, false);

                                boolean hasAlternativeUx = ICPlusInitImpl
                                        .getDeviceCapsUtils()
                                        .haveAlternativeUX();
                                if (hasAlternativeUx || emptyOrLandline) {
                                    TelephonyUtils.callNumber(
                                            context,
                                            PhoneNumberUtilsWrapper
                                                    .formatNumberToE164(context,
                                                            viewHolder.number,
                                                            viewHolder.countryIso,
                                                            false),
                                            "TRIGGER_CALL_LOG",
                                            "not-set");
                                } else {
                                    // Otherwise the composer opens with the raw number and the
                                    // label text currently shown in the row.
                                    CallComposerActivity
                                            .launchCallComposerActivity(
                                                    context,
                                                    null,
                                                    viewHolder.number,
                                                    viewHolder.countryIso,
                                                    viewHolder.numberLabel
                                                            .getText()
                                                            .toString(), null,
                                                    "TRIGGER_CALL_LOG",
                                                    true);
                                }
                            }
                        }
                    }
                });

        // The same holder goes on the row and on both clickable containers, because the listeners
        // above and onLongClick read it from the view they receive.
        mView.setTag(viewHolder);
        viewHolder.callDetailsContainer.setTag(viewHolder);
        viewHolder.callLogItemContaneir.setTag(viewHolder);
        return mView;
    }

    /**
     * Bind view method used by the {@link GroupListAdapter}. Here we will
     * perform the populating of the View created by newXXXView
     * 
     * @param view
     *            used.
     * @param context
     *            used.
     * @param cursor
     *            used.
     * @param groupPosition
     *            used.
     * @param childPosition
     *            used.
     * @param groupSize
     *            used.
     * @param isLastChild
     *            used.
     */
    @Override
    protected void bindView(View view, Context context, Cursor cursor,
            int groupPosition, int childPosition, int groupSize,
            boolean isLastChild) {
        // Expects a view from getItemView, with a ViewHolder tag, and a cursor already positioned
        // on the row; the column indexes come from the last swapCursor.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        String number = cursor.getString(idxNumber);

        viewHolder.originalNumber = number;
        viewHolder.number = number;
        viewHolder.callLogId = cursor.getLong(idxId);
        viewHolder.countryIso = (idxCountryIso < 0) ? null : cursor
                .getString(idxCountryIso);
        // The E.164 form is used for the voicemail check and as the thumbnail cache key, while the
        // raw number is kept for display, dialling and cache lookups.
        viewHolder.normalizedNumber = PhoneNumberUtilsWrapper
                .formatNumberToE164(context, viewHolder.originalNumber,
                        viewHolder.countryIso, false);

        String cachedName = cursor.getString(idxCachedName);
        // Snapshot of the name, type and label the call log already caches for this row; it is
        // compared with the contact cache below and passed along with lookup requests so that only
        // changes are written back.
        ContactInfo contactInfo = getContactInfoFromCallLog(cursor);
        int numberPresentation = idxPresentation < 0 ? 0
                : cursor.getInt(idxPresentation);

        boolean isVoicemailNumber = PhoneNumberUtilsWrapper.INSTANCE
                .isVoicemailNumber(context, viewHolder.normalizedNumber);

        if (viewHolder != null && mActivity != null) {
            // Unknown and voicemail numbers get a badge with no contact behind it.
            if (TelephonyUtils.isUnknownNumber(viewHolder.number)
                    || isVoicemailNumber) {
                // If we cannot identify a contact - set the default
                viewHolder.quickBadge.assignContactFromPhone(null, true);
            } else {

                // Assign the click on avatar, based on the local contact info
                // instead of querying the content provider
                viewHolder.quickBadge.assignContactFromPhone(viewHolder.number,
                        true);
                // On Huawei devices the contact is looked up and assigned
                // to the badge manually
                if (Utility.isHuaweiDevice()
                        && NewPermissionModelUtils
                                .checkReadContactsPermission(mAppContext)) {
                    Uri contactLookupUri = Uri
                            .withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(viewHolder.number));
                    Cursor cursorData = mActivity.getContentResolver().query(
                            contactLookupUri, null, null, null, null);
                    if (cursorData != null && cursorData.moveToFirst()) {
                        Uri uri = Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_URI,
                                cursorData.getString(cursorData
                                        .getColumnIndex(ContactsContract.Contacts._ID)));
                        viewHolder.quickBadge.assignContactUri(uri);
                    } else {
                        Logger.w(LOGTAG,
                                "Contact don't found for the number: "
                                        + viewHolder.number);
                    }
                    // Reached whether or not a match was found.
                    DBUtils.closeCursor(cursorData);
                }
            }
        }

        // If we have a voicemail number - we set or display name to be voicemail
        if (isVoicemailNumber) {
            // Voicemail takes precedence over any cached name from the call log.
            cachedName = mAppContext.getString(R.string.c_voicemail);
        }

        // If we have a name in the phone contacts the display the name
        if (!TextUtils.isEmpty(cachedName)) {
            viewHolder.displayNameTextView.setText(cachedName);
            viewHolder.displayName = cachedName;
        } else if (TelephonyUtils.isUnknownNumber(number)) {
            // If we don't have a contact info with name available and the number is unknown
            // then we add Unknown as name
            String unknown = context.getResources().getString(
                    R.string.c_unknown);
            viewHolder.displayNameTextView.setText(unknown);
            viewHolder.displayName = unknown;
        } else {
            // If we don't have a contact info with name or the number is unknown
            // we display as name the number itself
            viewHolder.displayNameTextView.setText(number);
            viewHolder.displayName = number;
        }

        // Set on long click.
        viewHolder.callLogItemContaneir.setOnLongClickListener(this);
        viewHolder.callDetailsContainer.setOnLongClickListener(this);

        // Falls back from the cached label to the type label and then to the number. Example:
        // label "Mobile" with groupSize 3 shows "Mobile (3)"; a single call shows just "Mobile".
        Object o = getNumberLabel(context, cursor);

        String num = (String) o;

        if (groupSize > 1) {
            num = num.concat(" (" + groupSize + ")");
        }
        viewHolder.numberLabel.setText(num);
        viewHolder.callDuration = cursor.getInt(idxCallDuration);
        viewHolder.callDateLong = cursor.getLong(idxCallDate);

        CallLogItem item = null;
        // The map handed to swapCursor is keyed by the call-log _ID as a string; item stays null
        // when there is no map or no entry for this row.
        if (null != getCallLogMap()) {
            item = getCallLogMap().get(
                    cursor.getString(idxId));
        }

        // CallLog types 2 (outgoing) and 1 (incoming) get their own badges; any other type, missed
        // calls included, shows the missed badge.
        switch (cursor.getInt(idxCallType)) {
        case 2: // outgoing
            viewHolder.callBadge.setImageResource(R.drawable.c_vf_ic_outgoing);
            break;
        case 1: // incoming
            viewHolder.callBadge
                    .setImageResource(R.drawable.c_vf_ic_incomming);
            break;
        default:
            viewHolder.callBadge.setImageResource(R.drawable.c_vf_ic_missed);
            break;
        }

        viewHolder.importanceIcon.setVisibility(View.GONE);

        if (item != null) {
            // The icon strip starts hidden and is shown again as soon as any of the importance,
            // location or photo icons is visible.
            viewHolder.callLogIcons.setVisibility(View.GONE);

            if (item.getImportanceLevel()) {
                viewHolder.importanceIcon.setVisibility(View.VISIBLE);
                viewHolder.callLogIcons.setVisibility(View.VISIBLE);
            } else {
                viewHolder.importanceIcon.setVisibility(View.GONE);
            }

            if (DBUtils.isValidLocation(item.getLatitude(), item.getLongitude())) {
                viewHolder.locationIcon.setVisibility(View.VISIBLE);
                viewHolder.callLogIcons.setVisibility(View.VISIBLE);
            } else {
                viewHolder.locationIcon.setVisibility(View.GONE);
            }

            if (item.havePicture()) {
                viewHolder.photoIcon.setVisibility(View.VISIBLE);
                viewHolder.callLogIcons.setVisibility(View.VISIBLE);
            } else {
                viewHolder.photoIcon.setVisibility(View.GONE);
            }

            // -1 means the call has no message attached
            if (item.getCallLogMessageType() != -1) {
                switch (item.getCallLogMessageType()) {
                case 2: { // call subject
                    viewHolder.callLogItemSubjectText
                            .setText(context
                                    .getString(
                                            R.string.c_call_subject_prefix_plus,
                                            item.getCallSubject()));
                    break;
                }

                case 0: { // missed call message
                    viewHolder.callLogItemSubjectText
                            .setText(context
                                    .getString(
                                            R.string.c_missed_message_prefix_plus,
                                            item.getReason()));
                    break;
                }

                case 1: { // voice note
                    viewHolder.callLogItemSubjectText
                            .setText(context
                                    .getString(
                                            R.string.c_missed_message_prefix_plus,
                                            context.getString(R.string.c_voice_note)));
                    break;
                }
                }

                viewHolder.callLogItemSubjectText.setVisibility(View.VISIBLE);

            } else {
                // Without a message, the subject line stays INVISIBLE to keep its space while the
                // icon strip is shown, and is GONE otherwise so the row collapses.
                if (viewHolder.callLogIcons.getVisibility() == View.VISIBLE) {
                    viewHolder.callLogItemSubjectText
                            .setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.callLogItemSubjectText.setVisibility(View.GONE);
                }
            }

        } else {
            // Rows without a CallLogItem show none of the extras.
            viewHolder.importanceIcon.setVisibility(View.GONE);
            viewHolder.locationIcon.setVisibility(View.GONE);
            viewHolder.photoIcon.setVisibility(View.GONE);
            viewHolder.callLogItemSubjectText.setVisibility(View.GONE);
            viewHolder.callLogIcons.setVisibility(View.GONE);
        }

        boolean drawHeader = false;

        // Check if the previous call was placed before today

        Object item1 = getItem(groupPosition);
        Calendar calendar = Utility.getUpdatedCalendarInstance(context, false);
        calendar.setTimeInMillis(viewHolder.callDateLong);
        int callDay = calendar.get(Calendar.DAY_OF_YEAR);
        int callYear = calendar.get(Calendar.YEAR);
        // Day differences ignore the year. Example: today is day 120 of the current year. A call
        // on day 119 gives -1 (yesterday). A call from last year on day 360 gives +240 with year
        // difference -1, which is why the time-format check below also requires a year difference
        // of 0.
        int dayDifferenceFromCurrent = callDay - mCurrentDay;
        int yearDifferenceFromCurrent = callYear - mCurrentYear;
        TextView header;

        // If this is the first then draw the header
        if (groupPosition == 0) {
            // True when the first row is from today or yesterday, i.e. a day difference of -1 or
            // more; it is passed to the header text builder for every later header until
            // swapCursor resets it.
            mShowOlderHeader = dayDifferenceFromCurrent >= 0
                    || dayDifferenceFromCurrent == -1;
            drawHeader = true;
        } else {
            // If this is the first call to start drawing older calls then draw
            // the header
            Object itemPrev = getItem(groupPosition - 1);
            if (itemPrev != null) {
                calendar.setTimeInMillis(cursor.getLong(idxCallDate));
                int previousCallDay = calendar.get(Calendar.DAY_OF_YEAR);
                int previousCallYear = calendar.get(Calendar.YEAR);
                // In the current year a header is drawn when the compared day differs and lies no
                // earlier than yesterday; in any other year it is drawn when the year differs.
                if (yearDifferenceFromCurrent == 0) {
                    // If the year is the same with the current year
                    // Check if the day of the header is not today and the
                    // previous is today or yesterday
                    drawHeader = callDay != previousCallDay
                            && (previousCallDay - mCurrentDay) >= -1;
                } else {
                    // Check if the year changed and show a header for the
                    // different year
                    drawHeader = callYear != previousCallYear;
                }
            } else {
                getItem(groupPosition);
                drawHeader = true;
            }
        }

        // Get the text for the header and set it to the header item
        header = (TextView) view.findViewById(R.id.header);
        if (drawHeader) {
            CharSequence dateSectionHeader = Utility.getCallLogHeaderString(
                    context, viewHolder.callDateLong,
                    dayDifferenceFromCurrent, yearDifferenceFromCurrent,
                    callYear, mShowOlderHeader);
            if (dateSectionHeader == null) {
                header.setVisibility(View.GONE);
            } else {
                header.setVisibility(View.VISIBLE);
                header.setText(dateSectionHeader);
            }
        } else {
            header.setVisibility(View.GONE);
        }

        // Set the individual call date to the viewholder's date
        CharSequence dateTimeString;
        // Calls from today or yesterday in the current year show only a time, and anything older
        // shows a date. Example: year difference 0 and day difference -1 gives a time; -2 gives a
        // date.
        if ((yearDifferenceFromCurrent == 0)
                && (dayDifferenceFromCurrent >= 0 || dayDifferenceFromCurrent == -1)) {
            dateTimeString = Utility.getFormattedCallTime(context,
                    viewHolder.callDateLong);
        } else {
            dateTimeString = Utility.getFormattedCallLogDate(context,
                    viewHolder.callDateLong);
        }

        viewHolder.callDate.setText(dateTimeString);

        // A grouped item contributes all of its ids; otherwise, or when the list would be empty,
        // the list holds only this row's call-log id, as the details screen expects.
        viewHolder.groupIds = (item == null) ? null
                : item.isGroup() ? new ArrayList<String>(
                        item.getAllGroupIDs()) : null;
        if (viewHolder.groupIds == null || viewHolder.groupIds.isEmpty()) {
            viewHolder.groupIds = new ArrayList<String>();
            viewHolder.groupIds.add(String.valueOf(viewHolder.callLogId));
        }

        // Cache key built from the raw number plus the country ISO; the same number with another
        // ISO is a separate entry.
        NumberWithCountryIso numberCountryIso = new NumberWithCountryIso(number,
                viewHolder.countryIso);
        ExpirableCache.CachedValue<ContactInfo> cachedInfo = mContactInfoCache
                .getCachedValue(numberCountryIso);
        ContactInfo info = cachedInfo == null ? null : cachedInfo.getValue();
        Logger.d(LOGTAG,
                "ContactInfo:"
                        + (info != null ? " number: " + info.number + " name: "
                                + info.displayName : "null"));
        // Only numbers that can be called, and are not voicemail, are looked up; all others use
        // ContactInfo.EMPTY and never reach the query thread.
        if (PhoneNumberUtilsWrapper.canPlaceCallsTo(number, numberPresentation)
                && !isVoicemailNumber) {
            // On first sight the EMPTY placeholder is stored so that the number is marked as seen,
            // and the row shows the call-log snapshot while the lookup runs.
            if (cachedInfo == null) {
                mContactInfoCache.put(numberCountryIso, ContactInfo.EMPTY);
                // Use the cached contact info from the call log.
                info = contactInfo;
                // Look up the contact info in the background.
                enqueueRequest(number, viewHolder.countryIso, contactInfo, true);
            } else {
                // Expired entries, for example after invalidateCache, are queued again but still
                // drawn with their old value until the lookup finishes.
                if (cachedInfo.isExpired()) {
                    // Use the cached contact info from the call log.
                    // Mark it as obsolete; the side effect of requesting it
                    // will store the updated information in the callLog number
                    // cache
                    enqueueRequest(number, viewHolder.countryIso, contactInfo,
                            true);
                } else {
                    // When the call log's cached fields differ from the looked-up info, a new
                    // lookup lets updateCallLogContactInfoCache write the difference back to the
                    // call log.
                    if (!callLogInfoMatches(contactInfo, info)) {
                        enqueueRequest(number, viewHolder.countryIso,
                                contactInfo, true);
                    } else {
                        // A matching entry with no name is re-queried in case a contact has since
                        // been added for the number.
                        if (info != ContactInfo.EMPTY
                                && TextUtils.isEmpty(info.name)) {
                            Logger.d(LOGTAG, "tries to check if was inserted");
                            // load info from db
                            enqueueRequest(number, viewHolder.countryIso,
                                    contactInfo, true);
                        }

                    }
                }
                // The placeholder carries no data, so the call-log snapshot is shown instead.
                if (info == ContactInfo.EMPTY) {
                    // Use the cached contact info from the call log.
                    info = contactInfo;
                }
            }
        } else {
            // This number can not be called so do not bother querying contact
            // info.
            info = ContactInfo.EMPTY;
        }

        // The thumbnail is keyed by the E.164 number through mThumbUriCache; the sort name is
        // preferred as the fallback text, and cachedName is used when it is empty.
        DBUtils.loadThumb(context, mThumbUriCache, viewHolder.normalizedNumber,
                viewHolder.quickBadgeImage,
                !TextUtils.isEmpty(info.nameSorted) ? info.nameSorted : cachedName);

        // The details tooltip is only tried on the first three groups, and once it has been shown
        // it is not tried again until resetTooltipWiev clears the flag.
        if (groupPosition < 3 && !mTooltipShown) {
            mTooltipShown = showDetailsTooltip(
                    context,
                    viewHolder.importanceIcon.getVisibility() == View.VISIBLE
                            || viewHolder.locationIcon.getVisibility() == View.VISIBLE
                            || viewHolder.photoIcon.getVisibility() == View.VISIBLE,
                    viewHolder.callLogIcons);
        }
    }

    /**
     * Shows the tooltip only when the row has at least one detail icon, the tooltip flag in
     * ICPlusInitImpl is enabled and the view pager is on page 0; it then turns the flag off
     * through ICPlusInitImpl so it is not shown again, and returns whether it was shown.
     */
    private boolean showDetailsTooltip(Context context,
            boolean hasCallDetailsToDisplay, View callIcons) {
        if (hasCallDetailsToDisplay
                && ICPlusInitImpl.isCallLogTooltipEnabled()
                && mActivity.viewPager.getCurrentItem() == 0) {
            Tooltip tooltip = new Tooltip(
                    context,
                    Tooltip.TooltipType.TOOLTIP_TYPE_CALLLOG_DETAIL,
                    1,
                    R.string.c_tooltip_calllog_details,
                    0,
                    context.getResources().getDimensionPixelSize(
                            R.dimen.c_tooltip_calllog_details_yoff),
                    context.getResources().getDimensionPixelSize(
                            R.dimen.c_tooltip_calllog_details_margin),
                    Gravity.TOP | Gravity.RIGHT);
            tooltip.showDelayed(callIcons, 0);

            ICPlusInitImpl.setCallLogTooltipEnabled(context, false);
            return true;
        }
        return false;
    }

    /**
     * Use this rather than the base swapCursor: it caches the column indexes, resets the header
     * state, date and thumbnail cache, and expires contact info before handing the cursor, item
     * map and group list to GroupListAdapter.
     */
    public Cursor swapCursor(Cursor newCursor, boolean groupElementsExpanded,
            String expandedGroupId, HashMap<String, CallLogItem> callLog,
            List<Group> grupList) {
        // Requery to get new headers.
        mShowOlderHeader = false;

        if (newCursor != null && !newCursor.isClosed()) {
            // Save indexes.
            idxId = newCursor.getColumnIndex(CallLog.Calls._ID);
            idxNumber = newCursor.getColumnIndex(CallLog.Calls.NUMBER);
            idxNumberLabel = newCursor
                    .getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
            idxNumberType = newCursor
                    .getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
            idxCallType = newCursor.getColumnIndex(CallLog.Calls.TYPE);
            idxCallDate = newCursor.getColumnIndex(CallLog.Calls.DATE);
            idxCallDuration = newCursor.getColumnIndex(CallLog.Calls.DURATION);
            idxCachedName = newCursor
                    .getColumnIndex(CallLog.Calls.CACHED_NAME);
            // The presentation column name from PhoneNumberUtilsWrapper can be null, in which case
            // the index is -1.
            idxPresentation = PhoneNumberUtilsWrapper.NUMBER_PRESENTATION == null ? -1
                    : newCursor
                            .getColumnIndex(PhoneNumberUtilsWrapper.NUMBER_PRESENTATION);
            // The country ISO column is matched case-insensitively under either the CallLog name
            // or "country-iso"; the first match wins, and -1 means neither is present.
            idxCountryIso = -1;
            for (String columnName : newCursor.getColumnNames()) {
                if (columnName.equalsIgnoreCase(CallLog.Calls.COUNTRY_ISO)
                        || columnName
                                .equalsIgnoreCase("country-iso")) {
                    idxCountryIso = newCursor.getColumnIndex(columnName);
                    break;
                }
            }

        } else {
            // Without a usable cursor every index becomes -1 so that no stale index from an
            // earlier cursor remains.
            idxId = -1;
            idxNumber = -1;
            idxNumberLabel = -1;
            idxNumberType = -1;
            idxCallType = -1;
            idxCallDate = -1;
            idxCallDuration = -1;
            idxCachedName = -1;
            idxPresentation = -1;
            idxCountryIso = -1;
        }

        // Thumbnail URIs, the reference date and contact info are all reset before the base class
        // receives the new cursor, so rows bound from it start from fresh state.
        mThumbUriCache.clear();
        // Get the current time stamp
        storeCurrentDate(mAppContext);
        // Clear the cache because changes may have affected it.
        invalidateCache();

        // Swap the cursor.
        return super.swapCursor(newCursor, callLog, grupList);
    }

    /**
     * Stores the current date.
     * 
     * @param context
     *            used.
     */
    public void storeCurrentDate(Context context) {
        // Unlike bindView, this passes true to getUpdatedCalendarInstance; only the day-of-year
        // and the year are kept.
        Calendar calendar = Utility
                .getUpdatedCalendarInstance(context, true);
        mCurrentDay = calendar.get(Calendar.DAY_OF_YEAR);
        mCurrentYear = calendar.get(Calendar.YEAR);
    }

    /**
     * Computes number label.
     * 
     * @param context
     *            used.
     * @param cursor
     *            used.
     * @return the number label.
     */
    public CharSequence getNumberLabel(Context context, Cursor cursor) {
        // Returns the cached label when it is present. Otherwise it uses Phone.getTypeLabel on the
        // cached type, with the cached label as the custom label, so Phone.TYPE_MOBILE gives the
        // localized "Mobile". If that is also empty it returns the raw number, and it returns null
        // when any step throws.
        CharSequence o = null;
        try {
            o = cursor.getString(idxNumberLabel);
            if (TextUtils.isEmpty(o)) {
                Resources res = context.getResources();
                int type = cursor.getInt(idxNumberType);
                o = ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type,
                        cursor.getString(idxNumberLabel));
                if (TextUtils.isEmpty(o)) {
                    o = cursor.getString(idxNumber);
                }
            }
        } catch (Throwable e) {
            o = null;
        }

        return o;
    }

    /**
     * @param accountType
     *            to check.
     * @return true if the contact is Call Plus contact, false otherwise.
     */
    @SuppressWarnings("unused")
    private boolean isCallPlusContact(String accountType) {
        // Compares the account type with one fixed sync account type string.
        return "com.ixvoza.callplus.sync".equals(accountType);
    }

    /**
     * New Stand Alone view.
     * 
     * @param context
     *            used.
     * @param parent
     *            used.
     * @return the new Stand Alone view.
     */
    @Override
    protected View newStandAloneView(Context context, ViewGroup parent) {
        // Stand-alone and group rows share one layout and holder setup.
        return getItemView(context, parent);
    }

    /**
     * New group view.
     * 
     * @param context
     *            used.
     * @param parent
     *            used.
     * @return new group view.
     */
    @Override
    protected View newGroupView(Context context, ViewGroup parent) {
        return getItemView(context, parent);
    }

    /**
     * New child view.
     * 
     * @param context
     *            used.
     * @param parent
     *            used.
     * @return new child view.
     */
    @Override
    protected View newChildView(Context context, ViewGroup parent) {
        // No separate child view is created by this adapter.
        return null;
    }

    /**
     * Synchronized with stopRequestProcessing so that at most one query thread is started at a
     * time; the thread runs at minimum priority.
     */
    public synchronized void startRequestProcessing() {
        if (mRequestProcessingDisabled) {
            return;
        }

        if (mCallerIdThread == null) {
            mCallerIdThread = new QueryThread();
            mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
            mCallerIdThread.start();
        }
    }

    /**
     * Prevents the CallerId thread from being started.
     */
    void disableRequestProcessingForTest() {
        mRequestProcessingDisabled = true;
    }

    /**
     * Sets the done flag, interrupts any wait and drops the reference; requests still queued stay
     * in mRequests for the next thread to take.
     */
    public synchronized void stopRequestProcessing() {
        if (mCallerIdThread != null) {
            mCallerIdThread.stopProcessing();
            mCallerIdThread.interrupt();
            mCallerIdThread = null;
        }
    }

    /**
     * Marks every cached entry expired so the next binds queue fresh lookups, and stops the
     * thread; it restarts on the next immediate enqueueRequest.
     */
    public void invalidateCache() {
        mContactInfoCache.expireAll();
        stopRequestProcessing();
    }

    /**
     * Builds a partial ContactInfo from the row's cached name, number type and label only, the
     * fields callLogInfoMatches and updateCallLogContactInfoCache compare.
     */
    private ContactInfo getContactInfoFromCallLog(Cursor c) {
        ContactInfo info = new ContactInfo();
        info.name = c.getString(idxCachedName);
        info.type = c.getInt(idxNumberType);
        info.label = c.getString(idxNumberLabel);
        return info;
    }

    /**
     * Queues a contact info lookup for the given number, optionally starting
     * the processing thread right away.
     */
    protected void enqueueRequest(String number, String countryIso,
            ContactInfo info, boolean immediate) {
        Logger.d(LOGTAG, "enqueueRequest-> number: " + number);
        // Duplicates are detected with ContactInfoRequest.equals under the queue lock; notifyAll
        // wakes a query thread waiting on mRequests.
        ContactInfoRequest request = new ContactInfoRequest(number, countryIso,
                info);
        synchronized (mRequests) {
            if (!mRequests.contains(request)) {
                mRequests.add(request);
                mRequests.notifyAll();
            }
        }

        // Starts the query thread if none is running; with immediate false the request only waits
        // in the queue.
        if (immediate) {
            startRequestProcessing();
        }
    }

    /**
     * Compares only name, type and label, the fields the call log stores, using null-safe
     * TextUtils.equals.
     */
    private boolean callLogInfoMatches(ContactInfo callLogInfo,
            ContactInfo info) {
        // The call log only contains a subset of the fields in the contact info
        // object.
        // Check only the subset of the fields.
        return (TextUtils.equals(callLogInfo.name, info.name)
                && callLogInfo.type == info.type && TextUtils.equals(
                callLogInfo.label, info.label));
    }

    /** True if the looked up info changed and the list needs a redraw */
    private boolean queryContactInfo(String number, String countryIso,
            ContactInfo callLogInfo) {
        // Runs on the query thread. A null lookup changes nothing and returns false. Otherwise the
        // result is reported as changed only when it differs from the cached value and either the
        // cached value was not the EMPTY placeholder or the source type is non-zero. Example: a
        // first lookup with source type 0 that replaces the placeholder stores the info but
        // returns false.
        boolean updated = false;
        ContactInfo info = mContactInfoHelper.lookupNumber(mAppContext, number,
                countryIso, false);
        if (info != null) {
            NumberWithCountryIso numberCountryIso = new NumberWithCountryIso(
                    number, countryIso);
            ContactInfo existingInfo = mContactInfoCache
                    .getPossiblyExpired(numberCountryIso);

            final boolean isRemoteSource = info.sourceType != 0;

            updated = (existingInfo != ContactInfo.EMPTY || isRemoteSource)
                    && !info.equals(existingInfo);
            // The cache is updated before the write-back, so later binds see the looked-up info.
            mContactInfoCache.put(numberCountryIso, info);
            // Store data back into the call log.
            updateCallLogContactInfoCache(number, countryIso, info, callLogInfo);
        }
        return updated;
    }

    private void updateCallLogContactInfoCache(String number,
            String countryIso, ContactInfo updatedInfo, ContactInfo callLogInfo) {
        // With a call-log snapshot only the changed columns are written; without one all three
        // cached columns are written. The update covers every call-log row for this number and
        // country ISO.
        boolean needsUpdate = false;

        ContentValues values = new ContentValues();
        if (callLogInfo != null) {
            if (!TextUtils.equals(updatedInfo.name, callLogInfo.name)) {
                values.put(CallLog.Calls.CACHED_NAME, updatedInfo.name);
                needsUpdate = true;
            }
            if (updatedInfo.type != callLogInfo.type) {
                values.put(CallLog.Calls.CACHED_NUMBER_TYPE, updatedInfo.type);
                needsUpdate = true;
            }
            if (!TextUtils.equals(updatedInfo.label, callLogInfo.label)) {
                values.put(CallLog.Calls.CACHED_NUMBER_LABEL, updatedInfo.label);
                needsUpdate = true;
            }
        } else {
            values.put(CallLog.Calls.CACHED_NAME, updatedInfo.name);
            values.put(CallLog.Calls.CACHED_NUMBER_TYPE, updatedInfo.type);
            values.put(CallLog.Calls.CACHED_NUMBER_LABEL, updatedInfo.label);
            needsUpdate = true;
        }

        if (needsUpdate) {
            // SQL "= ?" never matches NULL, so a missing country ISO needs its own IS NULL clause.
            if (countryIso == null) {
                mAppContext.getContentResolver().update(
                        CallLog.Calls.CONTENT_URI,
                        values,
                        CallLog.Calls.NUMBER + " = ? AND "
                                + CallLog.Calls.COUNTRY_ISO + " IS NULL",
                        new String[] { number });
            } else {
                mAppContext.getContentResolver().update(
                        CallLog.Calls.CONTENT_URI, values,
                        CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.COUNTRY_ISO + " = ?",
                        new String[] { number, countryIso });
            }

        }
    }

    /**
     * Cache key pairing number and country ISO; equals is null-safe through TextUtils.equals, and
     * the XOR hash uses the same two fields, so equal keys hash alike.
     */
    private static final class NumberWithCountryIso {
        public final String number;
        public final String countryIso;

        public NumberWithCountryIso(String number, String countryIso) {
            this.number = number;
            this.countryIso = countryIso;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof NumberWithCountryIso)) {
                return false;
            }
            NumberWithCountryIso other = (NumberWithCountryIso) o;
            return TextUtils.equals(number, other.number)
                    && TextUtils.equals(countryIso, other.countryIso);
        }

        @Override
        public int hashCode() {
            return ((number == null) ? 0 : number.hashCode())
                    ^ ((countryIso == null) ? 0 : countryIso.hashCode());
        }
    }

    /**
     * Queue entry for one lookup; equality also covers the call-log snapshot, so the same number
     * queued with different snapshots yields separate requests, while exact repeats are dropped by
     * enqueueRequest.
     */
    private static final class ContactInfoRequest {
        public final String number;
        public final String countryIso;
        public final ContactInfo callLogInfo;

        public ContactInfoRequest(String number, String countryIso,
                ContactInfo callLogInfo) {
            this.number = number;
            this.countryIso = countryIso;
            this.callLogInfo = callLogInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || !(o instanceof ContactInfoRequest)) {
                return false;
            }
            ContactInfoRequest other = (ContactInfoRequest) o;

            if (!TextUtils.equals(number, other.number)
                    || !TextUtils.equals(countryIso, other.countryIso)) {
                return false;
            }

            // Snapshots match when they are the same object or equal by ContactInfo.equals; a null
            // snapshot matches only another null.
            if (callLogInfo != other.callLogInfo
                    && (callLogInfo == null || !callLogInfo
                            .equals(other.callLogInfo))) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 31 + ((callLogInfo == null) ? 0 : callLogInfo
                    .hashCode());
            result = 31 * result + ((countryIso == null) ? 0 : countryIso
                    .hashCode());
            result = 31 * result + ((number != null) ? number.hashCode() : 0);
            return result;
        }
    }

    /**
     * Background worker that drains mRequests; the adapter creates, starts and stops it through
     * startRequestProcessing and stopRequestProcessing.
     */
    private class QueryThread extends Thread {
        private volatile boolean mDone = false;

        public QueryThread() {
            super("CallLogAdapter.QueryThread");
        }

        public void stopProcessing() {
            mDone = true;
        }

        @Override
        public void run() {
            boolean needRedraw = false;
            // Each pass takes one request under the lock but performs the lookup outside it, so
            // enqueueRequest is not blocked meanwhile. When the queue is empty, one redraw is
            // posted if any lookup reported a change, then the thread waits up to one second or
            // until notifyAll or interrupt wakes it; the done flag is checked before every pass.
            while (!mDone) {
                ContactInfoRequest req = null;
                synchronized (mRequests) {
                    if (!mRequests.isEmpty()) {
                        req = mRequests.removeFirst();
                    }
                }
                if (req != null) {
                    needRedraw |= queryContactInfo(req.number, req.countryIso,
                            req.callLogInfo);
                } else {
                    // Redraw once the queue has been drained
                    if (needRedraw) {
                        needRedraw = false;
                        // The redraw is posted to mHandler so notifyDataSetChanged runs on its
                        // thread, once per drained batch instead of once per lookup.
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                    try {
                        synchronized (mRequests) {
                            mRequests.wait(START_PROCESSING_REQUESTS_DELAY_MILLIS);
                        }
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }
            }
        }
    }

    /** holds the cached values of the list entry*/
    public class ViewHolder {
        TextView displayNameTextView;
        TextView callDate;
        ImageView callBadge;
        TransparentQuickContactBadge quickBadge;
        ImageView quickBadgeImage;
        View callDetails;
        View callLogItemContaneir;
        View callLogIcons;
        View callDetailsContainer;
        TextView callLogItemSubjectText;
        TextView numberLabel;
        ImageView importanceIcon;
        ImageView locationIcon;
        ImageView photoIcon;
        /**
         * number and originalNumber both hold the raw call-log number; normalizedNumber holds its
         * E.164 form.
         */
        String number;
        String originalNumber;
        public String countryIso;
        String normalizedNumber;
        String displayName;
        /**
         * The call-log _ID; onLongClick uses it to find the CallLogItem, and it is the fallback
         * entry of groupIds.
         */
        long callLogId;
        int callDuration;
        long callDateLong;
        ArrayList<String> groupIds;
    }

    /**
     * Allows bindView to try the tooltip again; whether it shows still depends on the
     * ICPlusInitImpl flag.
     */
    public void resetTooltipWiev() {
        mTooltipShown = false;
    }

    @Override
    public boolean onLongClick(View view) {
        // Takes the ViewHolder from the pressed view's tag; a grouped item passes all of its ids
        // to the dialog, and otherwise only this row's call-log id is passed. Any exception is
        // logged and false is returned, so the long press is not consumed.
        try {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            final Context context = view.getContext();
            CallLogItem item = null;
            if (null != getCallLogMap()) {
                item = getCallLogMap().get(
                        String.valueOf(viewHolder.callLogId));
            }
            OnLongClickDialog dialog;

            if (item != null) {
                if (item.isGroup()) {
                    dialog = OnLongClickDialog.newInstance(viewHolder.number,
                            viewHolder.countryIso, item.getAllGroupIDs(),
                            "TRIGGER_CALL_LOG",
                            viewHolder.displayName);
                } else {
                    ArrayList<String> id = new ArrayList<String>();
                    id.add(String.valueOf(viewHolder.callLogId));

                    dialog = OnLongClickDialog.newInstance(viewHolder.number,
                            viewHolder.countryIso, id,
                            "TRIGGER_CALL_LOG",
                            viewHolder.displayName);
                }
            } else {
                ArrayList<String> id = new ArrayList<String>();
                id.add(String.valueOf(viewHolder.callLogId));

                dialog = OnLongClickDialog.newInstance(viewHolder.number,
                        viewHolder.countryIso, id,
                        "TRIGGER_CALL_LOG", viewHolder.displayName);
            }

            dialog.show(mActivity.getSupportFragmentManager(), "");

            return true;

        } catch (Exception e) {
            Logger.e(LOGTAG, "CallLogAdapter:", e);
        }
        return false;
    }
}
