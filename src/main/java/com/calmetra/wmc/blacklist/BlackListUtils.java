package com.calmetra.wmc.blacklist;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogUtils;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.uxreport.UXReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class containing all common operations that are related with the black list. It also has some
 * dialogs methods as well for convenience
 */
public class BlackListUtils {

    /**
     * Analytics action names. They are read when the completion event is sent, not when the
     * operation starts, so set them before starting a block or unblock.
     */
    private static String sBlockAction = null;
    private static String sUnblockAction = null;

    /**
     * Show block contacts dialog
     * @param context Instance of the application context
     * @param contact Instance of selected {@link Contact}
     * @param number URI that will be blocked (in case contact is null)
     * @param blockAction Instance of the {@link Runnable} class that will be executed after contacts are blocked
     */
    public static void showBlockContactDialog(final Activity context,
                                              final Contact contact, final URI number,
                                              final Runnable blockAction) {

        if (context == null) {
            return;
        }

        // The confirmation dialog is shown until the user ticks "don't remind me" and then
        // confirms a block. Cancelling never stores the choice.
        if (Preferences.getBoolean(context, "bloc_contact_confirmation",
                true)) {

            View dialogView = context.getLayoutInflater()
                    .inflate(R.layout.custom_dialog_submenu_checkbox, null);
            final CheckBox footer = (CheckBox) dialogView.findViewById(R.id.cb_selection);
            footer.setText(context.getString(R.string.dialog_dont_remind_me_anymore));

            // The contact is used for the display name, and for the numbers to block when no number
            // is given. Otherwise the numbers come from the number's cached contact.
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Confirm block contact")
                    .title(context.getString(R.string.dialog_block_contact_title))
                    .message(context.getString(R.string.dialog_block_contact_text)
                            .replace("[1]", contact == null ? ContactUtils.getContactName(number) : contact.getDisplayName()))
                    .persistent(true).viewType(DialogParams.ViewType.CUSTOM)
                    .externalView(dialogView)
                    .addButton(context.getString(R.string.dialog_block),
                            CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                            new ICustomDialogAction() {
                                @Override public void onSelection(DialogFragment fragment) {
                                    DialogManager.dismissDialog(fragment);

                                    // Block
                                    List<URI> toBlock = getNumbersToBlock(contact, number);
                                    blockContacts(context, toBlock, blockAction);

                                    // Persist user choice
                                    if (footer.isChecked()) {
                                        Preferences.putBoolean(context,
                                                "bloc_contact_confirmation",
                                                false);
                                    }
                                }
                            })
                    .addButton(context.getString(R.string.dialog_cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                            new ICustomDialogAction() {
                                @Override public void onSelection(DialogFragment fragment) {
                                    DialogManager.dismissDialog(fragment);
                                }
                            })
                    .build();
            DialogManager.createDialog(params);

        } else {

            // Block contacts immediately if the user does not want to see the dialog again
            List<URI> toBlock = getNumbersToBlock(contact, number);
            blockContacts(context, toBlock, blockAction);
        }
    }

    private static List<URI> getNumbersToBlock(Contact contact, URI number) {
        if (number == null && contact != null) {
            List<URI> uris = new ArrayList<>();
            for (PhoneNumber phoneNumber : contact.getNumbers()) {
                uris.add(phoneNumber.toUri());
            }
            return uris;
        }
        return new ArrayList<>(getAllNumbersFromContacts(number, false));
    }

    /**
     * Show blocked group chat dialog
     * @param context Instance of the application context
     */
    public static void showBlockedContactGroupDialog(final Activity context) {

        if (context == null) {
            return;
        }

        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Confirm block contact")
                .title(context.getString(R.string.dialog_block_contact_title))
                .message(context.getString(R.string.dialog_block_contact_group_text))
                .persistent(true)

                .addButton(context.getString(R.string.dialog_ok),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override public void onSelection(DialogFragment fragment) {
                                DialogManager.dismissDialog(fragment);
                            }
                        })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Show blocked composer dialog
     * @param context Instance of the application context
     * @param selectedContactsUris List of contacts URIS
     * @param totalBlockedContacts Number of total blocked contacts
     * @param unblockAction Instance of the {@link Runnable} class that will be executed after contacts have been unblocked
     */
    public static void showBlockedContactComposerDialog(final Activity context,
                                                        final List<URI> selectedContactsUris,
                                                        final int totalBlockedContacts,
                                                        final Runnable unblockAction) {

        if (context == null) {
            return;
        }

        // Get the contact names to be displayed on the dialog
        final String contactsNames = getNamesFromContacts(selectedContactsUris, true);

        // Get all blocked numbers from selected uris
        final List<URI> blockedNumberUris = new ArrayList<>(getAllNumbersFromContacts(selectedContactsUris, true));

        // Nothing to unblock
        if (blockedNumberUris.isEmpty()) {
            return;
        }

        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Confirm block contact")
                .title(context.getString(totalBlockedContacts == 1
                        ? R.string.dialog_blocked_contacts_singular_title
                        : R.string.dialog_blocked_contacts_plural_title))
                .message(contactsNames + " " + context.getString(totalBlockedContacts == 1
                        ? R.string.dialog_blocked_contacts_singular_text
                        : R.string.dialog_blocked_contacts_plural_text))
                .persistent(true)

                .addButton(context.getString(R.string.dialog_continue),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override public void onSelection(DialogFragment fragment) {
                                DialogManager.dismissDialog(fragment);

                                unblockContacts(context, new ArrayList<>(blockedNumberUris),
                                        contactsNames, unblockAction);
                            }
                        })
                .addButton(context.getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override public void onSelection(DialogFragment fragment) {
                                DialogManager.dismissDialog(fragment);
                            }
                        })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Unblock contacts from a {@link GroupChatInfo}
     * @param context Instance of the application context
     * @param groupChatInfo {@link GroupChatInfo} containing all the information from a group session
     */
    public static void unblockContactsFromGroup(Activity context, final GroupChatInfo groupChatInfo) {

        // Names are joined with ", ". For example, two blocked participants give "name1, name2".
        String contactsNames = "";

        // Get blocked numbers uris
        final List<URI> blockedNumberUris = new ArrayList<>();
        for (GroupChatParticipant groupChatParticipant : groupChatInfo.getParticipants()) {
            // Only participants whose own URI is blocked are included. Each one is then expanded
            // to every number of its cached contact, so the contact ends up fully unblocked.
            if (BlackListManager.getInstance().isBlocked(groupChatParticipant.getUri())) {

                // Concatenate contact name
                if (contactsNames.length() > 0) {
                    contactsNames += ", ";
                }
                Contact contact = ContactUtils.getCachedContact(groupChatParticipant.getUri().getUsername());
                if (contact != null) {
                    contactsNames += contact.getDisplayName();
                    for (PhoneNumber number : contact.getNumbers()) {
                        blockedNumberUris.add(number.toUri());
                    }
                } else {
                    contactsNames += ContactUtils.getContactName(groupChatParticipant.getUri());
                    blockedNumberUris.add(groupChatParticipant.getUri());
                }
            }
        }

        // Perform unblock operation
        if (!blockedNumberUris.isEmpty()) {
            // Must be set before unblockContacts, because the completion event reads
            // sUnblockAction.
            setUnblockContactsAction("send-group-chat"); //Analytics

            unblockContacts(context, blockedNumberUris, contactsNames, null);
        }
    }

