/*
 * Binds a chat row that carries a file transfer to plugin views, choosing among three
 * presentations. The first is a link card for the media type checked by
 * MediaTypeUtils.isDropboxType. The second is a loading state for incoming transfers awaiting
 * acceptance. The third is a plugin balloon built from the extension manager's object view, shown
 * either as inflated remote views or as text. setPluginViewComponents first calls resetViews so a
 * recycled row sheds listeners, text and remote views from its previous message, then fills the
 * PluginViewHolder, and last sets margins and, for outgoing transfers, the status icon. Where no
 * remote views exist, bindPluginBubble may draw a styled bubble instead of plain linked text, and
 * a received plugin object is reported at most once per entry instance.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garvivan.extension.library.utils.ExtensionConsumerReceiver;
import com.garvivan.extension.manager.ExtensionsManager;
import com.garvivan.extension.manager.ObjectView;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.plugin.BubbleStyle;
import com.calmetra.wmc.plugin.ChatUriBuilder;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginParticipant;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.plugin.parser.PluginUtils;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;

import java.util.List;

/**
 * Subclasses supply the row layout through inflateView. This class holds the per-row state that
 * survives rebinds of the same entry: the hosting activity, the one-time report flag and the
 * bubble switch.
 */
public abstract class PluginMessageEntry extends MessageItem2 {

    private static final String TAG = "MessageEntryPluginEntry";

    protected Activity activity;
    /**
     * pluginObjectSent makes the received-object report fire at most once for this instance across
     * repeated binds. bubbleDisabled, fixed at construction, makes bindPluginBubble return false
     * at once, so text is always shown plainly.
     */
    private boolean pluginObjectSent, bubbleDisabled;

    /**
     * The fragment is stored in the inherited adapter field. Later calls rely on it for
     * isInDeleteMode, the balloon margins, showBackgroundSelectionDialog, emptySpaceClicked and
     * createLongClickListener.
     */
    public PluginMessageEntry(Activity activity, BaseChatFragment adapter, HistoryEntry historyEntry, boolean bubbleDisabled) {
        super(historyEntry);
        this.activity = activity;
        this.adapter = adapter;
        this.bubbleDisabled = bubbleDisabled;
    }

    /**
     * Delegates straight to the subclass's inflateView with the inherited chatEntry. The
     * ChatAdapter argument is not passed on; the fragment stored at construction is used instead.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        return inflateView(position, convertView, parent, inflater, chatEntry);
    }

    /**
     * Fill the plugin view
     *
     * @param convertView       View to fill data in
     * @param historyEntryEntry History entry
     * @return Completed view to render on screen
     */
    public View setPluginViewComponents(final int position, final PluginViewHolder pluginViewHolder,
                                        View convertView, HistoryEntryPreview historyEntryEntry) {
        // Reset view in case any policies were processed already
        resetViews(convertView, pluginViewHolder);

        // Casts without checks: the entry must be a HistoryEntryData whose data is a
        // FileTransferInfo, or a ClassCastException is thrown here.
        FileTransferInfo fileTransferInfo = (FileTransferInfo) ((HistoryEntryData) historyEntryEntry.getEntry()).getData();
        // The application context is used for the extension manager and bubble drawables. The
        // activity itself is kept for Glide, toasts and starting activities, which need an
        // activity context.
        Context context = activity.getApplicationContext();

        // Hidden and unbound so a recycled row does not keep the link card's button or its click
        // handler from an earlier message. The link branch below turns it back on.
        if (pluginViewHolder.actionButton != null) {
            pluginViewHolder.actionButton.setVisibility(View.GONE);
            pluginViewHolder.actionButton.setOnClickListener(null);
        }

        // Restores default icon gravity and subtitle margins for every non-link row. The base64
        // link branch changes them to centred and zero, and a recycled view would otherwise keep
        // that layout.
        if (!MediaTypeUtils.isDropboxType(fileTransferInfo.getFileType())) {
            // Set default state
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pluginViewHolder.iconImage.getLayoutParams();
            params.gravity = Gravity.NO_GRAVITY;
            pluginViewHolder.iconImage.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) pluginViewHolder.subtitleText.getLayoutParams();
            params.bottomMargin = (int) activity.getResources().getDimension(R.dimen.margin_8dp);
            params.topMargin = (int) activity.getResources().getDimension(R.dimen.margin_4dp);
            pluginViewHolder.subtitleText.setLayoutParams(params);
        }

