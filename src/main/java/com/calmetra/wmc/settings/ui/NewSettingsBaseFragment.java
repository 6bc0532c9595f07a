package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;

import java.util.Iterator;
import java.util.List;

/**
 * New Settings Base fragment.
 */
public class NewSettingsBaseFragment extends BaseFragment {
    /**
     * List of settings.
     */
    protected List<NewSetting> mSettings;
    /**
     * List adapter.
     */
    protected NewSettingsListAdapter mAdapter;
    /**
     * Actions listener.
     */
    protected AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Parent activity.
     */
    protected NewSettingsActivity mActivity;

    /**
     * Leaves mActivity null, so onResume skips the about footer.
     */
    public NewSettingsBaseFragment() {

    }

    /**
     * Constructor
     *
     * @param activity New Settings Activity
     */
    public NewSettingsBaseFragment(NewSettingsActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Create list view adapter and assign it to list view
        mAdapter = new NewSettingsListAdapter(getActivity(), mSettings);
        ListView listSettings = (ListView) getView().findViewById(R.id.lv_base_list);
        // This class never assigns the listener; if a subclass leaves it null, tapping a row does
        // nothing here.
        listSettings.setOnItemClickListener(mOnItemClickListener);
        listSettings.setDivider(null);

        if (mActivity != null) {
            if (this instanceof NewSettingsMainFragment) {
                // The ListView can survive a pause/resume, so this check stops a second about
                // footer from being added on each resume.
                if (listSettings.getFooterViewsCount() == 0) {
                    // If it is the main fragment, add WMC about as footer
                    // Inflate footer view
                    LayoutInflater li = LayoutInflater.from(mActivity);
                    View aboutLayout = li.inflate(R.layout.settings_about_footer, null);
                    // Retrieve info views
                    TextView version = (TextView) aboutLayout.findViewById(R.id.tv_version);
                    TextView copyPrimary = (TextView) aboutLayout.findViewById(R.id.tv_copy_primary);
                    TextView copySecondary = (TextView) aboutLayout.findViewById(R.id.tv_copy_secondary);
                    // Set version text
                    version.setText(getString(R.string.setting_about_version) + ' ' + getString(R.string.app_name_version));
                    // Set copyright text
                    String copy = getString(R.string.setting_about_app_copyright);
                    // The first line goes to the primary view and the second to the secondary
                    // view; any further lines are dropped. A single line hides the secondary view.
                    String[] copies = copy.split("\\n");
                    copyPrimary.setText(copies[0]);
                    if (copies.length == 1) {
                        copySecondary.setVisibility(View.GONE);
                    } else {
                        copySecondary.setText(copies[1]);
                    }
                    // Must come before setAdapter below, because before API 19 ListView rejects
                    // footers added after an adapter is set.
                    listSettings.addFooterView(aboutLayout);
                }
            }
        }
        listSettings.setAdapter(mAdapter);
    }

    /**
     * Update the setting with the specified title without notifying it to the adapter.
     *
     * @param title Setting title
     * @param hint  Setting new hint
     */
    protected void updateSetting(String title, String hint) {
        if (mSettings != null) {
            Iterator<NewSetting> iterator = mSettings.iterator();
            while (iterator.hasNext()) {
                NewSetting setting = iterator.next();
                // Every row with an equal title is updated, not just the first. A row with a null
                // title throws here.
                if (setting.getTitle().equals(title))
                    setting.setHint(hint);
            }
        }
    }

    /**
     * Update the setting with the specified title without notifying it to the adapter.
     *
     * @param title Setting title
     * @param hint  Setting new hint
     * @param state Setting new state
     */
    protected void updateSetting(String title, String hint, int state) {
        if (mSettings != null) {
            Iterator<NewSetting> iterator = mSettings.iterator();
            while (iterator.hasNext()) {
                NewSetting setting = iterator.next();
                if (setting.getTitle().equals(title)) {
                    setting.setHint(hint);
                    setting.setState(state);
                }
            }
        }
    }

    /**
     * Update the setting with the specified title without notifying it to the adapter.
     *
     * @param title Setting title
     * @param state Setting new state
     */
    protected void updateSetting(String title, int state) {
        if (mSettings != null) {
            Iterator<NewSetting> iterator = mSettings.iterator();
            while (iterator.hasNext()) {
                NewSetting setting = iterator.next();
                if (setting.getTitle().equals(title)) {
                    setting.setState(state);
                }
            }
        }
    }

    /**
     * Update the settings when delete mode changes.
     *
     * @param enabled Indicates if delete mode is active
     */
    public void deleteModeChanged(boolean enabled) {
        // Requires onResume to have run, since mAdapter is created there and mSettings must be
        // non-null. Every row is set to 1 or 0, including rows that normally carry -1.
        for (NewSetting setting : mSettings) {
            setting.setState(enabled ? 1 : 0);
        }
        mAdapter.notifyDataSetChanged();
    }
}
