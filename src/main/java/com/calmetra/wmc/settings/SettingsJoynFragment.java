/*
 * Builds and runs the main settings list. setSettings registers each entry through addSetting,
 * grouped by priority under separator headers. Most entries carry an ISettingAction that writes
 * Preferences, updates the SettingsManager row, or opens a dialog, fragment or activity.
 * setModuleSettings chooses between the full main list and one group screen using
 * mCurrentScreenPriority, which onPause records and executeBackState resets. Default chat
 * background picks, camera shots and crops return through onActivityResult into the two
 * controllers, and registration events received while resumed rewrite the message-service
 * subtitle.
 */
package com.calmetra.wmc.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.UserInputImpl;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClients;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;

/**
 * Fragment to show settings under "More" - Settings
 */
public class SettingsJoynFragment extends SettingsBaseFragment
        implements AdapterView.OnItemClickListener, ChatBackgroundControllerCallback, FileTransferControllerCallback, SessionAPI.EventRegistrationCallback {

    /**
     * Handles the picking, cropping, saving and removal of the "default_background" image. It is
     * created in onActivityCreated and used by the background row's dialog, by onActivityResult
     * and by several callback methods below.
     */
    private ChatBackgroundController mChatBackgroundController;
    /**
     * Takes over gallery URIs for which Utils yields no local file path. It receives this fragment
     * as its callback and null as its second argument.
     */
    private FileTransferController mFileTransferController;

    /**
     * onPause writes this as the priority of the first visible row when a group screen is showing,
     * or -1 otherwise. executeBackState sets it back to -1, and setModuleSettings reads it on
     * resume to reopen the same screen.
     */
    public int mCurrentScreenPriority = -1; ///< // -1 for main Settings screen, otherwise is settings groups screen (> 0) ex: notification menu

    public enum JoynSubSettings {
        NOTIFICATIONS
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        // Both controllers are built here, so the result handling and dialog actions that use them
        // depend on this method having run first.
        mChatBackgroundController = new ChatBackgroundController(this);
        mFileTransferController = new FileTransferController(this, null);

        if (activity != null) {
            // Only a SettingsActivity host gets the custom action bar back action. Any other host
            // gets no back action from this fragment.
            if (activity instanceof SettingsActivity) {
                ((SettingsActivity) activity).setActionBarBackAction(getActionBarBackAction());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onActivityResult");

        // Each request code handles only its own result, and every branch ignores results other
        // than those it checks for.
        switch (requestCode) {
            case Values.REQUEST_CODE_SELECT_FILE:
                // Handle ringtone
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The URI form decides how the path is found. A file URI gives its path
                    // directly. A content URI is resolved through the MediaStore audio DATA column
                    // of the first row. Any other scheme leaves file null, so nothing is saved.
                    final Uri uri = data.getData();
                    String file = null;

                    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        file = uri.getPath();
                    } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        String column = MediaStore.Audio.Media.DATA;
                        // Projects only the DATA column. A null cursor leaves file null, and the
                        // ringtone preference keeps its old value.
                        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{column}, null, null, null);
                        if (cursor != null) {
                            try {
                                int column_index = cursor.getColumnIndexOrThrow(column);
                                cursor.moveToFirst();
                                file = cursor.getString(column_index);
                            } finally {
                                // The close runs in finally, so the cursor is released even when
                                // getColumnIndexOrThrow throws because the column is missing.
                                cursor.close();
                            }
                        }
                    }

                    // Set ringtone
                    if (file != null) {
                        // Stores the raw file system path under "setting_notification_ringtone".
                        // An unresolved URI writes nothing, so there is no empty or null value.
                        Preferences.putString(mContext, "setting_notification_ringtone", file);
                    }
                }
                break;
            // Gallery pick for the default background. When no local path can be derived from the
            // URI, the file transfer controller takes over with the same
            // REQUEST_CODE_BACKGROUND_IMAGE_PICK. Otherwise the resolved path goes to the crop step
            // under the "default_background" name.
            case Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    final Uri uri = data.getData();
                    final String filePath = Utils.getFilePathFromGalleryUri(uri);
                    if (filePath == null) {
                        mFileTransferController.handleGalleryFile(uri, false, Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK);
                    } else {
                        mChatBackgroundController.handleSelectedChatBackgroundToCrop(this, "default_background", filePath);
                    }
                }
                break;
            case Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result is read from a fixed name: the temporary files directory
                    // plus "temp_background". The same name is used on every capture. The extra
                    // label gives the crop step a retake option, which the gallery path does not
                    // pass.
                    final String file = StorageManager.getInstance().getTemporaryFilesPath() + "temp_background";
                    mChatBackgroundController.handleSelectedChatBackgroundToCrop(this, "default_background", file, getString(R.string.chat_background_retake));
                }
                break;
            // Crop result. RESULT_OK carries the cropped file path in the FILE_PATH extra.
            // RESULT_FIRST_USER restarts the picking flow instead of applying anything, and any
            // other code does nothing.
            case Values.REQUEST_CODE_BACKGROUND_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    // The crop screen returns its output path in this extra. It is applied under
                    // the same "default_background" name that the pick and crop steps used.
                    final String filePath = data.getStringExtra("com.ixvoza.messaging.intent.extra.FILE_PATH");
                    mChatBackgroundController
                            .handleSelectedChatBackground(
                                    mActivity,
                                    filePath,
                                    "default_background",
                                    false);
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    mChatBackgroundController.restartPickBackground(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume. If onPause recorded a group priority, the same
        // group screen is shown again instead of the main list.
        setModuleSettings();

        // Registration events reach onEventRegistration only between this call and the unsubscribe
        // in onPause.
        SessionAPI.subscribeRegistrationEvent(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Store tmp screen
        if (mAdapter != null && mAdapter.getCount() != 0 && !((Setting) mAdapter.getItem(0)).getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR")) {
            mCurrentScreenPriority = ((Setting) mAdapter.getItem(0)).getPriority();
        } else {
            mCurrentScreenPriority = -1;
        }

        // Paired with the subscribe in onResume. The message-service toggle may also subscribe or
        // unsubscribe while the screen is visible.
        SessionAPI.unsubscribeRegistrationEvent(this);
    }

    /**
     * Get Action to perform when action bar back button is pressed
     *
     * @return IAction to perform when action bar back button is pressed
     */
    private IAction getActionBarBackAction() {
        // The icon attribute is resolved once, when the action is built, and getDrawable returns
        // that resource id on each later call.
        final TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);

        return new IAction() {
            public void performAction(View v) {
                // executeBackState touches the adapter and may finish the activity, so it is
                // posted to the UI thread. Its boolean result is discarded here.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        executeBackState();
                    }
                });
            }

            public int getDrawable() {
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Executes Back action of more - settings menu
     *
     * @return if the back required should navigate back to application
     */
    private boolean executeBackState() {
        // Uses the same first-row test as onPause. A non-separator first row means a group screen
        // is showing, so back returns to the main list rather than leaving.
        if (mAdapter != null && mAdapter.getCount() != 0 && !((Setting) mAdapter.getItem(0)).getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR")) { // if a settings group is shown, go to main menu
            // The priority must be reset before setModuleSettings runs, or that method would take
            // the group branch and show the same group screen again.
            mCurrentScreenPriority = -1;
            updateSettings();
            setModuleSettings();
            ((SettingsActivity) mActivity).setTitle(mActivity.getString(R.string.dialog_settings));
            mAdapter.setHeaderSettings();

            // false tells callers that the screen stayed open and only the list changed.
            return false;
        } else {
            // Ignore pause chat app and finish current activity
            ((AbstractFragActivity) mActivity).setIgnorePauseApplication(true);
            mActivity.finish();
            return true;
        }
    }

    /**
     * Sets module settings list to be displayed
     */
    private void setModuleSettings() {
        // Re-fetched on every call. If the module has no active settings (null or empty), nothing
        // below runs and the adapter keeps whatever it showed before.
        activeSettings = ModuleManager.getActiveSettings(TAG_MODULE, mContext);

        // If module has information to show
        if (activeSettings != null && activeSettings.size() > 0) {
            if (mCurrentScreenPriority == -1) {
                // Order matters. Local entries are registered first, then plugin options are
                // added, and only then is the combined, priority-ordered list passed to the UI.
                // The group branch below reuses the adapter's existing data instead.
                setSettings();
                PluginController.loadSettingsListOptions();
                setUiComponents(SettingsManager.getInstance().getSettingsListOrdered());
            } else {
                mAdapter.setGroupSettings(mCurrentScreenPriority);
            }
        }
    }

    /**
     * Set Settings
     */
    private void setSettings() {
        // One TypedValue is reused for several theme lookups. Each resolveAttribute call
        // overwrites it, so tv.resourceId holds only the most recent attribute.
        final TypedValue tv = new TypedValue();

        /* General */
        addSetting(null, getString(R.string.setting_header_general), null, null, -1, -1, 0, Values.SETTINGS_PRIORITY_GENERAL, "com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR", null, null);

        // Notification settings shown as a tree list
        if (ModuleManager.isBoolArgumentEnabledName("More", "settings_tree_list")) {
            // Notification
            addSetting(null, getString(R.string.setting_header_notification), null, null, -1, -1, 0, Values.SETTINGS_PRIORITY_NOTIFICATIONS, "com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR", null, null);

            // Notification play sound
            addSetting("setting_notification_play_sound", getString(R.string.setting_notification_display_sound_title), null,
                    getString(R.string.setting_notification_display_sound_hint), -1, R.layout.checkbox, Preferences.hasNotificationSound(mContext) ? 1 : 0,
                    Values.SETTINGS_PRIORITY_NOTIFICATIONS, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(), new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                            // Store notification sound option
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.setting_notification_display_sound_title), ((boolean) obj) ? 1 : 0);
                            // Updates both the SettingsManager row state and the stored
                            // preference. obj is the checkbox's new Boolean value and is unboxed
                            // by the cast.
                            Preferences.setNotificationSound(mContext, (boolean) obj);

                            return true;
                        }
                    }, getString(R.string.setting_notification_display_sound_title));

            // Notification play vibration
            addSetting("setting_notification_vibrate", getString(R.string.setting_notification_display_vibration_title), null,
                    getString(R.string.setting_notification_display_vibration_hint), -1, R.layout.checkbox, Preferences.hasNotificationVibration(mContext) ? 1 : 0,
                    Values.SETTINGS_PRIORITY_NOTIFICATIONS, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(), new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                            // Store notification vibration option
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.setting_notification_display_vibration_title), ((boolean) obj) ? 1 : 0);
                            Preferences.setNotificationVibration(mContext, (boolean) obj);

                            return true;
                        }
                    }, getString(R.string.setting_notification_display_vibration_title));

            // Notification play sound in chat
            addSetting("setting_notification_in_chat", getString(R.string.setting_notification_display_in_chat_title), null,
                    getString(R.string.setting_notification_display_in_chat_hint), -1, R.layout.checkbox, Preferences.hasNotificationSoundInChat(mContext) ? 1 : 0,
                    Values.SETTINGS_PRIORITY_NOTIFICATIONS, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(), new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                            // Store notification play sound in chat option
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.setting_notification_display_in_chat_title), ((boolean) obj) ? 1 : 0);
                            Preferences.setNotificationSoundInChat(mContext, (boolean) obj);

                            return true;
                        }
                    }, getString(R.string.setting_notification_display_in_chat_title));

            // Send Notification displayed
            addSetting("setting_notification_displayed_chat", getString(R.string.setting_notification_displayed_notification_chat_title), null,
                    getString(R.string.setting_notification_displayed_notification_chat_hint), -1, R.layout.checkbox, Preferences.isSendImDisplayNotificationEnabled() ? 1 : 0,
                    Values.SETTINGS_PRIORITY_NOTIFICATIONS, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(), new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                            // Store Send Notification displayed option
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.setting_notification_displayed_notification_chat_title), ((boolean) obj) ? 1 : 0);
                            // Unlike the sibling rows, this one writes with putBoolean under
                            // "im_send_display_notification" using the callback's activity, while
                            // its initial state comes from
                            // Preferences.isSendImDisplayNotificationEnabled().
                            Preferences.putBoolean(activity, "im_send_display_notification", (boolean) obj);

                            return true;
                        }
                    }, getString(R.string.setting_notification_displayed_notification_chat_title));

            // Notification play sound in group chat
            addSetting("setting_notification_group_chat", getString(R.string.setting_notification_display_group_chat_title), null,
                    getString(R.string.setting_notification_display_group_chat_hint), -1, R.layout.checkbox, Preferences.hasNotificationInGroupChat(mContext) ? 1 : 0,
                    Values.SETTINGS_PRIORITY_NOTIFICATIONS, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(), new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                            // Store notification play sound in group chat option
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.setting_notification_display_group_chat_title), ((boolean) obj) ? 1 : 0);
                            Preferences.setNotificationInGroupChat(mContext, (boolean) obj);

                            return true;
                        }
                    }, getString(R.string.setting_notification_display_group_chat_title));
        }

        // Message service
        getActivity().getTheme().resolveAttribute(R.attr.settingsDefaultIcon, tv, true);
        final String value;
        // The subtitle is chosen from two flags. With service enabled and registered, the row
        // reads "connected". With service enabled but not registered, it reads "disconnected".
        // With service disabled, it shows the enable or disable hint whatever the registration
        // state.
        final boolean rcseEnabled = Preferences.isRcseEnabled(getActivity());
        final boolean registered = ControlManager.getInstance().isRegistered();
        final ServiceManagerData.State state = ServiceManagerAPI.getState();

        if (state == ServiceManagerData.State.STATE_ENABLED) {
            // Do nothing
        }

        if (rcseEnabled) {
            if (registered) {
                value = getString(R.string.settings_service_connected_subtitle);
            } else {
                value = getString(R.string.settings_service_disconnected_subtitle);
            }
        } else {
            value = getString(R.string.settings_service_enable_disable_subtitle);
        }

        // The checkbox reflects only rcseEnabled. Registration state appears solely in the
        // subtitle chosen above.
        addSetting("setting_message_service", getString(R.string.settings_service_title), null, value,
                -1,
                R.layout.checkbox,
                rcseEnabled ? 1 : 0,
                Values.SETTINGS_PRIORITY_GENERAL,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                        // When the system app flow applies and the terms have not been accepted,
                        // only the terms screen opens. It returns early, so the RCSE state and
                        // registration stay untouched.
                        if (Utils.shouldUseSystemAppFlow(activity)) {
                            // if T&Cs were not accepted yet
                            if (!Preferences.getTermsAndConditionsAcceptance(activity)) {
                                // show the T&Cs screen
                                startActivity(IntentCreator.openTerms(activity));
                                return true;
                            }
                        }

                        // If handleMultipleClients reports a conflict, RCSE is forced off and
                        // false is returned, skipping the subscribe and register steps below.
                        if (MultipleClients.handleMultipleClients(activity)) {
                            Preferences.setRcseState(activity, false);
                            return false;
                        }

                        // Persists the requested state before any registration work, so the calls
                        // below run with the preference already updated.
                        Preferences.setRcseState(activity, (boolean) obj);

                        if ((boolean) obj) {
                            // Subscribes here as well, so the registration outcome that follows
                            // replaces the "connecting" subtitle set next through
                            // onEventRegistration.
                            SessionAPI.subscribeRegistrationEvent(SettingsJoynFragment.this);
                            // Shows "connecting" with the checkbox at 1 right away, before the
                            // asynchronous registration result arrives.
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.settings_service_title), getString(R.string.settings_service_connecting_subtitle), 1);

                            ServiceManagerData.State state = ServiceManagerAPI.getState();
                            // A service already in STATE_ENABLED only needs a session
                            // registration. Otherwise the service is reconfigured, flagged first
                            // as a user request.
                            if (state == ServiceManagerData.State.STATE_ENABLED) {
                                ControlManager.getInstance().registerSession();
                            } else {
                                // Mark the attempt as user requested before reconfiguring
                                UserInputImpl.setUserRequested(true);
                                ServiceManagerAPI.reconfigure();
                            }
                        } else {
                            // Unsubscribing before unregisterSession keeps the events caused by
                            // unregistering from reaching onEventRegistration, so the enable or
                            // disable subtitle set below stays in place.
                            SessionAPI.unsubscribeRegistrationEvent(SettingsJoynFragment.this);
                            ControlManager.getInstance().unregisterSession();
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.settings_service_title),
                                            getString(R.string.settings_service_enable_disable_subtitle),
                                            0);
                        }

                        // The toggle may be handled off the main thread, so the adapter refresh is
                        // posted to the UI thread to show the new subtitle and state.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        return true;
                    }
                },
                getString(R.string.settings_service_title));

        // Show "Last Active" option
        final boolean useLastActive = Preferences.isUseLastActiveEnabled();
        // The checked state mirrors Preferences.isUseLastActiveEnabled(). Toggling writes
        // "use_last_active" and the row state, then refreshes the list.
        addSetting("setting_last_active", getString(R.string.setting_last_active), null,
                getString(R.string.setting_last_active_hint), -1, R.layout.checkbox, useLastActive ? 1 : 0,
                Values.SETTINGS_PRIORITY_GENERAL_LAST_ACTIVE,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                        // Both branches write the same pair of values, true with 1 or false with
                        // 0, to the preference and the SettingsManager row.
                        if ((boolean) obj) {
                            Preferences.putBoolean(activity, "use_last_active", true);
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.setting_last_active), 1);
                        } else {
                            Preferences.putBoolean(activity, "use_last_active", false);
                            SettingsManager
                                    .getInstance()
                                    .updateSetting(getString(R.string.setting_last_active), 0);
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                        return true;
                    }
                },
                true,
                getString(R.string.setting_last_active));

        // Notification chat heads
        addSetting("setting_notification_chat_heads",
                getString(R.string.setting_notification_chat_heads_title), null,
                getString(R.string.setting_notification_chat_heads_hint), -1,
                R.layout.checkbox,
                Preferences.hasNotificationChatHeads(mContext) ? 1 : 0,
                Values.SETTINGS_PRIORITY_GENERAL_CHAT_HEADS,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                        // Store notification chat heads setting
                        SettingsManager
                                .getInstance()
                                .updateSetting(getString(R.string.setting_notification_chat_heads_title), ((boolean) obj) ? 1 : 0);
                        // Updates the row state and the stored chat-heads preference from the
                        // checkbox's Boolean.
                        Preferences.setNotificationChatHeads(mContext, (boolean) obj);

                        return true;
                    }
                },
                true,
                getString(R.string.setting_notification_chat_heads_title));

        // Notifications
        if (!ModuleManager.isBoolArgumentEnabledName("More", "settings_tree_list")) {
            // Used only when the tree-list flag is off. This plain row, with no checkbox layout,
            // opens SettingsNotificationsFragment in place of the inline checkboxes.
            addSetting("setting_notifications", getString(R.string.setting_notification_title), null,
                    getString(R.string.setting_notification_hint), -1, -1, 0, Values.SETTINGS_PRIORITY_GENERAL,
                    "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                    new SparseArray<Setting>(),
                    new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                            // Add fragment notifications in "Settings"
                            final Fragment fragment = new SettingsNotificationsFragment();
                            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                            // The container depends on the host. Inside SettingsActivity it
                            // replaces the fragment root, and in any other activity it replaces
                            // the tab content.
                            if (activity instanceof SettingsActivity) {
                                fragmentTransaction.replace(R.id.fl_fragment_root, fragment, "SettingsNotification");
                            } else {
                                fragmentTransaction.replace(android.R.id.tabcontent, fragment, "SettingsNotification");
                            }

                            // Add previous fragment in the BackStack
                            fragmentTransaction.addToBackStack("More");
                            fragmentTransaction.commit();
                            return true;
                        }
                    });
        }

        /* Appearance */
        addSetting(null, getString(R.string.setting_header_appearance), null, null, -1, -1, 0, Values.SETTINGS_PRIORITY_APPEARANCE, "com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR", null, null);

        // Font size
        addSetting("setting_font_size", getString(R.string.setting_font_size), null,
                getString(R.string.setting_font_size_hint), -1, -1, 0, Values.SETTINGS_PRIORITY_APPEARANCE,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                        // Utils builds the font size dialog for NavigationActivity, and
                        // DialogManager shows it.
                        DialogManager.createDialog(Utils.showFontSizesDialog(activity, NavigationActivity.class, null, null));
                        return true;
                    }
                });

        // Default Background
        addSetting("setting_default_background", getString(R.string.setting_default_chat_background), null,
                getString(R.string.setting_default_chat_background_hint), -1, -1, 0, Values.SETTINGS_PRIORITY_APPEARANCE,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                        // The file is checked at click time, so the dialog offers removal only
                        // when a default background currently exists.
                        final File defaultChatBackgroundFile = ChatUtils.getChatBackground(activity, "default_background");
                        DialogParams.Builder builder = mChatBackgroundController.createBackgroundSelectionDialog(SettingsJoynFragment.this, "default_background");
                        // If a file exists, a remove item is added to the controller's standard
                        // pick dialog. If not, the dialog gets the "set background" title instead.
                        if (defaultChatBackgroundFile.exists()) {
                            builder.addItem(getString(R.string.dialog_chat_remove), new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    // The dialog is dismissed first, then the file is deleted and
                                    // a toast confirms it. The result of delete is not checked.
                                    defaultChatBackgroundFile.delete();
                                    Toast.makeText(mActivity, R.string.chat_background_removed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            builder.title(mActivity.getString(R.string.chat_more_option_set_background));
                        }
                        DialogManager.createDialog(builder.build());
                        return true;
                    }
                });

        // Contacts
        // Sort
        final int sortIcon = WmcApplication.getAttributeId(R.attr.settingsContactsSortIcon);
        addSetting("setting_sort_contacts", getString(R.string.setting_contact_list_sort_title),
                null, getString(R.string.setting_contact_list_sort_hint), sortIcon, -1, 0,
                Values.SETTINGS_PRIORITY_APPEARANCE, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter,
                                                  final Object obj) {
                        // The sort dialog is rebuilt on each click, so its radio icons always
                        // match the mode saved at that moment.
                        DialogManager.createDialog(getContactsSortDialog(activity));
                        return true;
                    }
                });

        final int viewIconId = WmcApplication.getAttributeId(R.attr.settingsContactsViewIcon);
        // View
        addSetting("setting_view_contacts_as", getString(R.string.setting_contact_list_view_title),
                null, getString(R.string.setting_contact_list_view_hint), viewIconId, -1, 0,
                Values.SETTINGS_PRIORITY_APPEARANCE, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter,
                                                  final Object obj) {
                        // Rebuilt on each click, like the sort dialog, so the current view mode is
                        // marked.
                        DialogManager.createDialog(getContactsViewDialog(activity));
                        return true;
                    }
                });

        // Help and support
        addSetting(null, getString(R.string.setting_header_help_support), null, null, -1, -1, 0, Values.SETTINGS_PRIORITY_HELP_SUPPORT, "com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR", null, null);

        addSetting("setting_faqs", getString(R.string.setting_faqs_title), null,
                getString(R.string.setting_faqs_hint), -1, -1, 0, Values.SETTINGS_PRIORITY_HELP_SUPPORT,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(), new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                // The module's default state for "setting_faqs" picks the target. A value of 0
                // opens the in-app FAQ screen, and any other value opens the FAQ URL from Utils.
                int defaultState = ModuleManager.getSettingDefaultState("More", "setting_faqs", activity);

                if (defaultState == 0) {
                    activity.startActivity(IntentCreator.openFaqs(activity.getApplicationContext()));
                } else {  // if defaultState is different than 0 open the FAQ url
                    activity.startActivity(IntentCreator.openUrl(Utils.getFaqUrl()));
                }
                return true;
            }
        });
        // Opens the contact URL from Utils in an external view. The row has no hint text.
        addSetting("setting_faqs", getString(R.string.setting_contact_us), null, null,
                -1, -1, 0, Values.SETTINGS_PRIORITY_HELP_SUPPORT, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(), new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                activity.startActivity(IntentCreator.openUrl(Utils.getContactUsUrl()));
                return true;
            }
        });

        // Get drawable from current theme
        getActivity().getTheme().resolveAttribute(R.attr.settingsAboutIcon, tv, true);
        // tv now holds the about icon resolved just above. Unlike the other action rows, this
        // action returns false after starting the about screen.
        addSetting("setting_about", getString(R.string.setting_about_title), null, null,
                tv.resourceId, -1, 0, Values.SETTINGS_PRIORITY_HELP_SUPPORT,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(), new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                activity.startActivity(IntentCreator.openAbout(activity.getApplicationContext()));
                return false;
            }
        });

        /* Advanced */
        addSetting(null, getString(R.string.setting_header_advanced), null, null, -1, -1, 0, Values.SETTINGS_PRIORITY_ADVANCED, "com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR", null, null);

        // Auto fallback SMS mode
        addSetting("setting_sms_inputmode", getString(R.string.setting_sms_inputmode_title), null, getString(R.string.setting_sms_inputmode_hint), -1, -1, 0, Values.SETTINGS_PRIORITY_ADVANCED,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                        // Shows a two-option list for the SMS input mode. The activity supplies
                        // the theme for the radio icons.
                        DialogManager.createDialog(getChangeSmsInputModeDialog(activity, SettingsActivity.class, null, null));
                        return true;
                    }
                });

        // MMS APN Configuration
        addSetting("setting_mms_apn_config", getString(R.string.setting_apn_configuration_title), null,
                getString(R.string.setting_apn_configuration_hint),
                -1, -1, 0, Values.SETTINGS_PRIORITY_ADVANCED, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                        // open MMS APN settings
                        activity.startActivity(IntentCreator.openSettingsMmsApn(activity.getApplicationContext()));
                        return true;
                    }
                });

        // Record HD Video
        final boolean recordHDVideo = Preferences.isRecordHdVideoActive(getActivity());
        // The checkbox state is inverted from the preference. With HD recording active the box
        // starts at 0, and with it inactive it starts at 1.
        addSetting("setting_record_hd_video", getString(R.string.setting_record_mms_quality_video_title), null,
                getString(R.string.setting_record_mms_quality_video_hint), -1, R.layout.checkbox, recordHDVideo ? 0 : 1,
                Values.SETTINGS_PRIORITY_ADVANCED, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                null,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object obj) {
                        // Store Record HD Video setting
                        SettingsManager
                                .getInstance()
                                .updateSetting(activity.getString(R.string.setting_record_mms_quality_video_title), ((boolean) obj) ? 1 : 0);
                        // Checking the box stores DEFAULT_HD_OFF and unchecking stores
                        // DEFAULT_HD_ON. This matches the inverted initial state, so a checked box
                        // always means HD is off.
                        Preferences.setRecordHdVideoActive(activity.getApplicationContext(), ((boolean) obj) ? Preferences.RecordHdVideo.DEFAULT_HD_OFF : Preferences.RecordHdVideo.DEFAULT_HD_ON);
                        return true;
                    }
                },
                getString(R.string.setting_record_mms_quality_video_title));
    }

    /**
     * Gets the sms change input mode dialog
     *
     * @param activity    current activity instance
     * @return SMS input mode change dialog to be displayed
     */
    private DialogParams getChangeSmsInputModeDialog(final FragmentActivity activity, final Class<?> cls,
                                                     final String tag, final String group) {
        // Strings and the stored mode come from the application context. The activity is used only
        // to resolve the theme's radio icons.
        final Context context = WmcApplication.getContext();

        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Select input mode")
                .title(context.getString(R.string.dialog_sms_inputmode_title));

        // Get drawable from current theme depending if the mode is selected (radio on) or not (radio off)
        final TypedValue typedValueOn = new TypedValue();
        // Both radio drawables are resolved from the current theme so that the selected option
        // shows "on" and the other "off".
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, typedValueOn, true);
        final TypedValue typedValueOff = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, typedValueOff, true);

        // Exactly one item is marked. For example, if automatic is true, GSM gets the off icon and
        // Auto the on icon, and if it is false the icons swap.
        final boolean automatic = Preferences.isSmsAutomaticInputMode(context);

        // GSM
        builder.addItem(context.getString(R.string.dialog_sms_inputmode_gsm), (automatic ? typedValueOff.resourceId : typedValueOn.resourceId),
                getSetListModeAction(context, false));
        // Auto
        builder.addItem(context.getString(R.string.dialog_sms_inputmode_auto), (automatic ? typedValueOn.resourceId : typedValueOff.resourceId),
                getSetListModeAction(context, true));

        // Each item's action saves its own mode, so choosing the already-selected option rewrites
        // the same value.
        return builder.build();
    }

    /**
     * Get action for selecting one of the sms inputmode options
     *
     * @param applicationContext The application context
     * @param automatic          True if input mode set to automatic,
     *                           otherwise false
     * @return performed action after select sms inputmode
     */
    private ICustomDialogAction getSetListModeAction(final Context applicationContext, final boolean automatic) {
        return new ICustomDialogAction() {
            public void onSelection(DialogFragment dialog) {
                // The dialog is dismissed before the new mode is saved. The choice is persisted as
                // a boolean, true for automatic.
                DialogManager.dismissDialog(dialog);
                Preferences.setSmsAutomaticInputMode(applicationContext, automatic);// Save/set SMS fallback mode
            }
        };
    }

    /**
     * Gets the contacts sort mode change dialog
     *
     * @param activity current activity instance
     * @return Sort contacts dialog to be displayed
     */
    private DialogParams getContactsSortDialog(final FragmentActivity activity) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Sort contacts by")
                .title(activity.getString(R.string.setting_contact_list_sort_title));

        // Get drawable from current theme depending if the mode is selected (radio on) or not (radio off)
        final TypedValue typedValueOn = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, typedValueOn, true);
        final TypedValue typedValueOff = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, typedValueOff, true);

        // Both rows start as "off", and the switch marks only the saved mode. A mode that matches
        // neither case leaves both rows unmarked.
        int firstName = typedValueOff.resourceId;
        int surname = typedValueOff.resourceId;
        switch (Preferences.getContactsSortMode(mContext)) {
            case FIRST_NAME:
                firstName = typedValueOn.resourceId;
                break;
            case SURNAME:
                surname = typedValueOn.resourceId;
                break;
        }
        // Labels are picked by enum ordinal, so the string array must list the sort modes in the
        // same order as ContactsSortMode.
        final String[] labels = mContext.getResources().getStringArray(R.array.setting_contact_list_sort_modes);
        // First name
        builder.addItem(labels[ContactValues.ContactsSortMode.FIRST_NAME.ordinal()], firstName,
                getSetSortModeAction(ContactValues.ContactsSortMode.FIRST_NAME));
        // Surname
        builder.addItem(labels[ContactValues.ContactsSortMode.SURNAME.ordinal()], surname,
                getSetSortModeAction(ContactValues.ContactsSortMode.SURNAME));

        return builder.build();
    }

    /**
     * Get action for selecting one of the contacts sort modes
     *
     * @param mode new selected sort mode
     * @return performed action after select sort mode
     */
    private ICustomDialogAction getSetSortModeAction(final ContactValues.ContactsSortMode mode) {
        return new ICustomDialogAction() {
            public void onSelection(DialogFragment dialog) {
                // Logs the chosen mode, then stores its ordinal under "contacts_list_sort_mode".
                // Stored values therefore depend on the enum's declaration order.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setSortMode: Set contacts list sort mode: " + mode.name());
                // Save/set contact sort mode
                Preferences.putInt(mContext, "contacts_list_sort_mode", mode.ordinal());
            }
        };
    }

    /**
     * Gets the contacts view mode change dialog
     *
     * @param activity current activity instance
     * @return View contacts dialog to be displayed
     */
    private DialogParams getContactsViewDialog(final FragmentActivity activity) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("View contact names by")
                .title(activity.getString(R.string.setting_contact_list_view_title));

        // Get drawable from current theme depending if the mode is selected (radio on) or not (radio off)
        final TypedValue typedValueOn = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, typedValueOn, true);
        final TypedValue typedValueOff = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, typedValueOff, true);

        // Same marking scheme as the sort dialog. Only the saved view mode gets the "on" icon.
        int firstName = typedValueOff.resourceId;
        int surname = typedValueOff.resourceId;
        switch (Preferences.getContactsViewMode(mContext)) {
            case FIRST_NAME_FIRST:
                firstName = typedValueOn.resourceId;
                break;
            case SURNAME_FIRST:
                surname = typedValueOn.resourceId;
                break;
        }

        // Indexed by ContactsViewMode ordinal, so the array order must follow the enum order.
        final String[] labels = mContext.getResources().getStringArray(R.array.setting_contact_list_view_modes);
        // First Name First
        builder.addItem(labels[ContactValues.ContactsViewMode.FIRST_NAME_FIRST.ordinal()], firstName,
                getSetViewModeAction(ContactValues.ContactsViewMode.FIRST_NAME_FIRST));
        // Surname First
        builder.addItem(labels[ContactValues.ContactsViewMode.SURNAME_FIRST.ordinal()], surname,
                getSetViewModeAction(ContactValues.ContactsViewMode.SURNAME_FIRST));

        return builder.build();
    }

    /**
     * Get action for selecting one of the contacts view modes
     *
     * @param mode new selected view mode
     * @return performed action after select view mode
     */
    private ICustomDialogAction getSetViewModeAction(final ContactValues.ContactsViewMode mode) {
        return new ICustomDialogAction() {
            public void onSelection(DialogFragment dialog) {
                // Stores the view mode's ordinal under "contacts_list_view_mode", so reordering
                // the enum would change what saved values mean.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setViewMode: Set contacts list view mode: " + mode.name());
                // Save/set contact view mode
                Preferences.putInt(mContext, "contacts_list_view_mode", mode.ordinal());
            }
        };
    }

    /**
     * Public entry to the back logic. It returns true when the activity is being finished and
     * false when it only returned from a group screen to the main list.
     */
    public boolean updateBackState() {
        return executeBackState();
    }

    /**
     * Callback methods with empty bodies or fixed return values exist to satisfy the controller
     * interfaces. This fragment does not act on those events.
     */
    @Override
    public void dismissDialog() {

    }

    @Override
    public void addFilePreview(String path, boolean replace) {

    }

    @Override
    public void applyBackgroundImage(Bitmap bmp) {
        // Remove the backgrounds set for all the conversations
        final String filename = "default_background";
        // Every per-conversation background is removed before the new bitmap is saved under
        // "default_background", then a toast confirms the change.
        mChatBackgroundController.removeAllBackgrounds(mActivity);
        mChatBackgroundController.saveBackground(mActivity, bmp, filename);
        Toast.makeText(mActivity, R.string.chat_background_changed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isInputTextCleared() {
        // Fixed answers for the controllers' callback queries. The input is always reported as
        // cleared, the composer as TEXT, the tech type as SMS, and getFragment returns null.
        return true;
    }

    @Override
    public BaseChatFragment.InputComposer getCurrentInputComposerType() {
        return BaseChatFragment.InputComposer.TEXT;
    }

    @Override
    public void startShare(BaseChatFragment.ShareAction shareAction) {

    }

    @Override
    public void setMessageForward(Entry entry) {

    }

    @Override
    public ChatUtils.TECH_TYPE getTechType() {
        return ChatUtils.TECH_TYPE.TECH_SMS;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public void hideFileTransferInputComposer() {

    }

    @Override
    public void sendComposerFileTransfer() {

    }

    @Override
    public float getSeparatorPosition() {
        return 0;
    }

    @Override
    public boolean isContactAvailable() {
        return false;
    }

    @Override
    public void handleSelectedChatBackground(String file) {
        // Sends an already resolved file into the same crop step used for gallery picks, under the
        // "default_background" name.
        mChatBackgroundController.handleSelectedChatBackgroundToCrop(this, "default_background", file);
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo msgInfo) {

    }

    @Override
    public void onEventFileTransferProgress(int fileTransferId, long total, long transferred) {

    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int error_code) {

        // Maps the registration state to the service row subtitle. REG_STATE_REGISTERED gives
        // "connected", REG_STATE_PENDING gives "connecting", and any other state, errors included,
        // gives "disconnected". The error arguments are not read.
        switch (state) {
            case REG_STATE_REGISTERED:
                SettingsManager
                        .getInstance()
                        .updateSetting(getString(R.string.settings_service_title), getString(R.string.settings_service_connected_subtitle));
                break;
            case REG_STATE_PENDING:
                SettingsManager
                        .getInstance()
                        .updateSetting(getString(R.string.settings_service_title), getString(R.string.settings_service_connecting_subtitle));
                break;
            default:
                SettingsManager
                        .getInstance()
                        .updateSetting(getString(R.string.settings_service_title), getString(R.string.settings_service_disconnected_subtitle));
                break;
        }

        // The event may arrive off the main thread, so the adapter refresh is posted to the UI
        // thread so the new subtitle appears.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