        if (MediaTypeUtils.isDropboxType(fileTransferInfo.getFileType())) {
            // Looks up the plugin registered under a fixed key. When it is missing, the generic
            // add-on icon is shown instead of the plugin's logo and colour.
            PluginDetails plugin = PluginsInfoManager.getInstance().getPlugin("dropbox");

            if (plugin == null) {
                pluginViewHolder.iconImage.setImageResource(R.drawable.vf_ic_add_on);
            } else {
                // Set optional background colour first
                String placeholderColor = plugin.getPlaceholderColour();
                // Builds an anti-aliased oval behind the icon. A colour such as ff8800 becomes
                // #ff8800 before Color.parseColor, which throws IllegalArgumentException on a
                // string it cannot read.
                if (!TextUtils.isEmpty(placeholderColor)) {
                    // Make sure we have a hash added
                    if (!placeholderColor.startsWith("#")) {
                        placeholderColor = "#" + placeholderColor;
                    }

                    ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                    drawable.getPaint().setColor(Color.parseColor(placeholderColor));
                    drawable.getPaint().setAntiAlias(true);
                    AppUtils.setBackgroundDrawable(pluginViewHolder.iconImage, drawable);
                }

                // Set the plugin bubble image
                Glide.with(activity)
                        .load(FileStore.fullpath(new FileStorePath(plugin.getPlaceholderLogo())))
                        .into(pluginViewHolder.iconImage);
            }

            // Show bubble placeholder
            pluginViewHolder.placeholderIcon.setVisibility(View.VISIBLE);

            // Set main title
            pluginViewHolder.titleText.setText(R.string.view_dropbox_file);
            // Only a payload stored inline as base64 is parsed for a link. For any other path the
            // button keeps the null click listener set above, so tapping it does nothing.
            if (FileStore.isBase64(fileTransferInfo.getFilePath())) {
                // Adjust icon gravity
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pluginViewHolder.iconImage.getLayoutParams();
                // Centres the icon and removes the subtitle's margins, since the subtitle here
                // carries the extension and size lines beside the icon.
                params.gravity = Gravity.CENTER_VERTICAL;
                pluginViewHolder.iconImage.setLayoutParams(params);
                // Adjust bottom margin
                params = (LinearLayout.LayoutParams) pluginViewHolder.subtitleText.getLayoutParams();
                params.bottomMargin = 0;
                params.topMargin = 0;
                pluginViewHolder.subtitleText.setLayoutParams(params);

                byte[] base64Bytes = FileStoreBase64.extract(fileTransferInfo.getFilePath());
                // A null extraction becomes an empty string so the AppUtils parsers never receive
                // null. The bytes are decoded with the platform default charset.
                String base64Content = base64Bytes == null ? "" : new String(base64Bytes);
                final String link = AppUtils.extractLink(base64Content);

                if (!TextUtils.isEmpty(link)) {
                    String fileSize = AppUtils.extractFileSize(base64Content);
                    String fileExtension = AppUtils.extractFileExtension(base64Content);

                    // Format displays
                    if ("0.0KB".equalsIgnoreCase(fileSize)) {
                        fileSize = "";
                    }
                    fileExtension = fileExtension.toUpperCase();

                    // Create displayed text
                    String extraInfo;
                    // Chooses what to show from the two values: both values joined by a newline,
                    // the extension alone, the size alone, or an empty string when neither is
                    // known.
                    if (!TextUtils.isEmpty(fileSize) && !TextUtils.isEmpty(fileExtension)) {
                        // Include File size and extension
                        extraInfo = fileExtension + "\n" + fileSize;
                    } else if (!TextUtils.isEmpty(fileExtension)) {
                        // Include only file extension
                        extraInfo = fileExtension;
                    } else {
                        // Include only file size
                        extraInfo = !TextUtils.isEmpty(fileSize) ? fileSize : "";
                    }

                    pluginViewHolder.subtitleText.setText(extraInfo);
                    pluginViewHolder.subtitleText.setVisibility(View.VISIBLE);

                    // Set click behaviour
                    pluginViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // Opens the link as text/html in whatever activity handles it. Any
                                // failure, for example no activity able to handle the intent, is
                                // caught and shown as a short error toast.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(link), "text/html");
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(activity, R.string.chat_open_file_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Without a parsable link the card is still tappable, but a tap only reports
                    // the open error.
                    pluginViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(activity, R.string.chat_open_file_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            // Hides plugin balloon
            pluginViewHolder.pluginFrame.setVisibility(View.GONE);
            // The container is null-checked here and wherever else it is shown or hidden, so the
            // holder may leave it unset.
            if (pluginViewHolder.pluginContainerLayout != null) {
                pluginViewHolder.pluginContainerLayout.setVisibility(View.GONE);
            }
            // The link card replaces the balloon. It keeps the standard long-press handling, and
            // the store and link buttons stay hidden because they belong to the plugin bubble.
            pluginViewHolder.actionButton.setVisibility(View.VISIBLE);
            pluginViewHolder.actionButton.setOnLongClickListener(createLongClickListener(adapter, position, convertView));
            pluginViewHolder.storeButton.setVisibility(View.GONE);
            pluginViewHolder.linkButton.setVisibility(View.GONE);

            // Styling is applied after the visibility changes, on the action button rather than
            // the plugin frame.
            configureActionBalloon(pluginViewHolder, pluginViewHolder.actionButton);

        } else if (fileTransferInfo.isIncoming() && fileTransferInfo.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
            // Accepts the incoming transfer only when storage permission is already granted.
            // Otherwise the row stays in its loading state, and tapping the balloon asks for the
            // permission; this branch does not accept the transfer after that request.
            if (PermissionHelper.hasPermission(convertView.getContext(),
                    PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                COMLibApp.comLibInstance().apis().fileTransfer()
                        .acceptFileTransfer(fileTransferInfo.getId(), null);
            }

            // Shows the loading layout in place of the plugin frame while acceptance is pending.
            // resetViews hides the loading layout again on the next bind.
            pluginViewHolder.loadingLayout.setVisibility(View.VISIBLE);
            pluginViewHolder.pluginFrame.setVisibility(View.GONE);
            if (pluginViewHolder.pluginContainerLayout != null) {
                pluginViewHolder.pluginContainerLayout.setVisibility(View.GONE);
            }

            // This listener is cleared at the end of the balloon branch, so a recycled row does
            // not ask for permission on a normal plugin message.
            pluginViewHolder.pluginBalloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionHelper.requestPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
                }
            });
        } else {
            // Show Plugin balloon
            pluginViewHolder.pluginFrame.setVisibility(View.VISIBLE);
            if (pluginViewHolder.pluginContainerLayout != null) {
                pluginViewHolder.pluginContainerLayout.setVisibility(View.VISIBLE);
            }
            // The receiver is handed to the extension manager with each object view request.
            ExtensionConsumerReceiver extensionConsumerReceiver = PluginApi.getExtensionReceiver();

            Logger.debug(TAG, "getPluginView | draw plugin balloon");

            // Draw plugin content
            ObjectView objectView;
            // The consumer id sent to the extension manager is either the decoded inline payload,
            // with an empty string when extraction yields null, or the full file-store path. In
            // both cases the MIME type is the transfer's file type.
            if (FileStore.isBase64(fileTransferInfo.getFilePath())) {
                byte[] content = FileStoreBase64.extract(fileTransferInfo.getFilePath());
                String consumerId;
                if (content == null) {
                    consumerId = "";
                } else {
                    consumerId = new String(content);
                }
                Logger.debug(TAG, "getPluginView | getObjectView(base64) | consumerId : " + consumerId
                        + " | mimeType : " + fileTransferInfo.getFileType().toString());
                objectView = ExtensionsManager.getInstance(context)
                        .getObjectView(context,
                                consumerId,
                                fileTransferInfo.getFileType().toString(),
                                extensionConsumerReceiver,
                                null,
                                true);

            } else {
                Logger.debug(TAG, "getPluginView | getObjectView | consumerId : " + FileStore.fullpath(fileTransferInfo.getFilePath())
                        + " | mimeType : " + fileTransferInfo.getFileType().toString());
                objectView = ExtensionsManager.getInstance(context)
                        .getObjectView(context,
                                FileStore.fullpath(fileTransferInfo.getFilePath()),
                                fileTransferInfo.getFileType().toString(),
                                extensionConsumerReceiver,
                                null,
                                true);
            }

            // Without an object view, the text from AppUtils.getBase64String is shown. It is drawn
            // as a plugin bubble when bindPluginBubble succeeds, otherwise as plain text with
            // links, and link taps are disabled by dropping the movement method in delete mode.
            if (objectView == null) {
                Logger.debug(TAG, "getPluginView | getObjectView == null");

                String text = AppUtils.getBase64String(fileTransferInfo);
                if (!TextUtils.isEmpty(text)) {
                    Logger.debug(TAG, "getPluginView | set base64 text");
                    pluginViewHolder.messageText.setVisibility(View.VISIBLE);
                    if (!bindPluginBubble(context, pluginViewHolder, fileTransferInfo, text, position, convertView)) {
                        pluginViewHolder.messageText.setText(text);
                        AppUtils.addLinks(pluginViewHolder.messageText);
                        if (adapter.isInDeleteMode()) {
                            pluginViewHolder.messageText.setMovementMethod(null);
                        }

                        // Report the received plugin object only once
                        if (!pluginObjectSent && ExtensionsManager.getInstance(context)
                                .getExtensionInfo(fileTransferInfo.getFileType().toString()) != null) {
                            pluginObjectSent = true;
                            // Group chats need the conversation's participant list, fetched off
                            // the UI thread. A one-to-one chat uses the peer's user id directly as
                            // the conversation id.
                            if (GroupChatUtils.isGroupChatURI(fileTransferInfo.getPeer())) {
                                sendGroupChatPluginObject(fileTransferInfo);
                            } else {
                                String userId = PluginUtils.getUserId(fileTransferInfo.getPeer());
                                PluginUtils.pluginObjectReceived(fileTransferInfo,
                                        PluginUtils.getUserId(fileTransferInfo.getFrom()), userId);
                            }
                        }
                    }
                }

            } else if (objectView.isLoading()) {
                // While the extension is still producing its view, the text is cleared.
                // messageText stays hidden from resetViews.
                Logger.debug(TAG, "getPluginView | getObjectView isLoading");
                pluginViewHolder.messageText.setText(null);

            } else if (objectView.getRemoteViews() == null) {
                // With neither remote views nor an object bundle, this falls back to the same
                // base64 text path as a missing object view, but makes no report.
                if (objectView.getObjectBundle() == null) {
                    Logger.debug(TAG, "getPluginView | objectView.getObjectBundle() == null");
                    String text = AppUtils.getBase64String(fileTransferInfo);
                    if (!TextUtils.isEmpty(text)) {
                        Logger.debug(TAG, "getPluginView | set base64 text");
                        pluginViewHolder.messageText.setVisibility(View.VISIBLE);
                        if (!bindPluginBubble(context, pluginViewHolder, fileTransferInfo, text, position, convertView)) {
                            pluginViewHolder.messageText.setText(text);
                            AppUtils.addLinks(pluginViewHolder.messageText);
                            if (adapter.isInDeleteMode()) {
                                pluginViewHolder.messageText.setMovementMethod(null);
                            }
                        }
                    }
                } else {
                    // Both values are read from fixed bundle keys. Either may be null or empty,
                    // and the four combinations are handled below.
                    String title = objectView.getObjectBundle().getString("action_extra_title");
                    String subtitle = objectView.getObjectBundle().getString("action_extra_text");
                    Logger.debug(TAG, "getPluginView | title : " + title + " | text : " + subtitle);

                    // An empty subtitle and empty title fall back to the base64 text. A title
                    // alone is rendered as HTML. Html.fromHtml(String) is deprecated from API 24
                    // but still parses.
                    if (TextUtils.isEmpty(subtitle)) {
                        if (TextUtils.isEmpty(title)) {
                            String text = AppUtils.getBase64String(fileTransferInfo);
                            if (TextUtils.isEmpty(text)) {
                                pluginViewHolder.messageText.setText(null);
                            } else {
                                Logger.debug(TAG, "getPluginView | set base64 text");
                                if (!bindPluginBubble(context, pluginViewHolder, fileTransferInfo, text, position, convertView)) {
                                    pluginViewHolder.messageText.setVisibility(View.VISIBLE);
                                    pluginViewHolder.messageText.setText(text);
                                    AppUtils.addLinks(pluginViewHolder.messageText);
                                    if (adapter.isInDeleteMode()) {
                                        pluginViewHolder.messageText.setMovementMethod(null);
                                    }
                                }
                            }
                        } else if (!bindPluginBubble(context, pluginViewHolder, fileTransferInfo, title, position, convertView)) {
                            pluginViewHolder.messageText.setVisibility(View.VISIBLE);
                            Spanned text = Html.fromHtml(title);
                            pluginViewHolder.messageText.setText(text);
                            AppUtils.addLinks(pluginViewHolder.messageText);
                            if (adapter.isInDeleteMode()) {
                                pluginViewHolder.messageText.setMovementMethod(null);
                            }
                        }
                    } else {
                        // A subtitle alone is rendered as HTML, or handed to the bubble when one
                        // applies.
                        if (TextUtils.isEmpty(title)) {
                            if (!bindPluginBubble(context, pluginViewHolder, fileTransferInfo, subtitle, position, convertView)) {
                                pluginViewHolder.messageText.setVisibility(View.VISIBLE);
                                Spanned text = Html.fromHtml(subtitle);
                                pluginViewHolder.messageText.setText(text);
                                AppUtils.addLinks(pluginViewHolder.messageText);
                                if (adapter.isInDeleteMode()) {
                                    pluginViewHolder.messageText.setMovementMethod(null);
                                }
                            }
                        } else {
                            // Joins both into one HTML string. For example, title "Photo" and
                            // subtitle "Beach" become "Photo<br/>Beach", shown on two lines.
                            title += "<br/>" + subtitle;
                            if (!bindPluginBubble(context, pluginViewHolder, fileTransferInfo, title, position, convertView)) {
                                pluginViewHolder.messageText.setVisibility(View.VISIBLE);
                                Spanned text = Html.fromHtml(title);
                                pluginViewHolder.messageText.setText(text);
                                AppUtils.addLinks(pluginViewHolder.messageText);
                                if (adapter.isInDeleteMode()) {
                                    pluginViewHolder.messageText.setMovementMethod(null);
                                }
                            }
                        }
                    }
                }
            } else {
                Logger.debug(TAG, "getPluginView | Remote Views are available, displays it");

                View view;
                try {
                    // Inflates the extension's RemoteViews with the container as parent, then adds
                    // the result, which resetViews removes again on the next bind. Any inflation
                    // failure is only logged with the source package, and the container stays
                    // empty.
                    view = objectView.getRemoteViews().apply(activity.getApplicationContext(), pluginViewHolder.remoteViewsContainer);
                    pluginViewHolder.remoteViewsContainer.addView(view);
                    pluginViewHolder.messageText.setText(null);

                    // The long-press handler is set on both the inflated view and its container so
                    // a long-press anywhere over the plugin content gets the same handling as the
                    // balloon.
                    view.setOnLongClickListener(createLongClickListener(adapter, position, convertView));
                    pluginViewHolder.remoteViewsContainer.setOnLongClickListener(createLongClickListener(adapter,
                            position,
                            convertView));

                    // In delete mode only the root inflated view's click listener is removed.
                    // Click handlers deeper in the remote layout are left alone.
                    if (adapter.isInDeleteMode()) {
                        view.setOnClickListener(null);
                    }
                } catch (InflateException e) {
                    Logger.warn(TAG, "getPluginView | InflateException | Error inflating the remote view from "
                            + objectView.getRemoteViews().getPackage());

                } catch (Resources.NotFoundException e) {
                    Logger.warn(TAG, "getPluginView | Resources.NotFoundException | Error inflating the remote view from "
                            + objectView.getRemoteViews().getPackage());

                } catch (Exception e) {
                    Logger.warn(TAG, "getPluginView | Exception | Error inflating the remote view from "
                            + objectView.getRemoteViews().getPackage());
                }
            }

            // Clears the permission request a recycled row may still carry from the pending-accept
            // branch.
            pluginViewHolder.pluginBalloon.setOnClickListener(null);
        }

        // Hidden for all three presentations after binding. updateStatusIcon below also receives
        // this view.
        pluginViewHolder.participantName.setVisibility(View.GONE);

        // Applied after the frame's visibility has been set in whichever branch ran.
        configureBalloon(pluginViewHolder, pluginViewHolder.pluginFrame);

        // Long-pressing the row outside the balloon opens the background dialog, while
        // long-pressing the balloon goes through createLongClickListener. Both listeners are set
        // after resetViews has cleared the row's previous ones.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                adapter.showBackgroundSelectionDialog();
                return true;
            }
        });

        // A tap on the empty part of the row is forwarded to the fragment through
        // getBubbleMargins.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBubbleMargins();
            }
        });

        //Avoiding sounds when open context menu on pressing items in list
        convertView.setSoundEffectsEnabled(false);

        // Add on pressing event
        pluginViewHolder.pluginBalloon.setOnLongClickListener(createLongClickListener(adapter, position, convertView));

        // Margins handling
        if (fileTransferInfo.isIncoming()) {
            // Incoming rows sit flush left and reserve space on the right, wider for group chats.
            // Outgoing rows mirror this, flush right with the standard margin on the left.
            AppUtils.setLeftMargin(pluginViewHolder.bubbleLayout, 0);
            if (GroupChatUtils.isGroupChatURI(fileTransferInfo.getPeer())) {
                AppUtils.setRightMargin(pluginViewHolder.bubbleLayout, adapter.balloonMarginWide);
            } else {
                AppUtils.setRightMargin(pluginViewHolder.bubbleLayout, adapter.marginBalloon);
            }
        } else {
            AppUtils.setRightMargin(pluginViewHolder.bubbleLayout, 0);
            AppUtils.setLeftMargin(pluginViewHolder.bubbleLayout, adapter.marginBalloon);
        }

        if (!fileTransferInfo.isIncoming()) {
            // Counts a transfer as SMS when its tech is XMS or the peer URI uses the SMS scheme.
            // The default disposition branch below checks only the tech.
            boolean isSMSTech = FileTransferInfo.Tech.FT_TECH_XMS == fileTransferInfo.getTech() ||
                    URI.Schema.fromString(fileTransferInfo.getPeer().getScheme()) == URI.Schema.SCHEMA_SMS;
            int historyStatus = 0;
            // Only outgoing transfers get a status icon. Each transfer state maps to one numeric
            // status handed to updateStatusIcon; the values are only passed on here, not
            // interpreted.
            switch (fileTransferInfo.getState()) {
                case FT_STATE_FAILED:
                    historyStatus = 3;
                    updateStatusIcon(activity,
                            pluginViewHolder.sendingIcon,
                            pluginViewHolder.deliveryIcon,
                            pluginViewHolder.statusIcon,
                            pluginViewHolder.participantName,
                            historyStatus,
                            isSMSTech,
                            historyEntryEntry.getEntry(),
                            position,
                            convertView);
                    break;
                case FT_STATE_PENDING_ACCEPT:
                case FT_STATE_IDLE:
                case FT_STATE_CONNECTING:
                case FT_STATE_PRE_PROCESSING:
                case FT_STATE_SENDING:
                case FT_STATE_TRANSFERRING:
                    historyStatus = 6;
                    updateStatusIcon(activity,
                            pluginViewHolder.sendingIcon,
                            pluginViewHolder.deliveryIcon,
                            pluginViewHolder.statusIcon,
                            pluginViewHolder.participantName,
                            historyStatus,
                            isSMSTech,
                            historyEntryEntry.getEntry(),
                            position,
                            convertView);
                    break;
                case FT_STATE_TRANSFERRED:
                case FT_STATE_POST_PROCESSING:
                    // DISPLAYED deliberately falls through into DELIVERED. For example, DISPLAYED
                    // sets 2, the zero check fails, and 2 is passed on, while DELIVERED alone
                    // turns 0 into 1. In both cases updateStatusIcon runs exactly once.
                    switch (fileTransferInfo.getDispositionState()) {
                        case DISPOSITION_STATE_DISPLAYED:
                            historyStatus = 2;
                        case DISPOSITION_STATE_DELIVERED:
                            if (historyStatus == 0) {
                                historyStatus = 1;
                            }
                            updateStatusIcon(activity,
                                    pluginViewHolder.sendingIcon,
                                    pluginViewHolder.deliveryIcon,
                                    pluginViewHolder.statusIcon,
                                    pluginViewHolder.participantName,
                                    historyStatus,
                                    isSMSTech,
                                    historyEntryEntry.getEntry(),
                                    position,
                                    convertView);
                            break;
                        // Any other disposition uses updateStatusIconWithState with status 0 and
                        // the state from getTimeoutState instead of a fixed number.
                        default:
                            updateStatusIconWithState(activity,
                                    pluginViewHolder.sendingIcon,
                                    pluginViewHolder.deliveryIcon,
                                    pluginViewHolder.statusIcon,
                                    pluginViewHolder.participantName,
                                    0,
                                    getTimeoutState(fileTransferInfo),
                                    fileTransferInfo.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                                    historyEntryEntry.getEntry(),
                                    position,
                                    convertView);
                            break;
                    }
                    break;
                default:
                    historyStatus = 5;
                    updateStatusIcon(activity,
                            pluginViewHolder.sendingIcon,
                            pluginViewHolder.deliveryIcon,
                            pluginViewHolder.statusIcon,
                            pluginViewHolder.participantName,
                            historyStatus,
                            isSMSTech,
                            historyEntryEntry.getEntry(),
                            position,
                            convertView);
                    break;
            }
        }

        setStatusBarVisibility(pluginViewHolder.statusBar);

        // Oncall message
        if (!(this instanceof ContactSettings)) {
            setOncallMessageStatus(convertView);
        }

        return convertView;
    }

    /**
     * Returns true only when a styled bubble was drawn, and false tells the caller to show the
     * text itself. The checks run in order: the disabled switch, a plugin registered for the
     * transfer's MIME type, then that plugin's bubble style.
     */
    private boolean bindPluginBubble(Context context,
                                     PluginViewHolder pluginViewHolder,
                                     FileTransferInfo fileTransferInfo,
                                     String text,
                                     int position,
                                     View convertView) {
        if (bubbleDisabled) {
            return false;
        }
        final PluginDetails plugin = PluginsInfoManager
                .getInstance()
                .getPluginByMimeType(fileTransferInfo.getFileType().toString());

        if (plugin == null) {
            return false;
        }

        // Reset default bubble image
        pluginViewHolder.iconImage.setImageBitmap(null);

        // Fetch bubble content
        BubbleStyle bubbleStyle = plugin.getBubble();
        if (bubbleStyle == null) {
            return false;
        }

        // Set bubble image
        Drawable threadImage = Drawable.createFromPath(FileStore.fullpath(new FileStorePath(bubbleStyle.getBubbleImage(), FileStorePath.View.ORIGINAL)));
        // Drawable.createFromPath returns null when the stored image is missing or cannot be
        // decoded, and the generic add-on icon is used in that case.
        if (threadImage == null) {
            // use default placeholder
            threadImage = ContextCompat.getDrawable(context, R.drawable.vf_ic_add_on);
        }
        pluginViewHolder.iconImage.setImageDrawable(threadImage);

        // Set background colour
        String bubbleColor = bubbleStyle.getBubbleColour();
        // Prefixes the colour with "#" in the same way as the placeholder colour above.
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (!TextUtils.isEmpty(bubbleColor)) {
            // Make sure we have a hash added
            if (!bubbleColor.startsWith("#")) {
                bubbleColor = "#" + bubbleColor;
            }

            Drawable drawable = new ShapeDrawable(new OvalShape());
            ((ShapeDrawable) drawable).getPaint().setColor(Color.parseColor(bubbleColor));
            ((ShapeDrawable) drawable).getPaint().setAntiAlias(true);

            // Set oval background
            if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN)) {
                pluginViewHolder.iconImage.setBackground(drawable);
            } else {
                pluginViewHolder.iconImage.setBackgroundDrawable(drawable);
            }
        }

        // Set title text
        String title = bubbleStyle.getBubbleText();
        // The title comes from the bubble style, not from the message text. The text is used only
        // to find a link.
        pluginViewHolder.titleText.setText(title);

        // Add click listener for store button
        pluginViewHolder.storeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(plugin.getPlayStoreUrl())));
            }
        });

        // Setup possible link button
        String link = null;
        // Only the first link that AppUtils.pullLinks finds in the text is offered. The button
        // stays hidden when the text is empty or contains no link.
        if (!TextUtils.isEmpty(text)) {
            List<String> links = AppUtils.pullLinks(text);
            if (links.size() > 0) {
                link = links.get(0);
            }
        }

        if (TextUtils.isEmpty(link)) {
            pluginViewHolder.linkButton.setVisibility(View.GONE);
        } else {
            pluginViewHolder.linkButton.setVisibility(View.VISIBLE);
            final String finalLink = link;
            pluginViewHolder.linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink)));
                }
            });
        }

        // Hides plugin balloon
        pluginViewHolder.pluginBalloon.setVisibility(View.GONE);
        pluginViewHolder.actionButton.setVisibility(View.VISIBLE);
        pluginViewHolder.actionButton.setOnLongClickListener(createLongClickListener(adapter, position, convertView));

        return true;
    }

    /**
     * Fetches group chat info on a new thread. The callback builds the conversation id from the
     * group URI, with angle brackets removed, and the participant list, then reports the object
     * with the sender's user id. One thread is started per report.
     */
    private void sendGroupChatPluginObject(final FileTransferInfo fileTransferInfo) {
        Thread backgroundTask = new Thread(new Runnable() {
            public void run() {
                GroupChatAPI.GroupChatInfoCallback callback = new GroupChatAPI.GroupChatInfoCallback() {
                    @Override
                    public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                        List<PluginParticipant> participants = ChatUtils.getluginParticipants(groupChatInfo);
                        ChatUriBuilder chatUriBuilder = new ChatUriBuilder(AppUtils.removeAngleBrackets(groupChatInfo
                                .getUri()
                                .toString()), participants);
                        String conversationId = chatUriBuilder.getEncodedMessage();
                        String contactId = PluginUtils.getUserId(fileTransferInfo.getFrom());
                        PluginUtils.pluginObjectReceived(fileTransferInfo, contactId, conversationId);
                    }
                };
                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(callback, fileTransferInfo.getPeer(), false);
            }
        });

        backgroundTask.start();
    }

    /**
     * Undoes whatever any earlier bind may have set on a recycled row: listeners, participant
     * name, inflated remote views, message text, the loading state and the placeholder icon. The
     * subtitle gets its default string back and the balloon becomes visible again.
     */
    private void resetViews(View convertView, PluginViewHolder pluginViewHolder) {
        convertView.setOnClickListener(null);
        convertView.setOnLongClickListener(null);

        pluginViewHolder.participantName.setText("");
        pluginViewHolder.participantName.setVisibility(View.GONE);

        // Reset dynamic view
        pluginViewHolder.remoteViewsContainer.removeAllViews();
        pluginViewHolder.messageText.setText("");
        pluginViewHolder.messageText.setVisibility(View.GONE);
        // Clears the holder's remoteViews reference together with the container's children.
        pluginViewHolder.remoteViews = null;

        // Reset loading
        if (pluginViewHolder.loadingLayout != null) {
            pluginViewHolder.loadingLayout.setVisibility(View.GONE);
        }
        pluginViewHolder.subtitleText.setText(R.string.plugin_bubble_message);
        pluginViewHolder.placeholderIcon.setVisibility(View.GONE);

        pluginViewHolder.pluginBalloon.setVisibility(View.VISIBLE);
    }

    /**
     * Implemented by subclasses to create or reuse the row view for the entry. getView returns
     * whatever this yields.
     */
    abstract View inflateView(int position,
                               View convertView,
                               ViewGroup parent,
                               LayoutInflater inflater,
                               HistoryEntryPreview historyEntryEntry);

    /**
     * Only forwards to the fragment's emptySpaceClicked. Row taps reach it through the listener
     * set in setPluginViewComponents.
     */
    private void getBubbleMargins() {
        adapter.emptySpaceClicked();
    }

    /**
     * Holder for the plugin message item view
     */
    class PluginViewHolder extends ViewHolder {

        // Bubble image
        LinearLayout pluginBalloon;
        /**
         * The icon shows the plugin logo, the bubble image, or the generic add-on drawable, set
         * through Glide or directly.
         */
        ImageView iconImage;
        TextView titleText;
        /**
         * Shows the default bubble string after resetViews, or the extension and size lines on the
         * link card.
         */
        TextView subtitleText;
        TextView storeButton;
        TextView linkButton;
        /**
         * Shared by the link card and the plugin bubble. It is shown only when one of them
         * replaces the balloon.
         */
        View actionButton;
        RemoteViews remoteViews;
        /**
         * Receives the view inflated from the extension's RemoteViews, and is emptied at each
         * rebind.
         */
        ViewGroup remoteViewsContainer;
        RelativeLayout loadingLayout;
        /**
         * Holds the balloon content. It is hidden for link cards and pending transfers and shown
         * otherwise.
         */
        FrameLayout pluginFrame;
        LinearLayout pluginContainerLayout;
        RelativeLayout statusBar;
        View placeholderIcon;
        boolean hasLink;
        /**
         * Carries plain or HTML-rendered text with links added whenever no bubble or remote views
         * are used.
         */
        TextView messageText;
        /**
         * The layout whose left and right margins place the row for incoming or outgoing messages.
         */
        RelativeLayout bubbleLayout;

    }
}
