package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.participants.ContactInfoTest;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowCapabilityAPI;
import com.dortatra.wcl.standin.ShadowConfigAPI;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group chat opens from the intent the app builds for it (IntentUtils.openGroupChat); a group
 * made in the group composer opens with its first message, asks for the user's alias, takes a
 * participant picked from the contacts through its menu and is left from its menu, each step
 * reaching the engine; a message typed in a group stops at the operator's group chat limit.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

    /** The operator's configuration limits a group chat message to 100 characters (one-to-one: none given). */
    @BeforeClass
    public static void operatorLimits() throws Exception {
        EngineTestSupport.pointEngineSettings();
        Files.write(Paths.get(System.getProperty(ShadowConfigAPI.SETTINGS)),
                "/application/im/maxsize1tom=100\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    @Before
    public void setUp() throws Exception {
        // A returning user: the app's screens start the account, which registers with the network.
        PreferencesHelper.setSplashScreenShown(RuntimeEnvironment.getApplication());
        PreferencesHelper.setWizardShown();
        EngineTestSupport.awaitAppSetup();
    }

    private static URI uri(String address) {
        return COMLibApp.comLibInstance().uri().builder(address).build();
    }

    private static boolean shows(GroupChatFragment fragment, String text) {
        boolean shown = false;
        for (int i = 0; fragment.mAdapter != null && i < fragment.mAdapter.getCount(); i++) {
            HistoryEntry entry = fragment.mAdapter.getItem(i).getEntry();
            shown |= entry instanceof HistoryEntryData && ((HistoryEntryData<?>) entry).getData() instanceof ChatMessage
                    && text.equals(((ChatMessage) ((HistoryEntryData<?>) entry).getData()).getContent());
        }
        return shown;
    }

    private static boolean engineGot(String prefix, String part) {
        for (String event : EngineStandIn.events()) {
            if (event.startsWith(prefix + ":") && event.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the group screen's menu (the menu key) and taps the row with the given text. */
    private static void chooseFromMenu(GroupChatActivity activity, int text) {
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ChatWallpaperPickerActivityTest.choose(activity, "Sub menu on group chat", text);
    }

    @Test
    public void openGroupChatShowsTheGroupScreen() {
        URI group = uri("sip:group1@conference.example.com;user=conference");
        assertTrue(GroupChatUtils.isGroupChatURI(group));
        Intent intent = IntentUtils.openGroupChat(RuntimeEnvironment.getApplication(), group, false);

        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment) instanceof GroupChatFragment);
    }

    @Test
    public void aGroupMessageStopsAtTheOperatorsGroupLimit() throws Exception {
        // the account's configuration has reached the app
        EngineTestSupport.drainEngineThread();
        Intent intent = IntentUtils.openGroupChat(RuntimeEnvironment.getApplication(),
                uri("sip:group2@conference.example.com;user=conference"), false);
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        EditText input = activity.findViewById(R.id.et_chat_input_message);
        input.append(new String(new char[150]).replace('\0', 'a'));
        assertEquals(100, input.getText().length());
    }

    @Test
    public void createAGroupSetTheAliasAddAParticipantAndLeave() throws Exception {
        EngineStandIn.clearEvents();
        // The group composer with two picked contacts and a first message: sending creates the group
        HashSet<URI> picked = new HashSet<>(Arrays.asList(uri("+34600111222"), uri("+34600333444")));
        MessageComposerActivity composer = Robolectric.buildActivity(MessageComposerActivity.class,
                IntentUtils.openMessageComposerTextMessage(RuntimeEnvironment.getApplication(), "Welcome", picked, true))
                .setup().get();
        ShadowLooper.idleMainLooper();
        composer.findViewById(R.id.ll_chat_send_button).performClick();
        EngineTestSupport.await(() -> shadowOf(composer).peekNextStartedActivity() != null);
        assertTrue(EngineStandIn.events().toString(), engineGot("group-create", "600333444"));
        Intent open = shadowOf(composer).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<GroupChatActivity> groupScreen = Robolectric.buildActivity(GroupChatActivity.class, open).setup();
        GroupChatActivity activity = groupScreen.get();
        GroupChatFragment fragment = (GroupChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
        EngineTestSupport.await(() -> shows(fragment, "Welcome") && shadowOf(activity).peekNextStartedActivity() != null);
        URI group = fragment.getGroupChatInfo().getUri();
        // The group's first message is in its conversation
        assertTrue(shows(fragment, "Welcome"));

        // With no alias yet, the group asks for one: the name set there reaches the engine
        Intent aliasIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupChatEditAliasActivity.class.getName(), aliasIntent.getComponent().getClassName());
        groupScreen.pause();
        GroupChatEditAliasActivity aliasScreen = Robolectric.buildActivity(GroupChatEditAliasActivity.class, aliasIntent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) aliasScreen.findViewById(R.id.et_alias)).setText("Ann");
        aliasScreen.findViewById(R.id.iv_done).performClick();
        EngineTestSupport.await(() -> EngineStandIn.events().contains("presence-own-name:Ann") && aliasScreen.isFinishing());
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().contains("presence-own-name:Ann"));
        assertTrue(aliasScreen.isFinishing());
        groupScreen.resume();

        // Add participant, from the screen's menu (offered while registered to the network): the
        // contact picked in the picker it opens (Ana, whose phone has chat) is invited
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        ShadowCapabilityAPI.peerFeatures("+34600222333", "RCSEENABLED", "RCSIM");
        ContactInfoTest.fillAddressBook();
        chooseFromMenu(activity, R.string.contacts_add_participant);
        groupScreen.pause();
        MessageComposerActivityTest.pickContacts(activity, 1);
        groupScreen.resume();
        EngineTestSupport.await(() -> engineGot("group-invite", "600222333"));
        assertTrue(EngineStandIn.events().toString(), engineGot("group-invite", "600222333"));

        // Leave group, from the screen's menu
        chooseFromMenu(activity, R.string.group_chat_leave_group);
        EngineTestSupport.await(() -> engineGot("group-leave", group.toString()));
        assertTrue(EngineStandIn.events().toString(), engineGot("group-leave", group.toString()));
    }
}
