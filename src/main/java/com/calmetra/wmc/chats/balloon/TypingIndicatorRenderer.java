/*
 * Shows a typing indicator row with the participants' name, a typing message and an animation
 * drawn to the left of the name. The texts come from setIsTypingMessage and the visibility from
 * setVisible. getView only reads these fields, so a change appears when the list next rebinds the
 * row.
 */
package com.calmetra.wmc.chats.balloon;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

/**
 * UI that represents a typing indicator.
 */
public class TypingIndicatorRenderer extends MessageItem2 {

    private String participantsName;
    /**
     * Defaults to the "is typing" string resource until setIsTypingMessage replaces it.
     */
    private String typingText = AppContextHolder.getContext().getString(R.string.chat_is_typing);

    /**
     * Starts false, so the row is invisible until setVisible(true) is called.
     */
    private boolean visible;

    /**
     * Sets if the typing indicator should be visible or not.
     *
     * @param visible visibility
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets the information relative to this typing indicator.
     *
     * @param participantsName participants display name
     * @param typingText       typing indicator message
     */
    public void setIsTypingMessage(String participantsName, String typingText) {
        this.participantsName = participantsName;
        this.typingText = typingText;
    }

    @Override
    public int getViewType() {
        // Uses one view type for every typing row, since there is no incoming or outgoing variant.
        return 13;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        TypingHolder typingHolder;
        View convertViewTmp = convertView;
        // Reuse needs only a TypingHolder tag, because a single layout serves every case.
        if (convertViewTmp == null || convertViewTmp.getTag() == null || !(convertViewTmp.getTag() instanceof TypingHolder)) {
            convertViewTmp = inflater.inflate(R.layout.chat_is_typing, parent, false);
            typingHolder = new TypingHolder();
            typingHolder.participantsView = (FontTextView) convertViewTmp.findViewById(R.id.tv_chat_is_typing_participants);
            typingHolder.textView = (FontTextView) convertViewTmp.findViewById(R.id.tv_chat_is_typing_text);
            convertViewTmp.setTag(typingHolder);
        } else {
            typingHolder = (TypingHolder) convertViewTmp.getTag();
        }

        // A trailing space separates the name from the typing text.
        typingHolder.participantsView.setText(participantsName + " ");
        typingHolder.textView.setText(typingText);

        // Index 0 of getCompoundDrawables is the left drawable, and it is started only when one is
        // set.
        AnimationDrawable animationDrawable = (AnimationDrawable) typingHolder.participantsView.getCompoundDrawables()[0];
        if (animationDrawable != null) {
            animationDrawable.start();
        }

        // INVISIBLE keeps the row's space in the list, whereas GONE would collapse it.
        convertViewTmp.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        return convertViewTmp;
    }

    private class TypingHolder {
        FontTextView participantsView;
        FontTextView textView;
    }

}