    /**
     * Unblock contacts
     * @param context Instance of the application context
     * @param uris Instance of {@link List} of numbers to be unblocked
     * @param contactsNames String containing the names to be displayed on notification
     * @param unblockAction Instance of the {@link Runnable} class that will be executed after contacts have been unblocked
     */
    public static void unblockContacts(final Activity context, final List<URI> uris, final String contactsNames, final Runnable unblockAction) {

        DialogUtils.showLoadingDialog(context, context.getString(R.string.dialog_unblocking));
        new Thread(new Runnable() {
            public void run() {

                // Counted before any request is sent: the contacts that are fully blocked now and
                // hold one of the URIs. This set feeds the first value of the analytics event.
                final Set<Contact> contacts = ContactManager.getInstance().getCachedContacts();
                final Set<Contact> contactsUnblocked = new HashSet<>();

                // Get contacts unblocked
                for (Contact contact : contacts) {
                    if (BlackListManager.getInstance().isBlocked(contact)) {
                        for (URI uri : uris) {
                            // The contains check keeps a contact from being added twice when
                            // several URIs match it. The HashSet would ignore a duplicate anyway.
                            if (contact.hasNumber(uri.getUsername()) && !contactsUnblocked.contains(contact)) {
                                contactsUnblocked.add(contact);
                            }
                        }
                    }
                }

                // Unblock numbers, only the last one gets the completion action
                for (int i = 0; i < uris.size(); i++) {
                    // The completion is attached to the last URI's callback only. It runs whatever
                    // that callback reports as success.
                    unblockContact(uris.get(i), i == uris.size() - 1
                            ? new Runnable() {
                        @Override public void run() {

                            // Update UI
                            context.runOnUiThread(new Runnable() {
                                @Override public void run() {

                                    // Remove loading dialog
                                    DialogUtils.dismissLoadingDialog();

                                    // Show unblocked contact notification toast
                                    showContactUnblockedToast(context, contactsNames);

                                    // Trigger given action
                                    if (unblockAction != null) {
                                        unblockAction.run();
                                    }
                                }
                            });

                            // Get updated blocked list
                            int blockedContacts = 0;
                            // Recounted after the requests: contacts still fully blocked, out of
                            // the same cached snapshot.
                            for (Contact contact : contacts) {
                                if (BlackListManager.getInstance().isBlocked(contact)) {
                                    blockedContacts++;
                                }
                            }
                            // Contacts that have no numbers also count as unblocked here. For
                            // example, 10 cached contacts with 3 blocked give 7.
                            int unblockedContacts = contacts.size() - blockedContacts;

                            // Notify analytics engine
                            UXReport.sendUnblockedContactsEvent(contactsUnblocked.size(),
                                    blockedContacts,
                                    unblockedContacts,
                                    sUnblockAction);
                        }
                    } : null);
                }
            }
        }).start();
    }

