/*
 * Builds the look-and-feel settings list: font size, default chat background, contact list sort
 * order and contact name order, where each entry's action opens a dialog. Most of the work is the
 * background flow: the ChatBackgroundController supplies the selection dialog, and the gallery,
 * camera and crop results come back through onActivityResult. The cropped file is then handed back
 * to the same controller under the "default_background" key. The fragment acts as callback for
 * both controllers, and callbacks the settings screen does not use are empty or return fixed
 * values. The two controllers exist only once onActivityCreated has run.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatWallpaperPickerFragment;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;

public class NewSettingsLookFeelFragment extends NewSettingsBaseFragment implements
        ChatBackgroundControllerCallback,
        FileTransferControllerCallback {

    /**
     * Application context, set only by the activity constructor and used for preference, resource
     * and background lookups; it stays null when the no-argument constructor is used.
     */
    private Context mContext;
    /**
     * Created in onActivityCreated; the background setting action, activity results and background
     * callbacks all dereference it, so they rely on that step having run first.
     */
    private ChatBackgroundController mChatBackgroundController;
    /**
     * Used only for gallery URIs that give no direct file path; built with this fragment as
     * callback and a null second argument.
     */
    private FileTransferController mFileTransferController;

    /**
     * Leaves mContext and the settings list unassigned in this class; only the activity
     * constructor fills them.
     */
    public NewSettingsLookFeelFragment() {
        super();
    }

    public NewSettingsLookFeelFragment(NewSettingsActivity activity) {
        super(activity);

        mContext = activity.getApplicationContext();

        // initialize settings list
        mSettings = new ArrayList<>();
        // font size
        mSettings.add(new NewSetting(activity.getString(R.string.setting_font_size)
                , activity.getString(R.string.setting_font_size_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                // The font size dialog is built entirely by Utils.showFontSizesDialog, given
                // NavigationActivity's class and two nulls, and is shown through DialogManager.
                DialogManager.createDialog(
                        Utils.showFontSizesDialog(activity, NavigationActivity.class, null, null));
                return true;
            }
        }
        , ""));
        // default chat background
        mSettings.add(new NewSetting(activity.getString(R.string.setting_default_chat_background)
                , activity.getString(R.string.setting_default_chat_background_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                // Starts from the controller's own selection dialog for the "default_background"
                // key with this fragment as callback, then appends extra items before building.
                DialogParams.Builder builder = mChatBackgroundController.createBackgroundSelectionDialog(
                        NewSettingsLookFeelFragment.this, "default_background");
                // Wallpaper item closes the dialog before swapping in the wallpaper picker, so the
                // dialog does not stay over the new fragment.
                builder.addItem(getString(R.string.dialog_chat_wallpaper), new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment df) {
                        DialogManager.dismissDialog(df);
                        mActivity.replaceFragment(new ChatWallpaperPickerFragment(mActivity),R.string.settings_chat_wallpaper_title,true);
                    }
                });

                // The remove item is offered only when a default background already exists;
                // without one, the dialog instead gets the set-background title and has no remove
                // item.
                if (ChatUtils.hasChatBackground(mContext, "default_background")) {
                    builder.addItem(getString(R.string.dialog_chat_remove), new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment df) {
                            DialogManager.dismissDialog(df);

                            // The stored file name is looked up by key and passed together with
                            // the key, so the controller receives both the file and the key it
                            // belongs to.
                            mChatBackgroundController.removeBackground(mContext,ChatUtils.getChatBackgroundFilename(mContext,"default_background"),"default_background");
                            Toast.makeText(mActivity, R.string.chat_background_removed,Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    builder.title(mActivity.getString(R.string.chat_more_option_set_background));
                }

                // Built only after all optional items are added, because the builder's item list
                // is fixed at this point.
                DialogManager.createDialog(builder.build());

                return true;
            }
        }
        , ""));
        // contact list order
        mSettings.add(new NewSetting(activity.getString(R.string.setting_contact_list_sort_title)
                , activity.getString(R.string.setting_contact_list_sort_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                DialogManager.createDialog(getContactsSortDialog(activity));
                return true;
            }
        }
        , ""));
        // contact list view
        mSettings.add(new NewSetting(activity.getString(R.string.setting_contact_list_view_title)
                , activity.getString(R.string.setting_contact_list_view_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                DialogManager.createDialog(getContactsViewDialog(activity));
                return true;
            }
        }
        , ""));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both controllers take this fragment as their callback, which is why it implements both
        // callback interfaces.
        mChatBackgroundController = new ChatBackgroundController(this);
        mFileTransferController = new FileTransferController(this, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG, "onActivityResult");

        // The gallery case passes REQUEST_CODE_BACKGROUND_IMAGE_PICK on to handleGalleryFile, and
        // the crop result is read in case REQUEST_CODE_BACKGROUND_CROP. These codes must stay in
        // step with the requests that started each activity.
        switch (requestCode) {
            // pick background from gallery
            case Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK:
                // Results other than RESULT_OK are ignored, and the returned intent is read only
                // on success.
                if (resultCode == Activity.RESULT_OK) {
                    final Uri selectedImageUri = data.getData();
                    // Example: a URI that resolves to a local path goes straight to cropping with
                    // that path, while a null path sends the URI to the file transfer controller.
                    String filePath = Utils.getFilePathFromGalleryUri(selectedImageUri);

                    // A gallery URI that gives no direct file path is handed to the file transfer
                    // controller with REQUEST_CODE_BACKGROUND_IMAGE_PICK. A URI that does give one
                    // goes straight to cropping.
                    if (filePath == null) {
                        mFileTransferController.handleGalleryFile(selectedImageUri,
                                false, Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK);
                    } else {
                        mChatBackgroundController.handleSelectedChatBackgroundToCrop(this,"default_background",filePath);
                    }
                }
                break;

            // take background photo
            case Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera picture is read from a fixed name, "temp_background", under the
                    // temporary files path, so the capture request must have written it there.
                    final String filePath = StorageManager.getInstance().getTemporaryFilesPath()
                            + "temp_background";
                    // Unlike the gallery branch, the crop step here also gets the retake label.
                    mChatBackgroundController.handleSelectedChatBackgroundToCrop(this,"default_background",filePath,getString(R.string.chat_background_retake));
                }
                break;

            // crop background
            case Values.REQUEST_CODE_BACKGROUND_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped file's path comes back in an intent extra and is passed with the
                    // "default_background" key and false.
                    final String filePath = data.getStringExtra("com.ixvoza.messaging.intent.extra.FILE_PATH");
                    mChatBackgroundController.handleSelectedChatBackground(mActivity,filePath,"default_background",false);
                }else if (resultCode == Activity.RESULT_FIRST_USER) {
                    mChatBackgroundController.restartPickBackground(this);
                }
                break;

            // Codes not started by this fragment fall through with no action.
            default:
                break;
        }
    }

    /**
     * Get the contacts sort mode dialog
     */
    private DialogParams getContactsSortDialog(FragmentActivity activity) {
        // Low-priority list dialog whose dialogId is a fixed string, built fresh each time the
        // setting is tapped.
        final DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Sort contacts by")
                .title(activity.getString(R.string.setting_contact_list_sort_title));


        // Theme attributes give the on and off radio icons; both items start off with "false", and
        // only the current mode's item switches to the on icon and "true".
        TypedValue radioButtonRes = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, radioButtonRes, true);
        final TypedValue radioButtonOffRes = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, radioButtonOffRes, true);
        int firstNameRes = radioButtonOffRes.resourceId;
        int surnameRes = radioButtonOffRes.resourceId;
        String firstNameSelected = "false";
        String secondNameSelected = "false";
        // Example: a stored mode of SURNAME gives the surname item the on icon and "true" while
        // first name stays off; a mode matched by neither case leaves both off.
        switch (Preferences.getContactsSortMode(mContext))
        {
            case FIRST_NAME:
                firstNameRes = radioButtonRes.resourceId;
                firstNameSelected = "true";
                break;
            case SURNAME:
                surnameRes = radioButtonRes.resourceId;
                secondNameSelected = "true";
                break;
        }

        // Labels are picked by enum ordinal, so the string array entries must be in the same order
        // as the ContactsSortMode constants.
        final String[] sortModes = mContext.getResources().getStringArray(R.array.setting_contact_list_sort_modes);

        // first name
        builder.addItem(sortModes[ContactValues.ContactsSortMode.FIRST_NAME.ordinal()],
                firstNameRes,
                getSetSortModeAction(ContactValues.ContactsSortMode.FIRST_NAME),
                firstNameSelected
        );
        // surname
        builder.addItem(sortModes[ContactValues.ContactsSortMode.SURNAME.ordinal()],
                surnameRes,
                getSetSortModeAction(ContactValues.ContactsSortMode.SURNAME),
                secondNameSelected
        );

        return builder.build();
    }

    /**
     * Get the set contacts sort mode action
     */
    private ICustomDialogAction getSetSortModeAction(final ContactValues.ContactsSortMode mode) {
        // The mode is captured in the returned action, so each dialog item writes its own fixed
        // mode when selected.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment df) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "setSortMode: Set contacts list sort mode: " + mode.name());
                // The mode is stored as its ordinal, so reordering the enum constants would change
                // what stored values mean when read back.
                Preferences.putInt(mContext,
                        "contacts_list_sort_mode",
                        mode.ordinal());
            }
        };
    }

    /**
     * Get the contacts view mode dialog
     */
    private DialogParams getContactsViewDialog(FragmentActivity activity) {
        // Same pattern as the sort dialog, driven by the stored view mode and the view mode string
        // array.
        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("View contact names by")
                .title(activity.getString(R.string.setting_contact_list_view_title));

        TypedValue radioButtonRes = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, radioButtonRes, true);
        final TypedValue radioButtonOffRes = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, radioButtonOffRes, true);
        int firstNameRes = radioButtonOffRes.resourceId;
        int surnameRes = radioButtonOffRes.resourceId;
        String firstNameSelected = "false";
        String secondNameSelected = "false";
        // Example: FIRST_NAME_FIRST marks the first item on and "true"; SURNAME_FIRST marks the
        // second; a mode matched by neither case leaves both off.
        switch (Preferences.getContactsViewMode(mContext))
        {
            case FIRST_NAME_FIRST:
                firstNameRes = radioButtonRes.resourceId;
                firstNameSelected = "true";
                break;
            case SURNAME_FIRST:
                surnameRes = radioButtonRes.resourceId;
                secondNameSelected = "true";
                break;
        }

        // Indexed by ContactsViewMode ordinal, so the array order must follow the enum's constant
        // order.
        final String[] viewModes = mContext.getResources().getStringArray(R.array.setting_contact_list_view_modes);

        // first name
        builder.addItem(
                viewModes[ContactValues.ContactsViewMode.FIRST_NAME_FIRST.ordinal()],
                firstNameRes,
                getSetViewModeAction(ContactValues.ContactsViewMode.FIRST_NAME_FIRST),
                firstNameSelected
        );
        // surname
        builder.addItem(
                viewModes[ContactValues.ContactsViewMode.SURNAME_FIRST.ordinal()],
                surnameRes,
                getSetViewModeAction(ContactValues.ContactsViewMode.SURNAME_FIRST),
                secondNameSelected
        );

        return builder.build();
    }

    /**
     * Get the set contacts view mode action
     */
    private ICustomDialogAction getSetViewModeAction(final ContactValues.ContactsViewMode mode) {
        return new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment df) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "setViewMode: Set contacts list view mode: " + mode.name());
                // Saved as the enum ordinal under a separate key from the sort mode, so the two
                // settings never overwrite each other.
                Preferences.putInt(mContext,
                        "contacts_list_view_mode",
                        mode.ordinal());
            }
        };
    }

    @Override
    public void applyBackgroundImage(Bitmap bmp) {
        // The context string equals the key, so the bitmap is saved with "default_background" in
        // both positions.
        String context = "default_background";
        mChatBackgroundController.removeAllBackgrounds(mActivity);
        mChatBackgroundController.saveBackground(mActivity, bmp, "default_background", context, true);
        Toast.makeText(mActivity, R.string.chat_background_changed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback methods with no role on a settings screen are empty or return fixed values: no
     * fragment, SMS tech type, text composer, separator at zero, no contact and input treated as
     * cleared.
     */
    @Override
    public void setMessageForward(Entry message) {

    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public ChatUtils.TECH_TYPE getTechType() {
        return ChatUtils.TECH_TYPE.TECH_SMS;
    }

    @Override
    public void startShare(BaseChatFragment.ShareAction shareAction) {

    }

    @Override
    public BaseChatFragment.InputComposer getCurrentInputComposerType() {
        return BaseChatFragment.InputComposer.TEXT;
    }

    @Override
    public void dismissDialog() {

    }

    @Override
    public float getSeparatorPosition() {
        return 0.0f;
    }

    @Override
    public boolean isContactAvailable() {
        return false;
    }

    /**
     * Routes a chosen file into the same crop step that the gallery branch of onActivityResult
     * uses for a URI with a direct path.
     */
    @Override
    public void handleSelectedChatBackground(String filePath) {
        mChatBackgroundController.handleSelectedChatBackgroundToCrop(this,"default_background",filePath);
    }

    @Override
    public boolean isInputTextCleared() {
        return true;
    }

    /**
     * File transfer progress and state events are ignored because nothing is sent from this
     * screen.
     */
    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo ftMessage) {

    }

    @Override
    public void onEventFileTransferProgress(int messageId, long totalBytes, long transferedBytes) {

    }

    @Override
    public void addFilePreview(String filePath, boolean isFileTransferSelection) {

    }

    @Override
    public void hideFileTransferInputComposer() {

    }

    @Override
    public void sendComposerFileTransfer() {

    }
}
