/*
 * Builds the chat bubble for a plugin message. A recycled row is reused only if its tag is a
 * PluginViewHolder inflated for the same direction. Otherwise the incoming or outgoing plugin
 * layout is inflated and every child view is cached in a new holder. The shared
 * setPluginViewComponents then fills the content. Finally, the entry's FileTransferInfo supplies
 * the sender URI for the group sender line and the bubble background.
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
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.components.FontTextView;

public class PluginMessageRenderer extends PluginMessageEntry {

    public PluginMessageRenderer(Activity activity, BaseChatFragment adapter, HistoryEntry entry, boolean shouldRequestToInstall) {
        // shouldRequestToInstall is passed unchanged to the base entry.
        super(activity, adapter, entry, shouldRequestToInstall);
    }

    @Override
    View inflateView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, HistoryEntryPreview entry) {
        View view;
        View convertViewTmp = convertView;

        PluginViewHolder viewHolder;
        // hasLink holds whether the row was inflated for an incoming entry. A mismatch with the
        // current entry, a null view, or a missing or different tag forces a new inflate.
        if (convertViewTmp == null || convertViewTmp.getTag() == null || !(convertViewTmp.getTag() instanceof PluginViewHolder) ||
                HistoryEntryUtils.isIncoming(entry.getEntry()) != ((PluginViewHolder) convertViewTmp.getTag()).hasLink) {

            view = HistoryEntryUtils.isIncoming(entry.getEntry()) ? inflater.inflate(R.layout.group_chat_balloon_left_plugin, parent, false) : inflater.inflate(R.layout.chat_balloon_right_plugin, parent, false);

            viewHolder = new PluginViewHolder();
            // Set from the entry's incoming state, which the reuse check above compares against on
            // the next call.
            viewHolder.hasLink = HistoryEntryUtils.isIncoming(entry.getEntry());
            viewHolder.participantName = (FontTextView) view.findViewById(R.id.tv_message_status);
            viewHolder.remoteViewsContainer = (ViewGroup) view.findViewById(R.id.remoteview);
            viewHolder.messageText = (TextView) view.findViewById(R.id.text_view);
            viewHolder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.rl_message_container);
            viewHolder.pluginBalloon = (LinearLayout) view.findViewById(R.id.ll_message_container);
            viewHolder.pluginFrame = (FrameLayout) view.findViewById(R.id.fl_message_wrapper);
            viewHolder.pluginContainerLayout = (LinearLayout) view.findViewById(R.id.ll_message_wrapper);
            viewHolder.selectBox = (CheckBox) view.findViewById(R.id.cb_delete);
            viewHolder.statusBar = (RelativeLayout) view.findViewById(R.id.rl_status_bar);
            // The remaining lookups cache the action container, its icon, both texts and both
            // buttons, the loading layout and the three status icons, so setPluginViewComponents
            // can reach them without searching the tree.
            viewHolder.actionButton = (LinearLayout) view.findViewById(R.id.rl_no_plugin_installed_container);
            viewHolder.iconImage = (ImageView) view.findViewById(R.id.iv_no_plugin_installed_icon);
            viewHolder.titleText = (TextView) view.findViewById(R.id.tv_no_plugin_installed_name);
            viewHolder.subtitleText = (TextView) view.findViewById(R.id.tv_no_plugin_installed_message);
            viewHolder.storeButton = (TextView) view.findViewById(R.id.tv_no_plugin_installed_button1);
            viewHolder.linkButton = (TextView) view.findViewById(R.id.tv_no_plugin_installed_button2);
            viewHolder.loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_download);
            viewHolder.placeholderIcon = (ImageView) view.findViewById(R.id.iv_open_icon);
            viewHolder.sendingIcon = (ImageView) view.findViewById(R.id.iv_message_status);
            viewHolder.deliveryIcon = (ImageView) view.findViewById(R.id.iv_message_status_failed);
            viewHolder.statusIcon = (ImageView) view.findViewById(R.id.iv_sending_animation);

            // Caching the holder on the view lets later calls skip these lookups.
            view.setTag(viewHolder);

        } else {
            view = convertViewTmp;
            viewHolder = (PluginViewHolder) view.getTag();
        }

        // Content is bound before the sender line, status bar and background are applied.
        setPluginViewComponents(position, viewHolder, view, entry);

        // Expects the entry data to be a FileTransferInfo; its from URI drives both the sender
        // line and the bubble background.
        FileTransferInfo ftInfo = (FileTransferInfo) ((HistoryEntryData) entry.getEntry()).getData();

        bindGroupSender(activity, entry.getEntry(), ftInfo.getFrom(), view);
        setStatusBarVisibility(viewHolder.statusBar);

        setBackgroundResource(viewHolder.bubbleLayout, viewHolder.pluginBalloon, HistoryEntryUtils.isIncoming(entry.getEntry()), true, ftInfo.getFrom());

        return view;
    }

    @Override
    public int getViewType() {
        // The direction selects one of two view type values.
        return isIncoming() ? 27 : 28;
    }

}