    /**
     * Unblock single contact
     * @param contactUri URI to be unblocked
     * @param unblockAction Instance of the {@link Runnable} class that will be executed after contacts have been unblocked
     */
    public static void unblockContact(URI contactUri, final Runnable unblockAction) {

        // The success flag and masks are ignored. The action runs after any completion.
        BlackListManager.getInstance().unblock(contactUri, new BlacklistAPI.BlacklistOperationCallback() {
            @Override public void onBlacklistOperation(URI uri, boolean success, long old_mask, long new_mask) {
                if (unblockAction != null) {
                    unblockAction.run();
                }
            }
        });
    }

    /**
     * Block contacts
     * @param context Instance of the application context
     * @param uris Instance of {@link List} of numbers to be blocked
     * @param blockAction Instance of the {@link Runnable} class that will be executed after contacts have been blocked
     */
    private static void blockContacts(final Activity context, final List<URI> uris, final Runnable blockAction) {

        DialogUtils.showLoadingDialog(context, context.getString(R.string.dialog_blocking));
        new Thread(new Runnable() {
            public void run() {

                final Set<Contact> contacts = ContactManager.getInstance().getCachedContacts();
                final Set<Contact> contactsBlocked = new HashSet<>();

                // Get contacts blocked
                for (Contact contact : contacts) {
                    // Counted before blocking: contacts not yet fully blocked that hold one of the
                    // URIs. These are the contacts this call is expected to block.
                    if (!BlackListManager.getInstance().isBlocked(contact)) {
                        for (URI uri : uris) {
                            if (contact.hasNumber(uri.getUsername()) && !contactsBlocked.contains(contact)) {
                                contactsBlocked.add(contact);
                            }
                        }
                    }
                }

                // Block numbers, only the last one gets the completion action
                for (int i = 0; i < uris.size(); i++) {
                    // Only the last URI carries the completion. Earlier URIs pass null, so their
                    // callbacks do nothing.
                    blockContact(uris.get(i), i == uris.size() - 1
                            ? new Runnable() {
                        @Override public void run() {

                            // Update UI
                            context.runOnUiThread(new Runnable() {
                                @Override public void run() {

                                    // Remove loading dialog
                                    DialogUtils.dismissLoadingDialog();

                                    // Trigger given action
                                    if (blockAction != null) {
                                        blockAction.run();
                                    }
                                }
                            });

                            // Get updated blocked list
                            int blockedContacts = 0;
                            for (Contact contact : contacts) {
                                if (BlackListManager.getInstance().isBlocked(contact)) {
                                    blockedContacts++;
                                }
                            }
                            // For example, 10 cached contacts with 4 fully blocked give 6.
                            int unblockedContacts = contacts.size() - blockedContacts;

                            // Notify analytics engine
                            UXReport.sendBlockedContactsEvent(contactsBlocked.size(),
                                    blockedContacts,
                                    unblockedContacts,
                                    sBlockAction);
                        }
                    } : null);
                }
            }
        }).start();
    }

