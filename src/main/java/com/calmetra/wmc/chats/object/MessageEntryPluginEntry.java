package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garvivan.extension.library.utils.ExtensionConsumerReceiver;
import com.garvivan.extension.manager.ExtensionsManager;
import com.garvivan.extension.manager.ObjectView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.utils.Utils;

/**
 * Entry type set as side files transfer messages.Set default messages view to use plugins
 */
public class MessageEntryPluginEntry extends MessageEntry {

    private static final String TAG = "MessageEntryPluginEntry";

    // Store Activity
    private Activity mActivity;

    /**
     * Default constructor
     *  @param activity Activity
     * @param chatFragment The chat fragment associated with this message
     * @param entry    File Transfer Entry
     */
    public MessageEntryPluginEntry(Activity activity, BaseChatFragment chatFragment, Entry entry) {
        super(entry);

        mActivity = activity;
        this.mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        EntryWrapper messageWrapper = mMessageWrapper;
        // All rendering is in getPluginView, which takes the wrapper as a parameter.
        return getPluginView(position, convertView, parent, inflater, messageWrapper);
    }

    /**
     * Get the view associated with this message
     *
     * @param convertView convertView
     * @param parent      Parent view
     * @param position    position
     * @param inflater    Inflater
     * @return View
     */
    public View getPluginView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, EntryWrapper messageWrapper) {

        PluginViewHolder holder;
        // Views are also rebuilt when the direction changes, because incoming and outgoing use
        // different layouts. The cast in the last clause runs only after the instanceof check has
        // passed.
        if (convertView == null || (convertView.getTag() == null) ||
                !(convertView.getTag() instanceof PluginViewHolder) ||
                (messageWrapper.getEntry().isIncoming() != ((PluginViewHolder) convertView.getTag()).incoming)) {

            // No view available for the current position, so we're creating a new one
            int resource = messageWrapper.getEntry().isIncoming() ? R.layout.chat_balloon_left_plugin : R.layout.chat_balloon_right_plugin;
            convertView = inflater.inflate(resource, parent, false);

            holder = new PluginViewHolder();
            holder.incoming = messageWrapper.getEntry().isIncoming();
            holder.time = (FontTextView) convertView.findViewById(R.id.tv_message_time);
            holder.remoteViewsLayout = (ViewGroup) convertView.findViewById(R.id.remoteview);
            holder.textView = (TextView) convertView.findViewById(R.id.text_view);
            holder.mainContainerBase = (RelativeLayout) convertView.findViewById(R.id.rl_message_container);
            holder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_container);
            holder.messageWrapper = (FrameLayout) convertView.findViewById(R.id.fl_message_wrapper);
            holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);

            convertView.setTag(holder);
        } else {
            holder = (PluginViewHolder) convertView.getTag();
        }

        // Recycled holders still carry the previous entry's listeners, text and remote views, so
        // they are cleared before binding.
        resetView(convertView, holder);

        // According to whether this balloon is an incoming or an outgoing message,
        // we set the background resources accordingly
        setBackgroundResource(holder.mainContainerBase, holder.messageContainer,
                messageWrapper.getEntry().isIncoming(), false, null);

        // This assumes every plugin entry wraps a FileTransferEntry.
        FileTransferEntry mEntry = (FileTransferEntry) messageWrapper.getEntry();
        FileTransferInfo info = mEntry.getData();
        ObjectView objectView;
        Context context = mActivity.getApplicationContext();
        final ExtensionConsumerReceiver pluginConsumerReceiver = PluginApi.getExtensionReceiver();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | draw plugin balloon");
        // For base64 content, incoming messages use the decoded content as the plugin consumer id
        // and outgoing ones use the temp filename. Other files use their full path.
        if (FileStore.isBase64(info.getFilePath())) {
            String consumerId = info.isIncoming() ? new String(FileStoreBase64.extract(info.getFilePath())) : info.getFilePath().getTempFilename();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | getObjectView(base64) | consumerId : " + consumerId + " | mimeType : " + info.getFileType().toString());
            objectView = ExtensionsManager.getInstance(context).getObjectView(context, consumerId, info.getFileType().toString(), pluginConsumerReceiver, null, true);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | getObjectView | consumerId : " + FileStore.fullpath(info.getFilePath()) + " | mimeType : " + info.getFileType().toString());
            objectView = ExtensionsManager.getInstance(context).getObjectView(context, FileStore.fullpath(info.getFilePath()), info.getFileType().toString(), pluginConsumerReceiver, null, true);
        }

        // There are four outcomes: no plugin (show the raw base64 text), still loading (blank),
        // plugin data without remote views (title/text), or remote views to inflate.
        if (objectView == null) {
            // No plugin to manage this mime type
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | getObjectView == null");
            holder.textView.setVisibility(View.VISIBLE);
            String text = getBase64String(info);
            if (TextUtils.isEmpty(text)) {
                holder.textView.setText("Error retrieving informations");
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | set base64 text");
                holder.textView.setText(text);
                Linkify.addLinks(holder.textView, Linkify.ALL);
            }
        } else if (objectView.isLoading()) {
            // Plugin still loading
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | getObjectView isLoading");
            // The text view is left hidden by resetView, so nothing is shown until the plugin
            // finishes loading.
            holder.textView.setText(null);
        } else if (objectView.getRemoteViews() == null) {
            // Without remote views or a bundle, this falls back to the inline base64 text, the
            // same as when no plugin exists.
            if (objectView.getObjectBundle() == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | objectView.getObjectBundle() == null");
                holder.textView.setVisibility(View.VISIBLE);
                String text = getBase64String(info);
                if (TextUtils.isEmpty(text)) {
                    holder.textView.setText("Error retrieving informations");
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | set base64 text");
                    holder.textView.setText(text);
                    Linkify.addLinks(holder.textView, Linkify.ALL);
                }
            } else {
                // objectBundle != null
                String title = objectView.getObjectBundle().getString("action_extra_title");
                String text = objectView.getObjectBundle().getString("action_extra_text");
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | title : " + title + " | text : " + text);

                // Title and text are both shown as "title<br/>text". If only one is present, it is
                // shown alone. With neither, the base64 text is used if there is any.
                if (TextUtils.isEmpty(text)) {
                    if (TextUtils.isEmpty(title)) {
                        String base64Text = getBase64String(info);
                        if (TextUtils.isEmpty(base64Text)) {
                            // The text view stays GONE from resetView, so the balloon shows no
                            // text.
                            holder.textView.setText(null);
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | set base64 text");
                            holder.textView.setVisibility(View.VISIBLE);
                            holder.textView.setText(base64Text);
                            Linkify.addLinks(holder.textView, Linkify.ALL);
                        }
                    } else {
                        holder.textView.setVisibility(View.VISIBLE);
                        holder.textView.setText(Html.fromHtml(title));
                        Linkify.addLinks(holder.textView, Linkify.ALL);
                    }
                } else {
                    if (TextUtils.isEmpty(title)) {
                        holder.textView.setVisibility(View.VISIBLE);
                        holder.textView.setText(Html.fromHtml(text));
                        Linkify.addLinks(holder.textView, Linkify.ALL);
                    } else {
                        holder.textView.setVisibility(View.VISIBLE);
                        holder.textView.setText(Html.fromHtml(title + "<br/>" + text));
                        Linkify.addLinks(holder.textView, Linkify.ALL);
                    }
                }
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getPluginView | Remote Views are available, displays it");
            try {
                // resetView emptied remoteViewsLayout, so reused views do not stack remote views.
                View remoteView = objectView.getRemoteViews().apply(mActivity, holder.remoteViewsLayout);
                holder.remoteViewsLayout.addView(remoteView);
                holder.textView.setText(null);
                // To prevent the remote view to consumes the event long click
                remoteView.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));
                // To prevent the remote view to consumes the event long click
                holder.remoteViewsLayout.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));
            } catch (InflateException | Resources.NotFoundException e) {
                // Inflation failure is only logged. The layout stays empty and the text view
                // hidden.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "getPluginView | Error inflating the remote view from " + objectView.getRemoteViews().getPackage());
            }
        }

        //Do not show anything related to time
        holder.time.setVisibility(View.GONE);

        // Set delete mode if delete is activated
        setDeleteMode(holder, holder.messageWrapper);

        // Set a long click listener on the entire message entry, so the user can open the select background dialog
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing outside the balloon opens background selection. The balloon itself
                // has its own long-click listener below.
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        // Clicks on the entry outside the message container are handled as empty space clicks
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });

        // Do not play sound when you click on the conversation
        convertView.setSoundEffectsEnabled(false);

        // Setting a listener, even null, makes the container clickable. Taps on it are then
        // consumed and do not reach the entry's empty-space handler.
        holder.messageContainer.setOnClickListener(null);
        holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));

        // Set the margins according to the balloon side
        if (info.isIncoming()) {
            // Reset left margin
            Utils.setLeftMargin(holder.mainContainerBase, 0);

            // Set right margin
            Utils.setRightMargin(holder.mainContainerBase, mChatFragment.marginBalloon);
        } else {
            // Reset right margin
            Utils.setRightMargin(holder.mainContainerBase, 0);

            // Set left margin
            Utils.setLeftMargin(holder.mainContainerBase, mChatFragment.marginBalloon);
        }

        setOncallMessageStatus(convertView);

        return convertView;
    }

    /**
     * Returns an empty string for non-base64 paths, so the callers' isEmpty checks cover both
     * cases.
     */
    private String getBase64String(FileTransferInfo info) {
        String text = "";
        if (FileStore.isBase64(info.getFilePath()))
            text = new String(FileStoreBase64.extract(info.getFilePath()));
        return text;
    }

    /**
     * Initialize the view when being reused
     *
     * @param view   {@link View}
     * @param holder {@link PluginViewHolder}
     */
    private void resetView(View view, PluginViewHolder holder) {
        // Cleared here because getPluginView sets new listeners on every bind.
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);

        holder.time.setText("");
        holder.time.setVisibility(View.GONE);
        holder.remoteViewsLayout.removeAllViews();
        holder.textView.setText("");
        holder.textView.setVisibility(View.GONE);
        holder.remoteViews = null;
    }

    @Override
    public int getViewType() {
        // Direction selects the view type, so the adapter does not hand an incoming row's view to
        // an outgoing row.
        return isIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING.ordinal() :
                MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING.ordinal();
    }

    /**
     * Called when the user clicks on some random space at the bottom of the chat adapter
     */
    private void emptySpaceClicked() {
        mChatFragment.emptySpaceClicked();
    }

    /**
     * incoming records which balloon layout was inflated. getPluginView compares it to decide
     * whether the view can be reused.
     */
    private class PluginViewHolder extends InstantMessageViewHolder {
        boolean incoming;
        TextView textView;
        RemoteViews remoteViews;
        ViewGroup remoteViewsLayout;
        RelativeLayout mainContainerBase;
        LinearLayout messageContainer;
        FrameLayout messageWrapper;
    }
}
