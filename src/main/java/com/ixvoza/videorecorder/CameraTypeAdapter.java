/*
 * Supplies CameraType entries to a list or spinner widget, one row per camera labelled with its id
 * and its facing. Both constructors keep a private array, so the rows do not follow later changes
 * to the caller's array or collection.
 */
package com.ixvoza.videorecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collection;

public class CameraTypeAdapter extends BaseAdapter {

	LayoutInflater inflater;
	CameraType[] cameraTypes;
	
	public CameraTypeAdapter(Context context, CameraType[] cameraTypes) {
		inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);		

		// A null input leaves the array null, and getCount then reports zero rows.
		if (cameraTypes == null)
			this.cameraTypes = null;
		else {
			this.cameraTypes = new CameraType[cameraTypes.length];
			System.arraycopy(cameraTypes, 0, this.cameraTypes, 0, cameraTypes.length);
		}
	}
	
	public CameraTypeAdapter(Context context, Collection<CameraType> cameraTypes) {
		inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);		

		if (cameraTypes == null)
			this.cameraTypes = null;
		else
			this.cameraTypes = cameraTypes.toArray(new CameraType[0]);
	}

	public int getCount() {
		// Row count is the stored array's length, or 0 when no array was given.
		return cameraTypes == null ? 0 : cameraTypes.length;
	}

	public Object getItem(int position) {
		return cameraTypes[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// The platform's simple spinner item layout is inflated only when no recycled view is
		// passed in.
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		}

		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		CameraType ct = (CameraType) getItem(position);
		// For example, camera id 1 facing front shows "1 - front", and id 0 facing back shows "0 -
		// back".
		tv.setText(ct.cameraId + " - " + (ct.isFront ? "front" : "back"));

		return convertView;
	}

}
