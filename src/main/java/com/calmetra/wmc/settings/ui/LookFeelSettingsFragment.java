/*
 * Builds the look-and-feel settings list and runs the default chat background flow for it.
 * onActivityCreated fills settingItems with five entries whose handlers open dialogs or write
 * preferences, then creates the background controller and file picker that those handlers and the
 * result callbacks use. The background flow goes pick or capture, then crop, then save.
 * onActivityResult moves each request code to the next step, onRequestPermissionsResult starts a
 * picker once permissions exist, and applyBackgroundImage stores the final bitmap. The class also
 * acts as a ChatHost for the controllers, answering with fixed values because no chat or contact
 * is involved.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controller.BackgroundImageListener;
import com.calmetra.wmc.chats.controller.ChatBackgroundController;
import com.calmetra.wmc.chats.controller.ChatHost;
import com.calmetra.wmc.chats.controller.FileTransferController;
import com.calmetra.wmc.chats.ui.ChatWallpaperFragment;
import com.calmetra.wmc.contacts.ContactUtils;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;

/**
 * The fragment is both the image listener and the chat host handed to ChatBackgroundController and
 * FileTransferController, so those controllers report their results back into this class.
 */
public class LookFeelSettingsFragment extends SettingsListFragment implements BackgroundImageListener, ChatHost
{

    private static final String LOG_TAG = "NewSettingsLookFeelFragment";
    /**
     * Null until the end of onActivityCreated, and every handler, result branch and ChatHost
     * callback that touches it depends on that method having run first.
     */
    private ChatBackgroundController backgroundController;
    /**
     * Copies gallery images that have no plain file path; it is built with this fragment as host
     * and null as its second argument.
     */
    private FileTransferController pickerHandler;

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        Context context = getContext();
        // A fresh list is assigned here, so the items added below make up the whole list for this
        // screen.
        settingItems = new ArrayList<>();

        // Font Size setting
        settingItems.add( new SettingsItem( context.getString( R.string.setting_font_size ),
                                            context.getString( R.string.setting_font_size_hint ),
                                            new StateChangedHandler()
                                            {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                {
                                                    // Builds the font size dialog with
                                                    // NavigationActivity.class and two null arguments,
                                                    // then shows it; returning true reports the tap as
                                                    // handled.
                                                    DialogConfig dialog = AppUtils.showFontSizesDialog( activity, NavigationActivity.class, null, null );
                                                    DialogManager.createDialog( dialog );
                                                    return true;
                                                }
                                            } ) );

        // Default Chat Background setting
        settingItems.add( new SettingsItem( context.getString( R.string.setting_default_chat_background ),
                                            context.getString( R.string.setting_default_chat_background_hint ),
                                            new StateChangedHandler()
                                            {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                {
                                                    // The controller supplies the base dialog for the
                                                    // default_background key, and the items added below
                                                    // extend it, so build must come after all of them.
                                                    DialogConfig.Builder builder = backgroundController.createBackgroundSelectionDialog( LookFeelSettingsFragment.this,
                                                                                                                                         "default_background" );
                                                    // The wallpaper entry dismisses the dialog first and
                                                    // then replaces this screen with
                                                    // ChatWallpaperFragment.
                                                    builder.addItem( getString( R.string.dialog_chat_wallpaper ), new SelectionListener()
                                                    {
                                                        @Override
                                                        public void onSelection( DialogFragment fragment )
                                                        {
                                                            DialogManager.dismissDialog( fragment );
                                                            replaceFragment( new ChatWallpaperFragment(), R.string.settings_chat_wallpaper_title, true );
                                                        }
                                                    } );
                                                    // The remove entry is added only when a default
                                                    // background is already stored; otherwise the dialog
                                                    // gets the set-background title, so exactly one of
                                                    // the two applies.
                                                    if ( ChatUtils.hasChatBackground( activity, "default_background" ) )
                                                    {
                                                        builder.addItem( getString( R.string.dialog_chat_remove ), new SelectionListener()
                                                        {
                                                            @Override
                                                            public void onSelection( DialogFragment fragment )
                                                            {
                                                                DialogManager.dismissDialog( fragment );
                                                                // Deletes the stored default through the filename
                                                                // ChatUtils derives from the key, then confirms with
                                                                // a short toast.
                                                                backgroundController.removeBackground( context,
                                                                                                       ChatUtils.getChatBackgroundFilename( "default_background" ),
                                                                                                       "default_background" );
                                                                Toast.makeText( context, R.string.chat_background_removed, Toast.LENGTH_SHORT ).show();
                                                            }
                                                        } );
                                                    }
                                                    else
                                                    {
                                                        builder.title( context.getString( R.string.chat_more_option_set_background ) );
                                                    }

                                                    DialogConfig config = builder.build();
                                                    DialogManager.createDialog( config );

                                                    return true;
                                                }
                                            } ) );

