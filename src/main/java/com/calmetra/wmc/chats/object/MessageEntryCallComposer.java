package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.dortatra.wcl.api.callcomposer.CallComposerEntry;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

/**
 * CallComposer Message Entry
 *
 */
public class MessageEntryCallComposer extends MessageEntry {

    /**
     * Also cast to FragmentActivity when an image is opened, so it has to be one.
     */
    protected Activity mActivity;

    /**
     * Constructor
     *
     * @param activity    Parent Activity where entries are created
     * @param chatFragment Parent ChatFragment where entries are created
     * @param message      Entry object associated to this Message
     */
    public MessageEntryCallComposer(Activity activity, BaseChatFragment chatFragment, Entry message) {
        super(message);
        mChatFragment = chatFragment;
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent,
                        LayoutInflater inflater, final ChatAdapter chatAdapter) {

        // The wrapped entry has to be a CallComposerEntry, or this cast throws.
        CallComposerEntry entry = (CallComposerEntry) mMessageWrapper.getEntry();
        MessageEntryCallComposerHolder holder = null;
        View view = convertView;
        // holder.incoming is fixed when the view is inflated. Reuse is right only because
        // getViewType keeps incoming and outgoing entries apart.
        if (view != null && view.getTag() != null && view.getTag() instanceof MessageEntryCallComposerHolder) {
            holder = (MessageEntryCallComposerHolder) view.getTag();
        } else {
            if (entry.isIncoming()) {
                view = inflater.inflate(R.layout.chat_balloon_left_call_composer, parent, false);
            } else {
                view = inflater.inflate(R.layout.chat_balloon_right_call_composer, parent, false);
            }
            holder = new MessageEntryCallComposerHolder();
            holder.incoming = entry.isIncoming();
            holder.deleteCheckBox = (CheckBox) view.findViewById(R.id.cb_delete);
            holder.messageContainerWrapper = (LinearLayout) view.findViewById(R.id.ll_message_container_wrapper);
            holder.messageContainer = (LinearLayout) view.findViewById(R.id.ll_message_container);
            holder.topContainer = (LinearLayout) view.findViewById(R.id.ll_top_content_wrapper);
            holder.message = (FontTextView) view.findViewById(R.id.tv_message);
            holder.map = (RoundedImageView) view.findViewById(R.id.iv_map);
            holder.image = (RoundedImageView) view.findViewById(R.id.iv_image);
            holder.verticalSeparator = view.findViewById(R.id.v_vertical_separator);
            holder.horizontalSeparator = view.findViewById(R.id.v_horizontal_separator);

            view.setTag(holder);
        }

        // Reset layout due to recycle of views
        resetView(holder);

        // Set message information
        setViewComponents(entry, holder, view, position);
        setOncallMessageStatus(view);
        // Set background
        setBackgroundResource(holder.messageContainerWrapper, holder.messageContainer, holder.incoming, false, entry.getPeer());
        setDeleteMode(holder, holder.messageContainer);
        //CallComposer delete click listeners
        addDeleteClickListener(holder, holder.image);
        addDeleteClickListener(holder, holder.map);
        return view;
    }

