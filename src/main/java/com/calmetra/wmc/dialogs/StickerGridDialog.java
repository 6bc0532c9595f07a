package com.calmetra.wmc.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.calmetra.wmc.R;

/**
 * Dialog responsible for showing stickers.
 */
public class StickerGridDialog extends CustomDialogFragment {

  /**
   * Constructor used when the fragment is recreated. No parameters are set, so onCreateView makes
   * no view and the base class dismisses the dialog on resume.
   */
  public StickerGridDialog() {
    logTag = "StickerGridDialog";
  }

  /**
   * Dialog constructor.
   *
   * @param params Dialog parameters.
   * @param target Target fragment.
   */
  public StickerGridDialog(DialogConfig params, Fragment target) {
    super(params);
    logTag = "StickerGridDialog";

    // Request code 20 is returned to the target fragment with each sticker choice.
    setTargetFragment(target, 20);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (dialogParams == null) {
      // Recreated without parameters, so there is nothing to show.
      return null;
    }

    View view = inflater.inflate(R.layout.sticker_grid_dialog, container);
    // The title feature is removed after inflating but before the dialog content is attached.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // Define whether the dialog is cancelable
    setCancelable(!dialogParams.isPersistent());

    ((TextView) view.findViewById(R.id.tv_custom_dialog_title)).setText(dialogParams.getTitle());
    final GridView gridView = (GridView) view.findViewById(R.id.gv_sticker);
    // Built with the activity, so it reads that context's files directory.
    StickerAdapter stickerAdapter = new StickerAdapter(getActivity());
    gridView.setAdapter(stickerAdapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The dialog is dismissed through the manager before the result is delivered.
        DialogManager.dismissDialog(dialogParams.getDialogId());
        Intent intent = new Intent();
        // The result extra holds the absolute path of the chosen sticker file.
        intent.putExtra("com.ixvoza.messaging.intent.extra.STICKER", (String) gridView.getAdapter().getItem(i));
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
      }
    });

    return view;
  }
}
