/*
 * Shows favorite contacts and, when given a cursor of a different shape, a most-contacted list in
 * one expandable list. swapCursor looks at the new cursor's columns to choose the mode. In
 * most-contacted mode it also resolves the column indexes, using the saved name-format and sort
 * settings, before passing the cursor to the superclass. newGroupView, bindGroupView and
 * getGroupType then branch on the same mode flag. Favorites rows go through the inherited contact
 * binding, while most-contacted rows are filled here from the resolved indexes and the per-contact
 * number map. The section and header hooks are left empty, so this list has no alphabetical
 * headers.
 */
package com.ixvoza.callplus.phone.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.CallPlusContactInfo;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.MostContactedUtils;
import com.ixvoza.callplus.utils.StringUtils;

import java.util.HashMap;

public class ExpandableFavoritesAdapter extends ExpandableContactsAdapter {

	private static final String LOGTAG = ExpandableFavoritesAdapter.class.getName();

	/**
	 * Column indexes into a most-contacted cursor. swapCursor sets them, and they are -1 when it
	 * receives a null cursor.
	 */
	protected int idxMostContactId;
	protected int idxMostDisplayName;
	protected int idxMostDisplayNameSorted;
	protected int idxMostLookupKey;
	protected int idxMostPhotoUri;
	protected int idxMostThumbUri;

	/**
	 * Set by swapCursor: true when the current cursor has no "search_display_name" column. Every
	 * group view and group type decision reads it.
	 */
	protected boolean mIsMostContacted = false;

	/**
	 * Per-contact number info keyed by the contact id string. bindGroupView reads it for
	 * most-contacted rows, and swapCursor replaces it together with the cursor.
	 */
	public HashMap<String, CallPlusContactInfo> mostContactedMapNumbers;

	public ExpandableFavoritesAdapter(Context context, Cursor c, ExpandContactInterface mExpandContactInterface, LoaderManager.LoaderCallbacks mLoaderCallbacks) {
		// The fixed trigger string is passed to the shared expandable-contacts base.
		super(context, c, mExpandContactInterface, mLoaderCallbacks, "TRIGGER_FAVORITES");
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {

		View view = mLayoutInflater.inflate(R.layout.c_favorites_group_layout, parent, false);

		ContactViewHolder holder = createContactsHolder(view);
		view.setTag(holder);

		holder.group_callArea.setTag(holder);
		holder.group_expandButton.setTag(holder);

		// Most-contacted rows get no row or call-area click handlers. Favorites rows call the
		// number on tap and use the long-press handler on the call area.
		if (mIsMostContacted) {
			view.setOnClickListener(null);
		} else {
			// call button click listener
			view.setOnClickListener(mOnNumberClickListener);			
			holder.group_callArea.setOnClickListener(mOnNumberClickListener);			
			// call button long click listener
			holder.group_callArea.setOnLongClickListener(mOnLongNumberClickListener);
		}

		return view;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		final ContactViewHolder holder = (ContactViewHolder) view.getTag();

		if (mIsMostContacted) {
			// Most-contacted rows cannot be expanded, so the expand button is removed from the
			// layout.
			holder.group_expandButton.setVisibility(View.GONE);
			
			Logger.d(LOGTAG, cursor.getPosition() + "° most frequently contacted: " + 
					cursor.getString(cursor.getColumnIndex("display_name")) + " Times: " + 
					cursor.getString(cursor.getColumnIndex("times_contacted")));
			
			holder.group_contactId = cursor.getString(idxMostContactId);		
			String mostDisplayName = cursor.getString(idxMostDisplayName);
			String mostDisplayNameSorted = cursor.getString(idxMostDisplayNameSorted);

			// When the contact has no display name, the row falls back to the number column. If
			// the superclass has no such column (-1), an empty string is shown.
			if(!TextUtils.isEmpty(mostDisplayName) ) {
				holder.group_displayNameString =mostDisplayName;
			} else {
				mostDisplayName = idxContactNumber != -1 ? cursor.getString(idxContactNumber) : "";
				holder.group_displayNameString =mostDisplayName; 
			}

			StringUtils.setContactNameWithDoubleStyle(context, mostDisplayName, mostDisplayNameSorted, holder.group_displayNameTextView);
			String mostLookupKey = cursor.getString(idxMostLookupKey);
			// bind quickBadge
			Uri uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(idxMostContactId), mostLookupKey);
			holder.group_quickBadge.assignContactUri(uri);
			// load quickbadge image
			Uri mostPhotoUri, mostThumbUri;
			// Each photo column is parsed only when it is non-null. A null URI is passed on to
			// setAvatarImage, which receives the sort name as well.
			mostPhotoUri = cursor.getString(idxMostPhotoUri) != null ? Uri.parse(cursor.getString(idxMostPhotoUri)) : null;
			mostThumbUri = cursor.getString(idxMostThumbUri) != null ? Uri.parse(cursor.getString(idxMostThumbUri)) : null;			
			MostContactedUtils.setAvatarImage(context, mostPhotoUri, mostThumbUri, holder.group_quickBadgeImage, mostDisplayNameSorted);

			// Number details are attached only for contacts present in the map. Contacts without
			// an entry keep just their name and avatar.
			if (mostContactedMapNumbers.get(holder.group_contactId) != null) {
				MostContactedUtils.setContactInfos(context, 
						Long.parseLong(holder.group_contactId),
						view, 
						mostContactedMapNumbers.get(holder.group_contactId).getNumbersMap(), 
						mostDisplayName);
			}
			
		} else {
			setContactContentsFromHolder(context, holder, cursor, isExpanded);	
		}
	}