    /**
     * Set all view information
     *
     * @param entry CallComposer entry to extract message information
     * @param holder View holder to work with
     * @param view Parent view
     * @param position Entry position on chat list
     */
    private void setViewComponents(CallComposerEntry entry, MessageEntryCallComposerHolder holder, View view, int position) {
        // Call composer data
        CallComposerData data = entry.getData();
        // Only read when a background file is present.
        FileTransferInfo ftInfo = entry.getFileTransferInfo();

        // Verify if call composer has subject
        boolean hasSubject = !TextUtils.isEmpty(data.getSubject());
        // Verify if call composer  has location
        boolean hasLocation = data.getLocation().getLongitude() != 0 &&
                data.getLocation().getLatitude() != 0;
        // Verify if call composer has background image

        boolean hasBackground = data.hasBackgroundFileId();
        // Load images, verify listeners, verify subject
        if (hasBackground || hasLocation) {
            // When image and map are both shown, the image's right corners and the map's left
            // corners are squared so the two join at the vertical separator.
            if (hasBackground) {
                // Load background file (image/video)
                if (FileStore.exists(ftInfo.getFilePath())) {
                    // The image is loaded only if the stored file exists, but the click listener
                    // below is set either way.
                    mChatFragment.imageFetcher.loadLocalImage(FileStore.fullpath(ftInfo.getFilePath()), holder.image, null, null, null, false);
                } else {
                    holder.image.setImageDrawable(null);
                }

                // Listener for open image click and long click
                holder.map.roundedTopLeftEnabled(false);
                holder.map.roundedBottomLeftEnabled(false);

                holder.image.setOnClickListener(openFileClickListener(FileStore.fullpath(ftInfo.getFilePath())));
                holder.image.setOnLongClickListener(longClickListner(this.mChatFragment, position, view));
            } else {
                // With no image, the map fills the row on its own, so it takes back its rounded
                // left corners and the separator goes.
                holder.image.setVisibility(View.GONE);
                holder.map.roundedTopLeftEnabled(true);
                holder.map.roundedBottomLeftEnabled(true);
                holder.verticalSeparator.setVisibility(View.GONE);
            }
            // The location image is keyed by latitude and longitude joined by an underscore, for
            // example 10.5 and -20.25 give "10.5_-20.25".
            if (hasLocation) {
                // Load location URL
                mChatFragment.imageFetcher.loadLocationImage(data.getLocation().getLatitude() + "_" + data.getLocation().getLongitude(),
                        holder.map, null, null, null, false);

                // Location is visible
                holder.image.roundedTopRightEnabled(false);
                holder.image.roundedBottomRightEnabled(false);

                // Listener for open location click and long click
                holder.map.setOnClickListener(openLocationClickListener(data));
                holder.map.setOnLongClickListener(longClickListner(this.mChatFragment, position, view));
            } else {
                holder.map.setVisibility(View.GONE);
                holder.image.roundedTopRightEnabled(true);
                holder.image.roundedBottomRightEnabled(true);
                holder.verticalSeparator.setVisibility(View.GONE);
            }
        } else {
            // With neither image nor location, the whole top row and the line under it are hidden,
            // leaving only the subject.
            holder.topContainer.setVisibility(View.GONE);
            holder.horizontalSeparator.setVisibility(View.GONE);
        }
        // Subject
        if (hasSubject) {
            // The subject sits under the media, so the media's bottom corners are squared to meet
            // it.
            holder.message.setText(data.getSubject());
            holder.image.roundedBottomLeftEnabled(false);
            holder.image.roundedBottomRightEnabled(false);

            holder.map.roundedBottomLeftEnabled(false);
            holder.map.roundedBottomRightEnabled(false);
        } else {
            // Without a subject, the row gets a fixed width instead of MATCH_PARENT: minimum width
            // plus twice vf_dim_ten, for example 120 + 2 * 10 = 140 pixels. resetView puts
            // MATCH_PARENT back.
            holder.topContainer.getLayoutParams().width = (int) (mActivity.getResources().getDimension(R.dimen.chat_call_composer_min_width)
                    + mActivity.getResources().getDimension(R.dimen.vf_dim_ten) * 2);
            holder.message.setVisibility(View.GONE);
            holder.horizontalSeparator.setVisibility(View.GONE);

            // Round borders
            // Image below
            holder.image.roundedBottomLeftEnabled(true);
            // Map below
            holder.map.roundedBottomRightEnabled(true);
            // A lone image or a lone map gets both bottom corners rounded.
            if (hasBackground && !hasLocation) {
                holder.image.roundedBottomRightEnabled(true);
            }
            if (hasLocation && !hasBackground) {
                holder.map.roundedBottomLeftEnabled(true);
            }

        }

        // Listener for empty click
        view.setOnClickListener(new View.OnClickListener() {

            // A tap on the balloon's free space is passed to the fragment.
            @Override
            public void onClick(View v) {
                // call Empty click from the fragment
                mChatFragment.emptySpaceClicked();
            }
        });

        // Disable sound effects when an item is clicked
        view.setSoundEffectsEnabled(false);

        // Item long click listener for delete mode on the whole Balloon
        holder.messageContainer.setOnLongClickListener(longClickListner(this.mChatFragment, position, view));
    }

