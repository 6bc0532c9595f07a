/*
 * Binds the speed dial table to list rows, one row per cursor position, where position 0 is always
 * voicemail. swapCursor resolves the column indexes that bindView reads, so a cursor must pass
 * through it before rows are bound. Tapping an empty slot either starts the contact picker with
 * the slot position or, without contacts permission, asks for it and keeps the position in
 * positionTemp. The delete button removes a slot by position through the content resolver. Each
 * row's ViewHolder is shared by the row and its delete button and is refreshed on every bind.
 */
package com.ixvoza.callplus.phone.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.SpeedDialActivity;
import com.ixvoza.callplus.phone.activity.SpeedDialPickerActivity;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;

import java.lang.ref.SoftReference;

public class SpeedDialAdapter extends CursorAdapter {

    private static final String LOGTAG = SpeedDialAdapter.class.getName();

	private final SpeedDialActivity mActivity;
    private final LayoutInflater mLayoutInflater;

    /**
     * Column indexes are set only in swapCursor, and they are -1 when there is no cursor or the
     * column is missing.
     */
    private int idxPhoneNumber;
    private int idxName;
    private int idxPhotoUri;
    private int idxThumbUri;
    private int idxType;
    private int idxLabel;
    /**
     * Holds the slot position from the last permission request, so the activity can resume the
     * pick once permission is granted; it is -1 until a request is made.
     */
    private int positionTemp;

    public int getPositionTemp() {
        return positionTemp;
    }

    /**
     * Automatic requery is off, so the list changes only when a new cursor is swapped in.
     */
    public SpeedDialAdapter(SpeedDialActivity activity, Cursor c) {
        super(activity, c, false /* no auto-requery */);
        mLayoutInflater = LayoutInflater.from(activity);
        this.mActivity = activity;
        positionTemp = -1;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.c_speed_dial_list_item, parent, false);

