/*
 * Drives the screen that links a web session to the phone. It checks the default-SMS status and
 * runtime permissions, then offers either a QR scanner or a passcode that lives for a limited
 * time, and switches to a session-status view once the connection manager reports an open
 * connection. resetUI is the central dispatcher: resume, network changes, countdown expiry and
 * most callback results all lead back to it, and it clears the screen with hideAllViews before
 * choosing a single view. Connection events arrive through WebConnectionListener once
 * onActivityCreated subscribes. Callbacks that can run off the main thread hop back to it with
 * runOnUiThread or a main-looper Handler, and the activity field is checked there as the liveness
 * flag.
 */
package com.calmetra.wmc.webaccess.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.RequestDisableOptimizationsReceiver;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.webaccess.callbacks.ReconnectCallback;
import com.calmetra.wmc.webaccess.callbacks.RequestCodeCallback;
import com.calmetra.wmc.webaccess.listeners.WebConnectionListener;
import com.calmetra.wmc.webphaseout.WebPhaseOutManager;

import java.util.ArrayList;
import java.util.List;

public class WebAccessFragment extends BaseFragment implements WebConnectionListener {

    /**
     * Host activity, used both as the Context and as the "still alive" marker: it is null before
     * onActivityCreated and after onDestroy, and most asynchronous paths return early when it is
     * null.
     */
    private Activity activity;

    private TextView hintText;

    private LinearLayout statusLayout;

    private LinearLayout phaseOutLayout;

    private ImageView statusIcon;

    private TextView statusInfoText;

    private TextView codeCountdownText;

    private TextView codeText;

    private RelativeLayout contentWrapper;

    private RaisedButton actionButton;

    private LinearLayout codeCountdownLayout;

    private ProgressBar codeProgressBar;

    private BarcodeView barcodeView;

    private ImageView barcodeOverlay;

    private ImageView barcodeRecognizedOverlay;

    private TextView switchLoginMethodText;

    private ImageView contentImage;

    private TextView contentTitle;

    private TextView contentHint;

    private ActionBar actionBar;

    /**
     * Timer for the lifetime of the passcode on screen. hideAllViews cancels it and sets it to
     * null, so only one countdown drives updateCountdown at a time.
     */
    private CountDownTimer countDownTimer;

    /**
     * Height in pixels of the code TextView, taken from the first draw pass that sees a non-zero
     * height and reused for every character bitmap afterwards; -1 means it has not been measured
     * yet.
     */
    private int cachedCodeHeight = -1;

    /**
     * True while a key-code login started by processScannedCode is waiting for its callback. While
     * it is set, resetUI shows only the progress bar instead of the login options.
     */
    private boolean loginPending;

    /**
     * Set once in initViews. When it is false the QR path is not offered from resetUI, and
     * setSwitchLoginMethodText leaves its link hidden.
     */
    private boolean hasCamera;

    /**
     * Set just before the camera permission request so that the next resetUI, which runs when the
     * fragment resumes after the system dialog, acts on the answer. resetUI clears it after one
     * use.
     */
    private boolean cameraPermissionRequested;

    /**
     * Set while a passcode is shown. If the connection then opens or the network drops while the
     * app is in the background, a single notification is posted and the flag is cleared;
     * hideAllViews also clears it.
     */
    private boolean connectionNotificationPending;

    /**
     * Limits the battery-optimization prompt in generateCode to one showing per fragment instance,
     * so the next tap goes on to request a code.
     */
    private boolean permissionDialogShown = false;

    /**
     * Set when the user is sent to choose the default SMS app. The next showPermissionsDenied then
     * requests the missing permissions at once and clears it.
     */
    private boolean defaultSmsRequested = false;

    /**
     * Set by onLogout and cleared when a server or data connection opens. While it is true,
     * resetUI ignores a still-valid token and onConnectionOpened defers to resetUI.
     */
    private boolean loggedOut = false;

    /**
     * Created lazily by getLogoutAction and then reused, so hasAction and removeAction on the
     * action bar compare against the same instance.
     */
    private IAction logoutAction;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.web_access, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews looks views up through the activity, which can find the fragment's views only
        // once they are attached to its hierarchy; by onActivityCreated they are.
        activity = getActivity();
        if (activity != null) {
            // Init views
            initViews();

            // Register for events
            WebAccessManager.getInstance().subscribeConnectionEvents(this);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs in this order: the timer, the event subscription, the action-bar actions,
        // and finally the activity reference, so posted callbacks that check activity do nothing
        // afterwards.
        super.onDestroy();

        // Stop countdown timer
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Unregister from events
        WebAccessManager.getInstance().unsubscribeConnectionEvents(this);

        // Remove any actions
        ActionBar actionBar = (ActionBar) activity.findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            actionBar.removeAllActions();
        }

