package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.participants.ContactInfoTest;
import com.calmetra.wmc.dialogs.DialogItem;
import com.calmetra.wmc.permissions.RequestPermissionActivity;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowCapabilityAPI;
import com.dortatra.wcl.standin.ShadowChatAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat list, the app's first screen: it shows the last message of each conversation in the
 * history, and says so when there are none; a chat opened from it sends and receives, and a
 * message arriving later moves its row on with the unread count and is notified; once the user allows
 * SMS on the permission screen, the engine's initial sync of the phone's SMS shows its progress there,
 * each row with its conversation's newest SMS, and keeps an SMS read on the phone read.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {
    private ActivityController<NavigationActivity> navigation;
    private NavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The start is over: the engine is set up and its thread has put its request for the
        // user's number to the app (else the returning user below gets "Tap to finish setting up").
        EngineTestSupport.awaitAppSetup();
        EngineTestSupport.drainEngineThread();
        // A returning user: the first-run screens were done and SMS may be read.
        PreferencesHelper.setSplashScreenShown(app);
        PreferencesHelper.setWizardShown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS);
    }

    /** A message received from the given number (the engine's stand-in plays the peer). */
    private static URI receive(String number, String text) {
        return ShadowChatAPI.receive(COMLibApp.comLibInstance().uri().builder(number).build(), text).getPeer();
    }

    /** Opens the chat list and waits until its rows are loaded; returns the fragment's view. */
    private View openChatList() throws Exception {
        navigation = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = navigation.get();
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
    }

    private static ChatListAdapter rows(View view) {
        return (ChatListAdapter) ((RecyclerView) view.findViewById(R.id.lv_chats)).getAdapter();
    }

    /** Lets the engine's and the main thread's work run until the list holds the given number of rows. */
    private static void settleTo(View view, int count) throws Exception {
        EngineTestSupport.await(() -> rows(view).getItemCountNoLoadMore() == count);
    }

    @Test
    public void initialSmsSyncOnAllowShowsItsProgressNewestSmsAndKeepsReadSms() throws Exception {
        // Two conversations on the phone, each an SMS received (read on the phone in the second) then
        // one sent; the app starts without leave to read them, so its permission screen opens
        for (int conversation = 0; conversation < 2; conversation++) {
            for (int type : new int[] {Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_SENT}) {
                ContentValues sms = new ContentValues();
                sms.put(Telephony.Sms.ADDRESS, "+3460011122" + conversation);
                sms.put(Telephony.Sms.TYPE, type);
                sms.put(Telephony.Sms.BODY, (type == Telephony.Sms.MESSAGE_TYPE_SENT ? "Sent " : "Received ") + conversation);
                sms.put(Telephony.Sms.DATE, 1700000000000L + 10 * conversation + type);
                sms.put(Telephony.Sms.READ, type == Telephony.Sms.MESSAGE_TYPE_SENT ? 1 : conversation);
                RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        View view = openChatList();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), screen.getComponent().getClassName());
        navigation.pause();
        RequestPermissionActivity permissions = Robolectric.buildActivity(RequestPermissionActivity.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The user taps the screen's button and allows all the system asks; the screen closes
        ContactInfoTest.tap(permissions.findViewById(R.id.b_turn_on_permissions));
        Intent request = shadowOf(permissions).getNextStartedActivity();
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shadowOf(permissions).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]));
        assertTrue(permissions.isFinishing());
        // the chat list under it comes back
        navigation.resume();
        settleTo(view, 2);

        // The alert showed the progress up to the last SMS but one, then went
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.pb_sync_progressbar)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_sync_messages_alert).getVisibility());
        // Each row shows its conversation's newest SMS; only the SMS not read on the phone is unread
        RecyclerView list = view.findViewById(R.id.lv_chats);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int row = 0; row < 2; row++) {
            assertEquals("Sent " + (1 - row), ((TextView) list.findViewHolderForAdapterPosition(row).itemView
                    .findViewById(R.id.tv_last_message)).getText().toString());
        }
        assertEquals(1, rows(view).getItem(0).getUnreadCount() + rows(view).getItem(1).getUnreadCount());
    }

    @Test
    public void permissionScreenMenuOpensAgainAfterBack() throws Exception {
        // The app starts without leave to read SMS, so its permission screen opens
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        openChatList();
        navigation.pause();
        RequestPermissionActivity permissions = Robolectric.buildActivity(RequestPermissionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The user opens the bar's menu and leaves it with back, twice
        for (int time = 0; time < 2; time++) {
            ((View) permissions.findViewById(R.id.btn_actionbar_item).getParent()).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment menu = (DialogFragment) permissions.getSupportFragmentManager()
                    .findFragmentByTag("Chat list action bar actions");
            assertNotNull("menu opened " + time, menu);
            assertTrue(menu.getDialog().isShowing());
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                menu.getDialog().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(permissions.getSupportFragmentManager().findFragmentByTag("Chat list action bar actions"));
        }
    }

    @Test
    public void emptyHistoryShowsNoChats() throws Exception {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The history is loaded on the engine's thread and shown on the main one.
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        assertTrue(fragment instanceof ChatListFragment);
        View view = fragment.getView();
        RecyclerView list = view.findViewById(R.id.lv_chats);
        assertNotNull(list.getAdapter());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, view.findViewById(R.id.tv_loading_chats).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_no_chats).getVisibility());
    }

    @Test
    public void receivedMessageShowsItsConversation() throws Exception {
        URI peer = receive("+34600111222", "See you at eight :)");

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        View view = fragment.getView();
        RecyclerView list = view.findViewById(R.id.lv_chats);
        assertEquals(1, ((ChatListAdapter) list.getAdapter()).getItemCountNoLoadMore());
        assertEquals(peer, ((ChatListAdapter) list.getAdapter()).getItem(0).getPeer());
        assertEquals(View.GONE, view.findViewById(R.id.tv_no_chats).getVisibility());

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView lastMessage = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_last_message);
        assertTrue(lastMessage.getText().toString(), lastMessage.getText().toString().contains("See you at eight"));
        // the emoticon as its picture
        assertEquals(1, ((Spanned) lastMessage.getText()).getSpans(0, lastMessage.length(), ImageSpan.class).length);
    }

    @Test
    public void searchNarrowsTheListToTheMatchingConversation() throws Exception {
        receive("+34600111222", "See you at eight");
        URI other = receive("+34600333444", "Lunch tomorrow?");
        View view = openChatList();
        assertEquals(2, rows(view).getItemCountNoLoadMore());

        // A tap on the search icon of the chat list's bar (its row takes the tap), then the user
        // types part of a number
        View bar = view.findViewById(R.id.ab_actionbar);
        ArrayList<View> found = new ArrayList<>();
        bar.findViewsWithText(found, "SEARCH", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((View) found.get(0).getParent()).performClick();
        ((EditText) bar.findViewById(R.id.et_actionbar_search_text)).setText("333444");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settleTo(view, 1);

        assertEquals(1, rows(view).getItemCountNoLoadMore());
        assertEquals(other, rows(view).getItem(0).getPeer());

        // A paste of more than 1000 characters into the search field is refused: the field keeps
        // the typed number and the list its match
        StringBuilder copied = new StringBuilder();
        while (copied.length() <= 1000) {
            copied.append("Lunch tomorrow? ");
        }
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("note", copied));
        EditText search = bar.findViewById(R.id.et_actionbar_search_text);
        search.onTextContextMenuItem(android.R.id.paste);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals("333444", search.getText().toString());
        assertEquals(1, rows(view).getItemCountNoLoadMore());
        assertEquals(other, rows(view).getItem(0).getPeer());
    }

    @Test
    public void deletingAConversationDeletesItsHistoryAndItsRow() throws Exception {
        URI kept = receive("+34600111222", "See you at eight");
        URI gone = receive("+34600333444", "Lunch tomorrow?");
        View view = openChatList();
        RecyclerView list = view.findViewById(R.id.lv_chats);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(gone, rows(view).getItem(0).getPeer());
        EngineStandIn.clearEvents();

        // Long press on the newest row, "Delete" in its menu, then the confirmation's cancel button
        // (nothing is deleted), then all again with its delete button
        for (int button : new int[] {R.id.rl_custom_dialog_button_negative, R.id.rl_custom_dialog_button_positive}) {
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_wrapper).performLongClick();
            DialogFragment menu = shownDialog("Chat list entry options");
            ListView options = menu.getView().findViewById(R.id.lv_custom_dialog_options);
            int row = -1;
            for (int i = 0; i < options.getAdapter().getCount(); i++) {
                if (activity.getString(R.string.chat_list_dialog_delete)
                        .equals(((DialogItem) options.getAdapter().getItem(i)).getMainText())) {
                    row = i;
                }
            }
            options.performItemClick(null, row, row);
            shownDialog("Delete group chat").getView().findViewById(button).performClick();
        }
        // the deletion's callbacks chain on the engine's thread
        settleTo(view, 1);

        assertEquals(Arrays.asList("history-delete:" + gone), EngineStandIn.events().stream()
                .filter(event -> event.startsWith("history-delete:")).collect(Collectors.toList()));
        assertTrue(EngineStandIn.history(gone).isEmpty());
        assertEquals(1, rows(view).getItemCountNoLoadMore());
        assertEquals(kept, rows(view).getItem(0).getPeer());
    }

    /** The balloons of a chat's conversation, as "content:state". */
    private static List<String> balloons(SingleChatActivity chat) {
        List<String> shown = new ArrayList<>();
        ChatAdapter adapter = ChatSharesTest.fragment(chat).mAdapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            HistoryEntry entry = adapter.getItem(i).getEntry();
            if (entry instanceof HistoryEntryData && ((HistoryEntryData<?>) entry).getData() instanceof ChatMessage) {
                ChatMessage message = (ChatMessage) ((HistoryEntryData<?>) entry).getData();
                shown.add(message.getContent() + ":" + message.getState());
            }
        }
        return shown;
    }

    /** The app's notifications with the given text (others, as the promotional ones, depend on the hour). */
    private List<Notification> notified(String text) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> text.equals(String.valueOf(shadowOf(n).getContentText()))).collect(Collectors.toList());
    }

    @Test
    public void aChatOpenedFromTheListSendsAndReceives() throws Exception {
        // The peer chats: the network reports it as able to.
        ShadowCapabilityAPI.peerFeatures("+34600111222", "RCSEENABLED", "RCSIM");
        URI peer = receive("+34600111222", "Hi");
        View view = openChatList();
        settleTo(view, 1);
        RecyclerView list = view.findViewById(R.id.lv_chats);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, rows(view).getItem(0).getUnreadCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_wrapper).performClick();
        ActivityController<SingleChatActivity> chat = Robolectric.buildActivity(SingleChatActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().windowFocusChanged(true);
        // The chat turns to IM on the peer's capabilities, and shows (so marks displayed) its message.
        EngineTestSupport.await(() -> ChatSharesTest.fragment(chat.get()).getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT
                && balloons(chat.get()).contains("Hi:STATE_DISPLAYED"));

        EngineStandIn.clearEvents();
        for (String text : new String[] {"First", "", "Second"}) {
            ((EditText) chat.get().findViewById(R.id.et_chat_input_message)).setText(text);
            chat.get().findViewById(R.id.ll_chat_send_button).performClick();
            EngineTestSupport.await(() -> text.isEmpty() || balloons(chat.get()).contains(text + ":STATE_DELIVERED"));
        }
        assertTrue(balloons(chat.get()).toString(), balloons(chat.get()).containsAll(
                Arrays.asList("First:STATE_DELIVERED", "Second:STATE_DELIVERED")));
        // An empty input sends nothing
        assertEquals(2, EngineStandIn.events().stream().filter(event -> event.startsWith("chat-send:")).count());
        ShadowChatAPI.receive(peer, "Got them");
        EngineTestSupport.await(() -> balloons(chat.get()).containsAll(Arrays.asList("Hi:STATE_DISPLAYED", "Got them:STATE_DISPLAYED")));
        // On screen, the received messages are displayed, so no longer unread
        assertTrue(balloons(chat.get()).toString(), balloons(chat.get()).containsAll(
                Arrays.asList("Hi:STATE_DISPLAYED", "Got them:STATE_DISPLAYED")));

        // Back in the chat list, a message arrives: its row moves on with the unread count, and it is notified
        chat.pause().stop().destroy();
        int seeYou = ShadowChatAPI.receive(peer, "See you").getId();
        EngineTestSupport.await(() -> rows(view).getItem(0).getEntryID() == seeYou && !notified("See you").isEmpty());
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("See you", ((TextView) row.findViewById(R.id.tv_last_message)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_badge)).getText().toString());
        assertEquals(1, notified("See you").size());
    }

    /** The dialog with the given id, once the screen has shown it. */
    private DialogFragment shownDialog(String dialogId) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogId);
        assertNotNull(dialogId, dialog);
        return dialog;
    }
}
