/*
 * Shows a conversation's shared media in a tabbed pager and lets the user select items to share,
 * forward or delete. The factory methods pack the conversation URI, an optional call id and a
 * subject into arguments, which onCreate reads back. onActivityCreated builds the
 * SharedContentPagerAdapter with this fragment as its listener, then init sets up a main action
 * bar and a hidden edit action bar. Selection changes reported by the adapter update
 * editSelectionCount, which decides the edit bar's title and actions. Deletion goes through an
 * undo bar before the adapter commits it, and doIntercept watches touches on the root layout for
 * vertical drags.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.items.AudioItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ImageItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.LocationItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedVideoItem;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.InterceptableEventsRelativeLayout;
import com.calmetra.wmc.components.NoSwipeViewPager;
import com.calmetra.wmc.components.PagerSlidingTabStrip;
import com.calmetra.wmc.components.UndoBarController;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.location.MapLauncher;
import com.calmetra.wmc.media.audio.AudioPlayer;
import com.calmetra.wmc.media.audio.AudioPlayerManager;
import com.calmetra.wmc.storage.cache.ImageDiskCache;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's share and edit-mode callback target, as the media change listener, and as
 * the motion listener of the root layout, so most of its public methods are called from those
 * components, not from the host activity.
 */
public class SharedContentFragment extends BaseFragment implements ShareContentListener, EditModeController, SharedMediaController.SharedMediaChangeListener, InterceptableEventsRelativeLayout.MotionEventListener {

    private ActionBar mainActionBar;
    private ActionBar editActionBar;
    private RelativeLayout mediaWrapper;

    private PagerSlidingTabStrip tabStrip;
    private NoSwipeViewPager pager;
    /**
     * Scratch value shared by every theme lookup; each action's getDrawable reads
     * typedValue.resourceId, so resolveAttribute is called just before the matching action is
     * created or added.
     */
    private TypedValue typedValue;
    private SharedContentPagerAdapter adapter;
    private UndoBarController undoBar;

    private URI uri;
    /**
     * Stays null unless the fragment was built with the call variant of newInstance.
     */
    private Integer callId;
    private String gcSubject;

    private SharedContentListener sharedEventsListener;

    /**
     * Raised and lowered by editItemSelectionChanged and reset to 0 whenever the edit layout is
     * shown or hidden; it is not recounted from the adapter.
     */
    private int editSelectionCount = 0;

    private boolean editMode = false;

    /**
     * Copy of the last ACTION_DOWN accepted by doIntercept, used to measure how far a later move
     * has travelled; cleared on up, cancel or once a drag is intercepted.
     */
    private MotionEvent downEvent;

    /**
     * Builds the variant used during a call; EXTRA_ADD_CALL is stored as true so onCreate reads
     * the call id back.
     */
    public static SharedContentFragment newInstance(URI uri, Integer callId, String gcSubject) {
        return newFragment(uri, true, callId, gcSubject);
    }

    /**
     * Builds the variant without a call; EXTRA_ADD_CALL is false, so onCreate leaves callId null.
     */
    public static SharedContentFragment newInstance(URI uri, String gcSubject) {
        return newFragment(uri, false, null, gcSubject);
    }

