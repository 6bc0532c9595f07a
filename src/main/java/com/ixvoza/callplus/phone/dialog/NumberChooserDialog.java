/*
 * Shows a contact's numbers in a list and performs one of three actions on the chosen number,
 * picked by mFunction. Value 1 calls the number, 2 opens OnLongClickDialog and 3 opens
 * ContactImageDialog. For any other value the list gets no click handler and the remember checkbox
 * is hidden. The contact data is held in static fields that newInstance fills, so the most recent
 * call sets what every instance shows. If the user ticks the checkbox, setDefaultNumber marks the
 * chosen number as the contact's super-primary phone row in the contacts provider.
 */
package com.ixvoza.callplus.phone.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.adapter.NumberChooserAdapter;
import com.ixvoza.callplus.utils.ContactNumberInfo;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.util.HashMap;

public class NumberChooserDialog extends DialogFragment {

    /**
     * These fields are static, shared by all instances and replaced on every newInstance call.
     */
    private static HashMap<String, ContactNumberInfo> mMapsNumbers;
    private static String                             mDisplayName;
    private static long                               mContactId;
    private static int                                mFunction;
    private static String                             mOriginOfTheCall;

    /**
     * This is per instance and is set only by the checkbox listener. An item click reads it to
     * decide whether to save a default.
     */
    private boolean mRememberChoiche;

    public static NumberChooserDialog newInstance(HashMap<String, ContactNumberInfo> mapsNumbers, String displayName, int function, long contactId, String originOfTheCall){

        mMapsNumbers = new HashMap<>();
        // The map is copied, so later changes to the caller's map do not alter the list shown.
        mMapsNumbers.putAll(mapsNumbers);
        mDisplayName = displayName;
        mFunction = function;
        mContactId = contactId;
        mOriginOfTheCall = originOfTheCall;
        return new NumberChooserDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.c_dialog_number_chooser, container, false);
        ((TextView) v.findViewById(R.id.number_chooser_title)).setText(mFunction == 1? R.string.c_choose_number_call : R.string.c_choose_number);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.number_chooser_checkbox);
        // The remember option is offered only for functions 1 to 3. Other values hide the checkbox
        // and attach no item listener below.
        if(mFunction == 1 || mFunction == 2 || mFunction == 3) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mRememberChoiche = isChecked;
                }
            });
        } else checkBox.setVisibility(View.GONE);

        ListView mNumberList = (ListView) v.findViewById(R.id.number_list);

        final NumberChooserAdapter adapter = new NumberChooserAdapter(getActivity(), mMapsNumbers);

        mNumberList.setAdapter(adapter);

        switch (mFunction){

            case 1:

                mNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        boolean haveAlternativeUX = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
                        // The call composer opens only when the device lacks the alternative UX
                        // and isEmptyOrLandline returns false for the number. Otherwise the number
                        // is dialled directly, with "not-set" as the last argument.
                        if (!haveAlternativeUX && !PhoneNumberUtilsWrapper.isEmptyOrLandline(getActivity(), adapter.getItem(position), false)) {
                            CallComposerActivity.launchCallComposerActivity(getActivity(), null, adapter.getItem(position),
                                    null, null, null, mOriginOfTheCall,true);
                        } else {
                            TelephonyUtils.callNumber(getActivity(), adapter.getItem(position), mOriginOfTheCall, "not-set");
                        }

                            // The default is saved after the call action has been started and
                            // before the dialog is dismissed.
                            if (mRememberChoiche) {
                                setDefaultNumber(getActivity(), mContactId, adapter.getItem(position));
                            }

                        dismiss();
                    }
                });
                break;
            case 2:
                mNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        OnLongClickDialog dialog = OnLongClickDialog.newInstance(adapter.getItem(position), null, null, mOriginOfTheCall, mDisplayName);
                        // The follow-up dialog is added to the activity's fragment manager, not
                        // this fragment's, so it stays open after this chooser dismisses.
                        dialog.show(getActivity().getSupportFragmentManager(), "");
                        if (mRememberChoiche) {
                            setDefaultNumber(getActivity(), mContactId, adapter.getItem(position));
                        }
                        dismiss();
                    }
                });
                break;
            case 3:
                mNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The display name goes first and the chosen number second, with the three
                        // nulls in between and the call origin last.
                        ContactImageDialog contactImageDialog = ContactImageDialog.newInstance(
                                mDisplayName, adapter.getItem(position), null, null, null, mOriginOfTheCall);
                        contactImageDialog.show(getActivity().getSupportFragmentManager(), "");
                        if (mRememberChoiche) {
                            setDefaultNumber(getActivity(), mContactId, adapter.getItem(position));
                        }
                        dismiss();
                    }
                });
                break;

        }

        return v;
    }

    /**
     * List entries are compared against E.164 forms, but the provider stores DATA1 as entered.
     * getRealNumber maps the choice back to the stored text before the update. For example, if a
     * row's text normalises to the chosen entry, that original text becomes the second selection
     * argument.
     */
    private void setDefaultNumber(Context context, long contactId, String chosenNumber) {

        Logger.d(NumberChooserDialog.class.getName(), "Time to save the number[" + chosenNumber + "] as default for the user: "+ mDisplayName);



        // The three placeholders are bound in order to contact id, stored number text and the
        // phone MIME type.
        String selectName = ContactsContract.Data.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.DATA1 + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?";
        String realChosenNumber = getRealNumber(context,contactId, chosenNumber);

        if(realChosenNumber != null) {
            String[] selectPhoneContacts = new String[]{String.valueOf(contactId), realChosenNumber, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            // Every Data row matching all three conditions gets IS_SUPER_PRIMARY set to 1, so
            // duplicate rows with identical text are all flagged.
            context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, selectName, selectPhoneContacts);

        }else
            Logger.e(NumberChooserDialog.class.getName(), "Number not found for the user "+ mDisplayName + "!");
    }

    /**
     * Scans this contact's phone rows and returns the raw DATA1 text of the first row whose E.164
     * form equals chosenNumber, or null when none match. The cursor is closed on both the match
     * path and the fall-through path.
     */
    private String getRealNumber(Context context, long contactId, String chosenNumber) {

        // The id is a long, so it is concatenated straight into the clause as a number.
        String whereClause = ContactsContract.Data.CONTACT_ID + " = " + contactId;
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, whereClause, null, null);
        while (cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
            String normalized = PhoneNumberUtilsWrapper.formatNumberToE164(context, number, null, false);
            Logger.d(NumberChooserDialog.class.getName(), "number:" + normalized);
            if (normalized.equals(chosenNumber)){
                DBUtils.closeCursor(cursor);
                return number;
            }
        }
        DBUtils.closeCursor(cursor);
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This removes the title on the dialog itself before its content is set, matching the
        // other dialogs' window-level call.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
