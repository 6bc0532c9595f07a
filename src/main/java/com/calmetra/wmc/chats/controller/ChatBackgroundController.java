package com.calmetra.wmc.chats.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.Toast;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.ChatBackgroundCropActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.database.adapters.ChatBackgroundDatabaseAdapter;
import com.calmetra.wmc.database.entities.ChatWallpaper;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.ListDialog;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for performing operations related to chat backgrounds.
 */

public class ChatBackgroundController {

    private BackgroundImageListener listener;

    public ChatBackgroundController(BackgroundImageListener listener) {
        this.listener = listener;
    }

    /*
     * Set while a background change awaits confirmation; blocks reapplying the background.
     */
    private boolean backgroundUpdateInProgress = false;

    /**
     * AsyncTask used to load the custom chat background.
     */
    private static class BackgroundLoadTask extends AsyncTask<Pair<Context, String>, Void, Bitmap> {

        /**
         * The task is static, so it holds only the listener and no reference to the controller.
         */
        private BackgroundImageListener listener;

        BackgroundLoadTask(BackgroundImageListener listener) {
            this.listener = listener;
        }

        @SafeVarargs
        @Override
        protected final Bitmap doInBackground(Pair<Context, String>... params) {
            // Exactly one (context, chat id) pair is expected. Anything else yields null, and
            // onPostExecute still passes that null to the listener.
            if (params == null || params.length != 1) {
                return null;
            }

            Context context = params[0].first;
            String chatId = params[0].second;

            // Retrieve the wallpaper entry for the chat
            ChatWallpaper chatWallpaper = null;
            // Read failures are logged and treated as "no entry", so the lookup falls through to
            // the default background.
            try {
                //read chat wallpaper database
                chatWallpaper = (ChatWallpaper) ChatBackgroundDatabaseAdapter.getInstance().read(chatId);
            } catch (IllegalStateException e) {
                Logger.error("ChatBackgroundControllerCallback", "IllegalStateException reading chat wallpaper");
            } catch (NullPointerException e) {
                Logger.error("ChatBackgroundControllerCallback", "NullPointerException reading chat wallpaper");
            }
            // A row whose wallpaper flag is off means this chat explicitly has no background, so
            // null is returned without trying the default. A missing row still falls back to the
            // default.
            if (chatWallpaper != null && !chatWallpaper.hasWallpaper()) {
                return null;
            }

            Bitmap bitmap = null;
            File background = null;
            if (chatWallpaper != null) {
                background = ChatUtils.getChatBackground(context, chatWallpaper.getFilename());
            }
            // Lookup order: the chat's custom file, then the built-in wallpaper named by the row,
            // then the default wallpaper, then a custom file stored under the default name.
            if (background != null && background.exists()) {
                //case for custom background image
                bitmap = decodeFile(background.getAbsolutePath());
            } else {
                //case for default wallpaper
                if (chatWallpaper != null) {
                    bitmap = ChatUtils.getChatWallpaper(context, chatWallpaper.getFilename());
                }
                if (bitmap == null) {
                    // no wallpaper bitmap, fall back to the default background
                    String defaultBackground = ChatUtils.getChatBackgroundFilename("default_background");
                    bitmap = ChatUtils.getChatWallpaper(context, defaultBackground);
                    if (bitmap == null) { //try loading file from custom background.
                        background = ChatUtils.getChatBackground(context, defaultBackground);
                        if (background.exists()) {
                            /*
                             * This is the default background
                             */
                            bitmap = decodeFile(background.getAbsolutePath());
                        }
                    }
                }
            }
            return bitmap;
        }

        /**
         * Runs on the main thread. The listener also receives null when nothing could be loaded.
         */
        @Override protected void onPostExecute(Bitmap bitmap) {
            if (listener != null) {
                listener.applyBackgroundImage(bitmap);
            }
        }
    }

