/*
 * A two-button dialog whose title, message and button labels come from newInstance, while the
 * caller injects click behaviour through the two setters. The texts live in static fields that
 * onCreateView reads. The listeners are instance fields, so the setters must be called on the
 * returned instance before its view is created for the buttons to react.
 */
package com.ixvoza.callplus.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.callplus.R;

public class ClearCallLogDialogFragment extends DialogFragment {

	/**
	 * Static: every instance shows the strings from the most recent newInstance call.
	 */
	private static String mTitle, mText;
	private static boolean mIsChoiceEnable;
	private View.OnClickListener mOnPositiveClickListener;
	private View.OnClickListener mOnNegativeClickListener;
	protected static String mPositiveButtonText, mNegativeButtonText;
	public boolean isChoiceChecked;

	private static Context mContext;

	public static ClearCallLogDialogFragment newInstance(String title,
			String text, String positiveButton, String NegativeButton) {
		mTitle = title;
		mText = text;
		mPositiveButtonText = positiveButton;
		mNegativeButtonText = NegativeButton;
		// This overload always resets mIsChoiceEnable to false and leaves mContext as an earlier
		// call set it.
		mIsChoiceEnable = false;
		return new ClearCallLogDialogFragment();
	}

	public static ClearCallLogDialogFragment newInstance(Context context,String title,
			String text, String positiveButton, String NegativeButton,
			boolean isChoiceEnable) {
		mTitle = title;
		mText = text;
		mPositiveButtonText = positiveButton;
		mNegativeButtonText = NegativeButton;
		mIsChoiceEnable = isChoiceEnable;
		// Only the application context is kept in the static field, so no Activity is held by it;
		// a null context stays null.
		mContext = context != null ? context.getApplicationContext() : null;
		return new ClearCallLogDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.c_dialog_simple_request, container,
				false);

		TextView title = (TextView) v
				.findViewById(R.id.dialog_simple_request_title);
		title.setText(mTitle);

		TextView text = (TextView) v
				.findViewById(R.id.dialog_simple_request_message);
		text.setText(mText);

		TextView positive = (TextView) v
				.findViewById(R.id.dialog_simple_request_positive_btn);
		positive.setText(mPositiveButtonText);
		// With no positive listener set, no click handler is attached and tapping the button does
		// nothing.
		if (mOnPositiveClickListener != null)
			positive.setOnClickListener(mOnPositiveClickListener);

		TextView negative = (TextView) v
				.findViewById(R.id.dialog_simple_request_negative_btn);
		negative.setText(mNegativeButtonText);
		if (mNegativeButtonText != null)
			negative.setOnClickListener(mOnNegativeClickListener);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void setPositiveOnclickListener(View.OnClickListener OnClick) {
		mOnPositiveClickListener = OnClick;
	}

	public void setNegativetiveOnclickListener(View.OnClickListener OnClick) {
		mOnNegativeClickListener = OnClick;
	}

}
