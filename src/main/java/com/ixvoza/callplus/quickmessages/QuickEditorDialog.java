/*
 * Dialog fragment that edits the text of one quick message or writes a new one. newInstance stores
 * its inputs in the arguments bundle, so they are restored with the fragment. onCreate reads them
 * before onCreateDialog builds the view. The positive button saves, deletes or does nothing,
 * depending on the text and the message status. The negative button only dismisses. A text watcher
 * keeps a counter of the characters left before maxChars.
 */
package com.ixvoza.callplus.quickmessages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.callplus.R;

public class QuickEditorDialog extends DialogFragment implements View.OnClickListener, TextWatcher {

  public static final String TAG = QuickEditorDialog.class.getSimpleName();
  private static final String QUICK_MESSAGE = "QUICK_MESSAGE";
  private static final String DIALOG_TITLE_RES_ID = "DIALOG_TITLE_RES_ID";
  private static final String MAX_CHARS = "MAX_CHARS";

  private EditText editText;
  private QuickMessage quickMessage;
  private int titleResId;
  private int maxChars;
  private TextView charsCounter;

  public static QuickEditorDialog newInstance(QuickMessage quickMessage, int titleResId, int maxChars) {
    QuickEditorDialog dialog = new QuickEditorDialog();
    Bundle args = new Bundle();
    // The message may be null, meaning a new message is to be written.
    args.putSerializable(QUICK_MESSAGE, quickMessage);
    args.putInt(DIALOG_TITLE_RES_ID, titleResId);
    args.putInt(MAX_CHARS, maxChars);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    quickMessage = (QuickMessage) getArguments().getSerializable(QUICK_MESSAGE);
    titleResId = getArguments().getInt(DIALOG_TITLE_RES_ID);
    maxChars = getArguments().getInt(MAX_CHARS);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View view = inflater.inflate(R.layout.c_dialog_quick_editor, null);

    builder.setView(view);

    // The counter must be looked up before the edit text, because setText in initializeEditText
    // fires onTextChanged, which writes to charsCounter.
    initializeDialogTitle(view);
    initializeCharsCounter(view);
    initializeEditText(view);
    initializeButtons(view);

    return builder.create();
  }

  private void initializeEditText(View view) {
    editText = (EditText) view.findViewById(R.id.quick_message_edittext);
    editText.addTextChangedListener(this);
    if (quickMessage == null) {
      // The new message keeps INVALID_ID, so saving it later inserts a row instead of updating
      // one.
      quickMessage = QuickMessage.createEmpty(QuickMessage.STATUS_USER_INSERTED, QuickMessage.TYPE_POST_CALL_MESSAGE);
    }
    String message = quickMessage.getMessage();
    editText.setText(message);
    // Places the cursor after the last character so typing continues the existing text.
    editText.setSelection(editText.getText().length());

  }

  private void initializeDialogTitle(View view) {
    TextView titleView = (TextView) view.findViewById(R.id.quick_dialog_title);
    titleView.setText(titleResId);
  }

  private void initializeCharsCounter(View view) {
    charsCounter = (TextView) view.findViewById(R.id.quick_dialog_chars_counter);
  }

  private void initializeButtons(View view) {
    view.findViewById(R.id.dialog_simple_request_positive_btn).setOnClickListener(this);
    view.findViewById(R.id.dialog_simple_request_negative_btn).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.dialog_simple_request_positive_btn) {
      String message = editText.getText().toString();
      // Empty text on a default message returns without dismissing, so the dialog stays open. For
      // other messages the row is deleted, which does nothing for a new message whose id was never
      // set.
      if (TextUtils.isEmpty(message)) {
        if (quickMessage.isDefault()) {
          return;
        } else {
          quickMessage.deleteFromDb(getActivity());
        }
      } else {
        quickMessage.setMessage(message);
        // saveToDb inserts or updates depending on whether the message already has an id.
        quickMessage.saveToDb(getActivity());
      }
      dismiss();
    } else if (id == R.id.dialog_simple_request_negative_btn) {
      dismiss();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // With maxChars 40 and 12 characters typed, the counter shows 28. The value is not clamped, so
    // 45 characters would show -5.
    String remainingChars = String.valueOf(maxChars - s.length());
    charsCounter.setText(remainingChars);
  }

  @Override
  public void afterTextChanged(Editable s) {
  }
}
