/*
 * Callback that receives the tab position when the emoticon grid changes page.
 */
package com.calmetra.wmc.emoticons;

public interface OnEmoticonGridPageChangeListener {
    void onEmoticonGridPageChange(int tabPosition);
}
