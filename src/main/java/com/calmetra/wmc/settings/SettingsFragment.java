/*
 * Hosts the "More" tab: a list of three entries (joyn settings, help and about) plus a tab status
 * icon tied to session registration. Clicking an entry runs that row's ISettingAction. The
 * settings entry swaps in SettingsJoynFragment on the back stack, and updateBackState later pops
 * it. setSubscribers stores the activity and an ISubscriber and registers this fragment for
 * registration events; onEventRegistration forwards the state and error to that subscriber on the
 * UI thread, and unsubscribe removes the callback kept in the static field.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ISubscriber;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.ICustomDialogAction;

public class SettingsFragment extends BaseFragment implements AdapterView.OnItemClickListener, SessionAPI.EventRegistrationCallback {

	private ISubscriber mAction;
	private FragmentActivity mActivity;
	private SparseArray<Setting> mSettingsHeader;

	/**
	 * Static, so it holds the fragment most recently passed to setSubscribers, and unsubscribe
	 * removes that one.
	 */
	private static SessionAPI.EventRegistrationCallback registrationEvent;

	/**
	 * The constructor
	 */
	public SettingsFragment() {

		// Fragment Tag
		TAG = "More";

		// The application context is used because no activity is attached while the constructor
		// runs.
		REF_ID = WmcApplication.getAttributeId(R.attr.statusIcon);
		NAME = WmcApplication.getContext().getString(R.string.tab_more);
	}

	@Override
	protected boolean getIconStatus() {
		// The status is true only for REG_STATE_REGISTERED; every other state gives false.
		return SessionAPI.getSessionState() == Session.SessionState.REG_STATE_REGISTERED;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();

		if (activity != null) {
			mActivity = activity;

			setUiComponents();
		}
	}

	@Override
	protected void setSubscribers(FragmentActivity activity, ISubscriber action) {

		// This can set mActivity before onActivityCreated does, so registration events may arrive
		// before the list exists.
		mActivity = activity;
		mAction = action;

		// The assignment inside the call records this fragment statically, so unsubscribe passes
		// the same object it registered.
		SessionAPI.subscribeRegistrationEvent(registrationEvent = this);
	}

	@Override
	protected void unsubscribe() {
		super.unsubscribe();

		SessionAPI.unsubscribeRegistrationEvent(registrationEvent);
	}

	private void setUiComponents() {
		// add settings group header
		mSettingsHeader = new SparseArray<Setting>();

		// One TypedValue serves all three icons; each resolveAttribute overwrites resourceId, and
		// the value is read right away by the next addSetting call.
		TypedValue tv = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.iconMoreSettings, tv, true);
		addSetting(getString(R.string.more_joyn_settings), tv.resourceId, new ISettingAction() {

			@Override
			public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
				SettingsJoynFragment settingsJoyn = new SettingsJoynFragment();

				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				// Without fl_fragment_root in the activity the screen is hosted in a tab, so the tab
				// content is replaced instead.
				if (mActivity.findViewById(R.id.fl_fragment_root) == null) {
					ft.replace(android.R.id.tabcontent, settingsJoyn, "SettingsJoyn");
				} else {
					ft.replace(R.id.fl_fragment_root, settingsJoyn, "SettingsJoyn");
				}
				// The back-stack entry named "More" is what updateBackState pops to return here.
				ft.addToBackStack("More");
				ft.commit();

				return true;
			}
		});

		getActivity().getTheme().resolveAttribute(R.attr.iconMoreHelp, tv, true);
		addSetting(getString(R.string.more_help), tv.resourceId, new ISettingAction() {

			@Override
			public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
				Toast.makeText(activity, getString(R.string.more_help), Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		getActivity().getTheme().resolveAttribute(R.attr.iconMoreAbout, tv, true);
		addSetting(getString(R.string.more_about), tv.resourceId, new ISettingAction() {

			@Override
			public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
				Toast.makeText(activity, getString(R.string.more_about), Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		// set adapter
		SettingsListAdapter mAdapter = new SettingsListAdapter(getActivity(), mSettingsHeader, 0);
		ListView listSettings = (ListView) getView().findViewById(R.id.lv_base_list);
		listSettings.setAdapter(mAdapter);

		// add listener
		listSettings.setOnItemClickListener(this);
	}

	private void addSetting(String title, int resId, ISettingAction iAction) {
		// The key is the size at insertion time, giving 0, 1 and 2, so each key equals its list
		// position.
		mSettingsHeader.put(mSettingsHeader.size(), new Setting(title, resId, iAction));
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		
		// valueAt(pos) finds the clicked row because the keys run from 0 without gaps; clicking
		// the second row (pos 1) runs the help action.
		ISettingAction action = mSettingsHeader.valueAt(pos).getAction();

		// call action
		action.onStateChanged(getActivity(), (BaseAdapter) adapter.getAdapter(), true);
	}

	/**
	 * Goes back from an opened settings page to this list.
	 *
	 * @return true when no page is open, so the activity handles back itself
	 */
	public boolean updateBackState() {
		// With no activity, or with nothing on the back stack, this returns true and leaves back
		// handling to the caller.
		if (mActivity != null && mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			mActivity.getSupportFragmentManager().popBackStack();
			return false;
		}
		return true;
	}

	public void switchFragment(JoynSetting setting) {
		switch (setting) {
		case JOYN_SETTINGS:
			break;

		case CALLS_SETTINGS:
			break;

		case SHARE_FACEBOOK:
			break;

		case HELP:
			break;

		case ABOUT_JOYN:
			break;

		default:
			Toast.makeText(getActivity(), "Unknown JoynSetting", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	public enum JoynSetting {
		JOYN_SETTINGS,
		CALLS_SETTINGS,
		SHARE_FACEBOOK,
		HELP,
		ABOUT_JOYN
	}

	@Override
	public void onEventRegistration(final Session.SessionState state, final Session.SessionRegistrationError errorCode, int reasonCause) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Subscribe Registration | State=" + state + " | ErrorCode=" + errorCode);

		// REF_ID is resolved again from the current theme on every registration event.
		REF_ID = WmcApplication.getAttributeId(R.attr.statusIcon);
		
		// Events that arrive before any activity is stored are only logged.
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAction.onStateChanged(state == Session.SessionState.REG_STATE_REGISTERED);
					// Choosing in the error dialog retries registration through ControlManager.
					mAction.onErrorMessage(errorCode, new ICustomDialogAction() {
						
						@Override
						public void onSelection(DialogFragment dialog) {
							ControlManager.getInstance().registerSession();
						}
					});
				}
			});
		}
	}

}
