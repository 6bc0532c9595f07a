/*
 * Entry activity that decides where a launch goes. When the COM library is not loaded it hands off
 * to TabNavActivity. Otherwise it reports the app open and then opens the splash screen or terms,
 * the setup wizard, or the tab container hosting the chat list fragment. The onboarding paths
 * schedule this activity's own finish a second later through initPermissionState. Extras on the
 * starting or a new intent show dialogs through the chat list fragment and can mark the activity
 * to finish on its next pause, while menu and back keys reach that fragment before default
 * handling.
 */
package com.calmetra.wmc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.tasks.UpdateManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.permissions.RequestPermissionActivity;
import com.calmetra.wmc.tellafriend.BatchInvitesManager;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.uxreport.UxReportEvents;

public class NavigationActivity extends AbstractFragActivity {

    /**
     * Shared scratch holder for theme attribute lookups; onResume writes the notification icon
     * attribute into it each time.
     */
    private static TypedValue themeValue = new TypedValue();

    /**
     * Set from the finish-activity extra in onCreate or onNewIntent; onPause then finishes the
     * activity.
     */
    private boolean finishRequested;
    /**
     * Static, so the app-open report is sent once per process rather than once per activity
     * instance.
     */
    private static boolean appOpenReported;
    /**
     * Assigned only when onCreate reaches the branch that adds the fragment, so every use checks
     * it for null.
     */
    private ChatListFragment chatListFragment;

    public NavigationActivity() {
        super();
        // Marks the shared library as initialized for this app type at construction, before
        // onCreate runs.
        CommonActivityUtils.appInitialized(CommonActivityUtils.AppType.MessagePlus);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the COM library loaded, the else branch finishes this activity and opens the
        // loading screen instead.
        if (WmcApplication.isCOMLibLoaded()) {
            if (!appOpenReported) {
                // Flag is set before reporting, so the block cannot repeat in this process.
                appOpenReported = true;
                ApdexReportManager.getInstance().startOpenMessagePlusFromIcon();
                UxReportEvents.sendClientOpenedEvent(getApplicationContext(), "app-icon");
            }

            // Counted on every creation while the library is loaded, onboarding launches included.
            PreferencesHelper.incrementAppInitializeCount();

            // Check if we were opened from a notification
            Intent i = this.getIntent();
            // Extras are read only when the intent carries a bundle. The notification report needs
            // that extra to be present and true.
            if (i.getExtras() != null) {
                if (i.hasExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION") && i.getBooleanExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", false)) {
                    UxReportEvents.sendClientOpenedEvent(getApplicationContext(), "notification");
                }

                if (i.hasExtra(".intent.extra.FINISH_ACTIVITY") && i.getBooleanExtra(".intent.extra.FINISH_ACTIVITY", false)) {
                    finishRequested = true;
                }
            }

            // Onboarding order: splash or terms when the splash was never shown and the device is
            // not registered, then the wizard, then the main screen.
            if (!PreferencesHelper.hasSplashScreenBeenShown(this) && !ControlManager.getInstance().isRegistered()) {
                String openedWithTabName = "";
                if (null != getIntent() && null != getIntent().getExtras()) {
                    // getString yields null when the tab extra is missing, and TextUtils.isEmpty
                    // treats null as empty.
                    openedWithTabName = getIntent().getExtras().getString("com.ixvoza.messaging.intent.extra.TAB_NAME");
                }

                // Start the splash screen, or the terms if the splash was already opened
                this.initPermissionState();
                // Terms open only when a tab name was passed and the splash was already opened
                // once; an empty tab name or an unopened splash shows the splash.
                if (TextUtils.isEmpty(openedWithTabName) || !PreferencesHelper.hasSplashScreenBeenOpened(this)) {
                    startActivity(IntentUtils.openSplashScreen(this));
                } else {
                    startActivity(IntentUtils.openTerms(this, false));
                }
            } else if (!PreferencesHelper.hasWizardBeenShown(this)) {
                // Closes this activity a second later, leaving the wizard on top.
                this.initPermissionState();
                startActivity(IntentUtils.openOobeWizard(this, false));
            } else {

                if (WmcApplication.isCOMLibLoaded()) {
                    // Without SMS permission, the request screen opens unless all basic
                    // permissions were accepted once; holding the permission records that they
                    // were.
                    if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_SMS)) {
                        if (!PreferencesHelper.isAllBasicPermissionsAcceptedOnce(this)){
                            startActivity(new Intent(this, RequestPermissionActivity.class));
                        }
                    } else {
                        PreferencesHelper.setAllBasicPermissionsAcceptedOnce(this, true);
                    }
                }

                // Initialize activity
                this.setContentView(R.layout.tab_container);

