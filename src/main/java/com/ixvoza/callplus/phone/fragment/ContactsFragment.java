/*
 * Shows the device's contacts in one of two lists: an expandable grouped list, or a flat search
 * list that is shown while the action bar search field holds text. A single loader with id GROUP
 * runs both queries and returns a ContactsMultiCursors. onLoadFinished sends the expandable cursor
 * or the search cursor to its adapter, depending on showSearchList. Each text change sets that
 * flag and posts a PERFORM_SEARCH message that restarts the loader after a 100 ms debounce. Local
 * broadcasts for permission changes and pager page changes reload the list and reset the search
 * bar. The receivers are registered in onStart and unregistered in onStop, and the adapters are
 * picked by whether the host is the speed-dial picker or the phone activity.
 */
package com.ixvoza.callplus.phone.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.CallplusActionBar;
import com.ixvoza.callplus.component.ExpandableSectionListView;
import com.ixvoza.callplus.component.SectionListView;
import com.ixvoza.callplus.phone.activity.BaseFragmentActivity;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.phone.activity.SettingsActivity;
import com.ixvoza.callplus.phone.activity.SpeedDialPickerActivity;
import com.ixvoza.callplus.phone.adapter.ContactsAdapter;
import com.ixvoza.callplus.phone.adapter.ExpandableContactsAdapter;
import com.ixvoza.callplus.phone.adapter.SpeedDialPickerAdapter;
import com.ixvoza.callplus.phone.adapter.SpeedDialPickerSearchAdapter;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.loaders.ContactsChildrenLoader;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the loader callbacks for both the GROUP loader and the per-contact children loaders, and
 * is passed to both adapters as their ExpandContactInterface so they can toggle groups in the
 * expandable list.
 */
public class ContactsFragment extends BasePhoneFragment implements LoaderManager.LoaderCallbacks<Object>, ExpandableContactsAdapter.ExpandContactInterface {
	public static final String LOGTAG = ContactsFragment.class.getName();
	/**
	 * Loader id of the main two-cursor query; onCreateLoader treats any other id as a children
	 * loader, and onLoadFinished passes that id to setChildrenCursor.
	 */
	private static final int GROUP = -1;
	private ExpandableContactsAdapter mExpandableContactsAdapter;
	private SectionListView mSearchListView;
	private ExpandableSectionListView mExpandableListView;
	private ContactsAdapter mSearchContactAdapter;
	private View mSearchBar;
	private View mSearchBtn;
	private EditText mSearchViewEdittext;
	private View mSearchViewFakeEdittext;
	private View mSearchMicBtn;
	private View mSearchDeleteBtn;
	private InputMethodManager mInputMethodManager;
	/**
	 * Bundle key under which performSearch hands the filter string to onCreateLoader.
	 */
	private static final String SEARCH_STRING = "search_string";
	private static final int PERFORM_SEARCH = 1;
	/**
	 * Debounce in milliseconds; each keystroke removes the pending message, so typing "abc"
	 * quickly restarts the loader once, 100 ms after the "c".
	 */
	private static final long PERFORM_SEARCH_DELAY = 100;
	/**
	 * Request code matched in onActivityResult to pick out the speech recognizer's reply.
	 */
	private static final int REQ_CODE_RECOGNIZE_SPEECH = 100;
	/**
	 * Decides where a finished GROUP load goes: true routes the search cursor to the search list,
	 * false routes the expandable cursor to the grouped list; only the text watcher sets it to
	 * true.
	 */
	private boolean showSearchList = false;
	private BroadcastReceiver mPermissionChangeBroadcastReceiver;
	private BroadcastReceiver mPhoneActivityComunicationBroadcastReceiver;
	private View mEmptyViewPermission;
	private TextView mEmptyViewText;
	private Handler handler;
	private SharedPreferences mPrefs;

