package com.calmetra.wmc.blacklist;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.calmetra.wmc.R;
import com.calmetra.wmc.blacklist.ui.BlackListActivity;
import com.calmetra.wmc.blacklist.ui.BlockedContactsAdapter;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.ChatWallpaperPickerActivityTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.ShadowChatAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The black list: the blocked contacts screen lists exactly the numbers blocked from their chats
 * and not unblocked there; an unblocked chat no longer shows its peer blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    /** The user picks the option from the chat's menu. */
    private static void menu(SingleChatActivity chat, int option) {
        chat.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ChatWallpaperPickerActivityTest.choose(chat, "Sub menu on single chat", option);
    }

    /** The user blocks the chat's peer from its menu, and confirms. */
    private static void block(SingleChatActivity chat) {
        menu(chat, R.string.chat_more_option_block_contact);
        ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Confirm block contact")).getView()
                .findViewById(R.id.rl_custom_dialog_button_positive).performClick();
    }

    @Test
    public void theScreenListsExactlyTheBlockedPeers() throws Exception {
        EngineTestSupport.awaitAppSetup();
        URI writer = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        ShadowChatAPI.receive(writer, "Hello");
        URI silent = COMLibApp.comLibInstance().uri().builder("+34600333444").build();
        block(ChatSharesTest.openChat(silent));
        // the user blocks the peer who wrote, then unblocks it: its chat no longer shows it blocked
        SingleChatActivity chat = ChatSharesTest.openChat(writer);
        block(chat);
        ActionBar bar = chat.findViewById(R.id.ab_actionbar);
        String blocked = chat.getString(R.string.chat_contact_blocked);
        EngineTestSupport.await(() -> bar.getSubtitle().toString().contains(blocked));
        menu(chat, R.string.chat_more_option_unblock_contact);
        EngineTestSupport.await(() -> !bar.getSubtitle().toString().contains(blocked));
        assertFalse(bar.getSubtitle().toString().contains(blocked));

        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.lv_base_list);
        // The list is loaded on a thread of its own, from the engine's thread, and shown on the main one
        EngineTestSupport.await(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(silent, ((BlockedContactsAdapter) list.getAdapter()).getItem(0).getPeer());
    }
}
