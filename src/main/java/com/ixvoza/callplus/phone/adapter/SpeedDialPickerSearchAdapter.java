/*
 * Lets the user pick a number for a speed dial slot from contact search results. After the
 * parent's binding, each row's details area and expanded layout are given a listener that ends the
 * activity with the slot index and the picked number. Their long clicks are turned off.
 */
package com.ixvoza.callplus.phone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixvoza.callplus.utils.Logger;

/**
 * Adapter for listing contacts while searching.
 * 
 */
public class SpeedDialPickerSearchAdapter extends ContactsAdapter {

	private static final String LOGTAG = SpeedDialPickerSearchAdapter.class
			.getName();

	/**
	 * It reads the ContactViewHolder from the clicked view's tag. It returns the same extras as
	 * SpeedDialPickerAdapter, so both pickers report results the same way.
	 */
	private View.OnClickListener mOnPickerNumberClickListener;

	public SpeedDialPickerSearchAdapter(FragmentActivity activity, Cursor c) {
		super(activity, c);
		// Instantiate click listener to return the picked search result
		mOnPickerNumberClickListener = new View.OnClickListener() {

			public void onClick(View v) {

				final ContactViewHolder holder = (ContactViewHolder) v.getTag();

				if (holder != null) {

					final Intent returnIntent = new Intent();
					// The slot index defaults to -1 when the launching intent lacks it.
					returnIntent.putExtra(
							"SPEED_DIAL_ENTRY", activity
									.getIntent().getIntExtra(
											"SPEED_DIAL_ENTRY",
											-1));
					returnIntent.putExtra(
							"PICKED_CONTACT_PHONE_NUMBER",
							holder.numberString);

					// The result is set before finish so that it is delivered when the activity
					// closes.
					mActivity.setResult(Activity.RESULT_OK, returnIntent);
					Logger.d(
							LOGTAG,
							"returnIntent. Picked contact["
									+ holder.numberString
									+ "] in pos["
									+ activity
											.getIntent()
											.getIntExtra(
													"SPEED_DIAL_ENTRY",
													-1) + "]");
					mActivity.finish();
				} else {
					Logger.d(LOGTAG, "The holder of the view is null!!!");
				}

			}
		};
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The parent binds first, and then its listeners on these views are replaced, so tapping a
		// row picks a number.
		super.bindView(view, context, cursor);
		final ContactViewHolder holder = (ContactViewHolder) view.getTag();
		holder.details.setOnClickListener(mOnPickerNumberClickListener);
		// Clearing long clicks stops the parent's long-press action from running inside the
		// picker.
		holder.details.setOnLongClickListener(null);
		holder.expandedLayout.setOnClickListener(mOnPickerNumberClickListener);
		holder.expandedLayout.setOnLongClickListener(null);
	}
}
