package com.calmetra.wmc.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.FontTextView;

/**
 * Fragment that displays a message when not supported files are found
 */
public class NotSupportedPageFragment extends BaseFragment {

	private FragmentActivity mActivity;
	private String mPath;

	private static final String ARG_PATH = "path";

	/**
	 * Get a instance of a non supported fragment.
	 * 
	 * @param path
	 *            the file path
	 * @return a non supported fragment.
	 */
	public NotSupportedPageFragment getInstance(String path) {
		NotSupportedPageFragment fragment = new NotSupportedPageFragment();
		fragment.mPath = path;
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gallery_not_supported_file_page, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		View view = getView();
		if (mPath == null && getArguments() != null) {
			mPath = getArguments().getString(ARG_PATH);
		}

		if (mActivity != null && view != null) {
			FontTextView errorMessageTextView = (FontTextView) view.findViewById(R.id.tv_error_message);

			// Get path and check if file exists
			if (TextUtils.isEmpty(mPath) || !FileStore.exists(new FileStorePath(mPath))) {
				// Set file deleted message
				errorMessageTextView.setText(getString(R.string.dialog_file_deleted_title));
			} else {
				// Set not supported message
				errorMessageTextView.setText(getString(R.string.chat_invalid_image));
			}
		}
	}
}
