package com.calmetra.wmc.chats.ui.sharedcontent.object;

import android.text.SpannableStringBuilder;

/**
 * Section Adapter ParentItem
 */
public class ParticipantsItem extends ParentItem
{
    /**
     * Attributes
     */
    private SpannableStringBuilder mParticipantsText;
    private CharSequence mGcTitle;

    /**
     * Constructor
     */
    public ParticipantsItem(CharSequence gcTitle)
    {
        super();

        mGcTitle = gcTitle;

        // A fixed type lets the section adapter recognise this row. The participants text stays
        // null until setParticipantsText is called.
        parentType = ITEM_TYPE.PARTICIPANTS;
    }

    /**
     * Set group chat title
     *
     * @param gcTitle group chat title
     */
    public void setGcTitle(CharSequence gcTitle)
    {
        mGcTitle = gcTitle;
    }

    /**
     * Set participants text
     *
     * @param participantsText participants text
     */
    public void setParticipantsText(SpannableStringBuilder participantsText)
    {
        // The builder is kept by reference, so later edits to it show up here.
        mParticipantsText = participantsText;
    }

    /**
     * Get group chat title
     *
     * @return CharSequence
     */
    public CharSequence getGcTitle()
    {
        return mGcTitle;
    }

    /**
     * Get participants text
     *
     * @return SpannableStringBuilder
     */
    public SpannableStringBuilder getParticipantsText()
    {
        return mParticipantsText;
    }
}
