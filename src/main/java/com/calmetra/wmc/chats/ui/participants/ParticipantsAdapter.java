/*
 * Binds the participant section of a chat info screen: an add-participant row and one row per
 * group chat participant. The rows come from a list of ItemHolder objects whose index field serves
 * as the view type (1 and 3). The list belongs to the caller, and updateGcParticipantsList and
 * updateTalkMaster rewrite it in place under a lock on the class object before asking the
 * RecyclerView to redraw. On a participant row, a tap opens the native contact or add-contact
 * screen, the call icon starts a call, and a long press opens the menu from ParticipantMenus,
 * which also toggles swiping on the owning fragment.
 */
package com.calmetra.wmc.chats.ui.participants;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.chats.balloon.GroupParticipantItem;
import com.calmetra.wmc.chats.balloon.ParticipantSortItem;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ItemHolder;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller, not copied; the update methods below add and remove entries in it
     * directly, so anyone else holding the list sees those changes.
     */
    private final List<ItemHolder> items;
    private Activity activity;
    private ContactInfoFragment fragment;

    public ParticipantsAdapter(ContactInfoFragment fragment, List<ItemHolder> items) {
        // The activity is read only once, here, so the fragment must already be attached when the
        // adapter is built.
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        // View types match ItemHolder.index: 1 is the add-participant row and 3 is a participant
        // row; no holder is created for any other type.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_info_add_participant_row, parent, false);
                viewHolder = new AddParticipantViewHolder(view);
                break;

            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_info_participant_row, parent, false);
                viewHolder = new ParticipantViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // getItem returns null past the end of the list, and in that case the holder is left as it
        // is.
        final ItemHolder item = getItem(position);
        if (item != null) {
            switch (item.index) {
                case 1:
                    // The instanceof checks keep a holder of another type from being filled with
                    // this item's data.
                    if (viewHolder instanceof AddParticipantViewHolder) {
                        AddParticipantViewHolder addParticipantHolder = (AddParticipantViewHolder) viewHolder;
                        addParticipantHolder.textView.setText(activity.getString(R.string.contacts_add_participant));
                        addParticipantHolder.separatorView.setVisibility(View.VISIBLE);
                        addParticipantHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The picker is only reachable from GroupChatActivity, so in any
                                // other host the tap does nothing; without contacts permission the
                                // permission is requested instead.
                                if (activity instanceof GroupChatActivity) {
                                    if (PermissionHelper
                                            .hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
                                        ((GroupChatActivity) activity).openAddParticipantsPicker();
                                    } else {
                                        PermissionHelper.requestPermissionOrShowBottomSnackbar(activity,
                                                PermissionHelper.PermissionType.PERMISSION_CONTACTS,
                                                activity.findViewById(android.R.id.content),
                                                PermissionHelper.PermissionType.PERMISSION_CONTACTS.requestCode);
                                    }
                                }
                            }
                        });
                    }
                    break;
                case 3:
                    if (viewHolder instanceof ParticipantViewHolder) {
                        final ParticipantViewHolder p = (ParticipantViewHolder) viewHolder;
                        // Relies on every index-3 holder being a GroupParticipantItem, which is
                        // the type updateGcParticipantsList adds.
                        final GroupParticipantItem participantItem = (GroupParticipantItem) item;
                        // -1 marks a participant with no saved contact; it selects the add-contact
                        // route on tap and is passed to the photo loader.
                        long contactId = -1;
                        final URI uri = participantItem.getGcParticipant().getUri();
                        String displayName;
                        if (participantItem.getContact() != null) {
                            contactId = participantItem.getContact().getId();
                            displayName = ContactUtils.getContactNameFormatted(participantItem.getContact());
                        } else {
                            displayName = ContactUtils.getUriContactName(uri);
                        }
                        // A final copy, so the anonymous click listener can capture it.
                        final long finalContactId = contactId;
                        p.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (finalContactId != -1) {
                                    activity.startActivity(IntentUtils.openNativeContactDetails(finalContactId));
                                } else {
                                    activity.startActivity(IntentUtils.addOrEditContact(participantItem.getGcParticipant().getUri()));
                                }
                            }
                        });

                        p.addToContactsButton.setVisibility(participantItem.getContact() == null
                                ? View.VISIBLE
                                : View.GONE);

                        p.nameView.setText(displayName);
                        p.nameView.setCompoundDrawablePadding((int) AppUtils.convertDpToPixel(activity, 4.0f));

                        // Both branches set the drawables because rows are recycled: without the
                        // reset, a blocked icon would stay on a later, unblocked participant.
                        if (BlacklistManager.getInstance().isBlocked(participantItem.getGcParticipant().getUri())) {
                            p.nameView.setCompoundDrawablesWithIntrinsicBounds(AppContextHolder.getAttributeId(R.attr.actionBarImageBlockedContact), 0, 0, 0);
                        } else {
                            p.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }

                        p.photoView.setRoundedEnabled(true);
                        p.callIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.startCsCall(activity, uri.getUsername(), true, "chat");
                            }
                        });

                        // A participant in the left state gets the left label and the overlay; all
                        // others hide both, which again resets recycled rows.
                        if (participantItem.getGcParticipant().getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT) {
                            p.leftView.setVisibility(View.VISIBLE);
                            p.disabledOverlay.setVisibility(View.VISIBLE);
                        } else {
                            p.leftView.setVisibility(View.GONE);
                            p.disabledOverlay.setVisibility(View.GONE);
                        }

                        p.talkMasterIcon.setVisibility(participantItem.isTalkMaster() ? View.VISIBLE : View.GONE);

                        ContactUtils.loadContactPhoto(activity, contactId, p.photoView, uri);

                        // Opens the options menu anchored at the contact layout and turns off
                        // swiping; the menu's key, cancel and dismiss actions turn it back on.
                        p.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                ParticipantMenus.createContactCardOptionsMenu(fragment, p.contactLayout, participantItem);
                                fragment.disableSwipe(true);
                                // Returning true consumes the long press, so no ordinary click
                                // follows it.
                                return true;
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(final int position) {
        ItemHolder item = getItem(position);
        // Returns -1 for positions beyond the list.
        return item != null ? item.index : -1;
    }

    public ItemHolder getItem(final int position) {
        ItemHolder item = null;
        // Only positions at or past the end are guarded; with three items, position 3 yields null.
        if (position < items.size()) {
            item = items.get(position);
        }
        return item;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Sorts the caller's list in place with unsaved contacts last, then replaces every index-3
     * entry. Other entries, such as the add-participant row, keep their places, and the new
     * participants are appended at the end. For [add row, A, B] and a new list of Carl and an
     * unsaved number, the result is [add row, Carl, number].
     */
    public void updateGcParticipantsList(List<ParticipantSortItem> gcParticipantsList) {
        Collections.sort(gcParticipantsList, ParticipantMenus.getComparatorUnsavedContactsAtEnd());

        // The lock is the class object, so every adapter instance shares it; both update methods
        // hold it while they change the list.
        synchronized (ParticipantsAdapter.class) {
            // Removing through the iterator rather than through the list keeps the ongoing
            // iteration valid.
            Iterator<ItemHolder> itemIterator = items.iterator();
            while (itemIterator.hasNext()) {
                ItemHolder itemHolder = itemIterator.next();
                if (itemHolder.index == 3) {
                    itemIterator.remove();
                }
            }

            for (ParticipantSortItem item : gcParticipantsList) {
                items.add(new GroupParticipantItem(item.getGcParticipant(), item.getContact()));
            }
        }

        // One full redraw after the lock is released, since rows may have been both removed and
        // added.
        notifyDataSetChanged();
    }

    /**
     * Marks as talk master exactly the participants whose URI equals the given one and clears the
     * flag on all others, then redraws the whole list.
     */
    public void updateTalkMaster(URI uri) {
        synchronized (ParticipantsAdapter.class) {
            for (ItemHolder item : items) {
                if (item.index == 3) {
                    GroupParticipantItem participantItem = (GroupParticipantItem) item;
                    participantItem.setTalkMaster(participantItem.getGcParticipant().getUri().equals(uri));
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Caches the participant row's child views, which are looked up once per inflated row.
     */
    private static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout contactLayout;
        private final RoundedImageView photoView;
        private final TextView nameView;
        private final TextView leftView;
        private final TextView addToContactsButton;
        private final ImageView callIcon;
        private final View disabledOverlay;
        private final View talkMasterIcon;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            contactLayout = (RelativeLayout) itemView.findViewById(R.id.rl_participant_contact);
            photoView = (RoundedImageView) itemView.findViewById(R.id.iv_participant_photo);
            nameView = (TextView) itemView.findViewById(R.id.tv_participant_name);
            leftView = (TextView) itemView.findViewById(R.id.tv_participant_left);
            addToContactsButton = (TextView) itemView.findViewById(R.id.button_add_to_contacts);
            callIcon = (ImageView) itemView.findViewById(R.id.call_icon);
            disabledOverlay = itemView.findViewById(R.id.v_disabled_overlay);
            talkMasterIcon = itemView.findViewById(R.id.ic_talk_master);
        }
    }

    /**
     * Caches the separator and the label of the add-participant row.
     */
    private static final class AddParticipantViewHolder extends RecyclerView.ViewHolder {
        int viewType = 1;
        View separatorView;
        TextView textView;

        AddParticipantViewHolder(View itemView) {
            super(itemView);
            separatorView = itemView.findViewById(R.id.v_separator);
            textView = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }
}
