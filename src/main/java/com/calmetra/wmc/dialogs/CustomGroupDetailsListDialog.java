package com.calmetra.wmc.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.object.GroupChatPeerInfo;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

/**
 * Dialog listing group chat peers in a ListView, with an optional file name and size block under
 * the title.
 */
public class CustomGroupDetailsListDialog extends CustomDialogFragment {

    /**
     * Filled in the constructor from the dialog params and refilled only by updateList; being
     * final, the same adapter backs the list for the dialog's whole life.
     */
    protected final CustomDialogGroupMenuAdapter mAdapter;

    private int mMessageId;

    private String mFileName;

    private String mFileSize;

    /**
     * Constructor used when the framework re-creates the fragment. No params are set, so
     * onCreateView makes no view and the base class dismisses the dialog on resume.
     */
    public CustomGroupDetailsListDialog() {
        TAG = "CustomGroupListDialog";
        mAdapter = new CustomDialogGroupMenuAdapter();
    }

    public CustomGroupDetailsListDialog(DialogParams params) {
        super(params);

        TAG = "CustomGroupListDialog";

        if (mDialogParams.hasStyleFrame()) {
            setStyle(STYLE_NO_FRAME, Utils.getApplicationThemeId(WmcApplication.getContext()));
        }
        mAdapter = new CustomDialogGroupMenuAdapter();

        // A null or empty group list leaves the adapter empty, and the dialog still opens with no
        // rows.
        if (mDialogParams.getGroupItems() != null && !mDialogParams.getGroupItems().isEmpty()) {
            for (GroupChatPeerInfo item : mDialogParams.getGroupItems()) {
                // Add item to list
                mAdapter.addOption(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no params, nothing is inflated and a null view is returned.
        if (mDialogParams == null) {
            // To prevent a possible crash
            return view;
        }

        view = inflater.inflate(R.layout.custom_group_dialog, container);
        // Set dialog transparent
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            // When no Dialog exists, the fragment stops acting as a dialog, and the title and
            // transparent background steps are skipped.
            super.setShowsDialog(false);
        }

        // Dialog is no longer persistent after a tap outside the dialog area or after a tap in BACK button
        setCancelable(!mDialogParams.isPersistent());

        // Set dialog title
        setDialogTitle(view);

        // Get list view
        ListView listView = (ListView) view.findViewById(R.id.lv_custom_dialog_options);
        listView.setVisibility(View.VISIBLE);

        // The footer is added before setAdapter because older ListView versions throw if a footer
        // is added after an adapter is set.
        if (mDialogParams.getExternalView() != null) {
            listView.addFooterView(mDialogParams.getExternalView());
        }
        listView.setAdapter(mAdapter);
        listView.setSelector(R.drawable.transparent_selector);

        // The file block shows only when both name and size are non-empty, and setFileName and
        // setFileSize must be called before the view is created.
        if (TextUtils.isEmpty(mFileName)
                || TextUtils.isEmpty(mFileSize)) {
            view.findViewById(R.id.ll_file_info_wrapper).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.ll_file_info_wrapper).setVisibility(View.VISIBLE);
            FontTextView fileName = (FontTextView) view.findViewById(R.id.tv_file_name);
            FontTextView fileSize = (FontTextView) view.findViewById(R.id.tv_file_size);

            fileName.setText(getString(R.string.dialog_info_file_name) + " " + mFileName);
            fileSize.setText(getString(R.string.dialog_info_file_size) + " " + mFileSize);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set adapter context
        mAdapter.setContext(getActivity());
        // The adapter gets the Activity here because getActivity() is null while the constructor
        // runs.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Clear adapter
        mAdapter.clear();
        // DialogManager is told on every destroy of a dialog built with params, not only when the
        // user closes it.
        if (mDialogParams != null) {
            DialogManager.dismissDialog(mDialogParams.getDialogId());
        }

        super.onDestroy();
    }

    /**
     * Gets the message id
     *
     * @return mMessageId
     */
    public int getMessageId() {
        return mMessageId;
    }

    /**
     * Sets the message id
     *
     * @param messageId Message id
     */
    public void setMessageId(int messageId) {
        this.mMessageId = messageId;
    }


    /**
     * Sets the file name
     *
     * @param fileName File name
     */
    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    /**
     * Sets the file size
     *
     * @param fileSize File size
     */
    public void setFileSize(String fileSize) {
        this.mFileSize = fileSize;
    }

    /**
     * Replaces every row. peersDetails must not be null, and an empty list leaves the dialog with
     * no rows.
     */
    public void updateList(List<GroupChatPeerInfo> peersDetails) {
        mAdapter.clear();

        for (GroupChatPeerInfo item : peersDetails) {
            // Add item to list
            mAdapter.addOption(item);
        }

        mAdapter.notifyDataSetChanged();
    }
}
