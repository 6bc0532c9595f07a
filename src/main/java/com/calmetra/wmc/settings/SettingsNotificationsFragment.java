/*
 * Builds the notification section of the settings list: a header, checkbox items each tied to a
 * Preferences getter and setter, and a ringtone item that opens a system audio picker.
 * onActivityCreated installs an action bar back action, which replaces this screen with
 * SettingsJoynFragment, and then calls setModuleSettings. setModuleSettings registers the items
 * through addSetting and renders the list only if ModuleManager reports active settings for the
 * inherited TAG_MODULE. A ringtone pick comes back through onActivityResult, which turns the
 * returned Uri into a file path and stores it under the same key as the ringtone item.
 */
package com.calmetra.wmc.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

/**
 * Notifications display for the settings activity
 * 
 */
public class SettingsNotificationsFragment extends SettingsBaseFragment
{
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        Activity activity = getActivity();
        if (activity != null)
        {
            // The custom back action is installed only when the host is a SettingsActivity; any
            // other host keeps its own behaviour.
            if (activity instanceof SettingsActivity)
            {
                ((SettingsActivity) activity).setActionBarBackAction(getActionBarBackAction((FragmentActivity) activity));
            }
            
            setModuleSettings();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onActivityResult");
        
        // Only the ringtone request code started in setSettings is handled; any other result is
        // ignored.
        switch (requestCode)
        {
            // Ringtone picked
            case Values.REQUEST_CODE_SELECT_FILE:
            {
                // A cancelled picker or a missing intent leaves the stored ringtone unchanged.
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    Uri fileUri = data.getData();
                    String finalValue = null;
                    // A file Uri carries its path directly, and a content Uri is queried for its
                    // DATA column; any other scheme leaves finalValue null, so nothing is stored.
                    if (ContentResolver.SCHEME_FILE.equals(fileUri.getScheme()))
                    {
                        finalValue = fileUri.getPath();
                    }
                    else if (ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme()))
                    {
                        Cursor cursor = getActivity().getContentResolver().query(fileUri,
                                                                                 new String[] { MediaStore.MediaColumns.DATA },
                                                                                 null,
                                                                                 null,
                                                                                 null);
                        if (cursor != null)
                        {
                            try
                            {
                                int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                                // The index is -1 when the provider lacks the column, and
                                // moveToFirst is false for an empty cursor; in either case
                                // finalValue stays null.
                                if (column_index >= 0 && cursor.moveToFirst())
                                {
                                    finalValue = cursor.getString(column_index);
                                }
                            }
                            finally
                            {
                                // Closing in finally releases the cursor even if getString throws.
                                cursor.close();
                            }
                        }
                    }
                    
                    if (finalValue != null)
                    {
                        // The ringtone is stored as a path string, not as the Uri the picker
                        // returned.
                        Preferences.putString(mContext, "setting_notification_ringtone", finalValue);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
    
    private IAction getActionBarBackAction(final FragmentActivity activity)
    {
        // The back icon is resolved from the current theme once, when the action is built, and
        // getDrawable returns that resource id.
        final TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // A fresh SettingsJoynFragment is created on each press and replaces whatever
                // fills fl_fragment_root.
                SettingsJoynFragment settingsJoyn = new SettingsJoynFragment();
                
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                
                ft.replace(R.id.fl_fragment_root, settingsJoyn, "SettingsJoyn");
                // Because the transaction is added to the back stack under "Notifications", the
                // system back button can return to this screen.
                ft.addToBackStack("Notifications");
                ft.commit();
            }
            
            @Override
            public int getDrawable()
            {
                return typedValue.resourceId;
            }
        };
    }
    
    private void setModuleSettings()
    {
        // A null or empty result gates the whole section: no items are added and nothing is
        // rendered.
        activeSettings = ModuleManager.getActiveSettings(TAG_MODULE, mContext);
        if (activeSettings != null && activeSettings.size() > 0)
        {
            setSettings();
            // Items are added in setSettings before the list is built here; the list shown is the
            // one SettingsManager returns for notifications priority.
            setUiComponents(SettingsManager.getInstance().getSelectedSettingsList(Values.SETTINGS_PRIORITY_NOTIFICATIONS, true));
        }
    }
    
    /**
     * Each call passes a preference key, a title, a hint, a layout (R.layout.checkbox for toggles,
     * -1 for the header and the ringtone), an initial state of 0 or 1, the notifications priority,
     * a group-type string, an empty child array and an action.
     */
    private void setSettings()
    {
        // Add header notification
        addSetting(null,
                   getString(R.string.setting_header_notification),
                   null,
                   null,
                   -1,
                   -1,
                   0,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR",
                   null,
                   null);
        
        // The initial state maps the stored boolean to an int: false gives 0 and true gives 1.
        addSetting("setting_notification_background",
                   getString(R.string.setting_notification_display_background_title),
                   null,
                   getString(R.string.setting_notification_display_background_hint),
                   -1,
                   R.layout.checkbox,
                   (Preferences.hasNotificationInBackground(mContext) == false) ? 0 : 1,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                   new SparseArray<Setting>(),
                   new ISettingAction()
                   {
                       @Override
                       public boolean onStateChanged(FragmentActivity activity,
                                                     BaseAdapter adapter,
                                                     Object obj)
                       {
                           // The state object is cast to Boolean, so this action depends on the
                           // checkbox layout delivering a Boolean.
                           Preferences.setNotificationInBackground(mContext, (Boolean) obj);
                           return true;
                       }
                   });
        
        // Foreground notifications are a separate preference, so background and foreground can be
        // enabled independently.
        addSetting("setting_notification_foreground",
                   getString(R.string.setting_notification_display_foreground_title),
                   null,
                   getString(R.string.setting_notification_display_foreground_hint),
                   -1,
                   R.layout.checkbox,
                   (Preferences.hasNotificationInForeground(mContext) == false) ? 0 : 1,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                   new SparseArray<Setting>(),
                   new ISettingAction()
                   {
                       @Override
                       public boolean onStateChanged(FragmentActivity activity,
                                                     BaseAdapter adapter,
                                                     Object obj)
                       {
                           // Writes the new checkbox state straight through to Preferences, as
                           // each checkbox action here does.
                           Preferences.setNotificationInForeground(mContext, (Boolean) obj);
                           return true;
                       }
                   });
        
        addSetting("setting_notification_chat",
                   getString(R.string.setting_notification_display_chat_title),
                   null,
                   getString(R.string.setting_notification_display_chat_hint),
                   -1,
                   R.layout.checkbox,
                   (Preferences.hasNotificationInChat(mContext) == false) ? 0 : 1,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                   new SparseArray<Setting>(),
                   new ISettingAction()
                   {
                       @Override
                       public boolean onStateChanged(FragmentActivity activity,
                                                     BaseAdapter adapter,
                                                     Object obj)
                       {
                           Preferences.setNotificationInChat(mContext, (Boolean) obj);
                           return true;
                       }
                   });
        
        // Keyed as "displayed" but read and written through the delivered-notification preference
        // pair.
        addSetting("setting_notification_displayed_chat",
                   getString(R.string.setting_notification_displayed_notification_chat_title),
                   null,
                   getString(R.string.setting_notification_displayed_notification_chat_hint),
                   -1,
                   R.layout.checkbox,
                   (Preferences.hasDeliveredNotificationInChat(mContext) == false) ? 0 : 1,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                   new SparseArray<Setting>(),
                   new ISettingAction()
                   {
                       @Override
                       public boolean onStateChanged(FragmentActivity activity,
                                                     BaseAdapter adapter,
                                                     Object obj)
                       {
                           Preferences.setDeliveredNotificationInChat(mContext, (Boolean) obj);
                           return true;
                       }
                   });
        
        addSetting("setting_notification_group_chat",
                   getString(R.string.setting_notification_display_group_chat_title),
                   null,
                   getString(R.string.setting_notification_display_group_chat_hint),
                   -1,
                   R.layout.checkbox,
                   (Preferences.hasNotificationInGroupChat(mContext) == false) ? 0 : 1,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                   new SparseArray<Setting>(),
                   new ISettingAction()
                   {
                       @Override
                       public boolean onStateChanged(FragmentActivity activity,
                                                     BaseAdapter adapter,
                                                     Object obj)
                       {
                           Preferences.setNotificationInGroupChat(mContext, (Boolean) obj);
                           return true;
                       }
                   });
        
        // The sound toggle is a separate preference from the ringtone path picked by the item
        // below.
        addSetting("setting_notification_play_sound",
                   getString(R.string.setting_notification_display_sound_title),
                   null,
                   getString(R.string.setting_notification_display_sound_hint),
                   -1,
                   R.layout.checkbox,
                   (Preferences.hasNotificationSound(mContext) == false) ? 0 : 1,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                   new SparseArray<Setting>(),
                   new ISettingAction()
                   {
                       @Override
                       public boolean onStateChanged(FragmentActivity activity,
                                                     BaseAdapter adapter,
                                                     Object obj)
                       {
                           Preferences.setNotificationSound(mContext, (Boolean) obj);
                           return true;
                       }
                   });
        
        // No layout and a fixed state of 0, because this item is an action row rather than a
        // toggle; its value is written later by onActivityResult under this same key.
        addSetting("setting_notification_ringtone",
                   getString(R.string.setting_notification_display_ringtone_title),
                   null,
                   getString(R.string.setting_notification_display_ringtone_hint),
                   -1,
                   -1,
                   0,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                   new SparseArray<Setting>(),
                   new ISettingAction()
                   {
                       @Override
                       public boolean onStateChanged(FragmentActivity activity,
                                                     BaseAdapter adapter,
                                                     Object obj)
                       {
                           Intent intent = new Intent();
                           intent.setType("audio/*");
                           intent.setAction(Intent.ACTION_GET_CONTENT);
                           intent.addCategory(Intent.CATEGORY_OPENABLE);
                           
                           // REQUEST_CODE_SELECT_FILE is what onActivityResult matches to store
                           // the ringtone path. Change both together.
                           startActivityForResult(Intent.createChooser(intent, "Select ringtone"), Values.REQUEST_CODE_SELECT_FILE);
                           // Returns right after launching the picker; the actual preference
                           // change happens only when the result arrives.
                           return true;
                       }
                   });
        
        // Vibration follows the same checkbox pattern as the other toggles, with its own
        // preference getter and setter.
        addSetting("setting_notification_vibrate",
                   getString(R.string.setting_notification_display_vibration_title),
                   null,
                   getString(R.string.setting_notification_display_vibration_hint),
                   -1,
                   R.layout.checkbox,
                   (Preferences.hasNotificationVibration(mContext) == false) ? 0 : 1,
                   Values.SETTINGS_PRIORITY_NOTIFICATIONS,
                   "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                   new SparseArray<Setting>(),
                   new ISettingAction()
                   {
                       @Override
                       public boolean onStateChanged(FragmentActivity activity,
                                                     BaseAdapter adapter,
                                                     Object obj)
                       {
                           Preferences.setNotificationVibration(mContext, (Boolean) obj);
                           return true;
                       }
                   });
    }
}