	@Override
	public int getGroupType(int groupPosition) {
		// Most-contacted groups report type 1 and favorites report type 0. Views inflated with
		// different click wiring are therefore not recycled across the two modes.
		return mIsMostContacted ? 1 : 0;		
	}

	@Override
	public int getGroupTypeCount() {
		// Must cover both values returned by getGroupType.
		return 2;
	}

	/**
	 * Replaces the group cursor and the number map together. The mode and the column indexes are
	 * worked out before super.setGroupCursor, so any rebinding after the swap reads columns that
	 * match the new cursor.
	 */
	public void swapCursor(Cursor cursor, HashMap<String, CallPlusContactInfo> mostContactedMapNumbers) {
		
		this.mostContactedMapNumbers = mostContactedMapNumbers;
		SharedPreferences settings = mActivity.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);		

		if (cursor == null) {
			idxMostDisplayNameSorted = -1;
			idxMostLookupKey = -1;
			idxMostContactId = -1;
			idxMostThumbUri = -1;
			idxMostPhotoUri = -1;
			idxMostDisplayName = -1;
			mIsMostContacted = false;			
		} else {

			// A cursor that has a "search_display_name" column is treated as a favorites cursor,
			// and any other cursor as most-contacted.
			int isMostContacted = cursor.getColumnIndex("search_display_name");
			if (isMostContacted < 0) {

				int mSettingDisplayFormat;
				mSettingDisplayFormat = settings.getInt("SETTINGS_DISPLAY_OPTION_FORMAT_NAME", 0);

				// Setting 0 selects the primary display name column and any other value selects
				// the alternative one. The sort key below follows the same rule.
				if (mSettingDisplayFormat == 0) {
					idxMostDisplayName = cursor.getColumnIndex("display_name");
				} else {
					idxMostDisplayName = cursor.getColumnIndex("display_name_alt");
				}

				int mSettingDisplayStyle;
				mSettingDisplayStyle = settings.getInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 0);

				if (mSettingDisplayStyle == 0) {
					idxMostDisplayNameSorted = cursor.getColumnIndex("sort_key");
				} else {
					idxMostDisplayNameSorted = cursor.getColumnIndex("sort_key_alt");
				}

				idxMostPhotoUri = cursor.getColumnIndex("photo_uri");
				idxMostThumbUri = cursor.getColumnIndex("photo_thumb_uri");
				idxMostContactId = cursor.getColumnIndex(ContactsContract.Contacts._ID);				
				idxMostLookupKey = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

				mIsMostContacted = true;

			} else {
				mIsMostContacted = false;
			}
		}		

		super.setGroupCursor(cursor);
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View convertView=super.newChildView(context, cursor, isLastChild, parent);
		// Child rows in this list hide the left padding view that the base child layout includes.
		convertView.findViewById(R.id.c_contact_child_padding_left).setVisibility(View.GONE);
		return convertView;
	}
	@Override
	protected void getSections(Cursor cursor) {

	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	@Override
	public int getPositionForSection(int section) {
		return 0;
	}
	@Override
	public void configureTopHeader(TextView header, int position, int alpha) {

	}

	@Override
	public String getHeaderSectionForPosition(int position) {

		return "";
	}
}
