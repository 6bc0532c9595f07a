/*
 * Lists the nine speed-dial slots, filled from the app provider through a loader that pads unused
 * slots with placeholder rows. A picker activity is opened for a slot, either at once when the
 * launching intent names one, or after the contacts permission is granted. The picker's result is
 * written to the database through DBUtils. The loader's cursor watches the speed-dial URI, so a
 * write that notifies that URI reloads the list. A snackbar shown after a permanent permission
 * denial is dismissed on the next touch.
 */
package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.adapter.SpeedDialAdapter;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;

public class SpeedDialActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra holding a zero-based slot index; -1 is read as "no slot".
     */
    public static final String SPEED_DIAL_ENTRY = "SPEED_DIAL_ENTRY";
    /**
     * Result extra holding the phone number the picker returns.
     */
    public static final String PICKED_CONTACT_PHONE_NUMBER = "PICKED_CONTACT_PHONE_NUMBER";
    private static final String LOGTAG = SpeedDialActivity.class.getName();

    private SpeedDialAdapter mAdapter;
    /**
     * Set only when contacts permission is denied with "don't ask again"; the touch listener
     * dismisses it.
     */
    private Snackbar mSnackBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_speed_dial_activity);

        getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        getCallplusActionBar().setTitle(R.string.c_speed_dial);

        // init adapter and listview
        mAdapter = new SpeedDialAdapter(this, null);
        ListView listView = (ListView) findViewById(R.id.speed_dial_listview);
        listView.setAdapter(mAdapter);

        // init loader
        getSupportLoaderManager().initLoader(0, null, this);

        // if speed dial entry is received, open contact picker
        int speedDialEntry = getIntent().getIntExtra(SPEED_DIAL_ENTRY, -1);
        // -1 means the caller asked for no slot. Otherwise the picker opens at once for that slot,
        // on first creation only.
        if (savedInstanceState == null && speedDialEntry != -1) {
            Intent speedDialPicker =
                    new Intent(SpeedDialActivity.this, SpeedDialPickerActivity.class);
            // The data URI carries the current time, so each picker intent has a distinct data
            // value.
            speedDialPicker.setData(Uri.parse("picker://" + System.currentTimeMillis()));
            speedDialPicker.putExtra(SPEED_DIAL_ENTRY, speedDialEntry);
            // Request code 0 is used for every picker launch, and onActivityResult does not check
            // it.
            startActivityForResult(speedDialPicker, 0);
        }

        // hides snackbar in all UI touch events
        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the views beneath still receive
                // it.
                if (mSnackBar != null && mSnackBar.isShown()) {
                    mSnackBar.dismiss();
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. A result is stored only if it carries both a slot index
        // other than -1 and a non-empty number.
        if (resultCode == Activity.RESULT_OK) {
            int speedDialPosition = data.getIntExtra(SPEED_DIAL_ENTRY, -1);
            String speedDialNumber = data.getStringExtra(PICKED_CONTACT_PHONE_NUMBER);
            if (speedDialPosition != -1 && !TextUtils.isEmpty(speedDialNumber)) {
                Logger.d(LOGTAG, "onActivityResult. Adding picked contact[" + speedDialNumber + "] in pos["
                        + speedDialPosition + "]");
                DBUtils.addSpeedDialEntry(SpeedDialActivity.this, speedDialNumber, speedDialPosition);
            } else {
                Logger.d(LOGTAG, "onActivityResult. invalid picked contact[" + speedDialNumber + "] in pos["
                        + speedDialPosition + "]");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 78 with a non-empty result array is handled, and only the first
        // permission's result is checked.
        if (requestCode == 78 && grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The adapter keeps the slot the user tapped; a negative value means there is
                // nothing to reopen the picker for.
                int position = mAdapter.getPositionTemp();
                if (position >= 0) {
                    // Notifies observers of the contacts URI before the picker opens, now that
                    // contacts can be read.
                    getApplicationContext().getContentResolver().notifyChange(
                                ContactsContract.Contacts.CONTENT_URI, null);

                    Intent speedDialPicker =
                            new Intent(SpeedDialActivity.this, SpeedDialPickerActivity.class);
                    speedDialPicker.setData(Uri.parse("picker://" + System.currentTimeMillis()));
                    speedDialPicker.putExtra(SPEED_DIAL_ENTRY, position);
                    startActivityForResult(speedDialPicker, 0);
                }

            } else if (NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), Manifest.permission.READ_CONTACTS)) {
                mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                        findViewById(android.R.id.content), R.string.c_snackbar_contacts_permission);
            }
        }

        // Permission analytics are sent for every request code, handled or not.
        SmapiManager.sendAllPermissionGrantedEvents(getApplicationContext(), permissions, grantResults, "dialer");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // loadInBackground runs its own query and projection, so the URI and null arguments given
        // here do not shape the result.
        CursorLoader config = new SpeedDialCursorLoader(getApplicationContext(),
                CallPlusProvider.SPEED_DIAL_URI,
                null,
                null,
                null,
                null);

        return config;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Cursors belong to the loader, so the adapter swaps them rather than closing the old one.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Produces exactly one row per slot, so the list always shows every slot whether or not it is
     * assigned.
     */
    private static class SpeedDialCursorLoader extends CursorLoader {
        /**
         * Slots are numbered 0 to 8.
         */
        private static final int SPEED_DIAL_ENTRIES = 9;

        /**
         * A loader observer that triggers a reload when the returned cursor's content changes.
         */
        private final ForceLoadContentObserver mForceLoadContentObserver =
                new ForceLoadContentObserver();

        public SpeedDialCursorLoader(Context context) {
            super(context);
        }

        public SpeedDialCursorLoader(Context context, Uri uri, String[] projection,
                                     String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public Cursor loadInBackground() {
            // _id is not a provider column: subList(1, …) queries only the other eight, and the
            // matrix cursor adds _id from the slot index.
            List<String> projection = Arrays.asList("_id", "speed_dial_number",
                    "speed_dial_phone_number", "search_number", "search_number_label",
                    "search_number_type", "search_display_name", "search_photo_uri",
                    "search_thumb_uri");

            // get real cursor
            Cursor cursor = getContext().getContentResolver().query(CallPlusProvider.SPEED_DIAL_URI,
                    projection.subList(1, projection.size()).toArray(new String[0]),
                    null,
                    null,
                    "speed_dial_number ASC");

            // create matrix cursor with one row per speed dial entry
            MatrixCursor matrixCursor = new MatrixCursor(projection.toArray(new String[0]));
            // Merges the rows, sorted ascending, into the slot sequence, and moves the real cursor
            // forward only on a match. For example, stored slots 2 and 5 give placeholders at 0
            // and 1, data at 2, placeholders at 3 and 4, data at 5, and placeholders at 6 to 8. A
            // stored number outside 0 to 8, or a repeated one, never matches, so no later stored
            // row is placed.
            boolean checkDbEntry = cursor.moveToFirst();
            for (int pos = 0; pos < SPEED_DIAL_ENTRIES; pos++) {
                if (checkDbEntry && cursor.getInt(cursor
                        .getColumnIndex("speed_dial_number")) == pos) {
                    matrixCursor.addRow(new Object[]{
                            pos,
                            cursor.getString(cursor.getColumnIndex("speed_dial_number")),
                            cursor.getString(cursor.getColumnIndex("speed_dial_phone_number")),
                            cursor.getString(cursor.getColumnIndex("search_number")),
                            cursor.getString(cursor.getColumnIndex("search_number_label")),
                            cursor.getInt(cursor.getColumnIndex("search_number_type")),
                            cursor.getString(cursor.getColumnIndex("search_display_name")),
                            cursor.getString(cursor.getColumnIndex("search_photo_uri")),
                            cursor.getString(cursor.getColumnIndex("search_thumb_uri"))});
                    checkDbEntry = cursor.moveToNext();
                } else {
                    // Placeholder row: _id and speed_dial_number are both the slot index, the
                    // number type is 0, and the other columns are null.
                    matrixCursor.addRow(new Object[]{pos, pos, null, null, null, 0, null, null, null});
                }
            }

            // observe changes and close real cursor
            matrixCursor.setNotificationUri(getContext().getContentResolver(),
                    CallPlusProvider.SPEED_DIAL_URI);
            matrixCursor.registerContentObserver(mForceLoadContentObserver);
            // Every needed value has been copied into the matrix cursor, so the provider cursor is
            // no longer needed.
            DBUtils.closeCursor(cursor);

            return matrixCursor;
        }
    }
}
