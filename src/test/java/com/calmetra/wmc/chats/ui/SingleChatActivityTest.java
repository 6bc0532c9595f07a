package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.controller.TechSwitchController;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A one-to-one chat opens from the intent the app builds for it (IntentUtils.openChat): it shows
 * the conversation's history, a typed message is handed to the engine when sent, clearing the
 * input, and the chat's tech switch asks for the peer's capabilities once the undelivered messages
 * are loaded; a peer without them is texted by SMS when the app is the default SMS app.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatActivityTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    @Test
    public void openChatAndSendAMessage() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        SingleChatActivity activity = ChatSharesTest.openChat(peer);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment) instanceof SingleChatFragment);

        // Typing a message and sending it hands it to the engine for this peer.
        EngineStandIn.clearEvents();
        ((EditText) activity.findViewById(R.id.et_chat_input_message)).setText("Hello there");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.ll_chat_send_button).performClick();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        boolean sent = false;
        for (String event : EngineStandIn.events()) {
            sent |= event.startsWith("chat-send:") && event.endsWith(":Hello there");
        }
        assertTrue(EngineStandIn.events().toString(), sent);
        assertEquals("", ((EditText) activity.findViewById(R.id.et_chat_input_message)).getText().toString());
    }

    @Test
    public void aPeerWithoutCapabilitiesIsTextedBySmsByTheDefaultSmsApp() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        ChatSharesTest.returningUser();
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600222999").build();
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer)).setup().get();
        // The network answers that the peer has no capabilities; the chat's tech switch settles
        // (its state 5, as SingleChatFragment reads it).
        SingleChatFragment chat = ChatSharesTest.fragment(activity);
        for (long until = System.nanoTime() + 20_000_000_000L; ((TechSwitchController) chat.getTechSwitchController())
                .getState() != 5 && System.nanoTime() < until; Thread.sleep(20)) {
            EngineTestSupport.drainEngineThread();
            ShadowLooper.idleMainLooper();
        }

        EngineStandIn.clearEvents();
        ((EditText) activity.findViewById(R.id.et_chat_input_message)).setText("Call me");
        activity.findViewById(R.id.ll_chat_send_button).performClick();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().contains("chat-send:sms:+34600222999:Call me"));
    }

    @Test
    public void chatShowsItsHistory() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600333444").build();
        ChatMessage message = ShadowChatMessage.make(peer, "Are you coming?", new MediaType("text/plain"),
                ChatMessage.Tech.TECH_IM, "", true, ChatMessage.State.STATE_RECEIVED);
        HistoryEntry header = new HistoryEntryData<ChatMessage>(peer, new HistoryID(HistoryDefinitions.HISTORY_ENTRY_CHAT,
                message.getId()), false, String.valueOf(message.getTimestamp().getTime()), message.getTimestamp());
        EngineStandIn.keepHistory(new HistoryEntryData<ChatMessage>(header, message));

        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer)).setup().get();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();

        // The list holds the message's balloon (besides separators and the typing row).
        ChatAdapter adapter = ((SingleChatFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fl_chat_fragment)).mAdapter;
        boolean shown = false;
        // The chat loads its history from the engine.
        for (long until = System.nanoTime() + 10_000_000_000L; !shown && System.nanoTime() < until; Thread.sleep(20)) {
            EngineTestSupport.drainEngineThread();
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < adapter.getCount(); i++) {
                HistoryEntry entry = adapter.getItem(i).getEntry();
                shown |= entry != null && entry.getHistoryId().getEntryId() == message.getId();
            }
        }
        assertTrue(shown);
    }

    @Test
    public void openingAChatAsksForThePeersCapabilitiesOnceItsUndeliveredMessagesAreLoaded() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600555777").build();
        EngineStandIn.clearEvents();
        Robolectric.buildActivity(SingleChatActivity.class, IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer)).setup();
        EngineTestSupport.await(() -> EngineStandIn.events().contains("capabilities-fetch:" + peer));
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().contains("capabilities-fetch:" + peer));
    }

    @Test
    public void aVoiceMessageHeldOnTheQuickShareButtonIsSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleChatActivity activity = ChatSharesTest.openChat(COMLibApp.comLibInstance().uri().builder("+34600666777").build());
        View audio = activity.findViewById(R.id.ll_audio_wrapper);
        EngineTestSupport.await(audio::isShown);

        // The user holds the quick share's microphone: it records; lets go: the recording is sent
        EngineStandIn.clearEvents();
        audio.performLongClick();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        audio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, activity.findViewById(R.id.qcv_quick_share).getWidth(), 0, 0));
        EngineTestSupport.await(() -> EngineStandIn.events().toString().contains(".ogg"));
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().toString().matches(".*file-send:[^,]*600666777:audio[^,]*\\.ogg.*"));
    }
}
