/*
 * Shows the blocked contacts and lets the user unblock either a selection or all of them. Once the
 * activity exists, it builds the list on a BlockedContactsAdapter, configures two action bars and
 * starts a ChatListLoader thread. That thread loads spam-filtered history and passes the converted
 * entries to the adapter on the UI thread. The main bar switches between enabled and disabled edit
 * and more actions, depending on whether the list has entries. The edit action or a long click
 * enters edit mode, which shows a second bar whose OK action unblocks the selected contacts.
 * Broadcasts either reload the list or close the screen.
 */
package com.calmetra.wmc.blacklist.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.chatlist.RecentEntryClickListener;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomLinearLayoutManager;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of blocked contacts. The user can edit this list by unblocking selected contacts.
 */
public class BlackListFragment extends BaseFragment implements RecentEntryClickListener {

    /**
     * Created in setupList. onResume and onOptionsPressed tolerate it being null; most other
     * methods expect it to exist.
     */
    private BlockedContactsAdapter adapter;
    /**
     * Captured in onActivityCreated and used for view lookups, strings and receiver registration.
     * It is also read inside the loader's callback.
     */
    private FragmentActivity activity;

    private BroadcastReceiver contactBlockedReceiver;

    /**
     * The main bar, which holds the edit and more actions. deleteActionBar is the edit-mode bar
     * and stays hidden outside edit mode.
     */
    private ActionBar actionBar;
    private ActionBar deleteActionBar;
    private IAction moreAction;
    private IAction disabledUnblockAction;
    private IAction editAction;
    private IAction disabledEditAction;
    private IAction disabledMoreAction;
    private IAction unblockSelectedAction;

    /**
     * True while the overflow dialog is treated as open. It stops the menu from opening twice and
     * lets the menu key close the dialog instead.
     */
    private boolean overflowMenuShown = false;

    private BroadcastReceiver historyReloadReceiver;

    /**
     * Set when an entry is clicked, so that the next onResume reloads the list exactly once.
     */
    private boolean reloadPending = false;

    private ChatListLoader chatListLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_blocked_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        if (activity != null) {
            setupList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the action bar's actions, which onPause removes. A null adapter counts as an
        // empty list.
        if (adapter != null && !adapter.isEmpty()) {
            updateActionsForContacts(true);
        } else {
            updateActionsForContacts(false);
        }

        // The reload runs on a new thread, and the field now points to it.
        if (reloadPending) {
            chatListLoader = new ChatListLoader();
            chatListLoader.start();
            reloadPending = false;
        }
    }

