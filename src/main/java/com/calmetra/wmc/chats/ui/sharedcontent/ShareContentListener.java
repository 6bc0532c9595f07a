package com.calmetra.wmc.chats.ui.sharedcontent;

/**
 * Interface to be used when the content should be shared.
 */
public interface ShareContentListener {

    /**
     * Is called to start the selected share.
     *
     * @param contentType type of content to be shared
     */
    void starShare(int contentType);
}