        //Contact List Sort
        settingItems.add( new SettingsItem( context.getString( R.string.setting_contact_list_sort_title ),
                                            context.getString( R.string.setting_contact_list_sort_hint ),
                                            new StateChangedHandler() {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state ) {
                                                    // The dialog is rebuilt on every tap, so its radio
                                                    // marks reflect whatever preference the last choice
                                                    // saved.
                                                    DialogConfig dialogConfig = createContactSortDialog( activity );
                                                    DialogManager.createDialog( dialogConfig );
                                                    return true;
                                                }
                                            } ) );
        //Contact List View
        settingItems.add( new SettingsItem( context.getString( R.string.setting_contact_list_view_title ),
                                            context.getString( R.string.setting_contact_list_view_hint ),
                                            new StateChangedHandler() {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state ) {
                                                    DialogConfig dialogConfig = createContactViewDialog( activity );
                                                    DialogManager.createDialog( dialogConfig );
                                                    return true;
                                                }
                                            } ) );
        //Show Call+ content in Chat View
        settingItems.add( new SettingsItem( context.getString( R.string.setting_call_plus_show_content_chat_title ),
                                            context.getString( R.string.setting_call_plus_show_content_chat_hint ),
                                            com.calmetra.wmc.R.layout.checkbox,
                                            PreferencesHelper.getShowCallPlusContentInChat( context ) ? 1 : 0,
                                            new StateChangedHandler() {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state ) {
                                                    // state arrives as a Boolean from the checkbox. The
                                                    // row keyed by the title is updated to 1 or 0 first,
                                                    // then the same value is saved. For example,
                                                    // unchecking shows 0 and stores false.
                                                    updateSetting( getString( R.string.setting_call_plus_show_content_chat_title ),
                                                                   (boolean) state ? 1 : 0 );
                                                    PreferencesHelper.setShowCallPlusContentInChat( activity, (boolean) state );
                                                    return true;
                                                }
                                            }, context.getString( R.string.setting_call_plus_show_content_chat_title ) ) );

        // Creating the controllers after the items is enough, because the handlers read
        // backgroundController only when tapped, not while the list is built.
        backgroundController = new ChatBackgroundController( this );
        pickerHandler = new FileTransferController( this, null );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Logger.debug( LOG_TAG, "onActivityResult" );
        // Each background request code moves the flow one step on: a gallery or camera result goes
        // to crop, and a crop result goes to save. Any other code is ignored.
        switch ( requestCode )
        {
            case Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK:
            {
                // Only RESULT_OK continues; a cancelled pick leaves the current background as it
                // is.
                if ( resultCode == Activity.RESULT_OK )
                {
                    Uri originalImageUri = data.getData();
                    // A null path means the gallery URI has no direct file, so the picker copies
                    // the image under the same request code instead of cropping now.
                    String imageFilepath = AppUtils.getFilePathFromGalleryUri( originalImageUri );

                    // We need to handle both URIs since we don't know where the picture selected is
                    if ( imageFilepath == null )
                    {
                        // Then we need to transfer the picture to assured location
                        pickerHandler.handleGalleryFile( originalImageUri, false,
                                                         Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK );
                    }
                    else
                    {// Handle the picture from a valid file path
                        // A readable file path goes straight to cropping for the default key.
                        backgroundController.handleSelectedChatBackgroundToCrop( this,
                                                                                 "default_background",
                                                                                 imageFilepath );
                    }
                }
                break;
            }
            case Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE:
            {
                if ( resultCode == Activity.RESULT_OK )
                {
                    // The captured photo is looked up under the fixed name temp_background in the
                    // temporary files directory, and the retake string is passed to the crop step
                    // as an extra argument.
                    String path = StorageManager.getInstance().getTemporaryFilesPath() + "temp_background";
                    backgroundController.handleSelectedChatBackgroundToCrop( this,
                                                                             "default_background",
                                                                             path,
                                                                             getString( R.string.chat_background_retake ) );
                }
                break;
            }
            case Values.REQUEST_CODE_BACKGROUND_CROP:
            {
                if ( resultCode == Activity.RESULT_OK )
                {
                    // The crop screen returns its output path in an intent extra, and that file is
                    // saved as the default background with false as the last flag.
                    String cropOutputFilePath = data.getStringExtra( "com.ixvoza.messaging.intent.extra.FILE_PATH" );
                    backgroundController.handleSelectedChatBackground( getActivity(),
                                                                       cropOutputFilePath,
                                                                       "default_background",
                                                                       false );
                }
                else if ( resultCode == Activity.RESULT_FIRST_USER )
                {
                    // RESULT_FIRST_USER from the crop screen starts the picking step again instead
                    // of ending the flow.
                    backgroundController.restartPickBackground( this );
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
        Logger.debug( LOG_TAG, "onRequestPermissionsResult" );
        Context context = getContext();
        // Both codes are checked against the permissions actually held now, not against
        // grantResults, so a partial grant for code 41 starts nothing.
        switch ( requestCode )
        {
            case 42:
            {
                if ( PermissionHelper.hasPermission( context, PermissionHelper.PermissionType.PERMISSION_STORAGE ) )
                {
                    // Code 42 needs only storage access before it opens the gallery picker.
                    backgroundController.startGalleryPicker( this );
                }
                break;
            }
            case 41:
            {
                if ( PermissionHelper.hasPermission( context, PermissionHelper.PermissionType.PERMISSION_STORAGE ) && PermissionHelper.hasPermission( context, PermissionHelper.PermissionType.PERMISSION_CAMERA ) )
                {
                    // Code 41 needs both storage and camera before it starts a photo capture.
                    backgroundController.startPhotoCapture( this );
                }
                break;
            }
            default:
            {
                break;
            }
        }

        // The parent handler still runs for every code, including the ones handled above.
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    /**
     * Builds the single-choice sort dialog. It reads the saved sort mode, gives that option the
     * theme's selected radio icon and state "true", and leaves the other unselected. A mode
     * matching neither case leaves both unselected.
     */
    private DialogConfig createContactSortDialog(FragmentActivity activity) {
        final DialogConfig.Builder builder = new DialogConfig.Builder( 1,
                                                                       2 ).dialogId("Sort contacts by").
                title( activity.getString( R.string.setting_contact_list_sort_title ) );

        // Load item icon
        final TypedValue selectedRadioResId = new TypedValue();
        // With the last argument true, resolveAttribute follows references, so resourceId holds
        // the drawable set by the current theme.
        activity.getTheme().resolveAttribute( R.attr.radioButtonOn, selectedRadioResId, true );
        final TypedValue unselectedRadioResId = new TypedValue();
        activity.getTheme().resolveAttribute( R.attr.radioButtonOff, unselectedRadioResId, true );

        // Both options start unselected
        int firstNameRadioOptionIcon = unselectedRadioResId.resourceId;
        int surnameRadioOptionIcon = unselectedRadioResId.resourceId;
        String firstNameOptionState = "false";
        String surnameOptionState = "false";

        Context context = getContext();
        switch ( PreferencesHelper.getContactsSortMode( context ) ) {
            case FIRST_NAME:
                firstNameRadioOptionIcon = selectedRadioResId.resourceId;
                firstNameOptionState = "true";
                break;
            case SURNAME:
                surnameRadioOptionIcon = selectedRadioResId.resourceId;
                surnameOptionState = "true";
                break;
            default:
                break;
        }

        // Labels are picked by enum ordinal, so the string array must follow the order of
        // ContactNameField. For example, if SURNAME has ordinal 1, it takes the second label.
        String[] sortModesLabels = context.getResources().getStringArray( R.array.setting_contact_list_sort_modes );

        // Add items to the config builder
        builder.addItem( sortModesLabels[ContactUtils.ContactNameField.FIRST_NAME.ordinal()],
                         firstNameRadioOptionIcon,
                         createSortModeListener( ContactUtils.ContactNameField.FIRST_NAME ) ,
                         firstNameOptionState );

        builder.addItem( sortModesLabels[ContactUtils.ContactNameField.SURNAME.ordinal()],
                         surnameRadioOptionIcon,
                         createSortModeListener( ContactUtils.ContactNameField.SURNAME ),
                         surnameOptionState);

        return builder.build();
    }

    /**
     * Each option gets its own listener bound to one mode. Choosing it stores that mode's ordinal,
     * so reordering the enum would change what already-saved values mean.
     */
    private SelectionListener createSortModeListener(final ContactUtils.ContactNameField mode)
    {
        return new SelectionListener()
        {
            @Override
            public void onSelection(DialogFragment sourceDialog)
            {
                Logger.debug( LOG_TAG, "setSortMode: Set contacts list sort mode: " + mode );
                PreferencesHelper.putInt( getContext(), "contacts_list_sort_mode", mode.ordinal() );
            }
        };
    }

    /**
     * Same structure as createContactSortDialog, but for the order in which names are shown and
     * its own preference.
     */
    private DialogConfig createContactViewDialog(FragmentActivity activity) {
        final DialogConfig.Builder builder = new DialogConfig.Builder( 1,
                                                                       2 ).dialogId("View contact names by").
                title( activity.getString( R.string.setting_contact_list_view_title ) );

        // Load item icon
        final TypedValue selectedRadioResId = new TypedValue();
        activity.getTheme().resolveAttribute( R.attr.radioButtonOn, selectedRadioResId, true );
        final TypedValue unselectedRadioResId = new TypedValue();
        activity.getTheme().resolveAttribute( R.attr.radioButtonOff, unselectedRadioResId, true );

        // Both options start unselected
        int firstNameFirstRadioOptionIcon = unselectedRadioResId.resourceId;
        int surnameFirstRadioOptionIcon = unselectedRadioResId.resourceId;
        String firstNameFirstOptionState = "false";
        String surnameFirstOptionState = "false";

        Context context = getContext();
        switch ( PreferencesHelper.getContactsViewMode( context ) ) {
            case FIRST_NAME_FIRST:
                firstNameFirstRadioOptionIcon = selectedRadioResId.resourceId;
                firstNameFirstOptionState = "true";
                break;
            case SURNAME_FIRST:
                surnameFirstRadioOptionIcon = selectedRadioResId.resourceId;
                surnameFirstOptionState = "true";
                break;
            default:
                break;
        }

        // As with sorting, label positions must follow the ContactNameOrder ordinals.
        String[] listViewModesLabels = context.getResources().getStringArray( R.array.setting_contact_list_view_modes );

        // Add items to the config builder
        builder.addItem( listViewModesLabels[ContactUtils.ContactNameOrder.FIRST_NAME_FIRST.ordinal()],
                         firstNameFirstRadioOptionIcon,
                         createViewModeListener( ContactUtils.ContactNameOrder.FIRST_NAME_FIRST ) ,
                         firstNameFirstOptionState );

        builder.addItem( listViewModesLabels[ContactUtils.ContactNameOrder.SURNAME_FIRST.ordinal()],
                         surnameFirstRadioOptionIcon,
                         createViewModeListener( ContactUtils.ContactNameOrder.SURNAME_FIRST ),
                         surnameFirstOptionState);

        return builder.build();
    }

    private SelectionListener createViewModeListener(final ContactUtils.ContactNameOrder mode)
    {
        return new SelectionListener()
        {
            @Override
            public void onSelection(DialogFragment sourceDialog)
            {
                Logger.debug( LOG_TAG, "setViewMode: Set contacts list view mode: " + mode );
                // Stores the ordinal as an int, the same encoding the sort listener uses for its
                // own key.
                PreferencesHelper.putInt( getContext(), "contacts_list_view_mode", mode.ordinal() );
            }
        };
    }

    @Override
    public void applyBackgroundImage( Bitmap bitmap )
    {
        Context context = getContext();
        // Clearing runs before the save, so the newly saved default is not among what gets
        // cleared.
        backgroundController.removeAllBackgrounds( context ); //Clear all chat backgrounds
        // The default key is passed both as the file name and as the chat key, with true as the
        // final flag.
        backgroundController.saveBackground( context, bitmap, "default_background", "default_background", true );
        Toast.makeText( context, R.string.chat_background_changed, Toast.LENGTH_SHORT ).show();
    }

    @Override
    public URI getContactUri()
    {
        // No contact is tied to this screen, so the host reports null; getFragment and the
        // availability checks below likewise answer with null or false.
        return null;
    }

    @Override
    public String getTechType()
    {
        // A fixed SMS tech type is reported, and setTechType ignores new values, so the answer
        // never changes.
        return "SMS";
    }

    @Override
    public void setTechType( String techType )
    {

    }

    @Override
    public void startShare( int techType )
    {

    }

    @Override
    public void setMessageForward( HistoryEntry entry )
    {

    }

    @Override
    public void updateRecentSticker( String stickerCode )
    {

    }

    @Override
    public Fragment getFragment()
    {
        return null;
    }

    @Override
    public boolean isTechSwitchAvailable()
    {
        return false;
    }

    @Override
    public void handleSelectedChatBackground( String photoPath )
    {
        // An image handed back through the host goes into the same crop step as a gallery file
        // that has a path.
        backgroundController.handleSelectedChatBackgroundToCrop( this, "default_background", photoPath );
    }

    @Override
    public void onVideoLoadingStarted()
    {

    }

    @Override
    public void onVideoLoadingFinished()
    {

    }

    @Override
    public boolean isContactAvailable()
    {
        return false;
    }

    /**
     * File transfer events need no handling on this screen.
     */
    @Override
    public void onEventFileTransferStateChanged( FileTransferInfo fileTransferInfo )
    {

    }

    @Override
    public void onEventFileTransferProgress( int progress, int totalBytes )
    {

    }

    @Override
    public String getPluginMessageReceiver()
    {
        // Returns an empty receiver name rather than null.
        return "";
    }
}
