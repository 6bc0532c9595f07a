/*
 * Shows a dialog listing chat entry headers, with an optional banner giving a file name and size
 * above them. The config constructor copies the group items into a GroupItemAdapter.
 * onActivityCreated then gives that adapter its context, and onCreateView builds the list, the
 * footer and the banner. setFileName and setFileSize must be called before onCreateView for the
 * banner to appear, and updateList can replace the rows at any time. onDestroy empties the adapter
 * and tells DialogManager to drop this dialog's id.
 */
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

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.balloon.ChatEntryHeader;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.AppUtils;

import java.util.List;

public class CustomGroupListDialog extends CustomDialogFragment {

    /**
     * Class members
     */
    protected final GroupItemAdapter optionAdapter;
    /**
     * Display string for the banner; if it or fileName is empty the banner is hidden.
     */
    private String fileSize;
    private String fileName;
    /**
     * Only stored and returned by getMessageId; building the view does not read it.
     */
    private int messageId;

    /**
     * Constructor used when the framework re-creates the fragment. No parameters are set, so
     * onCreateView makes no view and the base class dismisses the dialog on resume.
     */
    public CustomGroupListDialog() {
        logTag = "CustomGroupListDialog";
        optionAdapter = new GroupItemAdapter();
    }

    /**
     * Class constructor.
     */
    public CustomGroupListDialog(DialogConfig params) {
        super(params);
        logTag = "CustomGroupListDialog";
        // A framed-style request is turned into STYLE_NO_FRAME with the application theme, so the
        // window draws no frame of its own.
        if (dialogParams.hasStyleFrame()) {
            setStyle(STYLE_NO_FRAME, AppUtils.getApplicationThemeId(WmcApplication.getContext()));
        }

        optionAdapter = new GroupItemAdapter();

        // A null or empty group list leaves the adapter empty; otherwise each header is added in
        // list order.
        if (dialogParams.getGroupItems() != null && !(dialogParams.getGroupItems().isEmpty())) {
            for (ChatEntryHeader chatEntryHeader : dialogParams.getGroupItems()) {
                optionAdapter.addOption(chatEntryHeader);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment recreated without a config gets no view at all.
        if (dialogParams == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.custom_group_dialog, container);

        // getDialog is null when the fragment is embedded instead of shown as a dialog; in that
        // case it is switched to plain fragment behaviour.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            super.setShowsDialog(false);
        }

        // Persistent dialogs cannot be closed by the back key or by touching outside them.
        setCancelable(!dialogParams.isPersistent());
        setDialogTitle(rootView);

        // Set list view with dialog options
        ListView optionList = (ListView) rootView.findViewById(R.id.lv_custom_dialog_options);
        optionList.setVisibility(View.VISIBLE);

        // If there's a custom footerView set by the dialog's creator object
        if (dialogParams.getExternalView() != null) {
            // The footer is added before setAdapter, which older platform versions require.
            optionList.addFooterView(dialogParams.getExternalView());
        }

        optionList.setAdapter(optionAdapter);
        optionList.setSelector(R.drawable.transparent_selector);

        // Both values must be non-empty; for example, name "a.pdf" with an empty size still hides
        // the banner.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileSize)) {
            rootView.findViewById(R.id.ll_file_info_wrapper).setVisibility(View.VISIBLE);

            FontTextView name = (FontTextView) rootView.findViewById(R.id.tv_file_name);
            FontTextView size = (FontTextView) rootView.findViewById(R.id.tv_file_size);

            name.setText(getString(R.string.dialog_info_file_name) + " " + fileName);
            size.setText(getString(R.string.dialog_info_file_size) + " " + fileSize);
        } else {
            rootView.findViewById(R.id.ll_file_info_wrapper).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        optionAdapter.setContext(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // clear swaps in a new list without notifying, which is enough because the view is being
        // torn down.
        optionAdapter.clear();
        // Remove references from dialog manager
        if (dialogParams != null) {
            DialogManager.dismissDialog(dialogParams.getDialogId());
        }
        super.onDestroy();
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * GroupItemAdapter.addOption does not notify, so a single notifyDataSetChanged after the loop
     * refreshes the list once. options must not be null.
     */
    public void updateList(List<ChatEntryHeader> options) {
        optionAdapter.clear();

        for (ChatEntryHeader option : options) {
            optionAdapter.addOption(option);
        }

        optionAdapter.notifyDataSetChanged();
    }
}
