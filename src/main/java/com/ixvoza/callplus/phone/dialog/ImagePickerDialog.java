/*
 * Offers a choice between taking a photo, picking one from the gallery, removing the current photo
 * or closing the dialog. Unlike the other dialogs, its options travel in the fragment's argument
 * Bundle, so each instance keeps its own. Every action checks the needed permissions first. If a
 * permission is missing and the host is a CallComposerActivity, the action hands off to that
 * activity's permission flow. Each option dismisses the dialog after acting.
 */
package com.ixvoza.callplus.phone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.PhotoUtils;

public class ImagePickerDialog extends DialogFragment {
    private boolean mShowRemove;
    private String  imagePath;

    public static ImagePickerDialog newInstance(boolean showRemove, String imagePath) {

        ImagePickerDialog imagePickerDialog = new ImagePickerDialog();

        Bundle args = new Bundle();
        args.putBoolean("show_remove", showRemove);
        args.putString("image_path", imagePath);
        imagePickerDialog.setArguments(args);

        return imagePickerDialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments the fields keep their defaults: the remove option is hidden and
        // imagePath is null.
        if (getArguments() != null) {
            mShowRemove = getArguments().getBoolean("show_remove");
            imagePath = getArguments().getString("image_path");
        }
        View v = inflater.inflate(R.layout.c_dialog_image_picker, container, false);

        v.findViewById(R.id.image_picker_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking a picture needs both camera and write-storage permission. Only when both
                // are granted does the capture start, with imagePath passed through.
                boolean hasCameraPermission = NewPermissionModelUtils.checkCameraPermission(getActivity());
                boolean hasWriteStoragePermission = NewPermissionModelUtils.checkWriteStoragePermission(getActivity());
                if (hasWriteStoragePermission && hasCameraPermission){
                 PhotoUtils.startTakePicture(getActivity(), imagePath);
                } else if (getActivity() instanceof CallComposerActivity) {
                    ((CallComposerActivity) getActivity()).checkPickPhotoPermissions(hasCameraPermission, hasWriteStoragePermission);
                }
                // The dialog closes in every case, including when the host is not a
                // CallComposerActivity and nothing else happens.
                dismiss();
            }
        });

        v.findViewById(R.id.image_picker_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery needs only write-storage permission, unlike the camera option.
                if (NewPermissionModelUtils.checkWriteStoragePermission(getActivity())) {
                    PhotoUtils.startPickFromGallery(getActivity());
                } else {
                    if (getActivity() instanceof CallComposerActivity)
                        ((CallComposerActivity) getActivity()).checkPickFromGalleryPermission();
                }
                dismiss();
            }
        });

        // The remove option is shown only when show_remove was true at creation.
        v.findViewById(R.id.image_picker_remove).setVisibility(mShowRemove ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.image_picker_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CallComposerActivity) getActivity()).removePhoto();
                // The hint text belongs to the host activity's layout, not this dialog, so it is
                // looked up through getActivity() and reset to the "tap to photo" prompt.
                TextView photoHintSubtitle = (TextView) getActivity().findViewById(R.id.composer_photo_hint_subtitle);
                photoHintSubtitle.setText(getResources().getText(R.string.c_tap_to_photo));
                dismiss();
            }
        });

        v.findViewById(R.id.image_picker_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


}
