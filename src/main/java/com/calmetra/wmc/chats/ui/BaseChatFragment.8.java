package com.calmetra.wmc.chats.ui;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.GroupChatPeerInfo;
import com.calmetra.wmc.chats.object.GroupChatPeersWrapper;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.components.QuickShareView;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class containing common methods and handling many of the use-cases in Chats/GroupChats
 */
public abstract class BaseChatFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, ChatControllerCallback,
        ChatBackgroundControllerCallback, LocationControllerCallback, VCardControllerCallback, CapabilitiesControllerCallback, FileTransferControllerCallback,
        ContactsControllerCallback, PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback
{
    /**
     * Valid types of file for sending purposes
     */
    public enum ShareAction
    {
        /**
         * Types of content that can be shared from a chat. NONE means no share is pending.
         */
        NONE, PHOTO, VIDEO, GALLERY, VCARD, AUDIO, LOCATION, CURRENT_LOCATION, IMAGE_FILE, VIDEO_FILE, AUDIO_FILE, FILE, STICKER
    }

    /**
     * The default is SMS, so quick share audio is previewed rather than sent until the type
     * becomes chat.
     */
    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
    private boolean mAlreadyShownOverlayedDialog;
    protected FragmentActivity mActivity;

    protected CustomListView mConversationList;
    public URI mContactUri;

    //Quick Share
    private QuickShareView mQuickShareView;
    private String mAudioFilePath;

    //Tooltips
    private Entry mCurrentInfoEntry;
    private OobeTourDialog mOobeTourDialog;
    private View mPartialView;

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Returning false leaves the long click unconsumed. Subclasses override this to handle it.
        return false;
    }

    @Override
    public void quickShareVideoPressed(final View context)
    {
        // Tooltips are only shown when hosted by BaseChatActivity. Otherwise the press is ignored.
        if (mActivity instanceof BaseChatActivity)
        {
            ((BaseChatActivity) mActivity).showQuickShareTooltip(
                    BaseChatActivity.QUICK_SHARE_TOOLTIPS.VIDEO);
        }
    }

    @Override
    public void quickSharePhotoPressed(final View context)
    {
        if (mActivity instanceof BaseChatActivity)
        {
            ((BaseChatActivity) mActivity).showQuickShareTooltip(
                    BaseChatActivity.QUICK_SHARE_TOOLTIPS.PHOTO);
        }
    }

    @Override
    public void onQuickShareModeChanged(boolean extended)
    {
        View view = getView();
        if (view != null)
        {
            LinearLayout inputWrapperLayout = (LinearLayout) view.findViewById(R.id.input_wrapper);
            if (inputWrapperLayout != null)
            {
                // Extended quick share mode takes over the input area, so the text input is hidden
                // and shown again when the mode collapses.
                inputWrapperLayout.setVisibility(extended ? View.GONE : View.VISIBLE);
            }

            if (!extended && mConversationList != null)
            {
                // The scroll is posted so it runs after the layout change from showing the input
                // wrapper again.
                mConversationList.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollConversation(1, false);
                    }
                });
            }
        }
    }

    /**
     * Sends the recorded quick share audio, or adds it as a preview when not in chat mode
     */
    private void sendQuickShareAudio()
    {
        // The media source is recorded before sending. mContactUri must be set.
        FileTransferManager.getInstance().addFileTransferMediaSource(mContactUri.getUsername(),
                "client-quickshare-audio");
        // Only chat technology sends the audio at once. Any other type attaches it as a preview
        // for the user to send.
        if (mTechType == ChatUtils.TECH_TYPE.TECH_CHAT)
        {
            sendFileTransfer(mAudioFilePath, ShareAction.AUDIO_FILE);
            setSendButtonAppearance();
        }
        else
        {
            addFilePreview(mAudioFilePath, false);
        }
    }

    /**
     * Creates a tooltip balloon to be added to the Oobe
     *
     * @return An oobe tooltip balloon to show
     */
    protected OobeTourBalloon createQuickShareTooltipBalloon()
    {
        final View view = getView();
        if (view != null)
        {
            // Try to find the audio icon
            final View audioIcon = view.findViewById(R.id.iv_audio_icon);
            OobeTourBalloon balloon = null;
            // Returns null unless the quick share view is visible and the audio icon exists.
            if (mQuickShareView != null && mQuickShareView.getVisibility() == View.VISIBLE &&
                    audioIcon != null)
            {
                // Add the Quick Share tooltip over the audio icon
                balloon = new OobeTourBalloon(mActivity,
                        mActivity.getString(R.string.quick_share_tooltip), audioIcon,
                        OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                        "should_show_quick_share_tooltip");
            }
            return balloon;
        }

        return null;
    }

    /**
     * Displays the first time audio recording tooltip
     *
     * @param activity                The activity that calls the method
     * @param audioView               the popup view
     * @param setSharedPreferences    true if the shared preference should be saved
     * @param shouldAddOnDismissEvent whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    public void showQuickShareAudioTooltip(final Activity activity, final View audioView,
            final boolean setSharedPreferences, boolean shouldAddOnDismissEvent)
    {
        // Check if it was shown
        if (setSharedPreferences && Preferences.getBoolean(activity,
                "should_show_quick_share_audio_tooltip", false))
        {
            // Already shown. Return
            return;
        }

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = new OobeTourBalloon(mActivity,
                mActivity.getString(R.string.quick_share_audio_tooltip), audioView,
                OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                setSharedPreferences ? "should_show_quick_share_audio_tooltip" : null);
        balloons.add(balloon);

        IAction onDismissAction = null;

        if (shouldAddOnDismissEvent)
        {
            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The retry happens only while the stored flag is still false. Unlike the
                    // first check, this happens whatever setSharedPreferences was, and the retry
                    // passes false so it registers no further listener.
                    if (activity != null)
                    {
                        if (!Preferences.getBoolean(activity,
                                "should_show_quick_share_audio_tooltip", false))
                        {
                            showQuickShareAudioTooltip(activity, audioView,
                                    setSharedPreferences, false);
                        }
                    }
                }
            };

            final ViewTreeObserver viewTreeObserver = audioView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            onDismissAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return 0;
                }

                @Override
                public void performAction(View view)
                {
                    // The dismiss action is the only place this listener is removed. Without it
                    // the tooltip would be re-shown on every layout pass.
                    Utils.removeOnGlobalLayoutListener(audioView.getViewTreeObserver(), listener);
                }
            };
        }

        addBalloonsToOobeDialog(balloons, true, onDismissAction);
    }


    /**
     * Tooltip to notify the user he can insert SMS-Links into the message field
     *
     * @param activity                The activity that calls the method
     * @param setSharedPreferences    true if the shared preference should be saved
     * @param shouldAddOnDismissEvent Whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    protected void showSmsLinkTooltip(final Activity activity, boolean setSharedPreferences,
            boolean shouldAddOnDismissEvent)
    {

        if (setSharedPreferences && Preferences.getBoolean(activity,
                "should_show_sms_link_tooltip", false))
        {
            // Already shown. Return
            return;
        }

        // Already shown overlayed dialog
        if (mAlreadyShownOverlayedDialog)
        {
            return;
        }

        // Already showing overlayed dialog
        if (isOverlayedOobeTourShowing())
        {
            return;
        }

        // Check if other tooltip is visible
        if ((mActivity instanceof BaseChatActivity) &&
                (((BaseChatActivity) mActivity).isQuickShareTooltipsVisible() ||
                        ((BaseChatActivity) mActivity).isSharedContentVisible()))
        {
            return;
        }

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = createSmsLinkTooltipBalloon();
        final View view = getShareView();
        // Both a balloon and an anchor are required. In either orientation they can be null, and
        // then nothing is shown and no listener is registered.
        if (balloon != null && view != null)
        {

            if (setSharedPreferences)
            {
                balloon.setPreference("should_show_sms_link_tooltip");
            }

            balloons.add(balloon);

            IAction onDismissAction = null;

            if (shouldAddOnDismissEvent)
            {
                final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (activity != null)
                        {
                            // The retry passes false, so it never registers a second listener. The
                            // first listener is removed only by the dismiss action.
                            showSmsLinkTooltip(activity, setSharedPreferences, false);
                        }
                    }
                };

                final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(listener);

                onDismissAction = new IAction()
                {
                    @Override
                    public int getDrawable()
                    {
                        return 0;
                    }

                    @Override
                    public void performAction(View v)
                    {
                        Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), listener);
                    }
                };
            }

            addBalloonsToOobeDialog(balloons, false, onDismissAction);

        }
    }

    /**
     * Creates an OOBE tooltip balloon that informs the user about SMS links
     *
     * @return The newly created Balloon
     */
    private OobeTourBalloon createSmsLinkTooltipBalloon()
    {
        OobeTourBalloon balloon = null;

        // In portrait the anchor is an action bar item at the top, so the balloon goes below it.
        // In landscape the anchor is the share button in the input area, so the balloon goes
        // above.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {


            String message = mActivity.getString(R.string.chat_sms_link_tooltip);

            View view = getShareView();

            if (view != null)
            {
                balloon = new OobeTourBalloon(mActivity, message, view,
                        OobeTourBalloon.BALLOON_RELATIVE_POSITION.BOTTOM_CENTER);
            }
        }

        else
        {
            String message = mActivity.getString(R.string.chat_sms_link_tooltip);
            View view = getShareView();
            if (view != null)
            {

                balloon = new OobeTourBalloon(mActivity, message, view,
                        OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER);
            }

        }
        return balloon;
    }

    /**
     * Determines the share view to which the OOBE balloons should be attached depending on orientation (portrait or landscape)
     *
     * @return The view
     */
    private View getShareView()
    {
        int index;
        View view = null;

        // Portrait
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {


            // The action bar must exist in the hosting activity when in portrait.
            ActionBar ab = (ActionBar) getActivity().findViewById(R.id.ab_actionbar);
            index = -1;

            if (mActivity instanceof SingleChatActivity)
            {
                index = ab.indexOfAction(
                        ((SingleChatActivity) mActivity).mFileTransferAction);

            }
            else if (mActivity instanceof MessageComposerActivity)
            {
                index = ab.indexOfAction(
                        ((MessageComposerActivity) mActivity).mFileTransferAction);
            }


            // The index is -1 when the host is neither activity type or the file transfer action
            // is not in the action bar. Then no anchor is returned.
            if (index == -1)
                return null;
            view = ab.getActionView(index);

        }

        // Landscape
        else
        {
            final View root = getView();
            // Returns null when the fragment has no view yet.
            if (root != null) {
                LinearLayout inputWrapper = (LinearLayout) root.findViewById(R.id.input_wrapper);
                view = inputWrapper.findViewById(R.id.btn_chat_share);

            }
        }


        return view;
    }

    /**
     * Shows the tooltip for pending messages
     *
     * @param activity                The activity that calls the method
     * @param view                    the popup view
     * @param setSharedPreferences    true if the shared preference should be saved
     * @param shouldAddOnDismissEvent Whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    public void showPendingTooltip(final Activity activity, final View view,
            final boolean setSharedPreferences, boolean shouldAddOnDismissEvent)
    {
        // Check if it was shown
        if (setSharedPreferences && Preferences.getBoolean(activity,
                "chat_pending_message_tooltip", false))
        {
            // Already shown. Return
            return;
        }

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = new OobeTourBalloon(activity,
                activity.getString(R.string.chat_message_pending), view,
                OobeTourBalloon.BALLOON_RELATIVE_POSITION.CENTER,
                setSharedPreferences ? "chat_pending_message_tooltip"
                        : null);
        balloons.add(balloon);

        IAction onDismissAction = null;

        if (shouldAddOnDismissEvent)
        {
            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (activity != null)
                    {
                        showPendingTooltip(activity, view, setSharedPreferences, false);
                    }
                }
            };

            // The listener is attached to the conversation list rather than the given view, so
            // mConversationList must be set whenever a dismiss event is requested.
            final ViewTreeObserver viewTreeObserver = mConversationList.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            onDismissAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return 0;
                }

                @Override
                public void performAction(View view)
                {
                    Utils.removeOnGlobalLayoutListener(mConversationList.getViewTreeObserver(),
                            listener);
                }
            };
        }

        addBalloonsToOobeDialog(balloons, true, onDismissAction);
    }


    /**
     * Shows the tooltip explaining detailed status of group chat messages
     *
     * @param activity                               The activity that calls the method
     * @param view                                   the popup view
     * @param setSharedPreferences                   true if the shared preference should be saved
     * @param entry                                  The entry which has created the event
     * @param shouldCheckIfDisplayNotificationsExist true to skip the tooltip when group display notifications are supported
     */
    public void showPartialDeliveredTooltip(final Activity activity, final View view,
            final boolean setSharedPreferences, Entry entry, boolean shouldCheckIfDisplayNotificationsExist)
    {

        // When the caller asks for this check and the group supports it, no tooltip is shown and
        // no state is stored.
        if (shouldCheckIfDisplayNotificationsExist && isGroupDisplayNotificationsSupported())
        {
            return;
        }

        // The entry and view are kept so that updatePartialDeliveredTooltip can rebuild the same
        // tooltip later. The existing dialog is retargeted to this message, so the message id
        // check in the overload passes for it.
        mCurrentInfoEntry = entry;
        if (mOobeTourDialog != null)
        {
            mOobeTourDialog.setMessageId(entry.getId());
        }
        mPartialView = view;

        // This always registers a layout listener, so the tooltip follows later layout changes of
        // the view.
        showPartialDeliveredTooltip(activity, view, setSharedPreferences, true);
    }

    /**
     * Shows the tooltip explaining detailed status of group chat messages
     *
     * @param activity                The activity that calls the method
     * @param view                    the popup view
     * @param setSharedPreferences    true if the shared preference should be saved
     * @param shouldAddOnDismissEvent Whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    public void showPartialDeliveredTooltip(final Activity activity, final View view,
            final boolean setSharedPreferences, boolean shouldAddOnDismissEvent)
    {
        // Check if it was shown
        if (setSharedPreferences && Preferences.getBoolean(activity,
                "group_chat_participants_info_tooltip", false))
        {
            // Already shown. Return
            return;
        }

        // The wrapper is built from mCurrentInfoEntry, not a parameter, so the entry overload or
        // an update must have set it first.
        final GroupChatPeersWrapper groupChatPeersWrapper = new GroupChatPeersWrapper(
                mCurrentInfoEntry);

        // Get the text to be displayed in the tooltip
        String topText, bottomText = "";
        // Per-peer lists are only built when the group advertises the feature. Otherwise a single
        // no-status line is shown and the bottom text stays empty.
        if (isGroupDisplayNotificationsSupported())
        {
            ChatUtils.GC_PARTIAL_STATE partialState = ChatUtils.getGroupChatPartialState(
                    mCurrentInfoEntry);

            // Any state other than delivered, displayed or both lists who received the message and
            // how many are still pending. Those three states collapse into one "all" line.
            if (partialState != ChatUtils.GC_PARTIAL_STATE.STATE_DELIVERED
                    && partialState != ChatUtils.GC_PARTIAL_STATE.STATE_DISPLAYED
                    && partialState != ChatUtils.GC_PARTIAL_STATE.STATE_DELIVERED_DISPLAYED)
            {

                List<GroupChatPeerInfo> peers = ChatUtils.getPeersList(groupChatPeersWrapper);

                topText = getReceivedText(activity, peers);
                bottomText = getRemainingText(activity, peers);
            }
            else
            {
                // All delivered: no list of numbers
                topText = activity.getString(R.string.group_chat_participant_delivered_all);
            }
        }
        else
        {
            topText = activity.getString(R.string.group_chat_participant_no_status);
        }

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = new OobeTourBalloon(activity.getApplicationContext(), topText,
                bottomText, view, OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_BOTTOM_CENTER,
                (int) Utils.convertDpToPixel(activity.getApplicationContext(), 1.0F),
                "group_chat_participants_info_tooltip",
                OobeTourBalloon.BALLOON_TYPE.PARTIAL_DELIVERED, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This reads mCurrentInfoEntry at click time, which may have been replaced by a
                // later status update.
                mOobeTourDialog.removeBallonsByPreference(
                        "group_chat_participants_info_tooltip");
                showGroupChatDetailsDialog(mCurrentInfoEntry);
            }
        });
        balloons.add(balloon);

        // Once a dialog exists, only the message it is tracking may add or refresh this tooltip.
        // Without a dialog the check is skipped, and the first call always proceeds.
        if (mOobeTourDialog != null && mCurrentInfoEntry.getId() != mOobeTourDialog.getMessageId())
        {
            // Only update if that partial value is for the message clicked
            return;
        }

        IAction onDismissAction = null;

        if (shouldAddOnDismissEvent)
        {
            final boolean shouldAddOnDismissNextTime;

            // This check decides how the listener behaves. If the balloon's top is above the
            // action bar height, it cannot be shown yet, so the listener retries once with a fresh
            // listener and removes itself. Otherwise the listener stays until the dismiss action
            // removes it, and each layout pass re-adds the balloon with no new listener.
            if (balloon.getY() < getResources().getDimensionPixelSize(
                    R.dimen.action_bar_default_height))
            {
                // Not enough space above the balloon: show it again on the next layout pass
                shouldAddOnDismissNextTime = true;
            }
            else
            {
                shouldAddOnDismissNextTime = false;
            }

            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (activity != null)
                    {
                        // The call re-enters with the flag computed for this pass. A value of true
                        // registers a new listener, so this one removes itself afterwards to keep
                        // only one active per retry.
                        showPartialDeliveredTooltip(activity, view, setSharedPreferences,
                                shouldAddOnDismissNextTime);
                        if (shouldAddOnDismissNextTime)
                        {
                            Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(),
                                    this);
                        }
                    }
                }
            };

            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            onDismissAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return 0;
                }

                @Override
                public void performAction(View v)
                {
                    Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), listener);
                }
            };
        }

        // The balloon is only handed to the dialog when its top is at or below the action bar
        // height. Until then nothing is shown, and only the layout listener registered above can
        // bring it back.
        if (balloon.getY() >= getResources().getDimensionPixelSize(
                R.dimen.action_bar_default_height))
        {
            addBalloonsToOobeDialog(balloons, true, onDismissAction);
        }
    }

    /**
     * Shows the hint tooltip explaining detailed status of group chat messages for the first time
     *
     * @param activity                The activity that calls the method
     * @param view                    the popup view
     * @param shouldAddOnDismissEvent Whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    public void showPartialDeliveredTooltipHint(final Activity activity, final View view,
            boolean shouldAddOnDismissEvent)
    {
        // The hint is not shown while shared content is visible.
        if (mActivity instanceof BaseChatActivity &&
                ((BaseChatActivity) mActivity).isSharedContentVisible())
        {
            return;
        }

        String topText = activity.getString(R.string.group_chat_participant_hint_tooltip);
        String bottomText = "";

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = new OobeTourBalloon(activity.getApplicationContext(), topText,
                bottomText, view, OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_BOTTOM_CENTER,
                (int) Utils.convertDpToPixel(activity.getApplicationContext(), 1.0F),
                "group_chat_participants_info_first_tooltip",
                OobeTourBalloon.BALLOON_TYPE.PARTIAL_DELIVERED, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap removes only the first-time hint balloons, found by their preference key.
                mOobeTourDialog.removeBallonsByPreference(
                        "group_chat_participants_info_first_tooltip");
            }
        });

        IAction onDismissAction = null;
        if (shouldAddOnDismissEvent)
        {
            // This uses the same fit rule as the partial delivered tooltip. The hint is retried on
            // the next layout pass while its top is still above the action bar height.
            final boolean shouldAddOnDismissNextTime;

            if (balloon.getY() < getResources().getDimensionPixelSize(
                    R.dimen.action_bar_default_height))
            {
                // Not enough space above the balloon: show it again on the next layout pass
                shouldAddOnDismissNextTime = true;
            }
            else
            {
                shouldAddOnDismissNextTime = false;
            }

            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (activity != null)
                    {
                        showPartialDeliveredTooltipHint(activity, view,
                                shouldAddOnDismissNextTime);
                        if (shouldAddOnDismissNextTime)
                        {
                            Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(),
                                    this);
                        }
                    }
                }
            };

            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            onDismissAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return 0;
                }

                @Override
                public void performAction(View v)
                {
                    Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), listener);
                }
            };
        }

        if (balloon.getY() >= getResources().getDimensionPixelSize(
                R.dimen.action_bar_default_height))
        {
            // The balloon is added to the list only when it fits, so the list passed to the dialog
            // is never empty.
            balloons.add(balloon);
            addBalloonsToOobeDialog(balloons, true, onDismissAction);
        }
    }

    /**
     * Checks if the conversation supports receiving delivery notifications for each participant in a group chat.
     * If it supports, the message status will be updated accordingly using received notifications.
     *
     * @return true if supported, false otherwise
     */
    public boolean isGroupDisplayNotificationsSupported()
    {
        if (this instanceof GroupChatFragment)
        {
            GroupChatInfo chatInfo = ((GroupChatFragment) this).getGroupChatInfo();
            // Returns true only for a GroupChatFragment whose info lists this feature string,
            // compared ignoring case. Every other fragment type returns false.
            for (String extension : chatInfo.getSupportedFeatures())
            {
                if (extension.equalsIgnoreCase("RCSIM-FT-HTTP"))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Updates the partial delivered text message status of a given message
     *
     * @param activity The activity that calls the method
     * @param entry    The message whose status is updated
     */
    protected void updatePartialDeliveredTooltip(final Activity activity, final Entry entry)
    {
        // Only the message the open dialog is tracking is refreshed. Updates for other entries, or
        // when no dialog exists, are ignored.
        if (mOobeTourDialog != null && mOobeTourDialog.getMessageId() == entry.getId() &&
                activity != null)
        {
            mCurrentInfoEntry = entry;
            // The rebuild creates balloons and touches views, so it is posted to the UI thread.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Passing false skips the stored already-shown check, so a status update
                    // redraws the tooltip even after its preference was saved. It reuses the view
                    // saved by the entry overload, so that overload must have run first.
                    showPartialDeliveredTooltip(activity, mPartialView, false, true);
                }
            });
        }
    }

    private String getReceivedText(Activity activity, List<GroupChatPeerInfo> peers)
    {
        String delivered = "";
        // Iterate over peer list
        for (GroupChatPeerInfo peer : peers)
        {
            // Delivered and displayed peers both count as received. For example, A delivered, B
            // displayed and C sent gives the label followed by " A, B". With no such peers the
            // result is the label and a trailing space.
            if (peer.getState() == GroupChatPeersWrapper.GroupInfoState.STATE_DELIVERED ||
                    peer.getState() == GroupChatPeersWrapper.GroupInfoState.STATE_DISPLAYED)
            {
                if (delivered.length() != 0)
                {
                    delivered += ", ";
                }

                delivered += peer.getName();
            }
        }
        delivered = activity.getString(R.string.group_chat_participant_received_by) + " " +
                delivered;
        return delivered;
    }

    private String getRemainingText(Activity activity, List<GroupChatPeerInfo> peers)
    {
        int pending = 0;
        // Iterate over peer list
        for (GroupChatPeerInfo peer : peers)
        {
            // Only sent and undefined peers count as remaining. For example, one sent peer out of
            // three gives "1 " followed by the remaining label. Peers in other states are counted
            // in neither text.
            if (peer.getState() == GroupChatPeersWrapper.GroupInfoState.STATE_SENT ||
                    peer.getState() == GroupChatPeersWrapper.GroupInfoState.STATE_UNDEFINED)
            {
                pending++;
            }
        }
        return pending + " " +
                activity.getString(R.string.group_chat_participant_remaining);
    }
}
