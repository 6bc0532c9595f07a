/*
 * Shows a prompt asking the user to open the notification access setting, with a checkbox to stop
 * future prompts. showDialog commits the current day of the year under
 * SHOW_ACCESS_NOTIFICATIONS_LAST_DISPLAY and then shows the dialog. Tapping enable opens the
 * setting through the hosting BaseFragmentActivity, sets SHOW_ACCESS_NOTIFICATIONS_SNACKBAR and
 * resets the day stamp to 0. The checkbox stores the inverse of its state under
 * SHOW_ACCESS_NOTIFICATIONS_DIALOG.
 */
package com.ixvoza.callplus.phone.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.BaseFragmentActivity;
import com.ixvoza.callplus.utils.Constants;

import java.util.Calendar;

public class AccessNotificationsDialog extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The title feature has to be requested before the dialog's content is set, so it is
		// requested here before the view is built and returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
		final SharedPreferences prefs = getActivity().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);

		View v = inflater.inflate(R.layout.c_dialog_no_ask_me_again,
				container, false);
		
		TextView positiveBtn = (TextView) v.findViewById(R.id.custom_dialog_positive_btn);
		positiveBtn.setText(getString(R.string.c_access_notifications_dialog_enable));
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseFragmentActivity)getActivity()).showAccessNotificationSetting();
				// Storing 0 overwrites the day stamp written by showDialog; DAY_OF_YEAR starts at
				// 1, so 0 never equals a real day.
				prefs.edit().putBoolean("SHOW_ACCESS_NOTIFICATIONS_SNACKBAR", true).
								putInt("SHOW_ACCESS_NOTIFICATIONS_LAST_DISPLAY",0).commit();
				dismiss();
			}
		});
		
		
		
		TextView title = (TextView) v.findViewById(R.id.custom_dialog_title);
		title.setText(R.string.c_access_notifications_dialog_title);
		
		
		TextView message = (TextView) v.findViewById(R.id.custom_dialog_message);
		message.setText(R.string.c_access_notifications_dialog_message);
		
		TextView negativeBtn = (TextView) v.findViewById(R.id.custom_dialog_negative_btn);
		negativeBtn.setText(R.string.c_access_notifications_dialog_no_button);
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		CheckBox choiceMessage = (CheckBox) v.findViewById(R.id.custom_dialog_checkbox);
		choiceMessage.setText(R.string.c_access_notifications_dialog_again);
		choiceMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A ticked box means "don't ask again", so the stored flag is its inverse: ticking
				// stores false and unticking stores true.
				prefs.edit().putBoolean("SHOW_ACCESS_NOTIFICATIONS_DIALOG",!isChecked).commit();
			}
		});	
		
				
		return v;
	}

	/**
	 * show the dialog and store the day of the year it was displayed
	 * 
	 * @param activity
	 * @param tag
	 */
	public void showDialog(Activity activity,String tag) {
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTimeInMillis(System.currentTimeMillis());

		SharedPreferences prefs = activity
				.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		
		
        // commit writes the value synchronously, before the dialog is shown. For example, on
        // February 1 it stores 32.
        prefs.edit().putInt("SHOW_ACCESS_NOTIFICATIONS_LAST_DISPLAY", currentDate.get(Calendar.DAY_OF_YEAR)).commit();
        this.show(activity.getFragmentManager(), tag);
	}
	
	
	
		
		
}
