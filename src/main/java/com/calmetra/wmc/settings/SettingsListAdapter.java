/*
 * Feeds a ListView from a SparseArray of Setting objects, drawing separator entries as header rows
 * and item entries as rows whose layout depends on the choice mode. The full list is kept in
 * mSettings and the shown subset in mVisibleSettings, which getCount, getItem and getView read.
 * When the settings_tree_list flag of the More module is on and showSeparator is false, the
 * adapter starts with only headers plus force-shown entries. Tapping a header then sets the
 * activity title and swaps in that header's items through setGroupSettings. Row controls pass
 * state changes to each setting's action together with this adapter, so actions can call back into
 * updateSetting.
 */
package com.calmetra.wmc.settings;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Values;

public class SettingsListAdapter extends BaseAdapter
{
    /**
     * Built once from the activity and used to inflate every header, row and action-control
     * layout.
     */
    private final LayoutInflater mInflater;
    /**
     * Full list as given to the constructor; the initial empty array is replaced there, and
     * header, group and tree-list lookups always search this list.
     */
    private SparseArray<Setting> mSettings = new SparseArray<Setting>();
    /**
     * Subset actually shown, rebuilt with keys 0..n-1 by setHeaderSettings and setGroupSettings,
     * or the very same array object as mSettings when the whole list is shown.
     */
    private SparseArray<Setting> mVisibleSettings;
    /**
     * Passed to setting actions and cast to SettingsActivity when a header is tapped, so header
     * clicks need that activity type.
     */
    private FragmentActivity mActivity;
    /**
     * CHOICE_MODE_NONE selects the plain main row, -2 the external row, and any other value the
     * full row with subtitle, hint and action control.
     */
    private int mChoiceMode;

    /**
     * Constructor.
     * 
     * @param activity The activity
     * @param to the list to be used in this adapter
     * @param choiceMode The list item selection mode
     * @param showSeparator whether the whole list is shown instead of only the group headers
     */
    public SettingsListAdapter(final FragmentActivity activity, final SparseArray<Setting> to, final int choiceMode,
            final boolean showSeparator)
    {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mSettings = to;
        mChoiceMode = choiceMode;
        // The whole list is shown when the tree-list flag is off or the caller asks for
        // separators; only with the flag on and showSeparator false does the list open collapsed
        // to headers.
        if (!ModuleManager.isBoolArgumentEnabledName("More", "settings_tree_list") || (showSeparator))
        {
            // Shares the caller's array rather than copying it, so later changes to that array
            // show up here.
            mVisibleSettings = to;
        }
        else
        {
            setHeaderSettings();
        }
    }

    public SettingsListAdapter(FragmentActivity activity, SparseArray<Setting> to)
    {
        // Defaults to no item selection, which gives the plain main row layout.
        this(activity, to, ListView.CHOICE_MODE_NONE);
    }

