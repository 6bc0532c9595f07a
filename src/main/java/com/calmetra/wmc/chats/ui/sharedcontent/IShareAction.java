/*
 * Single-method callback through which a share action is started.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import com.calmetra.wmc.chats.ui.BaseChatFragment;

public interface IShareAction {
    void starShare(BaseChatFragment.ShareAction shareAction);
}
