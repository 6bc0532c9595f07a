/*
 * Wires up the "most contacted" contact tiles: for up to three contact ids it loads their phone
 * numbers through DBUtils, then gives each tile click and long-click handlers. setContactInfos
 * chooses how a tile behaves: a single number or a primary number gets a direct call or composer
 * on click and a context menu dialog on long click, otherwise both gestures are handed to
 * TelephonyUtils with the full number map. getPrimaryNumber separately reads the contacts provider
 * for a contact's super-primary number.
 */
package com.ixvoza.callplus.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.dialog.OnLongClickDialog;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MostContactedUtils {

	private final static String LOGTAG = MostContactedUtils.class.getName();

	/**
	 * Returns the cleaned number of the first phone row flagged as super primary for the contact,
	 * or null when the cursor is null or no row has the flag.
	 */
	public static String getPrimaryNumber(Context ctx, String contactId) {

		String primaryNumber = null;
		Cursor phonesCursor = null;
		final String contactIdString = "contact_id = ?";
		final ContentResolver cr = ctx.getContentResolver();

		phonesCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, contactIdString, new String[] { String.valueOf(contactId) }, null);
		if (phonesCursor != null) {
			while (phonesCursor.moveToNext()) {
				int isSuperPrimary = phonesCursor.getInt(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
				String number = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				if (isSuperPrimary > 0) {
					primaryNumber = PhoneNumberUtilsWrapper.cleanNumber(number);
					break;
				}
			}
		}
		// Reached on every path, including after the break, so the cursor is released whether or
		// not a primary number was found.
		DBUtils.closeCursor(phonesCursor);

		return primaryNumber;
	}

	public static void setAvatarImage(Context context, Uri avatarUriFullPicture, Uri avatarUri, ImageView avatar, String displayName) {
		BitmapUtils.setRoundedCornerAvatar(context, avatarUriFullPicture, avatarUri, avatar, displayName);
	}

	/**
	 * Ids are turned into strings because the map returned by DBUtils is keyed by the id's string
	 * form; the whole map is returned so the caller can reuse the loaded numbers.
	 */
	public static HashMap<String, CallPlusContactInfo> createMapAndSetContactInfosTop3(
			FragmentActivity fragmentActivity, long contactId1, long contactId2, long contactId3, View contact1, View contact2, View contact3,
			String contact1DisplayName,
			String contact2DisplayName,
			String contact3DisplayName) {

		String attendees[] = { Long.toString(contactId1), Long.toString(contactId2), Long.toString(contactId3) };
		
		HashMap<String, CallPlusContactInfo> contactsInfo = DBUtils.createContactsNumbersMap(fragmentActivity, attendees);

		// An id of 0 or less marks an empty slot, so ids 12, 0, 7 fill tiles 1 and 3 and leave
		// tile 2 without handlers; a contact missing from the map is skipped the same way.
		if (contactId1 > 0 && contactsInfo.get(Long.toString(contactId1)) != null) {
			setContactInfos(fragmentActivity, contactId1, contact1, contactsInfo.get(Long.toString(contactId1)).getNumbersMap(), contact1DisplayName);
		}

		if (contactId2 > 0 && contactsInfo.get(Long.toString(contactId2)) != null) {
			setContactInfos(fragmentActivity, contactId2, contact2, contactsInfo.get(Long.toString(contactId2)).getNumbersMap(), contact2DisplayName);
		}

		if (contactId3 > 0 && contactsInfo.get(Long.toString(contactId3)) != null) {
			setContactInfos(fragmentActivity, contactId3, contact3, contactsInfo.get(Long.toString(contactId3)).getNumbersMap(), contact3DisplayName);
		}
				
		return contactsInfo;
	}

	/*
	 * Sets contact click handlers (left click for default number, long click
	 * context menu for all numbers)
	 */
	public static void setContactInfos(Context context, long contactId, View contact, HashMap<String, ContactNumberInfo> numbers, String contactDisplayName) {

		// Both detail views are hidden first so a reused tile does not keep showing a number from
		// an earlier contact; they are shown again only when one number is chosen.
		contact.findViewById(R.id.contact_single_number_details_label).setVisibility(View.GONE);
		contact.findViewById(R.id.contact_single_number_details_number).setVisibility(View.GONE);

		if (numbers.size() == 1) {
			String singleNumber = null;
			String singleNumberLabel = null;

			// With exactly one entry each loop runs once, so the last key and label read are the
			// only ones.
			Iterator<String> keys = numbers.keySet().iterator();
			while (keys.hasNext()) {
				singleNumber = keys.next();
			}

			Iterator<ContactNumberInfo> values = numbers.values().iterator();
			while (values.hasNext()) {
				singleNumberLabel = values.next().getLabel();
			}

			Logger.d(LOGTAG, "Contact [" + contactDisplayName + "] got only one number");

			// click
			setContactClick((FragmentActivity) context, contact, singleNumber, contactDisplayName);

			// long click
			setContactOnLongClick((FragmentActivity) context, contact, singleNumber, contactDisplayName);

			contact.findViewById(R.id.contact_single_number_details_label).setVisibility(View.VISIBLE);
			contact.findViewById(R.id.contact_single_number_details_number).setVisibility(View.VISIBLE);

			((TextView) contact.findViewById(R.id.contact_single_number_details_label)).setText(singleNumberLabel);

			((TextView) contact.findViewById(R.id.contact_single_number_details_number)).setText(singleNumber);

		} else {

			String defaultNumber = null;
			String defaultNumberLabel = null;

			// Takes the first primary entry in HashMap iteration order; if several are marked
			// primary, which one wins depends on that order.
			Iterator<Map.Entry<String, ContactNumberInfo>> iterator = numbers.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ContactNumberInfo> next = iterator.next();
				if (next.getValue().isPrimary()) {
					defaultNumber = next.getKey();
					defaultNumberLabel = next.getValue().getLabel();

					Logger.d(LOGTAG, "Contact [" + contactDisplayName + "] got one default number: " + defaultNumber);

					setContactClick((FragmentActivity) context, contact, defaultNumber, contactDisplayName);
					setContactOnLongClick((FragmentActivity) context, contact, defaultNumber, contactDisplayName);

					contact.findViewById(R.id.contact_single_number_details_label).setVisibility(View.VISIBLE);
					contact.findViewById(R.id.contact_single_number_details_number).setVisibility(View.VISIBLE);

					((TextView) contact.findViewById(R.id.contact_single_number_details_label)).setText(defaultNumberLabel);

					((TextView) contact.findViewById(R.id.contact_single_number_details_number)).setText(defaultNumber);

					break;
				}
			}

			// No primary number means the tile cannot pick one, so click and long click both
			// receive the whole number map.
			if (defaultNumber == null) {
				setContactClick((FragmentActivity) context, contactId, contact, numbers, contactDisplayName);
				setContactOnLongClick((FragmentActivity) context, contactId, contact, numbers, contactDisplayName);
			}
		}
	}
	

	private static void setContactClick(final Context context, View contact, final String number, final String contactDisplayName) {
		contact.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean haveAlternativeUX = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();

				// A direct call is placed when the device uses the alternative UX or the number is
				// empty or a landline; otherwise the call composer opens with the display name and
				// number.
				if (haveAlternativeUX || PhoneNumberUtilsWrapper.isEmptyOrLandline(context, number, false)) {
					TelephonyUtils.callNumber(context, number, "TRIGGER_FAVORITES", "not-set");
				} else {
					CallComposerActivity.launchCallComposerActivity(context, contactDisplayName, number, null, null,
							null, "TRIGGER_FAVORITES", true);
				}
			}
		});
	}

	private static void setContactClick(final FragmentActivity fa, final long contactId, View contact, final HashMap<String, ContactNumberInfo> contactsNumbers,
			final String contactDisplayName) {
		contact.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The call is handed to TelephonyUtils with every number of the contact and its
				// id, all tagged with the favourites trigger.
				TelephonyUtils.callNumberArray(fa, contactsNumbers, contactDisplayName, null, contactId, "TRIGGER_FAVORITES");
			}
		});
	}

	private static void setContactOnLongClick(final FragmentActivity fa, View contact, final String number, final String contactDisplayName) {
		contact.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				boolean result = false;
				try {
					
					OnLongClickDialog contextMenuDialog = OnLongClickDialog.newInstance(number, null, null, "TRIGGER_FAVORITES", contactDisplayName);
					
					// The dialog is attached to the activity's support fragment manager, which is
					// why this variant takes a FragmentActivity.
					contextMenuDialog.show(fa.getSupportFragmentManager(), "");
					result = true;
				} catch (Exception e) {
					Logger.e(LOGTAG, "onLongClick:", e);
				}
				// Returns true only when the dialog was shown; on an exception the long press is
				// left unconsumed.
				return result;
			}
		});
	}

	private static void setContactOnLongClick(final FragmentActivity fa, final long contactId, View contact, final HashMap<String, ContactNumberInfo> contactsNumbers,
			final String contactDisplayName) {
		contact.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				boolean result = false;
				try {
					// Like the click handler, this hands the contact's full number map to
					// TelephonyUtils rather than picking a number here.
					TelephonyUtils.manageContactOnLongClick(fa, contactsNumbers, contactDisplayName, contactId, "TRIGGER_FAVORITES");
					result = true;
				} catch (Exception e) {
					Logger.e(LOGTAG, "onLongClick:", e);
				}
				return result;
			}
		});
	}
}