                // Add ChatListFragment to container
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Keeps the new fragment in chatListFragment so the key, search and intent
                // handlers can reach it.
                ft.replace(android.R.id.tabcontent, chatListFragment = new ChatListFragment());
                ft.commit();
            }
        } else {
            // Finishes before opening the loading screen, which starts this activity again once
            // setup completes, unless an upgrade screen was requested.
            finish();
            startActivity(new Intent(this, TabNavActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the default-SMS-app notification each time the activity comes to the foreground.
        NotificationHelper.removeKitKatDefaultSmsAppNotification(this);

        // Load application notification icon
        this.getTheme().resolveAttribute(R.attr.applicationNotificationIcon, themeValue, true);
    }

    @Override
    protected void onPause() {
        // A finish requested by an intent extra takes effect when the activity leaves the
        // foreground.
        if (this.finishRequested) {
            this.finish();
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        // Also reached from onPause and from the delayed runnable in initPermissionState.
        super.finish();
        Logger.warn("NavigationActivity", "Activity finished.");
        // When the fragment exists, it is asked to drop its subscriptions.
        if (chatListFragment != null) {
            this.showMultipleClientsDialogIfNeeded();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the update manager and discards its instance along with this activity.
        UpdateManager.getInstance().stop();
        UpdateManager.getInstance().removeInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Check if we were opened from a notification
        if (intent.getExtras() != null) {
            // Same notification report as in onCreate, for intents delivered to the running
            // instance.
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION") &&
                    intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", false)) {
                UxReportEvents.sendClientOpenedEvent(getApplicationContext(), "notification");
            }

            // The plugin dialog needs both the fragment and a non-empty plugin id.
            if (chatListFragment != null && intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_NEW_PLUGIN_ID") &&
                    !TextUtils.isEmpty(intent.getStringExtra("com.ixvoza.messaging.intent.extra.EXTRA_NEW_PLUGIN_ID"))) {
                chatListFragment.showNewPluginDialogDialog(intent.getStringExtra("com.ixvoza.messaging.intent.extra.EXTRA_NEW_PLUGIN_ID"));
            }

            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_NEW_CONTACTS_COUNT")) {
                // A default of -1 skips the dialog when no int value is stored. For example, a
                // count of 3 shows it, while 0 does not.
                int count = intent.getIntExtra("com.ixvoza.messaging.intent.extra.EXTRA_NEW_CONTACTS_COUNT", -1);
                if (count > 0 && chatListFragment != null) {
                    chatListFragment.showNewMessagePlusContactsDialog(count);
                }
            }

            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NOTIFICATION")) {
                Logger.debug("NavigationActivity", "BatchInvites | onNewIntent | EXTRA_BATCH_INVITES_NOTIFICATION | call showBatchInviteDialog");
                // The batch invite dialog is shown from the activity, so it does not depend on the
                // fragment.
                BatchInvitesManager.showBatchInvitesDialog(this);
            }

            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_NOTIFICATION")) {
                if (chatListFragment != null) {
                    chatListFragment.showBetaProgramInviteDialog();
                }
                // Records the notification as the beta trigger only when this flag is true, even
                // if the fragment is absent.
                if (intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_FROM_NOTIFICATION", false)) {
                    BetaRecruitmentManager.getInstance().setTrigger("notification");
                }
            }
            // Finish is deferred to onPause, as in onCreate.
            if (intent.hasExtra(".intent.extra.FINISH_ACTIVITY") && intent.getBooleanExtra(".intent.extra.FINISH_ACTIVITY", false)) {
                this.finishRequested = true;
            }
        }
    }

    /**
     * Calls the fragment's unsubscribe hook; BaseFragment's default is empty, so the effect
     * depends on ChatListFragment's override.
     */
    private void showMultipleClientsDialogIfNeeded() {
        if (chatListFragment != null) {
            ((BaseFragment) chatListFragment).unsubscribe();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu presses and handled back presses report the key as consumed; other keys return the
        // superclass result.
        boolean returnValue = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (chatListFragment != null) {
                    chatListFragment.onOptionsPressed();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back is handled here only with an empty back stack; otherwise the case falls
                // through to default and the superclass handles it.
                if (0 == getSupportFragmentManager().getBackStackEntryCount()) {
                    // Each back press undoes one layer in order: multiple-delete mode, then the
                    // search bar, then the floating action button. Only when none applies is the
                    // task moved to the background instead of finishing.
                    if (chatListFragment != null && chatListFragment.isDeleteMultipleActive()) {
                        chatListFragment.hideDeleteMultipleLayout();
                    } else {
                        if (chatListFragment == null || !chatListFragment.closeSearchBar()) {
                            if (chatListFragment == null || !chatListFragment.collapseFloatingActionButton()) {
                                moveTaskToBack(true);
                            }
                        }
                    }
                    break;
                }
            default:
                returnValue = super.onKeyUp(keyCode, event);
                break;
        }
        return returnValue;
    }

    @Override
    public boolean onSearchRequested() {
        // Open search
        if (chatListFragment != null) {
            // Lets the fragment react to search, then still returns the default result.
            chatListFragment.onSearchRequested();
        }
        return super.onSearchRequested();
    }

    private void initPermissionState(){
        // Posts to the main looper. After 1000 ms the activity finishes with no transition
        // animation, so the onboarding screen started just after this call stays visible.
        Handler h = new Handler(getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0,0);
            }
        }, 1000);
    }
}
