/*
 * Feeds an expandable list with group rows built from a shared list of ParentItem entries, where
 * the entry at position 0 is treated as a ParticipantsItem whose children are ParticipantItem
 * rows, and any further entries are drawn as button rows for adding participants or leaving the
 * group. getGroupView inflates a layout according to each entry's parentType and reuses a recycled
 * view only when its tagged holder was built for that same type, then binds text, icons and click
 * handlers on every call. getChildView binds one participant row and, on tap, opens the contact's
 * details or a screen to add the participant as a contact. updateGcParticipantsList, removeButtons
 * and addButtons change the list in place and then call notifyDataSetChanged so the list view
 * redraws.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.object.GroupChatParticipantContact;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.object.AddContactItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.ChildItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.LeaveGroupItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.ParentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.ParticipantItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.ParticipantsItem;
import com.calmetra.wmc.components.EllipsizingTextView;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.List;

/**
 * Custom adapter for the Shared Content list in the GC
 */
public class GroupChatInfoAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater mInflater;
    /**
     * Kept by reference, not copied, so the caller and this adapter share the same list, and the
     * mutating methods below change the caller's list too.
     */
    private final List<ParentItem> mItemList;
    /**
     * Supplies the inflater, receives button taps through instanceof checks, and is passed to
     * photo loading.
     */
    private Activity mActivity;

    public GroupChatInfoAdapter(Activity activity, List<ParentItem> gcParticipants) {
        this.mActivity = activity;
        this.mInflater = LayoutInflater.from(mActivity);
        this.mItemList = gcParticipants;
    }

    @Override
    public int getGroupCount() {
        return mItemList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Calls size() on each group's child list, so every ParentItem must return a non-null
        // list; an out-of-range groupPosition throws.
        return mItemList.get(groupPosition).getChildItemList().size();
    }

    @Override
    public ParentItem getGroup(int groupPosition) {
        return mItemList.get(groupPosition);
    }

    @Override
    public ChildItem getChild(int groupPosition, int childPosition) {
        return mItemList.get(groupPosition).getChildItemList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is unique only within its group; for example, the first child of every group
        // has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        ParentItem parentItem = getGroup(groupPosition);

        // Inflates anew when there is no recycled view, when it has no holder tag, or when its
        // holder was made for another parentType; for example, a recycled PARTICIPANTS row offered
        // for an ADD_CONTACT group is dropped, because its holder has no button fields.
        if(convertView == null || convertView.getTag() == null || ((ViewHolder) convertView.getTag()).parentType != parentItem.parentType) {
            switch(parentItem.parentType) {

                case PARTICIPANTS:
                    convertView = mInflater.inflate(R.layout.shared_content_participants_parent_item, parent, false);
                    ParticipantsViewHolder participantsViewHolder = new ParticipantsViewHolder();
                    participantsViewHolder.parentType = ParentItem.ITEM_TYPE.PARTICIPANTS;
                    participantsViewHolder.title = (EllipsizingTextView) convertView.findViewById(R.id.tv_title);
                    participantsViewHolder.subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
                    participantsViewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    holder = participantsViewHolder;
                    break;

                case ADD_CONTACT:
                    // Both button types use the same layout, and their holders differ only in the
                    // parentType stored for the reuse check.
                    convertView = mInflater.inflate(R.layout.shared_content_gc_button_item, parent, false);
                    ButtonViewHolder addButtonViewHolder = new ButtonViewHolder();
                    addButtonViewHolder.parentType = ParentItem.ITEM_TYPE.ADD_CONTACT;
                    addButtonViewHolder.separator = convertView.findViewById(R.id.v_separator);
                    addButtonViewHolder.text = (TextView) convertView.findViewById(R.id.tv_text);
                    addButtonViewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    holder = addButtonViewHolder;
                    break;

                case LEAVE_GROUP:
                    convertView = mInflater.inflate(R.layout.shared_content_gc_button_item, parent, false);
                    ButtonViewHolder leaveButtonViewHolder = new ButtonViewHolder();
                    leaveButtonViewHolder.parentType = ParentItem.ITEM_TYPE.LEAVE_GROUP;
                    leaveButtonViewHolder.separator = convertView.findViewById(R.id.v_separator);
                    leaveButtonViewHolder.text = (TextView) convertView.findViewById(R.id.tv_text);
                    leaveButtonViewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    holder = leaveButtonViewHolder;
                    break;

                default:
                    // An unknown type returns no view at all, before anything is inflated or
                    // bound.
                    return null;
            }

            // Stores the holder so the type check above can match it when this view comes back
            // recycled.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding runs on every call, whether the view was just inflated or reused, so each field
        // is reset for the current group.
        switch(parentItem.parentType) {
            case PARTICIPANTS:
                ParticipantsViewHolder participantsViewHolder = (ParticipantsViewHolder) holder;
                ParticipantsItem participantsItem = (ParticipantsItem) parentItem;
                participantsViewHolder.title.setText(participantsItem.getGcTitle());
                participantsViewHolder.subtitle.setText(participantsItem.getParticipantsText());
                // The icon tracks the expanded state, and the participants subtitle is shown only
                // while the group is collapsed.
                participantsViewHolder.icon.setImageResource(isExpanded ? R.drawable.vf_ic_expand : R.drawable.vf_ic_collapse);
                participantsViewHolder.subtitle.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

                break;

            case ADD_CONTACT:
                ButtonViewHolder addButtonViewHolder = (ButtonViewHolder) holder;
                // Each button case sets icon and separator visibility explicitly, because a
                // recycled button view may still carry the other case's settings: ADD_CONTACT
                // shows the icon and hides the separator, LEAVE_GROUP does the reverse.
                addButtonViewHolder.icon.setVisibility(View.VISIBLE);
                addButtonViewHolder.text.setText(parent.getContext().getString(R.string.contacts_add_contact));
                addButtonViewHolder.separator.setVisibility(View.GONE);
                // A new listener replaces the old one on each bind; the tap does nothing unless
                // the activity is a GroupChatActivity.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mActivity instanceof GroupChatActivity) {
                            ((GroupChatActivity) mActivity).openAddParticipantsPicker();
                        }
                    }
                });

                break;

            case LEAVE_GROUP:
                ButtonViewHolder leaveButtonViewHolder = (ButtonViewHolder) holder;
                leaveButtonViewHolder.icon.setVisibility(View.GONE);
                leaveButtonViewHolder.text.setText(parent.getContext().getString(R.string.group_chat_leave_group));
                leaveButtonViewHolder.separator.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving needs only BaseChatActivity, a wider check than the add
                        // button's.
                        if(mActivity instanceof BaseChatActivity) {
                            ((BaseChatActivity) mActivity).leaveGroupChat();
                        }
                    }
                });
                break;

            default:
                break;
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        ParticipantViewHolder participantViewHolder;
        // Any recycled view is reused without checking its tag, because every child row uses the
        // same participant layout.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.shared_content_gc_participant_item, parent, false);
            participantViewHolder = new ParticipantViewHolder();
            participantViewHolder.separator = convertView.findViewById(R.id.v_separator);
            participantViewHolder.participantContactLayout = (RelativeLayout) convertView.findViewById(R.id.rl_participant_contact);
            participantViewHolder.image = (RoundedImageView) convertView.findViewById(R.id.iv_participant_photo);
            participantViewHolder.name = (TextView) convertView.findViewById(R.id.tv_participant_name);
            participantViewHolder.number = (TextView) convertView.findViewById(R.id.tv_participant_number);
            convertView.setTag(participantViewHolder);
        } else {
            participantViewHolder = (ParticipantViewHolder) convertView.getTag();
        }

        final ParticipantItem item = (ParticipantItem) getChild(groupPosition, childPosition);

        // On tap, the contact id comes from the item's contact, or else from a ChatManager lookup
        // by the participant's URI username, with -1 meaning none was found; a known id opens
        // native contact details, otherwise the add-or-edit screen opens for the participant URI.
        participantViewHolder.participantContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long contactId = -1;

                if (item.getContact() != null) {
                    contactId = item.getContact().getId();
                } else {
                    Contact mContact = ChatManager.getInstanceInternal().getContactInfo(item.getGcParticipant().getUri().getUsername());
                    if (mContact != null) {
                        contactId = mContact.getId();
                    }
                }

                if (contactId != -1) {
                    parent.getContext().startActivity(IntentCreator.openNativeContactDetails(contactId));
                } else {
                    parent.getContext().startActivity(IntentCreator.addOrEditContact(item.getGcParticipant().getUri()));
                }

            }
        });

        // The URI for the photo is the contact's first number, or its display name when it has no
        // numbers, or the participant's own URI when there is no contact.
        URI uri;
        if(item.getContact() != null) {
            if(item.getContact().getNumbers().size() > 0) {
                uri = new URI(item.getContact().getNumbers().get(0).getValue());
            } else {
                uri = new URI(item.getContact().getDisplayName());
            }
        } else {
            uri = item.getGcParticipant().getUri();
        }

        // The id stays -1 when there is no contact, and it is passed as such to loadContactPhoto
        // along with the URI.
        long id = -1;
        String contactName;
        if (item.getContact() == null) {
            contactName = ContactUtils.getUriContactName(uri);
        } else {
            id = item.getContact().getId();
            contactName = item.getContact().getDisplayName();
        }

        participantViewHolder.name.setText(contactName);

        // When the displayed name equals the participant's username, the second line is hidden so
        // the same text does not appear twice; otherwise the username is shown under the name.
        if(contactName.equals(item.getGcParticipant().getUri().getUsername())) {
            participantViewHolder.number.setVisibility(View.GONE);
        } else {
            participantViewHolder.number.setVisibility(View.VISIBLE);
            participantViewHolder.number.setText(item.getGcParticipant().getUri().getUsername());
        }

        participantViewHolder.image.setRoundedEnabled(true);
        ContactUtils.loadContactPhoto(mActivity, id, participantViewHolder.image, uri);
        // Only the last child of the group shows a separator, which closes off the participants
        // block.
        participantViewHolder.separator.setVisibility(isLastChild ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child in a group takes its selectability from the group's first child; a group
        // with no children makes get(0) throw.
        return mItemList.get(groupPosition).getChildItemList().get(0).isChildSelectable();
    }

    /**
     * Update the list of participants in the GC info
     *
     * @param gcParticipants The list of GC participants
     */
    public void updateGcParticipantsList(List<GroupChatParticipantContact> gcParticipants) {
        // Assumes position 0 holds the ParticipantsItem, so the cast throws otherwise; its
        // children are cleared and rebuilt from the new list in order.
        ParticipantsItem participantsArrayItem = (ParticipantsItem) mItemList.get(0);
        participantsArrayItem.getChildItemList().clear();
        for(GroupChatParticipantContact participantContact : gcParticipants) {
            participantsArrayItem.getChildItemList().add(new ParticipantItem(participantContact.getGcParticipant(), participantContact.getContact()));
        }
        notifyDataSetChanged();
    }

    /**
     * Remove the "Add contact" and "Leave Group" buttons
     */
    public void removeButtons() {
        // Acts only when both buttons are present; index 2 is removed before index 1 because
        // removing 1 first would shift the leave entry down, leaving size 2 so that remove(2)
        // would throw.
        if(mItemList.size() == 3) {
            mItemList.remove(2);
            mItemList.remove(1);
            notifyDataSetChanged();
        }
    }

    /**
     * Add the "Add contact" and "Leave Group" buttons
     */
    public void addButtons() {
        // Acts only when just the participants group remains; adding the add entry first and the
        // leave entry second puts them at indexes 1 and 2, the positions removeButtons expects.
        if(mItemList.size() == 1) {
            AddContactItem addContactItem = new AddContactItem();
            LeaveGroupItem leaveGroupItem = new LeaveGroupItem();
            mItemList.add(addContactItem);
            mItemList.add(leaveGroupItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Base holder for group rows, carrying the type that getGroupView compares before reusing a
     * view.
     */
    private static class ViewHolder {
        ParentItem.ITEM_TYPE parentType;
    }

    /**
     * Child rows use this holder; it does not extend ViewHolder because child views are reused
     * without a type check.
     */
    private static final class ParticipantViewHolder {
        View separator;
        RelativeLayout participantContactLayout;
        RoundedImageView image;
        TextView name;
        TextView number;
    }

    private static final class ParticipantsViewHolder extends ViewHolder {
        EllipsizingTextView title;
        TextView subtitle;
        ImageView icon;
    }

    private static final class ButtonViewHolder extends ViewHolder {
        View separator;
        TextView text;
        ImageView icon;
    }

}