    /**
     * Loads the background of the given chat id in the background and hands it to the listener,
     * unless a background update is in progress.
     *
     * @param context the context
     * @param chatId  the chat id
     */
    public void reapplyBackground(Context context, String chatId) {

        // Skipped while a confirmation dialog is open, so the previewed image is not replaced by
        // the stored background.
        if (!backgroundUpdateInProgress) {

            final Pair<Context, String> args = Pair.create(context, chatId);

            //delay update by 350ms
            new Handler(Looper.getMainLooper()).
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new BackgroundLoadTask(listener).
                                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                            }
                        }, 350);
        }
    }

    /**
     * Reset to 0 each time the choice dialog opens, and changed by its radio items.
     */
    private int selectedScope = 0; //0: chat only, 1: all conversations
    private static final int PICK_IMAGE = 21; // request code for the background crop activity
    /**
     * Set by the start methods and cleared when a bitmap is stored. A value of 3 makes
     * confirmation keep the wallpaper filename and skip the disk write.
     */
    private int pickerSource = 0; //0: None
    // 1: Gallery, 2: Camera,
    // 3: Wallpaper

    /**
     * Decodes the image at the given path.
     * @param imagePath String containing image path
     * @return the decoded Bitmap
     */
    public static Bitmap decodeFile(String imagePath) {
        return ImageResizer.decodeFile(imagePath);
    }

    /**
     * Handles the selected image to be cropped to be used as the chat background
     *
     * @param fragment The fragment used to start the crop activity.
     * @param photourl The image's filepath, which is already saved to disk beforehand.
     * @param msisdn Recipient which the new background is being set to.
     */
    public void handleSelectedChatBackgroundToCrop(Fragment fragment, String photourl, String msisdn, String token) {
        // PICK_IMAGE identifies the crop result in the fragment's onActivityResult.
        fragment.startActivityForResult(IntentUtils.openImageCropper(fragment.getActivity(), photourl, msisdn, token), PICK_IMAGE);
    }

    public void handleSelectedChatBackgroundToCrop(Fragment fragment, String photourl, String msisdn) {
        fragment.startActivityForResult(IntentUtils.openImageCropper(fragment.getActivity(), photourl, msisdn), PICK_IMAGE);
    }

    /**
     * Handles the selected image path to be used as the chat background
     *
     * @param activity The host activity.
     */
    public void handleSelectedChatBackground(final FragmentActivity activity, final String photourl, final String msisdn, final boolean shouldAskForConfirmation) {
        // Set before decoding. Cleared on a failed decode, when no confirmation is asked, or by
        // the choice dialog's listeners.
        backgroundUpdateInProgress = true;
        final Bitmap backgroundImage;
        // Wallpapers are resolved by name. Any other path is decoded from disk on the calling
        // thread.
        if (ChatUtils.isAWallpaper(activity, photourl)) {
            backgroundImage = ChatUtils.getChatWallpaper(activity, photourl);
        } else {
            backgroundImage = ChatBackgroundController.decodeFile(photourl);
        }

        // Only the toast and the UI updates are posted to the UI thread.
        if (backgroundImage == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backgroundUpdateInProgress = false;
                    Toast.makeText(activity, R.string.chat_invalid_image, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A wallpaper pick is stored under the wallpaper's name. Gallery and camera
                    // images are stored under the recipient's msisdn, which is the file name the
                    // load task looks for.
                    if (shouldAskForConfirmation) {
                        //a wallpaper pick keeps the wallpaper filename
                        if (pickerSource == 3) {
                            showBackgroundConfirmation(activity, msisdn, backgroundImage, photourl);
                        } else {
                            showBackgroundConfirmation(activity, msisdn, backgroundImage, msisdn);
                        }
                    } else {
                        backgroundUpdateInProgress = false;
                    }
                    // The preview is applied whether or not confirmation is shown. Cancelling the
                    // dialog reloads the stored background.
                    listener.applyBackgroundImage(backgroundImage);
                }
            });
        }
    }

    /**
     * Shows the confirmation to change the current chat background
     *
     * @param activity The host activity
     * @param msisdn   The msisdn or name of the chat recipient
     * @param photo    The photo to be set as the new background
     * @param filename The filename to store the background under
     */
    private void showBackgroundConfirmation(final FragmentActivity activity, final String msisdn, final Bitmap photo, final String filename) {
        if (!AppUtils.isActivityFinished(activity)) {
            Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // what 1 applies the background to this chat only. Any other value wipes every
                    // background and stores the image under the shared "default_background" key. A
                    // wallpaper keeps its own name and is not written to disk.
                    if (message.what == 1) {
                        saveBackground(activity, photo, filename, msisdn, pickerSource != 3);
                    } else {
                        removeAllBackgrounds(activity);
                        saveBackground(activity, photo, (pickerSource == 3) ? filename : "default_background", "default_background", (pickerSource != 3));
                    }
                    // Callers invoke this directly and ignore the return value.
                    return false;
                }
            };
            // Only the dialog wording differs between a first-time set and a change.
            if (ChatUtils.hasChatBackground(activity, msisdn)) {
                showChoiceDialog(activity, msisdn,
                        activity.getString(R.string.dialog_chat_change_background_for),
                        activity.getString(R.string.dialog_change),
                        callback);
            } else {
                showChoiceDialog(activity, msisdn,
                        activity.getString(R.string.dialog_chat_set_background_for),
                        activity.getString(R.string.dialog_set),
                        callback);
            }
        }
    }

    private void showChoiceDialog(final FragmentActivity activity, final String msisdn, String dialogTittle, String positiveButtonText, final Handler.Callback callback) {
        // Resolve radio button on/off drawables
        final TypedValue onTypedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, onTypedValue, true);

        final TypedValue offTypedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, offTypedValue, true);

        // Matches the first item's initial "true" state, so every dialog opens on "this
        // conversation only".
        selectedScope = 0;

        // Shared by cancel, dismiss and the key action. It clears the update flag and reloads the
        // stored background, which discards the preview.
        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                backgroundUpdateInProgress = false;
                reapplyBackground(activity, msisdn);
                if (activity instanceof SingleChatActivity) {
                    ((SingleChatActivity) activity).updateActionBarBackgroundSelectionOption();
                }
            }
        };

        DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                .dialogId("Preview background change")
                .title(dialogTittle)
                .setDismissOnItemClick(false)
                .addButton(activity.getString(R.string.dialog_cancel), 2, selectionListener)
                .addButton(positiveButtonText, 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // No reapply here, because the preview already shows the chosen image. The
                        // flag is cleared only after the callback has saved.
                        if (selectedScope == 0) {
                            DialogManager.dismissDialog(dialog);
                            Message message = new Message();
                            message.what = 1;
                            callback.handleMessage(message);
                            if (activity instanceof SingleChatActivity) {
                                ((SingleChatActivity) activity).updateActionBarBackgroundSelectionOption();
                            } else if (activity instanceof GroupChatActivity) {
                                ((GroupChatActivity) activity).updateBackgroundTitle();
                            }
                            backgroundUpdateInProgress = false;
                        } else if (selectedScope == 1) {
                            DialogManager.dismissDialog(dialog);
                            Message message = new Message();
                            message.what = 2;
                            callback.handleMessage(message);
                            if (activity instanceof SingleChatActivity) {
                                ((SingleChatActivity) activity).updateActionBarBackgroundSelectionOption();
                            } else if (activity instanceof GroupChatActivity) {
                                ((GroupChatActivity) activity).updateBackgroundTitle();
                            }
                            backgroundUpdateInProgress = false;
                        }

                        // The crop activity finishes with OK for either scope, passing the
                        // recipient back.
                        if (activity instanceof ChatBackgroundCropActivity) {
                            ((ChatBackgroundCropActivity) activity).finishWithResult(Activity.RESULT_OK, msisdn);
                        }
                    }
                })
                .addItem(activity.getString(R.string.dialog_chat_this_conversation_only), onTypedValue.resourceId, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Indices 0 and 1 follow the order of the addItem calls below, and the two
                        // items act as a radio pair.
                        ListDialog listDialog = (ListDialog) dialog;
                        listDialog.updateItem(0, onTypedValue.resourceId, "true");
                        listDialog.updateItem(1, offTypedValue.resourceId, "false");
                        selectedScope = 0;
                    }
                }, "true")
                .addItem(activity.getString(R.string.dialog_chat_all_conversations), offTypedValue.resourceId, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        ListDialog listDialog = (ListDialog) dialog;
                        listDialog.updateItem(1, onTypedValue.resourceId, "true");
                        listDialog.updateItem(0, offTypedValue.resourceId, "false");
                        selectedScope = 1;
                    }
                }, "false");

        builder.setDismissAction(selectionListener);
        builder.setKeyAction(selectionListener);
        DialogManager.createDialog(builder.build());
    }

    /**
     * Shows the dialog for remove/change/set the chat background
     *
     * @param activity     The host activity
     * @param hostFragment The host fragment
     * @param msisdn       The msisdn or name of the chat recipient
     */
    public void showBackgroundSelectionDialog(final FragmentActivity activity, final Fragment hostFragment, final String msisdn) {
        // The dialog is built only while the host fragment is attached.
        if (hostFragment.isAdded() && !hostFragment.isDetached()) {
            // Create change background dialog
            DialogConfig.Builder builder = createBackgroundSelectionDialog(hostFragment, msisdn);
            // Set background action
            if (ChatUtils.hasChatBackground(activity, msisdn)) {
                // Remove background action
                builder.addItem(activity.getString(R.string.dialog_chat_remove), new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                Handler.Callback callback = new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        // 1 removes only this chat's background, and any other
                                        // value removes all of them. Each branch then reloads, so
                                        // the view shows what remains, such as the default.
                                        if (message.what == 1) {
                                            removeBackground(activity, ChatUtils.getChatBackgroundFilename(msisdn), msisdn);
                                            reapplyBackground(activity, msisdn);
                                        } else {
                                            removeAllBackgrounds(activity);
                                            reapplyBackground(activity, msisdn);
                                        }
                                        return false;
                                    }
                                };
                                showChoiceDialog(activity, msisdn,
                                        activity.getString(R.string.dialog_chat_remove_background_for),
                                        activity.getString(R.string.dialog_remove),
                                        callback);
                            }
                        }
                );
            } else {
                builder.title(activity.getString(R.string.chat_more_option_set_background));
            }
            DialogManager.createDialog(builder.build());
        }
    }

    /**
     * Removes all existing custom chat backgrounds
     *
     * @param context The application context
     */
    public void removeAllBackgrounds(Context context) {
        // Remove the custom background file's
        File background_path = new File(context.getFilesDir(), "chat_backgrounds/");
        // listFiles returns null when the folder does not exist, in which case only the database
        // is cleared. Failed deletes are logged and the loop continues.
        File[] files = background_path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Logger.debug("ChatBackgroundControllerCallback", "removeAllBackgrounds failed");
                }
            }
        }
        //remove all background entries from the database
        try {
            ChatBackgroundDatabaseAdapter.getInstance().deleteAll();
        } catch (IllegalStateException e) {
            Logger.error("ChatBackgroundControllerCallback", "IllegalStateException deleteAll chat wallpaper");
        } catch (NullPointerException e) {
            Logger.error("ChatBackgroundControllerCallback", "NullPointerException deleteAll chat wallpaper");
        }
    }

    private void deleteBackgroundFile(Context context, String filename) {
        // Remove the custom background file
        File customImage = new File(context.getFilesDir(), "chat_backgrounds/" + filename);
        // For wallpaper names no file exists in the folder, so a failed delete is only logged.
        if (!customImage.delete()) {
            Logger.debug("ChatBackgroundControllerCallback", "removeBackground failed");
        }
    }

    /**
     * Removes the custom background for the given 'chatName'
     *
     * @param context  The application context
     * @param filename The background filename
     * @param msisdn   The name or msisdn of the chat recipient
     */
    public void removeBackground(Context context, String filename, String msisdn) {
        try {
            // The row and file are deleted for the shared default key, for a chat with its own
            // custom file, or for a wallpaper name.
            if (msisdn.equals("default_background")
                        || ChatUtils.getChatBackground(context, msisdn).exists()
                        || ChatUtils.isAWallpaper(context, filename)) {
                ChatBackgroundDatabaseAdapter.getInstance().delete(msisdn);
                deleteBackgroundFile(context, filename);
            } else {
                //otherwise only clear the wallpaper flag
                ChatWallpaper chatWallpaper = new ChatWallpaper(msisdn,
                            false,
                            filename);
                ChatBackgroundDatabaseAdapter.getInstance().update(chatWallpaper);
            }
        } catch (IllegalStateException e) {
            Logger.error("ChatBackgroundControllerCallback", "IllegalStateException update chat wallpaper");
        } catch (NullPointerException e) {
            Logger.error("ChatBackgroundControllerCallback", "NullPointerException update chat wallpaper");
        }
    }

    /**
     * Creates the change-background dialog
     *
     * @param hostFragment The host fragment
     * @param chatId       The chat id
     */
    public DialogConfig.Builder createBackgroundSelectionDialog(final Fragment hostFragment, final String chatId) {
        DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                .dialogId("Change chat background")
                .title(hostFragment.getString(R.string.chat_more_option_change_background));
        // Take photo action
        boolean hasCamera = hostFragment.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCamera) {
            builder.addItem(hostFragment.getString(R.string.dialog_chat_background_take_photo), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // Storage is checked before camera. A permission the user disabled explicitly
                    // shows a snackbar and stops the flow without a request. Capture starts only
                    // when both permissions are already granted.
                    boolean permissionBlocked = false;
                    boolean allPermissionsGranted = false;
                    List<PermissionHelper.PermissionType> permissionsRequired = new ArrayList<>();

                    Activity activity = hostFragment.getActivity();
                    if (activity != null) {
                        boolean storageGranted = false;
                        // Verify storage access
                        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                            if (PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                                PermissionHelper.showBottomSnackbar(activity,
                                            activity.findViewById(R.id.cl_root),
                                            PermissionHelper.PermissionType.PERMISSION_STORAGE);
                                permissionBlocked = true;
                            } else {
                                permissionsRequired.add(PermissionHelper.PermissionType.PERMISSION_STORAGE);
                            }
                        } else {
                            storageGranted = true;
                        }

                        // Verify if allowed to access the camera application
                        if (!permissionBlocked && !PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA)) {
                            if (PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA)) {
                                PermissionHelper.showBottomSnackbar(activity,
                                            activity.findViewById(R.id.cl_root),
                                            PermissionHelper.PermissionType.PERMISSION_CAMERA);
                                permissionBlocked = true;
                            } else {
                                permissionsRequired.add(PermissionHelper.PermissionType.PERMISSION_CAMERA);
                            }
                        } else {
                            // Reached when camera is granted or the flow is already blocked. "All
                            // granted" then depends on storage alone.
                            allPermissionsGranted = storageGranted;
                        }
                    } else {
                        allPermissionsGranted = true;
                    }

                    if (!permissionBlocked) {
                        if (!allPermissionsGranted) {
                            // Request code 41 identifies this request in the permission result.
                            PermissionHelper.requestAllPermission(activity, permissionsRequired, 41);
                        } else {
                            startPhotoCapture(hostFragment);
                        }
                    }
                }
            });
        }
        // Select photo action
        builder.addItem(hostFragment.getString(R.string.dialog_chat_background_select_image), new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // Request code 42 is used when storage is missing. Gallery results arrive under
                // REQUEST_CODE_BACKGROUND_IMAGE_PICK.
                if (PermissionHelper.hasPermission(hostFragment.getActivity(), PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                    startGalleryPicker(hostFragment);
                } else {
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(hostFragment.getActivity(),
                                PermissionHelper.PermissionType.PERMISSION_STORAGE,
                                42);
                }
            }
        });
        // Select from wallpapers
        if (!chatId.equals("default_background")) {
            // The wallpaper option is hidden when editing the shared default, which is keyed by
            // "default_background".
            builder.addItem(hostFragment.getString(R.string.dialog_chat_wallpaper), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    startWallpaperPicker(hostFragment, chatId);
                }
            });
        }
        return builder;
    }

    /**
     * Call this method to start the process of picking a new image from gallery.
     * <br><br> Also note that:
     * <br> - This method will not do anything if the fragment is null, not added, removing or detached.
     *
     * @param hostFragment The fragment that will pick the image
     * @see #restartPickBackground(Fragment hostFragment)
     */
    public void startGalleryPicker(final Fragment hostFragment) {
        if (hostFragment != null && hostFragment.isAdded() &&
                    !hostFragment.isRemoving() && !hostFragment.isDetached()) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            hostFragment.startActivityForResult(Intent.createChooser(intent, hostFragment.getString(R.string.chat_more_option_select_image_from)), Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK);
            // Set only after the chooser has been launched, so restartPickBackground repeats only
            // a pick that actually started.
            pickerSource = 1;
        }
    }


    //Starts the camera to capture a new background photo.
    public void startPhotoCapture(final Fragment hostFragment) {
        // The camera always writes to the same temporary file, so each capture overwrites the
        // previous one.
        File file = new File(StorageManager.getInstance().getTemporaryFilesPath(), "temp_background");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        /*
         * Create a FileProvider URI for the Camera component to be able to save
         * the image.
         */
        Context context = hostFragment.getContext();
        Uri uri = FileProvider.getUriForFile(context,
                    "com.ixvoza.messaging.fileprovider",
                    file);

        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Grants are given to every app that can handle the capture intent. On older platform
        // versions the intent flags alone do not cover a URI passed only as EXTRA_OUTPUT.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        hostFragment.startActivityForResult(intent, Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE);
        pickerSource = 2;
    }

    /**
     * Call this method to start the process of selecting a wallpaper image.
     *
     * @param hostFragment The fragment that will pick the image
     * @see #restartPickBackground(Fragment hostFragment)
     */
    private void startWallpaperPicker(Fragment hostFragment, String msisdn) {
        hostFragment.startActivityForResult(IntentUtils.openWallpaperPicker(hostFragment.getActivity(), msisdn), Values.REQUEST_CODE_WALLPAPER_PICK);
        pickerSource = 3;
    }

    /**
     * Restart the camera or gallery chat background picking process, as specified in the latest call
     * of the start methods, that is to say: {@link #startGalleryPicker(Fragment)} or {@link
     * #startPhotoCapture(Fragment)}.
     *
     * @param hostFragment The fragment that will pick the chat background(either gallery or camera).
     */
    public void restartPickBackground(final Fragment hostFragment) {
        if (hostFragment.isAdded() && !hostFragment.isDetached()) {
            // Only camera (2) and gallery (1) are restarted. Wallpaper (3) and none (0) are
            // ignored.
            if (pickerSource == 2) {
                startPhotoCapture(hostFragment);
            } else if (pickerSource == 1) {
                startGalleryPicker(hostFragment);
            }
        }
    }

    private boolean storeBackgroundBitmap(Context context, Bitmap bitmap, String filename) {
        // Cleared on every store attempt, even if writing later fails.
        pickerSource = 0;

        // Save the photo to the chat backgrounds folder
        File customImage = new File(context.getFilesDir(), "chat_backgrounds/" + filename);
        File custom_background_path = customImage.getParentFile();
        if (!custom_background_path.exists()) {
            // mkdir creates a single level, which is enough because the app files directory
            // already exists. A failure is logged, and the write below then reports it.
            if (!custom_background_path.mkdir()) {
                Logger.debug("ChatBackgroundControllerCallback", "saveBackground - failed mkdir");
            }
        }

        return AppUtils.storeBitmapToFolder(bitmap, customImage.getPath());
    }

    /**
     * Saves the background selected for the chat.
     *
     * @param context           The context
     * @param photo             The background bitmap
     * @param filename          The background filename
     * @param msisdn            The name or msisdn of the chat recipient
     * @param shouldStoreInDisk Whether the bitmap is also written to disk
     * @return true unless storing the bitmap on disk failed
     */

    public boolean saveBackground(Context context, Bitmap photo, String filename, String msisdn, boolean shouldStoreInDisk) {
        try {
            ChatWallpaper chatWallpaper = new ChatWallpaper(msisdn,
                        true,
                        filename);
            // The database row is written first. Its failures are only logged and do not affect
            // the return value.
            ChatBackgroundDatabaseAdapter.getInstance().update(chatWallpaper);
        } catch (IllegalStateException e) {
            Logger.error("ChatBackgroundControllerCallback", "IllegalStateException update chat wallpaper");
        } catch (NullPointerException e) {
            Logger.error("ChatBackgroundControllerCallback", "NullPointerException update chat wallpaper");
        }

        // Set new background
        return !shouldStoreInDisk || storeBackgroundBitmap(context, photo, filename);
    }
}
