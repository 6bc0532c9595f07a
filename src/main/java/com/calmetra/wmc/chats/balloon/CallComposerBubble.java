package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposerFT;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.location.MapLauncher;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.Collections;
import java.util.List;

/**
 * Bubble that represents a CallComposer history entry
 * 
 */
public class CallComposerBubble extends MessageEntryFileTransfer implements GenericFileTransferAPI.StateChangedCallback {

    /*
     * Importance of the call
     */
    private boolean important;

    /*
     * Represents if has subject during call
     */
    private boolean hasSubject;

    /*
     * Represents if has location during call
     */
    private boolean hasLocation;

    /*
     * Represents if has file transfer during call
     */
    private boolean hasFileTransfer;

    /**
     * Kept in the view tag. getView reuses it only when the tag is a ComposerHolder.
     */
    private class ComposerHolder extends ViewHolder {

        LinearLayout messageContainerWrapper;

        LinearLayout messageContainer;

        FontTextView messageText;

        ImageView mapView;

        View separatorView;

        ImageView imageView;

        ImageView acceptButton;

        View imageWrapper;
    }

    /**
     * Constructor
     * 
     * @param context The context
     * @param adapter The adapter
     * @param entry The history entry
     */
    public CallComposerBubble(Activity context, BaseChatFragment adapter, HistoryEntry entry) {
        super(context, adapter, entry);

        // Get data
        if (entry.getHistoryId().getEntryType() == 65536) {
            EnrichedCallingCallComposer composer = (EnrichedCallingCallComposer) ((HistoryEntryData) entry).getData();
            // The same data object is cast to both composer types, so it must implement both.
            FileTransferInfo fileTransfer = ((EnrichedCallingCallComposerFT) ((HistoryEntryData) entry).getData()).getFileTransfer();

            hasSubject = !TextUtils.isEmpty(composer.getSubject());
            // A latitude or longitude of exactly zero counts as no location.
            hasLocation = (composer.getLocation() != null && composer.getLocation().getLongitude() != 0 && composer.getLocation().getLatitude() != 0);
            // A preCallFileId of -1 means no file, even when transfer info is present.
            hasFileTransfer = (fileTransfer != null && composer.getPreCallFileId() != -1);
            important = composer.isImportant();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
        View view = convertView;
        ComposerHolder holder;
        final HistoryEntry entry = chatEntry.getEntry();

        if (view == null || view.getTag() == null || !(view.getTag() instanceof ComposerHolder)) {
            // Inflate layout for current item
            view = inflater.inflate(R.layout.chat_balloon_call_composer, parent, false);

            // Create holder for current view
            holder = new ComposerHolder();
            holder.selectBox = (CheckBox) view.findViewById(R.id.cb_delete);
            holder.messageContainerWrapper = (LinearLayout) view.findViewById(R.id.ll_message_container_wrapper);
            holder.messageContainer = (LinearLayout) view.findViewById(R.id.ll_message_container);
            holder.messageText = (FontTextView) view.findViewById(R.id.tv_message);
            holder.mapView = (ImageView) view.findViewById(R.id.iv_map);
            holder.separatorView = view.findViewById(R.id.v_horizontal_separator);
            holder.imageView = (ImageView) view.findViewById(R.id.iv_image);
            holder.acceptButton = (ImageView) view.findViewById(R.id.iv_button_accept);
            holder.imageWrapper = view.findViewById(R.id.rl_image_wrapper);

            // Save holder in view
            view.setTag(holder);
        } else {
            // Get holder
            holder = (ComposerHolder) view.getTag();
        }

        // Resets every part to visible and drops this bubble's transfer subscription.
        // bindFileTransfer then hides what is absent and may subscribe again, so swapping the two
        // calls would undo the binding.
        applyDeleteModeState(holder);
        bindFileTransfer(entry, holder, view, position);

        // hasSharedContentDuringCall is false only when the next entry is a call end. If this
        // composer is also important, the preceding call bubble draws the rounded background and
        // takes this position's long click.
        if (isCallComposerEmpty() && !hasSharedContentDuringCall(chatAdapter, position)) {
            // When the call composer is empty and is directly followed by a call end, we hide it
            view.setVisibility(View.GONE);
            holder.messageContainerWrapper.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            holder.messageContainerWrapper.setVisibility(View.VISIBLE);
            // Message container
            applyMessageContainer(holder, holder.messageContainer);

            // Images
            applyImageView(holder, holder.imageView);
            // Both thumbnails go through the same helper.
            applyImageView(holder, holder.mapView);

            // Status
            setOncallMessageStatus(view);
        }

        return view;
    }

    /**
     * Bind file transfer if available
     *
     * @param entry CallComposer history entry
     * @param holder View holder
     * @param convertView Inflated view
     * @param position Position of the item
     */
    private void bindFileTransfer(HistoryEntry entry, final ComposerHolder holder, final View convertView, final int position) {

        // Get data
        EnrichedCallingCallComposer composer = (EnrichedCallingCallComposer) ((HistoryEntryData) entry).getData();
        // May be null. It is dereferenced only when hasFileTransfer is set, and that flag requires
        // it to be non-null.
        FileTransferInfo fileTransfer = ((EnrichedCallingCallComposerFT) ((HistoryEntryData) entry).getData()).getFileTransfer();

        if (hasFileTransfer || hasLocation) {

            if (hasFileTransfer) {
                // Transferred and other settled states show the local thumbnail if the file still
                // exists. Pending and transferring states subscribe so that state changes reach
                // onFileTransferStateChanged.
                switch (fileTransfer.getState()) {
                    case FT_STATE_TRANSFERRED:
                        if (FileStore.exists(fileTransfer.getFilePath())) {
                            // Here the open-file click is set only when the file exists; in the
                            // default branch it is set regardless.
                            holder.imageView.setOnClickListener(openFileClickListener(fileTransfer, entry.getHistoryId().getEntryType()));
                            adapter.imageFetcher.loadLocalImage(FileStore.fullpath(fileTransfer.getFilePath()), holder.imageView,
                                    null, openFileClickListener(fileTransfer, entry.getHistoryId().getEntryType()),
                                    createLongClickListener(adapter, position, convertView), false);
                        } else {
                            Logger.debug("MessageEntryCallComposer", "File not found | FT_STATE_TRANSFERRED");
                        }
                        break;
                    case FT_STATE_PENDING_ACCEPT:
                        // Set accept listener for accept button
                        holder.acceptButton.setVisibility(View.VISIBLE);
                        // The button stays visible until it is tapped with storage permission
                        // granted.
                        holder.acceptButton.setOnClickListener(createAcceptClickListener(fileTransfer, holder));

                        // Subscribe to FT state changes
                        COMLibApp.comLibInstance().apis().genericFileTransfer().subscribeStateChangedEventById(this, fileTransfer.getId());
                        break;
                    case FT_STATE_TRANSFERRING:
                        // Subscribe to FT state changes
                        COMLibApp.comLibInstance().apis().genericFileTransfer().subscribeStateChangedEventById(this, fileTransfer.getId());
                        break;
                    default:
                        // Set click listener in thumbnail to open file
                        holder.imageView.setOnClickListener(openFileClickListener(fileTransfer, entry.getHistoryId().getEntryType()));

                        // Check if file is still available
                        if (FileStore.exists(fileTransfer.getFilePath())) {
                            adapter.imageFetcher.loadLocalImage(FileStore.fullpath(fileTransfer.getFilePath()), holder.imageView,
                                    null, openFileClickListener(fileTransfer, entry.getHistoryId().getEntryType()),
                                    createLongClickListener(adapter, position, convertView), false);
                        } else {
                            Logger.debug("MessageEntryCallComposer", "File not found | default");
                        }
                        break;
                }
                // A long click on the image works in every transfer state.
                holder.imageView.setOnLongClickListener(createLongClickListener(adapter, position, convertView));
            } else {
                // Reached only with a location: the file parts are hidden and the map is kept.
                holder.imageView.setVisibility(View.GONE);
                holder.acceptButton.setVisibility(View.GONE);
                holder.imageWrapper.setVisibility(View.GONE);
            }

            // Location
            if (hasLocation) {
                // Set thumbnail
                adapter.imageFetcher.loadLocationImage(composer.getLocation().getLatitude() + "_" + composer.getLocation().getLongitude(), holder.mapView, null, null, null, false);

                // Set click listener in thumbnail
                holder.mapView.setOnClickListener(createLocationClickListener(composer));
                holder.mapView.setOnLongClickListener(createLongClickListener(adapter, position, convertView));
            } else {
                holder.mapView.setVisibility(View.GONE);
            }

            // If we have both elements, we need to show the separator
            if (hasFileTransfer && hasLocation) {
                // The separator appears only when both file and map are shown.
                // applyDeleteModeState has already hidden it for every other case.
                holder.separatorView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.mapView.setVisibility(View.GONE);
            holder.imageWrapper.setVisibility(View.GONE);
        }

        // Subject
        if (hasSubject) {
            // Only the label is tinted: the span runs from 0 to the label length, e.g. [0, 7) for
            // a 7-character label, so the subject keeps the default color.
            String subject = activity.getString(R.string.call_subject);
            SpannableString ss = new SpannableString(subject + " " + composer.getSubject());
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.vf_white_80_opacity)), 0, subject.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.messageText.setText(ss);
        } else {
            // Hide text container
            holder.messageText.setVisibility(View.GONE);
        }

        // Set on click listener on background
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on empty space is passed to the fragment.
                adapter.emptySpaceClicked();
            }
        });
        // Background taps make no click sound.
        convertView.setSoundEffectsEnabled(false);

        // Set on long click listener on background
        holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, convertView));
    }

    /**
     * Create click listener for location. Open that location in Maps app
     * 
     * @param composer Composer data
     * @return Click listener
     */
    private View.OnClickListener createLocationClickListener(EnrichedCallingCallComposer composer) {

        // Prepare the location data
        final Location location = new Location();
        // The coordinates are copied into a new Location when the listener is created, not when it
        // is tapped.
        location.setLatitude(composer.getLocation().getLatitude());
        location.setLongitude(composer.getLocation().getLongitude());

        // Set location owner
        final String owner;
        final URI ownerURI;
        // Incoming: the owner is the chat contact and its URI. Outgoing: the owner is the "me"
        // string and the user's own number.
        if (composer.isIncoming()) {
            // Incoming location
            owner = ContactUtils.getContactName(adapter.mContactUri);
            ownerURI = adapter.mContactUri;
        } else {
            // Outgoing location
            owner = activity.getString(R.string.location_me);
            ownerURI = AppUtils.getMyPhoneNumber();
        }

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MapLauncher.openLocation(activity, IntentUtils.openLocation(activity, location, owner, ownerURI));
            }
        };
    }

    /**
     * Create click listener for accept button. It accepts the file transfer and
     * start to download the document
     *
     * @param fileTransfer File transfer
     * @param holder View holder
     * @return Click listener
     */
    private View.OnClickListener createAcceptClickListener(final FileTransferInfo fileTransfer, final ComposerHolder holder) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Check storage permission before accepting generic file transfer
                if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                    // Hide and disable button
                    holder.acceptButton.setVisibility(View.GONE);

                    // Debug
                    Logger.debug("MessageEntryCallComposer", "accept Generic Ft id=" + fileTransfer.getId() + ";path=" + fileTransfer.getFilePath());

                    // Accept generic file transfer
                    COMLibApp.comLibInstance().apis().genericFileTransfer().accept(fileTransfer.getId());
                } else {
                    // Set pending accept generic file transfer
                    FileTransferManager.getInstance().setPendingGenericFileTransfer(fileTransfer.getId());
                    // Without storage permission the transfer id is stored as pending and the
                    // accept button stays visible.
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
                }
            }
        };
    }

    @Override
    public int getViewType() {
        // Incoming composers use view type 24 and outgoing ones use 25.
        return HistoryEntryUtils.isIncoming(chatEntry.getEntry()) ? 24 : 25;
    }

    /**
     * Adjust call composer UI
     * 
     * @param holder View holder
     */
    private void applyDeleteModeState(ComposerHolder holder) {
        // Containers
        holder.imageView.setVisibility(View.VISIBLE);
        // Everything starts visible. bindFileTransfer hides the parts that have no content.
        holder.imageWrapper.setVisibility(View.VISIBLE);
        // Cleared so a recycled view does not keep the previous entry's image while the new one
        // loads.
        holder.imageView.setImageBitmap(null);
        holder.imageView.setOnClickListener(null);
        holder.mapView.setVisibility(View.VISIBLE);
        holder.mapView.setImageBitmap(null);
        holder.mapView.setOnClickListener(null);
        holder.messageText.setVisibility(View.VISIBLE);
        holder.messageContainer.setVisibility(View.VISIBLE);
        holder.separatorView.setVisibility(View.GONE);
        holder.selectBox.setVisibility(View.GONE);
        holder.acceptButton.setVisibility(View.GONE);

        // Unsubscribe file transfer changes
        COMLibApp.comLibInstance().apis().genericFileTransfer().unsubscribeStateChangedEventById(this);
    }

    // CALLBACKS

    @Override
    public void onFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
        // Get history entry reference
        final HistoryEntry historyEntry = chatEntry.getEntry();

        // Check current FT state
        FileTransferInfo currentFTInfo = ((EnrichedCallingCallComposerFT) ((HistoryEntryData) historyEntry).getData()).getFileTransfer();
        // Reloads only on a real state change. Repeated events with the same state are ignored.
        if (currentFTInfo.getState() != fileTransferInfo.getState()) {
            // Load entry
            COMLibApp.comLibCoreInstance().apis().history().loadEntries(
                    new HistoryAPI.ChatLoadedCallback() {
                        @Override
                        public void onChatLoaded(List<HistoryEntry> entries) {
                            // If the entry was loaded, update it in the adapter
                            if (entries != null && entries.size() == 1 && adapter != null) {
                                adapter.updateOrAddInCallSharing(entries.get(0));
                            }
                        }
                    }, 65536, Collections.singletonList(historyEntry.getHistoryId().getEntryId()));
        }
    }

    /**
     * Defines if the call composer has any data related with location, subject
     * or file transfer
     * 
     * @return True if the composer is empty
     */
    public boolean isCallComposerEmpty() {
        // True whenever all three flags are false, which includes every entry whose type is not
        // 65536.
        return !hasFileTransfer && !hasLocation && !hasSubject;
    }

    /**
     * Defines if call composer is important or not
     * 
     * @return True if the composition is important
     */
    public boolean isImportant() {
        // Always false for entries whose type is not 65536.
        return important;
    }

    /**
     * Defines if this composer bubble is not directly followed by a call end
     * 
     * @param chatListAdapter the adapter with all History Entries (messages)
     * @param position the position in the ListView of this call composer
     * @return False if the next entry is a call end
     */
    public boolean hasSharedContentDuringCall(ChatAdapter chatListAdapter, int position) {
        MessageItem2 cb = null;
        // With no adapter, or no entry after this one, the method returns true.
        if (chatListAdapter == null || chatListAdapter.getConversationMessages().size() <= position + 1) {
            cb = null;
        } else {
            cb = chatListAdapter.getConversationMessages().get(position + 1);
        }

        // False only when the next entry is a call end.
        return cb == null || !(cb instanceof CallBubble && cb.getViewType() == 23);
    }
}
