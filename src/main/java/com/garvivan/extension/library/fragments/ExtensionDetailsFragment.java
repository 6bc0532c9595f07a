/*
 * Shows one extension's icon, label, description and disclaimer, looked up by mimetype through
 * ExtensionsManager, plus a checkbox that enables or disables the extension. The mimetype in
 * currentExtension comes from setArguments, from changeExtension calls made by the list screen, or
 * from saved state. Every change ends in reload, which refills the views. Toggling the checkbox
 * writes the new state to the manager and then reloads, so the checkbox label follows the stored
 * value.
 */
package com.garvivan.extension.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvivan.extension.library.R;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;

/**
 * Details fragment
 */
public class ExtensionDetailsFragment extends Fragment {
	public static final String ARG_MIMETYPE = "arg_mimetype";

	// UI
	private ImageView mIcon;
	private TextView mTitle;
	private TextView mDescription;
	private TextView mDisclaimer;
	private CheckBox mEnableChecked;
	
	// current extension
	private String currentExtension = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.extension_list_details, container, false);
        
        mIcon = (ImageView) view.findViewById(android.R.id.icon);
        mTitle = (TextView) view.findViewById(android.R.id.title);
        mDescription = (TextView) view.findViewById(android.R.id.text1);
        mDisclaimer = (TextView) view.findViewById(android.R.id.text2);
        mEnableChecked = (CheckBox) view.findViewById(android.R.id.checkbox);
        // Besides user taps, this listener is also notified when setChecked in reload actually
        // changes the checked state.
        mEnableChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ExtensionsManager.getInstance(getActivity()).setEnabled(getActivity(), currentExtension, null, isChecked);
				reload();
			}
		});
        mEnableChecked.setClickable(true);
        
        // load current extension
        if (savedInstanceState != null) {
        	// When saved state is present, its mimetype replaces whatever currentExtension held
        	// before the view was created.
        	currentExtension = savedInstanceState.getString(ARG_MIMETYPE);
        }

        // Return
        return view;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Arguments can arrive before the fragment is attached, when getActivity() may be null and
		// reload can fail. Such a failure is only logged, and onResume reloads later.
		try {
			changeExtension(args.getString(ARG_MIMETYPE));
		} catch (Throwable e) {
			Log.w(this.getClass().getName(), "Reloading", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();
	}

	public void changeExtension(String mimetype) {
		currentExtension = mimetype;
		reload();
	}
	
	@SuppressWarnings("deprecation")
	private void reload() {
		// get extension info
		ExtensionInfo info = ExtensionsManager.getInstance(getActivity()).getExtensionInfo(currentExtension);

		// The views exist only after onCreateView. Calls made before that still fetch the info but
		// change nothing on screen.
		if (mIcon != null && mTitle != null && mDescription != null && mDisclaimer != null && mEnableChecked != null) {
			// icon
			try {
				// A null info also lands in the catch, as does an unknown package; in both cases
				// the icon is cleared.
				mIcon.setImageDrawable(getActivity().getPackageManager().getApplicationIcon(info.packageName));
			} catch (Throwable e) {
				mIcon.setImageDrawable(null);
			}
			// title
			mTitle.setText(info == null ? null : info.label);
			// description
			mDescription.setText(info == null ? null : info.description);
			// disclaimer
			mDisclaimer.setText(info == null ? null : info.disclaimer);
			// enabled
			mEnableChecked.setText(info == null ? null : (getString(info.enabled ? R.string.extension_enabled : R.string.extension_disabled)));
			// A missing extension shows an unchecked box with no label text.
			mEnableChecked.setChecked(info == null ? false : info.enabled);
		}
	}
	
	@Override
    public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_MIMETYPE, currentExtension);
	}
}
