/*
 * Runs the conversation screen for a multi-party chat, which is either an RCS group chat or an SMS
 * broadcast. Group chat info arrives from setup, update and delayed reload callbacks and always
 * passes through applyGroupChatInfo. That method stores the info, fixes the chat type, subscribes
 * RCS chats to session registration events and then updates the title, participant list and input
 * state on the UI thread. Registration events and info updates both map the session state to a
 * code (0 registered, 1 not registered, 2 no network) that applyRegistrationState turns into
 * banners and sticker visibility. Outgoing text goes through sendMessage, which unblocks blocked
 * group members before sendGroupMessage picks the SMS broadcast path or the group text path.
 * Typing participants and the last known state of each participant are kept in fields so later
 * events can be compared against them.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.SessionAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.R;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.alias.listener.ContactNameListener;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.balloon.ParticipantSortItem;
import com.calmetra.wmc.chats.balloon.TypingIndicatorRenderer;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.InteractiveLengthFilter;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.core.AppConfig;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.dialogs.CommonDialogs;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.oobe.Balloon;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.plugin.ChatUriBuilder;
import com.calmetra.wmc.plugin.PluginParticipant;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.UiThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Registers with the alias manager as a ContactNameListener while events are subscribed, so alias
 * changes arrive in updateContactName and redraw the message list.
 */
public class GroupChatFragment extends BaseChatFragment implements ContactNameListener
{
    private static final String TAG = "GroupChatFragment";

    /**
     * Latest group chat info. setGroupChatInfo and getGroupChatInfo are synchronized on the
     * fragment, but startBroadcastFromIntent, sendGroupMessage, sendFileTransfer and
     * updateParticipantAlias read or write the field directly. It stays null until the first info
     * arrives or a broadcast is built from the intent.
     */
    private GroupChatInfo groupChatInfo;

    /**
     * Stays GC_TYPE_NONE until the first applyGroupChatInfo; that method uses NONE to detect its
     * first run and force an action bar reload. Registration subscription, share filters and the
     * alias tour all depend on this value.
     */
    private GroupChatInfo.GroupChatType groupChatType = GroupChatInfo.GroupChatType.GC_TYPE_NONE;

    /**
     * Prevents a second subscription to registration events. Only unsubscribeRegistrationEvent
     * clears it, and onPause calls that method.
     */
    private boolean registrationListening = false;

    /**
     * Kept so that the same callback instance given to subscribe is later given to unsubscribe.
     */
    private SessionAPI.EventRegistrationCallback registrationCallback;

    /**
     * Set from the inverted alias-page intent extra, and set to true once the alias screen has
     * been launched. While true, isAliasOobeNeeded returns false and onResume tries to show a
     * pending share dialog.
     */
    private boolean aliasPending;

    /**
     * True from the moment showSpecificOobeTour starts the alias activity until the next onResume
     * clears it.
     */
    private boolean aliasScreenShowing;

    /**
     * Set when the intent asked for a broadcast. The first non-empty message consumes it and goes
     * out as an SMS broadcast to the intent's numbers.
     */
    private boolean startBroadcastPending;

    /**
     * Enables the blocked-participant dialog on the first non-broadcast setup. It is cleared after
     * that setup and set again when the alias screen is launched.
     */
    private boolean checkBlockedParticipants = true;

    /**
     * Participants currently typing, kept in arrival order. showTyping never adds the same URI
     * twice, so the list holds no duplicates.
     */
    private List<URI> typingUris = new ArrayList<URI>();

    /**
     * Last known state per participant, keyed by URI username. applyGroupChatInfo fills it and
     * updateParticipants overwrites it, so a change into the disconnected state can be detected.
     */
    private HashMap<String, GroupChatParticipant.GroupChatParticipantState> participantStates
            = new HashMap<String, GroupChatParticipant.GroupChatParticipantState>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        mActivity = getActivity();
        // When the fragment is detached or has no view, none of the input setup below is done.
        if (mActivity == null || view == null)
        {
            return;
        }
        // Length filter
        int groupChatMaxMessageSize = ChatManager.getInstanceInternal().getGroupChatMaxMessageSize();
        Logger.debug(TAG, "groupChatMaxMessageSize=" + groupChatMaxMessageSize);
        // Replaces any existing input filters with one interactive length filter, whose limit is
        // the group chat maximum message size reported by ChatManager.
        messageInput.setFilters(new InputFilter[]
                {new InteractiveLengthFilter(groupChatMaxMessageSize, messageInput, getLengthFilterCallback())});

        // Lets the keyboard commit GIF content into the input; the fragment itself handles the
        // committed content.
        messageInput.setContentMimeTypes(new String[]
                {"image/gif"});

        messageInput.setOnCommitContentListener(this);

        // Get intent information
        if (mActivity.getIntent() != null
                && mActivity.getIntent().hasExtra("com.ixvoza.messaging.intent.extra.SHOW_ALIAS_PAGE"))
        {
            // The value is inverted. An extra of true leaves aliasPending false, so the alias tour
            // may still run later. An extra of false marks the alias as pending, which suppresses
            // the tour and makes onResume show the pending share dialog.
            aliasPending = !mActivity.getIntent()
                    .getBooleanExtra("com.ixvoza.messaging.intent.extra.SHOW_ALIAS_PAGE", false);
        }
        // Only the presence of this key matters, not its value. sendGroupMessage later writes
        // false into it but does not remove it.
        if (mActivity.getIntent().hasExtra("com.ixvoza.messaging.intent.extra.STARTBROADCAST"))
        {
            startBroadcastFromIntent();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PermissionHelper.refreshUXContext("chat");

        // Cleared on every resume; only showSpecificOobeTour sets it again.
        aliasScreenShowing = false;

        setOobeTourIfNeeded();

        // A pending alias means the share content was held back while the alias screen was up, so
        // it is offered now.
        if (aliasPending)
        {
            showPendingShareDialog();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The registration subscription is dropped while paused and is taken again only when
        // applyGroupChatInfo next runs for an RCS chat.
        unsubscribeRegistrationEvent();
    }

    private void subscribeRegistrationEvent()
    {
        // Only RCS chats listen to registration events, and only once, while registrationListening
        // is false.
        if (!registrationListening && groupChatType == GroupChatInfo.GroupChatType.GC_TYPE_RCS)
        {
            registrationCallback = createRegistrationCallback();
            COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(registrationCallback);
            registrationListening = true;
        }
    }

    private void unsubscribeRegistrationEvent()
    {
        // The stored callback is kept after unsubscribing; the next subscribe creates a fresh one.
        if (registrationListening && registrationCallback != null)
        {
            COMLibApp.comLibInstance().apis().session().unsubscribeRegistrationEvent(registrationCallback);
            registrationListening = false;
        }
    }

    private SessionAPI.EventRegistrationCallback createRegistrationCallback()
    {
        return new SessionAPI.EventRegistrationCallback()
        {
            @Override
            public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int reasonCause, int sipStatusCode)
            {
                Logger.debug(TAG,
                        "onEventRegistration state=" + state + "; error=" + error + "; reasonCause= " + reasonCause
                                + "; sipStatusCode= " + sipStatusCode);
                // Registered maps to code 0 with sharing enabled. Every other state disables
                // sharing and maps to 1 or 2 depending on the network.
                if (state == Session.SessionState.REG_STATE_REGISTERED)
                {
                    applyRegistrationState(0);
                    setShareActionEnabled(true);
                }
                else
                {
                    if (mActivity != null)
                    {
                        // Not registered while an IP network is up and airplane mode is off gives
                        // code 1 (not registered). Otherwise the code is 2 (no network).
                        if (!AppUtils.isAirplaneModeOn(mActivity) && PlatformService.getInstance().network().isIPNetworkConnected())
                        {
                            applyRegistrationState(1);
                            setShareActionEnabled(false);
                        }
                        else
                        {
                            applyRegistrationState(2);
                            setShareActionEnabled(false);
                        }
                    }
                    else
                    {
                        // Without an activity, airplane mode cannot be checked, so the code falls
                        // back to 1.
                        applyRegistrationState(1);
                        setShareActionEnabled(false);
                    }
                }
            }
        };
    }