	/**
	 * Creates the fragment with only a title set; all views and adapters are built later in
	 * onCreateView and onActivityCreated.
	 */
	public static ContactsFragment newInstance(String title) {
		ContactsFragment f = new ContactsFragment();
		f.setTitle(title);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(LOGTAG, "onCreate");
		// Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never called for
		// this fragment.
		setHasOptionsMenu(true);

		showSearchList = false;

		// On a contacts permission change it redraws the empty or permission view on the UI
		// thread, then restarts the GROUP loader with null args, so the lists are queried again
		// with an empty search string.
		mPermissionChangeBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.d(LOGTAG, "LocalBroadcast received: " + intent.getAction());
				CallbackManager.runOnUi(new Runnable() {
					@Override
					public void run() {
						refreshPermissionViews();
					}
				});
				getLoaderManager().restartLoader(GROUP, null, ContactsFragment.this);
			}
		};
		// Page 1 shows the search button and clears any typed text; every other page, including
		// the missing-extra default of -1, clears and hides the search bar and hides its button.
		mPhoneActivityComunicationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction() == "action_page_changed") {
					int currentPage = intent.getIntExtra("extra_current_page", -1);
					if (currentPage == 1) {
						if (mSearchBtn != null) {
							mSearchBtn.setVisibility(View.VISIBLE);
						}
						deleteText();
					} else {
						resetSearchBar(true);
					}
				} else if (intent.getAction() == "action_close_search_bar") {
					closeSearchBar();
				} else if (intent.getAction() == "action_reset_search_bar") {
					resetSearchBar(false);
				}
			}
		};
		// The callback is a field initialised at declaration, so it already exists here;
		// PERFORM_SEARCH messages run on the thread that creates this Handler.
		handler = new Handler(handlerCallBack);

	}

	/**
	 * Always hides the "no contacts" text and shows the permission panel only when READ_CONTACTS
	 * is missing; it runs on every resume and on every permission broadcast.
	 */
	private void refreshPermissionViews() {
		mEmptyViewText.setVisibility(View.GONE);
		if (NewPermissionModelUtils.checkReadContactsPermission(getContext())) {
			mEmptyViewPermission.setVisibility(View.GONE);
		} else {
			mEmptyViewPermission.setVisibility(View.VISIBLE);
			setPermissionTexts();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d(LOGTAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.c_contacts_tab_layout, container, false);
		mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mExpandableListView = (ExpandableSectionListView) rootView.findViewById(android.R.id.list);

		// Starts the GROUP loader with null args, so the first query uses an empty search string;
		// if a loader with this id already exists, initLoader reuses it instead of querying again.
		getLoaderManager().initLoader(GROUP, null, this);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		Logger.d(LOGTAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Must run before the listeners below and before any broadcast that calls hideSoftInput or
		// deleteText, because those use the action bar views it stores.
		initializeCallplusActionBar();

		// Set up the expandable list adapter.
		if (getActivity() instanceof SpeedDialPickerActivity) {
			// Speed dial picker activity
			mExpandableContactsAdapter = new SpeedDialPickerAdapter(getActivity(), null, this, this, "TRIGGER_DIALER");
		} else {
			// Phone activity
			mExpandableContactsAdapter = new ExpandableContactsAdapter(getActivity(), null, this, this, "TRIGGER_CONTACTS");
		}

		// Both lists get their own alphabet header view inflated from the same layout.
		mExpandableListView.setTopHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.c_contacts_alphabets_top_header, mExpandableListView, false));
		mExpandableListView.setAdapter(mExpandableContactsAdapter);
		mExpandableListView.setOnScrollListener(mExpandableContactsAdapter);
		// Any touch on the list closes the keyboard; returning false still lets the list scroll
		// and handle taps.
		mExpandableListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideSoftInput();
				return false;
			}
		});
		// One empty view holds both the "no contacts" text and the permission panel;
		// manageEmptyView and refreshPermissionViews choose which of the two is visible.
		View emptyView = getView().findViewById(android.R.id.empty);
		mEmptyViewText = (TextView) emptyView.findViewById(R.id.c_contacts_empty_view_text);
		mEmptyViewPermission = emptyView.findViewById(R.id.c_contacts_empty_permission);
		mExpandableListView.setEmptyView(emptyView);

		// Set up the search list view.
		if (getActivity() instanceof SpeedDialPickerActivity) {
			// Speed dial picker activity
			mSearchContactAdapter = new SpeedDialPickerSearchAdapter(getActivity(), null);
		} else {
			// Phone activity
			mSearchContactAdapter = new ContactsAdapter(getActivity(), null);
		}

		mSearchListView = (SectionListView) getView().findViewById(R.id.c_search_list);
		mSearchListView.setTopHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.c_contacts_alphabets_top_header, mSearchListView, false));
		mSearchListView.setAdapter(mSearchContactAdapter);
		mSearchListView.setOnScrollListener(mSearchContactAdapter);
		mSearchListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideSoftInput();
				return false;
			}
		});
	}

	/**
	 * Takes the search views from the host's action bar, so the host must be a
	 * BaseFragmentActivity, and wires the open, close, mic, delete and text-change behaviour.
	 */
	private void initializeCallplusActionBar() {
		CallplusActionBar callplusActionBar = ((BaseFragmentActivity) getActivity()).getCallplusActionBar();

		mSearchBar = callplusActionBar.getSearchBar();

		mSearchBtn = callplusActionBar.getSearchBtn();
		// Set the search button listener.
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening search turns on layout animations, shows the bar and keyboard, and in
				// PhoneActivity hides the tabs and locks paging until closeSearchBar undoes it.
				enableLayoutAnimations(true);
				mSearchBar.setVisibility(View.VISIBLE);
				showSoftInput();
				if (getActivity() instanceof PhoneActivity) {
					((PhoneActivity) getActivity()).setSlidingTabVisibility(false);
					((PhoneActivity) getActivity()).setPagingEnabled(false);
				}
			}
		});
		// Set close search button on click action.
		callplusActionBar.setUpNavigationForSearch(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeSearchBar();
			}
		});

		mSearchMicBtn = callplusActionBar.getMicBtn();
		mSearchMicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				promptSpeechInput();
			}
		});
		mSearchDeleteBtn = callplusActionBar.getSearchDeleteBtn();
		mSearchDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteText();
			}
		});
		mSearchViewEdittext = callplusActionBar.getSearchEdittext();
		mSearchViewFakeEdittext = callplusActionBar.getSearchFakeEdittext();

		// Runs for every edit, including setText("") from deleteText and setText from speech
		// results, so all text sources go through the same toggling and debounced search.
		mSearchViewEdittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Empty text returns to grouped-list mode; the dialer button comes back only in
				// PhoneActivity and only with call permission, and the filter string stored in the
				// adapter is left unchanged.
				if (TextUtils.isEmpty(charSequence)) {
					showSearchList = false;
					mSearchDeleteBtn.setVisibility(View.GONE);
					mSearchMicBtn.setVisibility(View.VISIBLE);
					if (getActivity() instanceof PhoneActivity && NewPermissionModelUtils.checkPhoneCallPermission(getActivity())) {
						((PhoneActivity) getActivity()).setDialerBtnVisibility(View.VISIBLE);
					}
					mSearchViewFakeEdittext.setVisibility(View.VISIBLE);
				} else {
					// Non-empty text switches to search mode; the accent-stripped string is stored
					// in the search adapter, and performSearch later reads it back from there
					// instead of from the field.
					showSearchList = true;
					mSearchDeleteBtn.setVisibility(View.VISIBLE);
					mSearchMicBtn.setVisibility(View.GONE);
					String searchString = null;
					if (!TextUtils.isEmpty(charSequence)) {
						searchString = Utility.removeAccentsAndDiacritics(charSequence);
					}
					mSearchContactAdapter.setSearchFilterString(searchString);
					mSearchViewFakeEdittext.setVisibility(View.GONE);
				}

				// Skips the no-op case of clearing an already empty field; clearing "ab" gives
				// length 0 and before 2, so a search still runs and switches back to the grouped
				// list.
				if (charSequence.length() != 0 || before != 0) {  // Do not start new queries using old char sequences.
					handler.removeMessages(PERFORM_SEARCH);
					handler.sendEmptyMessageDelayed(PERFORM_SEARCH, PERFORM_SEARCH_DELAY);
				}
			}	

			@Override
			public void afterTextChanged(Editable editable) {
				// Keeps focus in the field after each edit so typing can continue.
				mSearchViewEdittext.requestFocus();
			}
		});
	}

	/**
	 * Only PhoneActivity has layout animations to switch; for other hosts this does nothing.
	 */
	private void enableLayoutAnimations(boolean enable) {
		if(getActivity() instanceof PhoneActivity){
			((PhoneActivity) getActivity()).enableLayoutAnimations(enable);
		}
	}

	/**
	 * Restores tabs and paging and hides the keyboard; only in the speed-dial picker does it also
	 * clear the text and hide the bar, and other hosts keep both as they are.
	 */
	private void closeSearchBar() {
		if (getActivity() instanceof PhoneActivity) {
			((PhoneActivity) getActivity()).setSlidingTabVisibility(true);
			((PhoneActivity) getActivity()).setPagingEnabled(true);
		}
		enableLayoutAnimations(false);
		hideSoftInput();

		if (getActivity() instanceof SpeedDialPickerActivity) {
			resetSearchBar(false);
		}
	}

	/**
	 * Clearing the text goes through the text watcher, which resets showSearchList and, if text
	 * was present, schedules a reload back to the grouped list.
	 */
	private void resetSearchBar(boolean hideSearchBtn) {
		deleteText();
		mSearchBar.setVisibility(View.GONE);
		if (hideSearchBtn) {
			mSearchBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the search field's window token, so mSearchViewEdittext must already be set.
	 */
	private void hideSoftInput() {
		mInputMethodManager.hideSoftInputFromWindow(mSearchViewEdittext.getWindowToken(), 0);
	}

	private void showSoftInput() {
		mSearchViewEdittext.requestFocus();
		mInputMethodManager.showSoftInput(mSearchViewEdittext, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Does nothing until initializeCallplusActionBar has stored the field.
	 */
	private void deleteText() {
		if (mSearchViewEdittext != null) {
			mSearchViewEdittext.setText("");
		}
	}

	/**
	 * restartLoader drops the current GROUP loader and builds a new ContactsMultiCursorLoader with
	 * the stored filter; only the search cursor depends on that string.
	 */
	private void performSearch() {
		Logger.d(LOGTAG, "Performing search.");
		Bundle args = new Bundle();
		args.putString(SEARCH_STRING, mSearchContactAdapter.getSearchFilterString());
		getLoaderManager().restartLoader(GROUP, args, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Permission may have been granted or revoked in system settings while paused.
		refreshPermissionViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing focus here keeps the search field from holding focus while the fragment is
		// paused.
		mSearchViewEdittext.clearFocus();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Both receivers are registered here and removed in onStop, so broadcasts only reach the
		// fragment while it is started.
		IntentFilter localBroadcastIntentFilter = new IntentFilter();
		localBroadcastIntentFilter.addAction("ACTION_READ_CONTACTS_PERMISSION_CHANGED");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPermissionChangeBroadcastReceiver, localBroadcastIntentFilter);

		IntentFilter localBroadcastActivityCallbackIntentFilter = new IntentFilter();
		localBroadcastActivityCallbackIntentFilter.addAction("action_page_changed");
		localBroadcastActivityCallbackIntentFilter.addAction("action_close_search_bar");
		localBroadcastActivityCallbackIntentFilter.addAction("action_reset_search_bar");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPhoneActivityComunicationBroadcastReceiver, localBroadcastActivityCallbackIntentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPermissionChangeBroadcastReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPhoneActivityComunicationBroadcastReceiver);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<Object> loader;
		if (id == GROUP) {
			// The query for the groups.
			Logger.d(LOGTAG, "--> onCreateLoader Search string: " + (args != null ? args.getString(SEARCH_STRING) : ""));
			loader = new ContactsMultiCursorLoader(getActivity(), (args != null ? args.getString(SEARCH_STRING) : ""));
		} else {
			// The query for the children.
			loader = new ContactsChildrenLoader(getActivity(), (args == null ? "" : args.getString("search_contact_id")), (args == null ? "" : args.getString("_id")));
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		Logger.d(LOGTAG, "--> onLoadFinished showSearchList: " + showSearchList);
		if (data != null) {
			if (showSearchList) {
				if (data instanceof ContactsMultiCursors) {
					mSearchContactAdapter.swapCursor(((ContactsMultiCursors) data).searchCursor);
					if (mSearchListView.getVisibility() == View.GONE) {
						mSearchListView.setVisibility(View.VISIBLE);
					}
					if (mExpandableListView.getVisibility() == View.VISIBLE) {
						mExpandableListView.setVisibility(View.GONE);
						mEmptyViewText.setTextColor(getResources().getColor(R.color.c_transparent));	
						mEmptyViewPermission.setVisibility(View.GONE);
					}
					mSearchViewEdittext.requestFocus();
				}
			} else if (data instanceof ContactsMultiCursors) {
				Cursor cursor = ((ContactsMultiCursors) data).expandableCursor;
				if (cursor != null && cursor.getCount() != 0) {
					mExpandableContactsAdapter.setGroupCursor(cursor);
					if (mSearchListView.getVisibility() == View.VISIBLE) {
						mSearchListView.setVisibility(View.GONE);
					}
					if (mExpandableListView.getVisibility() == View.GONE) {
						mExpandableListView.setVisibility(View.VISIBLE);
						mEmptyViewText.setTextColor(getResources().getColor(R.color.c_grey_666));
					}
				} else {
					manageEmptyView();
				}
			} else {
				Cursor cursor = data == null ? null : (Cursor) ((Pair) data).second;
				mExpandableContactsAdapter.setChildrenCursor(loader.getId(), cursor);
			}
		} else {
			manageEmptyView();
		}
	}

	/**
	 * With READ_CONTACTS granted, an empty result shows the "no contacts" text; without it, the
	 * permission panel is shown instead and its text and button are set up.
	 */
	private void manageEmptyView() {
		if (NewPermissionModelUtils.checkReadContactsPermission(getContext())) {
			mEmptyViewText.setVisibility(View.VISIBLE);
			mEmptyViewPermission.setVisibility(View.GONE);
		} else {
			mEmptyViewText.setVisibility(View.GONE);
			mEmptyViewPermission.setVisibility(View.VISIBLE);
			setPermissionTexts();
		}
	}

	/**
	 * Two cases: permission denied with "don't ask again" set shows the disabled text, and the
	 * button asks PhoneActivity for a snackbar; otherwise the text marks the contacts permission
	 * in red, and the button requests both read and write contacts. Each call replaces the button
	 * listener.
	 */
	private void setPermissionTexts() {
		if (!NewPermissionModelUtils.checkReadContactsPermission(getActivity())
				&& NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(getActivity()),
				Manifest.permission.READ_CONTACTS)) {
			TextView textHolderText = (TextView) mEmptyViewPermission.findViewById(R.id.c_contacts_empty_permission_text);
			textHolderText.setText(R.string.c_disabled_required_permission);
			mEmptyViewPermission.findViewById(R.id.c_contacts_empty_permission_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof PhoneActivity) {
						((PhoneActivity) getActivity()).showPermissionSnackbar(R.string.c_snackbar_contacts_permission);
					}
				}
			});
		} else {
			CharSequence text = TextUtils.concat(
					getString(R.string.c_contacts_permission_text1), " ",
					Utility.getSpannedString(getContext(), R.string.c_permission_contacts, R.color.c_red_e74c3c), " ",
					getString(R.string.c_contacts_permission_text2));
			TextView textHolderText = (TextView) mEmptyViewPermission.findViewById(R.id.c_contacts_empty_permission_text);
			textHolderText.setText(text);
			mEmptyViewPermission.findViewById(R.id.c_contacts_empty_permission_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(getActivity()),
							new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
							77, "full-screen-contacts");
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		if (showSearchList) {
			mSearchContactAdapter.swapCursor(null);
		} else {
			// Expandable loader
			if (loader instanceof ContactsMultiCursorLoader) {
				mExpandableContactsAdapter.setGroupCursor(null);
			} else {
				// Children loader
				try {
					mExpandableContactsAdapter.setChildrenCursor(loader.getId(), null);
				} catch (NullPointerException e) {
					Logger.w("TAG", "Adapter expired, try again on the next query: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflated with the activity's inflater; the same menu resource also backs the popup in
		// onMenuBtnClick.
		getActivity().getMenuInflater().inflate(R.menu.c_contacts_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return manageMenuBtnClick(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// "Add contact" is offered only while READ_CONTACTS is granted; the popup menu below
		// applies the same rule.
		menu.findItem(R.id.menu_contacts_add_new).setVisible(NewPermissionModelUtils.checkReadContactsPermission(getActivity()));
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Popup form of the options menu, with the same visibility rule and item handling; any
	 * Throwable while building or showing it is logged and the popup is skipped.
	 */
	@Override
	public void onMenuBtnClick(View view) {
		try {
			PopupMenu popup = new PopupMenu(getActivity(), view);
			popup.inflate(R.menu.c_contacts_menu);
			popup.getMenu().findItem(R.id.menu_contacts_add_new).setVisible(NewPermissionModelUtils.checkReadContactsPermission(getActivity()));
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					return manageMenuBtnClick(menuItem);
				}
			});
			popup.show();
		} catch (Throwable t) {
			Logger.d(LOGTAG, t.getMessage());
		}
	}

	/**
	 * Shared by the options menu and the popup: "add new" opens the system insert-contact screen,
	 * settings opens SettingsActivity, and every other item returns false so it is not consumed.
	 */
	private boolean manageMenuBtnClick(MenuItem menuItem) {
		boolean consumed = false;
		if (menuItem.getItemId() == R.id.menu_contacts_add_new) {
			Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
			i.setType(ContactsContract.Contacts.CONTENT_TYPE);
			startActivity(i);
			consumed = true;
		} else if (menuItem.getItemId() == R.id.menu_general_settings) {
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void moveToTop() {
		// Scrolls the grouped list to its first row and does nothing before the view exists.
		if (mExpandableListView != null) {
			mExpandableListView.setSelection(0);
		}

	}

	@Override
	public void expandContact(int position) {
		// Toggles the group at the adapter position, so each call flips it between expanded and
		// collapsed.
		if (mExpandableListView.isGroupExpanded(position)) {
			mExpandableListView.collapseGroup(position);
		} else {
			mExpandableListView.expandGroup(position);
		}
	}

	@Override
	public boolean isContactExpanded(int position) {
		// Lets the adapters ask the list whether a group is open.
		return mExpandableListView.isGroupExpanded(position);
	}

	/**
	 * Showing google speech input dialog
	 * */
	private void promptSpeechInput() {
		// Asks for free-form recognition in the device's default locale; if no activity can handle
		// the intent, the failure is logged and nothing else happens.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

		try {
			startActivityForResult(intent, REQ_CODE_RECOGNIZE_SPEECH);
		} catch (ActivityNotFoundException a) {
			Logger.d(LOGTAG, "Speech recognition not supported", a);
		}
	}

	/**
	 * Receiving speech input
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent requestData) {
		super.onActivityResult(requestCode, resultCode, requestData);

		// Only the speech request code is handled; a cancelled or empty reply leaves the field
		// unchanged.
		switch (requestCode) {
			case REQ_CODE_RECOGNIZE_SPEECH:
				if (resultCode == Activity.RESULT_OK && requestData != null) {
					ArrayList<String> result = requestData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// The first entry is placed in the field, which fires the text watcher and its
					// debounced search; the cursor then moves to the end of the text.
					mSearchViewEdittext.setText(result.get(0));
					mSearchViewEdittext.setSelection(mSearchViewEdittext.getText().length());
				}

				break;
		}
	}

	/**
	 * PERFORM_SEARCH runs performSearch and is marked handled; any other message returns false, so
	 * the Handler's own handleMessage still runs.
	 */
	private final Handler.Callback handlerCallBack = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean processed;

			switch (msg.what) {
				case PERFORM_SEARCH:
					performSearch();
					processed = true;
					break;
				default:
					processed = false;
					break;
			}
			// if the message has been processed goes no further.
			return processed;
		}
	};

	/**
	 * Runs the expandable query and the filtered search query in the background and owns both
	 * cursors. It closes them when the result is replaced, cancelled or reset. A
	 * ForceLoadContentObserver on both cursors triggers a new load when the data behind either one
	 * changes.
	 */
	private static class ContactsMultiCursorLoader extends AsyncTaskLoader<Object> {
		private ContactsMultiCursors mData;
		String mSearchFilterString;
		final Loader<Object>.ForceLoadContentObserver mObserver;

		public ContactsMultiCursorLoader(Context context, String searchFilterString) {
			super(context);
			mSearchFilterString = searchFilterString;
			mObserver = new ForceLoadContentObserver();
		}

		@Override
		public ContactsMultiCursors loadInBackground() {
			// A fresh holder is built for each load, so a delivered result is never changed after
			// delivery.
			ContactsMultiCursors multiCursors = new ContactsMultiCursors();

			// expandable list
			Uri expandableListUri = CallPlusProvider.SEARCH_CONTACT_URI_EXPANDABLE_ONLY;
			// The expandable query ignores the search string; calling getCount and moveToFirst
			// here fills the cursor window off the UI thread.
			multiCursors.expandableCursor = getContext().getContentResolver().query(expandableListUri, null, null, null, null);
			if (multiCursors.expandableCursor != null) {
				// Ensure the cursor window is filled.
				multiCursors.expandableCursor.getCount();
				multiCursors.expandableCursor.registerContentObserver(mObserver);
				multiCursors.expandableCursor.moveToFirst();
			}

			// search list
			Uri searchUri = CallPlusProvider.SEARCH_CONTACT_URI;
			// A non-empty filter is URL-encoded and appended as a path segment, e.g. "ana" becomes
			// SEARCH_CONTACT_URI/ana; an empty or null filter queries the base URI.
			if (!TextUtils.isEmpty(mSearchFilterString))
				searchUri = Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_URI, Uri.encode(mSearchFilterString));
			Logger.d(LOGTAG, "--> loadInBackground searchString: " + mSearchFilterString);

			// Sorts by sorted display name with localized collation, and puts super-primary
			// entries first within a name.
			String orderBy = "search_display_name_sorted COLLATE LOCALIZED ASC, search_is_super_primary DESC";
			multiCursors.searchCursor = getContext().getContentResolver().query(searchUri, null, null, null, orderBy);

			if (multiCursors.searchCursor != null) {
				// Ensure the cursor window is filled.
				multiCursors.searchCursor.getCount();
				multiCursors.searchCursor.registerContentObserver(mObserver);
				Logger.d(LOGTAG, "--> loadInBackground multiCursors.searchCursor count: " + multiCursors.searchCursor.getCount());
			}

			return multiCursors;
		}

		@Override
		public void deliverResult(Object data) {
			if (isReset()) {
				closeData((ContactsMultiCursors) data);
				return;
			}

			// Hold a reference to the old data so it doesn't get garbage collected.
			// We must protect it until the new data has been delivered.
			ContactsMultiCursors oldData = mData;
			mData = (ContactsMultiCursors) data;

			if (isStarted()) {
				super.deliverResult(data);
			}

			// Invalidate the old data as we don't need it any more.
			if (oldData != null && oldData != data) {
				closeData(oldData);
			}
		}

		@Override
		protected void onStartLoading() {
			if (mData != null) {
				// Deliver any previously loaded data immediately.
				deliverResult(mData);
			}
			if (takeContentChanged() || mData == null) {
				// When the observer detects a change, it should call onContentChanged()
				// on the Loader, which will cause the next call to takeContentChanged()
				// to return true. If this is ever the case (or if the current data is
				// null), we force a new load.
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		@Override
		public void onCanceled(Object data) {
			// Release the resources of the cancelled result.
			closeData((ContactsMultiCursors) data);
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Ensure the loader is stopped.
			onStopLoading();

			// At this point we can release the resources associated with 'mData'.
			closeData(mData);

			mData = null;
		}

		/**
		 * Null data or null cursors skip the observer step; the observer is unregistered before
		 * each cursor is closed.
		 */
		protected void closeData(ContactsMultiCursors data) {
			if (data != null) {
				if (data.expandableCursor != null) {
					data.expandableCursor.unregisterContentObserver(mObserver);
				}
				if (data.searchCursor != null) {
					data.searchCursor.unregisterContentObserver(mObserver);
				}

				DBUtils.closeCursor(data.expandableCursor);
				DBUtils.closeCursor(data.searchCursor);
			}
		}
	}

	/**
	 * Result of one GROUP load; either field can be null when its query returned no cursor.
	 */
	public static class ContactsMultiCursors {
		public Cursor expandableCursor;
		public Cursor searchCursor;

		public ContactsMultiCursors() {
		}
	}
}
