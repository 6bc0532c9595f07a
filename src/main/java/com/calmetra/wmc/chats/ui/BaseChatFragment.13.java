package com.calmetra.wmc.chats.ui;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.TrieSearchResult;
import com.calmetra.wmc.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the Chat screen.
 * <p>
 * This fragment wraps all the core implementations and logic of the chat screen and the respective sub-components.
 *
 */
public abstract class BaseChatFragment extends BaseFragment implements AdapterView.OnItemLongClickListener,
        ChatControllerCallback, ChatBackgroundControllerCallback, LocationControllerCallback, VCardControllerCallback,
        CapabilitiesControllerCallback, FileTransferControllerCallback,
        ContactsControllerCallback, PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback {

    // Current interaction of the user with the input composer
    public enum InputComposer {
        TEXT, FILE_TRANSFER
    }

    // Actions that can occur when using share plugins
    public enum ShareAction {
        @SuppressWarnings("unused")
        NONE, PHOTO, VIDEO, GALLERY, VCARD, AUDIO, LOCATION, CURRENT_LOCATION, IMAGE_FILE, VIDEO_FILE, AUDIO_FILE, FILE, STICKER
    }

    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
    private boolean mHasCapabilities;
    private ActionBar mActionBarDelete;
    private boolean mFragmentHasFocus;
    // Current interaction of the user with the input composer
    protected InputComposer mCurrentInputComposerType;
    protected FragmentActivity mActivity;
    protected ChatAdapter mAdapter;
    protected RelativeLayout mTechSendButton;
    protected TypedValue tv = new TypedValue();
    private OobeTourDialog mOobeTourDialog;
    private boolean mKitKatDefaultDialogIsVisible;
    protected FileTransferController mFileTransferController;

    /**
     * Does nothing until the fragment has a view. The MMS notice is hidden first, and the last
     * block shows it again for SMS/MMS file transfers. This way every call leaves the same end
     * state for the current composer type and technology.
     */
    private void updateImageSize() {
        if (null != getView()) {
            RelativeLayout switchContainer = (RelativeLayout) getView().findViewById(R.id.rl_tech_switch_wrapper);
            View wrapper = getView().findViewById(R.id.fl_image_quality);
            FontTextView imageSize = (FontTextView) getView().findViewById(R.id.tv_image_quality);
            FontTextView message = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
            FontTextView mmsMessageTx = (FontTextView) getView().findViewById(R.id.tv_mms_message);
            mmsMessageTx.setVisibility(View.GONE);

            if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER) {
                switchContainer.setVisibility(View.GONE);
            }
            // Different image sizes are only supported on chat technology
            if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER
                    && mFileTransferController.getShareAction() == ShareAction.IMAGE_FILE
                    && mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) {
                // If there are more than one size available for resize, then they button to switch
                // between them is visible. Otherwise, hide both the image size and the switch.
                if (mFileTransferController.getImageSizeCount() > 1) {
                    // The quality switch is shown only when the controller offers more than one
                    // size to cycle through.
                    switchContainer.setVisibility(View.VISIBLE);
                    wrapper.setVisibility(View.VISIBLE);

                    wrapper = getView().findViewById(R.id.fl_image_quality);
                    imageSize = (FontTextView) getView().findViewById(R.id.tv_image_quality);
                    showImageSizeOobeTour(wrapper);
                } else {
                    switchContainer.setVisibility(View.GONE);
                    if (wrapper instanceof FrameLayout) {
                        wrapper.setVisibility(View.GONE);
                    }
                }
                getView().findViewById(R.id.tv_message_type).setVisibility(View.GONE);
                getView().findViewById(R.id.iv_message_type).setVisibility(View.GONE);
                String size;
                // If no image size is selected, the standard size label is shown
                if (null != mFileTransferController.getCurrentImageSize()) {
                    // Sizes other than HD and FULL fall back to the standard label, the same as
                    // when no size is selected.
                    switch (mFileTransferController.getCurrentImageSize().size) {
                        case HD:
                            size = mActivity.getString(R.string.chat_image_size_hd);
                            break;
                        case FULL:
                            size = mActivity.getString(R.string.chat_image_size_full);
                            break;
                        case STANDARD:
                            size = mActivity.getString(R.string.chat_image_size_standard);
                            break;
                        default:
                            size = mActivity.getString(R.string.chat_image_size_standard);
                    }
                } else {
                    size = mActivity.getString(R.string.chat_image_size_standard);
                }

                if (imageSize != null) {
                    imageSize.setText(size);
                }
                // The byte-size text is set only when a size is selected; otherwise the previous
                // text and visibility are left as they were.
                if (mFileTransferController.getCurrentImageSize() != null) {
                    message.setText(Utils.getFileSizeLabel(mFileTransferController.getCurrentImageSize().length));
                    message.setVisibility(View.VISIBLE);
                }
                wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap moves to the next size and then rebuilds the labels by calling
                        // this method again.
                        mFileTransferController.increaseImageSizePosition();
                        updateImageSize();
                    }
                });
            } else {
                if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER &&
                        (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS)) {
                    switchContainer.setVisibility(View.GONE);
                }
                wrapper.setVisibility(View.GONE);
            }
            // Runs after either branch above, so SMS/MMS file transfers always end with the switch
            // hidden and the MMS notice visible.
            if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER &&
                    (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS)) {
                mmsMessageTx.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The hint is anchored to the wrapper after layout, because the balloon needs the wrapper's
     * on-screen position.
     */
    private void showImageSizeOobeTour(final View wrapper) {
        if (!Preferences.getBoolean(mActivity, "oobe_image_resize_tour", false)) {
            ViewTreeObserver vto = wrapper.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Checked again here because this listener fires on every layout pass.
                        // Once the preference reads true, the listener unregisters itself.
                        if (!Preferences.getBoolean(mActivity, "oobe_image_resize_tour", false)) {
                            List<OobeTourBalloon> balloons = new ArrayList<>();
                            balloons.add(new OobeTourBalloon(mActivity,
                                    mActivity.getString(R.string.chat_image_size_hint),
                                    wrapper, OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                                    "oobe_image_resize_tour"));
                            // Keeps a reference to this listener instance so the dismiss action
                            // can remove exactly this listener.
                            final ViewTreeObserver.OnGlobalLayoutListener listener = this;
                            addBalloonsToOobeDialog(balloons, true, new IAction() {
                                @Override
                                public void performAction(View view) {
                                    Utils.removeOnGlobalLayoutListener(wrapper.getViewTreeObserver(), listener);
                                }

                                @Override
                                public int getDrawable() {
                                    return 0;
                                }
                            });
                        } else {
                            Utils.removeOnGlobalLayoutListener(wrapper.getViewTreeObserver(), this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void sendComposerFileTransfer() {
        sendFileTransfer();
    }

    private View.OnClickListener openLocationClickListener(final Location location) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationUtils.openLocation(mActivity, IntentCreator.openLocation(mActivity, location,
                        mActivity.getString(R.string.location_me)));
            }
        };

        return listener;
    }

    private View.OnClickListener openContactClickListener(final long dbId) {
        View.OnClickListener listener = null;

        // -1 means no native contact, so the caller receives no click listener.
        if (dbId != -1) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(IntentCreator.openNativeContactDetails(dbId));
                }
            };
        }

        return listener;
    }

    private View.OnClickListener openFileClickListener(final String filePath) {
        String fileName;
        int indexOfName = filePath.lastIndexOf("/");
        View.OnClickListener listener = null;

        // A path without "/" yields no listener.
        if (indexOfName < 0) {
            return listener;
        } else {
            // The name keeps its leading slash, so "/sdcard/a.jpg" gives "/a.jpg".
            fileName = filePath.substring(indexOfName, filePath.length());
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openFile(mActivity, filePath, fileName);
                }
            };
        }

        return listener;
    }

    /**
     * Only acts on a deletion, meaning the text got shorter and differs. It then looks for an
     * emoticon near the caret in lastText. If that emoticon is shown as an ImageSpan, the delete
     * removes the whole emoticon, or only its trailing space, instead of one character. In every
     * other case currentText comes back unchanged. selectionPos is read as the caret and may be
     * rewritten with the new caret.
     */
    protected static String fixEmoticonString(Context context, EditText inputMessage, String lastText, String currentText,
                                              int lastEmoticonStartIndexBeforeCursor, int lastEmoticonEndIndexBeforeCursor, MutableInteger selectionPos) {

        if (TextUtils.isEmpty(lastText) || TextUtils.isEmpty(currentText) || currentText.length() >= lastText.length() || currentText.equals(lastText)) {
            return currentText;
        }

        String returnString = currentText;
        int startIndex;
        // Search window ends one past the caret and starts at most 8 characters earlier. For
        // example, with the caret at 20 the window is 13..21; with the caret at 3 the start is
        // clamped to 0, giving 0..4.
        int endIndex = selectionPos.value + 1;
        int max = 8;
        int searchNewPositions = endIndex - max;

        if (searchNewPositions > 0) {
            startIndex = searchNewPositions;
        } else {
            startIndex = 0;
        }

        // A known emoticon boundary before the caret (-1 means none) takes priority. The start may
        // move anywhere, but the end only ever grows.
        if (lastEmoticonStartIndexBeforeCursor != -1) {
            startIndex = lastEmoticonStartIndexBeforeCursor;
        }

        if (lastEmoticonEndIndexBeforeCursor != -1 && lastEmoticonEndIndexBeforeCursor > endIndex) {
            endIndex = lastEmoticonEndIndexBeforeCursor;
        }

        TrieSearchResult<Emoticon> lastEmoticonArea = null;

        if (startIndex < 0) {
            startIndex = 0;
        }

        // Clamp the end to lastText, which the substring calls below require.
        if (endIndex > lastText.length()) {
            endIndex = lastText.length();
        }

        boolean isLastEmoticonWithAdditionalSpace = false;
        if (startIndex <= endIndex) {
            // The removed character was the space right after an emoticon. Search without that
            // space so the emoticon is still found. Emoji are left out of this case, so they fall
            // through to the normal search.
            if (lastText.charAt(endIndex - 1) == ' ' && (endIndex - 1 >= currentText.length() || currentText.charAt(endIndex - 1) != ' ')) {
                TrieSearchResult<Emoticon> emoticonPositionArea = EmoticonManager.getInstance(context).findLastEmoticonPosition(lastText.substring(startIndex, endIndex - 1));
                if (emoticonPositionArea != null && !emoticonPositionArea.getAttachment().isEmoji()) {
                    lastEmoticonArea = emoticonPositionArea;
                    isLastEmoticonWithAdditionalSpace = true;
                }
            }
            if (!isLastEmoticonWithAdditionalSpace) {
                TrieSearchResult<Emoticon> emoticonPositionArea = EmoticonManager.getInstance(context).findLastEmoticonPosition(lastText.substring(startIndex, endIndex));
                lastEmoticonArea = emoticonPositionArea;
            }
        }

        if (lastEmoticonArea != null) {
            // Search results are relative to the substring, so shift them back by startIndex. For
            // example, a window starting at 13 with a match at 2..4 gives 15..17 in lastText.
            int emoticonStartIndex = startIndex + lastEmoticonArea.getStartIndex();
            int len = lastEmoticonArea.getEndIndex() - lastEmoticonArea.getStartIndex();
            int emoticonEndIndex = emoticonStartIndex + len;
            if (emoticonEndIndex > lastText.length()) {
                emoticonEndIndex = lastText.length();
            }

            // No ImageSpan covers the match, so it is plain text and the user's single-character
            // delete stands.
            if (inputMessage != null && inputMessage.getText() != null && inputMessage.getText().getSpans(emoticonStartIndex, emoticonEndIndex, ImageSpan.class).length == 0) {
                return currentText;
            }

            // Only the trailing space was deleted. The emoticon text stays and its image span is
            // dropped, and returnString is still currentText.
            if (isLastEmoticonWithAdditionalSpace) {
                ImageSpan[] spansInText = null;
                if (inputMessage != null && inputMessage.getText() != null) {
                    spansInText = inputMessage.getText().getSpans(emoticonStartIndex, currentText.length(), ImageSpan.class);
                }
                if (spansInText != null && spansInText.length > 0) {
                    inputMessage.getText().removeSpan(spansInText[0]);
                }
            } else {
                // Rebuild lastText without the whole emoticon. Both halves go through getBytes and
                // new String, so the platform default charset is used both ways.
                byte[] beforeBytes = lastText.substring(0, emoticonStartIndex).getBytes();
                byte[] afterBytes = lastText.substring(emoticonEndIndex, lastText.length()).getBytes();
                byte[] concatStream = new byte[beforeBytes.length + afterBytes.length];
                ByteArrayOutputStream bos = new ByteArrayOutputStream(concatStream.length);
                bos.write(beforeBytes, 0, beforeBytes.length);
                bos.write(afterBytes, 0, afterBytes.length);

                byte[] concatenatedBuffer = bos.toByteArray();
                // The box held nothing but this emoticon, so clear it and put the caret at 0.
                if (concatenatedBuffer.length == 0) {
                    //case in which there are only emoticons in the box and we press delete
                    selectionPos.value = 0;
                    returnString = "";
                } else {
                    returnString = new String(bos.toByteArray());
                    // The caret goes to where the removed emoticon began.
                    selectionPos.value = emoticonStartIndex;
                }
            }
        }
        return returnString;
    }

    /**
     * Gets the last incoming sms for a specific position.
     *
     * @param messagePosition Message position
     * @return ChatMessage
     */
    public ChatMessage getLastIncomingSms(int messagePosition) {
        return mAdapter.getLastIncomingSms(messagePosition);
    }

    /**
     * <p>
     * Update Editable text with spans of new emoticons based on before and after info on the text.
     * Search for the last emoticon before the cursor in case it has changed with the last edit operation
     * and rebuild the Editable text.
     * </p>
     *
     * @param inputMessage          input that needs to update
     * @param lastTextBeforeChanges previous text of the input
     * @param currentTextAfterChanges       current text of the input
     * @param selection             selection of the input
     */
    protected void setNewText(EditText inputMessage, String lastTextBeforeChanges, String currentTextAfterChanges, int selection) {
        boolean addAnotherEmoticon = false;
        // selection > 0 guards charAt(selection - 1). A space typed while an emoticon span is
        // missing asks for one more emoticon image.
        if (currentTextAfterChanges.length() > 0 && selection > 0) {
            char lastChar = currentTextAfterChanges.charAt(selection - 1);
            if (lastChar == ' ' && EmoticonManager.getInstance(mActivity).isEmoticonSpanMissing(inputMessage, currentTextAfterChanges)) {
                addAnotherEmoticon = true;
            }
        }
        SpannableString emoticonizedText = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImagesOnText(mActivity, lastTextBeforeChanges, currentTextAfterChanges, inputMessage.getText(), R.dimen.emoticon_chat_balloon, addAnotherEmoticon, true);

        // A null result means nothing needs re-rendering, so the input is left untouched.
        if (emoticonizedText != null) {
            inputMessage.clearComposingText();
            inputMessage.setText(emoticonizedText);
            // Clamp the caret, because the rebuilt text can be shorter than the old selection.
            inputMessage.setSelection(selection > emoticonizedText.length() ? emoticonizedText.length() : selection);
        }
    }

    /**
     * Check if this conversation has capabilities
     *
     * @return true if the conversation has capabilities
     */
    public boolean hasCapabilities() {
        return mHasCapabilities;
    }

    protected void setHasCapabilities(boolean bool) {
        // The adapter is refreshed only when the value actually changes, and always on the UI
        // thread whatever thread calls this.
        if (mHasCapabilities != bool && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        mHasCapabilities = bool;
    }

    protected boolean getFragmentsHasFocus() {
        return mFragmentHasFocus;
    }

    public void setFragmentHasFocus(boolean value) {
        mFragmentHasFocus = value;
        // Read notifications held back while the fragment lacked focus are sent once focus
        // returns.
        if (value && mAdapter != null) {
            mAdapter.sendPendingReadNotifications();
        }
    }

    protected void notifyAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown only while this app is not the default SMS app and the send button exists, because the
     * send button is the balloon's anchor.
     */
    protected void showKitKatWarningTooltip(boolean shouldAddOnDismissListener) {
        if (mActivity != null && !KitKatHelper.isDefaultSmsApp(mActivity) && mTechSendButton != null) {

            final List<OobeTourBalloon> balloons = new ArrayList<>();
            OobeTourBalloon wrapper = new OobeTourBalloon(mActivity,
                    mActivity.getString(R.string.actionbar_rollout_kitkat_sms),
                    mTechSendButton,
                    OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                    (int) Utils.convertDpToPixel(mActivity, 3.0F),
                    "oobe_kitkat_default_tooltip",
                    OobeTourBalloon.BALLOON_TYPE.KITKAT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null) {
                        mKitKatDefaultDialogIsVisible = true;
                        // The current default app is stored before the switch request replaces it.
                        Preferences.setKitKatOriginalDefaultApp(mActivity, KitKatHelper.getDefaultSmsApp(mActivity));
                        Preferences.setKitKatDialogChooser(mActivity, true);
                        KitKatHelper.setDefaultSmsApp(mActivity);
                        mOobeTourDialog.removeBallons(balloons);
                    }
                }
            });
            IAction actionDismiss = null;
            if (shouldAddOnDismissListener) {
                ViewTreeObserver vto = mTechSendButton.getViewTreeObserver();
                // Re-shows the tooltip on each layout so it follows the send button. The dismiss
                // action below removes this listener.
                final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mActivity != null) {
                            // Passes false so a re-shown tooltip never registers a further layout
                            // listener.
                            showKitKatWarningTooltip(false);
                        }
                    }
                };
                if (vto != null) {
                    vto.addOnGlobalLayoutListener(listener);
                }

                actionDismiss = new IAction() {
                    @Override
                    public void performAction(View view) {
                        if (null != mActivity && null != mTechSendButton) {
                            ViewTreeObserver vto = mTechSendButton.getViewTreeObserver();
                            if (vto != null) {
                                Utils.removeOnGlobalLayoutListener(vto, listener);
                            }
                        }
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                };
            }
            balloons.add(wrapper);
            addBalloonsToOobeDialog(balloons, true, actionDismiss);
        }
    }

    protected boolean isKitKatDefaultDialogVisible() {
        return mKitKatDefaultDialogIsVisible;
    }

    protected void setKitKatDefaultDialogIsVisible(boolean visible) {
        mKitKatDefaultDialogIsVisible = visible;
    }

    /**
     * Method used to initialize the mActionBarDelete object. This object will
     * be used in every place where there is the need to show/hide the delete layout.
     */
    private void setupActionBarDeleteMode() {
        // Looked up in the activity rather than this fragment's view, and kept hidden until delete
        // mode is entered.
        mActionBarDelete = (ActionBar) mActivity.findViewById(R.id.ab_actionbar_delete);

        if (mActionBarDelete != null) {
            mActionBarDelete.setVisibility(View.GONE);

            mActionBarDelete.setOnClickListener(null);
            mActionBarDelete.setDisplayShowHomeEnabled(false);
            mActionBarDelete.setDisplayShowBackEnabled(true);
            mActionBarDelete.setDisplayShowTitleEnabled(false);
            mActionBarDelete.setDisplayShowTitleIconEnabled(false);
            mActionBarDelete.setDisplayShowSubtitleEnabled(false);
            mActionBarDelete.setDisplayShowSpinnerEnabled(true);
            mActionBarDelete.animateShowLineBelow(false, 0);

            // Resolves into the shared tv field. The cancel action's getDrawable reads
            // tv.resourceId when it is called, so a later resolveAttribute on tv changes that icon
            // as well.
            getActivity().getTheme().resolveAttribute(R.attr.actionBarDeleteCancelButton, tv, true);
            mActionBarDelete.setBackIcon(tv.resourceId);
            mActionBarDelete.setBackAction(createCancelDeleteMenuAction());
            mActionBarDelete.hideActions();

            updateActionBarList();
        }
    }

    /**
     * Creates the action triggered when the user clicks on the "Cancel" button of the delete
     * action bar, which hides the delete layout.
     *
     * @return The cancel action.
     */
    private IAction createCancelDeleteMenuAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                hideDeleteMultipleLayout(false);
            }

            @Override
            public int getDrawable() {
                return tv.resourceId;
            }
        };
    }

    /**
     * Lets fixEmoticonString hand the new caret position back to its caller.
     */
    protected static class MutableInteger {
        int value;

        MutableInteger(int value) {
            this.value = value;
        }
    }
}
