/*
 * Binds NewSetting rows to recycled settings_new_row views and re-wires visibility and listeners
 * on every bind. A row whose layout id is not -1 gets an inflated action widget. When that widget
 * is a CompoundButton, its checked state mirrors getState(), and clicks reach the setting's action
 * through setSettingState. A row with no layout but with an action calls that action directly on
 * click. A secondary action shows a delete icon only while the state is 1. updateSettings swaps
 * the backing list and triggers a rebind.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.WmcApplication;

import java.util.List;

public class NewSettingsListAdapter extends BaseAdapter {

    private FragmentActivity mActivity;
    private LayoutInflater mInflater;
    private List<NewSetting> mSettings;

    public NewSettingsListAdapter(FragmentActivity activity, List<NewSetting> settings) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mSettings = settings;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final NewSetting setting = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.settings_new_row, parent, false);
        }

        // A recycled view may still hold the previous row's listener. Without clearing it, a row
        // with no action would fire another setting's action.
        convertView.setOnClickListener(null);

        TextView textTitle = (TextView) convertView.findViewById(R.id.tv_setting_title_primary);
        textTitle.setText(setting.getTitle());

        TextView textHint = (TextView) convertView.findViewById(R.id.tv_setting_hint);
        if (TextUtils.isEmpty(setting.getHint())) {
            textHint.setVisibility(View.GONE);
        } else {
            textHint.setVisibility(View.VISIBLE);
            textHint.setText(setting.getHint());
        }

        View separator = convertView.findViewById(R.id.iv_setting_separator);
        // Only the final row hides its separator. For example, with five settings, position 4
        // hides it and positions 0 to 3 show it.
        if (position == mSettings.size() - 1) {
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
        }

        int iconRef = setting.getIconResourceId();
        ImageView imageIcon = (ImageView) convertView.findViewById(R.id.iv_setting_icon);
        // Only positive resource ids count as icons, so -1 or 0 hides the image. When an icon is
        // shown, the separator background switches to the theme's chatListDefaultDivider
        // attribute.
        if (iconRef > 0) {
            imageIcon.setImageResource(iconRef);
            imageIcon.setVisibility(View.VISIBLE);
            separator.setBackgroundResource(WmcApplication.getAttributeId(R.attr.chatListDefaultDivider));
        } else {
            imageIcon.setVisibility(View.GONE);
        }

        RelativeLayout action = (RelativeLayout) convertView.findViewById(R.id.rl_setting_action);
        // Removes any widget left from a recycled row before the new one is added.
        action.removeAllViews();
        if (setting.getLayout() != -1) {
            final View view = mInflater.inflate(setting.getLayout(), parent, false);
            if (view != null) {
                view.setContentDescription(setting.getTag());

                // Any nonzero state shows as checked.
                if (view instanceof CompoundButton) {
                    ((CompoundButton) view).setChecked(setting.getState() != 0);
                }

                // A tap on the row reads the widget's current checked value and passes its
                // inverse. For example, an unchecked switch leads to setSettingState(view,
                // setting, true), so tapping the row acts as a toggle.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = false;
                        if (view instanceof CompoundButton) {
                            isChecked = ((CompoundButton) view).isChecked();
                        }
                        setSettingState(view, setting, !isChecked);
                    }
                });
                // A CompoundButton has already toggled itself by the time its click listener runs,
                // so the current value is passed unchanged.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = false;
                        if (view instanceof CompoundButton) {
                            isChecked = ((CompoundButton) view).isChecked();
                        }
                        setSettingState(v, setting, isChecked);
                    }
                });
                action.addView(view);
            }
        } else if (setting.getAction() != null) {
            // Without a layout, a row click calls the action with Boolean true as its argument and
            // never inspects the return value.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setting.getAction().onStateChanged(mActivity, NewSettingsListAdapter.this, true);
                }
            });
        }

        if (setting.getSecondaryAction() != null) {
            ImageView delete = (ImageView) convertView.findViewById(R.id.iv_delete);

            // The delete icon is shown and wired only when the state is exactly 1; any other state
            // hides it.
            if (setting.getState() == 1) {
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setting.getSecondaryAction().onStateChanged(mActivity, NewSettingsListAdapter.this, true);
                    }
                });
            } else {
                delete.setVisibility(View.GONE);
            }
        } else {
            ImageView delete = (ImageView) convertView.findViewById(R.id.iv_delete);
            if (delete != null) {
                delete.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Only CompoundButton views are handled; for any other view this does nothing. The widget is
     * set to the requested state before the action runs. If the action returns false, the widget
     * is forced to unchecked rather than back to its previous value.
     */
    private void setSettingState(View view, NewSetting setting, boolean isChecked) {
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(isChecked);
            boolean success = setting.getAction().onStateChanged(mActivity, this, isChecked);
            if (!success) {
                ((CompoundButton) view).setChecked(false);
            }
        }
    }

    @Override
    public int getCount() {
        return mSettings == null ? 0 : mSettings.size();
    }


    @Override
    public NewSetting getItem(int position) {
        return mSettings == null ? null : mSettings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With a single view type, any recycled row may be reused for any setting. This is why getView
     * resets every visibility and listener on each bind.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Replaces the list reference, and notifyDataSetChanged makes the attached list view call
     * getView again for the new data.
     */
    public void updateSettings(List<NewSetting> settings) {
        mSettings = settings;
        notifyDataSetChanged();
    }
}
