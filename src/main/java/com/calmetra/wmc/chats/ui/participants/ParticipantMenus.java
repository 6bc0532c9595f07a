/*
 * Static helpers for a group chat's participant list: two comparators that order participants by
 * name, and a builder for the long-press options menu of one participant row. The menu is built
 * with DialogConfig.Builder and handed to DialogManager. It has a message entry and a call entry,
 * plus a contact entry chosen by whether the participant is saved. Each of its key, cancel and
 * dismiss actions re-enables swiping on the ContactInfoFragment, which the caller turns off when
 * it opens the menu.
 */
package com.calmetra.wmc.chats.ui.participants;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.PhoneNumberUtils;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.balloon.GroupParticipantItem;
import com.calmetra.wmc.chats.balloon.ParticipantSortItem;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;

import java.util.Comparator;

public class ParticipantMenus {

    public static int getTotalMessagesHistoryFilter() {
        // Combined bit mask of the message history filter flags
        return 212995;
    }

    /**
     * Looks up each participant's contact through ChatManager on every comparison, and uses the
     * display name when a contact exists and the raw username otherwise. String.compareTo orders
     * by character code, so upper case sorts before lower case: "Zoe" comes before "adam".
     */
    public static Comparator<GroupChatParticipant> getGroupChatParticipantsListComparator() {
        return new Comparator<GroupChatParticipant>() {
            @Override
            public int compare(GroupChatParticipant gcParticipant1, GroupChatParticipant gcParticipant2) {
                Contact contact1 = ChatManager.getInstanceInternal().getContactInfo(gcParticipant1.getUri().getUsername());
                Contact contact2 = ChatManager.getInstanceInternal().getContactInfo(gcParticipant2.getUri().getUsername());
                String name1 = contact1 != null ? contact1.getDisplayName() : gcParticipant1.getUri().getUsername();
                String name2 = contact2 != null ? contact2.getDisplayName() : gcParticipant2.getUri().getUsername();
                return name1.compareTo(name2);
            }
        };
    }

    /**
     * Participants with no contact sort after all saved ones and compare equal to each other;
     * saved ones are ordered by display name. For items whose contacts are Bob, none and Ann, the
     * order becomes Ann, Bob, none.
     */
    public static Comparator<ParticipantSortItem> getComparatorUnsavedContactsAtEnd() {
        return new Comparator<ParticipantSortItem>() {
            @Override
            public int compare(@NonNull ParticipantSortItem gcParticipantItem1, @NonNull ParticipantSortItem gcParticipantItem2) {
                if (gcParticipantItem1.getContact() == null && gcParticipantItem2.getContact() == null) {
                    return 0;
                } else if (gcParticipantItem1.getContact() == null) {
                    return 1;
                } else if (gcParticipantItem2.getContact() == null) {
                    return -1;
                }

                return gcParticipantItem1.getContact().getDisplayName().compareTo(gcParticipantItem2.getContact().getDisplayName());
            }
        };
    }

    public static void createContactCardOptionsMenu(final ContactInfoFragment infoFragment, View view,
                                                    final GroupParticipantItem item) {
        // Without an attached activity no strings can be loaded and no activity started, so no
        // menu is shown.
        if (infoFragment == null || infoFragment.getActivity() == null) {
            return;
        }

        // Moves the view's local drawing rectangle into screen coordinates so that its top can
        // position the dialog; a view at screen position (0, 400) gives a top offset of 400.
        int[] location = new int[2];
        Rect rect = new Rect();
        view.getLocationOnScreen(location);
        view.getDrawingRect(rect);
        rect.offset(location[0], location[1]);

        final DialogConfig.Builder builder = new DialogConfig.Builder(3, 2).dialogId("Chat list action bar actions")
                .persistent(false).setDialogOnMiddle(true)
                .setOffsetTop(rect.top).setChoiceMode(3);

        // The menu labels use the contact's first name, or the participant's username when no
        // contact is saved.
        String name = item.getContact() != null ? item.getContact().getFirstName(): item.getGcParticipant().getUri().getUsername();

        builder.addItem(infoFragment.getActivity().getString(R.string.contact_card_message_to, name),
                new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment fragment) {
                        // Each entry dismisses the dialog before it acts, so the menu is gone when
                        // the next screen or the call starts.
                        DialogManager.dismissDialog(fragment);
                        infoFragment.getActivity().startActivity(IntentUtils.openChatAndKeyboard(infoFragment.getActivity(), item.getGcParticipant().getUri()));
                    }
                });

        builder.addItem(infoFragment.getActivity().getString(R.string.contact_card_call, name), new SelectionListener() {
            @Override
            public void onSelection(DialogFragment fragment) {
                DialogManager.dismissDialog(fragment);
                AppUtils.startCsCall(infoFragment.getActivity(), item.getGcParticipant().getUri().getUsername(), true, "chat");
            }
        });

        // The third entry opens the saved contact, or offers to add one only when the username is
        // a valid phone number and the NamekUtils check is false; otherwise the menu keeps just
        // the message and call entries.
        if (item.getContact() != null) {
            builder.addItem(infoFragment.getActivity().getString(R.string.chat_more_option_go_to_contact),
                    new SelectionListener() {
                        @Override
                        public void onSelection(final DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);
                            infoFragment.getActivity().startActivity(IntentUtils.openNativeContactDetails(item.getContact().getId()));
                        }
                    });
        } else if (PhoneNumberUtils.isValidNumber(item.getGcParticipant().getUri().getUsername()) && !NamekUtils.isNamekContact(item.getGcParticipant().getUri())) {
            builder.addItem(infoFragment.getString(R.string.chat_more_option_add_contact),
                    new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);

                            // Without contacts permission the add-contact screen is not opened;
                            // the permission is requested instead.
                            if (PermissionHelper.hasPermission(infoFragment.getActivity(), PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
                                infoFragment.getActivity().startActivity(IntentUtils.addOrEditContact(item.getGcParticipant().getUri()));
                            } else {
                                PermissionHelper.requestPermissionOrShowBottomSnackbar(infoFragment.getActivity(), PermissionHelper.PermissionType.PERMISSION_CONTACTS, 50);
                            }
                        }
                    });
        }

        // Key, cancel and dismiss all re-enable swiping before closing, which undoes the
        // disableSwipe(true) set when the menu was opened by a long press.
        builder.setKeyAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment fragment) {
                infoFragment.disableSwipe(false);
                DialogManager.dismissDialog(fragment);
            }
        });

        builder.setCancelAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment fragment) {
                infoFragment.disableSwipe(false);
                DialogManager.dismissDialog(fragment);
            }
        });

        builder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment fragment) {
                infoFragment.disableSwipe(false);
                DialogManager.dismissDialog(fragment);
            }
        });

        DialogManager.createDialog(builder.build());
    }
}
