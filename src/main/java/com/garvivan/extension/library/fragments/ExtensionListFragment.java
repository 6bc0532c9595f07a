/*
 * Lists every extension reported by ExtensionsManager, one row per extension showing its
 * application icon, label and version, and opens its details when a row is tapped. While resumed,
 * the fragment is registered as the manager's list-change listener, and each notification rebuilds
 * the adapter from a fresh list. A tap either retargets a details fragment already in the layout
 * or creates one and swaps it into the container.
 */
package com.garvivan.extension.library.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvivan.extension.library.R;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;

import java.util.List;

/**
 * List of extensions
 */
public class ExtensionListFragment  extends Fragment implements AdapterView.OnItemClickListener, ExtensionsManager.ExtensionListChangedListener {
	/**
	 * Kept from onCreateView so the adapter's getView can inflate rows.
	 */
	LayoutInflater mInflater;
	
	// UI
	ListView mListView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// keep the inflater
		mInflater = inflater;
		View view = mInflater.inflate(R.layout.extension_list_fragment, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
        return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		ExtensionsManager.getInstance(getActivity()).registerExtensionListChangedListener(this);
		// Called directly so the list is filled on resume even if no change notification arrives.
		onExtensionListChanged();
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so no rebuild is attempted
		// while the fragment is paused.
		ExtensionsManager.getInstance(getActivity()).unregisterExtensionListChangedListener(this);
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FragmentActivity a = getActivity();
		if (a != null) {
			FragmentManager fm = a.getSupportFragmentManager();
			if (fm != null) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof ExtensionInfo) {
					ExtensionDetailsFragment details = (ExtensionDetailsFragment)fm.findFragmentById(R.id.details_fragment);

					// No details fragment with that id exists in the current layout, so one is
					// created for the tapped mimetype. It replaces the container content, with a
					// back-stack entry so Back returns to the list.
					if (details == null) {
						details = new ExtensionDetailsFragment();
						
						Bundle args = new Bundle();
						args.putString(ExtensionDetailsFragment.ARG_MIMETYPE, ((ExtensionInfo) item).mimetype);
						details.setArguments(args);

						// Execute a transaction, replacing any existing fragment with this one inside the frame.
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.container, details);
						ft.addToBackStack(null);
						ft.commit();
					} else {
						// A details fragment is already shown beside the list, so it is only
						// pointed at the new mimetype.
						details.changeExtension(((ExtensionInfo) item).mimetype);
					}
				}
			}
		}
	}

	@Override
	public void onExtensionListChanged() {
		Activity a = getActivity();
		// Skipped when the fragment is not attached to an activity.
		if (a != null) {
			List<ExtensionInfo> list = ExtensionsManager.getInstance(a).getAllExtensionsInfo();
			final int itemLayout = R.layout.extension_list_item;
			
			ArrayAdapter<ExtensionInfo> arrayAdapter = new ArrayAdapter<ExtensionInfo>(a, itemLayout, list) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View rowView = convertView;
					// Rows are recycled: a convertView is reused, and every field is overwritten
					// below so nothing from its previous row remains.
					if (rowView == null) {
						// get a new view from the inflater
						rowView = mInflater.inflate(itemLayout, parent, false);
					}
					ExtensionInfo info = getItem(position);
					
					// text
					TextView t = (TextView) rowView.findViewById(android.R.id.text1);
					t.setText(info.label);
					
					// image
					try {
						// If the lookup fails or returns null, the icon is cleared so a recycled
						// row does not keep the one it showed before.
						Drawable icon = getContext().getPackageManager().getApplicationIcon(info.packageName);
						ImageView image = (ImageView) rowView.findViewById(android.R.id.icon);
						image.setImageDrawable(icon);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						((ImageView) rowView.findViewById(android.R.id.icon)).setImageDrawable(null);
					}
					
					// version
					t = (TextView) rowView.findViewById(android.R.id.text2);
					// For example, versionName 1.2 and versionCode 12 show as 1.2 (12).
					t.setText(info.versionName + " (" + info.versionCode + ")");

					return rowView;
				}
			};
			
			// Each change notification installs a new adapter in place of the old one.
			mListView.setAdapter(arrayAdapter);
		}
	}
}
