package com.calmetra.wmc.components;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The row of category icons under the emoticon panel's pages in a chat: a tapped icon opens its
 * page, and the icon of the shown page is the selected one.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTabPageIndicatorTest {

    @Test
    public void iconsFollowThePagerBothWays() throws Exception {
        EngineTestSupport.awaitAppSetup();
        SingleChatActivity activity = ChatSharesTest.openChat(COMLibApp.comLibInstance().uri().builder("+34600321321").build());
        activity.findViewById(R.id.btn_chat_emoticons_button).performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.emoticons_view_pager);
        ViewGroup icons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.emoticons_indicator)).getChildAt(0);
        assertEquals(2, icons.getChildCount());
        int shown = pager.getCurrentItem();
        assertTrue(icons.getChildAt(shown).isSelected());

        // A tapped icon opens its page
        icons.getChildAt(1 - shown).performClick();
        assertEquals(1 - shown, pager.getCurrentItem());
        assertTrue(icons.getChildAt(1 - shown).isSelected());
        assertFalse(icons.getChildAt(shown).isSelected());

        // A page turned to in the pager selects its icon
        pager.setCurrentItem(shown);
        assertTrue(icons.getChildAt(shown).isSelected());
        assertFalse(icons.getChildAt(1 - shown).isSelected());
    }
}
