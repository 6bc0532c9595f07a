/*
 * Loads the other phone numbers stored for one search contact, leaving out the row whose _id
 * equals the given column id, and hands them back as a Pair. The pair holds the provider cursor,
 * which keeps a content observer registered so data changes trigger a reload, and a MatrixCursor
 * copy of the kept rows for display. deliverResult, onCanceled and onReset all go through
 * closeData, which unregisters the observer and closes both cursors. Each pair is closed exactly
 * when it is replaced, cancelled or reset.
 */
package com.ixvoza.callplus.utils.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Pair;

import com.ixvoza.callplus.phone.fragment.ContactsFragment;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;

public class ContactsChildrenLoader extends AsyncTaskLoader<Object> {

    final Loader<Object>.ForceLoadContentObserver mObserver;

    final String mColumnId;
    final String mSearchContactId;
    private Pair<Cursor, Cursor> mData;

    public ContactsChildrenLoader(Context context, String searchContactId, String columnId) {
        super(context);
        this.mColumnId = columnId;
        this.mSearchContactId = searchContactId;
        mObserver = new ForceLoadContentObserver();
    }

    @Override
    public Object loadInBackground() {
        // Without read-contacts permission nothing is queried and null is delivered, so
        // onStartLoading sees no data and forces a new load on every start.
        if (NewPermissionModelUtils.checkReadContactsPermission(getContext())) {
            // Super primary numbers first, then mobile numbers, then the rest
            String caseStament = "CASE WHEN search_is_super_primary >0 THEN 3 WHEN search_number_type=2 THEN 1"
                    + " ELSE 0 END AS search_mobile_number_order_idx";
            // The sort runs on the computed index: a super primary number gets 3, a mobile number
            // 1, anything else 0, so rows come out 3, 1, 0 under DESC.
            Cursor childCursor = getContext().getContentResolver().query(
                    CallPlusProvider.SEARCH_CONTACT_URI,
                    new String[]{"*", caseStament},
                    "search_contact_id = ? ",
                    new String[]{mSearchContactId},
                    "search_mobile_number_order_idx DESC");

            // Every value is copied as a string, including the order index and number type, so
            // readers of this cursor get text rather than ints.
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "search_number", "search_number_label",
                    "search_number_type", "search_mobile_number_order_idx", "search_display_name_sorted",
                    "search_display_name"});

            if (childCursor != null) {
                while (childCursor.moveToNext()) {
                    // Drops the row whose _id matches mColumnId; with three numbers where one has
                    // that _id, the matrix cursor gets two rows while childCursor still counts
                    // three.
                    if (!mColumnId.equals(childCursor.getString(childCursor.getColumnIndex("_id")))) {
                        matrixCursor.addRow(new String[]{childCursor.getString(childCursor.getColumnIndex("_id")),
                                childCursor.getString(childCursor.getColumnIndex("search_number")),
                                childCursor.getString(childCursor.getColumnIndex("search_number_label")),
                                childCursor.getString(childCursor.getColumnIndex("search_number_type")),
                                childCursor.getString(childCursor.getColumnIndex("search_mobile_number_order_idx")),
                                childCursor.getString(childCursor.getColumnIndex("search_display_name_sorted")),
                                childCursor.getString(childCursor.getColumnIndex("search_display_name"))});
                    }
                }
                Logger.d(ContactsFragment.LOGTAG, "childCursor count: " + childCursor.getCount() + " matrixCursor count: " + matrixCursor.getCount());
                matrixCursor.moveToFirst();
                // The provider cursor is left open because the observer lives on it; a change to
                // its data makes ForceLoadContentObserver reload while the loader is started.
                childCursor.registerContentObserver(mObserver);
            }
            return new Pair<>(childCursor, matrixCursor);
        }
        return null;
    }

    @Override
    public void deliverResult(Object data) {
        // After reset no one will receive the result, so it is closed at once instead of being
        // cached.
        if (isReset()) {
            closeData((Pair<Cursor, Cursor>) data);
            return;
        }
        Pair<Cursor, Cursor> oldData = mData;
        mData = (Pair<Cursor, Cursor>) data;

        if (isStarted()) {
            super.deliverResult(mData);
        }

        // The old pair is closed only after the new one is delivered, and not when the same pair
        // is delivered again from onStartLoading, which would close cursors still in use.
        if (oldData != null && oldData != mData) {
            closeData(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        // Cached data is re-delivered only if both cursors are present and open.
        if (mData != null && mData.first != null && !mData.first.isClosed() && mData.second != null && !mData.second.isClosed()) {
            deliverResult(mData);
        }

        // A load is forced when content changed while stopped, or when the cached pair is missing,
        // incomplete or has a closed cursor.
        if (takeContentChanged() || mData == null || mData.first == null || mData.second == null
                || mData.first.isClosed() || mData.second.isClosed()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        // Cancelled results are closed here since they never reach deliverResult's caching.
        if (data instanceof Pair<?, ?>) {
            closeData((Pair<Cursor, Cursor>) data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        closeData(mData);
        mData = null;
    }

    /**
     * Failures while unregistering, such as on the matrix cursor that never had the observer, are
     * ignored so both cursors still reach DBUtils.closeCursor.
     */
    protected void closeData(Pair<Cursor, Cursor> data) {
        if (data != null) {
            if(data.first != null) {
                try {
                    data.first.unregisterContentObserver(mObserver);
                } catch (Throwable t) {
                }
            }
            if(data.second != null) {
                try {
                    data.second.unregisterContentObserver(mObserver);
                } catch (Throwable t) {
                }
            }
            DBUtils.closeCursor(data.first);
            DBUtils.closeCursor(data.second);
        }
    }
}
