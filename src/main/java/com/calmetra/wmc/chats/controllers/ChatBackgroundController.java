package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.ChatBackgroundCropActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.database.adapters.ChatBackgroundDatabaseAdapter;
import com.calmetra.wmc.database.entities.ChatBackground;
import com.calmetra.wmc.database.entities.ChatWallpaper;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.ListDialog;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;

/**
 * Drives the chat background lifecycle: picking a source, previewing the image, asking whether it
 * applies to one chat or all, persisting the choice, and reapplying it. All results go to the
 * callback.
 */
public class ChatBackgroundController {

    private static final String TAG = "ChatBackgroundControllerCallback";
    private ChatBackgroundControllerCallback mView;
    /**
     * Only its emptiness is read here. It gates showing the cropped preview in reapplyBackground
     * while a new background is pending.
     */
    private String mOriginalFilePath;
    /**
     * Indicates whether a new background has been selected and currently is being previewed
     */
    private boolean mNewBackgroundSelected = false;
    /**
     * Keeps track of the selected index on background confirmation dialog
     * Possible values: 0 and 1
     * By default it is selected the index 0 (this_conversation_only)
     */
    private int mConfirmationDialogSelectedIndex = 0;
    /**
     * Set when a picker is launched and reset to NONE on save. It decides how
     * restartPickBackground relaunches and whether the confirmation stores a wallpaper name or a
     * copied file.
     */
    private BackgroundType mCurrentSelectedType = BackgroundType.NONE;

    public ChatBackgroundController(ChatBackgroundControllerCallback callback) {
        mView = callback;
    }


