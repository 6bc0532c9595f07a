/*
 * Renders the "is typing" row of a chat list, which reports itself as not a message. Callers set
 * the participants text, the typing phrase and a visibility flag, and getView reads those fields
 * each time it runs, so changes appear only when the row is next drawn. A holder caches the two
 * text views, and a hidden row stays INVISIBLE rather than GONE.
 */
package com.calmetra.wmc.chats.object;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

/**
 * MessageEntryIsTyping
 * <p/>
 * Show is typing message
 */
public class MessageEntryIsTyping extends MessageEntry {

    private String mParticipantsMessage;

    /**
     * Starts as the localized is-typing string read from the application context when the object
     * is created; setIsTypingMessage replaces it.
     */
    private String mIsTyping = WmcApplication.getContext().getString(R.string.chat_is_typing);

    /**
     * False until setVisible(true) is called, so a fresh row is drawn invisible.
     */
    private boolean mIsVisible;

    /**
     * Set is typing view visibility
     *
     * @param value Visibility
     */
    public void setVisible(boolean value) {
        mIsVisible = value;
    }

    /**
     * Set is typing message
     * <p>
     * Fields: Contact is... Or Contacts are...
     *
     * @param participantsMessage Participants
     * @param message             Message
     */
    public void setIsTypingMessage(String participantsMessage, String message) {
        mParticipantsMessage = participantsMessage;
        mIsTyping = message;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter adapter) {
        IsTypingHolder holder;

        // A recycled view is reused only when its tag is an IsTypingHolder; otherwise the typing
        // layout is inflated anew.
        if (convertView == null || convertView.getTag() == null
                || !(convertView.getTag() instanceof IsTypingHolder)) {
            convertView = inflater.inflate(R.layout.chat_is_typing, parent, false);
            holder = new IsTypingHolder();
            holder.isTypingParticipants = (FontTextView) convertView.findViewById(R.id.tv_chat_is_typing_participants);
            holder.isTypingText = (FontTextView) convertView.findViewById(R.id.tv_chat_is_typing_text);
            convertView.setTag(holder);
        } else {
            holder = (IsTypingHolder) convertView.getTag();
        }

        // The trailing space separates the names from the phrase shown in the second text view.
        holder.isTypingParticipants.setText(mParticipantsMessage + " ");
        holder.isTypingText.setText(mIsTyping);
        // getCompoundDrawables returns left, top, right and bottom, so index 0 is the left
        // drawable. It is cast to an AnimationDrawable, and the null check below skips starting it
        // when no left drawable is set.
        AnimationDrawable animationDrawable = (AnimationDrawable) holder.isTypingParticipants
                .getCompoundDrawables()[0];

        if (animationDrawable != null) {
            animationDrawable.start();
        }

        // INVISIBLE keeps the row's space in the layout while hiding its contents.
        convertView.setVisibility(mIsVisible ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    @Override
    public int getViewType() {
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_IS_TYPING.ordinal();
    }

    @Override
    public boolean isMessage() {
        return false;
    }

    private class IsTypingHolder {

        FontTextView isTypingParticipants;

        FontTextView isTypingText;
    }
}
