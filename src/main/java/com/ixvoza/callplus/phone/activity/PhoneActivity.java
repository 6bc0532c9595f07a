/*
 * Runs the phone screen: a three-page ViewPager (call log, contacts, favourites) with a sliding
 * tab strip, a contact search/dialer fragment, permission sticky bars and snackbars, and a Web
 * Access bar whose height is animated. onCreate wires views, listeners and receivers;
 * onStart/onStop register and unregister the broadcast receivers and the call-status listener;
 * onResume/onPause subscribe and unsubscribe the Web Access state callback and recompute the
 * permission bars. Page changes, permission results and search-bar events reach the page fragments
 * as local broadcasts. Back presses first close the dialer, then the call-options popup, then the
 * search bar. The dialer callbacks are passed on to the DialerFragment nested inside the
 * search/dialer fragment.
 */
package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.BlockableViewPager;
import com.ixvoza.callplus.component.IncallHeader;
import com.ixvoza.callplus.component.PermissionStickyBar;
import com.ixvoza.callplus.component.SlidingTabLayout;
import com.ixvoza.callplus.external.CallStatusListener;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.interfaces.OnAnimationEndInterface;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.adapter.CallLogAdapter;
import com.ixvoza.callplus.phone.adapter.CustomFragmentStatePagerAdapter;
import com.ixvoza.callplus.phone.dialog.AccessNotificationsDialog;
import com.ixvoza.callplus.phone.dialog.CompleteSetupDialogFragment;
import com.ixvoza.callplus.phone.fragment.BasePhoneFragment;
import com.ixvoza.callplus.phone.fragment.CallLogFragment;
import com.ixvoza.callplus.phone.fragment.ContactSearchDialerFragment;
import com.ixvoza.callplus.phone.fragment.DialerFragment;
import com.ixvoza.callplus.smapi.EventViewOpen;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.smapi2.SmapiEvent;
import com.ixvoza.callplus.smapi2.SmapiManager2;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.CapabilitiesUtils;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.DeviceCapsUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.ixvoza.common_library.messageplus.cb.IWebAccessStateCallback;
import com.dortatra.wcl.util.KitKatHelper;

import java.lang.ref.SoftReference;
import java.util.Calendar;

/**
 * PhoneActivity. Hosts the call log, contacts and favourites pages inside a ViewPager.
 */
