package com.calmetra.wmc.chatheads;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.a.ContactSelectionListener;
import com.calmetra.wmc.utils.ContactSettings;
import com.calmetra.wmc.utils.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Chat heads service responsible for managing the chat heads views and corresponding processing.
 */
public class ChatHeadService extends Service implements ContactSelectionListener {

    private ChatHeadViewGroup chatHeadView;
    private int orientation;

    private boolean overlayAdded = false;
    private View overlayView;
    private BroadcastReceiver configReceiver;
    /**
     * Static, so the last shown or hidden state can be read through isShowing without a service
     * instance. Each change is also persisted under "chat_heads_visible".
     */
    private static boolean visible;

    /**
     * Reply messengers registered by bind. One is dropped on unbind, or when sending to it throws
     * RemoteException.
     */
    private static List<Messenger> messengers = new ArrayList<Messenger>();
    /**
     * Ids of the sources that asked to hide the chat heads. The heads are shown again only once
     * every hiding source has sent ACTION_SHOW. The value -1 (no source extra) is never stored.
     */
    private static Set<Integer> hidingSources = new CopyOnWriteArraySet();

    // Contacts controller
    private ContactsController contactsLoader;

    /**
     * Chat heads object
     */
    private List<ChatHead> chatHeads;

    @Override
    public void onCreate() {
        super.onCreate();

        // Restores the persisted visibility, defaulting to shown, so a restarted service keeps the
        // previous state.
        visible = ContactSettings.getBoolean(this, "chat_heads_visible", true);

        // Create the view group that holds the chat head views
        chatHeadView = new ChatHeadViewGroup(this);

        // Create the chat heads vector
        chatHeads = new Vector<ChatHead>();

        // Set the current orientation
        orientation = getResources().getConfiguration().orientation;

        // Register the configuration change receiver to be notified of orientation changes
        configReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkOrientation();
            }
        };
        // Fires for every configuration change; checkOrientation ignores the ones that keep the
        // orientation.
        IntentFilter filter = new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");
        registerReceiver(configReceiver, filter);

        // The full-screen detection overlay exists while the chat heads are visible or no source
        // hides them.
        if (visible || hidingSources.isEmpty()) {
            showOverlay();
        }

        contactsLoader = new ContactsController(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A list request is served even when notification chat heads are turned off in the
        // settings.
        boolean isChatHeadsRequest = intent != null && "ACTION_REQUEST_CHAT_HEADS".equals(intent
                .getAction());

        // After handling, the service stops itself if no chat head is left, for example after
        // ACTION_REMOVE_ALL or a list request that found an empty list.
        if (ContactSettings.hasNotificationChatHeads(this) || isChatHeadsRequest) {
            // Handle the intent
            handleIntent(intent);
            // If there are not chat heads to be shown just stop the service.
            if (chatHeads.isEmpty()) {
                stopSelf();
            }
        } else {
            stopSelf();
        }
        // With START_STICKY the system may restart the service with a null intent. handleIntent
        // ignores it, and the still empty list then stops the service.
        return START_STICKY;
    }

    /**
     * Handle the incoming intents
     *
     * @param intent The incoming intent
     */
    public synchronized void handleIntent(Intent intent) {
        if (intent != null) {
            Logger.debug("ChatHeadService", "handleIntent | action=" + intent.getAction());

            // Add a new chat head
            if ("ACTION_ADD".equals(intent.getAction())) {
                ChatHead chatHead = (ChatHead) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD");
                addChatHead(chatHead, true);
            }

            // Add a list of chat heads
            else if ("ACTION_ADD_ALL".equals(intent.getAction())) {
                List<ChatHead> chatHeads = (List<ChatHead>) intent.getSerializableExtra(
                        "com.ixvoza.messaging.intent.extra.CHAT_HEADS_LIST");
                addChatHeads(chatHeads);
            }

            // Remove a specific chat head
            else if ("ACTION_REMOVE".equals(intent.getAction())) {
                ChatHead chatHead = (ChatHead) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD");
                // Matches through equals, that is by username or URIUtils.compare rather than by
                // identity, so a copy read from the intent still finds the stored head.
                chatHeads.remove(chatHead);
                chatHeadView.removeChat(chatHead);
                // Refresh pending contacts for the next loader run
				refreshContacts();
				// Listeners receive the instance from the intent, not the stored one.
				notifyChatHeadRemoved(chatHead);
			}

            // Update an existing chat head
            else if ("ACTION_UPDATE".equals(intent.getAction())) {
                ChatHead chatHead = (ChatHead) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD");
                updateChatHead(chatHead);
            }

            // Remove all chat heads
            else if ("ACTION_REMOVE_ALL".equals(intent.getAction())) {
                // Clears the list and the views but leaves the contacts loader paused. The next
                // add or remove resumes it with the new list.
                chatHeads.clear();
                chatHeadView.removeAllViews();
                contactsLoader.pause();
            }

            // Request for chat heads
            else if ("ACTION_REQUEST_CHAT_HEADS".equals(intent.getAction())) {
                // Sends the whole current list, newest first.
                notifyChatHeadsList(chatHeads);
            }

            // Show chat heads view
            else if ("ACTION_SHOW".equals(intent.getAction())) {
                // Only the sending source stops hiding. A missing extra removes -1, which is never
                // in the set, so the heads stay hidden while any other source still hides them.
                hidingSources.remove(intent.getIntExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD_ACTION_SOURCE", -1));
				if (hidingSources.isEmpty()) {
					showChatHeads();
					showOverlay();
				}
			}

            // Hide chat heads view
            else if ("ACTION_HIDE".equals(intent.getAction())) {
                // A hide without a source extra still hides the heads but is not recorded, so any
                // later ACTION_SHOW can undo it.
                if (intent.getIntExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD_ACTION_SOURCE", -1) != -1) {
                    hidingSources.add(intent.getIntExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD_ACTION_SOURCE", -1));
                }
				hideChatHeads();
				// Removing the overlay also stops full-screen detection, so no layout pass can
				// show the heads again while a source hides them.
				removeOverlay();
			}
		}
	}

    /**
     * Hide the chat heads.
     */
    private void hideChatHeads() {
        // Persisting the flag makes a new service instance start hidden. The list is kept, and
        // showChatHeads rebuilds the views from it.
        visible = false;
        ContactSettings.putBoolean(this, "chat_heads_visible", visible);
        chatHeadView.removeAllViews();
    }

    /**
     * Show the chat heads.
     */
    private void showChatHeads() {
        visible = true;
        ContactSettings.putBoolean(this, "chat_heads_visible", visible);
        if (!chatHeads.isEmpty()) {
            // Remove all views
            chatHeadView.removeAllViews();

            // Add the values in the list
            int chatHeadsSize = chatHeads.size();
            // Index 0 holds the newest head, so views are added from the oldest to the newest,
            // without animation.
            for (int i = chatHeadsSize - 1; i >= 0; i--) {
                addChatHeadView(chatHeads.get(i), false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (chatHeadView != null) {
            chatHeadView.destroy();
        }

        removeOverlay();
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
        }

        contactsLoader.pause();
    }

    /**
     * Add a list of chat heads.
     *
     * @param chatHeadsList The list with the chat heads to add.
     */
    private void addChatHeads(List<ChatHead> chatHeadsList) {
        // Each head is added without animation, and each call refreshes the contacts loader and
        // notifies listeners. A null list throws NullPointerException.
        for (ChatHead chatHead : chatHeadsList) {
            addChatHead(chatHead, false);
        }
    }

    /**
     * Add a new chat head.
     *
     * @param chatHead The chat head to be added.
     */
    private void addChatHead(ChatHead chatHead, boolean animate) {
        // The position is found through equals, so a head for the same contact counts as existing
        // even when it is a different instance.
        int currentIndex = chatHeads.indexOf(chatHead);
        // If it already exists in the list update it
        if (currentIndex != -1) {
            // The stored instance keeps its contact URI and resource id. Only message, name and
            // count are taken from the new head, and the stored one moves to the front.
            ChatHead existingChatHead = chatHeads.get(currentIndex);
            existingChatHead.setMessage(chatHead.getMessage());
            existingChatHead.setName(chatHead.getName());
            int messageCount = chatHead.getMessageCount();
            existingChatHead.setMessageCount(messageCount);

            if (visible) {
                chatHeadView.updateChatHeadView(existingChatHead);
			}
			chatHeads.remove(currentIndex);
			chatHeads.add(0, existingChatHead);
		}
		// If it doesn't exist check if max chat head limit isn't achieved
		else {
			// Generate a resource id for the new chat head
			if (chatHead.getResourceId() == 0) {
				// A resource id of 0 means no background was chosen yet. A head that arrives with
				// an id keeps it.
				chatHead.generateResource();
				chatHead.setResourceId(chatHead.getResourceId());
			}
			// At most 10 heads are kept. With 10 stored, the last (oldest) one is dropped before
			// the new one goes to index 0, so the size stays 10. The dropped head gets no removal
			// message.
			if (chatHeads.size() >= 10) {
				// Remove the last chat head
				ChatHead chatHeadToDelete = chatHeads.get(chatHeads.size() - 1);
				chatHeads.remove(chatHeads.size() - 1);
				chatHeadView.removeChat(chatHeadToDelete);
			}
			// Add the new chat head
            chatHeads.add(0, chatHead);
            if (visible) {
                addChatHeadView(chatHead, animate);
            }
        }
        // Refresh pending contacts for the next loader run
        refreshContacts();

        // Notify the listeners
        if (messengers.size() != 0) {
            notifyChatHeadAdded(chatHead);
        }
    }

    /**
     * Update an existing chat head.
     *
     * @param chatHead The chat head to be updated.
     */
    private void updateChatHead(ChatHead chatHead) {
        // Same in-place update as addChatHead for an existing head, but without refreshing the
        // contacts loader or notifying listeners. An unknown head is added without animation.
        int currentIndex = chatHeads.indexOf(chatHead);
        // If it already exists in the list update it
        if (currentIndex != -1) {
            ChatHead existingChatHead = chatHeads.get(currentIndex);
            existingChatHead.setMessage(chatHead.getMessage());
            existingChatHead.setName(chatHead.getName());
            existingChatHead.setMessageCount(chatHead.getMessageCount());

            if (visible) {
                chatHeadView.updateChatHeadView(existingChatHead);
            }
            chatHeads.remove(currentIndex);
            chatHeads.add(0, existingChatHead);
        } else {
            // If it doesn't exist add it to the list
            addChatHead(chatHead, false);
        }
    }

    /**
     * Add the corresponding view to the chat head specified.
     *
     * @param chatHead The chat head to be added.
     * @param animate  If the addition of the view to the screen should be animated.
     */
    private void addChatHeadView(ChatHead chatHead, boolean animate) {
        chatHeadView.addView(R.layout.chat_head, chatHead, animate);
    }

    /**
     * Register the reply messenger of the message as a listener.
     *
     * @param message The binding message.
     */
    public static void bind(Message message) {
        // Binding the same messenger twice makes it receive every message twice; unbind removes
        // only one occurrence.
        messengers.add(message.replyTo);
    }

    /**
     * Unregister the reply messenger of the message.
     *
     * @param message The unbinding message.
     */
    public static void unbind(Message message) {
        messengers.remove(message.replyTo);
    }

    /**
     * Notify the listeners.
     *
     * @param message The message to send.
     */
    private void notifyListeners(Message message) {
        Logger.debug("ChatHeadService", "send | msg=" + message.what + " | listeners=" + messengers.size());
        Iterator<Messenger> iterator = messengers.iterator();
        while (iterator.hasNext()) {
            Messenger messenger = iterator.next();
            try {
                // Each listener gets its own copy, since one Message instance cannot be queued
                // more than once.
                messenger.send(Message.obtain(message));
            } catch (RemoteException e) {
                Logger.error("ChatHeadService", "Listener not found");
                // The listener is removed through the iterator so the loop can go on over the
                // remaining messengers.
                iterator.remove();
            }
        }
    }

    /**
     * Notify the listeners that a new chat head was added.
     *
     * @param chatHead The chat head to be sent.
     */
    private void notifyChatHeadAdded(ChatHead chatHead) {
        Message msg = new Message();
        // Receivers tell messages apart by what: an added head, a removed one, the full list, or
        // 119 for an updated one. Receivers must use the same values.
        msg.what = Values.MSG_ADDED_CHAT_HEAD;
        Bundle msgBundle = new Bundle();
        msgBundle.putSerializable("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        msg.setData(msgBundle);
        notifyListeners(msg);
    }

    /**
     * Notify the listeners that a  chat head was removed
     *
     * @param chatHead The chat head to be sent.
     */
    private void notifyChatHeadRemoved(ChatHead chatHead) {
        Message msg = new Message();
        msg.what = Values.MSG_REMOVED_CHAT_HEAD;
        Bundle msgBundle = new Bundle();
        msgBundle.putSerializable("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        msg.setData(msgBundle);
        notifyListeners(msg);
    }

    /**
     * Notify the listeners with the existing list of chat heads.
     *
     * @param chatHeads The list of chat heads to be sent.
     */
    private void notifyChatHeadsList(List<ChatHead> chatHeads) {
        Message msg = new Message();
        msg.what = Values.MSG_REQUESTED_CHAT_HEADS;
        Bundle msgBundle = new Bundle();
        msgBundle.putSerializable("com.ixvoza.messaging.intent.extra.CHAT_HEADS_LIST", (Serializable) chatHeads);
        msg.setData(msgBundle);
        notifyListeners(msg);
    }

    /**
     * Notify the listeners about a chat head update.
     *
     * @param chatHead The chat head to be sent.
     */
    private void notifyChatHeadUpdated(ChatHead chatHead) {
        Message msg = new Message();
        msg.what = 119;
        Bundle msgBundle = new Bundle();
        msgBundle.putSerializable("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        msg.setData(msgBundle);
        notifyListeners(msg);
    }

    /**
     * Check the current device orientation.
     */
    private void checkOrientation() {
        int newOrientation = getResources().getConfiguration().orientation;
        // Check if the orientation has changed
        if (newOrientation != orientation) {
            orientation = newOrientation;
            chatHeadView.onOrientationChange(orientation);
        }
    }

    /**
     * Add the invisible view used to detect full screen activities.
     */
    private void showOverlay() {
        // Guarded so repeated ACTION_SHOW calls never stack overlays.
        if (!overlayAdded) {
            overlayView = new View(this);
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
            // A transparent, unfocusable column 1 pixel wide and as tall as the screen. Its top
            // position shows whether the status bar is visible.
            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mParams.format = PixelFormat.TRANSLUCENT;
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            mParams.width = 1;
            mParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            overlayView.setLayoutParams(mParams);
            overlayView.setBackgroundColor(Color.TRANSPARENT);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.addView(overlayView, overlayView.getLayoutParams());
                overlayAdded = true;
            } catch (Exception e) {
                Logger.error("ChatHeadService", "Unable to add chat head: " + e.getMessage());
            }

            // Every layout pass, such as the status bar appearing or hiding, re-checks the
            // full-screen state.
            overlayView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Check if the current activity is on full screen
                            checkFullScreen();
                        }
                    });
        }
    }

    /**
     * Remove the overlay.
     */
    private void removeOverlay() {
        if (overlayView != null && overlayAdded) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.removeViewImmediate(overlayView);
            } catch (Exception e) {
                Logger.error("ChatHeadService", "Unable to remove chat head: " + e.getMessage());
            }
            overlayAdded = false;
        }
    }

    /**
     * Check if the current activity is on full screen.
     */
    private void checkFullScreen() {
        if (overlayView != null && overlayAdded) {
            // Check the view position to know if it's on full screen or not
            int[] pos = new int[2];
            overlayView.getLocationOnScreen(pos);

            // A top of 0 means the overlay starts at the screen edge, so the foreground activity
            // is full screen and the heads are hidden. Any other position shows them again. Each
            // branch runs only when the state actually changes.
            if (pos[1] == 0 && visible) {
                Logger.debug("ChatHeadService", "hideChatHeads mFullScreenControlView x=" + pos[0] +
                        " y=" + pos[1]);
                hideChatHeads();
            } else if (pos[1] != 0 && !visible) {
                Logger.debug("ChatHeadService", "showChatHeads mFullScreenControlView x=" + pos[0]
                        + " y=" + pos[1]);
                showChatHeads();
            }
        }
    }

    /**
     * Return if the chat heads are showing.
     *
     * @return True if it's showing, false otherwise.
     */
    public static boolean isShowing() {
        // In-memory state of this process; isShowingPreference reads the persisted value instead.
        return visible;
    }

    /**
     * Return if the chat heads are showing checking the shared preferences.
     *
     * @param context The current application context.
     * @return True if it's showing, false otherwise.
     */
    public static boolean isShowingPreference(Context context) {
        // Defaults to shown, as in onCreate, and works without a running service.
        return ContactSettings.getBoolean(context, "chat_heads_visible", true);
    }

    @Override
    public FragmentActivity getActivity() {
        // The service has no activity to offer to the contacts controller.
        return null;
    }

    @Override
    public void refreshContact(long contactId, Contact contact) {
        // Both a changed and a deleted contact refresh the name on the matching chat head.
        updateContactName(contactId);
    }

    @Override
    public void onContactDeleted(long contactId) {
        updateContactName(contactId);
    }

    @Override
    public boolean toggleContactSelected(long contactId, String username) {
        // Contact selection does not apply to chat heads, so it is always refused.
        return false;
    }

    @Override
    public void setContactPhotos(long contactId) {
        updateContactPhoto(contactId);
    }

    @Override
    public void selectContactNumber(String number) {
    }

    @Override
    public void selectContact(Contact contact) {
    }

    /**
     * Update the contact photo from the chat head that corresponds to the contact
     * that has just been updated.
     *
     * @param contactId The contact id that has been updated.
     */
    private void updateContactPhoto(long contactId) {
        // Each head's contact is looked up by username. Only the first head matching contactId is
        // updated and reported with message 119.
        for (ChatHead chatHead : chatHeads) {
            String uri = chatHead.getContactUri().getUsername();
            Contact contact = ChatManager.getInstanceInternal().getContactInfo(uri);
            if (contact != null && contact.getId() == contactId) {
                chatHeadView.updateChatHeadContactPhoto(chatHead, contact);
                notifyChatHeadUpdated(chatHead);
                break;
            }
        }
    }

    /**
     * Update the contact name from the chat head that corresponds to the contact
     * that has just been updated.
     *
     * @param contactId The contact id that has been updated.
     */
    private void updateContactName(long contactId) {
        for (ChatHead chatHead : chatHeads) {
            String uri = chatHead.getContactUri().getUsername();
            Contact contact = ChatManager.getInstanceInternal().getContactInfo(uri);
            if (contact != null && contact.getId() == contactId) {
                chatHeadView.updateChatHeadContactName(chatHead, contact.getDisplayName());
                notifyChatHeadUpdated(chatHead);
                break;
            }
        }
    }

    /**
     * Refresh the contacts for the next loader run.
     */
    private void refreshContacts() {
        // The loader is paused, then resumed with one entry per chat head, in list order (newest
        // first).
        contactsLoader.pause();

        Contact[] contacts = new Contact[chatHeads.size()];
        int contactsIndex = 0;
        for (ChatHead chatHead : chatHeads) {
            String contactNumber = chatHead.getContactUri().getUsername();
            contacts[contactsIndex++] = ChatManager.getInstanceInternal().getContactInfo(chatHead.getContactUri().getUsername());
        }

        contactsLoader.resume(contacts);
    }

}