    /**
     * Open File click listener
     * @param filePath File path of the image
     * @return Open File click listener
     */
    private View.OnClickListener openFileClickListener(final String filePath) {
        // The name is the text after the last '/', so "/a/b/pic.jpg" gives "pic.jpg". A path with
        // no '/' gives -1 + 1 = 0, so the whole path is used.
        int separatorPosition = filePath.lastIndexOf("/");
        final String name = filePath.substring(separatorPosition + 1, filePath.length());
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.openFile((FragmentActivity) mActivity, filePath, name);
            }
        };
    }

    /**
     * Open location click listener
     * @param data Call composer data
     * @return Open location click listener
     */
    private View.OnClickListener openLocationClickListener(CallComposerData data) {
        // The coordinates are copied into a new Location when the listener is built, so the click
        // uses the values read here.
        final Location location = new Location();
        location.setLatitude(data.getLocation().getLatitude());
        location.setLongitude(data.getLocation().getLongitude());

        String contactName = null;
        // An incoming location is labelled with the chat contact's name, an outgoing one with the
        // location_me string.
        if (data.isIncoming()) {
            URI userContact = mChatFragment.mContactUri;
            contactName = ContactUtils.getContactName(userContact);
        } else {
            contactName = mActivity.getString(R.string.location_me);
        }

        // Copied to a final local so the anonymous listener can capture it.
        final String displayName = contactName;
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LocationUtils.openLocation(mActivity, IntentCreator.openLocation(mActivity, location, displayName));
            }
        };
    }

    /**
     * @see com.calmetra.wmc.chats.object.MessageEntry#getViewType()
     */
    @Override
    public int getViewType() {
        // Direction decides the view type because the left and right balloons are separate layouts
        // and holder.incoming is never updated on reuse.
        return mMessageWrapper.getEntry().isIncoming() ?
                MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_INCOMING_COMPOSER.ordinal() :
                MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_OUTGOING_COMPOSER.ordinal();
    }

    /**
     * Reset all view components to its default state in order to prevent view combinations
     * due to recycling.
     *
     * @param holder Viewholder to reset
     */
    private void resetView(MessageEntryCallComposerHolder holder) {
        // Top container
        holder.topContainer.setVisibility(View.VISIBLE);
        // Every property that setViewComponents may change has to be restored here, or a recycled
        // view keeps the previous entry's layout.
        holder.topContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Image
        holder.image.setVisibility(View.VISIBLE);
        // round all corners
        holder.image.roundedTopRightEnabled(true);
        holder.image.roundedTopLeftEnabled(true);
        holder.image.roundedBottomLeftEnabled(true);
        holder.image.roundedBottomRightEnabled(true);
        // Map
        holder.map.setVisibility(View.VISIBLE);
        // round all corners
        holder.map.roundedTopRightEnabled(true);
        holder.map.roundedTopLeftEnabled(true);
        holder.map.roundedBottomLeftEnabled(true);
        holder.map.roundedBottomRightEnabled(true);

        holder.verticalSeparator.setVisibility(View.VISIBLE);
        holder.horizontalSeparator.setVisibility(View.VISIBLE);

        holder.message.setVisibility(View.VISIBLE);

        holder.horizontalSeparator.setVisibility(View.VISIBLE);
        holder.horizontalSeparator.setVisibility(View.VISIBLE);
        holder.horizontalSeparator.setVisibility(View.VISIBLE);

    }

    /**
     * @see com.calmetra.wmc.chats.object.MessageEntry#isMessage()
     */
    @Override
    public boolean isMessage() {
        return false;
    }

    /**
     * MessageEntryCallComposerHolder class
     */
    private class MessageEntryCallComposerHolder extends MessageEntry.InstantMessageViewHolder {
        /**
         * incoming and deleteCheckBox come from InstantMessageViewHolder, and the base class
         * delete-mode calls use them.
         */
        RoundedImageView map;
        RoundedImageView image;
        View verticalSeparator;
        View horizontalSeparator;
        LinearLayout topContainer;
        FontTextView message;
        LinearLayout messageContainer;
        LinearLayout messageContainerWrapper;
    }

}
