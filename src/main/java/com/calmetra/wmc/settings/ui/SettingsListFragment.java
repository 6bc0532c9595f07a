/*
 * Base list screen shared by the settings fragments. Subclasses fill settingItems, and on every
 * resume this class inflates the list layout's ListView and binds a new SettingsAdapter over that
 * list. Rows are found by comparing title text, so each update helper changes every row whose
 * title matches. The helpers change only the item objects; callers must call notifyDataSetChanged
 * for the list to redraw.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;

import java.util.List;

public class SettingsListFragment extends BaseFragment {

    protected SettingsAdapter adapter;

    protected List<SettingsItem> settingItems;

    protected AdapterView.OnItemClickListener itemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is rebuilt on each resume over whatever settingItems holds then, so
        // subclasses must fill the list before this runs.
        adapter = new SettingsAdapter(getActivity(), settingItems);
        View view = getView();
        if (null != view) {
            ListView listView = (ListView) view.findViewById(R.id.lv_base_list);
            listView.setOnItemClickListener(itemClickListener);
            // Passing null removes the separator lines between rows.
            listView.setDivider(null);
            listView.setAdapter(adapter);
        }
    }

    protected void updateSetting(String settingTitle, String newHint) {
        // A null list makes each update helper a no-op, so calls made before the list is built are
        // harmless.
        if (null != settingItems) {
            for (SettingsItem settingItem : settingItems) {
                // A row with a null title would throw here, because equals is called on the row's
                // title.
                if (settingItem.getTitle().equals(settingTitle)) {
                    settingItem.setHint(newHint);
                }
            }
        }
    }

    protected void updateSetting(String settingTitle, String newHint, int newState) {
        if (null != settingItems) {
            for (SettingsItem settingItem : settingItems) {
                if (settingItem.getTitle().equals(settingTitle)) {
                    settingItem.setHint(newHint);
                    settingItem.setState(newState);
                }
            }
        }
    }


    protected void updateSetting(String settingTitle, int newState) {
        if (null != settingItems) {
            for (SettingsItem settingItem : settingItems) {
                if (settingItem.getTitle().equals(settingTitle)) {
                    settingItem.setState(newState);
                }
            }
        }
    }

    /**
     * Unlike the update helpers, this dereferences settingItems and adapter without null checks,
     * so it must only run after onResume. Rows with a secondary action take state 1 in delete
     * mode, and all other rows are reset to 0.
     */
    public void deleteModeChanged(boolean isInDeleteMode) {
        for (SettingsItem item : settingItems) {
            if (item.getSecondaryAction() != null) {
                item.setState(isInDeleteMode ? 1 : 0);
            } else {
                item.setState(0);
            }
        }
        adapter.notifyDataSetChanged();
    }

    protected void replaceFragment(BaseFragment newFragment, int titleResId, boolean addToBackStack) {
        FragmentActivity activity = getActivity();
        // Navigation happens only inside a NewSettingsActivity. Any other host ignores the
        // request.
        if (activity instanceof NewSettingsActivity)
            ((NewSettingsActivity) activity).replaceFragment(newFragment, titleResId, addToBackStack);
    }
}