public class PhoneActivity extends BaseFragmentActivity
        implements DialerFragment.ComInterface, OnAnimationEndInterface {

    /**
     * Extra in ACTION_PAGE_CHANGED broadcasts carrying the index of the page just selected (0 call
     * log, 1 contacts, 2 favourites).
     */
    public static final String EXTRA_CURRENT_PAGE = "extra_current_page";
    public static final String ACTION_PAGE_CHANGED = "action_page_changed";
    /**
     * Sent when the layout transition that brings the ViewPager back into place ends, see
     * enableLayoutAnimations.
     */
    public static final String ACTION_RESET_SEARCH_BAR = "action_reset_search_bar";
    public static final String ACTION_CLOSE_SEARCH_BAR = "action_close_search_bar";
    /**
     * Public so other components can reach the pager; getViewPager returns the same object.
     */
    public BlockableViewPager viewPager;
    private static final String LOGTAG = PhoneActivity.class.getName();

    /**
     * Local broadcast action that makes the activity re-evaluate whether the Web Access button in
     * the action bar is enabled.
     */
    public static final String REFRESH_WEBACCESS_ENTRY_POINT = "REFRESH_WEBACCESS_ENTRY_POINT";

    private SlidingTabLayout mSlidingTab;

    private BroadcastReceiver mDefaultPhoneAppChangeBroadcastReceiver;

    private BroadcastReceiver mWebAccessVisibilityBroadcastReceiver;

    private ContactSearchDialerFragment mContactSearchDialerFragment;

    /**
     * Last permission snackbar shown; showOverlayOrDefaultAppStickyBar shows nothing while this
     * reference is non-null, so it must be nulled when the snackbar goes away.
     */
    private Snackbar mSnackBar;
    private PermissionStickyBar mPermissionStickyBar;
    /**
     * A second bar, shared between the default-phone-app prompt and the draw-over-other-apps
     * prompt; only one of the two messages is shown at a time.
     */
    private PermissionStickyBar mOverlayOrDefaultStickyBar;
    private Snackbar.Callback mSnackBarCallback;
    private View mWebAccessStickyBar;
    private ValueAnimator mWebAccessStickyBarAnimation;
    /**
     * Full height in pixels of the Web Access bar, read once from resources; showing means
     * animating to this height, hiding means animating to 0.
     */
    private int mWebAccessBarHeight;
    private IMPlusAPI mMPlusApiInterface;
    private SharedPreferences mPrefs;
    /**
     * Replaced by a new instance on every onResume; onPause unsubscribes whichever instance is
     * current, so the two calls must stay paired.
     */
    private IWebAccessStateCallback mWebAccessStateCallback;
    private static final String INCALL_HEADER_FRAGMENT = "INCALL_HEADER_FRAGMENT";
    public static final String SIM_NETWORK_ERROR = "sim_network_error";
    /**
     * When true, the window is also turned on and kept on in addition to dismissing the keyguard.
     */
    public static final String EXTRA_DISMISS_KEYGUARD = "EXTRA_DISMISS_KEYGUARD";
    public static final String EXTRA_ONLY_DISMISS_KEYGUARD = "EXTRA_ONLY_DISMISS_KEYGUARD";

    private CallStatusListener callStatusListener;
    private FragmentManager mFragmentManager;

    public static final String EXTRA_UNANSWERED = "extra_unanswered";
    public static final String EXTRA_UNANSWERED_NUMBER = "extra_unanswered_number";

    /**
     * Compile-time switch; while false the trace button is hidden in onCreate and onTraceClicked
     * does nothing.
     */
    private static final boolean ENABLE_TRACE_BUTTON = false;
    private boolean mIsTracing;

    public static final String EXTRA_OPEN_DIALER = "extra_open_dialer";

    // Request code for the call info screen; a RESULT_OK result finishes this activity
    public static final int REQ_CODE_CALL_INFO = 901;

    /**
     * Builds an intent that opens this screen with the dialer already showing the given number;
     * onCreate reads EXTRA_OPEN_DIALER and passes it to the search/dialer fragment.
     */
    public static Intent getOpenDialerIntent(Context ctx, String phoneNumber) {
        Intent openDialerIntent = new Intent(ctx, PhoneActivity.class);
        openDialerIntent.putExtra(EXTRA_OPEN_DIALER, phoneNumber);

        return openDialerIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Started before super.onCreate so the measured app-open time includes the whole activity
        // setup.
        SmapiManager2.getInstance().startMeasurement(SmapiEvent.SMAPI_EVENT_16_APP_OPEN_CP_ICON);

        long startTime = SystemClock.elapsedRealtime();
        Logger.v(LOGTAG, "PhoneActivity: onCreate START");

        super.onCreate(savedInstanceState);

        Logger.v(LOGTAG, "PhoneActivity: onCreate super: " + (SystemClock.elapsedRealtime() - startTime) + "ms");

        setContentView(R.layout.c_phone_activity);
        // Window flags must be added before the window is shown, so they are set here in onCreate
        // rather than later in the lifecycle.
        if (getIntent().getBooleanExtra(EXTRA_DISMISS_KEYGUARD, false)) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if(getIntent().getBooleanExtra(EXTRA_ONLY_DISMISS_KEYGUARD, false)){
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        getCallplusActionBar().setTitle(R.string.c_app_name);
        getCallplusActionBar().enableMenuButton(true);


        Logger.v(LOGTAG, "PhoneActivity: onCreate setContentView: " + (SystemClock.elapsedRealtime() - startTime) + "ms");

        // The layout always contains the trace button; it is removed from layout whenever the
        // compile-time switch is off.
        if (!ENABLE_TRACE_BUTTON) {
            findViewById(R.id.trace_button).setVisibility(View.GONE);
        }

        Logger.v(LOGTAG, "PhoneActivity: onCreate getFragments: " + (SystemClock.elapsedRealtime() - startTime) + "ms");

        CustomFragmentStatePagerAdapter fsPagerAdapter = new CustomFragmentStatePagerAdapter(this, getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (BlockableViewPager) findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(true);
        viewPager.setAdapter(fsPagerAdapter);
        // A limit of 2 with three pages keeps every page alive, so switching tabs never recreates
        // a fragment and instantiateItem returns existing instances.
        viewPager.setOffscreenPageLimit(2);

        Logger.v(LOGTAG, "PhoneActivity: onCreate viewPager: " + (SystemClock.elapsedRealtime() - startTime) + "ms");

        // Give the SlidingTabLayout the ViewPager once its adapter is set.
        mSlidingTab = (SlidingTabLayout) findViewById(R.id.sliding_tab);
        mSlidingTab.setCustomTabView(R.layout.c_tab_layout, R.id.tab_title);
        mSlidingTab.setViewPager(viewPager);
        mSlidingTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // The main tutorial is only considered when the user lands on the call log page
                // (index 0); showMainTutorial applies the remaining checks.
                if (ICPlusInitImpl.getDeviceCapsUtils().isTutorialsTooltipsEnabled() && position == 0){
                    showMainTutorial(PhoneActivity.this);
                }

                // If calling is allowed and the floating dialer button is hidden (for example
                // after a snackbar or a previous page hid it), it is brought back with its pop
                // animation.
                if (NewPermissionModelUtils.checkPhoneCallPermission(PhoneActivity.this) && mContactSearchDialerFragment.mDialerBtn.getVisibility() != View.VISIBLE){
                    mContactSearchDialerFragment.startDialerButtonPopAnimation(mContactSearchDialerFragment.mDialerBtn);
                }

                // Send event view open
                EventViewOpen eventViewOpen = new EventViewOpen(getCurrentEventValues(position), "internal-navigation");
                SmapiManager.addEventAsync(eventViewOpen);

                // Page fragments listen for this local broadcast to react to the newly selected
                // page.
                Intent pageChangedIntent = new Intent(ACTION_PAGE_CHANGED);
                pageChangedIntent.putExtra(EXTRA_CURRENT_PAGE, position);

                LocalBroadcastManager.getInstance(PhoneActivity.this).sendBroadcast(pageChangedIntent);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The permission bar is recomputed only once scrolling settles (idle), so swiping
                // does not flicker bars for pages passed on the way; search stays disabled while
                // dragging or settling.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        setStickyPermissionBar(viewPager.getCurrentItem());
                        getCallplusActionBar().enableSearchBtn(true);
                        break;
                    default:
                        getCallplusActionBar().enableSearchBtn(false);
                        break;
                }
            }
        });

        mContactSearchDialerFragment = (ContactSearchDialerFragment) getSupportFragmentManager().findFragmentById(R.id.contact_search_dialer_fragment);
        mOverlayOrDefaultStickyBar = (PermissionStickyBar) findViewById(R.id.default_phone_app_sticky_bar);
        mPermissionStickyBar = (PermissionStickyBar) findViewById(R.id.permission_sticky_bar);

        // When a permission snackbar is dismissed, the dialer button's vertical translation is
        // reset to 0 so it returns to its resting position.
        mSnackBarCallback = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                mContactSearchDialerFragment.mDialerBtn.setTranslationY(0);
            }
        };

        mWebAccessStickyBar = findViewById(R.id.cp_action_bar_webaccess_bar);
        mWebAccessBarHeight = getResources().getDimensionPixelSize(R.dimen.c_action_bar_webacces_height);
        mMPlusApiInterface = COMLibImpl.getMPlusCommonApp().getAppAPIInterface();

        String numberToOpen = getIntent().getStringExtra(EXTRA_OPEN_DIALER);
        // Another app's ACTION_DIAL names its number in a tel: URI.
        if (Intent.ACTION_DIAL.equals(getIntent().getAction()) && getIntent().getData() != null) {
            numberToOpen = getIntent().getData().getSchemeSpecificPart();
        }
        if (!TextUtils.isEmpty(numberToOpen)) {
            mContactSearchDialerFragment.openDialer(numberToOpen);
        }

        // Registered in onStart for the system's default-dialer-changed broadcast and unregistered
        // in onStop.
        mDefaultPhoneAppChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String defaultAppChangePackageName =
                        intent.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME);
                Logger.d(LOGTAG, "Default Phone app changed: " + defaultAppChangePackageName);
                // Only notify about the change if we are the ones who became the default
                if (defaultAppChangePackageName.equals(getPackageName())) {
                    // One Intent object is reused: it is sent with the phone action, then its
                    // action is changed and it is sent again, so listeners for both phone and
                    // contacts permission refresh.
                    Intent i = new Intent();
                    i.setAction("ACTION_PHONE_PERMISSION_CHANGED");
                    LocalBroadcastManager.getInstance(PhoneActivity.this).sendBroadcast(i);
                    i.setAction("ACTION_READ_CONTACTS_PERMISSION_CHANGED");
                    LocalBroadcastManager.getInstance(PhoneActivity.this).sendBroadcast(i);
                }
            }
        };

        // Reacts to REFRESH_WEBACCESS_ENTRY_POINT: the button is enabled only when Web Access is
        // on and the network is allowed.
        mWebAccessVisibilityBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean webAccessEnabled = CapabilitiesUtils.isWebAccessEnabled();
                Logger.d(LOGTAG, "Refreshing WebAccess entry point. isWebAccessEnabled="+ webAccessEnabled);
                getCallplusActionBar().enableWebccessButton(
                        webAccessEnabled && TelephonyUtils.isNetworkAllowed(getApplicationContext()));
            }
        };

        mFragmentManager = getSupportFragmentManager();

        // When a call ends, the call-options popup is removed and the keyguard-dismiss flag is
        // cleared, so the screen no longer bypasses the lock once no call is active.
        callStatusListener = new CallStatusListener(this, new CallStatusListener.CallStatusListenerInterface() {
            @Override
            public void CallStatusChanged(boolean inCall) {
                if (!inCall) {
                    removeCallOptionsPopupFragmentIfAdded();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            }
        });
    }

    /**
     * Assumes the sliding tab container already has a LayoutTransition; getLayoutTransition
     * returns null otherwise, and the enable calls would throw.
     */
    private void addIncallHeaderFragment() {
        // enable the sliding tab layout animations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.sliding_tab_container);
            layout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layout.getLayoutTransition().enableTransitionType(LayoutTransition.APPEARING);
            layout.getLayoutTransition().enableTransitionType(LayoutTransition.DISAPPEARING);
            layout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }

        // show incall header
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        IncallHeader incallHeader = new IncallHeader();
        // Added under a tag so it can later be found with findFragmentByTag; the transaction is
        // committed asynchronously.
        ft.add(R.id.incall_header_container, incallHeader, INCALL_HEADER_FRAGMENT).commit();
    }

    /**
     * Uses commitAllowingStateLoss because it is called from onStart, where a plain commit after
     * state was saved would throw IllegalStateException.
     */
    private void checkAndDisplayCallOptionsPopupFragment() {
        if (shouldDisplayOptionsPopup()) {
            mFragmentManager
                    .beginTransaction()
                    .replace(R.id.popup_container, new CallOptionsPopupFragment())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Example: not the default dialer, on API 22 with READ_PHONE_STATE granted and no
     * add_call_mode extra, the result is true; any intent carrying add_call_mode yields false.
     */
    private boolean shouldDisplayOptionsPopup() {
        boolean amIDefaultDialer = PhoneCapabilitiesUtils
                .getInstance(PhoneActivity.this).amItheDefaultDialer(PhoneActivity.this);
        boolean hasAddCallModeExtra = getIntent().hasExtra("add_call_mode");
        // True on Lollipop (API 21) and later.
        boolean isMOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        boolean hasReadPhoneStatePermission = NewPermissionModelUtils.checkReadPhoneStatePermission(PhoneActivity.this);
        boolean isValidMFlag = isMOrLater && hasReadPhoneStatePermission;
        return (amIDefaultDialer || isValidMFlag)
                && !hasAddCallModeExtra;
    }

    /**
     * Sets the appropriate text for the sticky bar, depending on the current page and the
     * currently denied permissions
     *
     * @param pageIndex the current page
     */
    private void setStickyPermissionBar(int pageIndex) {

        // Check the notifications warning first
        if (showNotificationWarningStickyBar()) {
            return;
        }

        // then we check the RCS service state
        boolean gotRcs = SettingsCallActivity.isRcsServiceEnabled(getApplicationContext());
        boolean allowedNetwork = TelephonyUtils.isNetworkAllowed(getApplicationContext());

        // Evaluates to true exactly when RCS is disabled and the network is allowed; before
        // Android N the prompt is always shown, from N on only while this app is the default SMS
        // app.
        if (!gotRcs && (gotRcs || allowedNetwork)) {
            // The RCS service is disabled but the network is allowed
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    || KitKatHelper.isDefaultSmsApp(this)) {
                showEnableCallPlusServicesStickyBar();
            }
        } else if (pageIndex == 0) {
            // CallLog
            mPermissionStickyBar.setVisibility(View.GONE);
            dismissPermissionSnackBar();
            // Call log checks run only when calling is allowed; missing permissions are tested in
            // the order call log, contacts, SMS, storage. A snackbar appears only when the user
            // chose not to be asked again; otherwise only the contacts case shows a sticky bar.
            if (NewPermissionModelUtils.checkPhoneCallPermission(this)) {
                // Can call
                if (!NewPermissionModelUtils.checkReadCallLogPermission(this)) {
                    // No call log permission
                    if (NewPermissionModelUtils.isDontAskMeAgain(
                            new SoftReference<Activity>(this), Manifest.permission.READ_CALL_LOG)) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                                mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_phone_permission,
                                mSnackBarCallback);
                    }
                } else if (!NewPermissionModelUtils.checkReadContactsPermission(this)) {
                    // No READ_CONTACTS permission
                    if (NewPermissionModelUtils.isDontAskMeAgain(
                            new SoftReference<Activity>(this), Manifest.permission.READ_CONTACTS)) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                                mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_contacts_permission,
                                mSnackBarCallback);
                    } else {
                        mPermissionStickyBar.setContactsStickyBar(this, "sticky-bar-call-log");
                    }
                } else if (!NewPermissionModelUtils.checkSendSMSPermission(this)) {
                    // SMS Permission not already granted
                    if (NewPermissionModelUtils.isDontAskMeAgain(
                            new SoftReference<Activity>(this), Manifest.permission.SEND_SMS)) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                                mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_sms_permission,
                                mSnackBarCallback);
                    } else if (!NewPermissionModelUtils.checkReadStoragePermission(this)) {
                        if (NewPermissionModelUtils.isDontAskMeAgain(
                                new SoftReference<Activity>(this), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                                    mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_storage_permission,
                                    mSnackBarCallback);
                        }
                    }
                } else if (!NewPermissionModelUtils.checkReadStoragePermission(this)) {
                    // Read storage permission not already granted
                    if (NewPermissionModelUtils.isDontAskMeAgain(
                            new SoftReference<Activity>(this), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                                mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_storage_permission,
                                mSnackBarCallback);
                    }
                }
            }
        } else if (pageIndex == 1) {
            mPermissionStickyBar.setVisibility(View.GONE);
            dismissPermissionSnackBar();

            if (NewPermissionModelUtils.checkReadContactsPermission(this)) {
                if (!NewPermissionModelUtils.checkPhoneCallPermission(this)) {
                    // No CALL permission
                    if (NewPermissionModelUtils.isDontAskMeAgain(
                            new SoftReference<Activity>(this), Manifest.permission.CALL_PHONE)) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                                mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_phone_permission,
                                mSnackBarCallback);
                    } else {
                        mPermissionStickyBar.setPhoneStickyBar(this, "sticky-bar-contacts");
                    }
                }
            } else {
                // No READ_CONTACTS permission
                if (NewPermissionModelUtils.isDontAskMeAgain(
                        new SoftReference<Activity>(this), Manifest.permission.READ_CONTACTS)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                            mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_contacts_permission,
                            mSnackBarCallback);
                }
            }
        } else if (pageIndex == 2) {
            mPermissionStickyBar.setVisibility(View.GONE);
            dismissPermissionSnackBar();

            if (NewPermissionModelUtils.checkReadContactsPermission(this)) {
                if (!NewPermissionModelUtils.checkPhoneCallPermission(this)) {
                    // No CALL permission
                    if (NewPermissionModelUtils.isDontAskMeAgain(
                            new SoftReference<Activity>(this), Manifest.permission.CALL_PHONE)) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                                mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_phone_permission,
                                mSnackBarCallback);
                    } else {
                        mPermissionStickyBar.setPhoneStickyBar(this, "sticky-bar-favorites");
                    }
                }
            } else {
                // No READ_CONTACTS permission
                if (NewPermissionModelUtils.isDontAskMeAgain(
                        new SoftReference<Activity>(this), Manifest.permission.READ_CONTACTS)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                            mContactSearchDialerFragment.mDialerBtn, R.string.c_snackbar_contacts_permission, mSnackBarCallback);
                }
            }
        }
        // Runs after every branch except the notification warning, so it can show the
        // overlay/default-app bar again even after showEnableCallPlusServicesStickyBar has hidden
        // it.
        showOverlayOrDefaultAppStickyBar(this);
    }

    /**
     * Shows the notifications warning sticky bar when we are the default dialer and
     * notifications are disabled.
     *
     * @return true if the bar is shown.
     */
    private boolean showNotificationWarningStickyBar() {
        // Shown only while this app is the default dialer and app notifications are turned off;
        // the overlay/default bar is hidden so the warning stands alone.
        boolean dynamicNotificationPermissionCondition = PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)
                && !NotificationManagerCompat.from(this).areNotificationsEnabled();
        if(dynamicNotificationPermissionCondition){
            mOverlayOrDefaultStickyBar.setVisibility(View.GONE);
            mPermissionStickyBar.setNotificationWarningStickyBar(this);
            return true;
        }
        return false;
    }

    /**
     * This method shows the sticky bar for overlay permission or for default phone app based on device capabilities
     */
    private void showOverlayOrDefaultAppStickyBar(PhoneActivity phoneActivity) {
        boolean dynamicOverlayPermissionCondition;
        boolean dynamicDefaultAppPermissionCondition;
        boolean bothShown = false;

        // Check first if we are already the default phone app. If yes the default app sticky bar is not displayed, and the overlay permission is checked instead.
        if (mSnackBar == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Since the first term needs this app not to be the default dialer, the expression
            // reduces to: not the default dialer and the device allows becoming the default phone
            // app.
            dynamicDefaultAppPermissionCondition = !PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this) && (DeviceCapsUtils.areWeEnabledAsDefaultPhoneApp() || PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this));
            if (dynamicDefaultAppPermissionCondition) {
                mOverlayOrDefaultStickyBar.setDefaultPhoneAppStickyBar(phoneActivity);
                // When both bars are visible, the default-app bar switches to a shorter text and
                // the divider between the bars is shown.
                bothShown = mPermissionStickyBar.getVisibility() == View.VISIBLE && mOverlayOrDefaultStickyBar.getVisibility() == View.VISIBLE;
                if (bothShown) {
                    mOverlayOrDefaultStickyBar.setMessage(R.string.c_default_app_permission_short_descr);
                }
            } else {
                // The overlay prompt appears only when the device allows it, overlay permission is
                // missing and the permission bar is not already visible, so the two bars never
                // stack in this case.
                dynamicOverlayPermissionCondition = ICPlusInitImpl.getDeviceCapsUtils().canShowOverlayPermissionStickybarAndTutorial() && !NewPermissionModelUtils.isOverlaySupported(phoneActivity) && PhoneActivity.this.mPermissionStickyBar.getVisibility() != View.VISIBLE;
                if (dynamicOverlayPermissionCondition) {
                    mOverlayOrDefaultStickyBar.setOverlayStickyBar(phoneActivity);
                } else {
                    mOverlayOrDefaultStickyBar.setVisibility(View.GONE);
                }
            }
        } else {
            mOverlayOrDefaultStickyBar.setVisibility(View.GONE);
        }

        // The divider follows bothShown, which stays false on every path except the default-app
        // case with both bars visible.
        View viewById = findViewById(R.id.default_permissions_bar_divider);
        viewById.setVisibility(bothShown ? View.VISIBLE : View.GONE);
    }

    /**
     * This method shows the sticky bar invitation for completing the setup of CPlus
     * services
     */
    private void showEnableCallPlusServicesStickyBar() {
        // Hides the overlay/default bar so only the services invitation is visible, though
        // setStickyPermissionBar's final call may show it again.
        mPermissionStickyBar.setCallPlusServiceStickyBar(this);
        mOverlayOrDefaultStickyBar.setVisibility(View.GONE);
    }


    /**
     * Stores the snackbar so dismissPermissionSnackBar and the overlay bar logic can see it; the
     * dialer button is used as the anchor.
     */
    public void showPermissionSnackbar(int id) {
        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(
                new SoftReference<Activity>(this), mContactSearchDialerFragment.mDialerBtn, id,
                mSnackBarCallback);
    }

    /**
     * Same as the overload above but anchored to the given view.
     */
    public void showPermissionSnackbar(View anchorView, int id) {
        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(
                new SoftReference<Activity>(this), anchorView, id,
                mSnackBarCallback);
    }

    /**
     * Hides the permission snackbar if it is shown.
     */
    public void dismissPermissionSnackBar() {
        // The reference is cleared only when the snackbar is still visible at the time of the
        // call.
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
            mSnackBar = null;
        }
    }

    @Override
    protected void onResume() {
        long startTime = SystemClock.elapsedRealtime();

        super.onResume();


        // The trigger extra is removed once used, so a later resume with the same intent does not
        // send the event again or reopen the dialogs.
        String trigger = getIntent().getStringExtra("view_open_trigger");
        if (!TextUtils.isEmpty(trigger)) {
            EventViewOpen eventViewOpen = new EventViewOpen(
                    getCurrentEventValues(viewPager.getCurrentItem()), trigger);
            SmapiManager.addEventAsync(eventViewOpen);
            getIntent().removeExtra("view_open_trigger");

            // The access-notifications dialog is considered only from API 18, when opened from a
            // notification, when this app neither is the default dialer nor has notification
            // access, and while the preference allowing the dialog is still true.
            boolean checkAccessNotificationsDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && trigger.equals("TRIGGER_NOTIFICATIONS")
                    && !(Utility.weAreDefaultDialerOrEnabledToAccessAtNotifications(getApplicationContext()))
                    && (this.getSharedPreferences(Constants.SP_NAME, Activity.MODE_PRIVATE).getBoolean("SHOW_ACCESS_NOTIFICATIONS_DIALOG", true));
            if (checkAccessNotificationsDialog) {
                Calendar currCal = Calendar.getInstance();
                currCal.setTimeInMillis(System.currentTimeMillis());
                mPrefs = this.getSharedPreferences(Constants.SP_NAME, Activity.MODE_PRIVATE);
                // Shown at most once per day of the year; with no stored value the default is
                // today minus one, so on day 45 the default 44 differs and the dialog opens.
                if (currCal.get(Calendar.DAY_OF_YEAR) != mPrefs.getInt("SHOW_ACCESS_NOTIFICATIONS_LAST_DISPLAY", currCal.get(Calendar.DAY_OF_YEAR) - 1)) {
                    AccessNotificationsDialog dialog = new AccessNotificationsDialog();
                    dialog.showDialog(this, "");
                }
            } else {
                // Show the Complete Setup dialog if we are the default dialer and the wizard is not complete.
                IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
                IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
                boolean dynamicPermCondition = PhoneCapabilitiesUtils.getInstance(getApplicationContext()).amItheDefaultDialer(getApplicationContext()) && !mMPLusApi.isWizardComplete(getApplicationContext());
                if (dynamicPermCondition) {
                    CompleteSetupDialogFragment dialog = new CompleteSetupDialogFragment();
                    dialog.showDialog(this, "");
                }
            }
        }

        // Missed calls are reset through CallbackManager on every resume, so opening this screen
        // clears the missed-call count.
        CallbackManager.runCallback(new Runnable() {
            @Override
            public void run() {
                int missedCalls = DBUtils.resetMissedCalls(getApplicationContext());
                Logger.v(LOGTAG, "---> resetMissedCalls: " + missedCalls);
            }
        });

        // Recomputed on every resume because permissions may have changed in system settings while
        // the activity was hidden.
        setStickyPermissionBar(viewPager.getCurrentItem());

        // Phone permission
        if (!NewPermissionModelUtils.checkPhoneCallPermission(PhoneActivity.this)) {
            setDialerBtnVisibility(View.GONE);
        }else{
            setDialerBtnVisibility(View.VISIBLE);
        }

        // Check active Web Access session
        getCallplusActionBar().enableWebccessButton(
                CapabilitiesUtils.isWebAccessEnabled() &&
                        TelephonyUtils.isNetworkAllowed(getApplicationContext()));
        // On resume the bar jumps straight to full height if a session is connected, but a
        // disconnected state is hidden with animation.
        if (StackUtils.isStackSetupCompleted()
                && mMPlusApiInterface.isWebAccessConnected()) {
            showWebAccesBar(false);
        } else {
            hideWebAccessBar(true);
        }

        mWebAccessStateCallback = new IWebAccessStateCallback() {
            @Override
            public void onStateChange(final boolean isWebAccess) {
                Logger.v(LOGTAG, "IWebAccessStateCallback onStateChange: "+ isWebAccess);
                // Connection state can be reported off the main thread, so the bar change is
                // posted to the UI thread before touching views.
                CallbackManager.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isWebAccess) {
                            showWebAccesBar(true);
                        } else {
                            hideWebAccessBar(true);
                        }
                    }
                });
            }
        };
        // Only subscribed once the stack setup has finished; onPause applies the same check before
        // unsubscribing.
        if (StackUtils.isStackSetupCompleted()) {
            mMPlusApiInterface.subscribeWebAccessConnectionState(mWebAccessStateCallback);
        }

        Logger.v(LOGTAG, "PhoneActivity: resume completed in " + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A snackbar left over would otherwise keep mSnackBar set and block the overlay/default
        // bar on the next resume.
        dismissPermissionSnackBar();

        if (StackUtils.isStackSetupCompleted()) {
            mMPlusApiInterface.unsubscribeWebAccessConnectionState(mWebAccessStateCallback);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register as the default phone App change listener
        registerReceiver(mDefaultPhoneAppChangeBroadcastReceiver,
                new IntentFilter(TelecomManager.ACTION_DEFAULT_DIALER_CHANGED));

        // Register for the web access entry point visibility
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mWebAccessVisibilityBroadcastReceiver,
                        new IntentFilter(REFRESH_WEBACCESS_ENTRY_POINT));

        callStatusListener.register();

        // If a call is already active when the screen starts, the call-options popup is offered
        // right away.
        if (callStatusListener.isInCall()) {
            checkAndDisplayCallOptionsPopupFragment();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        callStatusListener.unregister();
        unregisterReceiver(mDefaultPhoneAppChangeBroadcastReceiver);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mWebAccessVisibilityBroadcastReceiver);
    }

    public void onTraceClicked(View view) {
    }

    /**
     * Hides the dialer (if it's currently loaded) and returns whether the action was accomplished
     * or not
     *
     * @return true if the dialer was hidden, false if it was already hidden
     */
    public boolean hideDialer() {
        // The quick-return layout may not exist yet, so it is checked for null before asking
        // whether it is shown.
        if (mContactSearchDialerFragment.mQuickReturnLayout != null &&
                mContactSearchDialerFragment.mQuickReturnLayout.isLayoutVisible()) {
            mContactSearchDialerFragment.mQuickReturnLayout.hideLayout();
            return true;
        }

        return false;
    }
    @Override
    public void onBackPressed() {

        // Back handling order: hide the dialer, else remove the call-options popup, else close the
        // search bar, and only if none applied use the default behaviour.
        if(!hideDialer()&&!removeCallOptionsPopupFragmentIfAdded()){
            if (!closeSearchBar()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Removes the search bar if it is visible
     *
     * @return true if the search bar has been removed, false if already hidden
     */
    private boolean closeSearchBar() {
        // The bar is not hidden here; the pages close it when they receive the broadcast, and true
        // is returned as soon as it is sent.
        if (getCallplusActionBar().getSearchBar().getVisibility() == View.VISIBLE) {
            // Notify the pages that the search bar has to be closed
            Intent intent = new Intent();
            intent.setAction(ACTION_CLOSE_SEARCH_BAR);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return true;
        }

        return false;
    }

    private boolean removeCallOptionsPopupFragmentIfAdded() {
        // Only a CallOptionsPopupFragment in the popup container is removed; any other fragment
        // there is left untouched and false is returned.
        Fragment popupFragment = mFragmentManager.findFragmentById(R.id.popup_container);
        if (popupFragment instanceof CallOptionsPopupFragment) {
            mFragmentManager.beginTransaction()
                    .remove(popupFragment)
                    .commitAllowingStateLoss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a page index to its analytics name; index 0 and any index other than 1 or 2 report
     * "call-log".
     */
    private String getCurrentEventValues(int position) {
        String eventValue;

        switch (position) {
            case 1:
                eventValue = "contacts";
                break;
            case 2:
                eventValue = "favourites";
                break;
            default:
                eventValue = "call-log";
        }

        return eventValue;
    }


    private void showMainTutorial(Context context) {
        // instantiateItem returns the existing page fragment because all pages are kept alive by
        // the offscreen limit.
        Object item = viewPager.getAdapter().instantiateItem(viewPager, 0);
        if (item instanceof CallLogFragment) {
            CallLogFragment llfragment = (CallLogFragment) item;
            CallLogAdapter llClServices = llfragment.getCallLogAdapter();


            // Needs a non-empty call log, the tutorial flag still set and the setup wizard
            // finished; the flag is cleared before launching so the tutorial opens only once.
            if (llClServices != null
                    && llClServices.getCount() > 0
                    && ICPlusInitImpl.isSettingsTutorialMain()
                    && COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWizardComplete( context)) {

                ICPlusInitImpl.setSettingsTutorialMain(context, false);
                Intent tutorialIntent = new Intent(context, TutorialActivity.class);
                tutorialIntent.putExtra("TUTORIAL_LAYOUT_ID", TutorialActivity.TUTORIAL_MAIN);
                startActivity(tutorialIntent);
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setDialerBtnVisibility(int visibility) {

        mContactSearchDialerFragment.setDialerBtnVisibility(visibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // commit writes the preference synchronously, so it is stored before any later check in
        // this activity reads it.
        if (requestCode == 22) {
            // Returning from the access notifications settings: stop showing the snackbar
            this.getSharedPreferences(Constants.SP_NAME, Activity.MODE_PRIVATE).edit().putBoolean("SHOW_ACCESS_NOTIFICATIONS_SNACKBAR", false).commit();
        }else if (requestCode == REQ_CODE_CALL_INFO) {
            Logger.v(LOGTAG, "onActivityResult REQ_CODE_CALL_INFO result=" + resultCode);
            // A RESULT_OK result from the call info screen closes this screen as well.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed and behaves like the action bar menu button.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onMenuBtnClick(null);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onMenuBtnClick(View clickedView) {
        int currentItem = viewPager.getCurrentItem();
        // The current page's fragment receives the click with the action bar menu button as its
        // anchor; pages that are not BasePhoneFragment ignore it.
        Object item = viewPager.getAdapter().instantiateItem(viewPager, currentItem);
        if (item instanceof BasePhoneFragment) {
            BasePhoneFragment llfragment = (BasePhoneFragment) item;
            llfragment.onMenuBtnClick(getCallplusActionBar().getMenuBtn());
        }
    }

    public void onEnableDrawOverOtherAppClick(View view){
        NewPermissionModelUtils.launchDrawOverOtherSetting(new SoftReference<Activity>(this));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Sends one local broadcast per returned permission; granted READ_CONTACTS also
            // notifies the contacts URI so contact loaders reload.
            case 77: {
                Logger.v(LOGTAG, "PhoneActivity " +
                        "onRequestPermissionsResult() REQUEST_EMPTY_VIEWS_PERMISSIONS received");
                for (int i = 0; i < permissions.length; i++) {
                    // Notify the fragments about the granted permission
                    Intent intent = new Intent();
                    if (Manifest.permission.SEND_SMS.equals(permissions[i]) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        intent.setAction("ACTION_SEND_SMS_PERMISSION_CHANGED");
                    } else if (Manifest.permission.READ_CONTACTS.equals(permissions[i]) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        getApplicationContext().getContentResolver()
                                .notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
                        intent.setAction("ACTION_READ_CONTACTS_PERMISSION_CHANGED");
                    } else if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i]) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        intent.setAction("ACTION_PHONE_PERMISSION_CHANGED");
                        // Granted READ_PHONE_STATE shows the dialer button immediately, without
                        // waiting for the next resume.
                        setDialerBtnVisibility(View.VISIBLE);
                    } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        intent.setAction("ACTION_READ_STORAGE_PERMISSION_CHANGED");
                    }

                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    Logger.d(LOGTAG, "LocalBroadcast sent: " + intent.getAction());
                }

                break;
            }
            case 78: {
                // An empty result means the request was interrupted, so nothing is broadcast; only
                // the first entry is examined.
                if (permissions.length == 0 || grantResults.length == 0) {
                    break;
                }
                Logger.v(LOGTAG , "PhoneActivity "
                        + "onRequestPermissionsResult() " +
                        "REQUEST_READ_CONTACTS_PERMISSION received for " + permissions[0]);
                if (Manifest.permission.READ_CONTACTS.equals(permissions[0])
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            new Intent("ACTION_READ_CONTACTS_PERMISSION_CHANGED"));
                }
                break;
            }
            // Same pattern as the contacts request, for CALL_PHONE.
            case 81: {
                if (permissions.length == 0 || grantResults.length == 0) {
                    break;
                }
                Logger.v(LOGTAG, "PhoneActivity onRequestPermissionsResult() REQUEST_CALL_PHONE_PERMISSION received for " + permissions[0]);
                if (Manifest.permission.CALL_PHONE.equals(permissions[0])
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            new Intent("ACTION_PHONE_PERMISSION_CHANGED"));
                }
                break;
            }
            case 100: {
                Logger.v(LOGTAG, "PhoneActivity onRequestPermissionsResult() REQUEST_DIALER_PERMISSIONS received");
                // Unlike the other cases, the dialer is notified for READ_CONTACTS and CALL_PHONE
                // whether the permission was granted or denied.
                for (int i = 0; i < permissions.length; i++) {
                    // Notify the dialer about the permission result
                    Intent intent = new Intent();
                    if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                        getApplicationContext().getContentResolver().notifyChange(
                                ContactsContract.Contacts.CONTENT_URI, null);
                        intent.setAction("ACTION_DIALER_READ_CONTACT_PERMISSION_CHANGED");
                    } else if (Manifest.permission.CALL_PHONE.equals(permissions[i])) {
                        intent.setAction("ACTION_DIALER_CALL_PHONE_PERMISSION_CHANGED");
                    }

                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    Logger.d(LOGTAG, "LocalBroadcast sent: " + intent.getAction());
                }
                break;
            }
            default:
                break;
        }
        // Runs after every request code, including unmatched ones, so granted permissions are
        // always reported.
        SmapiManager.sendAllPermissionGrantedEvents(getApplicationContext(), permissions, grantResults, "");
    }

    public void showWebAccesBar(boolean withAnimation) {
        Logger.v( LOGTAG, "showWebAccesBar()");
        if (withAnimation) {
            // Animates from 0 even if the bar is partly open; startWebAccessStickybarAnimation
            // replaces the start with the current height when an animation is running.
            startWebAccessStickybarAnimation(0, mWebAccessBarHeight);
        } else {
            mWebAccessStickyBar.getLayoutParams().height = mWebAccessBarHeight;
            mWebAccessStickyBar.requestLayout();
        }
    }

    public void hideWebAccessBar(boolean withAnimation) {
        Logger.v( LOGTAG, "hideWebAccessBar()");
        if (withAnimation) {
            // Starts from the current height, so hiding a half-open bar shrinks it from where it
            // is.
            startWebAccessStickybarAnimation(mWebAccessStickyBar.getLayoutParams().height, 0);
        } else {
            mWebAccessStickyBar.getLayoutParams().height = 0;
            mWebAccessStickyBar.requestLayout();
        }
    }

    private void startWebAccessStickybarAnimation(int startHeight, int finalHeight) {
        // If there is a previous animation already running, stop it
        if (mWebAccessStickyBarAnimation != null && mWebAccessStickyBarAnimation.isRunning()) {
            mWebAccessStickyBarAnimation.cancel();
            startHeight = mWebAccessStickyBar.getLayoutParams().height;
        }

        // Animate the web access sticky bar height
        mWebAccessStickyBarAnimation = ValueAnimator.ofInt(startHeight, finalHeight);
        mWebAccessStickyBarAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Integer value = (Integer) animator.getAnimatedValue();
                Logger.d(LOGTAG, "Web Access sticky bar: Current height: " + value);
                // Each frame writes the height into the layout params and requests a layout, since
                // changing params alone does not resize the view.
                mWebAccessStickyBar.getLayoutParams().height = value;
                mWebAccessStickyBar.requestLayout();
            }
        });
        mWebAccessStickyBarAnimation.setDuration(200);
        mWebAccessStickyBarAnimation.start();
    }

    @Override
    public void onPhoneNumberChanged(CharSequence phoneNum) {
        if (mContactSearchDialerFragment != null) {
            mContactSearchDialerFragment.onPhoneNumberChanged(phoneNum);
        }
    }

    @Override
    public View getCallBtn() {
        if (mContactSearchDialerFragment != null) {
            // Each dialer callback looks up the DialerFragment inside the search/dialer fragment's
            // child manager and does nothing if either is absent.
            DialerFragment dialerFragment = (DialerFragment) mContactSearchDialerFragment.getChildFragmentManager().findFragmentById(R.id.c_dialer_fragment);
            if (dialerFragment != null) {
                return dialerFragment.getCallBtn();
            }
        }
        // Null when the dialer fragment is not attached; callers must handle that.
        return null;
    }

    @Override
    public void startCallBtnShrinkAnim() {
        if (mContactSearchDialerFragment != null) {
            DialerFragment dialerFragment = (DialerFragment) mContactSearchDialerFragment.getChildFragmentManager().findFragmentById(R.id.c_dialer_fragment);
            if (dialerFragment != null) {
                dialerFragment.startCallBtnShrinkAnim();
            }
        }
    }

    @Override
    public void setPhoneNumber(String number) {
        if (mContactSearchDialerFragment != null) {
            DialerFragment dialerFragment = (DialerFragment) mContactSearchDialerFragment.getChildFragmentManager().findFragmentById(R.id.c_dialer_fragment);
            if (dialerFragment != null) {
                dialerFragment.setPhoneNumber(number);
            }
        }
    }

    @Override
    public void startSpeedDialActivity(Context context) {
        if (mContactSearchDialerFragment != null) {
            DialerFragment dialerFragment = (DialerFragment) mContactSearchDialerFragment.getChildFragmentManager().findFragmentById(R.id.c_dialer_fragment);
            if (dialerFragment != null) {
                dialerFragment.startSpeedDialActivity(context);
            }
        }
    }

    @Override
    public void onCallOptionsPopupAnimationCompleted(CallOptionsPopupFragment callOptionsPopupFragment) {
        // We don't need the PopupFragment anymore, remove it from stage
        try {
            // Commit can throw IllegalStateException if the fragment manager is in an invalid
            // state; the error is logged and the popup stays.
            mFragmentManager
                    .beginTransaction()
                    .remove(callOptionsPopupFragment)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException ise) {
            Log.e(LOGTAG, "Error while trying to remove fragment: " + ise.toString());
        }
    }

    public void setSlidingTabVisibility(boolean isVisible) {
        mSlidingTab.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setPagingEnabled(boolean enabled) {
        if(viewPager!=null) {
            viewPager.setPagingEnabled(enabled);
            if(!enabled){
                // Disabling paging also moves the pager to page 1 (contacts) with a smooth scroll.
                viewPager.setCurrentItem(1,true);
            }
        }
    }

    public void enableLayoutAnimations(boolean enable) {
        // A new transition is built each call; passing false sets null, which turns the
        // container's layout animations off.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) { }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // When the ViewPager finishes moving into its new position, pages are told to
                // reset their search bar.
                if (view.getId() == R.id.viewpager && transitionType == LayoutTransition.CHANGE_APPEARING) {
                    LocalBroadcastManager.getInstance(PhoneActivity.this)
                            .sendBroadcast(new Intent(ACTION_RESET_SEARCH_BAR));
                }
            }
        });

        layoutTransition.setDuration(200);
        ViewGroup topLayout = (ViewGroup) findViewById(R.id.sliding_tab_container);
        topLayout.setLayoutTransition(enable?layoutTransition:null);
    }
}
