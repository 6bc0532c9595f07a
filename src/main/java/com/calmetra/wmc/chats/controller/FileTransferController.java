package com.calmetra.wmc.chats.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.SelectionListener;

import java.util.Set;

/**
 * File sharing for a {@link ChatHost}: the chat list, the settings screens and the chat screens.
 * The work (picking, sizing, sending files and MMS, the share dialogs) is done by
 * {@link com.calmetra.wmc.chats.controllers.FileTransferController}; this class hands the host's
 * state to it. Share actions are exchanged as their numbers (the order of
 * {@link BaseChatFragment.ShareAction}).
 */
public class FileTransferController {

    private final ChatHost host;
    private final com.calmetra.wmc.chats.controllers.FileTransferController controller;

    public FileTransferController(ChatHost host, URI contactUri) {
        this.host = host;
        Fragment fragment = host.getFragment();
        // A chat screen shares one controller with its input bar, which keeps the file and action to send.
        if (fragment instanceof BaseChatFragment && ((BaseChatFragment) fragment).getFileTransferController() != null) {
            controller = ((BaseChatFragment) fragment).getFileTransferController();
            return;
        }
        FileTransferControllerCallback callback = fragment instanceof FileTransferControllerCallback
                ? (FileTransferControllerCallback) fragment : new HostCallback();
        controller = new com.calmetra.wmc.chats.controllers.FileTransferController(callback, contactUri);
    }

    public void resume() {
        controller.resume();
    }

    public void pause() {
        controller.pause();
    }

    public void resume(URI contact) {
        controller.resume(contact);
    }

    public void pause(URI contact) {
        controller.pause(contact);
    }

    public void handleExternalActions(Intent intent, String action, boolean techIsXms) {
        controller.handleExternalActions(intent, action, techIsXms);
    }

    public void handleGalleryFile(Uri uri, boolean techIsXms, int requestCode) {
        controller.handleGalleryFile(uri, techIsXms, requestCode);
    }

    /**
     * The pending share, as the number of its {@link BaseChatFragment.ShareAction}; 0 is none.
     */
    public int getShareAction() {
        BaseChatFragment.ShareAction action = controller.getShareAction();
        return action != null ? action.ordinal() : 0;
    }

    public void sendFileTransfer(Set<URI> phoneNumbers, boolean checkMmsConfirmationDialog) {
        controller.sendFileTransfer(phoneNumbers, checkMmsConfirmationDialog, true);
    }

    public void sendMMS(Context context, String message, boolean checkMmsConfirmationDialog) {
        controller.sendMMS(context, message, checkMmsConfirmationDialog);
    }

    public boolean showFileNotSupportedDialogIfNeeded(String filePath, boolean smsMode) {
        return controller.showFileNotSupportedDialogIfNeeded(filePath, smsMode);
    }

    public void showMmsConfirmationDialog(final SelectionListener acceptAction) {
        controller.showMmsConfirmationDialog(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                acceptAction.onSelection(dialog);
            }
        });
    }

    /**
     * Asks before a share goes out as SMS or MMS; the dialog is the one of MMS sending.
     */
    public void showSmsMmsConfirmationDialogAtBottom(SelectionListener acceptAction, boolean multipleShare) {
        showMmsConfirmationDialog(acceptAction);
    }

    /**
     * What a host that is no chat screen answers to the file controller.
     */
    private class HostCallback implements FileTransferControllerCallback {

        @Override
        public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
            host.onEventFileTransferStateChanged(fileTransferInfo);
        }

        @Override
        public void onEventFileTransferProgress(int progress, long currentValue, long maxValue) {
            host.onEventFileTransferProgress(progress, maxValue > 0 ? (int) (currentValue * 100 / maxValue) : 0);
        }

        @Override
        public Fragment getFragment() {
            return host.getFragment();
        }

        @Override
        public FragmentActivity getActivity() {
            return host.getActivity();
        }

        @Override
        public void setMessageForward(Entry forwardEntry) {
        }

        @Override
        public float getSeparatorPosition() {
            return 0;
        }

        @Override
        public void sendComposerFileTransfer() {
        }

        @Override
        public ChatUtils.TECH_TYPE getTechType() {
            String tech = host.getTechType();
            if ("SMS".equals(tech)) {
                return ChatUtils.TECH_TYPE.TECH_SMS;
            }
            if ("MMS".equals(tech)) {
                return ChatUtils.TECH_TYPE.TECH_MMS;
            }
            return ChatUtils.TECH_TYPE.TECH_CHAT;
        }

        @Override
        public void hideFileTransferInputComposer() {
        }

        @Override
        public void handleSelectedChatBackground(String path) {
            host.handleSelectedChatBackground(path);
        }

        @Override
        public BaseChatFragment.InputComposer getCurrentInputComposerType() {
            return BaseChatFragment.InputComposer.TEXT;
        }

        @Override
        public void startShare(BaseChatFragment.ShareAction shareAction) {
            host.startShare(shareAction.ordinal());
        }

        @Override
        public void addFilePreview(String absoluteImagePath, boolean isPending) {
        }

        @Override
        public boolean isContactAvailable() {
            return host.isContactAvailable();
        }

        @Override
        public boolean isInputTextCleared() {
            return true;
        }

        @Override
        public void dismissDialog() {
        }
    }
}
