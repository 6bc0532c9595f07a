/*
 * Drives the user-facing block and unblock flows for contacts, single numbers and group chat
 * participants, and reports the results as UX events. Dialog entry points expand a number to every
 * number of its cached contact through getAllNumbersFromContacts, then hand the list to
 * blockContacts or unblockContacts. Those run on a background thread and send one request per
 * number to BlacklistManager.getInstance(), with only the last request carrying the completion
 * step that dismisses the loading dialog, runs the caller's callback on the UI thread and sends
 * the event. The static action fields are shared by every call and must be set before a flow
 * starts so that the event carries them.
 */
package com.calmetra.wmc.blacklist;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.PeerAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.CommonDialogs;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactBlockHelper {

    /*** Action used for blocking contact(s) ***/
    private static String blockContactsAction = null;

    /*** Action used for unblocking contact(s) ***/
    private static String unblockContactsAction = null;

    /**
     * Show block contact dialog
     *
     * @param activity The activity
     * @param mContact The address book contact
     * @param phoneNr  The phone number to be blocked
     * @param callback Callback to be executed after performing the operation
     */
    public static void showBlockContactDialog(final Activity activity, final Contact mContact,
                                              final URI phoneNr, final Runnable callback) {
        // A null activity makes the whole call a no-op, and the callback is not run.
        if (activity != null) {
            // The preference defaults to true, so the confirmation dialog is shown until the user
            // ticks the checkbox and then confirms once.
            boolean shouldAskBlockContactConfirmation =
                    PreferencesHelper.getBoolean(activity, "bloc_contact_confirmation",
                            true);
            if (shouldAskBlockContactConfirmation) {
                View customView =
                        activity.getLayoutInflater().inflate(R.layout.custom_dialog_submenu_checkbox,
                                null);
                final CheckBox checkBox = (CheckBox) customView.findViewById(R.id.cb_selection);
                // The checkbox is only read when Block is pressed, so ticking it and pressing
                // Cancel leaves the preference unchanged.
                checkBox.setText(activity.getString(R.string.dialog_dont_remind_me_anymore));
                DialogConfig config =
                        new DialogConfig.Builder(0, 2)
                                .dialogId("Confirm block contact")
                                .title(activity.getString(R.string.dialog_block_contact_title))
                                .message(activity.getString(R.string.dialog_block_contact_text)
                                        .replace("[1]", mContact == null
                                                ? ContactUtils.getContactName(phoneNr)
                                                : mContact.getDisplayName()))
                                .viewType(10)
                                .externalView(customView)
                                .addButton(activity.getString(R.string.dialog_block),
                                        0,
                                        new SelectionListener() {
                                            @Override
                                            public void onSelection(DialogFragment dialog) {
                                                DialogManager.dismissDialog(dialog);
                                                // Expands phoneNr to every number of its cached
                                                // contact, blocked or not, so the whole contact is
                                                // blocked; an uncached number stays as the single
                                                // entry.
                                                ArrayList<URI> contactPhones = new ArrayList<>(getAllNumbersFromContacts(phoneNr, false));
                                                blockContacts(activity, contactPhones, callback);
                                                // The preference is written after blocking has been
                                                // started, so a failure to store it does not stop
                                                // the block.
                                                if (checkBox.isChecked()) {
                                                    PreferencesHelper.putBoolean(activity,
                                                            "bloc_contact_confirmation",
                                                            false);
                                                }
                                            }
                                        })
                                .addButton(activity.getString(R.string.dialog_cancel), 2, new SelectionListener() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                    }
                                }).build();
                DialogManager.createDialog(config);
            } else {
                // Same expansion and block as the confirmed path, reached when the user has opted
                // out of the confirmation.
                ArrayList<URI> contactPhones = new ArrayList<>(getAllNumbersFromContacts(phoneNr, false));
                blockContacts(activity, contactPhones, callback);
            }
        }
    }

    /**
     * Show blocked contact group dialog
     *
     * @param activity The activity
     */
    public static void showBlockedContactGroupDialog(final Activity activity) {
        // Only informs the user; no blocking or unblocking happens, and a null activity skips the
        // dialog.
        if (activity != null) {
            DialogConfig config =
                    new DialogConfig.Builder(0, 2)
                            .dialogId("Blocked contact")
                            .title(activity.getString(R.string.dialog_block_contact_title))
                            .message(activity.getString(R.string.dialog_block_contact_group_text))
                            .addButton(activity.getString(R.string.dialog_ok),
                                    0, new SelectionListener() {
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                        }
                                    }).build();
            DialogManager.createDialog(config);
        }
    }

    /**
     * Show blocked contact dialog to notify user that selected contacts are blocked and propose to
     * unblock them and continue
     *
     * @param activity       The activity
     * @param contactList    The {@link URI}'s to be checked
     * @param totalContacts  Number of contacts, used to choose between singular and plural texts
     * @param messageOkRunnable Callback to be executed after unblocking
     */
    public static void showBlockedContactComposerDialog(final Activity activity,
                                                        List<URI> contactList, int totalContacts,
                                                        final Runnable messageOkRunnable) {
        if (activity != null) {
            // Exactly one contact selects the singular texts; any other count, including zero,
            // selects the plural ones.
            String title = activity.getString((totalContacts == 1)
                    ? R.string.dialog_blocked_contacts_singular_title
                    : R.string.dialog_blocked_contacts_plural_title);

            // Get the names of the contacts
            final String contactNames = getNamesFromContacts(contactList, true);

            // Get all numbers
            final List<URI> allNumbersToBeUnblocked =
                    new ArrayList<>(getAllNumbersFromContacts(contactList, true));
            // When none of the given URIs is blocked the list is empty, no dialog appears and
            // messageOkRunnable is never run, so callers must handle that case themselves.
            if (!allNumbersToBeUnblocked.isEmpty()) {
                DialogConfig config =
                        new DialogConfig.Builder(0, 2)
                                .dialogId("Blocked contact")
                                .title(title)
                                .message(contactNames + " " + activity.getString(
                                        (totalContacts == 1)
                                                ? R.string.dialog_blocked_contacts_singular_text
                                                : R.string.dialog_blocked_contacts_plural_text))
                                .addButton(activity.getString(R.string.dialog_continue),
                                        0, new SelectionListener() {
                                            @Override
                                            public void onSelection(DialogFragment dialog) {
                                                DialogManager.dismissDialog(dialog);
                                                // Passes a fresh copy of the list, so
                                                // unblockContacts works on its own list regardless
                                                // of later changes to allNumbersToBeUnblocked.
                                                unblockContacts(activity,
                                                        new ArrayList<>(
                                                                allNumbersToBeUnblocked),
                                                        contactNames, messageOkRunnable);
                                            }
                                        })
                                .addButton(activity.getString(R.string.dialog_cancel),
                                        2, new SelectionListener() {
                                            @Override
                                            public void onSelection(DialogFragment dialog) {
                                                DialogManager.dismissDialog(dialog);
                                            }
                                        }).build();
                DialogManager.createDialog(config);
            }
        }
    }

    /**
     * Same as the three-argument form with no completion runnable.
     */
    public static void unblockContactsFromGroup(final Activity activity, final GroupChatInfo groupChatInfo) {
        unblockContactsFromGroup(activity, groupChatInfo, null);
    }

    /**
     * Builds a comma-separated name list and a number list from the blocked participants only,
     * then starts one unblock for all of them.
     */
    public static void unblockContactsFromGroup(final Activity activity, final GroupChatInfo groupChatInfo, final Runnable onUnblock) {
        String blockedContacts = "";
        final List<URI> allNumbersToBeUnblocked = new ArrayList<>();

        for (GroupChatParticipant participant : groupChatInfo.getParticipants()) {
            // Participants that are not blocked add neither a name nor a number.
            if (BlacklistManager.getInstance().isBlocked(participant.getUri())) {
                if (blockedContacts.length() > 0) {
                    blockedContacts += ", ";
                }

                Contact contact =
                        ContactUtils.getCachedContact(participant.getUri().getUsername());
                // A cached contact contributes all its numbers, so unblocking one blocked
                // participant also unblocks the contact's other numbers; an uncached participant
                // contributes only its own URI.
                if (contact != null) {
                    blockedContacts += contact.getDisplayName();
                    for (PhoneNumber pNr : contact.getNumbers()) {
                        allNumbersToBeUnblocked.add(pNr.toUri());
                    }
                } else {
                    blockedContacts += ContactUtils.getContactName(participant.getUri());
                    allNumbersToBeUnblocked.add(participant.getUri());
                }
            }
        }

        // The action is set just before unblockContacts so the later event reports
        // "send-group-chat".
        if (!allNumbersToBeUnblocked.isEmpty()) {
            setUnblockContactsAction("send-group-chat");
            unblockContacts(activity, allNumbersToBeUnblocked, blockedContacts, onUnblock);
        } else if (onUnblock != null) {
            // With no blocked participants the runnable is run at once on the calling thread.
            onUnblock.run();
        }
    }

    /**
     * Unblock a list of numbers
     *
     * @param activity  The activity
     * @param urisToBeUnblocked The {@link URI}'s to be unblocked
     * @param contactName       The name to be used in the unblock information toast
     * @param callback          Callback to be executed after performing the operation
     */
    @SuppressWarnings("unchecked")
    public static void unblockContacts(final Activity activity, final List<URI> urisToBeUnblocked,
                                       final String contactName, final Runnable callback) {
        // A null or empty list skips the loading dialog and runs the callback synchronously on the
        // caller's thread.
        if (urisToBeUnblocked != null && !urisToBeUnblocked.isEmpty()) {
            CommonDialogs.showLoadingDialog(activity.getString(R.string.dialog_unblocking));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Contacts are collected before any request is sent: a contact counts as to be
                    // unblocked only if it is fully blocked now and owns at least one of the
                    // target numbers, since after unblocking isBlocked(contact) would be false for
                    // it.
                    final Set<Contact> cachedContacts =
                            ContactManager.getInstance().getCachedContacts();
                    final Set<Contact> contactsToBeUnblocked = new HashSet<>();
                    for (Contact contact : cachedContacts) {
                        if (BlacklistManager.getInstance().isBlocked(contact)) {
                            for (URI uri : urisToBeUnblocked) {
                                // The contains check keeps the set free of repeats when several
                                // target numbers belong to the same contact; the HashSet would
                                // also drop them.
                                if (contact.hasNumber(uri.getUsername()) && !contactsToBeUnblocked.contains(contact)) {
                                    contactsToBeUnblocked.add(contact);
                                }
                            }
                        }
                    }

                    // One request per URI; only the last URI gets the completion runnable and all
                    // earlier ones get null. For three URIs, indices 0 and 1 pass null and index 2
                    // passes the runnable.
                    for (int i = 0; i < urisToBeUnblocked.size(); i++) {
                        boolean isLastItem = (i == urisToBeUnblocked.size() - 1);
                        unblockContact(urisToBeUnblocked.get(i),
                                isLastItem ? new Runnable() {
                                    @Override
                                    public void run() {
                                        // UI work is posted to the activity's UI thread because
                                        // the completion runs on whatever thread delivers the
                                        // unblock result.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CommonDialogs.dismissLoadingDialog();
                                                showContactUnblockedToast(activity, contactName);

                                                if (callback != null) {
                                                    callback.run();
                                                }
                                            }
                                        });

                                        // Counts contacts still fully blocked across the same
                                        // cached set captured before the requests; for example 10
                                        // cached contacts with 3 still blocked gives 3 blocked and
                                        // 7 unblocked.
                                        int blockedUsers = 0;
                                        for (Contact contact : cachedContacts) {
                                            if (BlacklistManager.getInstance()
                                                    .isBlocked(contact)) {
                                                blockedUsers++;
                                            }
                                        }

                                        int unblockedUsers = cachedContacts.size() - blockedUsers;

                                        // Sends the number of contacts affected, the blocked and
                                        // unblocked totals, and the action tag set before this
                                        // flow started.
                                        UxReportEvents.sendUnblockedContactsEvent(contactsToBeUnblocked.size(), blockedUsers, unblockedUsers, unblockContactsAction);
                                    }
                                }
                                        : null);
                    }
                }
            }).start();
        } else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Unblock {@link URI}.
     *
     * @param uri  to be unblocked
     * @param callback Callback to be executed after performing the operation
     */
    public static void unblockContact(URI uri, final Runnable callback) {
        // The success flag reported by the peer operation is ignored, so the callback runs whether
        // or not the unblock worked.
        BlacklistManager.getInstance().unblock(uri, new PeerAPI.PeerOperationCallback() {
            @Override
            public void onOperationFinished(URI uri, boolean b) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public static void unblockAllNumbersFromUri(final Activity activity, URI uri, final Runnable callback) {
        // A null activity or null URI runs the callback immediately without unblocking anything.
        if (activity != null && uri != null) {
            // A group URI is resolved asynchronously to its participants. The callback is
            // passed on to unblockContactsFromGroup.
            if (GroupChatUtils.isGroupChatURI(uri)) {
                // The group info arrives asynchronously; the callback is then run by
                // unblockContactsFromGroup, either after unblocking or directly when no
                // participant is blocked.
                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                    @Override
                    public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                        ContactBlockHelper.unblockContactsFromGroup(activity, groupChatInfo, callback);
                    }
                }, uri, false);
            } else {
                final Contact contact =
                        ContactUtils.getCachedContact(uri.getUsername());
                final String contactName = (contact == null)
                        ? ContactUtils.getContactName(uri)
                        : contact.getDisplayName();
                // Only the given URI's own state decides here; if it is not blocked, other blocked
                // numbers of the same contact are left as they are.
                if (BlacklistManager.getInstance().isBlocked(uri)) {
                    // Get all numbers
                    final List<URI> allNumbersToBeUnblocked =
                            new ArrayList<>(getAllNumbersFromContacts(uri, true));
                    // Fallback for a blocked URI whose cached contact lists no numbers, so the URI
                    // itself still gets unblocked.
                    if (allNumbersToBeUnblocked.isEmpty()) {
                        allNumbersToBeUnblocked.add(uri);
                    }

                    // Tags the event as "send-chat" before starting the shared unblock flow.
                    setUnblockContactsAction("send-chat");
                    unblockContacts(activity, allNumbersToBeUnblocked, contactName, callback);
                } else {
                    // Contact number is not blocked, execute callback immediately
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        } else if (callback != null) {
            callback.run();
        }
    }

    /**
     * Block a list of numbers
     *
     * @param activity  The activity
     * @param urisToBeBlocked The {@link URI}'s to be blocked
     * @param callback          Callback to be executed after performing the operation
     */
    @SuppressWarnings("unchecked")
    private static void blockContacts(final Activity activity, final List<URI> urisToBeBlocked,
                                      final Runnable callback) {
        // All work runs off the calling thread, including the loading dialog request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommonDialogs.showLoadingDialog(activity.getString(R.string.dialog_blocking));

                // The block waits until the contact cache is loaded, so contactsToBeBlocked is
                // computed from a complete cache.
                ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
                    @Override
                    public void onCacheLoaded() {
                        final Set<Contact> cachedContacts =
                                ContactManager.getInstance().getCachedContacts();
                        final Set<Contact> contactsToBeBlocked = new HashSet<>();
                        for (Contact contact : cachedContacts) {
                            // Mirror of the unblock case: only contacts not yet fully blocked that
                            // own at least one target number are counted as newly blocked.
                            if (!BlacklistManager.getInstance().isBlocked(contact)) {
                                for (URI uri : urisToBeBlocked) {
                                    if (contact.hasNumber(uri.getUsername()) && !contactsToBeBlocked.contains(contact)) {
                                        contactsToBeBlocked.add(contact);
                                    }
                                }
                            }
                        }

                        // An empty list only closes the loading dialog; the callback is never run
                        // and no event is sent.
                        if (urisToBeBlocked.isEmpty()) {
                            CommonDialogs.dismissLoadingDialog();
                        } else {
                            // As in unblockContacts, only the last block request carries the
                            // completion runnable that closes the dialog, runs the callback and
                            // reports.
                            for (int i = 0; i < urisToBeBlocked.size(); i++) {
                                boolean isLastItem = (i == urisToBeBlocked.size() - 1);
                                blockContact(urisToBeBlocked.get(i),
                                        isLastItem ? new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CommonDialogs.dismissLoadingDialog();

                                                        if (null != callback) {
                                                            callback.run();
                                                        }
                                                    }
                                                });

                                                // Counted after the last request reports back,
                                                // giving the totals of fully blocked and other
                                                // contacts in the cached set.
                                                int blockedUsers = 0;
                                                for (Contact contact : cachedContacts) {
                                                    if (BlacklistManager.getInstance()
                                                            .isBlocked(contact)) {
                                                        blockedUsers++;
                                                    }
                                                }

                                                int unblockedUsers = cachedContacts.size() - blockedUsers;

                                                // Uses blockContactsAction, which is null unless a
                                                // caller set it through setBlockContactsAction.
                                                UxReportEvents.sendBlockedContactsEvent(contactsToBeBlocked.size(), blockedUsers, unblockedUsers, blockContactsAction);
                                            }
                                        }
                                                : null);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Block {@link URI}.
     *
     * @param uri  to be blocked
     * @param callback Callback to be executed after performing the operation
     */
    private static void blockContact(URI uri, final Runnable callback) {
        // The callback runs on completion regardless of the reported success flag.
        BlacklistManager.getInstance().block(uri, new PeerAPI.PeerOperationCallback() {
            @Override
            public void onOperationFinished(URI uri, boolean b) {
                if (null != callback) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Show contact blocked toast
     *
     * @param context The context
     * @param contact The contact name
     */
    public static void showContactBlockedToast(Context context, String contact) {
        // The name is prefixed to the localized text with one space between them.
        Toast.makeText(context, contact + " " + context.getString(R.string.toast_contact_blocked),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Show contact unblocked toast
     *
     * @param context The context
     * @param contact The contact name
     */
    public static void showContactUnblockedToast(Context context, String contact) {
        // Shown on the UI thread by unblockContacts once the last unblock request has finished.
        Toast.makeText(context, contact + " " + context.getString(R.string.toast_contact_unblocked),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Get a {@link Set} with all the phone numbers of the uri specified
     *
     * @param uri        The {@link URI}
     * @param onlyBlocked A boolean indicating to return all the
     *                           numbers or just the blocked numbers
     * @return {@link Set} with all the numbers from
     * phone contact
     */
    public static Set<URI> getAllNumbersFromContacts(final URI uri, final boolean onlyBlocked) {
        // Wraps the single URI in a one-element list so both overloads share one expansion rule.
        List<URI> uris = new ArrayList<>();
        uris.add(uri);

        return getAllNumbersFromContacts(uris, onlyBlocked);
    }

    /**
     * Get a {@link Set} with all the phone numbers of
     * uris specified
     *
     * @param uris        The list of {@link URI}
     * @param onlyBlocked A boolean indicating to return all the
     *                           numbers or just the blocked numbers
     * @return {@link Set} with all the numbers
     * from phone contacts
     */
    public static Set<URI> getAllNumbersFromContacts(final List<URI> uris, final boolean onlyBlocked) {
        // The HashSet collapses URIs that compare equal, so two numbers of the same contact yield
        // that contact's numbers once.
        Set<URI> allNumbersToBeReturned = new HashSet<>();
        for (URI contact : uris) {
            // The onlyBlocked filter tests the input URI only; a blocked URI still expands to
            // every number of its contact, including ones that are not blocked.
            if (onlyBlocked && !BlacklistManager.getInstance().isBlocked(contact)) {
                continue;
            }
            Contact cacheContact = ContactUtils.getCachedContact(contact.getUsername());
            // A cached contact is replaced by all its numbers; an uncached URI is kept as given.
            // An empty input list gives an empty set.
            if (cacheContact != null) {
                for (PhoneNumber pNr : cacheContact.getNumbers()) {
                    allNumbersToBeReturned.add(pNr.toUri());
                }
            } else {
                allNumbersToBeReturned.add(contact);
            }
        }

        return allNumbersToBeReturned;
    }

    /**
     * Returns a String with the names of the numbers specified
     *
     * @param uris        The list of {@link URI}
     * @param onlyBlocked A boolean indicating to return all the
     *                           numbers or just the blocked numbers
     * @return String Containing the names separated by ,
     */
    public static String getNamesFromContacts(final List<URI> uris,
                                              final boolean onlyBlocked) {
        // Names are joined with ", ", for example "Ann, Bob"; two URIs of the same contact add its
        // name twice, and skipped URIs add no separator.
        String numbersToBeReturned = "";
        for (URI contact : uris) {
            if (onlyBlocked && !BlacklistManager.getInstance().isBlocked(contact)) {
                continue;
            }

            if (numbersToBeReturned.length() > 0) {
                numbersToBeReturned += ", ";
            }

            Contact cacheContact = ContactUtils.getCachedContact(contact.getUsername());
            // Cached contacts use their display name; otherwise ContactUtils resolves a name from
            // the URI.
            if (cacheContact != null) {
                numbersToBeReturned += cacheContact.getDisplayName();
            } else {
                numbersToBeReturned += ContactUtils.getContactName(contact);
            }
        }

        return numbersToBeReturned;
    }

    /**
     * Set action responsible for blocking contact(s)
     *
     * @param blockAction The block action
     */
    public static void setBlockContactsAction(String blockAction) {
        // Must be called before a block flow starts for the event to carry this tag; it stays in
        // effect for all later blocks.
        blockContactsAction = blockAction;
    }

    /**
     * Set action responsible for unblocking contact(s)
     *
     * @param unblockAction The unblock action
     */
    public static void setUnblockContactsAction(String unblockAction) {
        // Also overwritten internally by the group and single-chat unblock paths.
        unblockContactsAction = unblockAction;
    }
}
