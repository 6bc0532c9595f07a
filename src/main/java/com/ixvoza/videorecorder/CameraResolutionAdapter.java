/*
 * Supplies CameraResolution entries to a list or spinner widget, each row showing an optional
 * profile number followed by the frame width and height. Each constructor keeps its own array, so
 * later changes to the caller's array or collection do not alter the rows shown.
 */
package com.ixvoza.videorecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collection;

public class CameraResolutionAdapter extends BaseAdapter {

	LayoutInflater inflater;
	CameraResolution[] cameraResolutions;

	public CameraResolutionAdapter(Context context,
			CameraResolution[] cameraResolutions) {
		inflater = (LayoutInflater) context
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		// A null input leaves the array null, which getCount reports as zero rows.
		if (cameraResolutions == null)
			this.cameraResolutions = null;
		else {
			// arraycopy copies the element references into a new array, so the CameraResolution
			// objects themselves stay shared with the caller.
			this.cameraResolutions = new CameraResolution[cameraResolutions.length];
			System.arraycopy(cameraResolutions, 0, this.cameraResolutions, 0,
					cameraResolutions.length);
		}
	}

	public CameraResolutionAdapter(Context context,
			Collection<CameraResolution> cameraResolutions) {
		inflater = (LayoutInflater) context
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		if (cameraResolutions == null)
			this.cameraResolutions = null;
		else
			this.cameraResolutions = cameraResolutions
					.toArray(new CameraResolution[0]);
	}

	@Override
	public int getCount() {
		return cameraResolutions == null ? 0 : cameraResolutions.length;
	}

	@Override
	public Object getItem(int pos) {
		return cameraResolutions[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View cv, ViewGroup viewGroup) {
		// A recycled row view is reused as it is; only a missing one is inflated from the
		// platform's simple spinner item layout.
		if (cv == null)
			cv = inflater.inflate(android.R.layout.simple_spinner_item,
					viewGroup, false);

		TextView tv = (TextView) cv.findViewById(android.R.id.text1);
		CameraResolution cr = (CameraResolution) getItem(pos);
		// The profile number is shown only when it is zero or more. For example, profile 5 at 1280
		// by 720 gives "5 1280x720", and profile -1 gives "1280x720".
		tv.setText((cr.getProfileNumber() < 0 ? "" : cr.getProfileNumber() + " ") + cr.getVideoWidth() + "x"
				+ cr.getVideoHeight());

		return cv;
	}

}
