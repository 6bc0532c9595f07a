/*
 * Binds a list of plugin sessions to reusable rows, each showing an icon, title and subtitle, with
 * the bottom separator hidden on the last row and the title coloured differently when its session
 * id matches the active session. Callers supply data through setSessions, which replaces the list
 * and the active session together and then asks the widget to redraw. Until then the adapter
 * reports zero rows. Each row view keeps its child views in a holder stored as its tag, so layout
 * inflation and view lookups happen only once per view.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.messaging.R;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginSession;

import java.util.List;

public class PluginRolloutSessionsListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Null until setSessions is called, and getCount then reports zero rows.
	 */
	private List<PluginSession> mSessions;
	/**
	 * Matched by session id only, so a different object with the same id still marks that row as
	 * selected.
	 */
	private PluginSession mActiveSession;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 */
	public PluginRolloutSessionsListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mSessions == null ? 0 : mSessions.size();
	}

	@Override
	public PluginSession getItem(int position) {
		return mSessions == null ? null : mSessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain row positions, so the same session gets a new id if the list order
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SessionViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.plugin_rollout_session_item, parent, false);
			viewHolder = new SessionViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
			viewHolder.notificationIcon = (ImageView) convertView.findViewById(R.id.iv_notification_icon);
			viewHolder.separator = convertView.findViewById(R.id.v_bottom_separator);
			convertView.setTag(viewHolder);
		} else {
			// A recycled view already carries the holder attached when it was inflated, so no
			// lookups are repeated.
			viewHolder = (SessionViewHolder) convertView.getTag();
		}
		final PluginSession sessionInfo = getItem(position);

		// Set session icon
		if (sessionInfo.getIcon() == 0) {
			ExtensionInfo pluginInfo = PluginApi.getExtensionInfo(sessionInfo.getMimeType());
			final Drawable pluginIcon = PluginApi.getPluginCreateObjectIcon(pluginInfo);
			viewHolder.icon.setImageDrawable(pluginIcon);
		} else {
			viewHolder.icon.setImageDrawable(PluginApi.getPluginIcon(sessionInfo.getMimeType(), sessionInfo.getIcon()));
		}

		viewHolder.title.setText(sessionInfo.getSessionTitle());
		viewHolder.subtitle.setText(sessionInfo.getSessionSubtitle());
		// Both branches set visibility because a recycled view keeps the state from its previous
		// row. With 3 sessions, only position 2 hides the separator.
		if (isLastItem(position)) {
			viewHolder.separator.setVisibility(View.GONE);
		} else {
			viewHolder.separator.setVisibility(View.VISIBLE);
		}

		// Both colours are set explicitly for the same recycling reason, or a reused row could
		// keep the selected colour.
		if (mActiveSession != null && sessionInfo.getSessionId().equals(mActiveSession.getSessionId())) {
			viewHolder.title.setTextColor(convertView.getContext().getResources().getColor(R.color.vf_plugin_rollout_selected_item_title_color));
		} else {
			viewHolder.title.setTextColor(convertView.getContext().getResources().getColor(R.color.vf_plugin_rollout_item_title_color));
		}

		return convertView;
	}

	/**
	 * Set the sessions list
	 * 
	 * @param sessions
	 *            list of sessions
	 * @param activeSession active session
	 */
	public void setSessions(List<PluginSession> sessions, PluginSession activeSession) {
		mSessions = sessions;
		mActiveSession = activeSession;
		// Runs after both fields are assigned, so the redraw sees the new list and the new active
		// session together.
		notifyDataSetChanged();
	}

	/**
	 * Checks if is last item.
	 *
	 * @param position
	 *            the position
	 * @return true, if is last item
	 */
	private boolean isLastItem(int position) {
		// A null or empty list has no last position, so this returns false.
		if (mSessions != null && mSessions.size() > 0 && mSessions.size() - 1 == position) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Simple Class to hold the views
	 */
	private class SessionViewHolder {

		/** Icon */
		ImageView icon;
		/** Title */
		TextView title;
		/** Subtitle */
		TextView subtitle;
		/** Notification icon */
		ImageView notificationIcon;
		/** Separator */
		View separator;
	}
}
