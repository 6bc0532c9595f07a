/*
 * Shows quick actions for a tapped contact image: prepare a call in the call composer, call the
 * number, send a message, and open the contact card. newInstance stores the contact data in static
 * fields that onCreateView and the click handlers read. If the number is empty or a landline, the
 * composer and message actions are hidden. On Huawei devices with read-contacts permission, the
 * card is also bound to the contact found by number in the phone lookup table.
 */
package com.ixvoza.callplus.phone.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.TransparentQuickContactBadge;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

public class ContactImageDialog extends DialogFragment {

	/**
	 * Static, so these hold the values of the most recent newInstance call, and every instance and
	 * click handler reads them.
	 */
	private static String mContactName, mNumber, mNumberLabel, mTrigger;

	private static Uri mThumbUri;
	private static String mCountryIso;
	private static final String LOGTAG = ContactImageDialog.class.getName();

	public static ContactImageDialog newInstance(String contactName,
			String number, String countryIso, String numberLabel,
			Uri thumbUri, String trigger) {
		ContactImageDialog contactImageDialog = new ContactImageDialog();

		mContactName = contactName;
		mNumber = number;
		mCountryIso = countryIso;
		mNumberLabel = numberLabel;
		mThumbUri = thumbUri;
		mTrigger = trigger;

		return contactImageDialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing in onPause closes the dialog whenever the host leaves the foreground, so it
		// is gone when the user returns.
		this.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.c_dialog_options_list, container,
				false);
     		
		TextView tvTitle = (TextView) v
				.findViewById(R.id.contac_image_dialog_title);
		tvTitle.setText(mContactName);

		// Call composer button
		boolean isLandline = PhoneNumberUtilsWrapper.isEmptyOrLandline(getActivity().getApplicationContext(),mNumber, mCountryIso,false);
		// isEmptyOrLandline is also true for an empty number, which hides the composer and message
		// buttons as well; the call button stays visible in every case.
		v.findViewById(R.id.contac_image_dialog_prepare).setVisibility(isLandline ? View.GONE : View.VISIBLE);
		
		if (!isLandline) {
			v.findViewById(R.id.contac_image_dialog_prepare).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The trigger passed here is the fixed string TRIGGER_CALL_LOG, while the
					// message action below passes mTrigger.
					CallComposerActivity.launchCallComposerActivity(getActivity().getApplicationContext(),mContactName, mNumber,
  						mCountryIso, mNumberLabel,
  						mThumbUri, "TRIGGER_CALL_LOG",
  						true);					
				}
			});
		}

		// Call button
		v.findViewById(R.id.contac_image_dialog_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is converted to E.164 with the stored country ISO before dialing, so
				// a national number gets its international prefix.
				TelephonyUtils.callNumber(getActivity(),
						PhoneNumberUtilsWrapper.formatNumberToE164(getActivity().getApplicationContext(),mNumber,mCountryIso,false),
						"TRIGGER_CALL_LOG",
						"not-set");
			}
		});

		// Send message button
		v.findViewById(R.id.contac_image_dialog_sendmessage).setVisibility(isLandline ? View.GONE : View.VISIBLE);
		if (!isLandline) {
			v.findViewById(R.id.contac_image_dialog_sendmessage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utility.sendMessageWithMessagePlus(ContactImageDialog.this
                            .getActivity(), mNumber, mTrigger);
				}
			});
		}

		TransparentQuickContactBadge quickContact = (TransparentQuickContactBadge) v
				.findViewById(R.id.contac_image_dialog_card);
		// Binds the badge by phone number first; on Huawei devices the block below may rebind it
		// to an explicit contact URI.
		quickContact.assignContactFromPhone(mNumber, true);

        if (Utility.isHuaweiDevice()){
            // Without read-contacts permission the lookup is skipped and the number-based binding
            // is kept.
            if (!NewPermissionModelUtils.checkReadContactsPermission(getContext())) return v;

            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(mNumber));

            // A null projection returns all columns; if several contacts share the number,
            // moveToFirst takes the first match.
            Cursor cursor = getActivity().getContentResolver().query(
                    lookupUri,
                    null, null, null, null);

            if (cursor!= null && cursor.moveToFirst()) {
                // Found it!
                int mColumnIndexID   = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
                // The lookup row's _ID is the contact id, which is appended to
                // Contacts.CONTENT_URI to build the contact's URI.
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursor.getString(mColumnIndexID));
                quickContact.assignContactUri(contactUri);
            }else{
                Logger.w(LOGTAG, "Contact don't found for the number: " + mNumber);
            }

            // Runs after both branches, so a cursor is closed whether or not a row was found.
            DBUtils.closeCursor(cursor);
        }
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
	}

}