    /**
     * Synchronized on the fragment, like setGroupChatInfo.
     */
    public synchronized GroupChatInfo getGroupChatInfo()
    {
        return groupChatInfo;
    }

    private synchronized void setGroupChatInfo(GroupChatInfo groupChatInfo)
    {
        this.groupChatInfo = groupChatInfo;

        // Only the first info that carries a URI, and only while no contact URI is known, binds
        // the fragment to that chat. Later calls just replace the stored info.
        if (mContactUri == null && groupChatInfo != null && groupChatInfo.getUri() != null)
        {
            mContactUri = groupChatInfo.getUri();
            openChat(mContactUri);
        }
    }

    /**
     * Binds the screen to the chat URI on the UI thread.
     */
    private void openChat(final URI uri)
    {
        UiThreadUtils.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The sender gets the URI before subscribeEvents, whose group resume steps run
                // only when mContactUri is set.
                chatSender.setmURI(uri);
                subscribeEvents();
                ChatManager.getInstanceInternal().setCurrentChat(uri);
                // Refreshing requests the group chat info again, which comes back through the info
                // callbacks.
                refreshSpecificUIComponents();
                if (mActivity instanceof BaseChatActivity)
                {
                    ((BaseChatActivity) mActivity).updateContactUri(uri);
                    ((BaseChatActivity) mActivity).initSharedContentViewFragment();
                }

                if (mActivity instanceof GroupChatActivity)
                {
                    ((GroupChatActivity) mActivity).updateActionBarActions();
                }
            }
        });
    }

    /**
     * Applies the registration state to the chat UI.
     * @param state 0 registered, 1 not registered, 2 no network
     */
    private void applyRegistrationState(final int state)
    {
        // The state is dropped when the fragment is detached, because the UI work is posted
        // through the activity.
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The view may be gone by the time the posted task runs.
                if (getView() == null)
                {
                    return;
                }

                updateStickersVisibility(state);

                switch (state)
                {
                case 0:
                    // With code 0, the send button is refreshed only when there is text or a
                    // pending share action to send.
                    if (GroupChatFragment.this.messageInput.getText().
                            toString().length() > 0 || shareData.getShareAction() != 0)
                    {
                        updateSendButtonState();
                    }
                    // A closed chat never has its banner hidden here, even when the session is
                    // registered.
                    if (getGroupChatInfo().getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
                    {
                        hideOfflineRollout();
                    }
                    break;
                // Code 2 disables the chat layout and shows the no-network banner for chats that
                // are not closed.
                case 2:
                    setDisableLayoutChat();
                    if (getGroupChatInfo().getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
                    {
                        showOfflineRollout(2);
                    }
                    break;
                // Code 1 and any other value show the generic offline banner.
                default:
                    setDisableLayoutChat();
                    if (getGroupChatInfo().getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
                    {
                        showOfflineRollout(1);
                    }
                    break;
                }

                // The participant list is refreshed after every registration change.
                if (mActivity instanceof GroupChatActivity)
                {
                    ((GroupChatActivity) mActivity).updateGcParticipantsList();
                }
            }
        });
    }

    /**
     * Update the visibility of the Stickers' section
     * @param chatRegistrationState The current registration state ongoing the chat
     */
    private void updateStickersVisibility(int chatRegistrationState)
    {
        switch (chatRegistrationState)
        {
        case 0:
            // When sticker sharing is off in the config for this share filter, stickers stay
            // hidden whatever the session state.
            if (!AppConfig.getInstance().isShareEnabled("share_sticker", getShareFilter()))
            {
                mEmoticonGrid.hideStickers();
            }
            else
            {
                // Code 0 still checks the current session state, because this method can run after
                // the session has changed.
                if (COMLibApp.comLibInstance().apis().session().getSessionState() == Session.SessionState.REG_STATE_REGISTERED)
                {
                    mEmoticonGrid.showStickers();
                }
                else
                {
                    mEmoticonGrid.hideStickers();
                }
            }
            break;

        // Codes 1 and 2 always hide stickers. Any other value leaves them as they are.
        case 2:
            mEmoticonGrid.hideStickers();
            break;
        case 1:
            mEmoticonGrid.hideStickers();
            break;
        }
    }

    @SuppressLint("SwitchIntDef")
    private void showOfflineRollout(int source)
    {
        // Assumes the hosting activity contains the action bar view; the banner slides over the
        // chat fragment area and the conversation list.
        ActionBar bar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
        int messageResId;
        // Source 2 selects the no-network text. Any other source selects the generic offline text.
        switch (source)
        {
        case 2:
            messageResId = R.string.group_chat_session_offline_warn_no_network;
            break;
        default:
            messageResId = R.string.group_chat_session_offline_warn;
            break;
        }

        bar.showStatusRollout(
                true,
                2,
                getString(messageResId), // text
                ContextCompat.getColor(mActivity, R.color.white),
                ContextCompat.getColor(mActivity, R.color.vf_blue_bar),
                mActivity.findViewById(R.id.fl_chat_fragment),
                mConversationList,
                3);
    }

    private void hideOfflineRollout()
    {
        ActionBar bar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
        bar.hideStatusRollout(
                true,
                mActivity.findViewById(R.id.fl_chat_fragment),
                mConversationList);
    }

    private void sendGroupMessage(final String message)
    {

        // An empty or null message is ignored entirely: no send, no scroll, no draft removal.
        if (!TextUtils.isEmpty(message))
        {
            // The first message of a broadcast started from the intent is sent as an SMS broadcast
            // to the intent's phone numbers.
            if (startBroadcastPending)
            {
                Intent intent = mActivity.getIntent();
                Set<URI> uris = new HashSet<URI>();
                // The extra is set to false and the pending flag is cleared, so later messages
                // take the regular group path.
                intent.putExtra("com.ixvoza.messaging.intent.extra.STARTBROADCAST", false);
                startBroadcastPending = false;
                // Expects the intent to carry a serializable ArrayList of URIs; they are copied
                // into a set, so duplicate numbers receive one SMS.
                ArrayList<URI> phones =
                        ((ArrayList<URI>) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS"));
                for (URI uri : phones)
                {
                    uris.add(uri);
                }
                chatSender.startSMSBroadcast(uris, message);
            }
            else
            {
                // Broadcast chats send through the XMS tech and all other types through IM.
                chatSender.sendGroupTextMessage(message,
                        groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST
                                ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM);
            }

            //Removes the "is typing" bubble
            chatSender.sendGroupChatIsTyping(false);

            // Posted to the list so that the scroll runs after the new message has been laid out.
            mConversationList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollConversation(1, true);
                }
            });

            // Emoticons used in the text update the recent emoticons.
            updateRecentEmoticons(message);

            // Delete the draft of this chat, if there is one.
            deleteDraft(mContactUri);
        }
    }

    @Override
    protected void sendMessage(FontEditText inputMessage)
    {
        Logger.debug(TAG, "sending group chat message to " + mContactUri + " | type=" + messageType);
        final String message = inputMessage.getText().toString();
        if (!TextUtils.isEmpty(message))
        {
            // For broadcasts, text that fails the SMS charset check shows a popup and returns
            // before the input is cleared, so the user keeps the text.
            if (groupChatType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST)
            {
                try
                {
                    ChatUtils.verifySMSCharset(message);
                }
                catch (final RuntimeException e)
                {
                    CommonDialogs.showInvalidSMSForGsmAlphabetPopup(mActivity);
                    return;
                }
            }
            // Sending to a muted group chat unmutes it. The cast assumes the host is a
            // GroupChatActivity whenever the URI is a group chat URI.
            if (GroupChatUtils.isGroupChatURI(mContactUri) &&
                    GroupChatMuteNotificationDatabaseAdapter.getInstance().read(mContactUri.toString()) != null)
            {
                ((GroupChatActivity) mActivity).unmuteGroupChat(mContactUri);
            }

            // The input is cleared at once; the text is captured in the final local used by the
            // callback.
            inputMessage.setText("");

            // Blocked members of the group are unblocked first. The message is sent only from the
            // completion callback.
            ContactBlockHelper.unblockContactsFromGroup(mActivity, groupChatInfo, new Runnable()
            {
                @Override
                public void run()
                {
                    sendGroupMessage(message);
                }
            });
        }
    }

    @Override
    public void sendFileTransfer(final boolean isSendEvent)
    {
        // As with text, sending a file to a muted group chat unmutes it first.
        if (GroupChatUtils.isGroupChatURI(mContactUri) &&
                GroupChatMuteNotificationDatabaseAdapter.getInstance().read(mContactUri.toString()) != null)
        {
            ((GroupChatActivity) mActivity).unmuteGroupChat(mContactUri);
        }

        // Moves focus from the input to the list before the share flow opens.
        mConversationList.requestFocusFromTouch();

        // Without cached info, the info is fetched for this URI and the share step then runs on
        // the UI thread. Nothing happens if the activity is gone when the callback arrives.
        if (groupChatInfo == null)
        {
            COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback()
            {
                @Override
                public void onGroupChatInfo(final GroupChatInfo info)
                {
                    if (mActivity != null)
                    {
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The tech label is SMS for broadcasts and CHAT otherwise; it must
                                // be set before the transfer starts.
                                setTechType(info.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST ? "SMS"
                                        : "CHAT");

                                // An empty recipient set is passed, and the broadcast flag follows
                                // the chat type.
                                shareData.sendFileTransfer(new HashSet<URI>(),
                                        info.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST);


                                // Here the unblocking runs after the transfer is started and has
                                // no completion callback, unlike in the text path.
                                ContactBlockHelper.unblockContactsFromGroup(mActivity, info);
                            }
                        });
                    }
                }
            }, mContactUri, false);
        }
        else
        {
            setTechType(groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST ? "SMS"
                    : "CHAT");
            shareData.sendFileTransfer(new HashSet<URI>(),
                    groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST);
            ContactBlockHelper.unblockContactsFromGroup(mActivity, groupChatInfo);
        }

    }

    @Override
    protected void subscribeEvents()
    {
        super.subscribeEvents();
        // The group sender, share data and activity result handlers are resumed only once the chat
        // URI is known.
        if (mContactUri != null)
        {
            chatSender.resumeGroup();
            shareData.resume(mContactUri);
            activityResultHandler.resume(mContactUri);
        }
        // Alias changes reach updateContactName only while events are subscribed.
        AliasManagerHolder.getInstance().subscribeContactAliasChanges(this);
        loadParticipantStates();
    }

    @Override
    protected void unsubscribeEvents()
    {
        super.unsubscribeEvents();
        if (mContactUri != null)
        {
            // Mirrors subscribeEvents. The delayed info reload started by loadParticipantStates is
            // not cancelled here.
            chatSender.pauseGroup();
            shareData.pause(mContactUri);
            activityResultHandler.pause(mContactUri);
        }
        AliasManagerHolder.getInstance().unsubscribeContactAliasChanges(this);
    }

    /**
     * Fetches group chat info twice. The first fetch (flag true) resumes the contacts controller
     * with all participant usernames. A background thread then waits 2.5 seconds and fetches again
     * (flag false) to apply the info.
     */
    private void loadParticipantStates()
    {
        COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback()
        {
            @Override
            public void onGroupChatInfo(GroupChatInfo info)
            {
                // Without a contacts controller, neither the contact resume nor the delayed reload
                // happens.
                if (mContactsController != null)
                {
                    mContactsController.resume(getUsernames(info.getParticipants()));

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Load the participant states again after a delay
                            SystemClock.sleep(2500);
                            // The chat URI is checked again after the sleep.
                            if (mContactUri != null)
                            {
                                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback()
                                {
                                    @Override
                                    public void onGroupChatInfo(GroupChatInfo info)
                                    {
                                        // Runs on whatever thread delivers the callback;
                                        // applyGroupChatInfo posts its view work to the UI thread
                                        // itself.
                                        applyGroupChatInfo(info);
                                    }
                                }, mContactUri, false);
                            }
                        }
                    }).start();
                }
            }
        }, mContactUri, true);
    }

    @Override
    protected void createAdapter(Activity activity, List<MessageItem2> itemList, BaseChatFragment chatFragment)
    {
        mAdapter = new ChatAdapter(activity,
                itemList,
                chatFragment);
    }

    @Override
    protected void setSpecificUIComponents()
    {
    }

    @Override
    protected void refreshSpecificUIComponents()
    {
        // Does nothing when the fragment has no view.
        View view = getView();
        if (view == null)
        {
            return;
        }

        // The layout starts disabled, and a new info load is requested for the UI to be rebuilt
        // from.
        setDisableLayoutChat();

        chatSender.loadGroupChatInfo(true);
    }

    @Override
    protected void handleIsTyping(boolean isTyping)
    {
        chatSender.sendGroupChatIsTyping(isTyping);
    }

    @Override
    protected void clearCachedInformation()
    {
        // A new cache object is assigned rather than clearing the old one. The typing list is
        // emptied as well.
        stringCache = new SparseArray<>();
        typingUris.clear();
    }

    @Override
    protected View.OnClickListener createEmoticonsButtonClickListener(FontEditText inputMessage)
    {
        return listEmoticonsButtonClickListener(inputMessage);
    }

    /**
     * Central handler for every new group chat info. It stores the info, updates the type,
     * registration state, sharing and stickers, counts participants and records their states, then
     * rebuilds the title, participant list and input on the UI thread. It is called from setup,
     * updates, alias changes, delayed reloads and broadcast creation.
     */
    private void applyGroupChatInfo(final GroupChatInfo info)
    {
        final Activity activity = getActivity();
        // Info that arrives after the activity has finished is ignored.
        if (AppUtils.isActivityFinished(activity))
        {
            return;
        }

        // Storing the info may open the chat, if this is the first info with a URI.
        setGroupChatInfo(info);

        if (activity instanceof BaseChatActivity)
        {
            ((BaseChatActivity) activity).initSharedContentViewFragment();
        }

        boolean forceActionBar_reload = false;

        // The first info, seen while the type is still NONE, forces the action bar actions to be
        // rebuilt for the real type.
        if (groupChatType == GroupChatInfo.GroupChatType.GC_TYPE_NONE)
        {
            forceActionBar_reload = true;
        }

        groupChatType = info.getType();
        if (forceActionBar_reload && mActivity instanceof GroupChatActivity)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mActivity != null)
                    {
                        ((GroupChatActivity) mActivity).updateActionBarActions();
                    }
                }
            });
        }

        // Does nothing unless the new type is RCS and no subscription exists yet.
        subscribeRegistrationEvent();
        if (groupChatType == GroupChatInfo.GroupChatType.GC_TYPE_RCS)
        {
            // An RCS chat gets code 0 only when the session is registered and the chat is not
            // closed. For example, a closed chat on a registered session with network gets code 1,
            // which disables sharing and stickers.
            if (COMLibApp.comLibInstance().apis().session().getSessionState() == Session.SessionState.REG_STATE_REGISTERED
                    && info.getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
            {
                applyRegistrationState(0);
                setShareActionEnabled(true);
            }
            else
            {
                if (mActivity != null)
                {
                    if (!AppUtils.isAirplaneModeOn(mActivity) && PlatformService.getInstance().network().isIPNetworkConnected())
                    {
                        applyRegistrationState(1);
                        setShareActionEnabled(false);
                    }
                    else
                    {
                        applyRegistrationState(2);
                        setShareActionEnabled(false);
                    }
                }
                else
                {
                    applyRegistrationState(1);
                    setShareActionEnabled(false);
                }
            }
        }
        else
        {
            // Broadcast and other non-RCS chats never enable sharing, and their stickers depend
            // only on the config, not on the session.
            setShareActionEnabled(false);
            if (AppConfig.getInstance().isShareEnabled("share_sticker", getShareFilter()))
            {
                mEmoticonGrid.showStickers();
            }
            else
            {
                mEmoticonGrid.hideStickers();
            }
        }

        GroupChatParticipant.GroupChatParticipantState state;

        int participantCount = 0;

        // Only invited, connected and disconnected participants count toward the total, but the
        // state of every participant is recorded. For example, two connected participants and one
        // who has left give a count of 2.
        for (GroupChatParticipant ptt : info.getParticipants())
        {
            state = ptt.getState();
            switch (state)
            {
            case GCP_STATE_INVITED:
            case GCP_STATE_CONNECTED:
            case GCP_STATE_DISCONNECTED:
                participantCount++;
                break;
            default:
                break;
            }
            participantStates.put(ptt.getUri().getUsername(), state);
        }

        // Final copy for the UI task; it is used only for the broadcast list in the chat head
        // view.
        final int count = participantCount;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The posted work is skipped if the view has been destroyed meanwhile.
                if (getView() == null)
                {
                    return;
                }

                Logger.debug("GroupChatEntry",
                        "Group chat with subject=" + info.getSubject() + ";tech="
                                + info.getType() + ";state=" + info.getState());

                // The subject goes through ChatManager first, then emoticon codes are replaced
                // with images at the default emoticon size.
                String subject = ChatManager.getInstanceInternal().getGroupChatSubject(info.getSubject());

                SpannableString spannedSubject =
                        EmoticonsManager.getInstance().replaceEmoticonsWithImages(mActivity, subject,
                                R.dimen.emoticon_default, false);

                String title = "";

                switch (info.getType())
                {
                case GC_TYPE_BROADCAST:
                    title = mActivity.getString(R.string.recent_start_sms_broadcast);
                    // A message waiting in mMessageToSend is sent once the broadcast info arrives,
                    // then cleared so it is not sent again.
                    if (mMessageToSend != null && mMessageToSend.length() > 0)
                    {
                        sendGroupMessage(mMessageToSend);
                        mMessageToSend = "";
                    }
                    break;
                default:
                    title = mActivity.getString(R.string.recent_start_group_chat);
                    break;
                }

                if (mActivity instanceof GroupChatActivity)
                {
                    List<ParticipantSortItem> itemList = buildParticipantsList(info);
                    ((GroupChatActivity) mActivity).updateActionBarTitle(title);
                    SpannableStringBuilder namesString =
                            new SpannableStringBuilder(ChatManager.getInstanceInternal().getParticipantsList(itemList));

                    // This count uses the full participant set, not the filtered count. Three
                    // participants with one who has left still show " (3)".
                    SpannableStringBuilder numParticipantsString =
                            new SpannableStringBuilder(" (" + info.getParticipants().size() + ")");

                    // Broadcasts show the fixed title instead of the subject and skip the mute
                    // icon.
                    if (info.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST)
                    {
                        ((GroupChatActivity) mActivity).updateActionBarList(info, title, namesString, numParticipantsString);
                        ((GroupChatActivity) mActivity).updateGcParticipantsList();
                    }
                    else
                    {
                        ((GroupChatActivity) mActivity).updateActionBarList(info, spannedSubject, namesString, numParticipantsString);
                        ((GroupChatActivity) mActivity).updateGcParticipantsList();
                        ((GroupChatActivity) mActivity).updateMuteIcon(info.getUri().toString());
                    }
                }
                else if (mActivity instanceof ChatHeadExpandedActivity)
                {
                    List<ParticipantSortItem> itemList = buildParticipantsList(info);
                    ((ChatHeadExpandedActivity) mActivity).updateActionBarTitle(title);

                    // In the chat head view, only broadcasts receive the filtered participant
                    // count; other chats show the subject and the full set size.
                    if (info.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST)
                    {
                        ((ChatHeadExpandedActivity) mActivity)
                                .updateActionBarList(title, ChatManager.getInstanceInternal().getParticipantsList(itemList), count);
                    }
                    else
                    {
                        SpannableStringBuilder namesString =
                                new SpannableStringBuilder(
                                        ChatManager.getInstanceInternal().getParticipantsList(itemList));

                        SpannableStringBuilder numParticipantsString =
                                new SpannableStringBuilder(" (" + info.getParticipants().size() + ")");

                        ((ChatHeadExpandedActivity) mActivity).updateActionBarList(spannedSubject, namesString, numParticipantsString);
                    }
                }
                switch (info.getState())
                {
                // A closed chat closes the emoticon area and disables the input, avatar and
                // capabilities toggle.
                case GC_STATE_CLOSED:
                    emptySpaceClicked();
                    messageInput.setEnabled(false);
                    messageInput.setFocusable(false);
                    messageInput.setFocusableInTouchMode(false);
                    avatarView.setEnabled(false);
                    capabilitiesToggle.setEnabled(false);

                    // The typing indicator is hidden only when it is the last item in the adapter.
                    if (GroupChatFragment.this.mAdapter.getCount() > 0 && GroupChatFragment.this.mAdapter
                            .getItem(GroupChatFragment.this.mAdapter.getCount() - 1) instanceof TypingIndicatorRenderer)
                    {
                        ((TypingIndicatorRenderer) GroupChatFragment.this.mAdapter
                                .getItem(GroupChatFragment.this.mAdapter.getCount() - 1)).setVisible(false);
                        GroupChatFragment.this.mAdapter.notifyDataSetChanged();
                    }

                    break;
                case GC_STATE_CONNECTED:
                case GC_STATE_CONNECTING:
                case GC_STATE_DISCONNECTED:
                case GC_STATE_INVITED:
                case GC_STATE_INVITING:
                case GC_STATE_NONE:
                    // All open states re-enable input and the avatar.
                    messageInput.setEnabled(true);
                    messageInput.setFocusable(true);
                    messageInput.setFocusableInTouchMode(true);
                    avatarView.setEnabled(true);

                    // Enabled unless the group chat is RCS and the session is not registered
                    if (COMLibApp.comLibInstance().apis().session()
                            .getSessionState() == Session.SessionState.REG_STATE_REGISTERED ||
                            groupChatType != GroupChatInfo.GroupChatType.GC_TYPE_RCS)
                    {
                        // Otherwise the toggle keeps its previous state; it is not disabled here.
                        capabilitiesToggle.setEnabled(true);
                    }

                    break;
                default:
                    break;

                }

                if (chatImage != null)
                {
                    // The chat image performs the default action on click but is left invisible
                    // here.
                    chatImage.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            actionHandler.performAction(null);
                        }
                    });
                    chatImage.setVisibility(View.INVISIBLE);
                }

                // Sets the hint, tech and send button for the type, and locks the input of closed
                // chats.
                updateInputForChatType(info);
            }
        });
    }

    private List<ParticipantSortItem> buildParticipantsList(GroupChatInfo info)
    {
        // Pairs each participant with its cached contact for sorting. Order follows the iteration
        // order of the participant set.
        List<ParticipantSortItem> itemList = new ArrayList<ParticipantSortItem>();
        for (GroupChatParticipant participant : info.getParticipants())
        {
            Contact contact = ContactUtils.getCachedContact(participant.getUri().getUsername());
            itemList.add(new ParticipantSortItem(participant, contact));
        }
        return itemList;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mActivity != null)
        {
            // Layout changes re-run the tour check, which needs an attached activity.
            setOobeTourIfNeeded();
        }
    }

    @Override
    protected void showSpecificOobeTour()
    {
        List<Balloon> list = new ArrayList<Balloon>();

        if (list.size() > 0)
        {
            addBalloonsToOobeDialog(list, true, null);
        }

        // Opens the alias editor without animation. It records the launch time, so the tour waits
        // at least seven days before it may show again, and it dismisses the blocked contact
        // dialog, so the blocked check runs again.
        if (isAliasOobeNeeded())
        {
            Intent intent = new Intent(mActivity, GroupChatEditAliasActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(0, 0);
            aliasPending = true;
            aliasScreenShowing = true;
            PreferencesHelper.putLong(mActivity, "oobe_group_chat_alias_last_timestamp",
                    System.currentTimeMillis());
            DialogManager.dismissDialog("Blocked contact");
            checkBlockedParticipants = true;
        }
        else
        {
            isRecordingAudio = true;
        }
    }

    private boolean isAliasOobeNeeded()
    {
        // All conditions must hold: RCS chat, no pending alias, no other tour showing, the alias
        // flag not set, an empty own presence name, and more than seven days since the last
        // launch. The stored time defaults to 0, so the first check passes; a launch eight days
        // ago passes and one six days ago does not.
        return groupChatType == GroupChatInfo.GroupChatType.GC_TYPE_RCS
                && !aliasPending
                && !isOobeTourShowing()
                && !PreferencesHelper.getBoolean(mActivity, "oobe_group_chat_alias", false)
                && TextUtils.isEmpty(COMLibApp.comLibInstance().apis().presence().getOwnPresenceData().getName())
                && System.currentTimeMillis() - PreferencesHelper
                .getLong(mActivity, "oobe_group_chat_alias_last_timestamp", 0L) > TimeUnit.DAYS.toMillis(
                7L);
    }

    public boolean isAliasScreenShowing()
    {
        return aliasScreenShowing;
    }

    @Override
    protected void updateEmoticonButtonBackgroundResource(boolean imeVisible)
    {
        // Callers pass whether the emoticon grid is visible. When it is, the keyboard icon is
        // shown and stickers follow the config and the session state.
        if (imeVisible)
        {
            if (mEmoticonGrid.getVisibility() == View.VISIBLE)
            {
                if (!AppConfig.getInstance().isShareEnabled("share_sticker", getShareFilter()))
                {
                    mEmoticonGrid.hideStickers();
                }
                else
                {
                    if (COMLibApp.comLibInstance().apis().session().getSessionState() == Session.SessionState.REG_STATE_REGISTERED)
                    {
                        mEmoticonGrid.showStickers();
                    }
                    else
                    {
                        mEmoticonGrid.hideStickers();
                    }
                }
            }

            // The attribute is resolved into the shared typedValue field, whose resource id
            // becomes the button background below.
            mActivity.getTheme()
                    .resolveAttribute(R.attr.drawableChatKeyboard, typedValue, true);
        }
        else
        {
            mActivity.getTheme()
                    .resolveAttribute(R.attr.drawableChatEmoticonKeyboard, typedValue, true);
            // Hiding the grid cancels any recorded emoticon keyboard request.
            emoticonKeyboardRequested = false;
        }
        mEmoticonsButton.setBackgroundResource(typedValue.resourceId);
    }

    private void updateInputForChatType(GroupChatInfo info)
    {
        if (getView() == null)
        {
            return;
        }

        switch (info.getType())
        {
        // Broadcasts switch to SMS mode: the text observer is reset, the SMS hint and appearance
        // are set, and the typing indicator is removed.
        case GC_TYPE_BROADCAST:
            messageType = "SMS";
            mTextChangeObserver.reset(false);
            messageInput.setHint(mActivity
                    .getString(R.string.chat_send_message_hint_sms));

            setInputTextAppearance(messageType);

            hideIsTyping();
            break;
        default:
            // All other types use chat mode and hide the SMS character counter.
            messageType = "CHAT";
            hideSmsCharCounter();
            messageInput.setHint(mActivity
                    .getString(R.string.chat_send_message_hint_chat));

            setInputTextAppearance(messageType);

            break;
        }
        setSendButtonAppearance();

        // A closed chat loses any typed text. The hint reads "group closed" when the participant
        // set is empty and "user left" when it is non-empty or null.
        if (info.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
        {
            if (!TextUtils.isEmpty(messageInput.getText()))
            {
                messageInput.setText("");
            }

            if (info.getParticipants() != null && info.getParticipants().isEmpty())
            {
                messageInput.setHint(R.string.group_chat_group_closed);
            }
            else
            {
                messageInput.setHint(R.string.group_chat_user_left);
            }
            capabilitiesToggle.setEnabled(false);
        }
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    protected void handleForwardNumber(URI number)
    {
        Logger.debug(TAG, "handleForwardNumber number=" + number);
        // The parent handler runs whether or not the result handler took the number.
        if (activityResultHandler.handleForwardNumber(mActivity, number))
        {
            Logger.debug(TAG, "Intent handled by location controller.");
        }
        super.handleForwardNumber(number);
    }

    @Override
    protected void createSpecificLongClickDialog(List<SimpleTextAdapter.ListItem> listItem, MessageItem2 item)
    {
        activityResultHandler.handleLongClick(mActivity, this,
                listItem, item, mContactUri);
    }

    @Override
    protected IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(final FontEditText inputMessage)
    {
        return new IEmoticonSelectedListener()
        {
            @Override
            public void onSelectEmo(Emoticon emo)
            {
                Editable editable = inputMessage.getText();
                // Only the first expression of the emoticon is inserted.
                String emoExpr = emo.getExpressions()[0];
                // Text emoticons get a trailing space, plus a leading space when the character
                // before the cursor is not a space. Inserted right after "hi", one becomes a
                // space, the expression and a space. Emoji are inserted as they are.
                if (!emo.isEmoji())
                {
                    emoExpr = emoExpr + " "; // SPACE
                    // At the start of the text there is no preceding character, so no leading
                    // space is added.
                    if (inputMessage.getSelectionStart() != 0)
                    {
                        if (inputMessage.getText().toString().charAt(inputMessage.getSelectionStart() - 1) != ' ')
                        {
                            emoExpr = " " + emoExpr; // SPACE
                        }
                    }
                }
                // The text is inserted at the selection start without replacing a selected range.
                editable.insert(inputMessage.getSelectionStart(), emoExpr);
            }

            @Override
            public void onSelectSticker(Sticker sticker)
            {
                // Sticker choices are passed as a successful activity result carrying the sticker
                // and preview URLs, so they reach the same handling as a returned result.
                Intent data = new Intent();
                data.putExtra("com.ixvoza.messaging.intent.extra.STICKER", sticker.getUrl());
                data.putExtra("com.ixvoza.messaging.intent.extra.STICKER_PREVIEW", sticker.getPreviewUrl());
                onActivityResult(20, Activity.RESULT_OK, data);
            }
        };
    }

    @Override
    protected IInputMessageDeleteListener createInputMessageDeleteListener(final FontEditText messageInput)
    {
        return new IInputMessageDeleteListener()
        {
            @Override
            public void onDelete()
            {
                Logger.debug(TAG, "inputMessage delete");
                // A tap deletes like a backspace key; a long press clears the whole input.
                messageInput.handleBackSpaceKeyEvent();
            }

            @Override
            public void onLongPress()
            {
                messageInput.setText("");
            }
        };
    }

    @Override
    protected View.OnClickListener composerEmoticonsButtonClickListener(final FontEditText inputMessage)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMessage.setFocusableInTouchMode(true);
                inputMessage.requestFocus();
                boolean requestedDuringSearch = false;

                // Toggles between the emoticon grid and the soft keyboard. A visible grid is
                // hidden and the keyboard is shown.
                if (mEmoticonGrid.getVisibility() == View.VISIBLE)
                {
                    mEmoticonGrid.setVisibility(View.GONE);
                    inputManager.showSoftInput(inputMessage, 0);
                }
                else
                {
                    // Hide keyboard
                    inputManager.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);

                    // While search is active the grid is not opened; the request is only recorded.
                    if (!isSearchActive)
                    {
                        mEmoticonGrid.setVisibility(View.VISIBLE);
                        inputMessage.requestFocus();
                        mEmoticonGrid
                                .updateRecents(); // Update recent emoticons
                    }
                    else
                    {
                        emoticonKeyboardRequested = true;
                        requestedDuringSearch = true;
                    }
                }

                // With the grid still hidden, this call clears emoticonKeyboardRequested, so the
                // request made during search is set again right after.
                updateEmoticonButtonBackgroundResource(mEmoticonGrid.getVisibility() == View.VISIBLE);
                if (requestedDuringSearch)
                {
                    emoticonKeyboardRequested = true;
                }

                setEmoticonKeyboardSize();
            }
        };
    }

    @Override
    public void updateLocationState(Location event)
    {
        isEditingText = true;
        if (mAdapter != null)
        {
            // Outgoing is the inverse of incoming. The adapter updates the existing entry or adds
            // a new one.
            mAdapter.updateOrAddLocation(event, !event.isIncoming());
        }
        // For group peers, the per-message participant states and the sender's alias are refreshed
        // as well.
        if (GroupChatUtils.isGroupChatURI(event.getPeer()))
        {
            updateGroupDetailsListInfo(event.getId(), ChatUtils.getFtPeersList(event.getParticipantsStates()));
            updateParticipantAlias(event.getFrom());
        }
    }

    @Override
    public void refreshedCapabilities()
    {
        super.refreshedCapabilities();
        if (chatImage != null)
        {
            // Capability refreshes remove the chat image entirely, whereas applyGroupChatInfo only
            // makes it invisible.
            chatImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshedCapabilities(final Capabilities capabilities)
    {
        // The capabilities passed in are ignored.
        refreshedCapabilities();
    }

    @Override
    protected void updateSendButtonState()
    {
        // In group chats the send button state follows only its appearance rules.
        setSendButtonAppearance();
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo)
    {
        isEditingText = true;
        if (mAdapter != null)
        {
            mAdapter.updateOrAddFileTransfer(fileTransferInfo, !fileTransferInfo.isIncoming());
        }
        // As with locations, group transfers also refresh the per-message participant states and
        // the sender alias.
        if (GroupChatUtils.isGroupChatURI(fileTransferInfo.getPeer()))
        {
            updateGroupDetailsListInfo(fileTransferInfo.getId(),
                    ChatUtils.getFtPeersList(fileTransferInfo.getParticipantsStates()));
            updateParticipantAlias(fileTransferInfo.getFrom());
        }

    }

    @Override
    public void onEventFileTransferProgress(int progress, int id)
    {
        if (mAdapter != null)
        {
            mAdapter.updateFileTransferProgress(progress, id);
        }
    }

    @Override
    public void onContactDeleted(long contactId)
    {

    }

    @Override
    public void setContactPhotos(long id)
    {

    }

    @Override
    public void selectContactNumber(String number)
    {

    }

    @Override
    public void selectContact(Contact contact)
    {

    }

    @Override
    public void refreshContact(long contactId, Contact contact)
    {
        // A contact change drops contact events, reloads participant states (which resumes
        // contacts and schedules the delayed info reload) and requests fresh info.
        unsubscribeContactEvents();
        loadParticipantStates();
        refreshSpecificUIComponents();
    }

    private String[] getUsernames(Set<GroupChatParticipant> set)
    {
        // The array is sized to the set, and usernames appear in the set's iteration order.
        String[] usernames = new String[set.size()];
        int i = 0;

        for (GroupChatParticipant p : set)
        {
            usernames[i++] = p.getUri().getUsername();
        }

        return usernames;

    }

    @Override
    public void addChatMessage(ChatMessage info)
    {

    }

    @Override
    public void updateChatMessage(ChatMessage info)
    {

    }

    private void updateParticipantAlias(final URI uri)
    {
        boolean update = false;
        String newAlias = AliasManagerHolder.getInstance().getAlias(uri);

        // A null URI or a missing alias leaves the participants untouched.
        if (uri == null || TextUtils.isEmpty(newAlias))
        {
            return;
        }

        // Matching participants in the stored info get their URI rebuilt with the new alias, in
        // place. The info is then applied once, no matter how many participants matched.
        for (GroupChatParticipant participant : groupChatInfo.getParticipants())
        {
            String participantAlias = AliasManagerHolder.getInstance().getAlias(participant.getUri());
            if (participant.getUri().equals(uri) && !participantAlias.equals(newAlias))
            {
                participant.setUri(COMLibApp.comLibInstance().uri()
                        .builder(participant.getUri())
                        .setAlias(newAlias)
                        .build());
                update = true;
            }
        }

        if (update)
        {
            applyGroupChatInfo(groupChatInfo);
        }
    }

    @Override
    public void addGroupChatMessage(GroupChatMessage message)
    {
        Logger.debug(TAG, "addGroupChatMessage uri=" + message.getFrom() + ";message=" + message.getContent());
        isEditingText = true;
        // The second argument marks outgoing messages. The adapter is assumed to exist at this
        // point.
        mAdapter.updateOrAddGroupChatMessage(message, !message.getIncoming());
        updateGroupDetailsListInfo(message.getId(), ChatUtils.getPeersList(message.getParticipantsStates()));
        updateParticipantAlias(message.getFrom());

        // Only outgoing messages mark the recent emoticons as changed, so the grid reloads them.
        if (!message.getIncoming())
        {
            mEmoticonGrid.setRecentEmoticonsChanged(true);
        }
    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage message)
    {
        Logger.debug(TAG, "updateGroupChatMessage uri=" + message.getFrom() + ";message=" + message.getContent());
        isEditingText = true;
        mAdapter.updateOrAddGroupChatMessage(message, !message.getIncoming());
        updateGroupDetailsListInfo(message.getId(), ChatUtils.getPeersList(message.getParticipantsStates()));
        updateParticipantAlias(message.getFrom());
    }

    @Override
    public void updateGroupChatInfo(final GroupChatInfo gcInfo)
    {
        Logger.debug(TAG,
                "onEventGroupChatUpdated gcInfo=" + gcInfo + ";subject=" + gcInfo.getSubject() + ";state=" + gcInfo
                        .getState() + ";participants=" + gcInfo.getParticipants());
        // The info is stored before it is applied; applyGroupChatInfo stores it again.
        setGroupChatInfo(gcInfo);
        applyGroupChatInfo(gcInfo);
    }

    @Override
    public void setupChat(URI uri)
    {

    }

    @Override
    public void setupGroupChat(GroupChatInfo info, boolean isFirst)
    {
        // Only the first setup loads history. Broadcasts pass false and other chats pass true.
        if (isFirst)
        {
            if (info.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST)
            {
                loadHistory(false);
            }
            else
            {
                loadHistory(true);
                // The blocked dialog is shown at most once per setup, at the first blocked
                // participant found.
                if (checkBlockedParticipants)
                {
                    for (GroupChatParticipant participant : info.getParticipants())
                    {
                        if (BlacklistManager.getInstance().isBlocked(participant.getUri()))
                        {
                            ContactBlockHelper.showBlockedContactGroupDialog(mActivity);
                            break;
                        }
                    }
                }
                // Cleared after the first non-broadcast setup, so later setups skip the check
                // until the alias flow sets it again.
                checkBlockedParticipants = false;
            }
        }
        // Every setup applies the info and restarts the contact and participant state loading.
        applyGroupChatInfo(info);
        unsubscribeContactEvents();
        loadParticipantStates();

        if (isFirst)
        {
            setOobeTourIfNeeded();
        }
    }

    public void setOobeTourIfNeeded()
    {
        // A tour is scheduled when the quick share tooltip preference is not yet set or when the
        // alias tour is due.
        if (mActivity != null
                && (!PreferencesHelper.getBoolean(getActivity(), "should_show_quick_share_tooltip", false)
                || isAliasOobeNeeded()))
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setOobeTour();
                }
            });
        }
    }

    @Override
    public void showTyping(URI participantUri)
    {
        Logger.debug(TAG, "showTyping participantUri=" + participantUri);
        // A participant who is already typing is not added again, but the indicator text is still
        // rebuilt.
        if (!typingUris.contains(participantUri))
        {
            typingUris.add(participantUri);
        }
        updateTypingIndicator();
    }

    @Override
    public void hideTyping(URI participantUri)
    {
        Logger.debug(TAG, "hideTyping participantUri=" + participantUri);
        typingUris.remove(participantUri);
        // When the last typer stops, the indicator is hidden instead of rebuilt.
        if (typingUris.size() == 0)
        {
            hideIsTyping();
        }
        else
        {
            updateTypingIndicator();
        }
    }

    @Override
    public void updateParticipantIsTyping(URI gcUri, URI participantUri, boolean isTyping)
    {
        if (isTyping)
        {
            showTyping(participantUri);
        }
        else
        {
            hideTyping(participantUri);
        }
    }

    /**
     * Builds the typing text from contact names, falling back to the surname when the first name
     * is blank and to the URI username when there is no contact. One typer gets the singular text.
     * Several are joined, so A, B and C become "A, B and C" with the localized "and".
     */
    private void updateTypingIndicator()
    {
        if (typingUris.size() == 1)
        {
            Contact contact = ChatManager.getInstanceInternal()
                    .getContactInfo(typingUris.get(0).getUsername());

            String name = getUsername(typingUris.get(0));

            if (contact != null)
            {
                name = contact.getFirstName();
                if (name == null || name.trim().equals(""))
                {
                    name = contact.getSurname();
                }
            }

            showIsTyping(name, getString(R.string.chat_is_typing));

            updateParticipantAlias(typingUris.get(0));
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            Contact contact;

            for (int i = 0; i < typingUris.size(); i++)
            {

                contact = ChatManager.getInstanceInternal().getContactInfo(typingUris.get(i).getUsername());

                String name = getUsername(typingUris.get(i));
                if (contact != null)
                {
                    name = contact.getFirstName();
                    if (name == null || name.trim().equals(""))
                    {
                        name = contact.getSurname();
                    }
                }
                sb.append(name);

                // With three names: index 0 gets a comma, index 1 (size minus 2) gets " and ", and
                // the last index gets nothing.
                if (i == typingUris.size() - 2)
                {
                    sb.append(" ").append(getString(R.string.chat_typing_and)).append(" ");
                }
                else if (i != typingUris.size() - 1)
                {
                    sb.append(", ");
                }

                // Each typer also triggers an alias check, which may reapply the whole group info.
                updateParticipantAlias(typingUris.get(i));
            }

            showIsTyping(sb.toString(), getString(R.string.chat_are_typing));
        }
    }

    @Override
    public void requestSubject(Set<URI> participants)
    {

    }

    @Override
    public void updateParticipants(GroupChatParticipantsBundle event)
    {
        for (URI uri : event.getPeers())
        {
            Logger.debug(TAG, "updateParticipants participantUri=" + uri + ";state=" + event.getState());

            // The group info is reloaded once per peer in the event.
            chatSender.loadGroupChatInfo(false);

            // The previous state is read before being overwritten, so a change into the
            // disconnected state can be noticed.
            GroupChatParticipant.GroupChatParticipantState currentState = participantStates.get(uri.getUsername());
            participantStates.put(uri.getUsername(), event.getState());

            // Only a known participant moving from another state into disconnected shows an
            // offline status; a first sighting or a repeated disconnect does not.
            if (event.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_DISCONNECTED
                    && currentState != null
                    && currentState != GroupChatParticipant.GroupChatParticipantState.GCP_STATE_DISCONNECTED)
            {
                Contact contact = ChatManager.getInstanceInternal().getContactInfo(uri.getUsername());

                String name;

                if (contact == null)
                {
                    // Without a contact, the name comes from the URI. With a contact, the first
                    // name is used without the surname fallback used for typing.
                    name = ContactUtils.getContactName(uri);

                }
                else
                {
                    name = contact.getFirstName();
                }

                if (mActivity instanceof GroupChatActivity)
                {
                    ((GroupChatActivity) mActivity).setActionBarOfflineStatus(name);
                }
                else if (mActivity instanceof ChatHeadExpandedActivity)
                {
                    ((ChatHeadExpandedActivity) mActivity).setActionBarOfflineStatus(name);
                }
            }

            // Left/invited participant event handling
            if (getGroupChatInfo().getType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST)
            {
                // For left or invited participants in non-broadcast chats, one latest history
                // entry of the filtered type is loaded for this chat, and each entry of that type
                // is added to the message list as a participant event.
                if (event.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT
                        || event.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_INVITED)
                {
                    // Update the Group Chat User List State
                    HistoryFilter filter = new HistoryFilter();
                    filter.setTypes(1024);
                    filter.setCount(1L);

                    COMLibApp.comLibCoreInstance().apis().history().loadChat(
                            new HistoryAPI.ChatLoadedCallback() {
                                @Override
                                public void onChatLoaded(List<HistoryEntry> list) {
                                    for (HistoryEntry entry : list) {
                                        if(entry.getHistoryId().getEntryType() == 1024) {
                                            mAdapter.addGroupChatParticipantEvent(entry);
                                        }
                                    }
                                }
                            }, mContactUri, filter);

                    // Hide user is typing
                    hideTyping(uri);
                }
            }

            // Invitations of blocked contacts show the blocked dialog for every chat type,
            // broadcasts included.
            if (event.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_INVITED)
            {
                if (BlacklistManager.getInstance().isBlocked(uri))
                {
                    ContactBlockHelper.showBlockedContactGroupDialog(mActivity);
                }
            }
        }
    }

    protected GroupChatInfo.GroupChatType getCurrentGroupChatType()
    {
        return this.groupChatType;
    }

    public boolean isFirstNameDistinct(Contact contact)
    {
        // We compare contact with participant contacts except self
        boolean distinct = true;
        // The name is compared case-insensitively with the cached contacts of all participants
        // that have a different contact id. "Ann" and "ann" are not distinct. A null first name,
        // or no info yet, counts as distinct.
        String firstName = contact.getFirstName();
        GroupChatInfo gcInfo = getGroupChatInfo();
        if (gcInfo != null)
        {
            Contact matchedContact;
            for (GroupChatParticipant ptt : gcInfo.getParticipants())
            {
                matchedContact = ChatManager.getInstanceInternal().getContactInfo(ptt.getUri().getUsername());
                if (matchedContact != null && matchedContact.getId() != contact.getId())
                {
                    if (firstName != null && firstName.equalsIgnoreCase(matchedContact.getFirstName()))
                    {
                        distinct = false;
                        break;
                    }
                }
            }
        }
        return distinct;
    }

    public String getShareFilter()
    {
        // Any non-broadcast type, including NONE before the first info, uses the group filter.
        return groupChatType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST ? "BROADCAST"
                : "GROUP";
    }

    @Override
    public void onModifiedMessageReceived(String extensionId, String streamId, String remoteRef,
                                          String url, String text, String packageName, Integer version,
                                          String accessToken, String msisdn, String attributes,
                                          Bundle extendedAttributes)
    {
        if (mActivity != null)
        {
            // Parameters are ignored; the message list is only redrawn, on the UI thread.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mAdapter != null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void remoteViews(String extensionId, String streamId, RemoteViews remoteViews)
    {
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mAdapter != null)
                    {
                        Logger.debug(TAG, "remoteViews | refresh chat");
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void objectReceived(String extensionId, String streamId, String remoteReference)
    {
        // Unlike the other plugin callbacks, this one redraws on the calling thread instead of
        // posting to the UI thread.
        if (mAdapter != null)
        {
            Logger.debug(TAG, "objectReceived | refresh chat");
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void createObject(String extensionId, String streamId, String url,
                             String objectSize, String objectType, String validityPeriod)
    {
        Logger.debug(TAG, "Group Chat | createObject | extensionMimetype : " +
                extensionId + " | objectMimetype : " + streamId + " | text : " + url +
                " | extensionId : " + objectSize + " | streamId : " + objectType +
                " | userId : " + validityPeriod);

        // The plugin object is sent to the current chat URI, the list is redrawn, and the plugin
        // controller then reprocesses its initial session state.
        super.sendPluginMessage(mContactUri, extensionId, streamId, url, objectSize, objectType, validityPeriod);

        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }

        if(mPluginController != null){
            mPluginController.processInitialSessionState();
        }
    }

    @Override
    public void remoteSessionViews(String mimeType, String text, RemoteViews remoteViews, String status)
    {
        super.pluginRemoteSessionViews(mimeType, text, remoteViews, status);
    }

    @Override
    public void onSessionStarted(final PluginSession session)
    {
        if (mActivity != null)
        {
            // The session change is handled on the UI thread, and only while an activity is
            // attached.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onSessionChanged(session);
                }
            });
        }
    }

    @Override
    public void onSessionChanged(PluginSession session)
    {
        super.onPluginSessionChanged(session);
    }

    @Override
    public void noSessionsAvailable()
    {
        super.pluginNoSessionsAvailable();
    }

    public String getPluginUsername()
    {
        // Builds an encoded chat URI message from the group URI without angle brackets and the
        // plugin participants. It requires the stored info to have a URI.
        List<PluginParticipant> participants = ChatUtils.getluginParticipants(groupChatInfo);
        return new ChatUriBuilder(AppUtils.removeAngleBrackets(groupChatInfo.getUri().toString()),
                participants).getEncodedMessage();
    }

    @Override
    public void updateOrAddInCallSharing(HistoryEntry event)
    {
        // no op
    }

    @Override
    public void updateOrAddCallUnanswered(HistoryEntry event)
    {
        // no op
    }

    @Override
    public void onTechSwitchAction()
    {
        // no op
    }

    private void showPendingShareDialog()
    {
        // Runs only when shared content is waiting. The flag is cleared so the share dialog opens
        // once, using the group filter and the activity's dismiss action.
        if (hasSharedContent)
        {
            emptySpaceClicked();
            hideShareLoadingDialog();
            hasSharedContent = false;
            getFileTransferController().createShareDialog("GROUP",
                    ((BaseChatActivity) mActivity).getDismissAction());
            hideEmoticonGrid(false);

            if (mActivity != null && mActivity.getIntent() != null)
            {
                // The share extra is set to false so that later checks of the intent do not offer
                // the share again.
                mActivity.getIntent().putExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE", false);
            }
        }
    }

    private void startBroadcastFromIntent()
    {
        // Builds local broadcast info from the intent's phone numbers before any real info exists.
        // Each number becomes a participant in the added state, and the chat is marked connected
        // so the input is enabled.
        startBroadcastPending = true;
        groupChatInfo = new GroupChatInfo();
        groupChatInfo.setType(GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST);
        Set<GroupChatParticipant> participants = new HashSet<GroupChatParticipant>();

        for (URI uri : ((ArrayList<URI>) mActivity.getIntent()
                .getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS"))) {
            GroupChatParticipant ptt = new GroupChatParticipant();
            ptt.setUri(uri);
            ptt.setState(GroupChatParticipant.GroupChatParticipantState.GCP_STATE_ADDED);
            participants.add(ptt);
        }
        groupChatInfo.setParticipants(participants);
        groupChatInfo.setState(GroupChatInfo.GroupChatState.GC_STATE_CONNECTED);
        // Applying it sets the type to broadcast, so titles, SMS input mode and share filters take
        // effect straight away.
        applyGroupChatInfo(groupChatInfo);
    }

    /**
     * Called when a contact alias changes; clears the cached information and refreshes the messages.
     *
     * @param uri The participant unique identifier.
     */
    @Override
    public void updateContactName(URI uri) {

        // Nothing happens while detached. Clearing the cache and redrawing both run on the UI
        // thread, so the list is redrawn with fresh names.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearCachedInformation();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

    }
}