    public SettingsListAdapter(FragmentActivity activity, SparseArray<Setting> to, int choiceMode)
    {
        // Defaults to showSeparator false, so with the tree-list flag on the list opens collapsed
        // to headers.
        this(activity, to, choiceMode, false);
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount()
    {
        return mVisibleSettings.size();
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        // With keys 0..n-1, as setHeaderSettings and setGroupSettings build them, the index of key
        // position equals position, so this returns the entry keyed position.
        return mVisibleSettings.get(mVisibleSettings.indexOfKey(position));
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        // The row position doubles as its id, so ids are not stable across setHeaderSettings and
        // setGroupSettings rebuilds.
        return position;
    }

    /**
     * Set the list item selection mode.
     */
    public void setmChoiceMode(int choiceMode)
    {
        // No notifyDataSetChanged here, so rows already on screen keep their old layout until they
        // are redrawn.
        mChoiceMode = choiceMode;
    }

    /**
     * Get the list item selection mode.
     */
    public int getmChoiceMode()
    {
        return mChoiceMode;
    }

    /**
     * Update a setting item based on the given parameters
     * 
     * @param title The setting title
     * @param hint The setting hint
     */
    public void updateSetting(String title, String hint)
    {
        // Scans only the visible entries, matches titles ignoring case and updates every match,
        // not just the first. Visible lists hold the same Setting objects as mSettings, so the
        // full list changes too; views refresh only after a later notifyDataSetChanged.
        for (int i = 0; i < mVisibleSettings.size(); i++)
        {
            Setting temp = mVisibleSettings.get(mVisibleSettings.keyAt(i));
            if (temp.getTitle().equalsIgnoreCase(title))
            {
                temp.setHint(hint);
            }
        }
    }

    /**
     * Update a setting item based on the given parameters
     * 
     * @param title The setting title
     * @param state The new setting state
     */
    public void updateSetting(String title, int state)
    {
        // Same case-insensitive scan over the visible entries as the hint overload, setting the
        // state on every match and leaving the views to be refreshed by the caller.
        for (int i = 0; i < mVisibleSettings.size(); i++)
        {
            Setting temp = mVisibleSettings.get(mVisibleSettings.keyAt(i));
            if (temp.getTitle().equalsIgnoreCase(title))
            {
                temp.setState(state);
            }
        }
    }

    /**
     * Collapses the list to separators plus entries flagged as force-show, in key order, and
     * re-keys them 0..n-1. Example: full list sepA, item1, sepB, item2 with force-show gives 0
     * sepA, 1 sepB, 2 item2.
     */
    public void setHeaderSettings()
    {
        mVisibleSettings = new SparseArray<Setting>();
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getGroupName()
                    .equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR")
                    || mSettings.get(mSettings.keyAt(i))
                            .isForceShow())
            {
                mVisibleSettings.put(mVisibleSettings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Expands one group: keeps only item-group entries whose priority equals the given one, so the
     * header itself is left out; the result is re-keyed 0..n-1 and the list redrawn.
     */
    public void setGroupSettings(int priority)
    {
        mVisibleSettings = new SparseArray<Setting>();
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getGroupName().equals(
                    "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM")
                    && mSettings.get(mSettings.keyAt(i)).getPriority() == priority)
            {
                mVisibleSettings.put(mVisibleSettings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns a new listener on each call; the clicked Setting comes from the view tag that
     * getView stores right after attaching it.
     */
    private View.OnClickListener setHeaderActions()
    {
        return new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Setting listSetting = (Setting) v.getTag();
                // Only separator rows react: the activity title becomes the header title and the
                // list switches to that header's items.
                if (listSetting.getGroupName().toString().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
                {
                    ((SettingsActivity) mActivity).setTitle(listSetting.getTitle());
                    setGroupSettings(listSetting.getPriority());
                }
            }
        };
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Takes the key at index position of the full list and looks that key up among the visible
        // entries.
        final Setting temp = mVisibleSettings.get(mSettings.keyAt(position));
        Setting aux = null;

        // With the tree-list flag on, rows whose priority is one of the three general priorities
        // are drawn from the matching item in the full list instead of the visible entry.
        if (ModuleManager.isBoolArgumentEnabledName("More", "settings_tree_list"))
        {
            if (temp.getPriority() == Values.SETTINGS_PRIORITY_GENERAL)
            {
                // The loop keeps overwriting aux, so the last item-group entry with this priority
                // wins. Example: items g1 and g2 both with the general priority give aux = g2.
                for (int i = 0; i < mSettings.size(); i++)
                {
                    if (mSettings.get(mSettings.keyAt(i)).getGroupName().equals(
                            "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM")
                            && mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_GENERAL)
                    {
                        aux = mSettings.get(mSettings.keyAt(i));
                    }
                }
            }
            else if (temp.getPriority() == Values.SETTINGS_PRIORITY_GENERAL_LAST_ACTIVE)
            {
                for (int i = 0; i < mSettings.size(); i++)
                {
                    if (mSettings.get(mSettings.keyAt(i)).getGroupName().equals(
                            "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM")
                            && mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_GENERAL_LAST_ACTIVE)
                    {
                        aux = mSettings.get(mSettings.keyAt(i));
                    }
                }
            }
            else if (temp.getPriority() == Values.SETTINGS_PRIORITY_GENERAL_CHAT_HEADS)
            {
                for (int i = 0; i < mSettings.size(); i++)
                {
                    if (mSettings.get(mSettings.keyAt(i)).getGroupName().equals(
                            "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM")
                            && mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_GENERAL_CHAT_HEADS)
                    {
                        aux = mSettings.get(mSettings.keyAt(i));
                    }
                }
            }
        }

        // Falls back to the visible entry when no replacement was found, which is always the case
        // with the tree-list flag off.
        final Setting setting = (aux == null) ? temp : aux;

        // Header rows reuse convertView unless there is none or it is tagged as an item row, whose
        // layout lacks the header text view.
        if (setting.getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
        {
            if (convertView == null
                    || ((Setting) convertView.getTag()).getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM"))
            {
                convertView = mInflater.inflate(
                        com.ixvoza.messaging.R.layout.settings_header,
                        parent,
                        false);
            }

            ((TextView) convertView.findViewById(com.ixvoza.messaging.R.id.tv_setting_header))
                    .setText(setting.getTitle());
            // A null listener is set when the flag is off, which also clears any header listener
            // left on a reused view.
            convertView.setOnClickListener((ModuleManager
                    .isBoolArgumentEnabledName("More", "settings_tree_list")) ? setHeaderActions()
                    : null);
            // The tag both feeds the header click listener and lets the recycling check above see
            // what kind of row a view was.
            convertView.setTag(setting);
        }
        else
        {
            // Pick the row layout for the current choice mode
            if (mChoiceMode == ListView.CHOICE_MODE_NONE)
            {
                // Item rows are always freshly inflated, so action controls and listeners added to
                // an earlier view never carry over.
                convertView = mInflater.inflate(
                        com.ixvoza.messaging.R.layout.settings_main_row,
                        parent,
                        false);
            }
            else if (mChoiceMode == -2)
            {
                // External settings row
                convertView = mInflater.inflate(
                        com.ixvoza.messaging.R.layout.setting_external_main_row,
                        parent,
                        false);
            }
            else
            {
                convertView = mInflater.inflate(
                        com.ixvoza.messaging.R.layout.settings_joyn_row,
                        parent,
                        false);
                TextView secondary = (TextView) convertView
                        .findViewById(com.ixvoza.messaging.R.id.tv_setting_title_secondary);
                // Only the full row layout reads subtitle, hint and action control; the other two
                // modes show just title and icon.
                secondary.setText(setting.getSubtitle());

                TextView hint = (TextView) convertView
                        .findViewById(com.ixvoza.messaging.R.id.tv_setting_hint);
                View v = convertView.findViewById(com.ixvoza.messaging.R.id.v_empty_space);

                // A hint that is null or only whitespace is hidden and the empty-space view takes
                // its place; otherwise the hint is shown and the spacer removed.
                if (setting.getHint() != null && setting.getHint().trim().length() != 0)
                {
                    hint.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    hint.setText(setting.getHint());
                }
                else
                {
                    hint.setVisibility(View.GONE);
                    v.setVisibility(View.VISIBLE);
                }

                RelativeLayout actionLayout = (RelativeLayout) convertView
                        .findViewById(com.ixvoza.messaging.R.id.rl_setting_action);
                // A layout of -1 means the setting has no inline control; any other value is
                // inflated into the action area of the row.
                if (setting.getLayout() != -1)
                {
                    View view = mInflater.inflate(setting.getLayout(), parent, false);
                    // The content description is set from the setting's tag, so each control can
                    // be told apart.
                    view.setContentDescription(setting.getTag());
                    // Any nonzero state counts as on. Example: state 2 leaves a CompoundButton
                    // checked, state 0 unchecked.
                    int newState = setting.getState();
                    if (view instanceof CompoundButton)
                    {
                        ((CompoundButton) view).setChecked(newState == 0 ? false : true);
                    }

                    // The click listener goes on the control alone, not the whole row, so tapping
                    // elsewhere on the row does nothing in this case.
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (view instanceof CompoundButton)
                            {
                                // By the time onClick runs the button has already toggled, so
                                // isChecked gives the new value; a false return from the action
                                // forces the button back to unchecked.
                                boolean newState = ((CompoundButton) v).isChecked();
                                ((CompoundButton) v).setChecked(newState);
                                // Notify the setting action of the new state
                                boolean success = setting.getAction().onStateChanged(
                                        mActivity,
                                        SettingsListAdapter.this,
                                        newState);
                                // If the action fails, uncheck the button
                                if (!success)
                                {
                                    ((CompoundButton) v).setChecked(false);
                                }
                            }
                        }
                    });

                    actionLayout.addView(view);
                }
                else
                {
                    // Without a control the whole row fires the action with true on each tap; with
                    // no action the row gets no listener.
                    if (setting.getAction() != null)
                    {
                        convertView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                setting.getAction()
                                        .onStateChanged(
                                                mActivity,
                                                SettingsListAdapter.this,
                                                true);
                            }
                        });
                    }
                }

                // Only in flat mode, where headers sit in the same list: the separator image is
                // hidden when the entry keyed position + 1 in the full list is a header.
                if (!ModuleManager.isBoolArgumentEnabledName("More", "settings_tree_list"))
                {
                    if (mSettings.size() > position + 1
                            && mSettings.get(position + 1).getGroupName()
                                    .equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
                    {
                        ImageView separator = (ImageView) convertView
                                .findViewById(com.ixvoza.messaging.R.id.iv_setting_separator);
                        separator.setVisibility(View.GONE);
                    }
                }
            }

            // Every item layout must contain the primary title and icon views, since all three
            // choice modes reach this code.
            TextView primary = (TextView) convertView
                    .findViewById(com.ixvoza.messaging.R.id.tv_setting_title_primary);
            primary.setText(setting.getTitle());

            int iconRef = setting.getIconRef();
            ImageView leftIconView = (ImageView) convertView.findViewById(com.ixvoza.messaging.R.id.iv_setting_icon);
            // A positive value is used as a drawable resource id; zero or a negative value hides
            // the icon.
            if (iconRef > 0)
            {
                leftIconView.setImageResource(iconRef);
                leftIconView.setVisibility(View.VISIBLE);
            }
            else
            {
                leftIconView = (ImageView) convertView.findViewById(com.ixvoza.messaging.R.id.iv_setting_icon);
                leftIconView.setVisibility(View.GONE);
            }

            // Clears any row listener for settings without an action, so taps on such rows do
            // nothing.
            if (setting.getAction() == null)
            {
                convertView.setOnClickListener(null);
            }

            // Tagging the row as an item makes the header branch inflate a new header instead of
            // reusing this view.
            convertView.setTag(setting);
        }

        return convertView;
    }
}
