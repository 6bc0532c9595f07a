/*
 * Drives the group chat screen on top of BaseChatActivity and fills its action bar with two
 * actions: a "more" action that opens an options dialog, and a participants list entry that opens
 * the shared content view. Dialog options either go to the chat fragment (invites, leaving,
 * background, multi-delete, deleting the conversation) or to mute handling. Mute handling writes
 * or deletes a PeerMute record, tells WebAccessManager and refreshes the mute indicator. The
 * multiDeleteActive flag is shared by the more action, the menu key and every dialog listener, and
 * keeps a second options dialog from opening while one is up. A local broadcast receiver lives
 * from onCreate to onDestroy, and new participants come from a contacts picker whose result
 * returns through onActivityResult.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.balloon.GroupEventSeparator;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.balloon.SeparatorItem;
import com.calmetra.wmc.chats.balloon.TypingIndicatorRenderer;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.PeerMute;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Group chat screen.
 */
public class GroupChatActivity extends BaseChatActivity {

    /**
     * The same tag goes to createShareDialog from onShareAction and from the permission callback,
     * so both paths open the same share dialog.
     */
    private static String shareDialogTag = "GROUP";

    /**
     * Action bar Chat More menu action
     */
    private IAction moreAction;

    /**
     * Broadcast receiver used to intercept mute changes.
     */
    private BroadcastReceiver muteReceiver;

