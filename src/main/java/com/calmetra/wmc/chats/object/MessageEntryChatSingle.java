package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.utils.Utils;

/**
 * Text balloon for one-to-one chats, using separate left and right layouts for incoming and
 * outgoing messages.
 */
public class MessageEntryChatSingle extends MessageEntryChat {

    public MessageEntryChatSingle(Activity activity, BaseChatFragment baseChatFragmentObject, Entry message) {
        super(activity, baseChatFragmentObject, message);
    }

    @Override
    public View getChatView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapterObject) {

        // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
        InstantMessageViewHolder holder = null;

        // The convertView may not be null, but the tag of this view may be null
        EntryWrapper entryWrapper = mMessageWrapper;
        // A recycled row may have no tag or a holder of another row type, so only an
        // InstantMessageViewHolder is reused.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof InstantMessageViewHolder) {
            holder = (InstantMessageViewHolder) convertView.getTag();
        }

        // No views were recycled, so we create a new View from scratch
        // If there are no views to reuse, inflate a new view from the layout XML
        // Or if the view we need to reuse is for the other group (incoming/outgoing)
        if (convertView == null || holder == null || mMessageWrapper.getEntry().isIncoming() != holder.incoming) {
            holder = new InstantMessageViewHolder();
            if (entryWrapper.getEntry().isIncoming()) {
                convertView = inflater.inflate(R.layout.chat_balloon_left_message, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_message, parent, false);
            }

            holder.sendingAnimation = (ImageView) convertView.findViewById(R.id.iv_sending_animation);
            holder.status = (ImageView) convertView.findViewById(R.id.iv_message_status);
            holder.statusContainer = (LinearLayout) convertView.findViewById(R.id.ll_status_container);
            holder.statusFailed = (ImageView) convertView.findViewById(R.id.iv_message_status_failed);
            holder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.message = (TextView) convertView.findViewById(R.id.tv_message);
            holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);

            // The direction is stored so the next reuse can detect a layout mismatch.
            holder.incoming = mMessageWrapper.getEntry().isIncoming();

            // Initialize MessageViewHolder and store it in the convertView
            convertView.setTag(holder);
        }

        // Contents are set before alignment below, because alignment measures the text and reads
        // the visibility these calls set.
        if (entryWrapper.getEntry().isIncoming()) {
            setIncomingInstantMessageViewComponents(convertView, holder, entryWrapper, position);
        } else {
            setOutgoingInstantMessageViewComponents(convertView, holder, entryWrapper, position);
        }

        // Align status with last line
        alignStatusWithLastLine(holder);

        setOncallMessageStatus(convertView);

        return convertView;
    }

    /**
     * Aligns the status with the last line of the message
     *
     * @param holder
     */
    private void alignStatusWithLastLine(InstantMessageViewHolder holder) {
        // Incoming balloons align only the time label, using its own layout params. Outgoing
        // balloons use the shared status container logic.
        if (holder.incoming) {
            boolean isReadStatusVisible = holder.time.getVisibility() == View.VISIBLE;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.time.getLayoutParams();
            // Verify if status is visible
            int topMargin = 0;
            if (isReadStatusVisible) {
                // Get text width
                String[] lines = holder.message.getText().toString().split("\n");
                int index = 0;
                int textWidth = 0;
                for (String line : lines) {
                    textWidth = (int) Math.max(textWidth, Utils.measureSpannableText(holder.message.getText(), index, line.length() + index, holder
                            .message.getPaint()));
                    // Skip the line break as well
                    index += line.length() + 1;
                }
                // Get total status width
                int totalStatusWidth = (int) holder.time.getPaint().measureText(holder.time.getText(), 0, holder.time.getText().length());
                int horizontalPadding = (int) mChatFragment.getResources().getDimension(R.dimen.chat_bubble_status_padding);
                textWidth = Math.min(textWidth + totalStatusWidth + horizontalPadding, mChatFragment.maxBalloonTextViewWidth);
                // Get the width of the last line
                StaticLayout lineCalculator = new StaticLayout(holder.message.getText(), holder.message.getPaint(), textWidth - holder.message
                        .getPaddingLeft() - holder.message.getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                float lastLineWidth = lineCalculator.getLineWidth(lineCalculator.getLineCount() - 1);
                // Verify if the status can fit on this line
                int availableLineSpace = (int) (textWidth - lastLineWidth);

                // If the label fits after the last line, it moves up by vf_dim_ten and starts
                // after that line, capped so it stays inside the width.
                if (totalStatusWidth + horizontalPadding <= availableLineSpace) {
                    topMargin = -(int) mChatFragment.getResources().getDimension(R.dimen.vf_dim_ten);
                    // Set the Status left margin
                    int marginLeft = (int) Math.min(lastLineWidth + mChatFragment.getResources().getDimension(R.dimen
                            .chat_bubble_status_padding), textWidth - totalStatusWidth);
                    if (layoutParams.leftMargin != marginLeft) {
                        layoutParams.leftMargin = marginLeft;
                    }
                } else {
                    // Set the default left margin
                    int marginLeft = (int) mChatFragment.getResources().getDimension(R.dimen.vf_dim_quarter);
                    if (layoutParams.leftMargin != marginLeft) {
                        layoutParams.leftMargin = marginLeft;
                    }
                }
            } else {
                // Set the default left margin
                int marginLeft = (int) mChatFragment.getResources().getDimension(R.dimen.vf_dim_quarter);
                if (layoutParams.leftMargin != marginLeft) {
                    layoutParams.leftMargin = marginLeft;
                }
            }
            if (layoutParams.topMargin != topMargin) {
                layoutParams.topMargin = topMargin;
            }

            // Without the label, incoming messages keep a half margin below the text, where
            // outgoing ones keep a quarter margin.
            if (isReadStatusVisible) {
                ((LinearLayout.LayoutParams) holder.message.getLayoutParams()).bottomMargin = 0;
            } else {
                ((LinearLayout.LayoutParams) holder.message.getLayoutParams()).bottomMargin = (int) mChatFragment.getResources().getDimension(R
                        .dimen.vf_dim_half);
            }

        } else {
            alignStatusWithLastLineOutgoing(holder);
        }
    }

    /**
     * Each direction has its own view type so the adapter only offers rows of the same layout. The
     * value is the enum ordinal, so reordering MESSAGE_ENTRY_TYPE changes it.
     */
    @Override
    public int getViewType() {
        return (isIncoming() ?
                MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_SINGLE_INCOMING :
                MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_SINGLE_OUTGOING).ordinal();
    }
}