        // Cache the item's child views.
        final ViewHolder holder = new ViewHolder();
        holder.number = (TextView) view.findViewById(R.id.c_speed_dial_list_item_number);
        holder.name = (TextView) view.findViewById(R.id.c_speed_dial_list_item_name);
        holder.label = (TextView) view.findViewById(R.id.c_speed_dial_list_item_label);
        holder.thumb = (ImageView) view.findViewById(R.id.c_speed_dial_list_item_thumb);
        holder.delete = view.findViewById(R.id.c_speed_dial_list_item_delete);
        holder.delete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final ViewHolder holder = (ViewHolder) v.getTag();
                // The slot to delete is appended to the URI as the row position, for example
                // position 4 gives SPEED_DIAL_URI/4. The holder comes from the button's tag, so
                // the position is always the one from the latest bind.
                context.getContentResolver().delete(Uri.withAppendedPath(CallPlusProvider.SPEED_DIAL_URI, "" + holder.position), null, null);
            }
        });
        holder.delete.setTag(holder);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewHolder holder = (ViewHolder) v.getTag();

                // Avoid picker listed contacts on position 0 ( voicemail )
                // Avoid picker listed contacts if there is
                // a contact assigned
                if (holder.position != 0 && TextUtils.isEmpty(holder.phoneNumber)) {
                    Logger.d(LOGTAG, "StartActivity. Pick contact for pos[" + holder.position + "]");

                            if (NewPermissionModelUtils.checkReadContactsPermission(mActivity)) {
                                Intent intent = new Intent(context, SpeedDialPickerActivity.class);
                                // Each launch gets different data, built from the current time.
                                intent.setData(Uri.parse("picker://" + System.currentTimeMillis()));
                                // The picker sends this same extra back with its result, so the
                                // activity learns which slot to fill.
                                intent.putExtra("SPEED_DIAL_ENTRY", holder.position);
                                mActivity.startActivityForResult(intent, 0);
                            } else {
                                positionTemp = holder.position;
                                NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(mActivity),
                                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                        78, "full-screen");
                            }
                }


            }
        });


        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The cursor position doubles as the slot number, and the slot is shown one-based, so
        // position 2 shows "3".
        final int position = cursor.getPosition();
        holder.position = position;
        holder.number.setText(Integer.toString(position + 1));
        holder.phoneNumber = cursor.getString(idxPhoneNumber);
        String name = cursor.getString(idxName);
        int type = cursor.getInt(idxType);
        String customLabel = cursor.getString(idxLabel);
        // getTypeLabel turns the stored type into a readable label and uses the custom label when
        // the type calls for one.
        String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, customLabel);
        String number = phoneLabel + ": " + holder.phoneNumber;

        Uri photoUri = null;
        // getColumnIndex returns -1 for an absent column, so the index is checked before reading.
        if (idxPhotoUri >= 0 && cursor.getString(idxPhotoUri) != null) {
            photoUri = Uri.parse(cursor.getString(idxPhotoUri));
        }

        Uri thumbUri = null;
        if (idxThumbUri >= 0 && cursor.getString(idxThumbUri) != null) {
            thumbUri = Uri.parse(cursor.getString(idxThumbUri));
        }
        // The avatar colour cycles through seven colours by position. For example, position 9
        // gives 9 % 7 = 2, which is c_default_avatar_2, and remainder 6 falls to the default case.
        int resID = Math.abs(holder.position % 7);
        Logger.d(LOGTAG, "Position:" +  position + " colorId:" + resID);
        switch (resID) {
            case 0:
                resID = R.color.c_default_avatar_0;
                break;
            case 1:
                resID = R.color.c_default_avatar_1;
                break;
            case 2:
                resID = R.color.c_default_avatar_2;
                break;
            case 3:
                resID = R.color.c_default_avatar_3;
                break;
            case 4:
                resID = R.color.c_default_avatar_4;
                break;
            case 5:
                resID = R.color.c_default_avatar_5;
                break;
            default:
                resID = R.color.c_default_avatar_6;
                break;
        }

        // Voicemail ignores the cursor's name and photo and uses a fixed title and icon on a
        // transparent background.
        if (position == 0) {
            name = context.getResources().getString(R.string.c_voicemail);
            holder.thumb.setImageResource(R.drawable.cp_icon_voicemail_avatar);
            holder.thumb.setBackgroundColor(0x0);
        } else if (!TextUtils.isEmpty(name)) {
            // When both URIs exist, the full photo is used before the thumbnail. The colour is
            // still set as a background behind the loaded picture.
            if (photoUri != null || thumbUri != null) {
                BitmapUtils.loadPictureFromPath(context, photoUri != null ? photoUri : thumbUri, holder.thumb, R.drawable.cp_incall_avatar_blank, true, null);
                int color = context.getResources().getColor(resID);
                holder.thumb.setBackgroundColor(color);
            } else
                BitmapUtils.setSpeedDialDefaultAvatar(context, holder.thumb, name, resID);
        } else {
            holder.thumb.setImageResource(R.drawable.cp_incall_avatar_blank);
            int color = context.getResources().getColor(resID);
            holder.thumb.setBackgroundColor(color);
        }


        // Name / label of contact
        if (TextUtils.isEmpty(phoneLabel) || TextUtils.isEmpty(holder.phoneNumber)) {
            holder.label.setVisibility(View.GONE);

        } else {
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setText(number);
        }

        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(holder.phoneNumber)) {
                holder.name.setText(R.string.c_speed_dialer_add_contact);
                holder.name.setTextColor(context.getResources().getColor(R.color.c_grey_666));
            } else {
                holder.name.setText(holder.phoneNumber);
                holder.name.setTextColor(context.getResources().getColor(R.color.c_black_333));
                // With no name, the number moves into the name field, so the label line is hidden
                // to avoid showing it twice.
                holder.label.setVisibility(View.GONE);
            }
        } else {
            holder.name.setText(name);
            holder.name.setTextColor(context.getResources().getColor(R.color.c_black_333));
        }

        // Hide the delete button on the voicemail entry and for empty speed dial
        // entries
        if (position == 0 || TextUtils.isEmpty(holder.phoneNumber)) {
            holder.delete.setVisibility(View.GONE);
        } else {
            holder.delete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        if (c == null) {
            idxType = -1;
            idxThumbUri = -1;
            idxPhotoUri = -1;
            idxLabel = -1;
            idxName = -1;
            idxPhoneNumber = -1;
        } else {
            idxPhoneNumber = c.getColumnIndex("speed_dial_phone_number");
            idxName = c.getColumnIndex("search_display_name");
            idxLabel = c.getColumnIndex("search_number_label");
            idxPhotoUri = c.getColumnIndex("search_photo_uri");
            idxThumbUri = c.getColumnIndex("search_thumb_uri");
            idxType = c.getColumnIndex("search_number_type");
        }
        return super.swapCursor(c);
    }

    /**
     * Tagged on both the row and its delete button. The phoneNumber and position fields carry
     * bind-time data that the click listeners read later.
     */
    public class ViewHolder {
        public TextView number;
        public TextView name;
        public ImageView thumb;
        public TextView label;
        public String phoneNumber;
        public View delete;
        public int position;
    }
}
