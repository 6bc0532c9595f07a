/*
 * One dialog serves two contact display settings, chosen by the type given to newInstance: name
 * format (SETTINGS_DISPLAY_OPTION_FORMAT_NAME) or sort order (SETTINGS_DISPLAY_OPTION_SORT_BY).
 * Both use the same two-radio layout, where 0 maps to the first radio and 1 to the second. The
 * current value is preselected when the view is built. The first selection change writes the new
 * value and closes the dialog.
 */
package com.ixvoza.callplus.phone.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Constants;

public class DisplayOptionsDialog extends DialogFragment {

	/**
	 * Static, so onCreateView and the later listener both read the type from the latest
	 * newInstance call, shared by every instance.
	 */
	private static int mType;
	public static final int NAME_FORMAT = 0;
	public static final int SORT_BY = 1;

	public static DisplayOptionsDialog newInstance(int type) {
		mType = type;
		return new DisplayOptionsDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View v = inflater.inflate(R.layout.c_dialog_display_options, container, false);

		TextView title = (TextView) v.findViewById(R.id.display_options_dialog_title);

		RadioGroup radioGroup	= (RadioGroup) v.findViewById(R.id.display_options_dialog_radiogroup);
		RadioButton radio1   	= (RadioButton) v.findViewById(R.id.display_options_dialog_radio1);
		RadioButton radio2 	 	= (RadioButton) v.findViewById(R.id.display_options_dialog_radio2);

		final SharedPreferences prefs = getActivity().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);

		// A type other than NAME_FORMAT or SORT_BY matches no case: the title and radio labels
		// keep the layout's defaults and nothing is preselected.
		switch (mType) {
			case NAME_FORMAT:
					title.setText(R.string.c_setting_display_options_name_format);
					radio1.setText(R.string.c_setting_display_options_name_format_first);
					radio2.setText(R.string.c_setting_display_options_name_format_last);
	
					 // Any stored value other than 0 selects the second radio; for example, both 1
					 // and 5 check radio2.
					 if(prefs.getInt("SETTINGS_DISPLAY_OPTION_FORMAT_NAME", 0)==0)
						 radio1.setChecked(true);
					 else
						 radio2.setChecked(true);
					
					break;
			case SORT_BY:
					title.setText(R.string.c_setting_display_options_sort_by);
					radio1.setText(R.string.c_setting_display_options_sort_by_first);
					radio2.setText(R.string.c_setting_display_options_sort_by_last);
					
					 if(prefs.getInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 0)==0)
						 radio1.setChecked(true);
					 else
						 radio2.setChecked(true);
					
					break;
		}
		
		// Attached after preselection, so the setChecked calls above neither write a value nor
		// dismiss.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			 @Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				 switch (mType) {
					 case NAME_FORMAT:
						 		  if (checkedId == R.id.display_options_dialog_radio1) {
			         	    		  prefs.edit().putInt("SETTINGS_DISPLAY_OPTION_FORMAT_NAME", 0).commit();
			         	    	  } else if (checkedId == R.id.display_options_dialog_radio2) {
			         	    		  prefs.edit().putInt("SETTINGS_DISPLAY_OPTION_FORMAT_NAME", 1).commit();
                                  }
			         	    	 break;
					 case SORT_BY:
			       	    		  if (checkedId == R.id.display_options_dialog_radio1) {
				         	    		  prefs.edit().putInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 0).commit();
				         	    	  } else if (checkedId == R.id.display_options_dialog_radio2) {
				         	    		  prefs.edit().putInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 1).commit();
                                      }
				         	    	 break;
				}

			    // Dismisses on every selection change, even when mType matched neither case and
			    // nothing was written.
			    dismiss();
	         }
		});
	

		return v;
	}
}
