/*
 * Reminds the user to finish setup, offering to launch the setup wizard or postpone it. showDialog
 * decides whether to appear. While the remind-me-later flag is unset, it always shows. Once the
 * flag is set, it shows one more time, stamping COMPLETE_WIZARD_DIALOG_FIRST_DATE_DISPLAY with the
 * current time, and stays hidden while that stamp exists. The postpone button sets the flag, and
 * the other button hands off to the common library's wizard launcher.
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
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;

import java.util.Calendar;

public class CompleteSetupDialogFragment extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Taps outside the dialog do not dismiss it, so an outside touch cannot close it in place
		// of a button.
		getDialog().setCanceledOnTouchOutside(false);
		final SharedPreferences prefs = getActivity().getSharedPreferences(
				Constants.SP_NAME, Context.MODE_PRIVATE);

		View v = inflater.inflate(R.layout.c_dialog_no_ask_me_again,
				container, false);

		// title
		TextView tvtitle = (TextView) v.findViewById(R.id.custom_dialog_title);
		tvtitle.setText(R.string.c_complete_setup_dialog_title);

		// body text
		TextView bodyText = (TextView) v
				.findViewById(R.id.custom_dialog_message);
		bodyText.setText(R.string.c_complete_setup_dialog_bodytext);

		// left button
		TextView btn = (TextView) v
				.findViewById(R.id.custom_dialog_negative_btn);
		btn.setText(R.string.c_complete_setup_dialog_left_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Calendar currentDate = Calendar.getInstance();
				currentDate.setTimeInMillis(System.currentTimeMillis());

				// Setting this flag moves the next showDialog call into its one-more-time branch.
				prefs.edit().putBoolean("COMPLETE_WIZARD_DIALOG_REMIND_ME_LATER", true).commit();

				dismiss();
			}
		});

		// right button
		btn = (TextView) v.findViewById(R.id.custom_dialog_positive_btn);
		btn.setText(R.string.c_complete_setup_dialog_right_button);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v2) {
                // Gets the shared application API from the common library; the wizard is launched
                // with the tapped view's context.
                IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
                IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
				mMPLusApi.launchCallPlusWizard(v2.getContext());
				dismiss();
			}
		});

		// don't show the choice box
		v.findViewById(R.id.call_log_item_checkbox_container)
				.setVisibility(View.GONE);
		// This layout is shared with a dialog that has a do-not-ask checkbox; here the checkbox
		// container is hidden and the bottom padding view is shown in its place.
		v.findViewById(R.id.custom_dialog_bottombar_padding)
				.setVisibility(View.VISIBLE);

		return v;
	}

		
	/**
	 * show the dialog if needed
	 * 
	 * @param activity
	 * @param tag
	 */
	public void showDialog(Activity activity,
			 String tag) {

		SharedPreferences mPrefs = activity.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		Calendar currentDate = Calendar.getInstance();
		Calendar firstDate = Calendar.getInstance();

		currentDate.setTimeInMillis(System.currentTimeMillis());


		boolean remindMeLater = mPrefs.getBoolean("COMPLETE_WIZARD_DIALOG_REMIND_ME_LATER", false);
		// -1 means the one extra reminder after "later" has not been shown yet.
		long firstDayDisplayed = mPrefs.getLong("COMPLETE_WIZARD_DIALOG_FIRST_DATE_DISPLAY", -1);
		mPrefs.getBoolean("COMPLETE_WIZARD_DIALOG_SEE_AFTER_A_DAY", false);
		mPrefs.getBoolean("COMPLETE_WIZARD_DIALOG_SEE_AFTER_A_WEEK", false);		
		
		 // Trace: with the flag false, every call shows the dialog. After "later", the next call
		 // reads -1, stores the current time and shows. Every later call finds the stored time and
		 // shows nothing.
		 if (remindMeLater) {
			 if (firstDayDisplayed == -1){
	             mPrefs.edit().putLong("COMPLETE_WIZARD_DIALOG_FIRST_DATE_DISPLAY", System.currentTimeMillis()).commit();
	             this.show(activity.getFragmentManager(), tag);
			 }else{
				 firstDate.setTimeInMillis(firstDayDisplayed);
			 }
         }else{
             this.show(activity.getFragmentManager(), tag);
         }					
	}
	
		
	
	
	
}