    /**
     * While a new background is previewed, this shows the cropped temp file and does nothing if no
     * crop path was recorded. Otherwise it resolves the stored background in this order: the
     * chat's saved file, the chat's wallpaper, the "default_background" wallpaper, the default
     * saved file, and finally null.
     */
    public void reapplyBackground(final Context context, String chatId) {
        if (!mNewBackgroundSelected) {
            ChatBackground chatBackground = null;
            try {
                // A failed read is logged and leaves chatBackground null, so the chat falls
                // through to the default background.
                chatBackground = (ChatBackground) ChatBackgroundDatabaseAdapter.getInstance().read(chatId);
            }
            catch (IllegalStateException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "IllegalStateException reading chat wallpaper");
            }
            catch (NullPointerException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NullPointerException reading chat wallpaper");
            }

            // A record without a wallpaper is an explicit opt-out written by removeBackground. It
            // must clear the image rather than fall back to the default, or removing one chat's
            // background would show the global one.
            if (chatBackground != null && !chatBackground.hasWallpaper()) {
                mView.applyBackgroundImage(null);
            } else {
                File chatBackgroundFile = null;
                if (chatBackground != null) {
                    chatBackgroundFile = ChatUtils.getChatBackground(context, chatBackground.getFilename());
                }
                if (chatBackgroundFile != null && chatBackgroundFile.exists()) {
                    final Bitmap backgroundBitmap = decodeFile(chatBackgroundFile.getAbsolutePath());
                    mView.applyBackgroundImage(backgroundBitmap);
                } else {
                    Bitmap backgroundBitmap = null;
                    if (chatBackground != null) {
                        backgroundBitmap = ChatUtils.getChatWallpaper(context, chatBackground.getFilename());
                    }
                    if (backgroundBitmap != null) {
                        mView.applyBackgroundImage(backgroundBitmap);
                    } else {
                        String defaultBackgroundFilename = ChatUtils.getChatBackgroundFilename(context, "default_background");
                        backgroundBitmap = ChatUtils.getChatWallpaper(context, defaultBackgroundFilename);

                        if (backgroundBitmap != null) {
                            mView.applyBackgroundImage(backgroundBitmap);
                        } else {
                            File defaultChatBackgroundFile = ChatUtils.getChatBackground(context, defaultBackgroundFilename);
                            if (defaultChatBackgroundFile.exists()) {
                                backgroundBitmap = decodeFile(defaultChatBackgroundFile.getAbsolutePath());
                                mView.applyBackgroundImage(backgroundBitmap);
                            } else {
                                mView.applyBackgroundImage(null);
                            }
                        }
                    }
                }
            }
        } else {
            if (!TextUtils.isEmpty(mOriginalFilePath)) {
                // Cropped output is always read from this fixed temp name, so only one pending
                // crop can exist at a time.
                Bitmap backgroundBitmap = decodeFile(StorageManager.getInstance().getTemporaryFilesPath() + "temp_cropped_background");
                mView.applyBackgroundImage(backgroundBitmap);
            }
        }
    }

    /**
     * Decodes a Bitmap with restriction size from a given path
     *
     * @param file {@link String}
     * @return {@link Bitmap}
     */
    public Bitmap decodeFile(String file) {
        // Size limits and null-on-failure behaviour are those of ImageResizer.
        return ImageResizer.decodeFile(file);
    }

    /**
     * Handles the path of an image selected from the gallery so it can be cropped later on
     *
     * @param fragment {@link Fragment}
     * @param path     {@link String}
     * @param nextButtonTitle {@link String}
     */
    public void handleSelectedChatBackgroundToCrop(Fragment fragment, String mChatId, String path, String nextButtonTitle) {
        // Recorded before launching the cropper so reapplyBackground can show the cropped preview
        // after the activity returns. REQUEST_CODE_BACKGROUND_CROP must match the result handler.
        mOriginalFilePath = path;
        fragment.startActivityForResult(IntentCreator.openImageCropper(fragment.getActivity(), mChatId, path, nextButtonTitle),
                Values.REQUEST_CODE_BACKGROUND_CROP);
    }

    /**
     * Handles the path of an image selected from the gallery so it can be cropped later on
     *
     * @param fragment {@link Fragment}
     * @param path     {@link String}
     */
    public void handleSelectedChatBackgroundToCrop(Fragment fragment, String mChatId, String path) {
        // Same as the overload above, without a custom title for the next button.
        // REQUEST_CODE_BACKGROUND_CROP must match the result handler.
        mOriginalFilePath = path;
        fragment.startActivityForResult(IntentCreator.openImageCropper(fragment.getActivity(), mChatId, path),
                Values.REQUEST_CODE_BACKGROUND_CROP);
    }

    /**
     * Handles the path of an image selected from the gallery and sets it as background on the chat
     *
     * @param activity             {@link FragmentActivity}
     * @param path             {@link String}
     * @param chatId           {@link String}
     * @param showPreviewDialog {@link Boolean}
     */
    public void handleSelectedChatBackground(final FragmentActivity activity, final String path, final String chatId, final boolean showPreviewDialog) {
        // Set before decoding, so a reapplyBackground call during the preview keeps showing the
        // pending image instead of the stored one.
        mNewBackgroundSelected = true;
        Bitmap selectedImage;
        // Wallpapers are resolved by name through ChatUtils, while any other path is decoded from
        // disk.
        if (ChatUtils.isAWallpaper(activity, path)) {
            selectedImage = ChatUtils.getChatWallpaper(activity, path);
        } else {
            selectedImage = ImageResizer.decodeFile(path);
        }

        // Check if the Bitmap has been correctly decoded
        if (selectedImage == null) {
            mNewBackgroundSelected = false;
            // This may run off the main thread, so every UI call is posted through runOnUiThread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, R.string.chat_invalid_image, Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            final Bitmap finalSelectedImage = selectedImage;

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (showPreviewDialog) {
                        // A wallpaper is stored under its own name, because only the reference is
                        // kept. Any other image is stored under the chat id, which is the file
                        // name removeBackground later checks.
                        if (mCurrentSelectedType == BackgroundType.WALLPAPER)
                            showAndHandleBackgroundDialogConfirmation(activity, chatId, finalSelectedImage, path);
                        else
                            showAndHandleBackgroundDialogConfirmation(activity, chatId, finalSelectedImage, chatId);
                    }
                    // Applied whether or not the dialog is shown, so the user previews the image
                    // behind the confirmation.
                    mView.applyBackgroundImage(finalSelectedImage);
                }
            });
        }
    }

    private void showAndHandleBackgroundDialogConfirmation(final FragmentActivity activity,
                                                           final String chatId, final Bitmap selectedImage, final String filename) {
        final Handler.Callback callback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                if (message.what == BackgroundDialogConfirmation.THIS_CONVERSATION_ONLY.ordinal()) {
                    // Wallpapers are stored by reference, so a file is written only for
                    // non-wallpaper sources.
                    saveBackground(activity, selectedImage, filename, chatId, mCurrentSelectedType != BackgroundType.WALLPAPER);
                } else {
                    // All files and rows are wiped before the new default is saved. Reversing the
                    // order would delete the file just written.
                    removeAllBackgrounds(activity);
                    saveBackground(activity, selectedImage,
                            ((mCurrentSelectedType == BackgroundType.WALLPAPER) ? filename : "default_background"),
                            "default_background", mCurrentSelectedType != BackgroundType.WALLPAPER);
                }

                // The return value is ignored because this callback is invoked directly, not
                // through a Handler.
                return false;
            }
        };

        // Only the wording differs: "change" when the chat already has a background, "set"
        // otherwise.
        if (ChatUtils.hasChatBackground(activity, chatId)) {
            showBackgroundDialogConfirmation(activity, chatId,
                    activity.getString(R.string.dialog_chat_change_background_for),
                    activity.getString(R.string.dialog_change), callback);
        } else {
            showBackgroundDialogConfirmation(activity, chatId,
                    activity.getString(R.string.dialog_chat_set_background_for),
                    activity.getString(R.string.dialog_set), callback);
        }
    }

    /**
     * Shows the dialog to confirm to set the image selected from gallery as background on either
     * all chats or just this one - used when setting first image and when changing it.
     */
    private void showBackgroundDialogConfirmation(final FragmentActivity activity,
                                                  final String chatId, String title, String action, final Handler.Callback callback) {

        // Radio on/off drawables come from the theme, so the two rows can be toggled like a radio
        // group.
        final TypedValue radioOn = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, radioOn, true);
        final TypedValue radioOff = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, radioOff, true);

        // Reset on every show so the selection matches the initial item states: row 0 "true", row
        // 1 "false".
        mConfirmationDialogSelectedIndex = 0;

        // Shared by the cancel button, outside dismissal and the back key. Every exit except the
        // positive button drops the preview and restores the persisted background.
        final ICustomDialogAction cancelAction = new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                /**
                 * If cancelled the change, should restore chat background
                 * from file as a new background might have been set
                 */
                mNewBackgroundSelected = false;
                reapplyBackground(activity, chatId);

                if (activity instanceof SingleChatActivity) {
                    ((SingleChatActivity) activity).updateActionBarBackgroundSelectionOption();
                }
            }
        };

        final DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Preview background change")
                .title(title)
                .persistent(true)
                .setDismissOnItemClick(false)
                .addButton(activity.getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, cancelAction)
                .addButton(action,
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // Dialog index 0 maps to THIS_CONVERSATION_ONLY, whose ordinal is
                                // 1, and index 1 maps to ALL_CONVERSATIONS. Both sides use
                                // ordinal(), so reordering the enum stays consistent.
                                if (mConfirmationDialogSelectedIndex == 0) {
                                    DialogManager.dismissDialog(dialog);

                                    Message msg = new Message();
                                    msg.what = BackgroundDialogConfirmation.THIS_CONVERSATION_ONLY.ordinal();
                                    // Runs synchronously, so the background is persisted before
                                    // the action bar refresh and before the preview flag is
                                    // cleared.
                                    callback.handleMessage(msg);

                                    if (activity instanceof SingleChatActivity) {
                                        ((SingleChatActivity) activity).updateActionBarBackgroundSelectionOption();
                                    }
                                    mNewBackgroundSelected = false;
                                } else if (mConfirmationDialogSelectedIndex == 1) {
                                    DialogManager.dismissDialog(dialog);

                                    Message msg = new Message();
                                    msg.what = BackgroundDialogConfirmation.ALL_CONVERSATIONS.ordinal();
                                    callback.handleMessage(msg);

                                    if (activity instanceof SingleChatActivity) {
                                        ((SingleChatActivity) activity).updateActionBarBackgroundSelectionOption();
                                    }
                                    mNewBackgroundSelected = false;
                                }
                                // Runs for either choice and finishes the crop screen with the
                                // chat id as its result.
                                if (activity instanceof ChatBackgroundCropActivity) {
                                    ((ChatBackgroundCropActivity) activity).finishWithResult(Activity.RESULT_OK, chatId);
                                }
                            }
                        })
                .addItem(activity.getString(R.string.dialog_chat_this_conversation_only),
                        radioOn.resourceId, new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // These updates keep the two rows mutually exclusive.
                                ListDialog listDialog = (ListDialog) dialog;
                                listDialog.updateItem(0, radioOn.resourceId, "true");
                                listDialog.updateItem(1, radioOff.resourceId, "false");
                                mConfirmationDialogSelectedIndex = 0;
                            }
                        }, "true")
                .addItem(activity.getString(R.string.dialog_chat_all_conversations),
                        radioOff.resourceId, new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                ListDialog listDialog = (ListDialog) dialog;
                                listDialog.updateItem(1, radioOn.resourceId, "true");
                                listDialog.updateItem(0, radioOff.resourceId, "false");
                                mConfirmationDialogSelectedIndex = 1;
                            }
                        }, "false");
        builder.setDismissAction(cancelAction);
        builder.setKeyAction(cancelAction);

        DialogManager.createDialog(builder.build());
    }

    /**
     * Shows the dialog to choose the method to use to set the chat background, then starts
     * the appropriate method.
     * Also checks if the chat has any type of background, and adds removal option in affirmative case
     */
    public void showBackgroundSelectionDialog(final FragmentActivity activity, final Fragment fragment, final String chatId) {
        // Building the dialog calls getString and getActivity on the fragment, which require it to
        // be attached.
        if (fragment.isAdded() && !fragment.isDetached()) {
            DialogParams.Builder builder = createBackgroundSelectionDialog(fragment, chatId);

            // The remove option is offered only when the chat has a background. Otherwise the
            // title is switched to "set background".
            if (ChatUtils.hasChatBackground(activity, chatId)) {
                builder.addItem(activity.getString(R.string.dialog_chat_remove),
                        new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                Handler.Callback callback = new Handler.Callback() {

                                    @Override
                                    public boolean handleMessage(Message message) {
                                        if (message.what == BackgroundDialogConfirmation.THIS_CONVERSATION_ONLY.ordinal()) {
                                            // Removes only this chat's entry, then reapplies,
                                            // which may reveal the default background or nothing,
                                            // depending on the record left behind.
                                            removeBackground(activity,
                                                    ChatUtils.getChatBackgroundFilename(activity, chatId),
                                                    chatId);
                                            reapplyBackground(activity, chatId);
                                        } else {
                                            // Wipes every stored background and the default, so
                                            // reapplying yields no image unless a default
                                            // wallpaper still resolves.
                                            removeAllBackgrounds(activity);
                                            reapplyBackground(activity, chatId);
                                        }
                                        return false;
                                    }
                                };

                                showBackgroundDialogConfirmation(activity, chatId,
                                        activity.getString(R.string.dialog_chat_remove_background_for),
                                        activity.getString(R.string.dialog_remove), callback);
                            }
                        });
            } else {
                builder.title(activity.getString(R.string.chat_more_option_set_background));
            }
            DialogManager.createDialog(builder.build());
        }
    }

    /**
     * Deletes all chat backgrounds from internal storage
     */
    public void removeAllBackgrounds(final Context context) {
        // listFiles returns null when the directory does not exist, which means there is nothing
        // to delete.
        File[] chatBackgrounds = new File(context.getFilesDir(),
                "chat_backgrounds/").listFiles();
        if (chatBackgrounds != null) {
            for (File file : chatBackgrounds) {
                // A failed delete is only logged. The loop continues, and the database rows are
                // still cleared afterwards.
                if (!file.delete()) {
                    ReportManagerAPI.log(
                            ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "removeAllBackgrounds failed");
                }
            }
        }
        try {
            ChatBackgroundDatabaseAdapter.getInstance().deleteAll();
        }
        catch (IllegalStateException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "IllegalStateException deleteAll chat wallpaper");
        }
        catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NullPointerException deleteAll chat wallpaper");
        }
    }

    /**
     * Deletes the background file with the given filename from internal storage
     */
    private void removeBackground(Context context, String filename) {
        File file = new File(context.getFilesDir(), "chat_backgrounds/" + filename);
        // Also returns false when the file is absent, for example when the name refers to a
        // wallpaper, so failure is only logged.
        if (!file.delete()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "removeBackground failed");
        }
    }

    /**
     * Removes the background from the given chat
     */
    public void removeBackground(Context context, String filename, String chatId) {
        try {
            // The record and file are dropped when this is the default entry, when the chat has
            // its own file, or when it uses a wallpaper.
            if (chatId.equals("default_background") || ChatUtils.getChatBackground(context, chatId)
                    .exists() || ChatUtils.isAWallpaper(context, filename))
            {
                ChatBackgroundDatabaseAdapter.getInstance().delete(chatId);
                removeBackground(context, filename);
            } else {
                // Otherwise the chat was showing the default background. An opt-out record
                // (hasWallpaper false) is written so reapplyBackground shows nothing instead of
                // the default.
                ChatBackgroundDatabaseAdapter.getInstance().update(new ChatWallpaper(chatId, false, filename));
            }
        }
        catch (IllegalStateException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "IllegalStateException update chat wallpaper");
        }
        catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NullPointerException update chat wallpaper");
        }
    }

    /**
     * Create the dialog and set the title and the camera action
     */
    public DialogParams.Builder createBackgroundSelectionDialog(final Fragment fragment, final String chatId) {
        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId(
                "Change chat background").title(fragment.getString(R.string.chat_more_option_change_background));

        // The camera option is offered only on devices reporting a camera.
        if (fragment.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            builder.addItem(fragment.getString(R.string.dialog_chat_background_take_photo),
                    new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment dialog) {
                            startPhotoCapture(fragment);
                        }
                    });
        }

        builder.addItem(
                fragment.getString(R.string.dialog_chat_background_select_image),
                new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        startGalleryPicker(fragment);
                    }
                });

        // The wallpaper option is hidden when editing the default background itself.
        if (!chatId.equals("default_background")) {
            builder.addItem(fragment.getString(R.string.dialog_chat_wallpaper),
                    new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment dialog) {
                            startWallpaperPicker(fragment, chatId);
                        }
                    });
        }

        return builder;
    }

    /**
     * Starts the process to set a background from the gallery into the chat.
     */
    private void startGalleryPicker(Fragment fragment) {
        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.setType("image/*");
        // Limits results to content that can be opened as a stream.
        // REQUEST_CODE_BACKGROUND_IMAGE_PICK must match the result handler.
        getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent finalIntent = Intent.createChooser(getImageIntent, fragment.getString(R.string.chat_more_option_select_image_from));
        fragment.startActivityForResult(finalIntent, Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK);
        // Recorded after launching. The result arrives later, so the order has no effect on it.
        mCurrentSelectedType = BackgroundType.GALLERY;
    }

    /**
     * Starts activity to take a photo using the device camera and set it as background in the chat.
     */
    private void startPhotoCapture(Fragment fragment) {
        File temporaryFile = new File(StorageManager.getInstance().getTemporaryFilesPath(),
                "temp_background");

        Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this fixed temp file instead of returning a
        // thumbnail. REQUEST_CODE_BACKGROUND_CAMERA_PICTURE must match the result handler.
        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(temporaryFile));
        
        fragment.startActivityForResult(intentPicture, Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE);
        mCurrentSelectedType = BackgroundType.PHOTO;
    }

    /**
     * Starts the process to set a background from the wallpaper menu into the chat.
     */
    private void startWallpaperPicker(Fragment fragment, String chatId) {
        // REQUEST_CODE_WALLPAPER_PICK must match the result handler.
        fragment.startActivityForResult(IntentCreator.openWallpaperPicker(fragment.getActivity(), chatId),
                Values.REQUEST_CODE_WALLPAPER_PICK);
        mCurrentSelectedType = BackgroundType.WALLPAPER;
    }

    /**
     * Re-starts the process to set a background into the chat (either from camera or gallery).
     */
    public void restartPickBackground(Fragment fragment) {
        if (fragment.isAdded() && !fragment.isDetached()) {

            // Only camera and gallery can be relaunched. WALLPAPER and NONE do nothing.
            if (mCurrentSelectedType == BackgroundType.PHOTO) {
                startPhotoCapture(fragment);
            } else if (mCurrentSelectedType == BackgroundType.GALLERY) {
                startGalleryPicker(fragment);
            }
        }
    }

    /**
     * Saves the background image into the app internal storage.
     * The file is stored with the given filename in 'chat_backgrounds' directory.
     *
     * @param bitmap   the bitmap to store
     * @param filename the filename to store the image
     * @return whether it was successfully saved
     */
    public boolean saveBackground(Context context, Bitmap bitmap, String filename) {
        // Clearing the type here stops restartPickBackground from relaunching a picker after a
        // save.
        mCurrentSelectedType = BackgroundType.NONE;
        File file = new File(context.getFilesDir(), "chat_backgrounds/" + filename);
        File parent = file.getParentFile();
        // mkdir creates a single level, which is enough because getFilesDir already exists. Its
        // failure only logs, and the store call then reports the error.
        if (!parent.exists()) {
            if (!parent.mkdir()) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "saveBackground - failed mkdir");
            }
        }
        return Utils.storeBitmapToFolder(context, bitmap, file.getPath());
    }

    /**
     * Updated the respective chat table entry and conditionally saves the background into the app internal storage.
     *
     * @param bitmap    the bitmap to store
     * @param filename  the filename to store the image
     */
    public boolean saveBackground(Context context, Bitmap bitmap, String filename, String chatId, boolean saveFile) {
        try {
            // The row is written before the file. A database failure is logged, but the file is
            // still written, so the two can diverge.
            ChatBackgroundDatabaseAdapter.getInstance().update(new ChatWallpaper(chatId, true, filename));
        }
        catch (IllegalStateException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "IllegalStateException update chat wallpaper");
        }
        catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NullPointerException update chat wallpaper");
        }

        // This is true when no file is requested. Otherwise it reflects only the file write, never
        // the database update.
        boolean result = true;
        if (saveFile) {
            result = saveBackground(context, bitmap, filename);
        }

        return result;
    }

    /**
     * Defines the possible background sources.
     * These values will be used to allow the background to be restored after an activity restart.
     */
    private enum BackgroundType {
        NONE,
        GALLERY,
        PHOTO,
        WALLPAPER
    }

    /**
     * Defines the two options used when saving a background - either affect just the current chat or all chats.
     */
    private enum BackgroundDialogConfirmation {
        NONE,
        THIS_CONVERSATION_ONLY,
        ALL_CONVERSATIONS
    }
}
