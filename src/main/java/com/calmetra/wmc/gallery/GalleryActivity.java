/*
 * Lets the user pick photos and videos from tabbed folders, with external files added through the
 * system pickers. Unless the intent asks it to finish, onCreate styles the window and action bar,
 * installs a GalleryPagerFragment, and seeds the folders list with a remote folder holding the
 * intent's external items. Opening a folder shrinks the tab strip and stacks a tagged
 * GalleryFilesFragment; closing reverses the animation and removes that fragment, and Back follows
 * the same path. The More button shows a one-item menu that launches an image or video picker
 * within the selection limits. The picked file is processed, marked selected, appended to every
 * remote folder and opened. Selection queries and updates walk the shared folders list.
 */
package com.calmetra.wmc.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.ReceivedUriProcessor;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GalleryActivity extends AbstractFragActivity
{
    /**
     * Its current page decides whether the image or the video picker is launched.
     */
    private GalleryPagerFragment tabsFragment;
    private ActionBar actionBar;
    private View tabsWrapper;
    private View lineBelow;
    /**
     * Measured on the first openFolder; 0 means not measured yet. closeFolder animates back to
     * this value.
     */
    private int tabsHeight;

    /**
     * Starts with the remote folder built in showMultipleClientsDialogIfNeeded; addFolders appends
     * more. Every selection query walks all of these folders.
     */
    private List<GalleryFolder> folders = new ArrayList<>();

    /**
     * When true, Back inside an open folder calls openComposer instead of closing the folder. The
     * action-bar back button ignores this flag.
     */
    private boolean addMoreOnBack = false;

    /**
     * Shared button instance, re-added each time the action bar is reset; a tap opens the menu
     * built in checkPermissionChanges.
     */
    private IAction moreAction = new IAction()
    {
        @Override
        public void performAction(View view)
        {
            checkPermissionChanges();
        }

        @Override
        public int getDrawable()
        {
            return WmcApplication.getAttributeId(R.attr.actionBarMoreIcon);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        overridePendingTransition(R.anim.activity_slide_in_bottom_delayed, R.anim.activity_scale_down_slide_out_bottom);
        super.onCreate(savedInstanceState);

        // When the intent carries the finish flag, no layout or state is set up at all.
        if (!handleFinishIntent(getIntent()))
        {
            setContentView(R.layout.gallery_activity);

            showMultipleClientsDialogIfNeeded();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A new intent for the running activity is checked only for the finish flag; its other
        // extras are not applied.
        handleFinishIntent(intent);
    }

    /**
     * Check if the activity should be finished and does it if necessary
     *
     * @param intent The Intent to check
     * @return true if the activity is finishing after this call, false otherwise
     */
    private boolean handleFinishIntent(Intent intent)
    {
        boolean finishing = false;
        // The activity finishes only when the extra is both present and true.
        if (intent != null && intent.hasExtra(".intent.extra.FINISH_ACTIVITY") && intent.getBooleanExtra(".intent.extra.FINISH_ACTIVITY", false))
        {
            finish();
            finishing = true;
        }
        return finishing;
    }

    /**
     * Despite its name, this builds the whole screen: window styling, action bar, tabs fragment
     * and the initial remote folder.
     */
    private void showMultipleClientsDialogIfNeeded()
    {
        // If API is 21 or superior, paint the status bar with another color.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
            final View rlRoot = findViewById(R.id.rl_root);
            Window window = getWindow();

            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vf_clean_grey));

            rlRoot.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                @SuppressLint("NewApi")
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    // Pads the root by the top system inset so content sits below the status bar.
                    // The listener then removes itself, so the padding is applied only on the
                    // first inset dispatch.
                    v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(),
                            v.getPaddingRight(), v.getPaddingBottom());

                    rlRoot.setOnApplyWindowInsetsListener(null);

                    return insets;
                }
            });
        }

        tabsWrapper = findViewById(R.id.ll_tabs_wrapper);
        lineBelow = findViewById(R.id.v_line_below);

        // Must run before actionBar.addAction below, because it assigns actionBar and clears its
        // actions.
        initPermissionState();

        tabsFragment = new GalleryPagerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_root, tabsFragment).commit();
        // popBackStack is asynchronous and does nothing when the back stack is empty.
        getSupportFragmentManager().popBackStack();
        actionBar.addAction(moreAction);

        GalleryFolder folder = new GalleryFolder();
        // Picked files are later appended to every folder flagged remote in onActivityResult.
        folder.setIsRemoteFolder(this, true);

        ArrayList<GalleryItem> items = new ArrayList<>();
        if (getIntent() != null && getIntent().hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"))
        {
            // Only items flagged as from external go into the remote folder; the rest of the list
            // is skipped.
            for (GalleryItem file : getIntent().<GalleryItem>getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"))
            {
                if (file.isFromExternal())
                    items.add(file);
            }
        }
        folder.setItems(items);
        folders.add(folder);
    }

    /**
     * Adds on top of the current fragment rather than replacing it. The tag is what closeFolder
     * and handleBack later search by.
     */
    protected void addFragment(Fragment fragment, boolean addToBackStack, String tag)
    {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fl_fragment_root, fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * commitAllowingStateLoss lets the removal run even after state has been saved, for example
     * from an animation callback. The following popBackStack drops the entry created by
     * addFragment. A null fragment is ignored.
     */
    protected void removeFragment(Fragment fragment)
    {
        if (fragment != null)
        {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            this.getSupportFragmentManager().popBackStack();
        }
    }

    private void initPermissionState()
    {
        actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.gallery_title);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
        actionBar.hideStatusRollout(false, null, null);
        actionBar.showLineBelow(false);
        // The on-screen back button forces handleBack past the add-more branch.
        actionBar.setBackAction(new IAction()
        {
            @Override
            public void performAction(View view)
            {
                handleBack(true);
            }

            @Override
            public int getDrawable()
            {
                return 0;
            }
        });

        // Leaves no actions; the caller adds moreAction afterwards.
        actionBar.removeAllActions();
    }

    public void openFolder(int selectedFolder, GalleryFolder folder, int currentTab, int numberOfSelectedVideoItems)
    {
        // Measured only while the tab strip still has its full height; later opens reuse the
        // stored value.
        if (tabsHeight == 0)
            tabsHeight = tabsWrapper.getHeight();

        // Animates the tab wrapper height from its full size down to the divider line's height
        // over 400 ms, writing each frame's value into the layout params.
        ValueAnimator va = ValueAnimator.ofInt(tabsHeight, lineBelow.getHeight());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Integer value = (Integer) animation.getAnimatedValue();
                tabsWrapper.getLayoutParams().height = value;
                tabsWrapper.requestLayout();
            }
        });
        va.setDuration(400);
        va.start();

        // Added to the back stack with the GalleryFolder class name as tag, which is how
        // handleBack and closeFolder find it.
        addFragment(GalleryFilesFragment.newInstance(selectedFolder, folder, currentTab, numberOfSelectedVideoItems), true, GalleryFolder.class.getName());
    }

    public void closeFolder()
    {
        closeFolder(true);
    }

    public void closeFolder(boolean animate)
    {
        actionBar.setTitleClickListener(null);

        if (animate)
        {
            // Grows the wrapper from one pixel above the line height back to tabsHeight over 300
            // ms. The files fragment is removed only when this ends.
            ValueAnimator va = ValueAnimator.ofInt(lineBelow.getHeight() + 1, tabsHeight);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    Integer value = (Integer) animation.getAnimatedValue();
                    tabsWrapper.getLayoutParams().height = value;
                    tabsWrapper.requestLayout();
                }
            });

            va.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Restores the default title, back icon and More button and drops any counter,
                    // posted to the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            actionBar.setTitle(getString(R.string.gallery_title));
                            actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
                            actionBar.removeCounter();
                            actionBar.removeAllActions();
                            actionBar.addAction(moreAction);
                        }
                    });

                    GalleryFilesFragment fragment = (GalleryFilesFragment) getSupportFragmentManager().findFragmentByTag(GalleryFolder.class.getName());
                    removeFragment(fragment);
                }
            });

            va.setDuration(300);
            va.start();
        }
        else
        {
            actionBar.setTitle(getString(R.string.gallery_title));
            actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
            actionBar.removeCounter();
            actionBar.removeAllActions();
            actionBar.addAction(moreAction);
            GalleryFilesFragment fragment = (GalleryFilesFragment) getSupportFragmentManager().findFragmentByTag(GalleryFolder.class.getName());
            removeFragment(fragment);
        }
    }

    @Override
    public void onBackPressed()
    {
        handleBack(false);
    }

    /**
     * If the back stack has entries and the tagged files fragment exists, Back either opens the
     * composer or closes the folder with its animation. Opening the composer happens only when
     * addMoreOnBack is true and the press was not forced. In every other case the activity
     * finishes after setIgnorePauseApplication(true).
     */
    private void handleBack(boolean forceFinish)
    {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            GalleryFilesFragment filesFragment = (GalleryFilesFragment) getSupportFragmentManager().findFragmentByTag(GalleryFolder.class.getName());
            if (filesFragment != null)
            {
                if (addMoreOnBack && !forceFinish)
                {
                    filesFragment.openComposer();
                    return;
                }
                closeFolder();
                filesFragment.animateClose();
                return;
            }
        }

        setIgnorePauseApplication(true);
        finish();
    }

    private void checkPermissionChanges()
    {
        // Builds a one-entry popup menu for the More button.
        DialogConfig.Builder builder =
                new DialogConfig.Builder(3, 2).dialogId("Chat " + "list " + "action bar actions")
                        .persistent(false).setEventSubscription(true)
                        .setChoiceMode(3).setDialogOnTop(true).setDialogOnRight(true)
                        .setOffsetLeft((int) getResources().getDimension(R.dimen.vf_dim_main));
        builder.addItem(getString(R.string.gallery_other_galleries), new SelectionListener()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                // The dialog is dismissed before the picker is launched.
                startComLibService();
            }
        });

        // Back (on dialog) listener
        SelectionListener onKeyListener = new SelectionListener()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
            }
        };

        builder.setKeyAction(onKeyListener);

        // on dismiss listener
        builder.setDismissAction(new SelectionListener()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
            }
        });

        // Create the dialog
        DialogManager.createDialog(builder.build());
    }

    private void startComLibService()
    {
        // Page 0 is the image tab, and every other page is treated as videos.
        // REQUEST_CODE_SELECT_FILE must match the check in onActivityResult.
        int currentTab = tabsFragment.getCurrentPage() == 0 ? 0 : 1;
        // The picker is launched only while checkSelectionLimit reports no limit; otherwise that
        // method has already shown a toast.
        if (!checkSelectionLimit(currentTab))
        {
            if (currentTab == 1) // Open video picker
                startActivityForResult(IntentUtils.openVideoFile(this), Values.REQUEST_CODE_SELECT_FILE);
            else // Open image picker
                startActivityForResult(IntentUtils.openImageFile(this), Values.REQUEST_CODE_SELECT_FILE);
        }
    }

    /**
     * Closes without animation so the files fragment is gone before the picker starts.
     */
    public void closeFolderAndOpenPicker()
    {
        closeFolder(false);
        startComLibService();
    }

    /**
     * Checks in order: photos on tab 0 (limit 15), videos on tab 1 (limit 5), then all selected
     * files (limit 15) on either tab. For example, on the video tab with 3 videos and 12 photos
     * selected, the video check passes but the total of 15 trips the files message. Returns true
     * when a toast was shown.
     */
    private boolean checkSelectionLimit(int currentTab)
    {
        boolean limitReached = false;
        String errorMessage = "";
        if (currentTab == 0 && getItemsCount(0) >= 15) // 15 Photos limit
        {
            errorMessage = getString(R.string.gallery_max_photos_selected, 15);
        }
        else if (currentTab == 1 && getItemsCount(1) >= 5) // 5 Videos limit
        {
            errorMessage = getString(R.string.gallery_max_videos_selected, 5);
        }
        else if (getAllSelectedItems().size() >= 15)
        {
            errorMessage = getString(R.string.gallery_max_files_selected, 15);
        }

        if (!TextUtils.isEmpty(errorMessage))
        {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            limitReached = true;
        }

        return limitReached;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker request is handled; a null result is ignored. resultCode is not checked.
        if (requestCode == Values.REQUEST_CODE_SELECT_FILE) // File was picked
        {
            if (data != null)
            {
                try
                {
                    // A result without a URI shows the open-file error toast.
                    if (data.getData() == null)
                    {
                        UiThreadUtils.runOnUIThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Runnable showToast = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(GalleryActivity.this, getString(R.string.chat_open_file_error), Toast.LENGTH_SHORT).show();
                                    }
                                };
                                runOnUiThread(showToast);
                            }
                        });
                    }
                    else
                    {
                        ArrayList<Uri> list = new ArrayList<>();
                        list.add(data.getData());

                        // Wraps the single picked URI in a list for ReceivedUriProcessor; the
                        // callback receives the GalleryItems built from it.
                        ReceivedUriProcessor processor = new ReceivedUriProcessor(this, list, new ReceivedUriProcessor.ProcessingListener()
                        {
                            @Override
                            public void onProcessingComplete(List<GalleryItem> items)
                            {

                                if (items != null && !items.isEmpty())
                                {
                                    for (GalleryItem item : items)
                                    {
                                        // One unsupported item shows the dialog and aborts the
                                        // whole batch. Items earlier in the loop stay marked
                                        // selected but are not added to any folder.
                                        if (showFileNotSupportedDialogIfNeeded(item.getPath()))
                                            return;
                                        item.setSelected(true);

                                    }

                                    // Every remote folder receives the items, marked external, and
                                    // is then opened at tab 0 with a video count of 0. The same
                                    // items are also appended to the list returned for the
                                    // intent's item-list extra.
                                    for (GalleryFolder folder : folders)
                                    {
                                        if (folder.isRemoteFolder())
                                        {
                                            for (GalleryItem item : items)
                                            {
                                                item.setIsFromExternal(true);
                                            }

                                            folder.getItems().addAll(items);

                                            if (getIntent() != null && getIntent().hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"))
                                            {
                                                getIntent().getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST").addAll(items);
                                            }

                                            openFolder(0, folder, 0, 0);
                                        }
                                    }
                                }
                            }
                        }, false);

                        processor.execute();
                    }
                }
                catch (Exception ex)
                {
                    // Any exception while handling the result is logged and the result is dropped.
                    Logger.error("GalleryActivity", "Unable to get result from image picker");
                }
            }
        }
    }

    /**
     * Returns true and shows a persistent dialog with one OK button when the path is neither an
     * image nor a video type. A null path counts as supported and returns false.
     */
    public boolean showFileNotSupportedDialogIfNeeded(String filePath)
    {
        boolean isNotSupported = false;
        if (filePath != null && !MediaTypeUtils.isImageMediaType(filePath) && !MediaTypeUtils.isVideoMediaType(filePath))
        {
            isNotSupported = true;
            String message = getString(R.string.chat_file_not_supported_generic_message);
            DialogConfig config = new DialogConfig.Builder(0, 2).dialogId("Technology changed").title(WmcApplication.getContext().getString(R.string.chat_file_not_supported_title)).message(message).persistent(true).addButton(WmcApplication.getContext().getString(R.string.dialog_ok), 0, new SelectionListener()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                }
            }).build();
            DialogManager.createDialog(config);
        }

        return isNotSupported;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears Glide's in-memory cache when the activity is destroyed.
        Glide.get(this).clearMemory();
    }

    /**
     * Returns the selected items of one folder, in folder order.
     */
    public List<GalleryItem> getSelectedItems(GalleryFolder folder)
    {
        List<GalleryItem> selectedItems = new ArrayList<>();
        for (GalleryItem item : folder.getItems())
        {
            if (item.isSelected())
                selectedItems.add(item);
        }
        return selectedItems;
    }

    /**
     * Collects selected items across all folders. The contains check means an item found in
     * several folders is counted once.
     */
    public List<GalleryItem> getAllSelectedItems()
    {
        List<GalleryItem> selectedItems = new ArrayList<>();
        for (GalleryFolder folder : folders)
        {
            for (GalleryItem item : folder.getItems())
            {
                if (item.isSelected() && !selectedItems.contains(item))
                    selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Type 0 counts selected images and type 1 counts selected videos, judged by path and MIME
     * type. Any other type returns 0.
     */
    public int getItemsCount(int type)
    {
        int count = 0;
        List<GalleryItem> items = getAllSelectedItems();
        for (GalleryItem item : items)
        {
            if (type == 0 && MediaTypeUtils.isImageMediaType(item.getPath(), new MediaType(item.getMimeType())))
                count++;
            else if (type == 1 && MediaTypeUtils.isVideoMediaType(item.getPath(), new MediaType(item.getMimeType())))
                count++;
        }
        return count;
    }

    /**
     * Replaces the selection: each item in any folder becomes selected exactly when the list
     * contains it, so items missing from the list are deselected.
     */
    public void updateSelectedItems(ArrayList<GalleryItem> selectedItems)
    {
        for (GalleryFolder folder : folders)
        {
            for (GalleryItem item : folder.getItems())
            {
                item.setSelected(selectedItems.contains(item));
            }
        }
    }

    /**
     * Collects the distinct paths of folders holding at least one selected item. Returns true only
     * once more than two paths are found, for example three folders; folders sharing a path count
     * once.
     */
    public boolean hasItemsInSeveralFolders()
    {
        Set<String> foldersWithSelectedItems = new HashSet<>();
        for (GalleryFolder folder : folders)
        {
            for (GalleryItem item : folder.getItems())
            {
                if (item.isSelected())
                {
                    foldersWithSelectedItems.add(folder.getPath());
                    break;
                }
            }

            if (foldersWithSelectedItems.size() > 2)
                return true;
        }
        return false;
    }

    public void addFolders(List<GalleryFolder> folders)
    {
        this.folders.addAll(folders);
    }

    public boolean getAddMoreOnBack()
    {
        return addMoreOnBack;
    }

    public void setAddMoreOnBack(boolean addMoreOnBack)
    {
        this.addMoreOnBack = addMoreOnBack;
    }

    /**
     * Returns the first folder whose info and image flag match and whose path is equal, with two
     * null paths counting as equal. Returns null when no folder matches.
     */
    public GalleryFolder getFolder(String info, String path, boolean isImageFolder)
    {
        for (GalleryFolder folder : folders)
        {
            if (!folder.getInfo().equals(info) || !(folder.getPath() == null ? path == null : folder.getPath().equals(path)) || folder.isImageFolder() != isImageFolder)
                continue;

            return folder;
        }

        return null;
    }
}
