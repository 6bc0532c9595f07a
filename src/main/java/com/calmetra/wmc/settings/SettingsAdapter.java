/*
 * Feeds a ListView of settings in two modes: a header view that lists group separators plus items
 * flagged to force show, and a group view that lists the items of one group. Clicking a header row
 * switches the adapter to that group's items, matched by priority. Each mode rebuilds
 * visibleSettings with dense keys 0, 1, 2 in the order of the full collection, and getView reads
 * it by index. Item rows use one of three layouts chosen by rowStyle, and the third can host an
 * inflated action view, such as a toggle, whose changes are passed to the item's action.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.R;

/**
 * This class is responsible to create a list of settings per each group.
 */
public class SettingsAdapter extends BaseAdapter
{
    private FragmentActivity activity;
    /**
     * The full collection; the constructor replaces this initial empty value with its argument.
     */
    private SparseArray<SettingItem> settings = new SparseArray<SettingItem>();
    /**
     * The subset currently shown; getCount, getItem and getView all read it.
     */
    private SparseArray<SettingItem> visibleSettings;
    private final LayoutInflater inflater;
    /**
     * Chooses the item row layout in getView: 0, -2, or any other value.
     */
    private int rowStyle;

    public SettingsAdapter(FragmentActivity activity, SparseArray<SettingItem> settings, int rowStyle, boolean prefiltered)
    {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.settings = settings;
        this.rowStyle = rowStyle;

        // A prefiltered collection is shown as given, keeping its own keys; otherwise only the
        // headers are shown at first.
        if(!prefiltered)
        {
            setHeaderSettings();
        }
        else
        {
            visibleSettings = settings;
        }
    }

    public SettingsAdapter(FragmentActivity activity, SparseArray<SettingItem> settings, int rowStyle)
    {
       this(activity, settings, rowStyle, false);
    }

