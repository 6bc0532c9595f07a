/*
 * Builds a flat list adapter over a call log cursor in which runs of calls from the same number
 * are collapsed into one group header row. createGroups scans the cursor once and finds the runs,
 * merging the details of each run's entries into a single CallLogItem. swapCursor stores the
 * groups through addGroup as packed longs and puts the merged item into the call log map under the
 * id of the group's first row. getCount and obtainPositionMetadata walk those packed entries to
 * turn list positions into cursor rows and row kinds. They share a small position cache that
 * resetCache clears on every swap. getView uses that mapping to pick and bind one of the three
 * view kinds, which subclasses supply through the abstract new/bind methods.
 */
package com.ixvoza.callplus.phone.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvoza.callplus.CallLogItem;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.utils.DBUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class GroupListAdapter extends BaseAdapter {

    private static final String LOGTAG = GroupListAdapter.class.getName();

    private static final boolean VERBOSE_LOGGING = false;

    public static final int ITEM_TYPE_STANDALONE = 0;
    public static final int ITEM_TYPE_GROUP_HEADER = 1;
    public static final int ITEM_TYPE_IN_GROUP = 2;
    /**
     * The call type value that keeps a row out of any group, on either side of a comparison.
     */
    private static final int VOICEMAIL_TYPE = 4;

    /**
     * Each entry in mGroupIndexes is one long. The low 32 bits hold the group's first cursor row,
     * bits 32 to 62 hold the row count, and the top bit marks an expanded group. For example, a
     * group starting at row 7 with 2 rows is stored as (2L << 32) | 7.
     */
    private static final long GROUP_SIZE_MASK = 0x7fffffff00000000L;

    private static final long GROUP_OFFSET_MASK = 0x00000000ffffffffL;

    private static final long EXPANDED_GROUP_MASK = 0x8000000000000000L;

    /**
     * mGroupIndexes starts with room for this many groups and grows by GROUPS_SIZE_INCREMENT when
     * addGroup finds it full.
     */
    private static final int INITIAL_GROUPS_SIZE = 1000;

    private static final int GROUPS_SIZE_INCREMENT = 200;

    private final Context mContext;

    private final boolean mUseDate;

    private Cursor mCursor;

    private HashMap<String, CallLogItem> mCallLogMap;

    /**
     * Cached result of getCount. A value of -1 means it must be recomputed, which resetCache and
     * addGroups force.
     */
    private int mCount = -1;

    private long[] mGroupIndexes;

    /**
     * Number of valid entries at the front of mGroupIndexes. The array may be longer.
     */
    private int mGroupsSize;

    private int mRowIndexId = -1;

    /**
     * Maps the list position of a group header to that group's index. Entries are appended in
     * ascending order while obtainPositionMetadata walks the groups, so earlier positions can be
     * found by binary search. The three fields below record how far that walk has reached.
     */
    private SparseIntArray mPositionCache = new SparseIntArray();
    private int mLastCachedListPosition;
    private int mLastCachedCursorPosition;
    private int mLastCachedGroup;
    private PositionMetadata mPositionMetadata = new PositionMetadata();

    public GroupListAdapter(Context context, boolean useDate) {

        mUseDate = useDate;
        mContext = context;

        resetCache();
    }

    public Cursor swapCursor(final Cursor cursor, HashMap<String, CallLogItem> callLogMap, List<Group> groups) {

        // Passing the cursor already held does nothing and returns null. Any other call returns
        // the new cursor, which may be null.
        if (cursor == mCursor) return null;

        mGroupIndexes = new long[INITIAL_GROUPS_SIZE];

        if (mCursor != null) {

            // The old cursor's observers are removed before it is closed, so it can no longer
            // trigger change callbacks on this adapter.
            mCursor.unregisterContentObserver(mChangeObserver);
            mCursor.unregisterDataSetObserver(mDataSetObserver);
        }

        DBUtils.closeCursor(mCursor);

        mCursor = cursor;

        resetCache();


        // The map is copied so that the group items addGroup puts into it never change the
        // caller's map.
        mCallLogMap = new HashMap<>();

        if (callLogMap != null) mCallLogMap.putAll(callLogMap);

        if (mCursor != null) {

            // Groups must be added before the count or any position is asked for. mGroupIndexes
            // was reset above, so groups from the previous cursor are not kept.
            addGroups(groups);

            // Throws if the new cursor has no "_id" column, which getItemId reads.
            mRowIndexId = mCursor.getColumnIndexOrThrow("_id");

            mCursor.registerContentObserver(mChangeObserver);
            mCursor.registerDataSetObserver(mDataSetObserver);

            notifyDataSetChanged();

        } else {

            mRowIndexId = -1;

            notifyDataSetInvalidated();
        }

        return cursor;
    }

    private void addGroups(List<Group> passedGroups) {

        mGroupsSize = 0;
        mCount = -1;

        final List<Group> groups;

        // A caller may pass precomputed groups, for example from createGroups run elsewhere.
        // Otherwise they are built from the current cursor here.
        if (passedGroups == null) {

            groups = createGroups(mContext, mCursor, mCallLogMap, mUseDate);

        } else {
            groups = passedGroups;
        }


        for (Group group : groups) {

            addGroup(group);
        }
    }

    /**
     * Scans the cursor from the first row and returns groups of two or more consecutive rows in
     * cursor order. The rows in a group share a number (compared with the country ISO) and are not
     * voicemail. When useDate is set they must also fall on the same calendar year and day. Each
     * row is compared with the first row of the current run, not with the previous row. The cursor
     * is left positioned after the last row.
     */
    public static LinkedList<Group> createGroups(Context context, Cursor cursor, HashMap<String, CallLogItem> callLogMap, final boolean useDate) {

        LinkedList<Group> groups = new LinkedList<>();

        if (cursor == null || !cursor.moveToFirst()) return groups;

        final int idxNumber = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        final int idxType = cursor.getColumnIndex(CallLog.Calls.TYPE);
        final int idxDate = cursor.getColumnIndex(CallLog.Calls.DATE);
        final int idxId = cursor.getColumnIndex(CallLog.Calls._ID);
        final int getIdxCountryIso;

        int countryIso = -1;

        // The country ISO column is found by a case-insensitive name match on either spelling. It
        // stays -1 when neither spelling is present.
        for (String name : cursor.getColumnNames()) {

            if (name.equalsIgnoreCase(CallLog.Calls.COUNTRY_ISO) || name.equalsIgnoreCase("country-iso")) {

                countryIso = cursor.getColumnIndex(name);
                break;
            }
        }

        getIdxCountryIso = countryIso;

        String number = cursor.getString(idxNumber);
        String countryIsoValue = cursor.getString(getIdxCountryIso);
        int type = cursor.getInt(idxType);
        long date = cursor.getLong(idxDate);
        String callLogItemId = cursor.getString(idxId);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);

        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);

        Calendar itemCalendar = Calendar.getInstance();

        int runLength = 1;

        CallLogItem groupCallLogItem = new CallLogItem();

        while (cursor.moveToNext()) {

            String nextNumber = cursor.getString(idxNumber);
            String nextCountryIsoValue = cursor.getString(getIdxCountryIso);
            int nextType = cursor.getInt(idxType);
            long nextDate = cursor.getLong(idxDate);
            String nextCallLogItemId = cursor.getString(idxId);

            final boolean sameNumber = TelephonyUtils.equalNumbers(context, number, countryIsoValue, nextNumber, nextCountryIsoValue);

            final boolean withinSameDay;

            int nextYear = -1;
            int nextDay = -1;

            if (useDate) {

                itemCalendar.setTimeInMillis(nextDate);

                nextYear = itemCalendar.get(Calendar.YEAR);
                nextDay = itemCalendar.get(Calendar.DAY_OF_YEAR);
            }

            // A voicemail on either side ends the run, so voicemails always appear as standalone
            // rows.
            if (!sameNumber) {

                withinSameDay = false;

            } else if (type == VOICEMAIL_TYPE) {

                withinSameDay = false;

            } else if (nextType == VOICEMAIL_TYPE) {

                withinSameDay = false;

            } else if (useDate) {

                withinSameDay = nextYear == year && nextDay == day;

            } else {

                withinSameDay = true;
            }

            if (withinSameDay) {

                // On the first match, the cursor steps back one row so that the run's first entry
                // is folded into a new group item. It then returns to the current row so the scan
                // can continue.
                if (runLength == 1) {

                    groupCallLogItem = new CallLogItem();

                    int positionGroup = cursor.getPosition();

                    cursor.moveToPrevious();

                    String callLogItemIdPrev = cursor.getString(idxId);

                    CallLogItem callLogItem = callLogMap.get(callLogItemIdPrev);

                    mergeCallLogItem4Groups(groupCallLogItem, callLogItem);

                    groupCallLogItem.setAllGroupIDs(new ArrayList<String>());
                    groupCallLogItem.addIdIntoAllGroupIDs(callLogItemIdPrev);

                    groupCallLogItem.setIfGroup(true);

                    cursor.moveToPosition(positionGroup);
                }

                CallLogItem nextCallLogItem = callLogMap.get(nextCallLogItemId);

                mergeCallLogItem4Groups(groupCallLogItem, nextCallLogItem);

                groupCallLogItem.addIdIntoAllGroupIDs(nextCallLogItemId);

                runLength++;

            } else {

                // The current row is the first one that does not match, so the run covers the
                // runLength rows just before it. For example, with rows 1 to 3 matching and row 4
                // differing, the group starts at 4 - 3 = 1 with size 3.
                if (runLength > 1) {

                    Group gg = new Group(cursor.getPosition() - runLength, runLength, false, groupCallLogItem);
                    groups.add(gg);
                }

                runLength = 1;

                // The anchor moves to the row that broke the run. The year and day come from that
                // row, and they are only meaningful when useDate is set.
                number = nextNumber;
                type = nextType;

                countryIsoValue = nextCountryIsoValue;

                calendar.setTimeInMillis(nextDate);

                year = nextYear;
                day = nextDay;
            }
        }

        // A run still open after the last row ends at the cursor's row count. For example, with 10
        // rows and a final run of 2, the group starts at row 8.
        if (runLength > 1) {

            Group gg = new Group(cursor.getCount() - runLength, runLength, false, groupCallLogItem);
            groups.add(gg);
        }

        return groups;
    }

    /**
     * Folds one entry into the group item so that the group shows whatever any member has. Each
     * text field, the message type and the location are copied only while the group item still
     * lacks them, so the earliest non-empty value wins. Boolean flags are OR'd together. A null
     * entry leaves the group item unchanged.
     */
    private static void mergeCallLogItem4Groups(CallLogItem groupCallLogItem, CallLogItem nextCallLogItem) {

        if (nextCallLogItem != null) {

            //if Group -> importance Level
            if (!groupCallLogItem.getImportanceLevel() && nextCallLogItem.getImportanceLevel()) {

                groupCallLogItem.setImportanceLevel(nextCallLogItem.getImportanceLevel());
            }

            //if Group -> call Subject
            if (TextUtils.isEmpty(groupCallLogItem.getCallSubject()) && !TextUtils.isEmpty(nextCallLogItem.getCallSubject())) {

                groupCallLogItem.setCallSubject(nextCallLogItem.getCallSubject());
            }

            //if Group -> reason
            if (TextUtils.isEmpty(groupCallLogItem.getReason()) && !TextUtils.isEmpty(nextCallLogItem.getReason())) {

                groupCallLogItem.setReason(nextCallLogItem.getReason());
            }

            //if Group -> voice message
            if (!groupCallLogItem.haveVoiceMessage() && nextCallLogItem.haveVoiceMessage()) {

                groupCallLogItem.setVoiceMessage(true);
            }

            //if Group -> callLogMessageType
            if (groupCallLogItem.getCallLogMessageType() == -1 &&
                    nextCallLogItem.getCallLogMessageType() != -1) {

                groupCallLogItem.setCallLogMessageType(nextCallLogItem.getCallLogMessageType());
            }

            //if Group -> havePicture
            if (!groupCallLogItem.havePicture() && nextCallLogItem.havePicture()) {

                groupCallLogItem.setPictureBlob(true);
            }


            //if Group -> Location
            if (!DBUtils.isValidLocation(Double.valueOf(groupCallLogItem.getLatitude()), Double.valueOf(groupCallLogItem.getLongitude())) &&
                    DBUtils.isValidLocation(Double.valueOf(nextCallLogItem.getLatitude()), Double.valueOf(nextCallLogItem.getLongitude()))) {

                groupCallLogItem.setLatitude(nextCallLogItem.getLatitude());
                groupCallLogItem.setLongitude(nextCallLogItem.getLongitude());
            }
        }
    }

    private void addGroup(Group group) {

        // When the array is full, it grows by GROUPS_SIZE_INCREMENT and the used prefix is copied
        // into the new array.
        final int size = mGroupIndexes.length;

        if (mGroupsSize >= size)

            // groups array is full, grow it
        {
            final int newSize = size + GROUPS_SIZE_INCREMENT;
            long[] groups = new long[newSize];
            System.arraycopy(mGroupIndexes, 0, groups, 0, mGroupsSize);
            mGroupIndexes = groups;
        }

        long g = 0L;
        g |= (long) group.cursorPosition;
        g |= ((long) group.size) << 32;

        mGroupIndexes[mGroupsSize++] = g;

        // Looks up the "_id" of the group's first row and stores the merged group item under it,
        // replacing that row's own item. The header therefore binds the combined data. The cursor
        // position is saved and restored so the caller's position is unaffected.
        int currentPosition = mCursor.getPosition();
        mCursor.moveToPosition(group.cursorPosition);
        String id = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls._ID));

        if (group.groupCallLogItem != null) mCallLogMap.put(id, group.groupCallLogItem);

        mCursor.moveToPosition(currentPosition);
    }

    /**
     * Counts each group as one header row, plus every standalone row before, between and after the
     * groups. For example, with 10 rows and groups at (start 2, size 3) and (start 7, size 2), the
     * count is 2 + 1 + 2 + 1 + 1 = 7. The result is cached until the next reset.
     */
    public int getCount() {

        if (mCursor == null) return 0;

        if (mCount != -1) return mCount;

        int count = 0;
        int cs = 0;

        for (int g = 0; g < mGroupsSize; g++) {

            final long group = mGroupIndexes[g];
            final int start = (int) (group & GROUP_OFFSET_MASK);
            final int groupSize = (int) ((group & GROUP_SIZE_MASK) >> 32);
            final int standAlones = start - cs;
            final int groupRows = groupSize;

            count += standAlones;
            count++;

            cs = start + groupRows;
        }

        count += (mCursor.getCount() - cs);

        mCount = count;

        return count;
    }

    /**
     * Must run whenever the cursor or the groups change, because all of these values describe the
     * previous layout.
     */
    private void resetCache() {

        mCount = -1;
        mLastCachedListPosition = -1;
        mLastCachedCursorPosition = -1;
        mLastCachedGroup = -1;
        mPositionMetadata.listPosition = -1;
        mPositionCache.clear();
    }

    /**
     * Self notifications are delivered too. Every content change goes to onContentChanged, which
     * does nothing here and can be overridden by subclasses.
     */
    protected ContentObserver mChangeObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    protected void onContentChanged() {

    }

    /**
     * Forwards the cursor's own change and invalidation events to the adapter's observers.
     */
    protected DataSetObserver mDataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * Returns the cursor. Could be null.
     */
    public Object getItem(int position) {
        if (mCursor != null) {
            obtainPositionMetadata(mPositionMetadata, position);
            if (mCursor.moveToPosition(mPositionMetadata.cursorPosition)) {
                return mCursor;
            }
        }
        return null;
    }

    public long getItemId(int position) {
        obtainPositionMetadata(mPositionMetadata, position);
        // The cursor row comes from the position mapping, so a group header returns the id of the
        // group's first row.
        if (mCursor.moveToPosition(mPositionMetadata.cursorPosition)) {
            return mCursor.getLong(mRowIndexId);
        } else {
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        obtainPositionMetadata(mPositionMetadata, position);
        return mPositionMetadata.itemType;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three ITEM_TYPE values that getItemViewType can return.
        return 3;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // The mapping is computed before a view is created or reused, because both the view kind
        // and the cursor row depend on it.
        obtainPositionMetadata(mPositionMetadata, position);

        View v = convertView;

        if (v == null) {

            switch (mPositionMetadata.itemType) {

                case ITEM_TYPE_STANDALONE:

                    v = newStandAloneView(mContext, parent);
                    break;

                case ITEM_TYPE_GROUP_HEADER:

                    v = newGroupView(mContext, parent);
                    break;

                case ITEM_TYPE_IN_GROUP:

                    v = newChildView(mContext, parent);
                    break;

            }
        }

        mCursor.moveToPosition(mPositionMetadata.cursorPosition);

        // Headers receive the group's size as bindView's childCount, and every other row receives
        // 1.
        int firstLine = mPositionMetadata.itemType == ITEM_TYPE_GROUP_HEADER ? mPositionMetadata.childCount : 1;

        bindView(v, mContext, mCursor, position, mPositionMetadata.itemType, firstLine, mPositionMetadata.isExpanded);

        return v;
    }

    protected abstract View newStandAloneView(Context context, ViewGroup parent);

    protected abstract View newGroupView(Context context, ViewGroup parent);

    protected abstract View newChildView(Context context, ViewGroup parent);

    protected abstract void bindView(View view, Context context, Cursor cursor, int position, int itemViewType, int childCount, boolean isExpanded);


    /**
     * Result holder for obtainPositionMetadata. cursorPosition is the cursor row to bind, and
     * childCount and isExpanded are filled only for group headers.
     */
    protected static class PositionMetadata {

        public int itemType;
        public int cursorPosition;
        public int childCount;
        private boolean isExpanded;

        private int listPosition = -1;
    }

    /**
     * Turns a list position into a row kind and cursor row by walking the groups in order. Each
     * standalone row advances the list and the cursor by one. A collapsed group adds one list row
     * but advances the cursor by its size.
     */
    public void obtainPositionMetadata(PositionMetadata positionMetadata, int listPosition) {

        if (positionMetadata.listPosition == listPosition) {

            return;
        }

        int startPosition = 0;
        int startCursor = 0;
        int startGroup = 0;

        // For a position at or before the furthest header reached so far, the walk restarts from
        // the nearest cached header at or before it. Otherwise it resumes from the furthest cached
        // header. With no cache, it starts from the top.
        if (mLastCachedListPosition != -1) {

            if (listPosition <= mLastCachedListPosition) {

                // check if there is a group above this position

                int index = mPositionCache.indexOfKey(listPosition);

                if (index < 0) {


                    // A missing key gives the bitwise complement of its insertion point, so ~index
                    // - 1 is the nearest earlier cached header. The result is -1 when none exists,
                    // and then the walk starts at 0.
                    index = ~index;

                    index--;

                    if (index >= mPositionCache.size()) {

                        index--;
                    }
                }

                if (index >= 0) {

                    startPosition = mPositionCache.keyAt(index);
                    startGroup = mPositionCache.valueAt(index);
                    long group = mGroupIndexes[startGroup];
                    startCursor = (int) (group & GROUP_OFFSET_MASK);
                }

            } else {

                startPosition = mLastCachedListPosition;
                startCursor = mLastCachedCursorPosition;
                startGroup = mLastCachedGroup;
            }
        }

        int standAlones;
        int groupRows;
        int currentPosition = startPosition;
        int currentCursor = startCursor;

        long group = 0;

        for (int g = startGroup; g < mGroupsSize; g++) {

            group = mGroupIndexes[g];

            int start = (int) (group & GROUP_OFFSET_MASK);

            standAlones = start - currentCursor;
            currentPosition += standAlones;
            currentCursor = start;

            // Only groups beyond the last cached one are recorded, which keeps the cache keys
            // ascending for append.
            if (g > mLastCachedGroup) {

                mPositionCache.append(currentPosition, g);
                mLastCachedListPosition = currentPosition;
                mLastCachedCursorPosition = currentCursor;
                mLastCachedGroup = g;
            }

            if (listPosition < currentPosition) {

                positionMetadata.itemType = ITEM_TYPE_STANDALONE;
                // The requested row is a standalone row before this group. For the 10-row example,
                // list position 4 reaches group 2 at list position 5 and cursor row 7, giving
                // cursor row 7 - (5 - 4) = 6.
                positionMetadata.cursorPosition = currentCursor - (currentPosition - listPosition);

                return;
            }

            boolean isExpanded = (group & EXPANDED_GROUP_MASK) != 0;
            int groupSize = (int) ((group & GROUP_SIZE_MASK) >> 32);
            groupRows = groupSize;

            if (listPosition == currentPosition) {

                positionMetadata.itemType = ITEM_TYPE_GROUP_HEADER;
                positionMetadata.isExpanded = isExpanded;
                positionMetadata.childCount = groupSize;
                positionMetadata.cursorPosition = start;

                return;

            } else {

                if (isExpanded) {

                    // An expanded group covers the header plus groupSize child rows. The child at
                    // offset k after the header maps to cursor row start + k - 1.
                    if (listPosition < currentPosition + groupSize + 1) {

                        positionMetadata.itemType = ITEM_TYPE_IN_GROUP;
                        positionMetadata.cursorPosition = listPosition - currentPosition + currentCursor - 1;

                        return;
                    }

                    currentPosition += groupSize + 1;

                } else {

                    currentPosition++;
                }
            }

            // The cursor moves past the whole group, even when it was collapsed into a single list
            // row.
            currentCursor += groupRows;
        }

        positionMetadata.itemType = ITEM_TYPE_STANDALONE;
        // The position lies after the last group. In the example, list position 6 follows the
        // second group at cursor row 9, so it maps to 6 - 6 + 9 = 9.
        positionMetadata.cursorPosition = listPosition - currentPosition + currentCursor;
    }

    public static class Group {

        /**
         * The first cursor row of the run and the number of rows in it. addGroup packs both into
         * the long stored in mGroupIndexes.
         */
        final int cursorPosition;
        final int size;
        final boolean haveContentShared;

        /**
         * The merged item that addGroup puts into the call log map for the group's first row. A
         * null item leaves the map unchanged.
         */
        final CallLogItem groupCallLogItem;

        public Group(int cursorPosition, int size, boolean haveContentShared, CallLogItem groupCallLogItem) {

            this.cursorPosition = cursorPosition;
            this.size = size;
            this.haveContentShared = haveContentShared;
            this.groupCallLogItem = groupCallLogItem;
        }
    }

    protected final boolean isUseDate() {
        return mUseDate;
    }

    /**
     * Returns the adapter's own copy of the map, which includes the merged group items that
     * addGroup stored.
     */
    public HashMap<String, CallLogItem> getCallLogMap() {
        return mCallLogMap;
    }
}