    /**
     * Action bar Contacts action
     */
    private IAction participantsAction;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT with RESULT_OK is handled here; it is
        // the code openAddParticipantsPicker starts the picker with. A cancelled picker and every
        // other request go to the base class.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT) {
                // The shared content view is hidden for any OK picker result, even when the group
                // check below then skips the invite.
                hideSharedContent();
                final HashSet<URI> selectedContacts = (HashSet<URI>) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
                // The picker returns a HashSet of URIs. It is copied into a list for
                // inviteParticipants, so the invite order follows the set's iteration order.
                final List<URI> participants = new ArrayList<>(selectedContacts);
                // Invites go out only while phoneNumber is a group chat URI; otherwise the picked
                // contacts are dropped.
                if (GroupChatUtils.isGroupChatURI(phoneNumber)) {
                    Logger.debug("GroupChatActivity", "Adding participants " + participants);
                    chatFragment.chatSender.inviteParticipants(participants);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceStateParam) {
        super.onCreate(savedInstanceStateParam);

        // Register mute broadcast receiver
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // phoneNumber is read when a broadcast arrives, not when the receiver is built. A
        // broadcast only matches if its URI extra equals phoneNumber.toString(), so mute changes
        // for other groups are ignored.
        muteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (GroupChatUtils.isGroupChatURI(phoneNumber) &&
                        intent.hasExtra("com.ixvoza.messaging.intent.extra.URI") &&
                        intent.getStringExtra("com.ixvoza.messaging.intent.extra.URI")
                              .equals(phoneNumber.toString())) {
                    updateMuteIcon(phoneNumber.toString());
                }
            }
        };
        // Only in-process broadcasts with the "broadcast_group_mute_changed" action reach the
        // receiver; onDestroy unregisters it.
        localBroadcastManager.registerReceiver(muteReceiver, new IntentFilter("broadcast_group_mute_changed"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is recomputed on every resume, so it reflects whether a background is stored
        // for the peer now.
        updateBackgroundTitle();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag on pause lets the more action open the menu again on return, even if
        // no dialog listener reset it.
        multiDeleteActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is only set once onCreate has run past super.onCreate, so it can still be
        // null here.
        if (muteReceiver != null) {
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(muteReceiver);
        }
    }

    @Override
    protected void setupActionBar() {
        // The bar's display flags and back action are set first; then its actions are rebuilt.
        configureActionBar();
        updateActionBarActions();
    }

    /**
     * Configure the Action Bar for the Group Chat Activity
     */
    private void configureActionBar() {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowBackEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setDisplayShowSubtitleEnabled(false);
            // The bar wrapper is painted white, whatever the theme.
            actionBar.getActionBarWrapper()
                     .setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
            // The back action closes the emoticon grid without its extra handling (false), then
            // hands over to the normal back handling.
            actionBar.setBackAction(new IAction() {
                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.customDialogSendMessage);
                }

                @SuppressLint("NewApi")
                @Override
                public void performAction(final View v) {
                    chatFragment.hideEmoticonGrid(false);
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Updates the ActionBar when the activity is created or the selected groupchat changes
     */
    public void updateActionBarActions() {
        // removeAllActions runs before anything is added, so repeated calls do not stack duplicate
        // actions; the title is also blanked.
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            actionBar.removeAllActions();
            actionBar.setTitle("");
        }
        // Without a phone number the bar is left with no actions.
        if (phoneNumber != null) {
            // The more action is built once and reused on each rebuild.
            if (moreAction == null) {
                moreAction = createMoreAction();
            }
            // typedValue is a shared field. Both moreAction and participantsAction return
            // typedValue.resourceId as their drawable, so this resolve sets the icon they show.
            getTheme().resolveAttribute(R.attr.actionBarMoreIcon, typedValue, true);
            addActionToBar(actionBar, moreAction, false);
        }
    }

    // ----------------------------------------------------------
    // Public methods for updating the ActionBar
    // ----------------------------------------------------------

    public void updateActionBarTitle(final String name) {
        // The title is kept to one line, so a long group name does not wrap.
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            actionBar.setTitleSingleLine(true);
            actionBar.setTitle(name);
        }
    }

    public void updateActionBarList(final GroupChatInfo groupChatInfo, final CharSequence chatName, final SpannableStringBuilder groupParticipantsCount,
                                    final SpannableStringBuilder groupOnlineParticipantsCount) {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        // The participants action is built once and reused on each call.
        if (participantsAction == null) {
            participantsAction = createParticipantsAction();
        }
        Logger.debug("GroupChatActivity", "updateActionBarList groupParticipants=" + groupParticipantsCount + ";groupOnlineParticipantsCount="
                + groupOnlineParticipantsCount);
        // The shared typedValue is resolved again so the participants action's drawable points at
        // the more icon.
        getTheme().resolveAttribute(R.attr.actionBarMoreIcon, typedValue, true);
        setActionListWithCounts(actionBar, participantsAction, chatName, groupParticipantsCount, groupOnlineParticipantsCount);
        // The same info, name and participant count also go to updateGcInfo after the bar is
        // updated.
        updateGcInfo(groupChatInfo, chatName, groupParticipantsCount);
    }

    public void setActionBarOfflineStatus(final String offlineStatus) {
        // The bar is looked up on the calling thread, but the subtitle change is posted to the UI
        // thread, so this can be called from a background thread.
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionBar != null) {
                    actionBar.setActionListSubtitleOfflineStatus(offlineStatus, false);
                }
            }
        });
    }

    // ----------------------------------------------------------
    // Private methods for handling the ActionBar
    // ----------------------------------------------------------

    private void addActionToBar(final ActionBar actionBar, final IAction action, final boolean first) {
        // first picks the left side of the bar; every call in this class passes false, so actions
        // go to the default side.
        if (first) {
            actionBar.addActionLeft(action);
        } else {
            actionBar.addAction(action);
        }
    }

    /**
     * Sets the action as the ActionListAction for the bar, setting also the group name, number of participants and number of online participants
     *
     * @param actionBar                       the ActionBar
     * @param action                          the Action
     * @param groupName                       the name of the group
     * @param groupParticipants               the number of participants of the group
     * @param groupOnlineParticipantsCount    the number of online participants of the group
     */
    private void setActionListWithCounts(final ActionBar actionBar,
                                         final IAction action,
                                         final CharSequence groupName,
                                         final SpannableStringBuilder groupParticipants,
                                         final SpannableStringBuilder groupOnlineParticipantsCount) {
        // configureActionBar runs again after the action list is set, so the display flags, white
        // background, back icon and back action are applied once more.
        actionBar.setActionList(action, groupName, groupParticipants, groupOnlineParticipantsCount, true);
        configureActionBar();
    }

    private IAction createMoreAction() {
        return new IAction() {

            @Override
            public void performAction(final View view) {
                // If the flag is already set, a second tap does nothing until a listener, onPause
                // or the menu key clears it.
                if (!multiDeleteActive) {
                    multiDeleteActive = true;
                    showMoreMenu();
                }
            }

            @Override
            public int getDrawable() {
                // Returns whatever resource id was last resolved into the shared typedValue.
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Updates the chat background option title in the shared content view
     */
    public void updateBackgroundTitle() {
        // With no PHONE_NUMBER extra the title stays "change background". With the extra, it is
        // "set background" unless a background is stored for the peer's username. Example: extra
        // present, no stored background, gives set.
        int chatBackgroundTitle = R.string.chat_more_option_change_background;
        if ((getIntent() != null) && getIntent().hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")) {
            final URI peerUri = (URI) getIntent().getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
            chatBackgroundTitle = R.string.chat_more_option_set_background;
            if ((peerUri != null) && ChatUtils.hasChatBackground(this, peerUri.getUsername())) {
                chatBackgroundTitle = R.string.chat_more_option_change_background;
            }
        }
        // The shared content fragment may not exist yet; then only the title is computed.
        if (sharedContentFragment != null) {
            sharedContentFragment.updateBackgroundTitle(getString(chatBackgroundTitle));
        }
    }

    /**
     * Shows more options menu
     */
    private void showMoreMenu() {
        // emptySpaceClicked runs on the fragment before the menu is built.
        if (chatFragment != null) {
            chatFragment.emptySpaceClicked();
        }

        // The menu needs loaded group info; without it the flag is cleared so the next tap can try
        // again.
        if (chatFragment != null && ((GroupChatFragment) chatFragment).getGroupChatInfo() != null) {

            // Each item below is added only if its own condition holds, in this order: shared
            // media, add participant, mute or unmute, leave, background, edit messages, delete
            // conversation.
            final DialogConfig.Builder builder = new DialogConfig.Builder(3, 2)
                    .dialogId("Sub menu on group chat")
                    .persistent(false)
                    .setEventSubscription(true)
                    .setChoiceMode(3)
                    .setDialogOnTop(true)
                    .setDialogOnMiddle(false);

            //----------------------------------------
            // Shared options
            //----------------------------------------

            if (((GroupChatFragment) chatFragment).getGroupChatInfo() != null && GroupChatUtils.isGroupChatURI(phoneNumber)) {
                // Shared media is offered only for a group chat URI; choosing it opens the shared
                // content view.
                builder.addItem(getString(R.string.shared_media_single_action_bar_title), new SelectionListener() {

                    @Override
                    public void onSelection(DialogFragment dialogfragment) {
                        DialogManager.dismissDialog(dialogfragment);
                        multiDeleteActive = false;
                        showSharedContent(true);
                    }
                });
            }

            //----------------------------------------
            // Group chat options
            //----------------------------------------
            // Add participants
            if (((GroupChatFragment) chatFragment).getGroupChatInfo() != null
                    && ((GroupChatFragment) chatFragment).getGroupChatInfo().getType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST
                    && GroupChatUtils.isGroupChatURI(phoneNumber)
                    && ((GroupChatFragment) chatFragment).getGroupChatInfo().getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {

                // Add Group Chat options
                if (((GroupChatFragment) chatFragment).getGroupChatInfo().getParticipants().size() < ConfigurationCache2.getInstance().getMaxGroupChatSize()
                        && COMLibApp.comLibInstance().apis().session().getSessionState() == Session.SessionState.REG_STATE_REGISTERED) {

                    // Add participant needs two more things than the outer checks (a group URI
                    // whose chat is neither broadcast nor closed): fewer participants than the
                    // configured maximum, and a registered session.
                    builder.addItem(getString(R.string.contacts_add_participant),
                                    new SelectionListener() {

                                        @Override
                                        public void onSelection(final DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                            multiDeleteActive = false;
                                            // Without contacts permission, the permission is
                                            // requested with that type's own request code instead
                                            // of opening the picker.
                                            if (PermissionHelper.hasPermission(GroupChatActivity.this,
                                                                               PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
                                                // openAddParticipantsPicker() gets group item
                                                openAddParticipantsPicker();
                                            } else {
                                                PermissionHelper.requestPermissionOrShowBottomSnackbar(GroupChatActivity.this,
                                                                                                       PermissionHelper.PermissionType.PERMISSION_CONTACTS,
                                                                                                       PermissionHelper.PermissionType.PERMISSION_CONTACTS.requestCode);
                                            }
                                        }
                                    });
                }

                // Mute group chat
                final PeerMute muteItem = GroupChatMuteNotificationDatabaseAdapter.getInstance()
                                                                                  .read(phoneNumber.toString());
                // A missing record or one whose shouldMute is false offers Mute; only an active
                // mute offers Unmute.
                if (muteItem != null && muteItem.shouldMute()) {
                    builder.addItem(getString(R.string.group_chat_unmute),
                                    new SelectionListener() {

                                        @Override
                                        public void onSelection(final DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                            multiDeleteActive = false;
                                            unmuteGroupChat(phoneNumber);
                                        }
                                    });
                } else {
                    builder.addItem(getString(R.string.group_chat_mute),
                                    new SelectionListener() {

                                        @Override
                                        public void onSelection(final DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                            multiDeleteActive = false;
                                            // The duration dialog gets the group URI as a string,
                                            // which is the key for the mute record.
                                            showMuteGroupDialog(phoneNumber.toString());
                                        }
                                    });
                }

                // Leave group chat
                builder.addItem(getString(R.string.group_chat_leave_group),
                        new SelectionListener() {

                            @Override
                            public void onSelection(final DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                multiDeleteActive = false;
                                // The leave request goes through the fragment's chatSender, and
                                // then a line is shown below the action bar.
                                chatFragment.chatSender.leaveGroupChat(phoneNumber);
                                final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
                                if (actionBar != null) {
                                    actionBar.showLineBelow(true);
                                }
                            }
                        });
            }

            //----------------------------------------
            // Chat options
            //----------------------------------------
            final URI peerUri = (URI) getIntent().getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
            // Set/Change chat background
            // Verify if this chat contact has one background, otherwise show the set background option on menu
            int chatBackgroundTitle = R.string.chat_more_option_set_background;
            // Here the default is "set background" even without the extra. In
            // updateBackgroundTitle a missing extra leaves "change background" instead.
            if (peerUri != null && ChatUtils.hasChatBackground(this, peerUri.getUsername())) {
                chatBackgroundTitle = R.string.chat_more_option_change_background;
            }
            // The background and delete conversation options both need a contact URI on the
            // fragment.
            if (chatFragment.getContactUri() != null) {
                builder.addItem(getString(chatBackgroundTitle),
                                new SelectionListener() {

                                    @Override
                                    public void onSelection(final DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        multiDeleteActive = false;
                                        chatFragment.showBackgroundSelectionDialog();
                                    }
                                });
            }
            // Edit messages, only when there is at least one real message
            boolean foundItem = false;
            // The scan stops at the first item that is not null, a GroupEventSeparator, a
            // SeparatorItem or a TypingIndicatorRenderer. Example: [separator, typing indicator]
            // gives no edit option; [separator, message] finds a match at index 1.
            final List<MessageItem2> allMessages = chatFragment.mAdapter.getConversationMessages();
            for (int x = 0; x < allMessages.size(); x++) {
                final MessageItem2 item = allMessages.get(x);
                if (item != null && !(item instanceof GroupEventSeparator) && !(item instanceof SeparatorItem) && !(item instanceof TypingIndicatorRenderer)) {
                    foundItem = true;
                    break;
                }
            }
            if (foundItem) {
                builder.addItem(getString(R.string.chat_more_option_edit_messages),
                                new SelectionListener() {

                                    @Override
                                    public void onSelection(final DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        multiDeleteActive = false;
                                        chatFragment.showDeleteMultipleLayout();
                                    }
                                });
            }
            // Delete conversation
            if (chatFragment.getContactUri() != null) {
                builder.addItem(getString(R.string.chat_more_option_delete_conversation),
                                new SelectionListener() {

                                    @Override
                                    public void onSelection(final DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        multiDeleteActive = false;
                                        chatFragment.showDeleteConversationDialog();
                                    }
                                });
            }

            // The key and dismiss actions only close the dialog. The cancel action also clears
            // multiDeleteActive, so only cancel lets the more action fire again at once.
            builder.setKeyAction(new SelectionListener()            {

                @Override
                public void onSelection(final DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });
            builder.setCancelAction(new SelectionListener()            {

                @Override
                public void onSelection(final DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    multiDeleteActive = false;
                }
            });
            builder.setDismissAction(new SelectionListener()            {

                @Override
                public void onSelection(final DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });

            // The flag is set before the dialog opens. Choosing an item or cancelling clears it.
            multiDeleteActive = true;
            DialogManager.createDialog(builder.build());
        } else {
            // Without group info no dialog opens, so the flag is cleared right away.
            multiDeleteActive = false;
        }
    }

    private IAction createParticipantsAction() {
        return new IAction()            {

            @Override
            public void performAction(final View view) {
                // Opens shared content only once the fragment has group info; before that a tap
                // does nothing.
                if (((GroupChatFragment) chatFragment).getGroupChatInfo() != null) {
                    showSharedContent(true);
                }
            }

            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }
        };
    }

    @Override
    protected void onShareAction() {
        // Without storage permission the request uses code 39, which onRequestPermissionsResult
        // matches to open the share dialog after the grant.
        if (PermissionHelper.hasPermission(GroupChatActivity.this,
                                           PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            chatFragment.getFileTransferController()
                        .createShareDialog(shareDialogTag, getDismissAction());
            chatFragment.hideEmoticonGrid(false);
        } else {
            PermissionHelper.requestPermissionOrShowBottomSnackbar(GroupChatActivity.this,
                                                                   PermissionHelper.PermissionType.PERMISSION_STORAGE,
                                                                   39);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 39:
                // The share dialog opens only if every requested permission was granted; a partial
                // or denied grant does nothing here.
                if (PermissionHelper.areAllPermissionsGranted(permissions, grantResults)) {
                    chatFragment.getFileTransferController()
                                .createShareDialog(shareDialogTag, getDismissAction());
                    chatFragment.hideEmoticonGrid(false);
                }
                break;
        }

        // Runs for every request code, so granting storage for any reason sets storage up.
        if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {                               // Check whether the user has the storage permission
            StorageManager.getInstance()
                          .initializeStorageIfNeeded();
        }
        // The base class gets the result after this class has handled it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows a warning stating that the maximum number of participants on group chats has been reached
     */
    private void showMaxParticipantsWarning() {
        final int maxSize = ConfigurationCache2.getInstance().getMaxGroupChatSize();
        // The placeholder is replaced as plain text rather than formatted; with a maximum of 20,
        // "%1$d" becomes "20".
        final String warningText = getString(R.string.group_chat_max_participants_warning).replace("%1$d", maxSize + "");
        Toast.makeText(this, warningText, Toast.LENGTH_SHORT)
             .show();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean result = true;
        // The menu key toggles the flag: if it is set, the key only clears it; if not, it runs the
        // more action. In delete mode, or with shared content fully visible, the key does nothing
        // but is still consumed (true).
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!chatFragment.isInDeleteMode() && !isSharedContentCompletelyVisible()) {
                if (multiDeleteActive) {
                    multiDeleteActive = false;
                } else {
                    moreAction.performAction(null);
                }
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    protected void createChatFragment() {
        // The casts to GroupChatFragment in this class rely on this factory.
        chatFragment = new GroupChatFragment();
    }

    /**
     * Convert the group chat participants to a list of usernames to be used in the contacts picker.
     *
     * @param participants list of participants
     * @return String list with the usernames of the participants
     */
    private ArrayList<String> getParticipantNames(final Set<GroupChatParticipant> participants) {
        // Only usernames are kept, in the set's iteration order.
        final ArrayList<String> names = new ArrayList<>();
        for (final GroupChatParticipant participant : participants) {
            names.add(participant.getUri().getUsername());
        }
        return names;
    }

    /**
     * Opens the picker for the user to add participants to the group chat item
     */
    public void openAddParticipantsPicker() {
        int maxSize = ConfigurationCache2.getInstance().getMaxGroupChatSize();
        // Free slots = maximum - current participants - 1. Example: maximum 10 and 6 participants
        // give 3 slots; with 9 participants it gives 0 and the warning shows.
        maxSize = maxSize - ((GroupChatFragment) chatFragment).getGroupChatInfo().getParticipants().size() - 1;
        if (maxSize <= 0) {
            showMaxParticipantsWarning();
        } else {
            final TypedValue themeColor = new TypedValue();
            getTheme().resolveAttribute(R.attr.actionBarMultipleContactsText, themeColor, true);
            // The picker gets the current participants' usernames, at most maxSize and at least 1
            // selection, and a label from the actionBarMultipleContactsText theme attribute.
            final Intent intent = IntentUtils.pickMinMultiNumberGroupChat(this,
                                                                          getParticipantNames(((GroupChatFragment) chatFragment).getGroupChatInfo()
                                                                                                                                .getParticipants()),
                                                                          maxSize, 1, getString(themeColor.resourceId),
                                                                          -1, 0);
            // REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT is the one onActivityResult handles.
            startActivityForResult(intent, Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT);
        }
    }

    /**
     * Shows the dialog to choose a period of time to mute notifications in a group chat(8 hours, 1 day, 1 week)
     *
     * @param destination a string indicating the group chat uri to be muted
     */
    public void showMuteGroupDialog(final String destination) {
        // Each of the three options stores a PeerMute with its duration, sends the same duration
        // to WebAccessManager and refreshes the indicator.
        final DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                .dialogId("Mute group dialog")
                .title(getString(R.string.group_chat_mute_title));
        builder.addItem(getString(R.string.group_chat_mute_hours, 8), new SelectionListener() {
            @Override
            public void onSelection(final DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                // 8 hours is 8 × 3,600,000 = 28,800,000 ms; the same value goes to storage and to
                // WebAccessManager.
                GroupChatMuteNotificationDatabaseAdapter.getInstance().update(new PeerMute(destination, DateUtils.HOUR_IN_MILLIS * 8));
                WebAccessManager.getInstance().sendGroupChatMuted(destination, DateUtils.HOUR_IN_MILLIS * 8);
                updateMuteIcon(destination);
            }
        });
        builder.addItem(getString(R.string.group_chat_mute_day, 1), new SelectionListener() {
            @Override
            public void onSelection(final DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                GroupChatMuteNotificationDatabaseAdapter.getInstance().update(new PeerMute(destination, DateUtils.DAY_IN_MILLIS));
                WebAccessManager.getInstance().sendGroupChatMuted(destination, DateUtils.DAY_IN_MILLIS);
                updateMuteIcon(destination);
            }
        });
        builder.addItem(getString(R.string.group_chat_mute_week, 1), new SelectionListener() {
            @Override
            public void onSelection(final DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                GroupChatMuteNotificationDatabaseAdapter.getInstance().update(new PeerMute(destination, DateUtils.WEEK_IN_MILLIS));
                WebAccessManager.getInstance().sendGroupChatMuted(destination, DateUtils.WEEK_IN_MILLIS);
                updateMuteIcon(destination);
            }
        });
        builder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(final DialogFragment dialog) {
                // Dismissing without choosing still refreshes the indicator from the stored
                // record.
                updateMuteIcon(destination);
            }
        });
        DialogManager.createDialog(builder.build());
    }

    /**
     * Checks if a specific group chat is muted and updates the mute indicators accordingly
     *
     * @param destination a string indicating the group chat uri
     */
    protected void updateMuteIcon(final String destination) {
        // The indicator is shown only when a record exists and its shouldMute is true; otherwise
        // it is hidden.
        PeerMute info = GroupChatMuteNotificationDatabaseAdapter.getInstance().read(destination);
        final View muteWrapper = findViewById(R.id.iv_mute_wrapper);

        // Without the mute wrapper view, the shared content mute update below is skipped too.
        if (muteWrapper != null) {
            if (info != null && info.shouldMute()) {
                muteWrapper.setVisibility(View.VISIBLE);
            } else {
                muteWrapper.setVisibility(View.GONE);
            }
            //To update the group chat mute icon in shared content
            if (chatFragment != null && chatFragment instanceof GroupChatFragment && ((GroupChatFragment) chatFragment).getGroupChatInfo() != null) {
                updateGroupChatMute(((GroupChatFragment) chatFragment).getGroupChatInfo());
            }
        }
    }

    /**
     * Unmute the selected group chat
     *
     * @param uri group chat uri
     */
    public void unmuteGroupChat(final URI uri) {
        // The record is read before it is deleted, so the code can tell whether a mute was active.
        // It is deleted in every case, but the web notice, toast and icon refresh happen only for
        // an active mute.
        final PeerMute muteObject = GroupChatMuteNotificationDatabaseAdapter.getInstance().read(uri.toString());
        GroupChatMuteNotificationDatabaseAdapter.getInstance().delete(uri.toString());
        if (muteObject != null && muteObject.shouldMute()) {
            WebAccessManager.getInstance().sendGroupChatUnmuted(uri.toString());
            Toast.makeText(this, getString(R.string.group_chat_unmute_toast), Toast.LENGTH_SHORT).show();
            updateMuteIcon(uri.toString());
        }
    }
}
