package com.calmetra.wmc.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.FontTextView;

/**
 * Shows an error page for a file that cannot be displayed.
 *
 */
public class NotSupportedFilePageFragment extends BaseFragment {

    private static final String ARG_FILE_PATH = "file_path";

    private String filePath;

    /**
     * filePath is set only here and kept in the arguments so that it survives recreation. A
     * fragment built any other way has a null path and shows the deleted-file message.
     */
    public NotSupportedFilePageFragment getInstance(String path) {
        NotSupportedFilePageFragment fragment = new NotSupportedFilePageFragment();
        fragment.filePath = path;
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, path);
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
        FragmentActivity activity = getActivity();
        View view = getView();

        if (activity == null || view == null) {
            return;
        }

        if (filePath == null && getArguments() != null) {
            filePath = getArguments().getString(ARG_FILE_PATH);
        }

        FontTextView errorMessage = (FontTextView) view.findViewById(R.id.tv_error_message);
        // An existing file that still reached this page cannot be shown. An empty path or an
        // absent file is reported as deleted.
        if (!TextUtils.isEmpty(filePath) && FileStore.exists(new FileStorePath(filePath))) {
            errorMessage.setText(getString(R.string.chat_invalid_image));
        } else {
            errorMessage.setText(getString(R.string.dialog_file_deleted_title));
        }
    }
}