        activity = null;
    }

    /**
     * Caches every view, wires the listeners that never change, and handles a key code passed in
     * the launching intent. It runs once for each onActivityCreated.
     */
    private void initViews() {
        hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // Initialize the views
        hintText = (TextView) activity.findViewById(R.id.tv_hint);
        statusLayout = (LinearLayout) activity.findViewById(R.id.ll_status);
        phaseOutLayout = (LinearLayout) activity.findViewById(R.id.ll_phase_out);
        actionButton = (RaisedButton) activity.findViewById(R.id.rb_action);
        contentWrapper = (RelativeLayout)activity.findViewById(R.id.rl_content_wrapper);
        codeCountdownLayout = (LinearLayout) activity.findViewById(R.id.ll_code_countdown);
        LinearLayout faqsLayout = (LinearLayout) activity.findViewById(R.id.ll_faqs);
        statusIcon = (ImageView) activity.findViewById(R.id.iv_status);
        statusInfoText = (TextView) activity.findViewById(R.id.tv_status_info);
        codeCountdownText = (TextView) activity.findViewById(R.id.tv_code_countdown);
        codeText = (TextView) activity.findViewById(R.id.tv_code);
        codeProgressBar = (ProgressBar) activity.findViewById(R.id.pb_code);
        barcodeView = (BarcodeView) activity.findViewById(R.id.bcv_qr_code);
        barcodeOverlay = (ImageView) activity.findViewById(R.id.iv_barcode_overlay);
        barcodeRecognizedOverlay = (ImageView) activity.findViewById(R.id.iv_barcode_recognized_overlay);
        switchLoginMethodText = (TextView) activity.findViewById(R.id.tv_switch_login_method);
        // LinkMovementMethod is needed for the ClickableSpan set in setSwitchLoginMethodText to
        // receive taps.
        switchLoginMethodText.setMovementMethod(LinkMovementMethod.getInstance());
        contentImage = (ImageView) activity.findViewById(R.id.iv_content);
        contentTitle = (TextView) activity.findViewById(R.id.tv_content_title);
        contentHint = (TextView) activity.findViewById(R.id.tv_content_hint);
        actionBar = (ActionBar) activity.findViewById(R.id.ab_actionbar);
        final LinearLayout connectedNotificationLayout =
            (LinearLayout) activity.findViewById(R.id.ll_connected_nofication);
        final CheckBox notificationCheckBox =
            (CheckBox) activity.findViewById(R.id.cb_connected_notification);
        // The checkbox starts from the stored preference, and its change listener writes each new
        // value back.
        notificationCheckBox.setChecked(PreferencesHelper.isWebAccessConnectionsNotificationEnabled(activity));

        // Set up listeners
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateCode();
            }
        });
        faqsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentUtils.openUrl(AppUtils.getWebFaqUrl());
                activity.startActivity(intent);
            }
        });
        notificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesHelper.setWebAccessConnectionNotificationEnabled(activity, isChecked);
            }
        });
        connectedNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the row toggles the checkbox based on the stored value, and
                // the checkbox listener then saves the new value.
                boolean notificationEnabled = PreferencesHelper.isWebAccessConnectionsNotificationEnabled(activity);
                notificationCheckBox.setChecked(!notificationEnabled);
            }
        });

        // Process initial intent data
        if (activity.getIntent() != null) {
            // A key code can arrive as an intent extra. It is processed only when no session is
            // logged in; otherwise a toast is shown. Because this runs before onResume, a login it
            // starts can leave loginPending set, and the first resetUI then shows the progress
            // bar.
            String keycode = activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.WEB_ACCESS_KEY_CODE");
            if (keycode != null) {
                if (!WebAccessManager.getInstance().isLoggedIn()) {
                    processScannedCode(activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.WEB_ACCESS_KEY_CODE"));
                } else {
                    Toast.makeText(activity, R.string.web_access_connection_error_already_logged_in, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground rebuilds the screen from the current state, which also
        // picks up permission and default-SMS changes made in system screens.
        resetUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the camera preview while the fragment is not in the foreground; startQrScanning
        // resumes it.
        barcodeView.pause();
    }

    /**
     * Returns when there is no activity or the fragment is not resumed, so background callbacks
     * such as the timer finishing leave the UI alone until the next onResume. Otherwise it checks,
     * in order: a pending camera-permission answer, the default SMS app, the required permissions,
     * the network, an active session, a pending login, a still-fresh passcode, and finally the
     * login options.
     */
    public void resetUI() {
        if (activity == null || !isResumed()) {
            return;
        }
        // Hide all views
        hideAllViews();

        // Follow-up to a camera permission request: if granted, the scanner starts; if the
        // permission is explicitly disabled, the passcode view is shown; otherwise, for example
        // when the dialog was dismissed, the QR entry view is shown again.
        if (cameraPermissionRequested) {
            if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA)) {
                startQrScanning();
            } else if (PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA)) {
                showPasscodeView();
            } else {
                showQrCodeView();
            }
            cameraPermissionRequested = false;
        } else {
            if (!KitKatHelper.isDefaultSmsApp(activity)) {
                showDefaultSmsPrompt();
            } else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS)) &&
                            PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE) &&
                            PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_PHONE) &&
                            PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_SMS)) {

                if (!PlatformService.getInstance().network().isIPNetworkConnected()) {
                    // Show error page if no connection is available
                    onNetworkStateChanged(false);
                } else if (WebAccessManager.getInstance().isLoggedIn() &&
                        WebAccessManager.getInstance().isTokenValid() && !loggedOut) {
                    // Already logged in, show the session state
                    onConnectionOpened();
                } else if (loginPending) {
                    // Login is pending, show loading
                    codeProgressBar.setVisibility(View.VISIBLE);
                } else {
                    String code = WebAccessManager.getInstance().getLastCode();
                    long lastCodeTimestamp = WebAccessManager.getInstance().getLastCodeTimestamp();

                    // If we have a valid code restore session
                    if (code != null && System.currentTimeMillis() - lastCodeTimestamp < 120000L) {
                        showCode(code, lastCodeTimestamp);
                    } else {
                        // Clear token and show the login options
                        WebAccessManager.getInstance().clearToken();
                        // Devices with a camera start on the QR view; the others go to the
                        // passcode view.
                        if (hasCamera) {
                            showQrCodeView();
                        } else {
                            showPasscodeView();
                        }
                    }
                }
            } else {
                showPermissionsDenied();
            }
        }
    }

    /**
     * Returns the screen to a blank baseline: it cancels the timer, blanks the code, removes the
     * logout action, hides every state view, resets the background and clears
     * connectionNotificationPending. The show methods rely on it having run first, either directly
     * or through resetUI, and make only their own views visible.
     */
    private void hideAllViews() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Six zeros drawn with drawNumbers false give six empty underlined slots, which is the
        // placeholder for a code.
        displayCode("000000", false);

        actionBar.removeAction(logoutAction);

        hintText.setVisibility(View.INVISIBLE);

        actionButton.setVisibility(View.INVISIBLE);
        codeCountdownLayout.setVisibility(View.INVISIBLE);
        codeCountdownText.setVisibility(View.INVISIBLE);
        switchLoginMethodText.setVisibility(View.INVISIBLE);

        // The camera preview is paused before the view is hidden, so it does not keep running off
        // screen.
        if (barcodeView.getVisibility() == View.VISIBLE) {
            barcodeView.pause();
            barcodeView.setVisibility(View.GONE);
        }
        barcodeRecognizedOverlay.setVisibility(View.GONE);
        barcodeOverlay.setVisibility(View.GONE);

        statusLayout.setVisibility(View.GONE);

        contentImage.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams)contentImage.getLayoutParams()).addRule(RelativeLayout.BELOW, hintText.getId());
        ((RelativeLayout.LayoutParams)contentImage.getLayoutParams()).topMargin = 0;
        contentTitle.setVisibility(View.GONE);
        contentHint.setVisibility(View.GONE);

        codeProgressBar.setVisibility(View.GONE);

        // The error and session states darken the background, so it is reset to white here.
        contentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

        connectionNotificationPending = false;

        // The phase-out bar is shown while the manager is active. The dialog opens by itself only
        // until it has been shown once, because showPhaseOutDialog stores that in preferences.
        if (WebPhaseOutManager.getInstance().isActive()) {
            phaseOutLayout.setVisibility(View.VISIBLE);
            TextView phaseOutText = (TextView) phaseOutLayout.findViewById(R.id.tv_phase_out);
            phaseOutText.setText(Html.fromHtml(WebPhaseOutManager.getInstance().getInfoBarText()));
            phaseOutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhaseOutDialog();
                }
            });

            if (!PreferencesHelper.wasWebPhaseOutDialogShown(activity)) {
                showPhaseOutDialog();
            }

        } else {
            phaseOutLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Entry state for passcode login: the button requests a new code, and the empty underlines
     * preview where the code will appear.
     */
    private void showPasscodeView() {
        if (activity != null) {
            // Update the views
            hintText.setVisibility(View.VISIBLE);
            // setHintText highlights the URL inside the formatted hint.
            String webaccessUrl = ConfigurationCache2.getInstance().getWebAccessUrl();
            setHintText(webaccessUrl, activity.getString(R.string.web_access_page_hint, webaccessUrl));

            setButtonEnabled(actionButton, true);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    generateCode();
                }
            });
            actionButton.setText(R.string.web_access_generate_code);

            codeCountdownLayout.setVisibility(View.VISIBLE);
            displayCode("000000", false);

            // The link offers QR login next. It appears only on devices with a camera.
            setSwitchLoginMethodText(getString(R.string.web_access_change_to_qr_code), true);
        }
    }

    /**
     * Turns the whole text into a single link that clears the screen and opens the other login
     * view; showQrCodeNext chooses which one. Without a camera nothing is set, and the view stays
     * INVISIBLE as hideAllViews left it.
     */
    private void setSwitchLoginMethodText(String text, final boolean showQrCodeNext) {
        // Set up the switch login methods text
        if (hasCamera) {
            switchLoginMethodText.setVisibility(View.VISIBLE);
            SpannableString spannableString = new SpannableString(text);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    hideAllViews();

                    if (showQrCodeNext) {
                        showQrCodeView();
                    } else {
                        showPasscodeView();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(activity, R.color.vf_dark_black));
                    ds.setUnderlineText(true);
                }
            };
            spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            switchLoginMethodText.setText(spannableString);
        }
    }

    /**
     * Colors the first occurrence of keyWord inside hint, so hint must contain keyWord; callers
     * build it by formatting a string resource with that keyword. Example: hint "Open portal now"
     * with keyWord "portal" gives index 5 and lastIndex 11, which covers exactly the keyword.
     */
    private void setHintText(String keyWord, String hint) {
        // Initialize a new spannable string instance
        SpannableString spannableString = new SpannableString(hint);
        // Initialize a new foreground color span instance
        int index = hint.indexOf(keyWord);
        int lastIndex = index + keyWord.length();
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.vf_blue));
        spannableString.setSpan(fcs, index, lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set the TextView text and display the formatted text
        hintText.setText(spannableString);
    }

    private void showQrCodeView() {
        if (activity != null) {
            // If camera access is explicitly disabled, this goes straight to the permission screen
            // instead of offering a scanner that cannot start.
            if (PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA)) {
                hideAllViews();
                showPermissionsDenied();
                return;
            }

            // Disconnect from web socket if needed
            if (WebAccessManager.getInstance().isWebSocketOpen()) {
                WebAccessManager.getInstance().disconnectWebSocketClient();
            }

            hintText.setVisibility(View.VISIBLE);
            String webaccessUrl = ConfigurationCache2.getInstance().getWebAccessUrl();
            setHintText(webaccessUrl, activity.getString(R.string.web_access_page_qr_code_hint, webaccessUrl));

            contentImage.setVisibility(View.VISIBLE);
            contentImage.setImageResource(R.drawable.vf_ic_web_access_qr_code);

            setSwitchLoginMethodText(getString(R.string.web_access_change_to_passcode), false);

            actionButton.setText(R.string.web_access_scan_qr_code);
            setButtonEnabled(actionButton, true);
            // Scans at once if camera permission is granted. Otherwise it sets
            // cameraPermissionRequested before asking, so the resetUI that follows the system
            // dialog handles the answer.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA)) {
                        hideAllViews();
                        startQrScanning();
                    } else {
                        cameraPermissionRequested = true;
                        PermissionHelper.requestPermission(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA);
                    }
                }
            });
        }
    }

    /**
     * Start/resume qr code scanning
     */
    private void startQrScanning() {
        // Shows the live scanner below the hint. Its height comes from the positions of the last
        // layout pass.
        hintText.setVisibility(View.VISIBLE);
        barcodeOverlay.setVisibility(View.VISIBLE);
        barcodeView.setVisibility(View.VISIBLE);
        // The scanner fills the space from the hint's bottom plus its bottom margin down to the
        // parent's bottom. Example: parent bottom 1600, hint bottom 400 and margin 24 give a
        // height of 1176 px.
        barcodeView.getLayoutParams().height = ((ViewGroup) barcodeView.getParent()).getBottom() -
                hintText.getBottom() - ((RelativeLayout.LayoutParams) hintText.getLayoutParams()).bottomMargin;
        // decodeContinuous keeps delivering results until stopDecoding. On the first text that
        // processScannedCode accepts, the button is hidden, the overlay switches to the recognized
        // state and decoding stops; empty or rejected results are only logged, and scanning
        // continues.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Logger.debug("Web.WebAccessFragment", "barcodeResult received");
                if (!TextUtils.isEmpty(result.getText())) {
                    if (processScannedCode(result.getText())) {
                        actionButton.setVisibility(View.INVISIBLE);
                        barcodeOverlay.setVisibility(View.GONE);
                        barcodeRecognizedOverlay.setVisibility(View.VISIBLE);
                        barcodeView.stopDecoding();
                    } else {
                        Logger.debug("Web.WebAccessFragment", "Invalid keycode");
                    }
                } else {
                    Logger.debug("Web.WebAccessFragment", "Empty keycode");
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
                // Ignore
            }
        });
        // Starts or resumes the camera preview; onPause pauses it again.
        barcodeView.resume();
    }

    private void generateCode() {

        // On M and later, once per fragment instance, when push support is missing and the app is
        // still subject to battery optimizations, the first tap shows a dialog about disabling
        // them and returns without requesting a code. The next tap goes ahead.
        if (!permissionDialogShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (!PreferencesHelper.hasPushNotificationSupport(activity) &&
                    !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                // Show prompt for disabling battery optimizations
                RequestDisableOptimizationsReceiver.showBatteryOptimizationsDialog(
                        activity,
                        activity.getString(R.string.web_access_battery_optimisation_dialog_title),
                        activity.getString(R.string.web_access_battery_optimisation_dialog_message).replaceAll("\n", "<br>"),
                        activity.getString(R.string.web_access_battery_optimisation_dialog_stay_connected),
                        activity.getString(R.string.web_access_battery_optimisation_dialog_not_now));
                permissionDialogShown = true;
                return;
            }
        }

        // Cancels the previous countdown so it cannot reset the UI while a new code is being
        // fetched; showCode then starts a new one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // requestCode returns whether the request was started, and only then is the button
        // disabled and the spinner shown. The callback may run on another thread: showCode posts
        // its own work to the UI thread, and the failure paths use runOnUiThread.
        if (WebAccessManager.getInstance().requestCode(new RequestCodeCallback() {
            @Override
            public void onResult(boolean success, final String keyCode) {
                if (success) {
                    // A successful response without a key code is handled like a failure: a toast,
                    // a reset and a "failure" report.
                    if (keyCode != null) {
                        showCode(keyCode, System.currentTimeMillis());
                        UxReportEvents.sendWebGenerateCodeEvent("success");
                    } else {
                        // The activity is copied to a local variable so the posted runnable uses
                        // the instance that existed when the callback ran, even if onDestroy
                        // clears the field later.
                        final Activity current = activity;
                        if (current != null) {
                            current.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(current, R.string.web_access_connection_error_toast, Toast.LENGTH_SHORT).show();
                                    resetUI();
                                }
                            });
                        }
                        // Report failure
                        UxReportEvents.sendWebGenerateCodeEvent("failure");
                    }
                } else if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.web_access_connection_error_toast, Toast.LENGTH_SHORT).show();
                            resetUI();
                            // Report failure
                            UxReportEvents.sendWebGenerateCodeEvent("failure");
                        }
                    });
                }
            }
        })) {
            setButtonEnabled(actionButton, false);
            codeProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a code with its remaining lifetime. timestamp is when the code was issued, and the
     * countdown is 120000 ms minus the time since then. Example: a code issued 30 s ago starts at
     * 90000 ms, shown as 01:30. When the timer finishes, resetUI finds the code expired and shows
     * the login options.
     */
    private void showCode(final String code, final long timestamp) {
        final Activity current = activity;
        if (current == null) {
            return;
        }
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment may be destroyed between posting this
                // runnable and running it.
                if (activity == null) {
                    return;
                }

                // hideAllViews clears connectionNotificationPending and cancels any timer, so it
                // has to run before the flag is set and the new timer is created.
                hideAllViews();

                connectionNotificationPending = true;
                hintText.setVisibility(View.VISIBLE);
                codeCountdownLayout.setVisibility(View.VISIBLE);
                codeCountdownText.setVisibility(View.VISIBLE);
                String webaccessUrl = ConfigurationCache2.getInstance().getWebAccessUrl();
                String hintStr = activity.getString(R.string.web_access_page_hint, webaccessUrl);
                setHintText(webaccessUrl, hintStr);

                setSwitchLoginMethodText(getString(R.string.web_access_change_to_qr_code), true);

                // The button stays visible but disabled while the code is valid; a new code is
                // offered only after resetUI runs on expiry.
                setButtonEnabled(actionButton, false);

                displayCode(code, true);

                long countDownTimeInMs = 120000L -
                        (System.currentTimeMillis() - timestamp);

                updateCountdown(countDownTimeInMs);

                // Ticks every 500 ms, so each change of whole seconds appears at most half a
                // second late.
                countDownTimer = new CountDownTimer(countDownTimeInMs, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        updateCountdown(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        Logger.debug("Web.WebAccessFragment", "Countdown reached the end, resetting ui.");
                        countDownTimer = null;
                        connectionNotificationPending = false;
                        resetUI();
                    }
                };
                countDownTimer.start();
            }
        });
    }

    /**
     * Replaces each character with an ImageSpan bitmap that holds the glyph, when drawNumbers is
     * true, plus an underline, with 4 dp of spacing before every character except the first. The
     * work is posted to the TextView so it runs after layout. If no height was cached and the view
     * still has no height, it returns and leaves the previous text.
     */
    private void displayCode(final String code, final boolean drawNumbers) {
        if (activity == null) {
            return;
        }

        codeText.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }
                if (cachedCodeHeight == -1 && codeText.getHeight() < 1) {
                    return;
                }
                SpannableString spannableString = SpannableString.valueOf(code);

                // Set the paint object
                Paint paint = codeText.getPaint();

                final int characterSpacing = (int) AppUtils.convertDpToPixel(activity, 4.0F);
                final int yOffset = (int) AppUtils.convertDpToPixel(activity, 7.0F);
                final int lineWidth = (int) AppUtils.convertDpToPixel(activity, 1.0F);

                // Build one bitmap per character of the string
                for (int i = 0; i < spannableString.length(); i++) {
                    // The spacing is drawn as left padding inside each bitmap. For six characters
                    // of advance w, the widths are w for the first and w + 4 dp for each of the
                    // other five.
                    int offsetXValue = characterSpacing;
                    if (i == 0) {
                        offsetXValue = 0;
                    }

                    String charStr = "" + spannableString.charAt(i);

                    // Measure the width of text
                    int textWidth = (int)paint.measureText(charStr, 0, 1);

                    // Get the bounds of the character
                    Rect bounds = new Rect();
                    paint.getTextBounds(charStr, 0, 1, bounds);

                    // The height is cached on first use and reused afterwards, including later
                    // calls.
                    if (cachedCodeHeight == -1) {
                        cachedCodeHeight = codeText.getHeight();
                    }

                    Bitmap tempBitmap = Bitmap.createBitmap(textWidth + offsetXValue,
                            cachedCodeHeight, Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    if (drawNumbers) {
                        // Drawing at y = -bounds.top puts the baseline so that the top of the
                        // glyph touches the top of the bitmap; bounds.top is negative above the
                        // baseline, so bounds.top = -40 puts the baseline at y = 40.
                        tempCanvas.drawText(charStr, 0, 1, offsetXValue, -bounds.top, paint);
                    }

                    // Draw line on bottom
                    Paint linePaint = new Paint();
                    linePaint.setStrokeWidth(lineWidth);
                    linePaint.setColor(ContextCompat.getColor(activity, R.color.vf_code_underline));
                    // The 1 dp underline sits 7 dp below the baseline and spans the glyph's
                    // advance but not the spacing before it.
                    tempCanvas.drawLine(offsetXValue, -bounds.top + yOffset,
                            textWidth + offsetXValue, -bounds.top + yOffset, linePaint);

                    // Replace character with image
                    spannableString.setSpan(new ImageSpan(activity, tempBitmap), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Set the text view text
                codeText.setText(spannableString);
            }
        });
    }

    /**
     * Splits the remaining time into whole minutes and seconds; integer division rounds down.
     * Example: 75999 ms gives 75 s, which becomes 1 minute and 15 seconds, shown as "01:15".
     */
    private void updateCountdown(long millisUntilFinished) {
        if (activity != null) {
            long seconds = millisUntilFinished / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            codeCountdownText.setText(activity.getString(R.string.web_access_page_countdown_time,
                    String.format("%02d", minutes) + ":" + String.format("%02d", seconds)));
        }
    }

    @Override
    public void onDataConnected() {
        // Data connectivity events map straight onto the network handler: connected rebuilds the
        // screen, and disconnected shows the error state.
        onNetworkStateChanged(true);
    }

    @Override
    public void onDataDisconnected() {
        onNetworkStateChanged(false);
    }

    @Override
    public void onServerConnectionClosed() {
        onConnectionClosed();
    }

    @Override
    public void onServerConnectionOpened() {
        // Any newly opened connection ends the logged-out state, so onConnectionOpened shows the
        // session again.
        loggedOut = false;
        onConnectionOpened();
    }

    @Override
    public void onDataConnectionClosed() {
        onConnectionClosed();
    }

    @Override
    public void onDataConnectionOpened() {
        loggedOut = false;
        onConnectionOpened();
    }

    @Override
    public void onLogin(String status, boolean data) {
    }

    @Override
    public void onLogout() {
        // Only records the logout; the screen changes the next time resetUI or onConnectionOpened
        // runs.
        loggedOut = true;
    }

    @Override
    public void onWebRtcSession(boolean active) {
    }

    @Override
    public void onDataConnectionChanged(String mode, boolean isDataConnected) {
    }

    /**
     * Connected leads to a full resetUI. Disconnected shows the error page, but only while the
     * fragment is resumed. The notification check below runs even when the fragment is not
     * resumed, so a passcode that was on screen posts its pending notification once if the app is
     * in the background.
     */
    private void onNetworkStateChanged(boolean connected) {
        if (connected) {
            resetUI();
        } else {
            if (activity != null && isResumed()) {
                hideAllViews();

                contentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.vf_light_black));
                statusLayout.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.vf_ic_error);
                statusInfoText.setText(R.string.web_access_page_no_connection_hint);
                statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.vf_error_background));
            }

            if (AppUtils.isApplicationSentToBackground(activity) && connectionNotificationPending) {
                connectionNotificationPending = false;
                NotificationHelper.addWebAccessConnectionNotification(activity);
            }
        }
    }

    private void showDefaultSmsPrompt() {
        // The button asks to make this app the default SMS app. defaultSmsRequested makes the
        // permission screen that follows request the missing permissions right away.
        setButtonEnabled(actionButton, true);
        actionButton.setText(getString(R.string.web_access_permissions_allow));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KitKatHelper.setDefaultSmsApp(activity);
                defaultSmsRequested = true;
            }
        });

        contentImage.setImageResource(R.drawable.vf_ic_permission_denied_sms);
        contentImage.setVisibility(View.VISIBLE);

        contentHint.setVisibility(View.VISIBLE);
        // On M and later a different hint resource is used than on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentHint.setText(R.string.web_access_default_sms_with_permissions);
        } else {
            contentHint.setText(R.string.web_access_default_sms);
        }
    }

    /**
     * Lists the missing permissions in a fixed order (SMS, contacts, phone, storage, camera),
     * highlights each name in red, and sets the button to either request them or open settings.
     */
    private void showPermissionsDenied() {
        hintText.setVisibility(View.INVISIBLE);

        setButtonEnabled(actionButton, true);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });
        // Coming back from the default-SMS choice, the missing permissions are requested at once
        // instead of waiting for another tap.
        if (defaultSmsRequested) {
            requestPermissions();
        }
        defaultSmsRequested = false;

        contentImage.setVisibility(View.VISIBLE);
        contentImage.setImageResource(R.drawable.vf_ic_permission_denied_storage);

        List<String> deniedPermissions = new ArrayList<>();
        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_SMS)) {
            deniedPermissions.add(getString(R.string.permission_name_sms));
        }
        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
            deniedPermissions.add(getString(R.string.permission_name_contacts));
        }
        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_PHONE)) {
            deniedPermissions.add(getString(R.string.permission_name_phone));
        }
        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            deniedPermissions.add(getString(R.string.permission_name_storage));
        }

        // When the camera is the only missing permission, the camera image is shown and a link to
        // passcode login is offered instead.
        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA)) {
            deniedPermissions.add(getString(R.string.permission_name_camera));
            if (deniedPermissions.size() == 1) {
                contentImage.setImageResource(R.drawable.vf_ic_permission_denied_camera);
                setSwitchLoginMethodText(getString(R.string.web_access_change_to_passcode), false);
            }
        }

        String hint;
        // If any permission is explicitly disabled, the hint and button point to the app settings;
        // otherwise they ask for the permissions directly.
        if (hasPermanentlyDeniedPermission()) {
            hint = getString(R.string.web_access_permissions_menu_hint);
            actionButton.setText(getString(R.string.web_access_permissions_enable));
        } else {
            hint = getString(R.string.web_access_permissions_hint);
            actionButton.setText(getString(R.string.web_access_permissions_allow));
        }

        String prefix;
        String separator;

        // If the hint contains the %1$s placeholder, the list goes where it stands, with the text
        // before and after kept and no extra separator; otherwise the list follows the whole hint
        // after a space.
        if (hint.contains("%1$s")) {
            prefix = hint.substring(0, hint.indexOf("%1$s"));
            separator = "";
        } else {
            separator = " ";
            prefix = hint;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(prefix);

        // Joins the names as "A", "A and B" or "A, B and C": the first item gets the separator,
        // the middle items a comma, and the last of two or more gets the localized "and".
        for (int i=0; i<deniedPermissions.size(); i++) {
            SpannableString spannableString = new SpannableString(deniedPermissions.get(i));
            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.vf_red_live));
            spannableString.setSpan(span, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (i > 0 && i == deniedPermissions.size() - 1) {
                spannableStringBuilder.append(" ").append(getString(R.string.and)).append(" ").append(spannableString);
            } else {
                spannableStringBuilder.append((i == 0 ? separator : ", ")).append(spannableString);
            }
        }

        if (hint.contains("%1$s")) {
            String suffix = hint.substring(hint.indexOf("%1$s") + "%1$s".length());
            spannableStringBuilder.append(suffix);
        }

        contentHint.setVisibility(View.VISIBLE);
        contentHint.setText(spannableStringBuilder);
    }

    /**
     * Once any permission is explicitly disabled, the user is sent to the app settings. Otherwise
     * every missing permission is requested in one batch, and the result is picked up by resetUI
     * when the fragment resumes.
     */
    private void requestPermissions() {
        if (hasPermanentlyDeniedPermission()) {
            PermissionHelper.openAppSettings(activity);
        } else {
            List<PermissionHelper.PermissionType> permissionRequests = new ArrayList<>();
            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_SMS)) {
                permissionRequests.add(PermissionHelper.PermissionType.PERMISSION_SMS);
            }
            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
                permissionRequests.add(PermissionHelper.PermissionType.PERMISSION_CONTACTS);
            }
            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_PHONE)) {
                permissionRequests.add(PermissionHelper.PermissionType.PERMISSION_PHONE);
            }
            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                permissionRequests.add(PermissionHelper.PermissionType.PERMISSION_STORAGE);
            }

            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA)) {
                permissionRequests.add(PermissionHelper.PermissionType.PERMISSION_CAMERA);
            }

            PermissionHelper.requestAllPermission(activity, permissionRequests, 56);
        }
    }

    /**
     * True if any of the five permissions used on this screen is explicitly disabled.
     */
    private boolean hasPermanentlyDeniedPermission() {
        return PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS) ||
                PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE) ||
                PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_PHONE) ||
                PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_SMS) ||
                PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_CAMERA);
    }

    /**
     * Waits one second on the main looper before resetUI. resetUI itself does nothing if the
     * fragment is no longer resumed by then.
     */
    public void onConnectionClosed() {
        if (activity != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetUI();
                }
            }, 1000);
        }
    }

    /**
     * Shows the session state on the UI thread. If the user logged out, it defers to resetUI, and
     * it returns without changes when a required permission is missing. With an open channel it
     * shows the connected image; otherwise it shows an active-session status, with a retry button
     * when only the socket is down.
     */
    public void onConnectionOpened() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        if (loggedOut) {
                            resetUI();
                        } else {

                            // Check first if all needed permissions are granted before user can enter web access page
                            boolean hasContactPermission = true;
                            if (AppUtils.hasAndroidM()) {
                                hasContactPermission = PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS);
                            }
                            boolean hasPermission = hasContactPermission && PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)
                                    && PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_PHONE)
                                    && PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_SMS);

                            if (!hasPermission)
                                return;

                            hideAllViews();

                            // hideAllViews has just removed the logout action, and the hasAction
                            // check keeps it from being added twice.
                            if (!actionBar.hasAction(logoutAction)) {
                                actionBar.addAction(getLogoutAction());
                            }

                            if (WebAccessManager.getInstance().isAnyChannelOpen()) {
                                contentImage.setVisibility(View.VISIBLE);
                                ((RelativeLayout.LayoutParams) contentImage.getLayoutParams()).addRule(RelativeLayout.BELOW);
                                ((RelativeLayout.LayoutParams) contentImage.getLayoutParams()).topMargin = (int) activity.getResources().getDimension(R.dimen.vf_dim_double_main);
                                contentImage.setImageResource(R.drawable.vf_ic_web_access_connected);
                                contentTitle.setVisibility(View.VISIBLE);
                                contentTitle.setText(R.string.web_access_page_connected_title);
                                contentHint.setVisibility(View.VISIBLE);
                                contentHint.setText(R.string.web_access_page_connected_hint);
                            } else {
                                contentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.vf_light_black));
                                statusLayout.setVisibility(View.VISIBLE);
                                if (WebAccessManager.getInstance().hasKeepMeLoggedInToken()) {
                                    statusInfoText.setText(String.format("%s\n\n%s", getString(R.string.web_access_page_active_session_hint), getString(R.string.web_access_page_active_session_secondary_hint)));
                                } else {
                                    statusInfoText.setText(R.string.web_access_page_active_session_secondary_hint);
                                }
                                statusIcon.setImageResource(R.drawable.vf_ic_info);

                                // Retry is offered only when the socket is closed but the token is
                                // still valid. Success and error both end in resetUI on the UI
                                // thread, and an error also shows a toast.
                                if (!WebAccessManager.getInstance().isWebSocketOpen() &&
                                        WebAccessManager.getInstance().isTokenValid()) {
                                    actionButton.setText(R.string.web_access_retry);
                                    setButtonEnabled(actionButton, true);
                                    actionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            codeProgressBar.setVisibility(View.VISIBLE);
                                            setButtonEnabled(actionButton, false);
                                            WebAccessManager.getInstance().reconnect(new ReconnectCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    if (activity != null) {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                resetUI();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onError(int code, String message) {
                                                    if (activity != null) {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The toast uses the application context rather than
                                                                // the activity.
                                                                Toast.makeText(WmcApplication.getContext(),
                                                                        R.string.web_access_connection_error_toast,
                                                                        Toast.LENGTH_SHORT).show();
                                                                resetUI();
                                                            }
                                                        });
                                                    }
                                                }
                                            }, true);
                                        }
                                    });
                                }
                            }
                            statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.vf_active_session_background));

                            // Same single background notification as in onNetworkStateChanged,
                            // posted when the connection opens after a passcode was shown.
                            if (AppUtils.isApplicationSentToBackground(activity) && connectionNotificationPending) {
                                connectionNotificationPending = false;
                                NotificationHelper.addWebAccessConnectionNotification(activity);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Makes the button visible in both states, and its text color shows whether it is enabled.
     */
    private void setButtonEnabled(RaisedButton button, boolean enabled) {
        button.setVisibility(View.VISIBLE);
        button.setEnabled(enabled);
        if (enabled) {
            button.setTextColor(ActivityCompat.getColor(activity, R.color.white));
        } else {
            button.setTextColor(ActivityCompat.getColor(activity, R.color.vf_text_field_color_disabled));
        }
    }

    /**
     * Tries to read keycode from read qr code string
     *
     * @param rawKeyCode Read keycode
     * @return True if keycode is valid, false otherwise
     */
    private boolean processScannedCode(String rawKeyCode) {
        // Accepts only text that parses as a URI with non-empty kc, k and r query parameters, and
        // returns whether a login was started. loginPending is reset first, so a rejected scan
        // also clears an earlier pending state. Any exception is logged, and the current flag is
        // returned.
        loginPending = false;
        try {
            Uri uri = Uri.parse(rawKeyCode);
            if (uri != null) {
                String kc = uri.getQueryParameter("kc");
                String k = uri.getQueryParameter("k");
                String r = uri.getQueryParameter("r");
                if (!TextUtils.isEmpty(kc) && !TextUtils.isEmpty(k) &&
                        !TextUtils.isEmpty(r)) {
                    // The flag is true only if loginWithKeyCode reports that it started. Both
                    // callbacks clear it, after which resetUI no longer shows the progress-only
                    // state.
                    loginPending = WebAccessManager.getInstance().loginWithKeyCode(kc, k, r, new ReconnectCallback() {
                        @Override
                        public void onSuccess() {
                            loginPending = false;
                        }

                        @Override
                        public void onError(int code, String message) {
                            loginPending = false;
                        }
                    });
                }
                if (loginPending) {
                    setButtonEnabled(actionButton, false);
                    codeProgressBar.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Logger.debug("Web.WebAccessFragment", "Invalid qr code: " + e.getMessage());
        }
        return loginPending;
    }

    /**
     * Returns a text-only action with no background or icon. Tapping it opens a confirmation
     * dialog: confirming dismisses the dialog and logs out, and cancelling only dismisses it.
     */
    public IAction getLogoutAction() {
        if (logoutAction == null) {
            logoutAction = new ITextAction() {
                @Override
                public String getText() {
                    return getString(R.string.web_access_logout).toUpperCase();
                }

                @Override
                public int getTextColor() {
                    return ContextCompat.getColor(activity, R.color.vf_red_live);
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
                    DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                            .dialogId("Logout")
                            .title(activity.getString(R.string.web_access_logout))
                            .message(activity.getString(R.string.web_access_logout_message))
                            .addButton(activity.getString(R.string.web_access_logout),
                                    0, new SelectionListener() {
                                        @Override
                                        public void onSelection(DialogFragment fragment) {
                                            DialogManager.dismissDialog(fragment);
                                            WebAccessManager.getInstance().logout();
                                        }
                                    })
                            .addButton(activity.getString(R.string.dialog_cancel),
                                    2, new SelectionListener() {
                                        @Override
                                        public void onSelection(DialogFragment fragment) {
                                            DialogManager.dismissDialog(fragment);
                                        }
                                    })
                            .build());
                }
            };
        }
        return logoutAction;
    }

    /**
     * Returns true when the back press was handled here: an open scanner is closed by rebuilding
     * the screen with resetUI. Otherwise it returns false.
     */
    public boolean onBackPressed() {
        if (barcodeView != null && barcodeView.getVisibility() == View.VISIBLE) {
            resetUI();
            return true;
        }
        return false;
    }

    public void showPhaseOutDialog() {
        if (activity != null) {
            // Marked as shown before the dialog is built, so hideAllViews does not open it by
            // itself again.
            PreferencesHelper.setWebPhaseOutDialogShown(activity, true);
            final View layout = (activity.getLayoutInflater()).inflate(R.layout.custom_dialog_web_phase_out, null, false);

            FontTextView messageBody = (FontTextView) layout.findViewById(R.id.tv_web_phase_out_body);
            FontTextView messageTitle = (FontTextView) layout.findViewById(R.id.tv_web_phase_out_title);
            View okButton = layout.findViewById(R.id.ok_button);

            messageTitle.setText(Html.fromHtml(WebPhaseOutManager.getInstance().getMessageTitle()));
            messageBody.setText(Html.fromHtml(WebPhaseOutManager.getInstance().getMessageBody()));

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed by the same id string it is created with below, so
                    // the two have to match.
                    DialogManager.dismissDialog("Web Phase Out dialog");
                }
            });

            Logger.debug("Web.WebAccessFragment", "Phase Out Dialog");
            DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                    .dialogId("Web Phase Out dialog")
                    .persistent(false)
                    .viewType(10)
                    .externalView(layout)
                    .build());
        }
    }
}
