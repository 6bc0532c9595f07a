/*
 * Runs a one-to-one chat screen on top of BaseChatActivity, which supplies shared fields such as
 * phoneNumber, chatFragment, typedValue and multiDeleteActive. setupActionBar and
 * updateActionBarContactInfo fill the custom action bar (title, avatar, subtitle status) and keep
 * menuOptions in step with the contact's state. menuOptions maps a string resource id to a
 * listener that carries a sort order; showMultipleClientsDialogIfNeeded sorts these entries into
 * the "more" dialog. Blocking and unblocking go through ContactBlockHelper, whose callbacks
 * rebuild the action bar, and permission requests 39 (storage for sharing) and 50 (contacts for
 * adding a contact) resume in onRequestPermissionsResult.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CenteredImageSpan;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.OrderedSelectionListener;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.plugin.parser.PluginUtils;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.tellafriend.BatchInvitesManager;
import com.calmetra.wmc.tellafriend.TellAFriendApiProvider;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity implementation for 1-1 chat conversations.
 */
public class SingleChatActivity extends BaseChatActivity {

    /**
     * Passed to createShareDialog as the kind of chat the share dialog is built for.
     */
    private static String chatType = "SINGLE";
    /**
     * Created once by setupMoreButton; onKeyUp calls it directly for the hardware menu key, so
     * setupMoreButton must have run before that key arrives.
     */
    private IAction moreAction;
    /**
     * Sorts menu entries by ascending getOrder, so shared media (1) comes before add or go-to
     * contact (2), background (4), edit (5), delete conversation (6) and block or unblock (7).
     * Subtraction cannot overflow with these small constants. Entries with equal order, such as
     * shared media and invite friend (both 1), keep the HashMap's unspecified iteration order,
     * because Collections.sort is stable.
     */
    private Comparator<Map.Entry<Integer, OrderedSelectionListener>> optionOrder = new Comparator<Map.Entry<Integer, OrderedSelectionListener>>() {
        @Override
        public int compare(Map.Entry<Integer, OrderedSelectionListener> t1, Map.Entry<Integer, OrderedSelectionListener> t2) {
            return t1.getValue().getOrder() - t2.getValue().getOrder();
        }
    };
    /**
     * Keyed by string resource id, so each label appears at most once and a put replaces any
     * earlier listener for it; mutually exclusive pairs are removed before the current one is put.
     */
    private Map<Integer, OrderedSelectionListener> menuOptions = new HashMap<>();
    /**
     * Separate from the inherited typedValue, which setupMoreButton fills with the more icon; only
     * the invite rollout colour is resolved into this one.
     */
    private TypedValue typedValue2 = new TypedValue();
    /**
     * Set by updateActionBarContactInfo and used later by the title refresh, the invite rollout
     * text and the invite dialog message, so those paths expect that method to have run first.
     */
    private String contactName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the background option each time the screen returns, so its label matches
        // whether a background is now stored for this number.
        updateActionBarBackgroundSelectionOption();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the flag that blocks the more menu, so after leaving the screen the menu key and
        // more button open the dialog again.
        multiDeleteActive = false;
    }

    @Override
    protected void setupActionBar() {
        // With no action bar in the layout, every setup step below is skipped, including the more
        // button and the blocked state.
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowBackEnabled(false);
            actionBar.setDisplayShowSubtitleEnabled(true);
            actionBar.setDisplayShowTitleIconEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.getActionBarWrapper().setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            actionBar.setBackSmallIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
            // Default avatar shown until updateActionBarContactInfo loads a chatbot icon or
            // contact photo into the same view.
            actionBar.setTitleIcon(WmcApplication.getAttributeId(R.attr.drawableDefaultContactAvatar));
            actionBar.setBackAction(new IAction() {
                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.actionBarBackIcon);
                }

                @Override
                @SuppressLint("NewApi")
                public void performAction(View view) {
                    chatFragment.hideEmoticonGrid(false);
                    SingleChatActivity.this.onBackPressed();
                }
            });
            if (chatFragment != null) {
                chatFragment.updateCallAction(0);
            }
            // Adds the more icon only on the first call, but puts the shared media and background
            // entries into menuOptions on every call.
            setupMoreButton(actionBar);
            // Pushes the current blacklist state to the fragment as soon as both the number and
            // the fragment exist.
            if (phoneNumber != null && chatFragment != null) {
                chatFragment.setBlocked(BlacklistManager.getInstance().isBlocked(phoneNumber));
            }
        }
    }

    @Override
    protected void onShareAction() {
        // Check if permission for storage is granted, before sharing content
        if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            chatFragment.getFileTransferController().createShareDialog(chatType, getDismissAction());
            // Hide emoticon grid
            chatFragment.hideEmoticonGrid(false);
        } else {
            // Request permission
            PermissionHelper.requestPermissionOrShowBottomSnackbar(this,
                    PermissionHelper.PermissionType.PERMISSION_STORAGE, 39);
        }

    }

    /**
     * Shows the current number's type in the title if another number of the contact has chat history
     *
     * @param forContact Contact whose other numbers are checked
     */
    private void refreshTitleForContact(final Contact forContact) {

        // Starts one asynchronous history query per other valid number of the contact; any query
        // that finds at least one entry switches the title to include the current number's type,
        // and several matches simply set the same title again.
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        List<PhoneNumber> contactNumbers = forContact.getNumbers();

        for (com.ixvoza.common_library.contacts.entities.PhoneNumber contactUri : contactNumbers) {

            URI.Builder uriBuilder = COMLibApp.comLibInstance().uri().builder(contactUri.getValue());
            // Numbers the URI builder rejects cannot be queried, so they are skipped.
            if (!uriBuilder.isValid()) continue; /*Invalid contact number*/
            final URI uri = uriBuilder.build();
            // The chat's own number is skipped; only history on the contact's other numbers
            // justifies telling the numbers apart.
            if (URIUtils.compare(uri, phoneNumber)) continue;/*Same as current number*/

            HistoryFilter filter = new HistoryFilter();
            filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(false, false, true, true, true));
            // A single entry is enough to show that the number has chat history.
            filter.setCount(1L);

            COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {
                @Override
                public void onChatLoaded(List<HistoryEntry> list) {
                    if (!list.isEmpty()) {
                        // runOnUiThread keeps the title update on the UI thread whatever thread
                        // the history callback arrives on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String type = ContactUtils.getContactNumberType(SingleChatActivity.this, forContact, phoneNumber.getUsername());
                                // With contactName "Ann" and type "Mobile" the title becomes "Ann
                                // - Mobile"; an empty type leaves just "Ann".
                                String result = !TextUtils.isEmpty(type) ? contactName + " - " + type : contactName;
                                if (actionBar != null) {
                                    actionBar.setTitle(result);
                                }
                            }
                        });
                    }
                }
            }, uri, filter);
        }
    }

    /**
     * Updates the contact's info shown in the action bar for 1-1 chats.
     *
     * @param contact Contact for which to retrieve the data.
     */
    public void updateActionBarContactInfo(final Contact contact) {
        // Rebuilds the title, avatar, blocked subtitle and every contact-dependent menu entry;
        // updateUIAfterContactChanges and blockContact call it again after the blacklist changes.
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);

        if (actionBar != null) {
            actionBar.setTitleSingleLine(true);
            String type = "";
            String title = "";
            contactName = ContactUtils.getContactNameFormatted(phoneNumber);
            // Only contacts with two or more numbers can get a type suffix. A
            // DISTINCT_CONVERSATION extra of true shows the name alone, false appends the type at
            // once, and without the extra the name is shown now and refreshTitleForContact may add
            // the type later.
            if (contact != null && contact.getNumbersCount() > 1) {
                if (getIntent().hasExtra("com.ixvoza.messaging.intent.extra.DISTINCT_CONVERSATION")) {
                    if (getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.DISTINCT_CONVERSATION", true)) {
                        title = contactName;
                    } else {
                        type = ContactUtils.getContactNumberType(this, contact, phoneNumber.getUsername());
                        title = !TextUtils.isEmpty(type) ? contactName + " - " + type : contactName;
                    }
                } else {
                    refreshTitleForContact(contact);
                    title = contactName;
                }
            } else {
                title = contactName;
            }

            actionBar.setTitle(title);
            actionBar.setTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A title tap opens shared content only while the fragment's tour is not
                    // showing.
                    if (!chatFragment.isOobeTourShowing()) {
                        showSharedContent(true);
                    }
                }
            });

            setContactInfo(contact, title);
            RoundedImageView icon = actionBar.getTitleIconView();
            icon.setRoundedEnabled(true);
            Chatbot chatbot = ChatbotsUtils.getChatbot(phoneNumber);
            // Chatbots use their own icon through Glide; unknown numbers look up a photo by number
            // with contact id -1; known contacts load a photo only when the theme's
            // avatarOnChatActionBar attribute points to a true boolean resource.
            if (isChatbot && chatbot != null) {
                Glide.with(this).load(chatbot.getIcon()).centerCrop().placeholder(
                        chatbotPlaceholder).into(icon);
            } else if (contact == null) {
                ChatManager.getInstanceInternal().getContactPhoto(SingleChatActivity.this, -1L, icon, phoneNumber);
            } else {
                getTheme().resolveAttribute(R.attr.avatarOnChatActionBar, typedValue, true);
                if (getResources().getBoolean(typedValue.resourceId)) {
                    ChatManager.getInstanceInternal().getContactPhoto(SingleChatActivity.this, contact.getId(), icon, phoneNumber);
                }
            }

            // A known contact gets "go to contact" and an unknown one may get "add contact"; both
            // use order 2 and only one is kept. Favourite and invite entries are dropped in both
            // branches, and updateTellAFriendStatus can add the invite entry again.
            if (contact != null) {
                menuOptions.remove(R.string.chat_more_option_add_contact);
                menuOptions.remove(R.string.chat_more_option_remove_favourites);
                menuOptions.remove(R.string.chat_more_option_add_favourites);
                menuOptions.remove(R.string.chat_more_option_invite_friend);

                menuOptions.put(R.string.chat_more_option_go_to_contact, new OrderedSelectionListener() {
                    @Override
                    public int getOrder() {
                        return 2;
                    }

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        multiDeleteActive = false;
                        // Opens the device's contact details for this contact's id.
                        startActivity(IntentUtils.openNativeContactDetails(contact.getId()));
                    }
                });

            } else {
                menuOptions.remove(R.string.chat_more_option_go_to_contact);
                menuOptions.remove(R.string.chat_more_option_remove_favourites);
                menuOptions.remove(R.string.chat_more_option_add_favourites);
                menuOptions.remove(R.string.chat_more_option_invite_friend);

                // "Add contact" is offered only for a valid phone number that is neither a Namek
                // contact nor a chatbot.
                if (PhoneNumberUtils.isValidNumber(phoneNumber.getUsername()) && !NamekUtils.isNamekContact(phoneNumber) && !isChatbot) {
                    menuOptions.put(R.string.chat_more_option_add_contact, new OrderedSelectionListener() {
                        @Override
                        public int getOrder() {
                            return 2;
                        }

                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            multiDeleteActive = false;

                            // Check contact permission needed
                            if (PermissionHelper.hasPermission(SingleChatActivity.this, PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
                                if (chatFragment != null) {
                                    chatFragment.startContactAdd();
                                }
                            } else {
                                PermissionHelper.requestPermissionOrShowBottomSnackbar(SingleChatActivity.this,
                                        PermissionHelper.PermissionType.PERMISSION_CONTACTS, 50);
                            }
                        }
                    });
                }
            }

            // Both block labels are removed first, so after this step exactly one of block or
            // unblock is present at order 7, matching the current blacklist state.
            menuOptions.remove(R.string.chat_more_option_block_contact);
            menuOptions.remove(R.string.chat_more_option_unblock_contact);

            // A blocked number also marks the fragment blocked and replaces the subtitle with the
            // blocked status.
            if (BlacklistManager.getInstance().isBlocked(phoneNumber)) {
                // If the contact is blocked, show the blocked status
                chatFragment.setBlocked(true);
                showBlockedStatus(actionBar);

                menuOptions.put(R.string.chat_more_option_unblock_contact, new OrderedSelectionListener() {
                    @Override
                    public int getOrder() {
                        return 7;
                    }

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        multiDeleteActive = false;
                        unblockContact(contact);
                    }
                });
            } else {
                chatFragment.setBlocked(false);
                menuOptions.put(R.string.chat_more_option_block_contact, new OrderedSelectionListener() {
                    @Override
                    public int getOrder() {
                        return 7;
                    }

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        multiDeleteActive = false;
                        // false keeps the user in this chat; blockContact then shows a toast and
                        // refreshes the action bar instead of leaving.
                        blockContact(contact, false);
                    }
                });
            }

        }
    }

    /**
     * Unblock a contact in a one-by-one chat.
     *
     * @param contact Contact being unblocked.
     */
    public void unblockContact(final Contact contact) {
        // Collects every number the helper associates with this chat's number and copies them into
        // a list, so all of them are unblocked together, not just the current one.
        List<com.dortatra.wcl.URI> uris = new ArrayList<com.dortatra.wcl.URI>(ContactBlockHelper.getAllNumbersFromContacts(phoneNumber, true));
        ContactBlockHelper.setUnblockContactsAction("unblock-one");
        // The name goes to the helper for its messages; the Runnable refreshes this screen when
        // the helper calls it back.
        ContactBlockHelper.unblockContacts(this, uris, ContactUtils.getContactName(phoneNumber), new Runnable() {
            @Override
            public void run() {
                updateUIAfterContactChanges(contact);
            }
        });
    }

    /**
     * Method called to allow SingleChatActivity to perform UI updates and other verifications after a contact blocking/unblocking.
     *
     * @param contact Contact being (un)blocked.
     */
    public void updateUIAfterContactChanges(final Contact contact) {
        // Posted to the UI thread because it can run from helper callbacks; it reloads history,
        // rebuilds the action bar and menu, and refreshes the status line when the fragment is a
        // SingleChatFragment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatFragment.loadHistory(true);
                updateActionBarContactInfo(contact);
                if (chatFragment instanceof SingleChatFragment) {
                    ((SingleChatFragment) chatFragment).updateContactStatus();
                }
            }
        });
    }

    /**
     * Blocks a contact in a 1-1 chat
     *
     * @param contact     the contact to be blocked
     * @param leaveFromUI (True if the user should go out of the chat upon blockage. False otherwise)
     */
    public void blockContact(final Contact contact, final boolean leaveFromUI) {
        // Block contact
        ContactBlockHelper.setBlockContactsAction("contact-settings");
        // The block dialog receives this number and contact; the Runnable holds the steps that run
        // after the block, on the UI thread.
        ContactBlockHelper.showBlockContactDialog(this, contact, phoneNumber, new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When leaving, a local "contact_blocked" broadcast carries the chatbot's
                        // service id, or the number's username if no chatbot matches. The chat
                        // list is then opened with an undo flag and this number, and this activity
                        // finishes.
                        if (leaveFromUI) {
                            Chatbot chatbot = ChatbotsUtils.getChatbot(phoneNumber);
                            LocalBroadcastManager.getInstance(WmcApplication.getContext()).sendBroadcast(new Intent("contact_blocked")
                                            .putExtra("com.ixvoza.messaging.intent.extra.URI", chatbot == null ? phoneNumber.getUsername() : chatbot.getServiceId())
                            );
                            startActivity(IntentUtils.openChatList(SingleChatActivity.this)
                                    .putExtra("com.ixvoza.messaging.intent.extra.UNDO_BLOCK_CONTACT", true)
                                    .putExtra("com.ixvoza.messaging.intent.extra.URI", phoneNumber.getUsername()));
                            finish();
                        } else {
                            ContactBlockHelper.showContactBlockedToast(SingleChatActivity.this, ContactUtils.getContactName(phoneNumber));
                            updateActionBarContactInfo(contact);
                        }

                        // Whether or not the user leaves, every plugin session still open for this
                        // user is closed, and the fragment's plugin controller then re-reads its
                        // initial session state.
                        List<PluginSession> pluginSessions = PluginApi.getCurrentAvailableSessions(PluginUtils.getUserId(phoneNumber));
                        for (PluginSession session : pluginSessions) {
                            PluginApi.startCloseRolloutPluginAction(SingleChatActivity.this, session.getSessionId(), session.getMimeType());
                        }

                        if (chatFragment != null && chatFragment.mPluginController != null) {
                            chatFragment.mPluginController.processInitialSessionState();
                        }
                    }
                });
            }
        });
    }

    /**
     * Set contact status as blocked in the subtitle view
     *
     * @param bar Action Bar for which to set status
     */
    private void showBlockedStatus(ActionBar bar) {
        // The two leading spaces let the image span cover index 0 while the second space separates
        // the icon from the text; for example "  Blocked" shows icon, space, "Blocked".
        SpannableString ss = new SpannableString("  " + getString(R.string.chat_contact_blocked));
        ss.setSpan(new CenteredImageSpan(this, WmcApplication.getAttributeId(R.attr.actionBarImageBlockedContact)), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bar.setSubtitle(ss, true, false);

        // Update contact status
        setContactStatus(ss, -1, false);
    }

    /**
     * Keeps the action bar subtitle and the status kept by setContactStatus showing the same text.
     */
    private void setStatusSubtitle(ActionBar actionBar, CharSequence spannable, int color, boolean includeIcon) {
        actionBar.setSubtitle(spannable, true, false);
        setContactStatus(spannable, color, includeIcon);
    }

    /**
     * Builds "[two spaces][nickname - ]status"; for example nickname "Helper", status "online" and
     * the last-active icon give "  Helper - online" with the icon over index 0. A colour of -1
     * leaves the text uncoloured.
     */
    public void updateActionBarStatus(String statusMsg, int lastActiveColor, boolean showStatusLastActive) {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        String chatbotName = "";
        // The nickname prefix is used only for chatbots that have a non-empty nickname.
        Chatbot chatbot = isChatbot ? ChatbotsUtils.getChatbot(phoneNumber) : null;
        if (chatbot != null && !TextUtils.isEmpty(chatbot.getNickname())) {
            chatbotName = chatbot.getNickname() + " - ";
        }
        String fullStatusMsg;
        if (showStatusLastActive) {
            fullStatusMsg = "  " + chatbotName + statusMsg;
        } else {
            fullStatusMsg = chatbotName + statusMsg;
        }
        SpannableString ss = new SpannableString(fullStatusMsg);
        if (lastActiveColor != -1) {
            ss.setSpan(new ForegroundColorSpan(lastActiveColor), 0, fullStatusMsg.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (showStatusLastActive) {
            ss.setSpan(new CenteredImageSpan(this, WmcApplication.getAttributeId(R.attr.actionBarImageLastActive)), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setStatusSubtitle(actionBar, ss, lastActiveColor, showStatusLastActive);
    }

    /**
     * Returns what hideStatusRollout reports, or false when the layout has no action bar.
     */
    public boolean hideActionBarStatus() {
        // Hide the action bar rollout
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            boolean result = actionBar.hideStatusRollout(true,
                    findViewById(R.id.fl_chat_fragment), findViewById(R.id.lv_list_messages));
            return result;
        }
        return false;
    }

    /**
     * Returns true only when a new invitation date arrives and the number has not yet been
     * invited; that case also records state 1 with the current time and shows the invite rollout.
     * An existing invitation returns false with the option visible, and no new date hides the
     * option and returns false.
     */
    protected boolean updateTellAFriendStatus(boolean isNewInvitationDate, boolean hasAlreadyBeenInvited, final ListView listView) {
        if (isNewInvitationDate) {
            /*Add the invite friend option and update the tell a friend state*/
            addInviteFriendOption(phoneNumber.getUsername());
            setInviteFriendVisibility(true, hasAlreadyBeenInvited);
            if (!hasAlreadyBeenInvited) {
                // The state is recorded before the rollout is shown, so it is stored even if the
                // action bar or fragment is missing below.
                BatchInvitesManager.getInstance().updateState(phoneNumber.getUsername(), 1, new Date());
                // Set action to show invite friend dialog
                final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
                if (actionBar != null) {
                    // Tapping the rollout opens the same invite dialog as the menu option.
                    actionBar.setStatusRolloutOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            createInviteFriendDialog(phoneNumber.getUsername());
                        }
                    });
                }
                // Update action bar via rollout
                getTheme().resolveAttribute(R.attr.actionBarRolloutSmsBgColor, typedValue2, true);
                // If chat fragment exists
                if (chatFragment != null) {
                    ((SingleChatFragment) chatFragment).actionBarStatusVisible = true;
                    if (actionBar != null) {
                        // contactName must already be set by updateActionBarContactInfo, because
                        // String.replace does not accept a null replacement.
                        actionBar.showStatusRollout(true, 2,
                                getString(R.string.actionbar_rollout_invite_friend).replace("[1]", contactName), ContextCompat.getColor(this, R.color.white),
                                ContextCompat.getColor(this, typedValue2.resourceId), findViewById(R.id.fl_chat_fragment), listView, 5, true);
                        return true;
                    }
                }
                // Still returns true when no fragment or action bar was available to show the
                // rollout.
                return true;
            }
        } else {
            /*Hide the invite friend option*/
            setInviteFriendVisibility(false, false);
        }
        return false;
    }

    /**
     * Shows the more options menu dialog for this conversation
     */
    private void showMultipleClientsDialogIfNeeded() {
        // Called by the more button and the menu key; it closes whatever emptySpaceClicked handles
        // in the fragment, rebuilds the edit entries, sorts all entries and opens the dialog.
        if (chatFragment != null) {
            chatFragment.emptySpaceClicked();
        }

        DialogConfig.Builder config = new DialogConfig.Builder(3, 2)
                .dialogId("Sub menu on single chat")
                .persistent(false)
                .setEventSubscription(true)
                .setChoiceMode(3)
                .setDialogOnTop(true)
                .setDialogOnMiddle(false);
        boolean deletingOnExitEnable = true;

        // Edit and delete entries appear only when the adapter holds more than one item; with one
        // item both are left out.
        updateActionBarEditMode(chatFragment.mAdapter.getCount() > 1 ? true : false);

        // Order options
        List<Map.Entry<Integer, OrderedSelectionListener>> list = new ArrayList<>(menuOptions.entrySet());
        // The map is copied into a list first because a HashMap has no order of its own; the copy
        // is then sorted with optionOrder.
        Collections.sort(list, optionOrder);

        // Add options to dialog
        for (Map.Entry<Integer, OrderedSelectionListener> option : list) {
            // Each entry's key is both the resource id of its label and its identity in
            // menuOptions.
            config.addItem(getString(option.getKey()), option.getValue());
        }

        // Add cancel and dismiss listeners
        config.setCancelAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                multiDeleteActive = false;
            }
        });
        config.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        });
        config.setKeyAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        });

        // Set just before the dialog opens; while true, the more button does nothing and the menu
        // key clears the flag instead of reopening the menu.
        multiDeleteActive = deletingOnExitEnable;
        DialogManager.createDialog(config.build());
    }

    /**
     * animate chooses addActionLeft over addAction; setupMoreButton passes false.
     */
    private void addMoreAction(ActionBar actionBar, IAction action, boolean animate) {
        if (animate) {
            actionBar.addActionLeft(action);
        } else {
            actionBar.addAction(action);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is always reported as consumed; every other key goes to the superclass.
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // With neither delete mode nor fully visible shared content, the key clears a pending
            // menu flag or opens the menu; with shared content fully visible, the shared content
            // fragment handles it.
            if (!chatFragment.isInDeleteMode() && !isSharedContentCompletelyVisible()) {
                if (multiDeleteActive) {
                    multiDeleteActive = false;
                } else {
                    moreAction.performAction(null);
                }
            } else if (isSharedContentCompletelyVisible()) {
                sharedContentFragment.onOptionsPressed();
            }
        } else {
            consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 39: {
                // Reopens the share dialog exactly as onShareAction does when access already
                // exists.
                if (PermissionHelper.areAllPermissionsGranted(permissions, grantResults)) {
                    // Now that permissions were granted, open the share dialog
                    chatFragment.getFileTransferController().createShareDialog(chatType, getDismissAction());
                    chatFragment.hideEmoticonGrid(false);
                }
                break;
            }
            case 50: {
                // Rechecks the contacts permission itself rather than reading grantResults before
                // starting the contact add.
                if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_CONTACTS) &&
                        chatFragment != null) {
                    chatFragment.startContactAdd();
                }
                break;
            }
        }

        // Perform initializations for storage if permission is granted
        if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            StorageManager.getInstance().initializeStorageIfNeeded();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void createChatFragment() {
        // The casts to SingleChatFragment elsewhere in this activity depend on this fragment type.
        chatFragment = new SingleChatFragment();
    }

    /**
     * The more action is built once; the theme icon is resolved into typedValue before the action
     * is added, because getDrawable reads typedValue.resourceId whenever the bar asks for it.
     */
    private void setupMoreButton(ActionBar actionBar) {
        if (moreAction == null) {
            moreAction = new IAction() {
                @Override
                public void performAction(View view) {
                    // Prepare dialog
                    if (!multiDeleteActive) {
                        showMultipleClientsDialogIfNeeded();
                    }
                }

                @Override
                public int getDrawable() {
                    return typedValue.resourceId;
                }
            };

            getTheme().resolveAttribute(R.attr.actionBarMoreIcon, typedValue, true);
            addMoreAction(actionBar, moreAction, false);
        }

        // Put again on every call, which replaces the earlier listener, so shared media is always
        // in the menu at order 1.
        menuOptions.put(R.string.shared_media_single_action_bar_title, new OrderedSelectionListener() {
            @Override
            public int getOrder() {
                return 1;
            }

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                multiDeleteActive = false;
                showSharedContent(true);
            }
        });
        updateActionBarBackgroundSelectionOption();
    }

    /**
     * Removes both background labels and puts back one at order 4: "change" when a background is
     * stored for the number from the intent, otherwise "set". The local phoneNumber from the
     * intent extra shadows the inherited field.
     */
    public void updateActionBarBackgroundSelectionOption() {
        menuOptions.remove(R.string.chat_more_option_change_background);
        menuOptions.remove(R.string.chat_more_option_set_background);

        String optionText = getString(R.string.chat_more_option_set_background);
        final URI phoneNumber = (URI) getIntent().getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
        int stringIdRes = R.string.chat_more_option_set_background;
        if (phoneNumber != null && ChatUtils.hasChatBackground(this, phoneNumber.getUsername())) {
            optionText = getString(R.string.chat_more_option_change_background);
            stringIdRes = R.string.chat_more_option_change_background;
        }
        // The shared content fragment, when present, receives the same label so both screens show
        // the same text.
        if (sharedContentFragment != null) {
            sharedContentFragment.updateBackgroundTitle(optionText);
        }

        menuOptions.put(stringIdRes, new OrderedSelectionListener() {
            @Override
            public int getOrder() {
                return 4;
            }

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                multiDeleteActive = false;
                if (chatFragment != null) {
                    chatFragment.showBackgroundSelectionDialog();
                }
            }
        });
    }

    private void addInviteFriendOption(final String number) {
        // Uses order 1, the same as shared media, so the order between those two follows the map's
        // iteration order.
        menuOptions.put(R.string.chat_more_option_invite_friend, new OrderedSelectionListener() {
            @Override
            public int getOrder() {
                return 1;
            }

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                multiDeleteActive = false;
                createInviteFriendDialog(number);
            }
        });
    }

    public void removeInviteFriendOption() {
        menuOptions.remove(R.string.chat_more_option_invite_friend);
    }

    /**
     * Hides the rollout and clears the fragment's status flag before the dialog opens. The earlier
     * invitation date is read before markAsInvited so that a dismissal can restore it.
     */
    public void createInviteFriendDialog(final String number) {
        // Hide action bar rollout
        hideActionBarStatus();
        ((SingleChatFragment) chatFragment).actionBarStatusVisible = false;

        final Date invitationDate = TellAFriendApiProvider.getInstance().getInvitationDate(number);
        TellAFriendApiProvider.getInstance().markAsInvited(number);
        DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                .dialogId("Invite friend")
                .title(getString(R.string.dialog_invite_title))
                .message(getString(R.string.dialog_invite_message).replace("[1]", contactName))
                .addButton(getString(R.string.dialog_cancel), 2, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // The cancel button and the cancel action both clear the invitation date
                        // and send a dismiss event; the dismiss action restores the saved date
                        // instead.
                        TellAFriendApiProvider.getInstance().clearInvitationDate(number);
                        BatchInvitesManager.getInstance().sendTellAFriendSMAPIEvent(1, 0, "in-thread", "dismiss", false);
                        DialogManager.dismissDialog("Invite friend");
                    }
                })
                .setCancelAction(new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Clear invitation date
                        TellAFriendApiProvider.getInstance().clearInvitationDate(number);
                        BatchInvitesManager.getInstance().sendTellAFriendSMAPIEvent(1, 0, "in-thread", "dismiss", false);
                    }
                })
                .setDismissAction(new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Restore previous invitation date
                        TellAFriendApiProvider.getInstance().setInvitationDate(number, invitationDate);
                        BatchInvitesManager.getInstance().sendTellAFriendSMAPIEvent(1, 0, "in-thread", "dismiss", false);
                        DialogManager.dismissDialog(dialog);
                    }
                })
                .addButton(getString(R.string.dialog_send), 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Sends the invite text, with the configured link in place of "[1]", as an
                        // XMS message; the result decides whether a confirmation appears.
                        int result = chatFragment.chatSender.sendTextMessage(
                                getString(R.string.invite_friend_sms).
                                        replace("[1]", ConfigurationCache2.getInstance().getTellAFriendConfig().getInviteLink()), ChatMessage.Tech.TECH_XMS, false);
                        // State 3 and an accept event are recorded, and the option marked as
                        // invited, whatever the send result.
                        BatchInvitesManager.getInstance().updateState(phoneNumber.getUsername(), 3, new Date());
                        BatchInvitesManager.getInstance().sendTellAFriendSMAPIEvent(1, 1, "in-thread", "accept", false);
                        // Set invited to true
                        setInviteFriendVisibility(true, true);
                        DialogManager.dismissDialog("Invite friend");

                        // Create a snack bar confirming that the message is sent
                        if (result == 0 && chatFragment != null && chatFragment.getView() != null) {
                            String contactName;
                            Contact contact = ContactUtils.getCachedContact(number);
                            if (contact != null) {
                                contactName = contact.getFirstName();
                            } else {
                                contactName = phoneNumber.getUsername();
                            }
                            Snackbar.make(chatFragment.getView(), getString(R.string.contact_card_invite_success, contactName),
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    }
                })
                .build());
    }

    /**
     * Called before each menu build; both entries are removed and re-added only when showEditMode
     * is true, at orders 5 and 6 so they sort between background (4) and block (7).
     */
    protected void updateActionBarEditMode(boolean showEditMode) {
        menuOptions.remove(R.string.chat_more_option_edit_messages);
        menuOptions.remove(R.string.chat_more_option_delete_conversation);
        if (showEditMode) {
            menuOptions.put(R.string.chat_more_option_edit_messages, new OrderedSelectionListener() {
                @Override
                public int getOrder() {
                    return 5;
                }

                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    multiDeleteActive = false;
                    if (chatFragment != null) {
                        chatFragment.showDeleteMultipleLayout();
                    }
                }
            });
            menuOptions.put(R.string.chat_more_option_delete_conversation, new OrderedSelectionListener() {
                @Override
                public int getOrder() {
                    return 6;
                }

                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    multiDeleteActive = false;
                    if (chatFragment != null) {
                        chatFragment.showDeleteConversationDialog();
                    }
                }
            });
        }
    }
}
