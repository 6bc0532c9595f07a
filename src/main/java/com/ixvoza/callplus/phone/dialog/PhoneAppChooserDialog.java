package com.ixvoza.callplus.phone.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.callplus.R;

/**
 * A list of phone apps to choose from, with a cancel button.
 */
public class PhoneAppChooserDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";

    private GenericDialog.GenericDialogCallback mCallback;
    private ListAdapter mAdapter;

    public static PhoneAppChooserDialog newInstance(GenericDialog.GenericDialogCallback callback, int title, ListAdapter adapter) {
        PhoneAppChooserDialog dialog = new PhoneAppChooserDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        dialog.setArguments(args);
        dialog.mCallback = callback;
        dialog.mAdapter = adapter;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View v = inflater.inflate(R.layout.c_dialog_simple_request, container, false);
        ((TextView) v.findViewById(R.id.dialog_simple_request_title)).setText(getArguments().getInt(ARG_TITLE));
        v.findViewById(R.id.dialog_simple_request_message).setVisibility(View.GONE);
        v.findViewById(R.id.dialog_simple_request_positive_btn).setVisibility(View.GONE);
        ListView list = (ListView) v.findViewById(R.id.dialog_list);
        list.setVisibility(View.VISIBLE);
        list.setAdapter(mAdapter);
        TextView cancel = (TextView) v.findViewById(R.id.dialog_simple_request_negative_btn);
        cancel.setText(R.string.c_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback instanceof GenericDialog.ExtendedDialogCallback) {
                    ((GenericDialog.ExtendedDialogCallback) mCallback).onCancel();
                }
                dismiss();
            }
        });
        if (mAdapter == null) {
            // Recreated without its adapter (it is not saved): nothing to choose from.
            dismissAllowingStateLoss();
        }
        return v;
    }
}