    /**
     * Swaps enabled and disabled variants so that one edit action and one more action are present.
     * For example, with contacts the edit action is added if missing and the disabled edit action
     * is removed; without contacts the reverse happens. The cached getters return the same
     * instance on every call, so hasAction and removeAction refer to the object that was added.
     * moreAction is kept in a field for the same reason, because createMoreAction builds a new
     * object per call.
     */
    private void updateActionsForContacts(boolean hasContacts) {
        if (hasContacts) {
            if (!actionBar.hasAction(createEditAction())) {
                actionBar.addAction(createEditAction());
            }

            if (actionBar.hasAction(getDisabledEditMenuAction())) {
                actionBar.removeAction(getDisabledEditMenuAction());
            }

            if (!actionBar.hasAction(moreAction)) {
                actionBar.addAction(moreAction);
            }

            if (actionBar.hasAction(createDisabledMoreAction())) {
                actionBar.removeAction(createDisabledMoreAction());
            }
        } else {
            if (!actionBar.hasAction(getDisabledEditMenuAction())) {
                actionBar.addAction(getDisabledEditMenuAction());
            }

            if (actionBar.hasAction(createEditAction())) {
                actionBar.removeAction(createEditAction());
            }

            if (!actionBar.hasAction(createDisabledMoreAction())) {
                actionBar.addAction(createDisabledMoreAction());
            }

            if (actionBar.hasAction(moreAction)) {
                actionBar.removeAction(moreAction);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops edit mode and its selection. The actions removed here are
        // rebuilt by onResume.
        hideEditMode();
        overflowMenuShown = false;
        actionBar.removeAllActions();
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered the way it was registered: the contact-blocked one through
        // LocalBroadcastManager, the reload one on the activity.
        if (contactBlockedReceiver != null) {
            LocalBroadcastManager.getInstance(WmcApplication.getContext()).unregisterReceiver(contactBlockedReceiver);
        }
        if (activity != null && historyReloadReceiver != null) {
            activity.unregisterReceiver(historyReloadReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Nulling moreAction makes onOptionsPressed skip the overflow menu after detach. cancel
        // only stops a pending loader from delivering results.
        moreAction = null;
        if (chatListLoader != null) {
            chatListLoader.cancel();
        }

        actionBar.removeAllActions();
    }

    @Override
    public void onOptionsPressed() {
        if (overflowMenuShown) {
            // Dismisses by the same id string that showOverflowMenu gives the dialog.
            DialogManager.dismissDialog("Chat list action bar actions");
            overflowMenuShown = false;
        } else if (moreAction != null && adapter != null && !adapter.isEmpty()) {
            moreAction.performAction(null);
        }
    }

    public boolean isElementSelected(URI contact) {
        // Tests membership by URI equality in the adapter's live selection list.
        return adapter.getSelectedContacts().contains(contact);
    }

    private void enterEditMode() {
        deleteActionBar.setVisibility(View.VISIBLE);

        // The OK action starts enabled only if a contact is already selected. That is the case
        // after a long click, which toggles the contact before calling this method.
        if (!adapter.getSelectedContacts().isEmpty()) {
            if (!deleteActionBar.hasAction(createUnblockSelectedAction())) {
                deleteActionBar.addAction(createUnblockSelectedAction());
            }
        } else {
            if (!deleteActionBar.hasAction(createDisabledUnblockAction())) {
                deleteActionBar.addAction(createDisabledUnblockAction());
            }
        }
        activity.findViewById(R.id.v_unblock_contacts_hint_separator).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.tv_unblock_contacts_hint).setVisibility(View.VISIBLE);

        // Rows are refreshed so that they rebind with the new mode.
        adapter.setEditMode(true);
        adapter.notifyDataSetChanged();
    }

    public void hideEditMode() {
        // Both OK variants are removed, because which one is showing depends on the selection.
        deleteActionBar.removeAction(createUnblockSelectedAction());
        deleteActionBar.removeAction(createDisabledUnblockAction());
        activity.findViewById(R.id.v_unblock_contacts_hint_separator).setVisibility(View.GONE);
        activity.findViewById(R.id.tv_unblock_contacts_hint).setVisibility(View.GONE);

        deleteActionBar.clearBackActionRippleAnimation();
        deleteActionBar.setVisibility(View.GONE);

        adapter.setEditMode(false);
        // clearSelectedContacts also notifies the adapter, which redraws the rows out of edit
        // mode.
        adapter.clearSelectedContacts();
    }

    public boolean isInEditMode() {
        return adapter.isInEditMode();
    }

    private void setupList() {
        TextView tvBlockHint = (TextView) activity.findViewById(R.id.tv_unblock_contacts_hint);
        // The hint string is parsed as HTML so that its markup is rendered.
        tvBlockHint.setText(Html.fromHtml(activity.getString(R.string.blocked_list_edit_mode_hint)));

        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.lv_base_list);

        adapter = new BlockedContactsAdapter(getActivity());

        adapter.setOnItemClickListener(this);
        adapter.setBlackListFragment(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Must run before the loader starts, because the loader's UI callback calls
        // updateActionsForContacts, which uses actionBar.
        setupActionBars();

        chatListLoader = new ChatListLoader();
        chatListLoader.start();

        // Close the screen when a contact gets blocked
        contactBlockedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts that carry the URI extra close the screen; the extra's value is
                // never read.
                if (activity != null && intent.hasExtra("com.ixvoza.messaging.intent.extra.URI")) {
                    activity.finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(WmcApplication.getContext()).registerReceiver(
                contactBlockedReceiver,
                new IntentFilter("contact_blocked")
        );

        // Register receiver for the broadcast with the history reload
        historyReloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each reload broadcast starts a fresh loader and replaces the field, so cancel in
                // onDetach reaches only the newest loader.
                chatListLoader = new ChatListLoader();
                chatListLoader.start();
            }
        };
        // Registered on the activity rather than the local manager, so it receives broadcasts sent
        // through the system.
        activity.registerReceiver(
                historyReloadReceiver,
                new IntentFilter("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY")
        );
    }

    /**
     * Keeps the OK action in step with the selection. For example, selecting the first contact
     * swaps the disabled variant for the enabled one. Selecting a second contact finds the enabled
     * one already present and changes nothing. Clearing the last selection brings the disabled
     * variant back.
     */
    public void toggleSelectedContact(URI contact) {
        adapter.toggleSelectedContact(contact);

        if (adapter.getSelectedContacts().isEmpty()) {
            deleteActionBar.removeAction(createUnblockSelectedAction());
            deleteActionBar.addAction(createDisabledUnblockAction());
        } else {
            if (!deleteActionBar.hasAction(createUnblockSelectedAction())) {
                deleteActionBar.removeAction(createDisabledUnblockAction());
                deleteActionBar.addAction(createUnblockSelectedAction());
            }
        }
    }

    private void setupActionBars() {
        deleteActionBar = (ActionBar) activity.findViewById(R.id.ab_actionbar_delete);
        actionBar = (ActionBar) activity.findViewById(R.id.ab_actionbar);

        // Both bars are looked up in the activity layout, and each is configured only if it is
        // found.
        if (deleteActionBar != null) {
            deleteActionBar.setVisibility(View.GONE);

            deleteActionBar.setOnClickListener(null);

            deleteActionBar.setDisplayShowHomeEnabled(false);
            deleteActionBar.setDisplayShowBackEnabled(true);

            deleteActionBar.setDisplayShowTitleEnabled(true);
            deleteActionBar.setTitle(activity.getString(R.string.blocked_list_edit_mode_title));
            deleteActionBar.setDisplayShowTitleIconEnabled(false);
            deleteActionBar.setDisplayShowSubtitleEnabled(false);
            deleteActionBar.animateShowLineBelow(false, 0);
            deleteActionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarDeleteCancelButton));
            deleteActionBar.setBackAction(createCancelAction());

            deleteActionBar.hideActions();
        }

        if (actionBar != null) {
            moreAction = createMoreAction();
            // Starts with the disabled variants until the loader reports entries.
            updateActionsForContacts(false);
        }
    }

