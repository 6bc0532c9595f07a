package com.calmetra.wmc.blacklist;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.calmetra.wmc.R;
import com.calmetra.wmc.blacklist.ui.BlackListActivity;
import com.calmetra.wmc.blacklist.ui.BlockedContactsAdapter;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.ChatWallpaperPickerActivityTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.ShadowChatAPI;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The black list: the blocked contacts screen lists exactly the numbers blocked from their chats,
 * and blocking and unblocking numbers changes what the manager reports; a contact counts as
 * blocked only when all its numbers are.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    @Test
    public void blockAndUnblock() {
        BlackListManager manager = BlacklistManager.getInstance();
        URI first = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        URI second = COMLibApp.comLibInstance().uri().builder("+34600333444").build();
        Contact contact = new Contact(3L, "k3", "Ann Lee", false);
        contact.addNumber(new PhoneNumber("+34600111222"));
        contact.addNumber(new PhoneNumber("+34600333444"));
        int before = manager.getTotalBlockedNumbersCount();

        manager.block(first, null);
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isBlocked(first));
        assertFalse(manager.isBlocked(contact));

        manager.block(second, null);
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isBlocked(contact));
        assertEquals(before + 2, manager.getTotalBlockedNumbersCount());

        manager.unblock(first, null);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isBlocked(first));
        assertFalse(manager.isBlocked(contact));
    }

    @Test
    public void theScreenListsExactlyTheBlockedPeers() throws Exception {
        EngineTestSupport.awaitAppSetup();
        ShadowChatAPI.receive(COMLibApp.comLibInstance().uri().builder("+34600111222").build(), "Hello");
        URI silent = COMLibApp.comLibInstance().uri().builder("+34600333444").build();
        // the user blocks a peer from its chat's menu, and confirms
        SingleChatActivity chat = ChatSharesTest.openChat(silent);
        chat.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ChatWallpaperPickerActivityTest.choose(chat, "Sub menu on single chat", R.string.chat_more_option_block_contact);
        ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Confirm block contact")).getView()
                .findViewById(R.id.rl_custom_dialog_button_positive).performClick();

        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.lv_base_list);
        // The list is loaded on a thread of its own, from the engine's thread, and shown on the main one
        EngineTestSupport.await(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(silent, ((BlockedContactsAdapter) list.getAdapter()).getItem(0).getPeer());
    }
}
