/*
 * Adapts a list of SettingsItem entries to settings rows using two layouts: a raised-button row
 * for dismissible items, and a general row whose title, hint, separator, icon, action view and
 * delete icon are rebound on every getView call. Row and button clicks are sent back to the item's
 * StateChangedHandler with this adapter's activity and the adapter itself. Toggle entries go
 * through applyCheckedState, which can undo the change depending on the handler's answer. setItems
 * swaps the whole list and asks the list view to redraw.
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

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;

import java.util.List;

class SettingsAdapter extends BaseAdapter
{

	/**
	 * Passed as the first argument to every handler call made from this adapter.
	 */
	private FragmentActivity activity;

	private LayoutInflater inflater;

	/**
	 * May be null; getCount then reports zero rows, so getView is never asked for one.
	 */
	private List<SettingsItem> items;

	SettingsAdapter(FragmentActivity context,
					List<SettingsItem> items)
	{
		this.activity = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getViewTypeCount()
	{
		// Matches the two values getItemViewType returns, so the list view only hands getView a
		// recycled view inflated from the same layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Dismissible items are type 1 and use the raised-button layout; all others are type 0,
		// and a null list also falls back to 0.
		return items != null ? items.get(position).isDismissible() ? 1 : 0 : 0;
	}

	/**
	 * Get the view of a specified item
	 *
	 * @param position Item position
	 * @param view Pre-inflated view or null
	 * @param parent Item parent
	 * @return View instance
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final SettingsItem item = getItem(position);
		final View itemView;

		// Check if the item should be dismissible
		if (item.isDismissible())
		{
			// A recycled view can be reused as is, because its view type guarantees it was
			// inflated from this same layout.
			itemView = view != null ? view : inflater.inflate(R.layout.raised_button_settings, parent, false);

			// Get the dismiss button and set an listener to it
			itemView.findViewById(R.id.b_join_beta_program).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Sends true as the extra argument, the same value the plain-row click sends
					// below.
					item.getAction().onStateChanged(activity, SettingsAdapter.this, true);
				}
			});
		}
		else
		{
			if (view == null)
			{
				itemView = inflater.inflate(R.layout.settings_new_row, parent, false);
			}
			else
			{
				itemView = view;
			}
			// Drops any listener left over from the entry this recycled row last showed; one is
			// set again below only when there is an action view or an action.
			itemView.setOnClickListener(null);
			// Title
			TextView tvTitle = (TextView) itemView.findViewById(R.id.tv_setting_title_primary);
			tvTitle.setText(item.getTitle());
			tvTitle.setEnabled(item.isEnabled());

			// Hint
			TextView tvHint = (TextView) itemView.findViewById(R.id.tv_setting_hint);
			if (TextUtils.isEmpty(item.getHint()))
			{
				tvHint.setVisibility(View.GONE);
			}
			else
			{
				tvHint.setVisibility(View.VISIBLE);
				tvHint.setText(item.getHint());
			}

			// Hide the separator between two consecutive toggle entries
			View separator = itemView.findViewById(R.id.iv_setting_separator);
			separator.setVisibility(View.VISIBLE);
			// Only a row that has a next row can hide its separator. For example, if rows 3 and 4
			// both inflate CompoundButton layouts, row 3's separator becomes GONE, while the last
			// row always keeps it visible.
			if (position < items.size() - 1)
			{
				SettingsItem bottomItem = getItem(position + 1);
				if (item.getLayout() != -1 &&
						bottomItem.getLayout() != -1)
				{
					// Both layouts are inflated only to test their root type; these views are
					// never attached.
					View topview = inflater.inflate(item.getLayout(), parent, false);
					View bottomview = inflater.inflate(bottomItem.getLayout(), parent, false);
					if (topview instanceof CompoundButton && bottomview instanceof CompoundButton)
					{
						separator.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				separator.setVisibility(View.VISIBLE);
			}
			// Icon
			int resource = item.getKind();

			ImageView icon = (ImageView) itemView.findViewById(R.id.iv_setting_icon);
			// A kind of 0 or less means no icon, and the ImageView is set to GONE.
			if (resource > 0)
			{
				icon.setImageResource(resource);
				icon.setVisibility(View.VISIBLE);
				separator.setBackgroundResource(WmcApplication.getAttributeId(R.attr.settingsListDefaultDivider));
			}
			else
			    icon.setVisibility(View.GONE);

			//Action section
			RelativeLayout rvAction = (RelativeLayout) itemView.findViewById(R.id.rl_setting_action);
			// A recycled row still holds the previous entry's action view, so it is removed before
			// a new one is added; the area stays hidden unless one is added.
			rvAction.removeAllViews();
			rvAction.setVisibility(View.GONE);

			// Checkable entry
			if (item.getLayout() != -1)
			{
				final View actionView = inflater.inflate(item.getLayout(), parent, false);
				if (actionView != null)
				{
					actionView.setContentDescription(item.getTag());

					// Any non-zero state shows the button as checked.
					if (actionView instanceof CompoundButton)
						((CompoundButton) actionView).setChecked(item.getState() != 0);

					itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Tapping the row does not toggle the button, so the opposite of its
							// current check is requested; a view that is not a CompoundButton
							// counts as unchecked.
							boolean checked = actionView instanceof CompoundButton ? ((CompoundButton) actionView).isChecked() : false;
							applyCheckedState(actionView, item, !checked);
						}
					});

					// Listener
					actionView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// A CompoundButton toggles itself before its click listener runs, so
							// its current check is already the requested state.
							boolean checked = actionView instanceof CompoundButton ? ((CompoundButton) actionView).isChecked() : false;
							applyCheckedState(v, item, checked);
						}

					});

					rvAction.addView(actionView); // Add action button to the layout
					rvAction.setVisibility(View.VISIBLE);
				}
			}
			// Is it a default entry?
			else
			{
				if (item.getAction() != null)
				{
					itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							item.getAction().onStateChanged(activity, SettingsAdapter.this, true);
						}
					});
				}
			}

			// check for second action
			if (item.getSecondaryAction() != null)
			{
				ImageView ivDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
				// The delete icon is shown only for state 1; any other state hides it.
				if (item.getState() == 1)
				{
					ivDelete.setVisibility(View.VISIBLE);
					ivDelete.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							item.getSecondaryAction().onStateChanged(activity, SettingsAdapter.this, true);
						}
					});
				}
				else
				{
					ivDelete.setVisibility(View.GONE);
				}
			}
			else
			{
				// check for second action in case of view is being recycled
				ImageView ivDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
				if (ivDelete != null)
				{
					ivDelete.setVisibility(View.GONE);
				}
			}
		}
		return itemView;
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public SettingsItem getItem(int position)
	{
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id refers to a different item after setItems
		// reorders the list.
		return position;
	}

	/**
	 * Set the settings list
	 *
	 * @param items Items to set
	 */
	void setItems(List<SettingsItem> items)
	{
		this.items = items;
		// Makes the list view call getCount and getView again against the new list.
		notifyDataSetChanged();
	}

	private void applyCheckedState(View v, SettingsItem item, boolean state)
	{
		if (v instanceof CompoundButton)
		{
			((CompoundButton) v).setChecked(state);
			// On a false answer the button is forced to unchecked, whichever state was requested.
			// Views that are not CompoundButtons skip both the handler call and the check change.
			if (!item.getAction().onStateChanged(activity, this, state))
			{
				((CompoundButton) v).setChecked(false);
			}
		}
	}
}