    private void showOverflowMenu() {
        if (!isDetached() && activity != null) {
            // The dialog id set here is the key onOptionsPressed uses to dismiss the dialog.
            DialogConfig.Builder dialogConfig = new DialogConfig.Builder(3, 2)
                    .dialogId("Chat list action bar actions")
                    .persistent(false)
                    .setEventSubscription(true)
                    .setChoiceMode(3)
                    .setDialogOnTop(true)
                    .setDialogOnMiddle(false);

            dialogConfig.addItem(activity.getString(R.string.blocked_list_more_option_unblock_all), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // The flag is cleared so that a later more action can open the menu again.
                    overflowMenuShown = false;
                    DialogManager.dismissDialog(dialog);
                    unblockAllContacts();
                }
            });

            dialogConfig.setCancelAction(new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    overflowMenuShown = false;
                }
            });

            // The dismiss and key actions leave overflowMenuShown set, so the next menu key press
            // only dismisses by id and clears the flag.
            dialogConfig.setDismissAction(new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });

            dialogConfig.setKeyAction(new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });

            overflowMenuShown = true;
            DialogManager.createDialog(dialogConfig.build());
        }
    }

    private void unblockAllContacts() {
        // The peer of every loaded entry is collected. ContactBlockHelper then turns these peers
        // into a number list and a names text, with true passed to both calls.
        final List<ChatListEntry> blockedContacts = adapter.getBlockedContacts();
        List<URI> blockedNumbers = new ArrayList<>();
        for (ChatListEntry blockedEntry : blockedContacts) {
            blockedNumbers.add(blockedEntry.getPeer());
        }

        final ArrayList<URI> numbers = new ArrayList<>(ContactBlockHelper.getAllNumbersFromContacts(blockedNumbers, true));
        final String text = ContactBlockHelper.getNamesFromContacts(blockedNumbers, true);

        ContactBlockHelper.setUnblockContactsAction("unblock-all");
        // The list is cleared only in the callback, when ContactBlockHelper runs it.
        ContactBlockHelper.unblockContacts(activity, numbers, text, new Runnable() {
            @Override
            public void run() {
                hideEditMode();

                adapter.removeAllContacts();
                activity.findViewById(R.id.tv_no_blocked_contacts).setVisibility(View.VISIBLE);
                updateActionsForContacts(false);
            }
        });
    }

    private IAction createCancelAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                hideEditMode();
            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarDeleteCancelButton);
            }
        };
    }

    /**
     * Unlike the other factories, this builds a new object on each call. The single instance kept
     * in moreAction is the one the action bar checks for.
     */
    private IAction createMoreAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // This guard prevents a second dialog while one is shown.
                if (!overflowMenuShown) {
                    overflowMenuShown = true;
                    showOverflowMenu();
                }
            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarMoreIcon);
            }
        };
    }

    /**
     * Cached so the same instance can be found and removed later. It shows the more icon but does
     * nothing when tapped.
     */
    private IAction createDisabledMoreAction() {
        if (disabledMoreAction != null) {
            return disabledMoreAction;
        }

        disabledMoreAction = new IAction() {
            @Override
            public void performAction(View view) {

            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarMoreIcon);
            }
        };

        return disabledMoreAction;
    }

    private IAction createUnblockSelectedAction() {
        if (unblockSelectedAction != null) {
            return unblockSelectedAction;
        }

        unblockSelectedAction = new ITextAction() {
            @Override
            public void performAction(View view) {
                if (!adapter.getSelectedContacts().isEmpty()) {
                    // numbers is built from the selection before hideEditMode clears it. The
                    // callback then removes list entries whose peer equals one of these numbers.
                    final ArrayList<URI> numbers = new ArrayList<>(ContactBlockHelper.getAllNumbersFromContacts(adapter.getSelectedContacts(), true));
                    final String text = ContactBlockHelper.getNamesFromContacts(adapter.getSelectedContacts(), true);

                    ContactBlockHelper.setUnblockContactsAction("unblock-multiple");
                    ContactBlockHelper.unblockContacts(activity, numbers, text, new Runnable() {
                        @Override
                        public void run() {
                            hideEditMode();
                            adapter.removeContacts(numbers);

                            // Only an emptied list switches to the empty state; otherwise the main
                            // actions stay enabled.
                            if (adapter.isEmpty()) {
                                activity.findViewById(R.id.tv_no_blocked_contacts).setVisibility(View.VISIBLE);
                                updateActionsForContacts(false);
                            }
                        }
                    });
                }
            }

            @Override
            public int getDrawable() {
                return R.drawable.vf_ic_menu_check_white;
            }

            @Override
            public Drawable getBackgroundDrawable() {
                return activity.getResources().getDrawable(R.drawable.ab_text_item_selector);
            }

            @Override
            public String getText() {
                return activity.getString(R.string.dialog_ok);
            }

            @Override
            public int getTextColor() {
                return Color.WHITE;
            }
        };

        return unblockSelectedAction;
    }

    /**
     * The disabled twin of the OK action: same text, but grey text colour, a disabled background
     * and an inactive icon, and tapping it does nothing.
     */
    private IAction createDisabledUnblockAction() {
        if (disabledUnblockAction != null) {
            return disabledUnblockAction;
        }

        disabledUnblockAction = new ITextAction() {
            @Override
            public String getText() {
                return activity.getString(R.string.dialog_ok);
            }

            @Override
            public int getTextColor() {
                return activity.getResources().getColor(R.color.vf_light_grey);
            }

            @Override
            public Drawable getBackgroundDrawable() {
                return activity.getResources().getDrawable(R.drawable.ab_text_item_disabled_selector);
            }

            @Override
            public int getDrawable() {
                return R.drawable.vf_ic_menu_check_inactive;
            }

            @Override
            public void performAction(View view) {
            }
        };

        return disabledUnblockAction;
    }

    private IAction createEditAction() {
        if (editAction != null) {
            return editAction;
        }

        editAction = new IAction() {
            @Override
            public void performAction(View view) {
                enterEditMode();
            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarEditIcon);
            }
        };

        return editAction;
    }

    /**
     * Public, but cached in the same way as the private factories.
     */
    public IAction getDisabledEditMenuAction() {
        if (disabledEditAction != null) {
            return disabledEditAction;
        }

        disabledEditAction = new IAction() {
            @Override
            public void performAction(View view) {
                //Empty method
            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarEditIconDisabled);
            }
        };
        return disabledEditAction;
    }

    private HistoryFilter createHistoryFilter() {
        HistoryFilter filter = new HistoryFilter();

        // Of the five flags only the fourth is true. ChatManager turns these flags into the type
        // set for the history query.
        filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(
                false,
                false,
                false,
                true,
                false));
        filter.setCount(0L);
        filter.setOffset(0L);
        // With zero count and zero offset, this class never pages the history; each load requests
        // with the same bounds.
        filter.setSpamFilter(HistoryFilter.SpamFilterType.SPAM);

        return filter;
    }

    @Override
    public void onClickListener(final ChatListEntry entry) {
        // Taps are ignored in edit mode. Otherwise the entry runs its own action, and the list is
        // marked for reload on the next resume.
        if (entry != null && !adapter.isInEditMode()) {
            entry.onItemAction(this, adapter);
            reloadPending = true;
        }
    }

    @Override
    public void onLongClickListener(View view, ChatListEntry entry) {
        // A long click outside edit mode selects that contact first, so enterEditMode shows the
        // enabled OK action.
        if (entry != null && !adapter.isInEditMode()) {
            adapter.toggleSelectedContact(entry.getPeer());
            enterEditMode();
        }
    }

    private class ChatListLoader extends Thread {

        /**
         * Declared volatile because cancel runs on the UI thread while the load callback may read
         * the flag on another thread.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            HistoryFilter filter = createHistoryFilter();

            COMLibApp.comLibCoreInstance().apis().history().loadChatList(new HistoryAPI.ChatListLoadedCallback() {
                @Override
                public void onChatListLoaded(List<HistoryChatListEntry> entries) {
                    // Checked once before any work, so a cancel after this point does not stop
                    // delivery.
                    if (cancelled) {
                        return;
                    }

                    // Conversion runs before switching to the UI thread, and createRecents drops
                    // entries the builder cannot convert.
                    final List<ChatListEntry> recents = BlockedContactsAdapter.createRecents(entries, activity, "");

                    // Results are discarded once the fragment is detached; the adapter and views
                    // are updated only on the main thread.
                    if (activity != null && !isDetached()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setEntries(recents);
                                // The empty-state text and the action variants follow the number
                                // of loaded entries.
                                if (recents.isEmpty()) {
                                    activity.findViewById(R.id.tv_no_blocked_contacts).setVisibility(View.VISIBLE);
                                    updateActionsForContacts(false);
                                } else {
                                    activity.findViewById(R.id.tv_no_blocked_contacts).setVisibility(View.GONE);
                                    updateActionsForContacts(true);
                                }
                            }
                        });
                    }
                }
            }, filter);
        }
    }
}
