/*
 * Shows a chat history entry that holds plugin content as a list row. A recycled row is reused
 * only if its holder was built for the same direction, incoming or outgoing; otherwise the left or
 * right layout is inflated and its child views are cached in a PluginViewHolder stored as the
 * row's tag. The inherited setPluginViewComponents then fills the cached views. After that the
 * bubble background is chosen, and getViewType keeps incoming and outgoing rows in separate types.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.HistoryEntry;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.components.FontTextView;

public class PluginBalloon extends PluginMessageEntry {

	public PluginBalloon(Activity activity, BaseChatFragment chatFragment, HistoryEntry entry, boolean selectionMode) {
		super(activity, chatFragment, entry, selectionMode);
	}

	@Override
	View inflateView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
			HistoryEntryPreview preview) {
		PluginViewHolder holder;
		// hasLink records whether the holder's layout was inflated for an incoming entry. Reusing
		// a row built for the other direction would show the wrong left or right bubble, so a
		// mismatch falls through to a fresh inflate.
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof PluginViewHolder &&
				(HistoryEntryUtils.isIncoming(preview.getEntry()) == ((PluginViewHolder) convertView.getTag()).hasLink)) {
			holder = (PluginViewHolder) convertView.getTag();
		} else {
			if (HistoryEntryUtils.isIncoming(preview.getEntry())) {
				convertView = inflater.inflate(R.layout.chat_balloon_left_plugin, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.chat_balloon_right_plugin, parent, false);
			}
			holder = new PluginViewHolder();
			// This is the value the reuse check above compares against on later calls with this
			// row.
			holder.hasLink = HistoryEntryUtils.isIncoming(preview.getEntry());
			holder.messageStatus = (FontTextView) convertView.findViewById(R.id.tv_message_status);
			holder.remoteViewsContainer = (ViewGroup) convertView.findViewById(R.id.remoteview);
			holder.messageText = (TextView) convertView.findViewById(R.id.text_view);
			holder.bubbleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_message_container);
			holder.pluginBalloon = (LinearLayout) convertView.findViewById(R.id.ll_message_container);
			holder.pluginFrame = (FrameLayout) convertView.findViewById(R.id.fl_message_wrapper);
			holder.pluginContainerLayout = (LinearLayout) convertView.findViewById(R.id.ll_message_wrapper);
			holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);
			holder.placeholderIcon = (LinearLayout) convertView.findViewById(R.id.rl_no_plugin_installed_container);
			holder.iconImage = (ImageView) convertView.findViewById(R.id.iv_no_plugin_installed_icon);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_no_plugin_installed_name);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.tv_no_plugin_installed_message);
			holder.storeButton = (TextView) convertView.findViewById(R.id.tv_no_plugin_installed_button1);
			holder.linkButton = (TextView) convertView.findViewById(R.id.tv_no_plugin_installed_button2);
			holder.loadingLayout = (RelativeLayout) convertView.findViewById(R.id.rl_download);
			holder.actionButton = (ImageView) convertView.findViewById(R.id.iv_open_icon);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_message_status);
			holder.failedStatusIcon = (ImageView) convertView.findViewById(R.id.iv_message_status_failed);
			holder.sendingAnimation = (ImageView) convertView.findViewById(R.id.iv_sending_animation);
			holder.statusBar = (RelativeLayout) convertView.findViewById(R.id.rl_status_bar);
			// Storing the holder as the tag lets the next call for this recycled row skip all the
			// findViewById lookups.
			convertView.setTag(holder);
		}

		// This must run before the background step, which reads placeholderIcon's visibility as
		// this call leaves it.
		setPluginViewComponents(position, holder, convertView, preview);

		// Set background resource
		if ((holder.placeholderIcon != null) && (holder.placeholderIcon.getVisibility() == View.VISIBLE) && (HistoryEntryUtils.isIncoming(preview.getEntry()))) {
			setBackgroundResource(holder.bubbleLayout, holder.placeholderIcon, true, false, null);
		} else {
			setBackgroundResource(holder.bubbleLayout, holder.pluginBalloon, HistoryEntryUtils.isIncoming(preview.getEntry()), false, null);
		}

		return convertView;
	}

	@Override
	public int getViewType() {
		// Incoming and outgoing plugin balloons use separate view types
		return isIncoming() ? 6 : 7;
	}
}