    /**
     * Block single contact
     * @param contactUri URI to be blocked
     * @param blockAction Instance of the {@link Runnable} class that will be executed after contacts have been blocked
     */
    private static void blockContact(URI contactUri, final Runnable blockAction) {

        // The action runs whether or not the block succeeded.
        BlackListManager.getInstance().block(contactUri, new BlacklistAPI.BlacklistOperationCallback() {
            @Override public void onBlacklistOperation(URI uri, boolean success, long old_mask, long new_mask) {
                if (blockAction != null) {
                    blockAction.run();
                }
            }
        });
    }

    /**
     * Show toast notification for blocked contact
     * @param context Instance of the application context
     * @param contactName Name of the blocked contact
     */
    public static void showContactBlockedToast(Context context, String contactName) {
        Toast.makeText(context, contactName + " " + context.getString(R.string.toast_contact_blocked),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Show toast notification for unblocked contact
     * @param context Instance of the application context
     * @param contactName Name of the unblocked contact
     */
    public static void showContactUnblockedToast(Context context, String contactName) {
        Toast.makeText(context, contactName + " " + context.getString(R.string.toast_contact_unblocked),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Get all numbers from contacts
     * @param uri URI to check for
     * @param onlyBlocked whether only blocked numbers should be considered
     * @return Instance of {@link Set} containing all URIs
     */
    public static Set<URI> getAllNumbersFromContacts(URI uri, boolean onlyBlocked) {
        // Wraps the single URI so both overloads share one implementation.
        List<URI> uris = new ArrayList<>();
        uris.add(uri);
        return getAllNumbersFromContacts(uris, onlyBlocked);
    }

    /**
     * Get all numbers from contacts
     * @param uris List of URIs to check for
     * @param onlyBlocked whether only blocked numbers should be considered
     * @return Instance of {@link Set} containing all URIs
     */
    public static Set<URI> getAllNumbersFromContacts(List<URI> uris, boolean onlyBlocked) {

        Set<URI> allNumbers = new HashSet<>();
        for (URI uri : uris) {
            if (onlyBlocked && !BlackListManager.getInstance().isBlocked(uri)) {
                continue;
            }
            // The lookup uses the username part of the URI. Without a cached contact, the URI
            // itself is returned unchanged.
            Contact contact = ContactUtils.getCachedContact(uri.getUsername());
            if (contact != null) {
                for (PhoneNumber number : contact.getNumbers()) {
                    allNumbers.add(number.toUri());
                }
            } else {
                allNumbers.add(uri);
            }
        }

        return allNumbers;
    }

    /**
     * Get the names from contacts
     * @param uris List of URIs to get the names from
     * @param onlyBlocked whether only blocked numbers should be considered
     * @return A string with the names of the contacts
     */
    public static String getNamesFromContacts(List<URI> uris, boolean onlyBlocked) {
        String names = "";
        for (URI uri : uris) {
            if (onlyBlocked && !BlackListManager.getInstance().isBlocked(uri)) {
                continue;
            }
            // A separator is added only before the second and later names, so the result never
            // starts or ends with ", ".
            if (names.length() > 0) {
                names += ", ";
            }

            Contact contact = ContactUtils.getCachedContact(uri.getUsername());
            if (contact != null) {
                names += contact.getDisplayName();
            } else {
                names += ContactUtils.getContactName(uri);
            }
        }
        return names;
    }

    /**
     * Set block contact action name, will be used by UX events
     * @param action Name of the block contact action
     */
    public static void setBlockContactsAction(String action) {
        sBlockAction = action;
    }

    /**
     * Set unblock contact action name, will be used by UX events
     * @param action Name of the unblock contact action
     */
    public static void setUnblockContactsAction(String action) {
        sUnblockAction = action;
    }
}