    @Override
    public int getCount()
    {
        return visibleSettings.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Looks up the key found at this index; after either mode method the keys equal the
        // indices, so this returns the item at the given position.
        return visibleSettings.get(visibleSettings.indexOfKey(position));
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Shows only the header settings
     */
    public void setHeaderSettings()
    {
        visibleSettings = new SparseArray<SettingItem>();
        for(int i = 0; i < settings.size(); i++)
        {
            // Separators appear as headers, and an item flagged to force show also appears at this
            // level.
            if(settings.get(settings.keyAt(i)).getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR") ||
                    settings.get(settings.keyAt(i)).isForceShow())
            {
                // Using the current size as the key renumbers the kept entries: if keys 4 and 9
                // pass the filter, they become keys 0 and 1.
                visibleSettings.put(visibleSettings.size(), settings.get(settings.keyAt(i)));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets items of a given group
     *
     * @param groupPriority priority of the group whose items are shown
     */
    public void setGroupSettings(int groupPriority)
    {
        visibleSettings = new SparseArray<SettingItem>();
        for(int i = 0; i < settings.size(); i++)
        {
            // An item belongs to the group whose separator has the same priority; separators
            // themselves are left out.
            if(settings.get(settings.keyAt(i)).getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM") &&
                    settings.get(settings.keyAt(i)).getPriority() == groupPriority)
            {
                visibleSettings.put(visibleSettings.size(), settings.get(settings.keyAt(i)));
            }
        }
        notifyDataSetChanged();
    }

    private View.OnClickListener createHeaderClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getView tags each row with its SettingItem, which is read back here.
                SettingItem header = (SettingItem) view.getTag();
                if(header.getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
                {
                    setGroupSettings(header.getPriority());
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View layout = null;

        // Reads by index, which matches the position because each mode method keys the visible
        // entries 0 to n-1.
        SettingItem item = visibleSettings.valueAt(position);


        // If item is a group/separator
        if(item.getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
        {
            // A recycled view tagged with an item has the item layout, so a header layout is
            // inflated instead.
            if(convertView == null ||
                    ((SettingItem)convertView.getTag()).getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM"))
            {
                layout = inflater.inflate(R.layout.settings_header, parent, false);
            }
            else
            {
                layout = convertView;
            }

            TextView tvList = (TextView) layout.findViewById(R.id.tv_setting_header);
            tvList.setText(item.getTitle());

            layout.setOnClickListener(createHeaderClickListener());
        }
        else
        {
            // Item rows are inflated fresh on each call, so no state carries over from a recycled
            // view, including action views added earlier.
            if(rowStyle == 0)
            {
                layout = inflater.inflate(R.layout.settings_main_row, parent, false);
            }
            else if(rowStyle == -2)
            {
                layout = inflater.inflate(R.layout.setting_external_main_row, parent, false);
            }
            else
            {
                layout = inflater.inflate(R.layout.settings_joyn_row, parent, false);

                TextView tvSubtitle = (TextView) layout.findViewById(R.id.tv_setting_title_secondary);
                tvSubtitle.setText(item.getSubtitle());

                // Show the hint, or an empty space when there is none
                TextView tvHint = (TextView) layout.findViewById(R.id.tv_setting_hint);
                View vEmpty = layout.findViewById(R.id.v_empty_space);
                // A non-blank hint replaces the empty spacer; a null or whitespace-only hint shows
                // the spacer instead.
                if(item.getHint() != null && item.getHint().trim().length() != 0)
                {
                    tvHint.setVisibility(View.VISIBLE);
                    vEmpty.setVisibility(View.GONE);
                    tvHint.setText(item.getHint());
                }
                else
                {
                    tvHint.setVisibility(View.GONE);
                    vEmpty.setVisibility(View.VISIBLE);
                }

                RelativeLayout rlSettingAction = (RelativeLayout)layout.findViewById(R.id.rl_setting_action);
                // -1 means the item has no action view; in that case the whole row is made
                // clickable if the item has an action.
                if(item.getLayout() != -1)
                {
                    final View actionView = inflater.inflate(item.getLayout(), parent, false);
                    actionView.setContentDescription(item.getTag());
                    // A nonzero state is shown as checked.
                    if(actionView instanceof CompoundButton)
                    {
                        ((CompoundButton)actionView).setChecked(item.getState() != 0 ? true : false);
                    }
                    final SettingItem actionItem = item;
                    actionView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (actionView instanceof CompoundButton)
                            {
                                // The button has already toggled itself when this listener runs,
                                // so isChecked is the new state. If the action returns false, the
                                // button ends up unchecked whatever the user chose.
                                boolean state = ((CompoundButton) v).isChecked();
                                ((CompoundButton) v).setChecked(state);

                                // Parse the result from the action to confirm that changes were made
                                // successfully. If action fails, uncheck the button
                                if(!actionItem.getAction().onStateChanged(activity, SettingsAdapter.this, state))
                                {
                                    ((CompoundButton) v).setChecked(false);
                                }
                            }
                        }
                    });
                    rlSettingAction.addView(actionView);
                }
                else if(item.getAction() != null)
                {
                    final SettingItem actionItem = item;
                    // With no action view, tapping the row calls the action with state true.
                    layout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            actionItem.getAction().onStateChanged(activity, SettingsAdapter.this, true);
                        }
                    });

                }
            }

            TextView tvTitle = (TextView) layout.findViewById(R.id.tv_setting_title_primary);
            tvTitle.setText(item.getTitle());

            int resourceId = item.getIconRef();
            ImageView ivIcon = (ImageView) layout.findViewById(R.id.iv_setting_icon);
            // Resource ids of zero or less hide the icon.
            if(resourceId > 0)
            {
                ivIcon.setImageResource(resourceId);
                ivIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                ivIcon.setVisibility(View.GONE);
            }

            // Clears any listener so that rows without an action ignore taps.
            if(item.getAction() == null)
            {
                layout.setOnClickListener(null);
            }
        }

        // The tag is read back by the header click listener and by the recycling check above.
        layout.setTag(item);

        return layout;
    }
}
