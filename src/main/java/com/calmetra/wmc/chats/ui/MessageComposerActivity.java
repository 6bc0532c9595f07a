/*
 * Composer screen for starting either a message to chosen contacts or a new group chat;
 * composerType decides which. onCreate settles the type from the intent action before calling
 * super.onCreate, and setupActionBar later switches its title on that type. A local broadcast
 * receiver closes the screen when a message is sent; it is registered in onCreate and unregistered
 * in onDestroy. The share actions copy the draft contact, topic and participants into the
 * activity's intent and open the fragment's share dialog. The many casts of chatFragment to
 * MessageComposerFragment rely on createChatFragment creating that type.
 */
package com.calmetra.wmc.chats.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Activity with the composer screen for one to one and group chat.
 */
public class MessageComposerActivity extends BaseChatActivity {

    /**
     * What the composer creates: a message to one or more contacts, or a group chat.
     */
    public enum ComposerType {
        NEW_MESSAGE,
        NEW_GROUP_CHAT
    }

    /**
     * Defaults to NEW_MESSAGE in onCreate and can be changed later through setComposerType; it
     * picks the title and the dialog kind passed to the share dialog.
     */
    private ComposerType composerType;
    private ActionBar actionBar;

    // Closes the composer once a message has been sent
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching local broadcast closes the composer, whichever chat it came from.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("broadcast_message_sent")) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Register for events
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("broadcast_message_sent"));

        // Set before super.onCreate, so any setup done there already sees the final type.
        composerType = ComposerType.NEW_MESSAGE;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // The action is matched without regard to letter case.
            if (action != null && action.equalsIgnoreCase("com.ixvoza.messaging.intent.action.GROUP_CHAT_COMPOSER")) {
                composerType = ComposerType.NEW_GROUP_CHAT;
            }
        }

        super.onCreate(savedInstanceState);

        // State is restored only on recreation, and only when the base setup has created the
        // fragment.
        if (savedInstanceState != null && chatFragment != null) {
            ((MessageComposerFragment) chatFragment).restoreInstance(savedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always ends multi-delete mode.
        multiDeleteActive = false;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (chatFragment != null) {
            ((MessageComposerFragment) chatFragment).saveInstance(outState);
        }
    }

    @Override
    protected void createChatFragment() {
        // Every cast of chatFragment in this class depends on this being the fragment type.
        chatFragment = new MessageComposerFragment();
    }

    @Override
    protected void setupActionBar() {
        final TypedValue typedValue = new TypedValue();
        actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowBackEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setDisplayShowSubtitleEnabled(false);
            actionBar.hideStatusRollout(false, null, null);
            switch (composerType) {
                case NEW_MESSAGE:
                    actionBar.setTitle(getString(R.string.chat_new_message));
                    break;

                case NEW_GROUP_CHAT:
                    actionBar.setTitle(getString(R.string.group_chat_new_group));
                    break;

                default:
                    break;
            }
            actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
            actionBar.setBackAction(new IAction() {
                @Override
                public int getDrawable() {
                    return typedValue.resourceId;
                }

                @Override
                public void performAction(View view) {
                    // Back closes the composer and opens the home screen on its "Recent" section.
                    finish();
                    startActivity(IntentUtils.createHomeIntent(getApplicationContext(), "Recent"));
                }
            });
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // If the menu key is pressed
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is always consumed; if multi-delete is active, it also closes the
            // action dialog and leaves that mode.
            if (multiDeleteActive) {
                if (DialogManager.isDialogVisible("Chat list action bar actions")) {
                    DialogManager.dismissDialog("Chat list action bar actions");
                }
                multiDeleteActive = false;
            }
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 39: {
                // Request code 39 retries the share only when every requested permission was
                // granted.
                if (PermissionHelper.areAllPermissionsGranted(permissions, grantResults)) {
                    // permission was granted, do the storage task based action
                    onShareAction();
                }
            }
            break;
            default:
                break;
        }

        // Runs for any request code, so any permission result that leaves storage granted also
        // initialises storage.
        if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            // Verify if storage is initialized
            StorageManager.getInstance().initializeStorageIfNeeded();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onShareAction() {
        // The plain share action uses media filter 6.
        shareWithExtras(6);
    }

    /**
     * Opens the share dialog filtered to audio content.
     */
    protected void onShareActionAudio() {
        shareWithExtras(7);
    }

    private void shareWithExtras(int mediaActivityFilter) {
        // The draft contact extra is only written when one exists.
        if (chatFragment.getContactUriForDrafts() != null) {
            getIntent().putExtra("com.ixvoza.messaging.intent.extra.FROM_MESSAGE_COMPOSER", chatFragment.getContactUriForDrafts());
        }
        getIntent().putExtra("com.ixvoza.messaging.intent.extra.SUBJECT", getTopic());
        // The participant set is copied into an ArrayList for the intent extra.
        getIntent().putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", new ArrayList<URI>(getComposerNumbers()));
        // NEW_MESSAGE maps to "SINGLE" and any other type to "GROUP".
        chatFragment.getFileTransferController().createMessageComposerShareDialog(getComposerType() == ComposerType.NEW_MESSAGE ? "SINGLE" : "GROUP",
                getDismissAction(), getComposerNumbers(), getTopic(), mediaActivityFilter);
        chatFragment.hideEmoticonGrid(false);
    }

    /**
     * Get the participants to send the message to.
     *
     * @return Set<URI>
     */
    public Set<URI> getComposerNumbers() {
        return ((MessageComposerFragment) chatFragment).getComposerNumbers();
    }

    /**
     * Get the topic of the chat.
     *
     * @return String
     */
    public String getTopic() {
        return ((MessageComposerFragment) chatFragment).getTopic();
    }

    public ComposerType getComposerType() {
        return composerType;
    }

    /**
     * Enables the action bar actions once the recipients allow sending, and disables them again.
     */
    public void updateActionBarActions(boolean enabled) {
        if (actionBar != null) {
            // Applies the same enabled state to every action view, by index.
            for (int i = 0; i < actionBar.getActionsNumber(); i++) {
                actionBar.getActionView(i).setEnabled(enabled);
            }
        }
    }

    public void setComposerType(ComposerType composerType) {
        this.composerType = composerType;
    }

    public void showActionBarLine(boolean show, boolean animate) {
        if (animate) {
            // Chooses the animated or the immediate version of the line below the action bar.
            actionBar.animateShowLineBelow(show);
        } else {
            actionBar.showLineBelow(show);
        }
    }

    public ActionBar getActionbar() {
        return actionBar;
    }
}
