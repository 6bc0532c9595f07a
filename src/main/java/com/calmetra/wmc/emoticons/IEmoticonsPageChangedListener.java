package com.calmetra.wmc.emoticons;

/**
 * Notified with the new position when a grid page is shown.
 */
public interface IEmoticonsPageChangedListener {

    /**
     * Called when a emoticon grid page of this type is displayed
     * @param page The new page position
     */
    void onEmoticonGridPageChange(int page);

}
