/*
 * Shows a bottom sheet of actions for one phone number: call, prepare a call in the composer, send
 * a message, create or update a contact, and delete call-log entries. newInstance packs the
 * number, country ISO, group ids, trigger and name into the fragment arguments, and setupDialog
 * reads them back to build the sheet. setupDialog queries the contacts provider for the display
 * name and photo, then shows or hides each action row depending on whether the number is unknown,
 * empty or a landline, whether it is already a contact, and whether group ids were given. Each
 * action dismisses the sheet once it hands off to another screen or dialog. The behavior field,
 * set at the end of setupDialog, is what the state callback uses to keep the sheet expanded.
 */
package com.ixvoza.callplus.phone.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.StringUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.common_library.COMLibImpl;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class OnLongClickDialog extends BottomSheetDialogFragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and setupDialog, which reads them back
     * from getArguments().
     */
    private static final String ARG_NUMBER = "arg_number";
    private static final String ARG_COUNTRYISO = "arg_countryiso";
    private static final String ARG_GROUPIDS = "arg_groupids";
    private static final String ARG_TRIGGER = "arg_trigger";
    private static final String ARG_NAME = "arg_name";
    /**
     * Assigned at the end of setupDialog from the sheet container's layout params; the callback is
     * registered only when it is non-null, so the callback can use it.
     */
    private BottomSheetBehavior behavior;

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback
            = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Any drag snaps the sheet back to fully expanded, so the user cannot leave it half
            // collapsed.
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            // Once the sheet is swiped fully hidden, the fragment is dismissed so no invisible
            // dialog stays attached.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }

    };

    /**
     * groupIDs may be null; setupDialog then hides the delete row. The other values go straight
     * into the Bundle unchanged.
     */
    public static OnLongClickDialog newInstance(String number, String countryIso, ArrayList<String> groupIDs, String trigger, String name) {
        OnLongClickDialog onLongClickDialog = new OnLongClickDialog();
        Bundle args = new Bundle();
        args.putString(ARG_NUMBER, number);
        args.putString(ARG_COUNTRYISO, countryIso);
        args.putStringArrayList(ARG_GROUPIDS, groupIDs);
        args.putString(ARG_TRIGGER, trigger);
        args.putString(ARG_NAME, name);
        onLongClickDialog.setArguments(args);
        return onLongClickDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the sheet never survives leaving the screen, including when
        // one of its own actions starts another activity.
        dismiss();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Inflated without a root; after setContentView the dialog supplies the parent, whose
        // layout params are read at the end of this method.
        final View view = View.inflate(getContext(), R.layout.c_dialog_bottomsheet_options_list, null);
        dialog.setContentView(view);
        final ArrayList<String> groupIDs = getArguments().getStringArrayList(ARG_GROUPIDS);
        final String number = getArguments().getString(ARG_NUMBER);
        final String countryIso = getArguments().getString(ARG_COUNTRYISO);
        final String trigger = getArguments().getString(ARG_TRIGGER);
        final String name = getArguments().getString(ARG_NAME);
        String displayNameSorted = null;
        Uri photoUri = null;
        Uri thumbUri = null;
        // Only the first row of the number lookup is used. If the cursor is null or empty,
        // displayNameSorted and both photo URIs stay null, and the avatar and name fall back to
        // the passed name.
        final Cursor c = getContext().getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, number), null, null, null, "search_display_name_sorted");
        if (c != null) {
            if (c.moveToFirst()) {
                displayNameSorted = c.getString(c.getColumnIndex("search_display_name_sorted"));
                String photoUriStr = c.getString(c.getColumnIndex("search_photo_uri"));
                // Empty or null URI strings are skipped, so BitmapUtils gets null rather than an
                // empty Uri.
                if (!TextUtils.isEmpty(photoUriStr)) {
                    photoUri = Uri.parse(photoUriStr);
                }
                String thumbUriStr = c.getString(c.getColumnIndex("search_thumb_uri"));
                if (!TextUtils.isEmpty(thumbUriStr)) {
                    thumbUri = Uri.parse(thumbUriStr);
                }
            }
            c.close();
        }
        // The avatar label prefers the provider's sorted name and falls back to the name argument
        // when that is empty.
        BitmapUtils.setRoundedCornerAvatar(getContext(), photoUri, thumbUri, (ImageView) view.findViewById(R.id.contact_image), TextUtils.isEmpty(displayNameSorted) ? name : displayNameSorted);
        StringUtils.setContactNameWithDoubleStyle(getContext(), name, displayNameSorted, (TextView) view.findViewById(R.id.contact_name));
        // These three flags decide which action rows are visible below.
        final boolean haveAlternativeUX = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
        boolean isEmptyOrLandline = PhoneNumberUtilsWrapper.isEmptyOrLandline(getActivity().getApplicationContext(), number, countryIso, false);
        boolean isUnknown = TelephonyUtils.isUnknownNumber(number);
        view.findViewById(R.id.contac_image_dialog_prepare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the fixed trigger "TRIGGER_CALL_LOG", not the trigger argument.
                CallComposerActivity.launchCallComposerActivity(getActivity().getApplicationContext(), null, number, countryIso, null, null, "TRIGGER_CALL_LOG", true);
                dismiss();
            }
        });

        view.findViewById(R.id.contac_image_dialog_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling works only when the host is a PhoneActivity. With CALL_PHONE granted,
                // the number is formatted to E.164 and dialed. Without it, a snackbar is shown if
                // the user chose not to be asked again; otherwise the permission is requested.
                if (getActivity() instanceof PhoneActivity) {
                    PhoneActivity phoneActivity = (PhoneActivity) getActivity();
                    if (NewPermissionModelUtils.checkPhoneCallPermission(phoneActivity)) {
                        TelephonyUtils.callNumber(getActivity(), PhoneNumberUtilsWrapper.formatNumberToE164(getActivity().getApplicationContext(), number, countryIso, false), trigger, "not-set");
                    } else {
                        final SoftReference<Activity> softRef = new SoftReference<Activity>(phoneActivity);
                        if (NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.CALL_PHONE))
                            phoneActivity.showPermissionSnackbar(R.string.c_snackbar_phone_permission);
                        else
                            NewPermissionModelUtils.requestPermissions(softRef, Manifest.permission.CALL_PHONE, 77, "full-screen");
                    }
                }
                // The sheet closes in every branch, even when only a permission request was
                // started.
                dismiss();
            }
        });

        // Visibility works out as follows. An unknown number hides both call rows. A mobile number
        // with alternative UX shows only prepare once the wizard is complete, and only call before
        // that. Every other case shows only call. For example, a landline with alternative UX
        // falls through to the last branch and gets call only.
        if (isUnknown) {
            view.findViewById(R.id.contac_image_dialog_call).setVisibility(View.GONE);
            view.findViewById(R.id.contac_image_dialog_prepare).setVisibility(View.GONE);
        } else if (haveAlternativeUX && !isEmptyOrLandline) {
            boolean isWizardComplete = COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWizardComplete(getActivity().getApplicationContext());
            if (isWizardComplete) {
                view.findViewById(R.id.contac_image_dialog_call).setVisibility(View.GONE);
                view.findViewById(R.id.contac_image_dialog_prepare).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.contac_image_dialog_call).setVisibility(View.VISIBLE);
                view.findViewById(R.id.contac_image_dialog_prepare).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.contac_image_dialog_call).setVisibility(View.VISIBLE);
            view.findViewById(R.id.contac_image_dialog_prepare).setVisibility(View.GONE);
        }

        // The message row is hidden for unknown and empty or landline numbers, and its listener is
        // attached only when the row is visible.
        view.findViewById(R.id.contac_image_dialog_sendmessage).setVisibility((isUnknown || isEmptyOrLandline) ? View.GONE : View.VISIBLE);

        if (!isUnknown && !isEmptyOrLandline) {
            view.findViewById(R.id.contac_image_dialog_sendmessage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.sendMessageWithMessagePlus(getActivity(), number, trigger);
                    dismiss();
                }
            });
        }

        // A second lookup on the same URI, used only to learn whether any row exists. An
        // IllegalArgumentException is logged and treated as absent, so the add-contact rows then
        // appear. The cursor is closed through DBUtils whether or not the query succeeded.
        Cursor cursorContact = null;
        boolean isPresentInContacts = false;
        try {
            cursorContact = getActivity().getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, number), null, null, null, "search_display_name_sorted");
            if (cursorContact != null && cursorContact.getCount() > 0) {
                isPresentInContacts = true;
            }
        } catch (IllegalArgumentException iae) {
            Logger.e("LOGTAG", "Query not successful: number -> " + number, iae);
        }
        DBUtils.closeCursor(cursorContact);

        // Both contact rows are made visible only here, for known numbers with no matching row.
        if (!isPresentInContacts && !isUnknown) {
            View dialogAddNewContact = view.findViewById(R.id.contac_image_dialog_new_contact);
            dialogAddNewContact.setVisibility(View.VISIBLE);
            dialogAddNewContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_INSERT with the raw-contact type opens the editor for a new contact
                    // with the number filled in. If nothing can handle it, a toast is shown and
                    // the sheet stays open.
                    Intent addNewContactIntent = new Intent(Intent.ACTION_INSERT);
                    addNewContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    addNewContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                    if (!Utility.canSystemHandleIntent(addNewContactIntent, getActivity())) {
                        Toast.makeText(getActivity(), R.string.c_no_contact_app_found, Toast.LENGTH_SHORT).show();
                    } else {
                        startActivity(addNewContactIntent);
                        dismiss();
                    }
                }
            });


            View dialogAddToContact = view.findViewById(R.id.contac_image_dialog_add_to_contact);
            dialogAddToContact.setVisibility(View.VISIBLE);
            dialogAddToContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an
                    // existing contact to receive the number. The no-handler case is handled the
                    // same way as for a new contact.
                    Intent addToContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    addToContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    addToContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                    if (!Utility.canSystemHandleIntent(addToContactIntent, getActivity())) {
                        Toast.makeText(getActivity(), R.string.c_no_contact_app_found, Toast.LENGTH_SHORT).show();
                    } else {
                        startActivity(addToContactIntent);
                        dismiss();
                    }

                }
            });
        }

        View dialogDeleteEntry = view.findViewById(R.id.contac_image_dialog_delete_entry);
        // The delete row depends only on whether groupIDs is null. An empty list still shows the
        // row.
        if (groupIDs == null) {
            dialogDeleteEntry.setVisibility(View.GONE);
        } else {
            dialogDeleteEntry.setVisibility(View.VISIBLE);
            dialogDeleteEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a confirmation dialog. Its checkbox state, isChoiceChecked, is
                    // forwarded to the delete call when the user confirms.
                    final ClearCallLogDialogFragment dialog = ClearCallLogDialogFragment.newInstance(
                            view.getContext(), view.getContext().getString(R.string.c_clear_call_log_item_title),
                            view.getContext().getString(R.string.c_clear_call_log_item_message),
                            view.getContext().getString(R.string.c_ok_button),
                            view.getContext().getString(R.string.c_cancel),
                            false);

                    dialog.setPositiveOnclickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Exactly one id uses the single-entry delete. Any other size,
                            // including zero, goes to the group delete. The toast appears only
                            // when the delete returns true.
                            if (groupIDs.size() == 1) {
                                if (DBUtils.clearCallLogsSingleEntry(v.getContext(), groupIDs.get(0), dialog.isChoiceChecked)) {
                                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.c_clear_call_log_item_toast), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (DBUtils.clearCallLogsGroupEntry(v.getContext(), groupIDs, dialog.isChoiceChecked)) {
                                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.c_clear_call_log_item_toast), Toast.LENGTH_SHORT).show();
                                }
                            }

                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativetiveOnclickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // The host is cast to PhoneActivity to reach its support fragment manager.
                    // This sheet is dismissed right after, so the confirmation listeners depend
                    // only on the captured groupIDs and dialog.
                    dialog.show(((PhoneActivity) getActivity()).getSupportFragmentManager(), "");
                    OnLongClickDialog.this.dismiss();
                }
            });
        }

        // The inflated view's parent is the bottom-sheet container inside a CoordinatorLayout, and
        // its layout params carry the BottomSheetBehavior that the state callback attaches to.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        behavior = (BottomSheetBehavior) params.getBehavior();
        if (behavior != null) {
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
    }
}
