package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.participants.ContactInfoTest;
import com.calmetra.wmc.contacts.ui.ContactPickerActivity;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message composer, opened with a text for a number (as other apps share text to the app).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerActivityTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    @Test
    public void textForANumberIsSentAndTheChatOpens() throws Exception {
        // The app is the default SMS app, so a text to a number may go as SMS.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        Intent intent = IntentUtils.openMessageComposerTextMessage(RuntimeEnvironment.getApplication(), "Hi from the composer", peer);
        MessageComposerActivity activity = Robolectric.buildActivity(MessageComposerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment) instanceof MessageComposerFragment);

        EngineStandIn.clearEvents();
        activity.findViewById(R.id.ll_chat_send_button).performClick();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        boolean sent = false;
        for (String event : EngineStandIn.events()) {
            sent |= event.startsWith("chat-send:") && event.endsWith(":Hi from the composer");
        }
        assertTrue(EngineStandIn.events().toString(), sent);
        // The composer hands over to the chat with that number.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** In the contact picker that the screen started, the user ticks the first contacts of its last page and confirms; its result goes back. */
    public static void pickContacts(Activity screen, int count) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, started.intent).setup().get();
        ChatSharesTest.letTimePass(1000);
        ViewPager pages = picker.findViewById(R.id.vp_contacts_list_pager);
        int last = pages.getAdapter().getCount() - 1;
        pages.setCurrentItem(last);
        ChatSharesTest.letTimePass(300, () -> ((RecyclerView) pages.getChildAt(last).findViewById(R.id.lv_contacts_list)).getChildCount() >= count);
        RecyclerView list = pages.getChildAt(last).findViewById(R.id.lv_contacts_list);
        for (int i = 0; i < count; i++) {
            list.getChildAt(i).performClick();
            ChatSharesTest.letTimePass(1000);
        }
        ((ViewGroup) picker.findViewById(R.id.ll_actionbar_actions_text_container)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ChatSharesTest.letTimePass(300);
    }

    @Test
    public void twoNumbersPickedForANewMessageAreListedOnceEach() throws Exception {
        MessageComposerActivity composer = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ContactInfoTest.fillAddressBook();

        // The add button opens the picker; both contacts are picked and confirmed
        composer.findViewById(R.id.iv_add_contact).performClick();
        pickContacts(composer, 2);

        String recipients = ((TextView) composer.findViewById(R.id.et_contact_recipients)).getText().toString();
        assertEquals(recipients, 1, recipients.split("Ana", -1).length - 1);
        assertEquals(recipients, 1, recipients.split("Bruno", -1).length - 1);
    }

    @Test
    public void thePickerTurnedShowsOneList() throws Exception {
        MessageComposerActivity composer = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup().get();
        composer.findViewById(R.id.iv_add_contact).performClick();
        ActivityController<ContactPickerActivity> picker = Robolectric.buildActivity(ContactPickerActivity.class,
                shadowOf(composer).getNextStartedActivityForResult().intent).setup();
        ChatSharesTest.letTimePass(300);
        // The phone is turned: the picker is made again from its saved state
        picker.recreate();
        ChatSharesTest.letTimePass(300);
        assertEquals(1, ((ViewGroup) picker.get().findViewById(R.id.fr_contacts_list_fragment)).getChildCount());
    }
}
