package com.calmetra.wmc.chats.ui;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import java.util.List;

/**
 * Shared base for chat screens. It owns the text composer logic, plugin sending and the background
 * location lookup. Subclasses supply the tech-specific UI and sending.
 */
public abstract class BaseChatFragment extends BaseFragment implements
        AdapterView.OnItemLongClickListener,
        ChatControllerCallback,
        ChatBackgroundControllerCallback,
        LocationControllerCallback,
        VCardControllerCallback,
        CapabilitiesControllerCallback,
        FileTransferControllerCallback,
        ContactsControllerCallback,
        PluginControllerCallback,
        IQuickShareCallback,
        MediaAPI.EventAudioRecordingCallback {

    /*package*/ class TextChangeObserver implements TextWatcher {

        private FontEditText mInputMessage;
        private int mCursorIndex;
        private String mPreviousText;
        private String mCurrentText;
        /**
         * -1 means onTextChanged has not run yet, which lets the first callback be told apart from
         * real edits.
         */
        private int mPreviousTextSize = -1;
        private int mCurrentTextSize = -1;
        /**
         * Starts as a value no computed hint takes, so the first afterTextChanged always applies a
         * hint.
         */
        private String lastHint = "empty";
        private boolean mIsMMS;
        private boolean mLastEncodeableGsm = true;
        private int emoStartCursorIndex;
        private int emoEndCursorIndex;

        public TextChangeObserver(FontEditText mInputMessage) {
            this.mInputMessage = mInputMessage;
            this.mPreviousText = this.mInputMessage.getText().toString().trim();
            this.mCursorIndex = mInputMessage.getSelectionStart();
            // Passing false means no MMS toast is shown while the composer is being set up.
            updateCharCounter(false);
        }

        public void updateCharCounter(boolean changedText) {
            if (mActivity != null && mSmsCharCounter != null) {
                // Once the text needs MMS, the counter is hidden, and the toast shows only on the
                // switch into MMS caused by an edit, not on every keystroke.
                if (ChatUtils.shouldConvertToMMS(mTechType != ChatUtils.TECH_TYPE.TECH_CHAT, mInputMessage.getText().toString())) {
                    hideSmsCharCounter();
                    updateSwitchTechText(true);
                    if (!mIsMMS && changedText) {
                        Toast.makeText(mActivity, R.string.chat_message_as_mms, Toast.LENGTH_SHORT).show();
                    }
                    mIsMMS = true;
                }
                else {
                    // Above N_XMS_MIN_CHARACTERS and still one segment, the counter is hidden, but
                    // only on a real edit. Without an edit the current state, including mIsMMS, is
                    // kept.
                    if (ChatUtils.getSmsCounter(mInputMessage.getText().toString()) > N_XMS_MIN_CHARACTERS && ChatUtils.getSmsCounterSegment(mInputMessage.getText().toString()) <= 1) {
                        if (changedText) {
                            hideSmsCharCounter();
                            updateSwitchTechText(false);
                            mIsMMS = false;
                        }
                    } else {
                        mSmsCharCounter.setText(ChatUtils.getSmsCounterText(mInputMessage.getText().toString()));
                        showSmsCharCounter();
                        updateSwitchTechText(false);
                        mIsMMS = false;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Once the fragment has no activity, the watcher detaches itself so later edits stop
            // reaching this fragment.
            if(mActivity == null) {
                if(mInputMessage != null) {
                    mInputMessage.removeTextChangedListener(this);
                }
            }
            else {
                String prevText = mPreviousText;
                String currentText = mCurrentText;
                int cursorIndex = mCursorIndex;

                // mCurrentText may have been rewritten or reset in onTextChanged. Only a
                // difference from the text before the edit triggers a rewrite.
                boolean changedText = !prevText.equals(currentText);
                String hint = "";

                if (currentText != null) {
                    if (changedText) {
                        // The stored cursor can lie past the end of a shortened rewrite, so it is
                        // clamped to the new length.
                        if (cursorIndex > currentText.length()) {
                            cursorIndex = currentText.length();
                        }
                        setNewText(mInputMessage, prevText, currentText, cursorIndex);
                    }
                }

                // Typing state is only reported for chat tech and only while the field is
                // non-empty.
                handleIsTyping(s.length() > 0 && (mTechType == ChatUtils.TECH_TYPE.TECH_CHAT));

                // A hint is only picked for an empty field. Otherwise the hint becomes "".
                if (mInputMessage.getText().toString().length() == 0) {
                    if (mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) {
                        if (BaseChatFragment.this instanceof GroupChatFragment) {
                            boolean hasGroupInfo = ((GroupChatFragment) BaseChatFragment.this).getGroupChatInfo() != null;
                            boolean groupClosed = hasGroupInfo && ((GroupChatFragment) BaseChatFragment.this).getGroupChatInfo().getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
                            // A closed group with a non-null empty participant list reads as
                            // closed. Any other closed group reads as the user having left.
                            if (hasGroupInfo && groupClosed) {
                                GroupChatInfo gcInfo = ((GroupChatFragment) BaseChatFragment.this).getGroupChatInfo();
                                if (gcInfo.getParticipants() != null && gcInfo.getParticipants().isEmpty()) {
                                    hint = getString(R.string.group_chat_group_closed);
                                } else {
                                    hint = getString(R.string.group_chat_user_left);
                                }
                            } else {
                                hint = getString(R.string.chat_send_message_hint_group);
                            }
                        } else {
                            hint = getString(R.string.chat_send_message_hint_group);
                        }
                    } else {
                        hint = getString(R.string.chat_send_message_hint);
                    }
                }

                // setHint is only called when the hint actually changes, not on every keystroke.
                if (!hint.equals(lastHint)) {
                    lastHint = hint;
                    mInputMessage.setHint(lastHint);
                }

                // Outside SMS/MMS the GSM flag is reset, so the popup can show again after
                // switching back.
                boolean isSMS = mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS;
                if (isSMS) {
                    updateCharCounter(changedText);

                    boolean automatic = Preferences.isSmsAutomaticInputMode(WmcApplication.getContext());
                    // The GSM alphabet check only runs in manual input mode.
                    if (!automatic) {
                        if (ChatUtils.getGSMEncondingInfo(mInputMessage.getText().toString()) == null) {
                            // show the popup only when the text stops being GSM encodable
                            if (mLastEncodeableGsm) {
                                showInvalidSMSForGsmAlphabetPopup();
                            }
                            mLastEncodeableGsm = false;
                        } else {
                            mLastEncodeableGsm = true;
                        }
                    }
                } else {
                    mLastEncodeableGsm = true;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot taken before the edit. onTextChanged uses it to rebuild or keep the text.
            this.mPreviousText = (s == null) ? null : s.toString();
            if (this.mPreviousText == null) {
                mPreviousTextSize = 0;
            }
            else {
                mPreviousTextSize  = this.mPreviousText.length();
            }

            // Must run before the edit lands, because a deleted emoticon's span is gone
            // afterwards.
            getLastEmoticonIndexesBeforeSelectionStart();
        }

        /**
         * Finds the last ImageSpan returned for the 8 characters before the cursor. Example:
         * cursor 20 searches 12..20, cursor 5 searches 0..5. When there is no span, both indexes
         * are -1.
         */
        private void getLastEmoticonIndexesBeforeSelectionStart(){

            int start = -1;
            int end = -1;
            int currentCursorIndex = mInputMessage.getSelectionStart();

            int offset = 8;
            int limitToSearch = currentCursorIndex - offset;

            int before_limit = limitToSearch > 0 ? limitToSearch : 0;

            int lastSpanStart;
            int lastSpanEnd;
            ImageSpan[] spans = mInputMessage.getText().getSpans(before_limit, currentCursorIndex, ImageSpan.class);
            if(spans.length > 0){
                lastSpanStart = mInputMessage.getText().getSpanStart(spans[spans.length - 1]);
                lastSpanEnd = mInputMessage.getText().getSpanEnd(spans[spans.length - 1]);

                start = lastSpanStart;
                end = lastSpanEnd;
            }

            emoStartCursorIndex = start;
            emoEndCursorIndex = end;

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(mActivity != null) {

                mCurrentText = s.toString();

                boolean isFirstTime = false;

                // The first callback only records the size. It does not count as a length change
                // below.
                if (mCurrentTextSize == -1) {
                    isFirstTime = true;
                }

                mCurrentTextSize = mCurrentText.length();

                // Only the empty/non-empty transitions change the send button, delete button and
                // tech label, so typing inside a non-empty field skips this work.
                if ((mPreviousTextSize == 0 && mCurrentTextSize > 0)
                        || (mPreviousTextSize > 0 && mCurrentTextSize == 0)) {
                    // update visibility from send button
                    setSendButtonAppearance();
                    // update visibility from emoticon delete button
                    updateDeleteButtonEmoticonsVisibility(mCurrentTextSize);
                    // update tech
                    mTechCurrent.setText((mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) ? mActivity.getString(R.string.dialog_chat) : mActivity.getString(R.string.dialog_sms));
                    // update tech text color
                    mActivity.getTheme().resolveAttribute((mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) ? R.attr.textViewChatSendMessageChat : R.attr.textViewChatSendMessageSms, tv, true);
                    mTechCurrent.setTextAppearance(mActivity, tv.resourceId);
                }

                // Any length change after the first callback closes the single chat status
                // rollout.
                if(!isFirstTime && mPreviousTextSize != mCurrentTextSize) {
                    if(BaseChatFragment.this instanceof SingleChatFragment) {
                        ((SingleChatFragment) BaseChatFragment.this).hideStatusRollout();
                    }
                }

                // Deletions only. before > count means more characters were removed than inserted.
                if(before > count) {
                    // A single-character backspace with no selection may land inside an emoticon.
                    // fixEmoticonString can then drop the whole emoticon, using the span indexes
                    // captured before the edit.
                    if(mInputMessage.getSelectionStart() == mInputMessage.getSelectionEnd() && (before - count) == 1){
                        String text = mInputMessage.getText().toString();
                        if (text.length() > 0) {

                            // Carries the cursor out of fixEmoticonString, which may move it.
                            MutableInteger integer = new MutableInteger(mInputMessage.getSelectionStart());
                            text = fixEmoticonString(
                                    mActivity,
                                    mInputMessage,
                                    mPreviousText,
                                    text,
                                    emoStartCursorIndex,
                                    emoEndCursorIndex,
                                    integer
                            );

                            mCurrentText = text;
                            mCursorIndex = integer.value;
                            // Returns early so the cursor set by fixEmoticonString is not
                            // overwritten by start + count below.
                            return;
                        }
                    } else {
                        // Other deletions make the current text equal the previous one.
                        // afterTextChanged then sees no change and leaves the widget's text as the
                        // edit left it.
                        mCurrentText = mPreviousText;
                        return;
                    }
                }

                if(!mPreviousText.equals(mCurrentText)) {
                    // Cursor goes right after the inserted text. Example: 3 characters inserted at
                    // index 4 give 7.
                    mCursorIndex = start + count;
                }
            }
        }
    }

    public enum InputComposer {
        TEXT, FILE_TRANSFER
    }

    public static enum ShareAction {
        NONE, PHOTO, VIDEO, GALLERY, VCARD, AUDIO, LOCATION, CURRENT_LOCATION, IMAGE_FILE, VIDEO_FILE, AUDIO_FILE, FILE, STICKER
    }

    private enum AUDIO_RECORDER_STATUS {
        STATUS_IDLE, STATUS_STARTING, STATUS_RECORDING, STATUS_STOPPING
    }

    /**
     * Looks up an address for a place or location off the UI thread, then fills the share preview
     * on the UI thread.
     */
    private class ProcessingLocationThread extends Thread {

        private Location mLocation;
        private Place mPlace;
        private boolean mCancel;
        private String mDialogId;

        public ProcessingLocationThread(String dialogId, Place place) {
            mDialogId = dialogId;
            mPlace = place;
            mLocation = null;
            mCancel = false;
        }

        public ProcessingLocationThread(String dialogId, Location location) {
            mDialogId = dialogId;
            mLocation = location;
            mPlace = null;
            mCancel = false;
        }

        public void cancel() {
            mCancel = true;
        }

        @Override
        public void run() {

            // get location address
            Location loc = new Location();
            // A place only gives its coordinates to a new Location. A Location is used as is and
            // gets the address set on it.
            if (mPlace != null) {
                loc.setLatitude(mPlace.getLatitude());
                loc.setLongitude(mPlace.getLongitude());
            } else if (mLocation != null) {
                loc = mLocation;
            }

            // This lookup may block, which is why it runs on this thread.
            LocationController.LocationInfo addrInfo = mLocationController.getLocationInfo(mActivity, loc);

            // only populate location layout if the background thread was not cancelled
            if (!mCancel) {

                if (mPlace != null) {
                    // When no address info is found, the place is still shared without an address.
                    if (addrInfo != null) {
                        mPlace.setAddress(addrInfo.getAddress());
                    }
                    mFileTransferController.setShareAction(ShareAction.LOCATION);
                    mFileTransferController.setPlace(mPlace);
                } else if (mLocation != null) {
                    if (addrInfo != null) {
                        mLocation.setAddress(addrInfo.getAddress());
                    }
                    mFileTransferController.setShareAction(ShareAction.CURRENT_LOCATION);
                    mFileTransferController.setLocation(mLocation);
                }

                // Controller state is set even without an activity. The dialog and layout are only
                // updated when an activity exists.
                if (mActivity != null) {
                    final LocationController.LocationInfo finalAddrInfo = addrInfo;
                    final Location finalLoc = loc;
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // close processing location dialog
                            DialogManager.dismissDialog(mDialogId);

                            // and populate location layout
                            setLocationLayout(finalAddrInfo, finalLoc);
                            hideStatusRolloutAfterSharePreview();
                        }
                    });
                }
            }
        }
    }

    // fragment instance fields
    protected FragmentActivity mActivity;

    // ui specific text control
    protected FontTextView mTechCurrent;
    protected TextView mSmsCharCounter;

    // controllers
    protected FileTransferController mFileTransferController;
    protected LocationController mLocationController;

    // length above which the sms char counter is hidden while the text fits in one segment
    protected int N_XMS_MIN_CHARACTERS = 50;

    // flag to store the current tech type
    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
    // flag to store if contact is blocked
    protected boolean mIsContactBlocked;
    // to resolve the attribute to change the color in Tech Text
    protected TypedValue tv = new TypedValue();

    protected void sendPluginMessage(final URI contactUri,
                                     final String extensionMimetype,
                                     final String objectMimetype,
                                     final String text,
                                     final String extensionId,
                                     final String streamId,
                                     final String userId) {
        // A blocked single contact is unblocked first. The same call is repeated from the unblock
        // callback, and the send button is refreshed after it.
        if (mIsContactBlocked && (this instanceof SingleChatFragment)) {
            // unblock the contact first, then send
            ((SingleChatFragment) this).unblockContactOnSendMessage(new Runnable() {
                @Override
                public void run() {
                    sendPluginMessage(contactUri, extensionMimetype, objectMimetype, text, extensionId, streamId, userId);

                    setSendButtonAppearance();
                }
            });
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendPluginMessage | extensionMimetype : " + extensionMimetype + " | objectMimetype : " + objectMimetype + " | text : " + text + " | extensionId : " + extensionId + " | streamId : " + streamId + " | userId : " + userId);
            // A missing object mimetype is only logged. Sending still goes on through the branches
            // below.
            if(android.text.TextUtils.isEmpty(objectMimetype)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "objectMimetype is null");
            }
            FileStorePath fsPath = new FileStorePath(streamId, FileStorePath.View.ORIGINAL);
            MediaType mediaType = new MediaType(extensionMimetype);

            // When the extension is known, its normalized package name becomes the media subtype.
            ExtensionInfo extensionInfo = ExtensionsManager.getInstance(mActivity.getApplicationContext()).getExtensionInfo(extensionMimetype);
            if(extensionInfo != null) {
                String subtype = extensionInfo.packageName;
                subtype = Utils.normalizeString(subtype);
                mediaType.setSubtype(subtype);
            }

            // text/plain content is read from the stored file and re-wrapped in a base64 store
            // under the original stream id. It is sent over IM or XMS depending on the tech.
            if(!android.text.TextUtils.isEmpty(objectMimetype) && objectMimetype.equals("text/plain")) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendPluginMessage | text/plain (base64)");
                String textBase64 = Utils.getTextFromFile(FileStore.fullpath(fsPath));
                fsPath = FileStoreBase64.create(textBase64.getBytes());
                fsPath.setTempFilename(streamId);
                mFileTransferController.sendFileTransfer(contactUri, fsPath, mediaType, null, getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, false);
            } else if(getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendPluginMessage | original mime type");
                mFileTransferController.sendFileTransfer(contactUri, fsPath, mediaType, null, ChatMessage.Tech.TECH_IM);
            } else if(!android.text.TextUtils.isEmpty(text)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendPluginMessage | text/plain (base64) fallback");
                fsPath = FileStoreBase64.create(text.getBytes());
                fsPath.setTempFilename(streamId);
                mFileTransferController.sendFileTransfer(contactUri, fsPath, mediaType, null, ChatMessage.Tech.TECH_XMS, false);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "sendPluginMessage | no content to be sent");
            }

            // unblock if group chat
            if (this instanceof GroupChatFragment) {
                BlackListUtils.unblockContactsFromGroup(mActivity, ((GroupChatFragment) this).getGroupChatInfo());
            }
        }
    }

    protected abstract void activityResult(int requestCode, int resultCode, Intent data);

    protected abstract void clearCachedInformation();

    protected abstract void sendFileTransfer();

    protected abstract void sendFileTransfer(String path, ShareAction shareAction);

    protected abstract void setMessageText(String message);

    protected abstract void handleIsTyping(boolean isTyping);

    protected abstract void sendMessage(FontEditText inputMessage);

    protected abstract void createSpecificLongClickDialog(List<ChatOptionChooserAdapter.ChatOptionChooserItem> items, MessageEntry message);

    protected abstract IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(FontEditText inputMessage);

    protected abstract View.OnClickListener createEmoticonsButtonClickListener(FontEditText inputMessage);

    protected abstract IInputMessageDeleteListener createInputMessageDeleteListener(FontEditText inputMessage);

    protected abstract void setSpecificUIComponents();

    protected abstract void refreshSpecificUIComponents();

    protected abstract void createAdapter(Activity activity, List<MessageEntry> dataList, BaseChatFragment fragment);

    public abstract String getShareFilter();

    protected abstract View.OnClickListener composerEmoticonsButtonClickListener(FontEditText inputMessage);

    protected abstract void updateSendButtonState(boolean enable);

    protected abstract void updateEmoticonButtonBackgroundResource(boolean enable);

    protected abstract void showSpecificOobeTour();

    /**
     * Holds an int a callee can change, used to return the cursor from fixEmoticonString.
     */
    protected static class MutableInteger {
        int value;
        MutableInteger(int i) {
            value = i;
        }
    }
}