    private static SharedContentFragment newFragment(URI uri, boolean isAddCall, Integer callId, String gcSubject) {
        SharedContentFragment fragment = new SharedContentFragment();
        Bundle args = new Bundle();
        // A null URI only logs an error and leaves the key out, so onCreate will not build a URI
        // and the field stays null.
        if (uri != null) {
            args.putString("EXTRA_URI_STRING", uri.toString());
        } else {
            Logger.error("SharedContentFragment", "newInstance | URI is null");
        }
        args.putBoolean("EXTRA_ADD_CALL", isAddCall);
        // With a null callId the key is omitted, yet EXTRA_ADD_CALL may still be true.
        if (callId != null) {
            args.putInt("EXTRA_CALL_ID", callId);
        }
        args.putString("EXTRA_GCSUBJECT", gcSubject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the selected uri passed as argument
        if (getArguments().containsKey("EXTRA_URI_STRING")) {
            String uriString = getArguments().getString("EXTRA_URI_STRING");
            // A present but null string is turned into an empty one before it reaches the URI
            // builder.
            if (uriString == null) {
                uriString = "";
            }
            uri = COMLibApp.comLibInstance()
                    .uri()
                    .builder(uriString)
                    .build();
        }
        gcSubject = getArguments().getString("EXTRA_GCSUBJECT");
        // When EXTRA_ADD_CALL is true and EXTRA_CALL_ID was never stored, Bundle.getInt returns 0,
        // so newInstance(uri, null, s) ends with callId 0, not null.
        callId = getArguments().getBoolean("EXTRA_ADD_CALL") ? getArguments().getInt("EXTRA_CALL_ID") : null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shared_content_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            View view = getView();
            if (view != null) {
                // Registers this fragment so doIntercept and onMotionEvent receive the root
                // layout's touch events.
                InterceptableEventsRelativeLayout intercept = (InterceptableEventsRelativeLayout) view.findViewById(R.id.rl_sharedcontent_fragment_root);
                if (intercept != null) {
                    intercept.setMotionEventsListener(this);
                }
                ImageDiskCache imageDiskCache;
                // Reuses the host chat activity's image fetcher when there is one; any other host
                // must be a FragmentActivity, as the cast requires.
                if (activity instanceof BaseChatActivity) {
                    imageDiskCache = ((BaseChatActivity) activity).getImageFetcher();
                } else {
                    imageDiskCache = AppUtils.createImageFetcherCache((FragmentActivity) activity);
                }

                typedValue = new TypedValue();

                // UI components
                mediaWrapper = (RelativeLayout) view.findViewById(R.id.rl_share_media_wrapper);
                tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.psts_tabs);
                pager = (NoSwipeViewPager) view.findViewById(R.id.vp_pager);
                // The undo bar lives in the activity layout, not the fragment view, so it is
                // looked up through the activity.
                View undoBarView = activity.findViewById(R.id.ub_shared_media);
                undoBar = new UndoBarController(undoBarView, null, null);

                mediaWrapper.setClickable(false);

                // This fragment is passed as several of the adapter's callbacks; the adapter
                // reports selections, deletions and media changes back through them.
                adapter = new SharedContentPagerAdapter(activity, imageDiskCache, this, uri, callId, false, this, this, null, gcSubject);
                pager.setAdapter(adapter);
                tabStrip.setViewPager(pager);
                pager.setFocusableInTouchMode(true);
                // Focus goes to the pager after the tab strip is bound, so the pager receives
                // focus-dependent input first.
                pager.requestFocus();
                // Runs only when both the activity and the view exist, because setupActionBar and
                // hideEditModeLayout use the views found above.
                init();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            // Lets the adapter re-lay out its pages for the new orientation, since the fragment
            // itself is kept.
            adapter.onOrientationChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is refreshed and history reloaded before edit mode is dropped, so returning to the
        // screen always shows the main bar with nothing selected.
        refreshAdapters();
        initHistory();
        if (editActionBar != null && editActionBar.getVisibility() == View.VISIBLE) {
            hideEditModeLayout();
        }
    }

    @Override
    public void onPause() {
        // A visible undo bar is hidden before the fragment pauses so it does not stay on screen
        // over another screen.
        if (undoBar != null && undoBar.isVisible()) {
            undoBar.hideUndoBar(true);
        }
        super.onPause();

        // Any audio started from a shared item is stopped when the screen leaves the foreground.
        AudioPlayer audioPlayer = AudioPlayerManager.getInstance();
        if (audioPlayer.isPlaying()) {
            audioPlayer.stopAudio();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases adapter resources, cancels any running animation on the media wrapper and drops
        // the listener so no callback reaches the host after destruction.
        if (adapter != null) {
            adapter.destroy();
        }

        if (mediaWrapper != null) {
            if (mediaWrapper.getAnimation() != null) {
                mediaWrapper.getAnimation().cancel();
            }

            mediaWrapper.clearAnimation();
        }

        sharedEventsListener = null;
        // Clears all animators of the nineoldandroids library, not only those started here.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /**
     * Set the listener for SharedContentFragment events
     *
     * @param listener Listener that receives updates on SharedContentFragment events
     */
    public void setSharedEventsListener(SharedContentListener listener) {
        sharedEventsListener = listener;
    }

    /**
     * Initiate the fragment
     */
    public void init() {
        // Rebuilds both action bars, turns swiping back on and returns the pager to the first tab.
        setupActionBar();

        if (pager != null) {
            pager.setSwipeEnabled(true);
        }

        if (adapter != null) {
            adapter.setRecyclerViewSwipeEnabled(true);
        }

        if (pager != null) {
            pager.setCurrentItem(0);

            // The adapter is set again after moving to page 0, so the pager rebuilds its pages
            // from the current adapter state.
            pager.setAdapter(adapter);
        }

        if (tabStrip != null) {
            tabStrip.setVisibility(View.VISIBLE);
            tabStrip.clearAnimation();
        }

        // Ends in normal mode: edit bar hidden, selection cleared, main bar visible.
        hideEditModeLayout();
    }

    /**
     * Initiate the history adapter
     */
    public void initHistory() {
        if (adapter != null) {
            adapter.initHistory();
        }
    }

    /**
     * Refresh all sub adapters
     */
    public void refreshAdapters() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when an item is selected or deselected in edit mode
     *
     * @param isSelected Flag to indicate if the item is selected or deselected
     */
    @Override
    public void editItemSelectionChanged(boolean isSelected) {
        // Each selection adds one and each deselection removes one; the count is not checked
        // against the adapter's real selection.
        if (isSelected) {
            ++editSelectionCount;
        } else {
            --editSelectionCount;
        }
        // The edit bar is rebuilt on every change because its actions depend on the count and on
        // which items are selected.
        updateEditActionBar();
        refreshAdapters();
    }

    /**
     * Setup of the default action bar
     */
    private void setupActionBar() {
        // Needs both the view and the activity; without them neither action bar is configured and
        // editActionBar stays unset.
        FragmentActivity activity = getActivity();
        View view = getView();
        if (view == null || activity == null) return;

        mainActionBar = (ActionBar) view.findViewById(R.id.ab_actionbar);
        mainActionBar.setDisplayShowHomeEnabled(false);
        mainActionBar.setDisplayHomeAsUpEnabled(false);
        mainActionBar.setDisplayShowBackEnabled(true);
        mainActionBar.setDisplayShowTitleEnabled(false);
        mainActionBar.setDisplayShowTitleIconEnabled(false);
        mainActionBar.setDisplayShowSubtitleEnabled(false);
        mainActionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
        mainActionBar.setBackAction(createBackAction());
        mainActionBar.hideHomeAsUpActionSelectorBackground();

        mainActionBar.removeAllActions();
        // The share-edit icon appears only when the media count from onShareMediaAllChangeListener
        // is above zero; the text action that enters edit mode is always added after it.
        if (shareMediaCount > 0) {
            showShareEditAction();
        }
        mainActionBar.addAction(editTextAction);
        mainActionBar.setOnClickListener(null);

        setupEditActionBar();
    }

    /**
     * Created once and reused, so hasAction and removeAction can find the same instance later.
     */
    IAction shareEditAction;

    /**
     * Updated from onShareMediaAllChangeListener and read when the main bar is built.
     */
    private int shareMediaCount = 0;

    @SuppressWarnings("FieldCanBeLocal")
    private ITextAction editTextAction = new ITextAction() {
        @Override
        public String getText() {
            return getActivity().getResources().getString(R.string.gallery_select_multiple);
        }

        @Override
        public int getTextColor() {
            return ContextCompat.getColor(getActivity(), R.color.vf_dark_black);
        }

        @Override
        public Drawable getBackgroundDrawable() {
            return null;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public void performAction(View view) {
            showEditModeLayout();
        }
    };


    private void showShareEditAction() {
        Context context = getActivity();
        // The attribute is resolved on every call, even when the action already exists, because
        // the action reads typedValue when asked for its drawable.
        context.getTheme().resolveAttribute(R.attr.actionBarShareEditIcon, typedValue, true);
        if (shareEditAction == null) {
            shareEditAction = new IAction() {
                @Override
                public int getDrawable() {
                    return typedValue.resourceId;
                }

                @Override
                public void performAction(View view) {
                    showEditModeLayout();
                }
            };
        }
        // The hasAction check keeps repeated media updates from adding the same icon twice.
        if (mainActionBar != null && !mainActionBar.hasAction(shareEditAction)) {
            mainActionBar.addAction(shareEditAction);
        }
    }

    private void removeShareEditAction() {
        // Only removes the action if it was created and is currently on the main bar.
        if (shareEditAction != null && mainActionBar.hasAction(shareEditAction)) {
            mainActionBar.removeAction(shareEditAction);
        }
    }
    /**
     * Configure the edit action bar
     */
    private void setupEditActionBar() {
        View view = getView();
        if (view == null) return;

        editActionBar = (ActionBar) view.findViewById(R.id.ab_actionbar_edit);
        // The edit bar starts hidden; showEditModeLayout makes it visible.
        editActionBar.setVisibility(View.GONE);
        editActionBar.setDisplayShowHomeEnabled(false);
        editActionBar.setDisplayShowBackEnabled(true);
        editActionBar.setDisplayShowTitleEnabled(true);
        editActionBar.setDisplayShowTitleIconEnabled(false);
        editActionBar.setDisplayShowSubtitleEnabled(false);
        editActionBar.animateShowLineBelow(false, 0);

        Context context = getActivity();
        // The cancel icon is resolved into typedValue just before setBackIcon reads its resource
        // id.
        context.getTheme().resolveAttribute(R.attr.actionBarDeleteCancelButton, typedValue, true);
        editActionBar.setBackIcon(typedValue.resourceId);
        editActionBar.setBackAction(createEditBackAction());
        editActionBar.hideHomeAsUpActionSelectorBackground();

        // Remove click listener
        editActionBar.setOnClickListener(null);

        // Gives the edit bar its initial title and actions for the current count.
        updateEditActionBar();
    }

    /**
     * Create the back action
     *
     * @return Back action
     */
    @NonNull
    private IAction createEditBackAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                hideEditModeLayout();
            }

            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Update the edit action bar
     */
    private void updateEditActionBar() {
        // Title is the selected-items label followed by the count in parentheses, for example "
        // (3)" after three selections.
        editActionBar.setTitle(getActivity().getResources().getString(R.string.gallery_selected) + " (" + editSelectionCount + ")");
        // Computed before the actions are cleared; it walks the adapter's current selection.
        boolean hasNonCallSelection = hasNonCallSelection();

        editActionBar.removeAllActions();
        // With nothing selected the bar shows only its title; for example two items both shared
        // during a call give a count of 2 but no delete icon, and no share or forward either.
        if (editSelectionCount > 0) {
            editActionBar.removeAllActions();
            if (hasNonCallSelection) {
                getActivity().getTheme().resolveAttribute(R.attr.actionBarDeleteIconGrey, typedValue, true);
                editActionBar.addAction(createDeleteAction());
            }
            // Share and forward need exactly one selected item, matching shareSelectedItem and
            // onActivityResult, which only act on a single item.
            if (editSelectionCount == 1) {
                getActivity().getTheme().resolveAttribute(R.attr.actionBarShareIcon, typedValue, true);
                editActionBar.addAction(createShareAction());

                getActivity().getTheme().resolveAttribute(R.attr.actionBarForwardIcon, typedValue, true);
                editActionBar.addAction(createForwardAction());
            }
        }
    }

    /**
     * True as soon as one selected item was not shared during a call; an empty selection gives
     * false.
     */
    private boolean hasNonCallSelection() {
        for (SharedContentItem item : adapter.getSelectedItems()) {
            if (!item.sharedDuringACall()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call items are counted so the delete message can leave them out of the number shown.
     */
    private int countCallSelectedItems() {
        int count = 0;
        for (SharedContentItem item : adapter.getSelectedItems()) {
            if (item.sharedDuringACall()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Show the edit mode layout
     */
    public void showEditModeLayout() {
        // Resets the count before updating the bar, so entering edit mode always starts with "(0)"
        // and no actions.
        editSelectionCount = 0;
        updateEditActionBar();
        editActionBar.setVisibility(View.VISIBLE);
        mainActionBar.setVisibility(View.GONE);

        if (undoBar != null) {
            if (undoBar.isVisible()) {
                undoBar.hideUndoBar(true);
            }
        }

        // When edit mode was off, this call runs showEditModeLayout a second time before
        // returning; both runs reset the count and refresh.
        setSharedContentInEditMode(true);

        refreshAdapters();
    }

    /**
     * Hide the edit mode layout
     */
    public void hideEditModeLayout() {
        // Reset first so the main bar and adapter pages see no selection after leaving edit mode.
        editSelectionCount = 0;
        editActionBar.setVisibility(View.GONE);
        mainActionBar.setVisibility(View.VISIBLE);
        editActionBar.clearBackActionRippleAnimation();
        // Clears the adapter's own selection, which editSelectionCount does not track.
        if (adapter != null) {
            adapter.deselectAllItems();
        }

        setSharedContentInEditMode(false);

        refreshAdapters();
    }

    /**
     * Create the share action
     *
     * @return Share action
     */
    @NonNull
    private IAction createShareAction() {
        return new IAction() {
            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }

            @Override
            public void performAction(View view) {
                shareSelectedItem();
            }
        };
    }

    /**
     * Create the forward action
     *
     * @return Forward action
     */
    @NonNull
    private IAction createForwardAction() {
        return new IAction() {
            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }

            @Override
            public void performAction(View view) {
                forwardSelectedItem();
            }
        };
    }

    /**
     * Create a delete item action
     *
     * @return Delete action
     */
    @NonNull
    private IAction createDeleteAction() {
        return new IAction() {
            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }

            @Override
            public void performAction(View view) {
                deleteSelectedItems();
            }
        };
    }

    /**
     * Start the share item action
     */
    private void shareSelectedItem() {
        // With no adapter or no selection it simply leaves edit mode.
        if (adapter == null || editSelectionCount == 0) {
            hideEditModeLayout();
            return;
        }

        List<SharedContentItem> selectedItems = adapter.getSelectedItems();
        // Only a single selection is shared; otherwise no chooser opens and the method just leaves
        // edit mode.
        if (selectedItems.size() == 1) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            SharedContentItem item = selectedItems.get(0);
            if (item instanceof ImageItem) {
                shareIntent.setType("image/*");
                String shareImagePath = FileStore.fullpath(item.getFilePath());
                // A missing image file shows the deleted-file dialog and returns while still in
                // edit mode.
                if (checkFileMissing(shareImagePath)) {
                    return;
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.ixvoza.messaging.fileprovider", new File(shareImagePath)));
                shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if (item instanceof SharedVideoItem) {
                shareIntent.setType("video/*");
                String shareVideoPath = FileStore.fullpath(item.getFilePath());
                // If the full path is empty or does not exist, the store is asked whether the file
                // exists and the full path is built again.
                if (TextUtils.isEmpty(shareVideoPath) || !new File(shareVideoPath).exists()) {
                    if (FileStore.exists(item.getFilePath())) {
                        shareVideoPath = FileStore.fullpath(item.getFilePath());
                    }
                }
                if (checkFileMissing(shareVideoPath)) {
                    return;
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.ixvoza.messaging.fileprovider", new File(shareVideoPath)));
                shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if (item instanceof AudioItem) {
                shareIntent.setType("audio/*");
                String shareAudioPath = FileStore.fullpath(item.getFilePath());
                if (checkFileMissing(shareAudioPath)) {
                    return;
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.ixvoza.messaging.fileprovider", new File(shareAudioPath)));
                shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if (item instanceof LocationItem) {
                shareIntent.setType("text/plain");
                LocationItem locationItem = (LocationItem) item;
                // Locations are shared as plain text holding a map URL built from the item's
                // latitude and longitude, not as a file.
                shareIntent.putExtra(Intent.EXTRA_TEXT, MapLauncher.getGoogleUrl(locationItem.getLatitude(), locationItem.getLongitude()));
            } else {
                // Any other item type is sent as a generic stream with read permission granted to
                // the receiving app.
                shareIntent.setType("*/*");
                String filePath = FileStore.fullpath(item.getFilePath());
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.ixvoza.messaging.fileprovider", new File(filePath)));
                shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Always opens a chooser so the user picks the target app.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.gallery_share_title)));
        }
        // Reached after a successful share or when the selection size is not 1; the early returns
        // for missing files skip it.
        hideEditModeLayout();
    }

    /**
     * Start the forward item action
     */
    private void forwardSelectedItem() {
        // Unlike share, an empty selection returns without leaving edit mode.
        if (adapter == null || editSelectionCount == 0) {
            return;
        }

        // The chosen conversation comes back in onActivityResult under this request code, where
        // the selected item is sent.
        Intent intent = IntentUtils.pickConversation(getActivity(), false, false);
        startActivityForResult(intent, Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD_MEDIA);
    }

    /**
     * Delete selected items
     */
    private void deleteSelectedItems() {
        final Activity activity = getActivity();
        if (activity == null || adapter == null || editSelectionCount == 0) {
            return;
        }

        // Total and call-item counts are taken before hideEditModeLayout deselects everything at
        // the end.
        int totalMedia = adapter.getTotalMedia();
        // Marks the selected items for deletion; the deletion is only committed when the undo bar
        // times out.
        adapter.startDeleteAction();
        // Items shared during a call are left out of the number; for example 5 selected with 2
        // call items gives 3.
        int count = editSelectionCount - countCallSelectedItems();
        // The all-items message is used when that number equals the total media; 3 of 3 gives it,
        // 3 of 10 gives the plural message for 3.
        String message = count == totalMedia ? activity.getString(R.string.shared_media_delete_all_items) : activity.getResources().getQuantityString(R.plurals.shared_media_delete_items, count, count);
        undoBar.showUndoBar(true, message, null);
        // Undo restores the marked items through the adapter.
        undoBar.setUndoListener(new UndoBarController.UndoListener() {
            @Override
            public void onUndo(Parcelable token) {
                if (adapter != null) {
                    adapter.undoDeleteAction();
                }
            }
        });

        // When the undo bar ends without an undo, the adapter commits the deletion.
        undoBar.setToastEndedListener(new UndoBarController.ToastEndedListener() {
            @Override
            public void onEnd(Parcelable token) {
                if (adapter != null) {
                    adapter.performDeleteAction();
                }
            }
        });

        hideEditModeLayout();
    }

    private IAction createBackAction() {
        return new IAction() {
            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }

            @Override
            public void performAction(View view) {
                // Back on the main bar is passed to the host listener; with no listener nothing
                // happens.
                if (sharedEventsListener != null) {
                    sharedEventsListener.onSharedContentBackPressed();
                }
            }
        };
    }

    /**
     * Start the share content action
     *
     * @param currentItem Initial selected item
     */
    @Override
    public void starShare(int currentItem) {
        // Hands the starting item index to the host listener, which starts the share flow.
        if (sharedEventsListener != null) {
            sharedEventsListener.startShare(currentItem);
        }
    }

    /**
     * Per-category changes are ignored; only the combined list in onShareMediaAllChangeListener
     * drives the action bar.
     */
    @Override
    public void onShareMediaCallChangeListener(List<SharedContentItem> callShareMedia) {

    }

    @Override
    public void onShareMediaPhotosChangeListener(List<SharedContentItem> photosShareMedia) {

    }

    @Override
    public void onShareMediaVideosChangeListener(List<SharedContentItem> videosShareMedia) {

    }

    @Override
    public void onShareMediaAudiosChangeListener(List<SharedContentItem> audiosShareMedia) {

    }

    @Override
    public void onShareMediaLocationsChangeListener(List<SharedContentItem> locationsShareMedia) {

    }

    @Override
    public void onShareMediaAllChangeListener(final List<SharedContentItem> allShareMedia) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The count is computed on the calling thread; a null list counts as 0.
            shareMediaCount = allShareMedia == null ? 0 : SharedContentItem.getItemsCount(allShareMedia);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The action bar is changed on the UI thread only while the fragment is still
                    // added, because the activity may finish before the runnable runs.
                    if (!isDetached() && isAdded()) {
                        if (shareMediaCount == 0) {
                            removeShareEditAction();
                        } else {
                            showShareEditAction();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onItemsDeleted() {
        if (sharedEventsListener != null) {
            sharedEventsListener.onSharedContentItemsDeleted();
        }
    }

    @Override
    public void onSharedMediaReady() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful conversation pick for forwarding is handled; every other result still
        // leaves edit mode below.
        if (requestCode == Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD_MEDIA && resultCode == Activity.RESULT_OK && adapter != null) {
            // The picked conversation arrives as a serialized URI extra.
            URI destination = (URI) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
            List<SharedContentItem> selectedItems = adapter.getSelectedItems();
            // Like share, forwarding acts only when exactly one item is selected.
            if (selectedItems.size() == 1) {
                SharedContentItem item = selectedItems.get(0);
                if (item instanceof LocationItem) {
                    LocationItem locationItem = (LocationItem) item;
                    // A null address is replaced by an empty string before starting the location
                    // share.
                    Intent intent = IntentUtils.startLocationShare(getActivity(), destination, locationItem.getLatitude(), locationItem.getLongitude(), locationItem.getAddress() != null ? locationItem.getAddress() : "");
                    startActivity(intent);
                } else {
                    ArrayList<Uri> files = new ArrayList<>();
                    String shareImagePath = FileStore.fullpath(item.getFilePath());
                    if (!checkFileMissing(shareImagePath)) {
                        // Other items are sent as a one-element file list, unless the file is
                        // missing, in which case the dialog is shown instead.
                        Uri fileUri = Uri.parse(shareImagePath);
                        files.add(fileUri);
                        Intent intent = IntentUtils.startFileTransfer(getActivity(), destination, files);
                        startActivity(intent);
                    }
                }
            }
        }
        // Edit mode ends after any result, including cancellation.
        hideEditModeLayout();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isInEditMode() {
        return editMode;

    }

    @Override
    public void setSharedContentInEditMode(boolean editMode) {
        // The flag is set before showEditModeLayout runs, so the nested call back into this method
        // sees no change and does not loop.
        if (editMode != this.editMode) {
            if (editMode) {
                this.editMode = true;
                showEditModeLayout();
            }
        }
        this.editMode = editMode;
    }

    /**
     * Method used for to control the motion events
     *
     * @param event {@link MotionEvent}
     * @return true to prevent children views to receive the event
     */

    @Override
    public boolean doIntercept(MotionEvent event) {
        Logger.debug("SharedContentFragment", "doIntercept event:" + event.getAction() + " aa:" + event);
        boolean shouldIntercept = false;
        // Height of the visible main bar plus the visible tab strip; touches below this line are
        // over the page content.
        int y_offset = (mainActionBar != null && mainActionBar.getVisibility() == View.VISIBLE ? mainActionBar.getHeight() : 0) + ((tabStrip != null && tabStrip.getVisibility() == View.VISIBLE) ? tabStrip.getHeight() : 0);
        // && binds tighter than ||, so this returns false either for a press below the bars while
        // the page can still scroll up, or on any event while the edit bar is visible; no down
        // event is recorded then.
        if (adapter.getMediaPageByPosition(pager.getCurrentItem()).canScrollUp() && event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > y_offset || editActionBar.getVisibility() == View.VISIBLE) {
            return shouldIntercept;
        }
        float absDeltaX = 0, absDeltaY = 0;
        boolean isVerticalDeltaBigEnough = false;
        boolean directionUp = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A copy is stored because the framework may reuse the passed event object after
                // this call.
                downEvent = MotionEvent.obtain(event);
                Logger.debug("SharedContentFragment", "doIntercept" + " mDownEventX:" + downEvent.getX() + " Y:" + downEvent.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (downEvent != null) {
                    absDeltaX = Math.abs(downEvent.getX() - event.getX());
                    absDeltaY = Math.abs(downEvent.getY() - event.getY());
                    // The 25dp threshold is converted to pixels for the current screen density.
                    isVerticalDeltaBigEnough = absDeltaY > AppUtils.convertDpToPixel(getActivity(), 25f);
                    float deltaY = downEvent.getY() - event.getY();
                    // deltaY below zero means the current y is greater than at the press.
                    if (deltaY < 0) {
                        directionUp = true;
                    }
                    // Example at density 2 (50px threshold): press at y=100, move to y=180 with x
                    // shifted by 10; absDeltaY 80 exceeds both 50 and 10 and deltaY is -80, so the
                    // drag is intercepted.
                    if (absDeltaX < absDeltaY && isVerticalDeltaBigEnough && directionUp) {
                        Logger.debug("SharedContentFragment", "doIntercept" + " intercepting touch");
                        downEvent = null;
                        shouldIntercept = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending or cancelling a gesture drops the stored press so the next move is not
                // measured from it.
                if (downEvent != null) {
                    downEvent = null;
                }
                break;
        }
        return shouldIntercept;
    }

    /**
     * Method used for to control the motion events for the InterceptableEventsRelativeLayout
     *
     * @param event {@link MotionEvent}
     * @return true to receive the event
     */
    @Override
    public boolean onMotionEvent(MotionEvent event) {
        // Always accepts the event, so the root layout keeps delivering the rest of the gesture.
        return true;
    }

    /**
     * Returns true and shows a deleted-file dialog when the path is empty or no file exists there;
     * false means the caller can use the path.
     */
    private boolean checkFileMissing(String shareImagePath) {
        boolean result = false;
        if (TextUtils.isEmpty(shareImagePath) || !new File(shareImagePath).exists()) {
            DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                    .dialogId("Deleted file")
                    .title(getString(R.string.dialog_file_deleted_title))
                    .message(getString(R.string.dialog_file_deleted_message))
                    .addButton(getString(R.string.dialog_ok), 0, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            dialogFragment.dismiss();
                            // After dismissing, the dialog fragment is also removed with
                            // commitAllowingStateLoss, so the removal still goes through if the
                            // activity has saved its state.
                            getActivity().getSupportFragmentManager().beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
                        }
                    })
                    .build());
            result = true;
        }
        return result;
    }
}
