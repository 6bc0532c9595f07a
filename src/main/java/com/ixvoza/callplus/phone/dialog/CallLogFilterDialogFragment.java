/*
 * Lets the user pick which calls the call log shows: all, outgoing, incoming or missed. The choice
 * is an int under settings_call_log_filter_type (0 all, 1 outgoing, 2 incoming, 3 missed). It is
 * preselected when the view is built and rewritten when the radio selection changes. After
 * storing, the dialog signals a change on the system call log URI, then closes.
 */
package com.ixvoza.callplus.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Constants;

public class CallLogFilterDialogFragment extends DialogFragment {

	/**
	 * Static so newInstance can hand the title to onCreateView. Every instance shares one value,
	 * whatever the latest newInstance call passed.
	 */
	private static String mTitle;

	public static CallLogFilterDialogFragment newInstance(String title) {
		mTitle = title;
		return new CallLogFilterDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.c_custom_filter_call_log_dialog, container, false);

		final SharedPreferences prefs = getActivity().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);

		TextView title = (TextView) v.findViewById(R.id.dialog_simple_request_title);
		title.setText(mTitle);
		
	
		RadioGroup radioGroup	= (RadioGroup) v.findViewById(R.id.call_log_settings_filter_radiogroup);
		
		final RadioButton radioButtonOutgoing  = (RadioButton) v.findViewById(R.id.call_log_settings_filter_outgoing);
		final RadioButton radioButtonIncoming  = (RadioButton) v.findViewById(R.id.call_log_settings_filter_incoming);
		final RadioButton radioButtonMissed    = (RadioButton) v.findViewById(R.id.call_log_settings_filter_missed);
		final RadioButton radioButtonShowAll   = (RadioButton) v.findViewById(R.id.call_log_settings_filter_all);
		
		// load the previous selection
		switch (prefs.getInt("settings_call_log_filter_type", 0)){			
			case 1:
				radioButtonOutgoing.setChecked(true);
				break;
			case 2:
				radioButtonIncoming.setChecked(true);
				break;
			case 3:
				radioButtonMissed.setChecked(true);
				break;
			// Any stored value outside 1 to 3 falls through to Show all, including the default 0
			// when nothing has been saved.
			case 0:
			default:
				radioButtonShowAll.setChecked(true);
		}
		
		
		
		// The listener is attached after preselection, so the setChecked call above does not
		// trigger a write or a dismiss.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				 @Override
				 public void onCheckedChanged(RadioGroup group, int checkedId) {
			
					 // An id matching none of the four buttons leaves 0, so it stores Show all.
					 int checkedPosition = 0;

					 if (checkedId == R.id.call_log_settings_filter_outgoing) {
						 checkedPosition =1;
					 } else if (checkedId == R.id.call_log_settings_filter_incoming) {
						 checkedPosition =2;

					 } else if (checkedId == R.id.call_log_settings_filter_missed) {
						 checkedPosition =3;

					 } else if (checkedId == R.id.call_log_settings_filter_all) {
						 checkedPosition =0;
					 }
					
	         	    // commit stores the value synchronously, so it is already saved when the
	         	    // change notification below goes out.
	         	    prefs.edit().putInt("settings_call_log_filter_type", checkedPosition).commit();	

	         	    // Notifying CallLog.Calls.CONTENT_URI with a null observer reaches every
	         	    // observer registered on that URI, so call log queries can re-run with the new
	         	    // filter.
	         	    getActivity().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);

					dismiss();
		     }
		});


		return v;
}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the default title bar; the custom layout supplies its own title instead.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
