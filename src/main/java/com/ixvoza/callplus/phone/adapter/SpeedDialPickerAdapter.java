/*
 * Lets the user pick a number from the expandable contacts list for a speed dial slot. One click
 * listener is shared by child number rows, group rows and group call areas. It reads the
 * ContactViewHolder from the clicked view's tag and ends the activity with an OK result. That
 * result carries the slot index from the launching intent and the picked number.
 */
package com.ixvoza.callplus.phone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Logger;

public class SpeedDialPickerAdapter extends ExpandableContactsAdapter {
    
    private static final String LOGTAG = SpeedDialPickerAdapter.class.getName();
	
	/**
	 * Shared by every clickable view this adapter creates. It relies on each of those views
	 * carrying a ContactViewHolder tag.
	 */
	protected View.OnClickListener mOnPickerNumberClickListener;
	
	public SpeedDialPickerAdapter(Activity activity, Cursor cursor, ExpandContactInterface expandContactCallback, 
    		LoaderManager.LoaderCallbacks loaderCallBackscallback, String from) {
        super(activity, cursor, expandContactCallback, loaderCallBackscallback, from);

        // Click listener that returns the picked number to the calling activity
        mOnPickerNumberClickListener = new View.OnClickListener() {

            public void onClick(View v) {

                final ContactViewHolder holder = (ContactViewHolder)v.getTag();

                // A view without a holder tag is only logged, and the activity stays open.
                if (holder != null) {


                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra("SPEED_DIAL_ENTRY"
                    		, activity.getIntent().getIntExtra("SPEED_DIAL_ENTRY", -1));
                    returnIntent.putExtra("PICKED_CONTACT_PHONE_NUMBER", holder.numberString);

                    // The result is set before finish so that it is delivered when the activity
                    // closes.
                    mActivity.setResult(Activity.RESULT_OK, returnIntent);
                    Logger.d(LOGTAG, "returnIntent. Picked contact[" + holder.numberString + "] in pos["
                            + activity.getIntent().getIntExtra("SPEED_DIAL_ENTRY", -1) + "]");
                    mActivity.finish();
                } else {
                	Logger.d(LOGTAG, "The holder of the view is null!!!");
                }

            }
        };
	}
    
	@Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // Child rows only fill in their number and label views, and the whole row acts as the pick
        // target.
        final View view = mLayoutInflater.inflate(R.layout.c_contact_child_layout, parent, false);
        final ContactViewHolder holder = new ContactViewHolder();

        holder.child_number = (TextView)view.findViewById(R.id.child_contacts_number);
        holder.child_label = (TextView)view.findViewById(R.id.child_contacts_label);

        view.setTag(holder);
        view.setOnClickListener(mOnPickerNumberClickListener);
        return view;
    }

	@Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.c_expandable_contact_item, parent, false);
        // The holder is tagged on the call area and the expand button as well, because the
        // listener reads the holder from whichever view was clicked. The expand button gets no
        // listener here.
        final ContactViewHolder holder = createContactsHolder(view);
        view.setTag(holder);
        holder.group_callArea.setTag(holder);
        holder.group_expandButton.setTag(holder);
        view.setOnClickListener(mOnPickerNumberClickListener);
        holder.group_callArea.setOnClickListener(mOnPickerNumberClickListener);

        return view;
    }
}
