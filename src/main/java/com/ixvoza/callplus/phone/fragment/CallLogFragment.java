/*
 * Shows the device call log in a list, loaded off the main thread by a loader that queries the
 * call log provider with a filter chosen in shared preferences. The static queryId holds that
 * filter type and also serves as the loader id: onResume and fetchCalls start the loader with it,
 * and the background query reads it to build the selection. Each result carries the cursor plus a
 * map and a grouping built from it, which onLoadFinished hands to the adapter. A null result means
 * call-log read permission is missing, and the empty view then says which permissions to grant.
 * The options menu and the popup menu share one item handler.
 */
package com.ixvoza.callplus.phone.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.callplus.CallLogItem;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.notifications.NotificationsHelper;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.phone.activity.SettingsActivity;
import com.ixvoza.callplus.phone.activity.TutorialActivity;
import com.ixvoza.callplus.phone.adapter.CallLogAdapter;
import com.ixvoza.callplus.phone.adapter.GroupListAdapter;
import com.ixvoza.callplus.phone.dialog.CallLogFilterDialogFragment;
import com.ixvoza.callplus.phone.dialog.ClearCallLogDialogFragment;
import com.ixvoza.callplus.smapi2.SmapiEvent;
import com.ixvoza.callplus.smapi2.SmapiManager2;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.phone.ContactInfoHelper;
import com.ixvoza.common_library.COMLibImpl;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CallLogFragment extends BasePhoneFragment implements LoaderManager.LoaderCallbacks<CallLogFragment.LoaderData>, CallLogAdapter.CallFetcher, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * A null projection makes the content resolver return every column of the call log table.
	 */
	public static final String[] CALL_LOG_PROJECTION = null;
	public static final String CALL_LOG_ORDERBY = "date DESC";
	private static final boolean PROFILE_LOADER = false;
	private static final String LOGTAG = CallLogFragment.class.getName();
	/**
	 * Filter type from the "settings_call_log_filter_type" preference, read on the main thread and
	 * by CallLogLoader.loadInBackground on a worker thread. The switch there maps 0 or any unknown
	 * value to all calls, 1 to outgoing, 2 to incoming and 3 to missed, using the CallLog.Calls
	 * type constants.
	 */
	private static int queryId = 0;
	public static final Uri CALL_LOG_URI = CallLog.Calls.CONTENT_URI;
	private SharedPreferences mPrefs;
	private ListView mListView;
	private View mEmptyViewPermission;
	private TextView mEmptyViewText;
	private CallLogAdapter mAdapter;
	private LayoutInflater mInflater;
	private BroadcastReceiver mPermissionChangeBroadcastReceiver;

	public CallLogFragment() {
	}

	public static CallLogFragment newInstance(String title) {
		CallLogFragment fragment = new CallLogFragment();
		fragment.setTitle(title);
		return fragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		this.mPrefs = this.getActivity().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		// A permission-change broadcast restarts the loader, not just initialises it, so the query
		// runs again even if a loader with this id already holds a result.
		this.mPermissionChangeBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Logger.d(CallLogFragment.LOGTAG, "LocalBroadcast received: " + intent.getAction());
				CallLogFragment.this.getLoaderManager().restartLoader(CallLogFragment.this.mPrefs.getInt("settings_call_log_filter_type", 0), (Bundle) null, CallLogFragment.this);
			}
		};
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.c_call_log_tab_layout, container, false);
		this.mInflater = inflater;
		// The view can be created again for the same fragment instance, so the previous adapter's
		// background requests are stopped before it is replaced.
		if(this.mAdapter != null) {
			this.mAdapter.stopRequestProcessing();
		}

		// The adapter starts with no cursor; a cursor is supplied only by onLoadFinished through
		// swapCursor.
		this.mAdapter = new CallLogAdapter(this.getActivity(), (Cursor) null, true, this, new ContactInfoHelper(this.getActivity()));
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.mListView = (ListView) view.findViewById(android.R.id.list);
		View emptyView = view.findViewById(android.R.id.empty);
		this.mEmptyViewText = (TextView) emptyView.findViewById(R.id.c_call_log_empty_text);
		this.mEmptyViewPermission = emptyView.findViewById(R.id.c_call_log_empty_permission);
		// The list shows the empty container whenever the adapter has no rows; onLoadFinished
		// switches between its plain text and its permission panel.
		this.mListView.setEmptyView(emptyView);
		this.mListView.setAdapter(this.mAdapter);
		view.findViewById(R.id.c_call_log_emergency_call_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				COMLibImpl.getCPlusCommonApp().getAppAPIInterface().launchEmergencyCallScreen(CallLogFragment.this.getContext());
			}
		});
	}

	public void onPause() {
		super.onPause();
		if(this.mAdapter != null) {
			this.mAdapter.stopRequestProcessing();
		}

		// The preference listener is registered only between onResume and onPause, so filter
		// changes made in other screens are picked up by the re-read in onResume.
		this.mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onDestroy() {
		super.onDestroy();
		if(this.mAdapter != null) {
			this.mAdapter.stopRequestProcessing();
		}

	}

	public void onResume() {
		super.onResume();
		this.mAdapter.resetTooltipWiev();
		// The filter is read before initLoader because the loader id and the query selection both
		// come from queryId. A changed filter means a new id, so initLoader creates a new loader
		// instead of reusing the old result.
		queryId = this.mPrefs.getInt("settings_call_log_filter_type", 0);
		this.mPrefs.registerOnSharedPreferenceChangeListener(this);
		this.getLoaderManager().initLoader(queryId, (Bundle) null, this);
		this.mAdapter.notifyDataSetChanged();
		DBUtils.resetLastSeen(this.getActivity());
		NotificationsHelper.cancelNotification(this.getActivity(), 65550);
		this.setPermissionTexts();
		// Each time the tab resumes, the list is scrolled back to the first (newest) entry.
		this.mListView.setSelection(0);
	}

	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_PHONE_PERMISSION_CHANGED");
		// The receiver is active from onStart to onStop, the same span in which a loader restart
		// can deliver results.
		LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.mPermissionChangeBroadcastReceiver, intentFilter);
	}

	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.mPermissionChangeBroadcastReceiver);
	}

	public Loader<LoaderData> onCreateLoader(int id, Bundle args) {
		// The loader id and args are ignored; the selection comes from the static queryId when the
		// background load runs.
		return new CallLogLoader(this.getActivity());
	}

	public void onLoadFinished(Loader<LoaderData> loader, LoaderData result) {
		Activity activity = this.getActivity();
		// Reset to the plain empty text first, so that only a null result can switch to the
		// permission panel.
		this.mEmptyViewText.setVisibility(View.VISIBLE);
		this.mEmptyViewPermission.setVisibility(View.GONE);
		if(activity == null) {
			// With no activity the adapter is simply emptied, as on a loader reset.
			this.onLoaderReset(loader);
		} else {
			if(result != null) {
				long start = SystemClock.elapsedRealtime();
				boolean viewUnansweredBox = activity.getIntent().getBooleanExtra("extra_unanswered", false);
				String unansweredNumber = activity.getIntent().getStringExtra("extra_unanswered_number");
				// A closed cursor is not swapped in, because the adapter would fail when reading
				// it.
				if(result.cursor != null && !result.cursor.isClosed()) {
					this.mAdapter.swapCursor(result.cursor, viewUnansweredBox, unansweredNumber, result.map, result.groups);
				} else {
					Logger.d(LOGTAG, "Null or closed cursor in result, not swapping: " + result.cursor);
				}

				// The main tutorial starts only when every condition holds: tooltips enabled,
				// first pager page showing, tutorial flag still set, at least one call-log row,
				// and the wizard complete. Clearing the flag before starting it keeps it from
				// showing again.
				if(ICPlusInitImpl.getDeviceCapsUtils().isTutorialsTooltipsEnabled() && ((PhoneActivity) activity).getViewPager().getCurrentItem() == 0 && ICPlusInitImpl.isSettingsTutorialMain() && result != null && result.cursor != null && result.cursor.getCount() > 0 && COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWizardComplete(this.getContext())) {
					ICPlusInitImpl.setSettingsTutorialMain(activity, false);
					Intent t = new Intent(this.getActivity().getApplicationContext(), TutorialActivity.class);
					t.putExtra("TUTORIAL_LAYOUT_ID", TutorialActivity.TUTORIAL_MAIN);
					this.startActivity(t);
				}

				Logger.d(LOGTAG, "Callog swap cursor took " + (SystemClock.elapsedRealtime() - start) + "ms");
			} else {
				// loadInBackground returns null only when call-log read permission is missing. The
				// permission is checked again here because it may have been granted since the load
				// ran.
				if(NewPermissionModelUtils.checkReadCallLogPermission(this.getContext())) {
					this.mEmptyViewText.setVisibility(View.VISIBLE);
					this.mEmptyViewPermission.setVisibility(View.GONE);
				} else {
					this.mEmptyViewText.setVisibility(View.GONE);
					this.mEmptyViewPermission.setVisibility(View.VISIBLE);
					this.setPermissionTexts();
				}

				// The adapter is cleared so no rows from an earlier load stay visible.
				this.mAdapter.swapCursor((Cursor) null, false, "", (HashMap) null, (List) null);
			}

			// The app-open measurement stops after the first delivered result, whether or not it
			// was empty.
			SmapiManager2.getInstance().stopMeasurement(SmapiEvent.SMAPI_EVENT_16_APP_OPEN_CP_ICON);
		}
	}

	private void setPermissionTexts() {
		// If the permission was refused with "don't ask again", a system dialog can no longer
		// appear, so the button only shows a snackbar through PhoneActivity.
		if(!NewPermissionModelUtils.checkReadCallLogPermission(this.getActivity()) && NewPermissionModelUtils.isDontAskMeAgain(new SoftReference(this.getActivity()), "android.permission.READ_CALL_LOG")) {
			((TextView) this.mEmptyViewPermission.findViewById(R.id.c_call_log_empty_permission_text)).setText(R.string.c_disabled_required_permission);
			this.mEmptyViewPermission.findViewById(R.id.c_call_log_empty_permission_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					((PhoneActivity) CallLogFragment.this.getActivity()).showPermissionSnackbar(R.string.c_snackbar_phone_permission);
				}
			});
		} else {
			// Builds a sentence that names Phone and then each missing group (contacts, SMS,
			// storage), with each group name coloured by getSpannedString.
			CharSequence text = TextUtils.concat(new CharSequence[]{this.getString(R.string.c_call_log_permission_text), " ", Utility.getSpannedString(this.getContext(), R.string.c_phone, R.color.c_red_e60000)});
			// READ_PHONE_STATE is always requested; each missing group adds its read and write (or
			// send and receive) pair.
			final ArrayList permissions = new ArrayList();
			permissions.add("android.permission.READ_PHONE_STATE");
			// Counts the missing groups among contacts, SMS and storage. The appends below
			// decrement it so the last name gets " and " and earlier names get ", ". For example,
			// with contacts and storage missing the count is 2: contacts is added with ", " (count
			// becomes 1), then storage with " and ".
			int permissionsCount = 0;
			boolean contacts = false;
			boolean sms = false;
			boolean storage = false;
			if(NewPermissionModelUtils.checkReadContactsPermission(this.getContext())) {
				contacts = true;
			} else {
				permissions.add("android.permission.READ_CONTACTS");
				permissions.add("android.permission.WRITE_CONTACTS");
				++permissionsCount;
			}

			if(NewPermissionModelUtils.checkSendSMSPermission(this.getContext())) {
				sms = true;
			} else {
				permissions.add("android.permission.SEND_SMS");
				permissions.add("android.permission.RECEIVE_SMS");
				++permissionsCount;
			}

			if(NewPermissionModelUtils.checkReadStoragePermission(this.getContext())) {
				storage = true;
			} else {
				permissions.add("android.permission.READ_EXTERNAL_STORAGE");
				permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
				++permissionsCount;
			}

			if(!contacts) {
				text = TextUtils.concat(new CharSequence[]{text, permissionsCount == 1?" " + this.getString(R.string.c_and) + " ":", ", Utility.getSpannedString(this.getContext(), R.string.c_permission_contacts, R.color.c_red_e60000)});
				--permissionsCount;
			}

			if(!sms) {
				text = TextUtils.concat(new CharSequence[]{text, permissionsCount == 1?" " + this.getString(R.string.c_and) + " ":", ", Utility.getSpannedString(this.getContext(), R.string.c_sms, R.color.c_red_e60000)});
				--permissionsCount;
			}

			if(!storage) {
				text = TextUtils.concat(new CharSequence[]{text, permissionsCount == 1?" " + this.getString(R.string.c_and) + " ":", ", Utility.getSpannedString(this.getContext(), R.string.c_storage, R.color.c_red_e60000)});
				int remainingCount = permissionsCount - 1;
			}

			((TextView) this.mEmptyViewPermission.findViewById(R.id.c_call_log_empty_permission_text)).setText(text);
			this.mEmptyViewPermission.findViewById(R.id.c_call_log_empty_permission_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The list is captured when the text is built, so the request reflects
					// permissions as they were at the last setPermissionTexts call.
					if(!permissions.isEmpty()) {
						String[] params = (String[]) permissions.toArray(new String[permissions.size()]);
						// Request code 77 identifies this request in the activity's permission
						// result.
						NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(CallLogFragment.this.getActivity()), params, 77, "full-screen-call-log");
					}

				}
			});
		}
	}

	public void onLoaderReset(Loader<LoaderData> cursorLoader) {
		// Called when the loader's data is about to be closed, so the adapter must drop its
		// reference to the cursor first.
		this.mAdapter.swapCursor((Cursor) null, false, (String) null, (HashMap) null, (List) null);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.getActivity().getMenuInflater().inflate(R.menu.c_call_log_menu, menu);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		// Delete and filter depend on phone-state permission, and "add contact" on contacts
		// permission. onMenuBtnClick applies the same rules to its popup.
		boolean readPhoneStatePermission = NewPermissionModelUtils.checkReadPhoneStatePermission(this.getActivity());
		menu.findItem(R.id.menu_contacts_add_new).setVisible(NewPermissionModelUtils.checkReadContactsPermission(this.getActivity()));
		menu.findItem(R.id.menu_call_log_delete).setVisible(readPhoneStatePermission);
		menu.findItem(R.id.menu_call_log_filtering).setVisible(readPhoneStatePermission);
		super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return this.manageMenuBtnClick(item);
	}

	public void moveToTop() {
		if(this.mListView != null) {
			this.mListView.setSelection(0);
		}

	}

	public void onMenuBtnClick(View anchorView) {
		// Any failure while building or showing the popup is logged and the popup is not shown.
		try {
			boolean readPhoneStatePermission = NewPermissionModelUtils.checkReadPhoneStatePermission(this.getActivity());
			PopupMenu popup = new PopupMenu(this.getActivity(), anchorView);
			popup.inflate(R.menu.c_call_log_menu);
			popup.getMenu().findItem(R.id.menu_contacts_add_new).setVisible(NewPermissionModelUtils.checkReadContactsPermission(this.getActivity()));
			popup.getMenu().findItem(R.id.menu_call_log_delete).setVisible(readPhoneStatePermission);
			popup.getMenu().findItem(R.id.menu_call_log_filtering).setVisible(readPhoneStatePermission);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem menuItem) {
					return CallLogFragment.this.manageMenuBtnClick(menuItem);
				}
			});
			popup.show();
		} catch (Throwable e) {
			Logger.d(LOGTAG, e.getMessage());
		}

	}

	/**
	 * Returns false for items it does not handle, so the framework can pass them to other
	 * handlers.
	 */
	private boolean manageMenuBtnClick(MenuItem menuItem) {
		boolean consumed = true;
		if(menuItem.getItemId() == R.id.menu_contacts_add_new) {
			Intent intent = new Intent("android.intent.action.INSERT");
			intent.setType("vnd.android.cursor.dir/contact");
			this.startActivity(intent);
		} else if(menuItem.getItemId() == R.id.menu_call_log_delete) {
			final ClearCallLogDialogFragment deleteDialog = ClearCallLogDialogFragment.newInstance(this.getString(R.string.c_clear_all_log), this.getString(R.string.c_clear_call_log), this.getString(R.string.c_ok_button), this.getString(R.string.c_cancel));
			deleteDialog.setPositiveOnclickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(DBUtils.clearCallLogs(CallLogFragment.this.getActivity())) {
						// The toast appears only when clearCallLogs reports success; the dialog is
						// dismissed either way. A duration of 0 is Toast.LENGTH_SHORT.
						Toast.makeText(CallLogFragment.this.getActivity(), CallLogFragment.this.getActivity().getString(R.string.c_call_log_has_been_deleted), 0).show();
					}

					deleteDialog.dismiss();
				}
			});
			deleteDialog.setNegativetiveOnclickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteDialog.dismiss();
				}
			});
			// Without call-log read permission the dialog is built but never shown.
			if(NewPermissionModelUtils.checkReadCallLogPermission(this.getActivity())) {
				deleteDialog.show(this.getActivity().getSupportFragmentManager(), "");
			}
		} else if(menuItem.getItemId() == R.id.menu_general_settings) {
			Intent settingsIntent = new Intent(this.getActivity(), SettingsActivity.class);
			this.startActivity(settingsIntent);
		} else if(menuItem.getItemId() == R.id.menu_call_log_filtering) {
			CallLogFilterDialogFragment filteringDialog = CallLogFilterDialogFragment.newInstance(this.getString(R.string.c_call_log_menu_filter_calls));
			// The filter dialog is expected to write the new filter preference, which
			// onSharedPreferenceChanged copies into queryId.
			filteringDialog.show(this.getFragmentManager(), "");
		} else {
			consumed = false;
		}

		return consumed;
	}

	/**
	 * Adapter callback. initLoader reuses an existing loader with the same id and redelivers its
	 * cached data, or creates and starts one.
	 */
	public void fetchCalls() {
		this.getLoaderManager().initLoader(queryId, (Bundle) null, this);
	}

	/**
	 * Only queryId is updated here; the list reloads with the new filter at the next initLoader or
	 * restartLoader call.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if("settings_call_log_filter_type".equals(key)) {
			queryId = this.mPrefs.getInt("settings_call_log_filter_type", 0);
		}

	}

	public CallLogAdapter getCallLogAdapter() {
		return this.mAdapter;
	}

	/**
	 * Keeps the last result in mData and closes a cursor once it is replaced, cancelled or reset,
	 * unregistering mObserver from it first.
	 */
	private static class CallLogLoader extends AsyncTaskLoader<LoaderData> {
		private LoaderData mData;
		/**
		 * When the observed cursor reports a change, this observer tells the loader: it reloads at
		 * once if started, or flags the change for onStartLoading.
		 */
		ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

		public CallLogLoader(Context context) {
			super(context);
		}

		public LoaderData loadInBackground() {
			Logger.d(LOGTAG, "Starting loadInBackground");
			Object result = null;
			if(NewPermissionModelUtils.checkReadCallLogPermission(this.getContext())) {
				long start = SystemClock.elapsedRealtime();
				String selection = null;
				switch(CallLogFragment.queryId) {
				case 1:
					selection = "type = 2";
					break;
				case 2:
					selection = "type = 1";
					break;
				case 3:
					selection = "type = 3";
				}

				// Rows are sorted newest first by date; selection stays null for filter 0, so all
				// call types are returned.
				Cursor cursor = this.getContext().getContentResolver().query(CallLogFragment.CALL_LOG_URI, CallLogFragment.CALL_LOG_PROJECTION, selection, (String[]) null, CallLogFragment.CALL_LOG_ORDERBY);
				long queryTime = SystemClock.elapsedRealtime();
				int count = 0;
				if(cursor != null) {
					count = cursor.getCount();
					// The observer and the notification URI make changes to the call log provider
					// trigger a reload through mObserver.
					cursor.registerContentObserver(this.mObserver);
					cursor.setNotificationUri(this.getContext().getContentResolver(), CALL_LOG_URI);
				}

				HashMap map = DBUtils.createHashMapFromCallPlusDB(this.getContext().getContentResolver(), true);
				long mapTime = SystemClock.elapsedRealtime();
				// The map from the app's own database and the groups built from the cursor are
				// computed here, off the main thread, and delivered with the cursor.
				LinkedList groups = CallLogAdapter.createGroups(this.getContext(), cursor, map, true);
				long groupsTime = SystemClock.elapsedRealtime();
				Logger.d(CallLogFragment.LOGTAG, "CallLog loader took " + (groupsTime - start) + "ms (" + count + " result(s), " + (groups == null?0:groups.size()) + " group(s), " + "query = " + (queryTime - start) + "ms, " + "map = " + (mapTime - queryTime) + "ms, " + "groups = " + (groupsTime - mapTime) + "ms");
				result = new LoaderData(cursor, map, groups);
			}

			return (LoaderData) result;
		}

		public void deliverResult(LoaderData data) {
			// A result that arrives after reset has no receiver, so it is closed at once.
			if(this.isReset()) {
				if(data != null) {
					this.closeData(data);
				}

			} else {
				LoaderData oldData = this.mData;
				this.mData = data;
				if(this.isStarted()) {
					super.deliverResult(data);
				}

				// The old data is closed only after the new data is delivered, so the adapter has
				// already moved to the new cursor. It is skipped when the same object is delivered
				// again.
				if(oldData != null && oldData != data) {
					this.closeData(oldData);
				}

			}
		}

		protected void onStartLoading() {
			if(this.mData != null) {
				// Cached data is delivered at once so the list fills without waiting for a new
				// query.
				this.deliverResult(this.mData);
			}

			// A reload runs when content changed while stopped or nothing is cached yet.
			if(this.takeContentChanged() || this.mData == null) {
				this.forceLoad();
			}

		}

		protected void onStopLoading() {
			this.cancelLoad();
		}

		/**
		 * A load cancelled after its query ran still holds an open cursor, which is closed here.
		 */
		public void onCanceled(LoaderData data) {
			if(data != null) {
				this.closeData(data);
			}

		}

		protected void onReset() {
			super.onReset();
			// onStopLoading cancels any load still running before the cached data is closed and
			// dropped.
			this.onStopLoading();
			if(this.mData != null) {
				this.closeData(this.mData);
			}

			this.mData = null;
		}

		protected void closeData(LoaderData data) {
			// The cursor is null when the provider query returned null, so only the unregister
			// step is guarded here.
			if(data.cursor != null) {
				data.cursor.unregisterContentObserver(this.mObserver);
			}

			DBUtils.closeCursor(data.cursor);
		}
	}

	/**
	 * Holds one load result. The fields have package access so onLoadFinished can read them; a
	 * null map or group list is passed to the adapter as is.
	 */
	public static class LoaderData {
		Cursor cursor;
		HashMap<String, CallLogItem> map;
		List<GroupListAdapter.Group> groups;

		public LoaderData(Cursor cursor, HashMap<String, CallLogItem> map, List<GroupListAdapter.Group> groups) {
			this.cursor = cursor;
			this.map = map;
			this.groups = groups;
		}
	}
}
