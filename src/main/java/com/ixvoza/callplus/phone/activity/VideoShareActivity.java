/*
 * Runs one video-share session on screen: it renders the shared video through VideoRendererAPI and
 * asks RCSService to act by sending local broadcasts with action strings for camera, mic, speaker
 * and close. The service is bound in onStart and unbound in onStop, and while bound its valid
 * incoming and outgoing shares decide the render layout and the camera button icons. A local
 * receiver reacts to call-state events: it shows the joining header during setup, hides it and
 * turns the speaker on when connected, and finishes the activity once no valid share is left. The
 * controls slide out after a three-second timer and slide back on a tap, and the touch slop tells
 * taps from drags.
 */
package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.notifications.CallPlusNotifications;
import com.ixvoza.callplus.notifications.NotificationsHelper;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.callplus.ICPlusAPI;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;

import java.lang.ref.SoftReference;

/**
 * The activity is its own click listener for the buttons of both the portrait and landscape
 * control sets, and its own ServiceConnection for the RCSService binding.
 */
public class VideoShareActivity extends BaseFragmentActivity implements View.OnClickListener, ServiceConnection {

    private static final String LOGTAG = VideoShareActivity.class.getName();

    public static final String VIDEOSHARE_ID = "extra_videoshare_id";


    public static final String INCOMING = "extra_incoming";
    public static final String START_VIDEO = "extra_start_video";
    /**
     * One-shot three-second timer that slides the current controls out. It is restarted on resume,
     * on every click and at the end of each slide-in animation, and it is cancelled on each touch
     * down.
     */
    private CountDownTimer mOutAnimationTimer;
    private Handler mHandler;

    private View mPortraitControls;
    private View mLandscapeControls;
    /**
     * Points into whichever of the two control sets matches the current orientation.
     * setControlsVisibility reassigns it, so code must read it again after a configuration change
     * rather than keep an old reference.
     */
    private View mControls;
    /**
     * Set to true from the start of a slide animation until it ends or is cancelled. Taps that
     * arrive while it is true do not toggle the controls.
     */
    private boolean mIsControlsViewAnimating;
    /**
     * Taken from the "extra_user" intent extra. It is passed on in the activity-state signals, the
     * overlay notification and the camera-toggle broadcasts.
     */
    private String mUser;
    private ViewGroup mResizableArea;
    /**
     * Pixel size of the camera overlay, read from dimension resources. adjustedHeight and
     * adjustedWidth use it as the smallest size the resizable area may take.
     */
    private int mCameraOverlayHeight;
    private int mCameraOverlayWidth;

    /**
     * Parent and resizable-area sizes are captured on each ACTION_DOWN and serve as the base for
     * performManualScaling.
     */
    private int mMaxResizableAreaHeigth;
    private int mLastResizedHeight;

    private AudioManager mAudioManager;
    private int mMaxResizableAreaWidth;
    private int mLastResizedWidth;

    private long mLastDownTime;
    private FrameLayout mGLSurfaceViewContainer;

    private ImageView mPortraitMicBtn;
    private ImageView mPortraitSpeakerBtn;
    private ImageView mLandscapeMicBtn;
    private ImageView mLandscapeSpeakerBtn;
    /**
     * Tracks whether the joining header is shown. onSaveInstanceState stores it so the header
     * state survives recreation.
     */
    private boolean mHeaderWasVisible;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. The receiver and
     * setRightLayoutTypeForVS check it for null before use.
     */
    private RCSService mRcsService;
    private ImageView mPortraitToggleCameraBtn;
    private View mPortraitSwitchCameraBtn;
    private ImageView mLandscapeToggleCameraBtn;
    private View mLandscapeSwitchCameraBtn;
    /** The amount of pixels that the finger may move from the initial event position to be able to consider that
     * the event could be a click instead of a drag event. */
    private int mClickPixelThreshold;
    /**
     * Position of the finger at ACTION_DOWN. Both the click test and manual scaling measure
     * distance from this point.
     */
    private float mStartingX;
    private float mStartingY;
    /**
     * True from each touch down until the finger moves the touch slop or more. Once it becomes
     * false it stays false until the next down, because the move handler stops testing.
     */
    private boolean mCouldBeAClick;
    /**
     * Latest move position, written under the activity lock, the same lock the synchronized
     * auto-scaling setters use.
     */
    private float mEventX;
    private float mEventY;
    /**
     * Auto-scaling target sizes are set through the synchronized setters. The flag is cleared when
     * stopAutoScaligAnimation restores full size.
     */
    private boolean mAutoScaling;
    private int mAutoScalingWidth;
    private int mAutoScalingHeight;
    private View mLandscapeHeader;
    private View mPortraitHeader;
    /**
     * When true, onPause does not ask the service to reopen the camera overlay and instead runs
     * the closing path. It is set by the cancel button and by the receiver when no valid share
     * remains.
     */
    public boolean mCloseOnPause = false;
    /**
     * The local broadcast receiver for videoshare events
     */
    private BroadcastReceiver mVideoShareEventsReceiver;

    /**
     * The action for the broadcast that notifies videoshare events
     */
    public static final String ACTION_VIDEOSHARE_EVENT = "ACTION_VIDEOSHARE_EVENT";

    /**
     * Extras carried by the videoshare intents
     */
    public static final String VIDEOSHARE_EXTRA_STARTING_INTENT = "VIDEOSHARE_EXTRA_STARTING_INTENT";
    public static final String VIDEOSHARE_EXTRA_IS_INCOMING = "VIDEOSHARE_EXTRA_IS_INCOMING";
    public static final String VIDEOSHARE_EXTRA_STATE = "VIDEOSHARE_EXTRA_STATE";

    /**
     * The key for holding the visibility of the video sharing header
     */
    public static final String VIDEOSHARE_HEADER_VISIBILITY = "VIDEOSHARE_HEADER_VISIBILITY";
    /**
     * Preference key read in onCreate with a default of true.
     */
    private static final String FIRST_USE = "FIRST_USE";
    private boolean mFirstUse;
    /**
     * Records that onStart's bindService succeeded, so onStop unbinds only once per bind.
     */
    private boolean mServiceBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.c_video_sharing_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing preference counts as the first use.
        mFirstUse = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FIRST_USE, true);

        mPortraitControls = findViewById(R.id.vs_portrait_controls);
        mLandscapeControls = findViewById(R.id.vs_landscape_controls);

        // May be null when the launching intent lacks "extra_user". It is passed as given to
        // DBUtils and to later broadcasts.
        mUser = getIntent().getStringExtra("extra_user");
        Logger.d(LOGTAG, "VideoshareActivity started. User: " + mUser);

        String userName = DBUtils.getUserName(this, mUser);

        ((TextView) mPortraitControls.findViewById(R.id.vs_display_name)).setText(getResources().getString(R.string.c_waiting_to_connect, userName));
        ((TextView) mLandscapeControls.findViewById(R.id.vs_display_name)).setText(getResources().getString(R.string.c_waiting_to_connect, userName));

        // mAudioManager must be assigned before initControls, which reads the mute and
        // speakerphone state to choose the initial button drawables.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // initControls also looks up both header views, so it must run before the header
        // visibility is applied further down.
        initControls();

        mResizableArea = (ViewGroup) findViewById(R.id.vs_resizable_area);

        // The interval equals the total duration, so onTick does no real work and only onFinish
        // matters: three seconds after start, the controls current at that moment slide out.
        mOutAnimationTimer = new CountDownTimer(3000, 3000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                runControlsOutAnimation(mControls);
            }
        };

        mGLSurfaceViewContainer = (FrameLayout) findViewById(R.id.vs_gl_surface_container);

        mHandler = new Handler();

        // getDimension returns pixels for this display's density, and the int cast truncates any
        // fraction.
        mCameraOverlayWidth = (int) getResources().getDimension(R.dimen.c_camera_overlay_width);
        mCameraOverlayHeight = (int) getResources().getDimension(R.dimen.c_camera_overlay_heigth);
        ViewConfiguration vc = ViewConfiguration.get(this);
        // The scaled touch slop is the platform's density-aware distance a finger can move and
        // still count as a tap.
        mClickPixelThreshold = vc.getScaledTouchSlop();

        // The header starts visible only if the launching intent asks for it. On recreation the
        // saved value replaces the intent's value, so a header hidden after connecting stays
        // hidden after rotation.
        mHeaderWasVisible = getIntent().getBooleanExtra(VIDEOSHARE_EXTRA_STARTING_INTENT, false);
        if(savedInstanceState != null)
        {
            mHeaderWasVisible = savedInstanceState.getBoolean(VIDEOSHARE_HEADER_VISIBILITY, false);
        }

        mPortraitHeader.setVisibility(mHeaderWasVisible ? View.VISIBLE : View.GONE);
        mLandscapeHeader.setVisibility(mHeaderWasVisible ? View.VISIBLE : View.GONE);

        mVideoShareEventsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent)
            {
                // Local broadcasts are delivered on the thread that sends them, so the view
                // updates are posted to the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Senders must include VIDEOSHARE_EXTRA_STATE, because switching on a null
                        // enum value throws NullPointerException.
                        Call.State state = (Call.State) intent.getSerializableExtra(VIDEOSHARE_EXTRA_STATE);
                        switch(state)
                        {
                            case STATE_DISCONNECTED:
                                // The extra defaults to true, so only an event explicitly marked
                                // as outgoing resets the camera buttons to off.
                                if (!intent.getBooleanExtra(VIDEOSHARE_EXTRA_IS_INCOMING, true)) {
                                    setToggleCameraAssets(false);
                                }

                                // The activity closes only when neither direction still has a
                                // valid share. mCloseOnPause is set before finish so that the
                                // onPause that follows runs the closing path instead of reopening
                                // the camera overlay.
                                if(mRcsService != null && !mRcsService.hasValidOutgoingVideoShare() && !mRcsService.hasValidIncomingVideoShare()){
                                    mCloseOnPause = true;
                                    // The service action toggles the speaker, so it is sent only
                                    // when the speaker is on, which leaves it off.
                                    if (mAudioManager.isSpeakerphoneOn()) {
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(
                                                new Intent(getApplicationContext(), RCSService.class).setAction("ACTION_VS_TOGGLE_SPEAKER"));

                                        setSpeakerDrawable(false);
                                    }
                                    finish();
                                }
                                break;
                            // Any setup state shows the joining header on both layouts and records
                            // it for onSaveInstanceState.
                            case STATE_CALLING:
                            case STATE_RINGING:
                            case STATE_CONNECTING:
                                mPortraitHeader.setVisibility(View.VISIBLE);
                                mLandscapeHeader.setVisibility(View.VISIBLE);
                                mHeaderWasVisible = true;
                                break;
                            // On connect the header is hidden, the camera buttons switch to on for
                            // an outgoing share, and the speaker is forced on.
                            case STATE_CONNECTED:
                                mPortraitHeader.setVisibility(View.GONE);
                                mLandscapeHeader.setVisibility(View.GONE);
                                mHeaderWasVisible = false;
                                if (!intent.getBooleanExtra(VIDEOSHARE_EXTRA_IS_INCOMING, true)) {
                                    setToggleCameraAssets(true);
                                }

                                if (mFirstUse) {
                                }

                                // The same toggle action as above, sent only when the speaker is
                                // off so the result is on. The drawable is set directly to match.
                                if (!mAudioManager.isSpeakerphoneOn()) {
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(
                                            new Intent(getApplicationContext(), RCSService.class).setAction("ACTION_VS_TOGGLE_SPEAKER"));
                                    setSpeakerDrawable(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };
        // Registered here and unregistered in onDestroy, so events reach the activity for its
        // whole lifetime, including while it is paused.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_VIDEOSHARE_EVENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mVideoShareEventsReceiver, intentFilter);

    }

    /**
     * Wires both control sets to this activity. Both layouts use the same view ids, so onClick
     * dispatches by id whatever the orientation.
     */
    private void initControls() {
        setControlsVisibility();

        mLandscapeSpeakerBtn = (ImageView) mLandscapeControls.findViewById(R.id.vs_controls_speaker);
        mLandscapeSpeakerBtn.setOnClickListener(this);
        mLandscapeMicBtn = (ImageView) mLandscapeControls.findViewById(R.id.vs_controls_mic);
        mLandscapeMicBtn.setOnClickListener(this);
        mLandscapeToggleCameraBtn = (ImageView) mLandscapeControls.findViewById(R.id.vs_controls_toggle_camera);
        mLandscapeToggleCameraBtn.setOnClickListener(this);
        mLandscapeSwitchCameraBtn = mLandscapeControls.findViewById(R.id.vs_controls_switch);
        mLandscapeSwitchCameraBtn.setOnClickListener(this);
        mLandscapeHeader = mLandscapeControls.findViewById(R.id.vs_joining_header);
        mLandscapeControls.findViewById(R.id.video_back_btn).setOnClickListener(this);
        mLandscapeControls.findViewById(R.id.vs_controls_cancel).setOnClickListener(this);

        mPortraitSpeakerBtn = (ImageView) mPortraitControls.findViewById(R.id.vs_controls_speaker);
        mPortraitSpeakerBtn.setOnClickListener(this);
        mPortraitMicBtn = (ImageView) mPortraitControls.findViewById(R.id.vs_controls_mic);
        mPortraitMicBtn.setOnClickListener(this);
        mPortraitToggleCameraBtn = (ImageView) mPortraitControls.findViewById(R.id.vs_controls_toggle_camera);
        mPortraitToggleCameraBtn.setOnClickListener(this);
        mPortraitSwitchCameraBtn = mPortraitControls.findViewById(R.id.vs_controls_switch);
        mPortraitSwitchCameraBtn.setOnClickListener(this);
        mPortraitHeader = mPortraitControls.findViewById(R.id.vs_joining_header);
        mPortraitControls.findViewById(R.id.video_back_btn).setOnClickListener(this);
        mPortraitControls.findViewById(R.id.vs_controls_cancel).setOnClickListener(this);

        // The initial icons mirror the real audio state instead of assuming the defaults.
        setMicDrawable(mAudioManager.isMicrophoneMute());
        setSpeakerDrawable(mAudioManager.isSpeakerphoneOn());
    }

    /**
     * Shows only the control set for the current orientation and points mControls at its inner
     * controls view. Example: in landscape, the landscape set becomes VISIBLE, the portrait set
     * becomes GONE, and mControls is the landscape controls view.
     */
    private void setControlsVisibility() {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandscapeControls.setVisibility(View.VISIBLE);
            mPortraitControls.setVisibility(View.GONE);
            mControls = mLandscapeControls.findViewById(R.id.video_sharing_controls);
        } else {
            mLandscapeControls.setVisibility(View.GONE);
            mPortraitControls.setVisibility(View.VISIBLE);
            mControls = mPortraitControls.findViewById(R.id.video_sharing_controls);
        }
    }

    /**
     * Unregisters the receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVideoShareEventsReceiver);
    }

    /**
     * Asks the service to close its camera overlay without relaunching this activity, then
     * rebuilds the render surfaces that onPause removed. The views are created in a fixed order:
     * the GL view, then the preview settings and layout, then a capture surface, and only after
     * that VideoRendererAPI.init on the GL view.
     */
    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(
                new Intent(getApplicationContext(), RCSService.class).putExtra("EXTRA_LAUNCH_VS_ACTIVITY", false).setAction("ACTION_VS_CLOSE_CAMERA_OVERLAY"));

        COMLibImpl.getCPlusCommonApp().getAppAPIInterface().signalActivityState(ICPlusAPI.ActivityState.RESUME, this, mUser);
        super.onResume();
        // When this app is not the default dialer, an overlay-icon notification is shown. When it
        // is the default dialer and overlays are not supported, the notification with that id is
        // cancelled. Otherwise nothing changes.
        if(!PhoneCapabilitiesUtils.getInstance(getApplicationContext()).
                amItheDefaultDialer(getApplicationContext()))
            CallPlusNotifications.showOverlayIconNotification(getApplicationContext(), mUser);
        else if(!NewPermissionModelUtils.isOverlaySupported(getApplicationContext())) {
            NotificationsHelper.cancelNotification(getApplicationContext(), 65546);
        }

        // The launching intent can ask for the camera-permission snackbar as soon as the screen
        // appears.
        if(getIntent().getBooleanExtra("OPEN_VIDEO_SHARING_WITH_SNACKBAR", false)) {
            showPermissionSnackbar(mResizableArea);
        }

        // The flag is reset because an animation stopped by the pause may never have cleared it.
        // The controls are then shown and the auto-hide countdown starts again.
        mIsControlsViewAnimating = false;
        mControls.setVisibility(View.VISIBLE);
        mOutAnimationTimer.start();

        // A new GLSurfaceView is created on every resume, because onPause removes all children of
        // the container.
        GLSurfaceView view = new GLSurfaceView(this);
        mGLSurfaceViewContainer.addView(view);

        VideoRendererAPI.setPreviewPosition(VideoRendererAPI.PreviewFramePosition.PREVIEW_FRAME_POS_BOTTOM_LEFT);
        VideoRendererAPI.setPreviewPadding((int) getResources().getDimension(R.dimen.c_preview_frame_padding));
        // This does nothing if the service is not yet bound. onServiceConnected calls it again, so
        // the layout is set in either order.
        setRightLayoutTypeForVS();

        SurfaceView surfaceView = new SurfaceView(this);
        // A 1x1 pixel SurfaceView gives the capture API a surface holder while taking up almost no
        // screen space.
        FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(1, 1);
        surfaceView.setLayoutParams(mParams);
        mGLSurfaceViewContainer.addView(surfaceView);
        VideoCaptureAPI.setSurfaceHolder(surfaceView.getHolder());

        Logger.d(LOGTAG, "Initializing VSActivity");

        VideoRendererAPI.init(view);

        Logger.d(LOGTAG, "Init complete");
    }

    /**
     * The controls slide out before setControlsVisibility switches mControls to the other
     * orientation's set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        runControlsOutAnimation(mControls);
        setControlsVisibility();
    }

    /**
     * Binds with flags 0, so the service is not created by this bind. A false return is treated as
     * fatal and throws UnsupportedOperationException.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if(!bindService(new Intent(this, RCSService.class), this, 0)) {
            throw new UnsupportedOperationException("RCS Service not bindable???");
        }
        mServiceBound = true;
    }

    /**
     * Removes the GL and capture views every time; onResume rebuilds them. If the session is not
     * ending, the service is asked to show its camera overlay. If it is ending and this app is not
     * the default dialer, the pause is signalled and the service is asked to show the in-call
     * notification.
     */
    @Override
    protected void onPause() {
        mGLSurfaceViewContainer.removeAllViews();

        if(!mCloseOnPause)
        {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).setAction("ACTION_VS_OPEN_CAMERA_OVERLAY"));
        }
        else if (!PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this))
        {
            COMLibImpl.getCPlusCommonApp().getAppAPIInterface().signalActivityState(ICPlusAPI.ActivityState.PAUSE, this, mUser);

            Intent stopVSIntent = new Intent(getApplicationContext(), RCSService.class);
            stopVSIntent.setAction("ACTION_SHOW_IN_CALL_NOTIFICATION");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(stopVSIntent);
        }

        // Passing 0 for both animations suppresses the window transition for this pause.
        overridePendingTransition(0, 0);

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unbinds whenever onStart bound the service. Any failure while unbinding is logged
        // rather than allowed to crash onStop.
        try {
            if(mServiceBound) {
                mServiceBound = false;
                unbindService(this);
            }
        } catch (Throwable t) {
            Logger.d(LOGTAG, "Unibinding to service", t);
        }
    }
    /**
     * Saves only the header visibility. onCreate reads it back, in preference to the intent extra.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(VIDEOSHARE_HEADER_VISIBILITY, mHeaderWasVisible);
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps the service's share state to a render layout: incoming and outgoing gives LAYOUT_BOTH,
     * incoming only gives LAYOUT_MAIN, and outgoing only gives LAYOUT_PREVIEW. With no valid
     * share, or no bound service, the layout is left unchanged.
     */
    private void setRightLayoutTypeForVS() {
        if(mRcsService!=null){
            VideoRendererAPI.LayoutType layoutType = null;
            if(mRcsService.hasValidIncomingVideoShare()){
                if(mRcsService.hasValidOutgoingVideoShare()){
                    layoutType = VideoRendererAPI.LayoutType.LAYOUT_BOTH;
                } else {
                    layoutType = VideoRendererAPI.LayoutType.LAYOUT_MAIN;
                }
            } else if(mRcsService.hasValidOutgoingVideoShare()){
                layoutType = VideoRendererAPI.LayoutType.LAYOUT_PREVIEW;
            }
            if(layoutType!=null) {
                VideoRendererAPI.setLayoutType(layoutType);
            }
        }
    }


    /**
     * Down cancels the hide timer and snapshots the start point and sizes. Move clears the tap
     * flag once the finger passes the slop. Up or cancel toggles the controls if the gesture
     * stayed a tap. The event is always passed on to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                mLastDownTime = event.getEventTime();
                mOutAnimationTimer.cancel();


                mStartingX = event.getX();
                mStartingY = event.getY();
                // The parent and area sizes are read again on every down, so a rotation between
                // gestures is picked up.
                mMaxResizableAreaHeigth = findViewById(R.id.vs_parent).getHeight();
                mLastResizedHeight = mResizableArea.getHeight();
                mMaxResizableAreaWidth = findViewById(R.id.vs_parent).getWidth();
                mLastResizedWidth = mResizableArea.getWidth();
                mCouldBeAClick = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Logger.d(LOGTAG, "CONTROLS MotionEvent.ACTION_UP or MotionEvent.ACTION_CANCEL. mCouldBeAClick="+ mCouldBeAClick + " mIsControlsViewAnimating=" + mIsControlsViewAnimating);

                // ACTION_CANCEL is treated like ACTION_UP here. A slide-out leaves the timer
                // cancelled, while a slide-in restarts it when the animation ends.
                if (mCouldBeAClick && !mIsControlsViewAnimating) {
                    Logger.d(LOGTAG, "CONTROLS Time to start the animation. Controls VISIBILITY ="+ (mControls.getVisibility() == View.VISIBLE ? "VISIBLE" : "NOT VISIBLE"));
                    if(mControls.getVisibility() != View.VISIBLE) {
                        runControlsInAnimation(mControls);
                    } else {
                        runControlsOutAnimation(mControls);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Locks on the activity, the same monitor the synchronized setAutoScalingWidth and
                // setAutoScalingHeight use.
                synchronized (this) {
                    mEventX = event.getX();
                    mEventY = event.getY();
                }

                if(mCouldBeAClick) {
                // If the finger has moved more than the threshold value in any axis, we consider that event is a drag/scale
                    mCouldBeAClick = couldBeAClick((int) mEventX, (int) mEventY);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns true only if the move is strictly less than the slop on both axes. Example: slop 24,
     * start (100,200), move (110,230): diffX is 10 and passes, diffY is 30 and fails, so the
     * result is false and the gesture becomes a drag.
     */
    public boolean couldBeAClick(int eventX, int eventY) {
        int diffX = (int) Math.abs(eventX - mStartingX);
        int diffY = (int) Math.abs(eventY - mStartingY);

        return diffX < mClickPixelThreshold && diffY < mClickPixelThreshold;
    }

    /**
     * Applies the auto-scaling target sizes after clamping them with adjustedHeight and
     * adjustedWidth, then asks the view to redraw.
     */
    private void performAutoScalingAnimation(ViewGroup view2scale, int autoScalingWidth, int autoScalingHeight) {
        ViewGroup.LayoutParams imageParams = view2scale.getLayoutParams();
        imageParams.height = adjustedHeight(autoScalingHeight);
        imageParams.width = adjustedWidth(autoScalingWidth);
        view2scale.setLayoutParams(imageParams);
        view2scale.invalidate();
    }

    //Method to stop advanced resizing animation and to resume standard
    public void stopAutoScaligAnimation(boolean onDestroy) {
        // In normal use, this brings the controls back if hidden and restores the area to
        // MATCH_PARENT on both axes. On the destroy path it only hides the area.
        if(!onDestroy){
            if(mControls.getVisibility()!=View.VISIBLE) {
                runControlsInAnimation(mControls);
            }
            ViewGroup.LayoutParams params = mResizableArea.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mResizableArea.setLayoutParams(params);
            mResizableArea.requestLayout();
            mAutoScaling = false;
        } else {
            mResizableArea.setVisibility(View.GONE);
        }
    }

    /**
     * Only upward movement shrinks the area, because a finger below the start point is clamped to
     * the start. Width shrinks in proportion to the parent's aspect. Example: parent 900x1600,
     * last size 900x1600, start y 1000, event y 600: heightDelta is 400, height becomes 1200,
     * width delta is 400/1600*900=225, and width becomes 675 before clamping.
     */
    private void performManualScaling(ViewGroup view2scale, float eventY) {
        //Image resize logic
        float yDown = mStartingY;
        float yUp = eventY;

        if (yUp > yDown) {
                yUp = yDown;
            }

        float heightDelta = yDown - yUp;
        int newHeight = adjustedHeight((int) (mLastResizedHeight - heightDelta));
        float proportionalWidthDelta = heightDelta / mMaxResizableAreaHeigth * mMaxResizableAreaWidth;
        int newWidth = adjustedWidth((int) (mLastResizedWidth - proportionalWidthDelta));

        ViewGroup.LayoutParams imageParams = view2scale.getLayoutParams();
        imageParams.height = newHeight;
        imageParams.width = newWidth;
        view2scale.setLayoutParams(imageParams);
        view2scale.invalidate();

    }

    /**
     * Every click cancels and restarts the hide timer, so the controls stay for three seconds
     * after the last interaction.
     */
    @Override
    public void onClick(View v) {
        mOutAnimationTimer.cancel();
        mOutAnimationTimer.start();
        if (v.getId() == R.id.vs_controls_cancel) {
            // Asks the service to close the share. mCloseOnPause is set before finish so onPause
            // runs the closing path.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).setAction("ACTION_VS_CLOSE"));
            mCloseOnPause = true;
                Logger.d(LOGTAG, " R.id.vs_controls_cancel mCloseOnPause = true;");
            finish();

        } else if (v.getId() == R.id.vs_controls_switch) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).setAction("ACTION_VS_CAMERA_SWITCH"));
        } else if (v.getId() == R.id.vs_controls_speaker) {
            // sendBroadcastSync runs any receivers registered for the action before it returns, so
            // the speaker state is read from AudioManager after they have run.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).setAction("ACTION_VS_TOGGLE_SPEAKER"));
            setSpeakerDrawable(mAudioManager.isSpeakerphoneOn());
        } else if (v.getId() == R.id.vs_controls_mic) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).setAction("ACTION_VS_TOGGLE_MIC"));
            setMicDrawable(mAudioManager.isMicrophoneMute());
        } else if (v.getId() == R.id.vs_controls_toggle_camera) {
            // With camera permission the camera toggles. If the user chose not to be asked again,
            // the settings snackbar is shown. Otherwise permission is requested with code 83,
            // which onRequestPermissionsResult matches.
            if(NewPermissionModelUtils.checkCameraPermission(this)) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).putExtra("extra_user", mUser).setAction("ACTION_VS_TOGGLE_MY_CAMERA"));
            } else if(NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), Manifest.permission.CAMERA)) {
                showPermissionSnackbar(mResizableArea);
            } else{
                NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(this), Manifest.permission.CAMERA,
                        83, "full-screen");
            }
        }

        else if (v.getId() == R.id.video_back_btn) {
            finish();
        }
    }

    /**
     * Both layouts are updated so the icon is already right after a rotation.
     */
    private void setSpeakerDrawable(boolean isSpeakerON) {
        mLandscapeSpeakerBtn.setImageResource(isSpeakerON ? R.drawable.c_vs_controls_speaker_btn_on : R.drawable.c_vs_controls_speaker_btn_off);
        mPortraitSpeakerBtn.setImageResource(isSpeakerON ? R.drawable.c_vs_controls_speaker_btn_on : R.drawable.c_vs_controls_speaker_btn_off);
    }

    /**
     * A muted microphone shows the "on" mic drawable, and an active microphone shows the "off"
     * one.
     */
    private void setMicDrawable(boolean isMute) {
        mLandscapeMicBtn.setImageResource(isMute ? R.drawable.c_vs_controls_mic_btn_on : R.drawable.c_vs_controls_mic_btn_off);
        mPortraitMicBtn.setImageResource(isMute ? R.drawable.c_vs_controls_mic_btn_on : R.drawable.c_vs_controls_mic_btn_off);
    }

    /**
     * Synchronized on the activity, like the move-coordinate block in onTouchEvent.
     */
    public synchronized void setAutoScalingWidth(int autoScalingWidth) {
        mAutoScalingWidth = autoScalingWidth;
    }

    public synchronized void setAutoScalingHeight(int autoScalingHeight) {
        mAutoScalingHeight = autoScalingHeight;
    }

    /**
     * Clamps a height: below the overlay height it becomes the overlay height, and above the
     * parent height captured on touch down it becomes MATCH_PARENT. Example: with overlay 300 and
     * parent 1600, 200 becomes 300, 800 stays 800, and 1700 becomes MATCH_PARENT.
     */
    private int adjustedHeight(int newHeight) {
        int adjustedHeight = newHeight;
        if(adjustedHeight < mCameraOverlayHeight) {
            adjustedHeight = mCameraOverlayHeight;
        } else if(adjustedHeight > mMaxResizableAreaHeigth) {
            adjustedHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return adjustedHeight;
    }

    /**
     * Clamps like adjustedHeight but uses the overlay width as its floor. Its upper bound is the
     * same mMaxResizableAreaHeigth value.
     */
    private int adjustedWidth(int newWidth) {
        int adjustedWidth = newWidth;
        if(adjustedWidth < mCameraOverlayWidth) {
            adjustedWidth = mCameraOverlayWidth;
        } else if(adjustedWidth > mMaxResizableAreaHeigth) {
            adjustedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return adjustedWidth;
    }

    /**
     * The binder is cast to RCSService.LocalBinder to reach the service object. The layout and
     * camera icons are then synced to the shares that are already active.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {

        mRcsService = ((RCSService.LocalBinder)binder).getService();

        setRightLayoutTypeForVS();
        setToggleCameraAssets(mRcsService.hasValidOutgoingVideoShare());
    }

    /**
     * Clearing the reference makes the null checks in the receiver and setRightLayoutTypeForVS
     * skip service queries.
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        mRcsService = null;
    }

    /**
     * Posted to the UI thread because the receiver and the service callback can call it. When
     * video is up, the switch button appears only if the device has both a front and a back
     * camera; otherwise its visibility is left as it was. When video is down, the switch is hidden
     * and the camera-off icon is shown.
     */
    private void setToggleCameraAssets(final boolean outgoingVideoUp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (outgoingVideoUp) {
                    mLandscapeToggleCameraBtn.setImageResource(R.drawable.c_vs_controls_set_camera_on_btn);
                    mPortraitToggleCameraBtn.setImageResource(R.drawable.c_vs_controls_set_camera_on_btn);
                    if (VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.FrontCamera) && VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.BackCamera)) {
                        Logger.d(LOGTAG, "Front and back camera found. Enabling switch btn");
                        mLandscapeSwitchCameraBtn.setVisibility(View.VISIBLE);
                        mPortraitSwitchCameraBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mLandscapeSwitchCameraBtn.setVisibility(View.GONE);
                    mPortraitSwitchCameraBtn.setVisibility(View.GONE);
                    mLandscapeToggleCameraBtn.setImageResource(R.drawable.c_vs_controls_set_camera_off_btn);
                    mPortraitToggleCameraBtn.setImageResource(R.drawable.c_vs_controls_set_camera_off_btn);
                }
            }
        });

    }



    /**
     * Slides the controls off screen in 200 ms. Landscape animates topMargin to minus the view
     * height (upward), and portrait animates rightMargin to minus the width (off the right edge).
     * Example: topMargin 0 and height 120 animate 0 to -120. Only a normal end sets the view GONE;
     * a cancel only clears the animating flag. Null controls are logged and ignored.
     */
    public void runControlsOutAnimation(final View controls) {
        if(controls != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controls.getLayoutParams();

            final boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            Logger.d(LOGTAG, "CONTROLS runControlsOutAnimation(). isLandscape = "+ isLandscape);

            ValueAnimator controlsOutAnimator = (isLandscape) ? ValueAnimator.ofInt(params.topMargin, -params.height) : ValueAnimator.ofInt(params.rightMargin, -params.width);
            controlsOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controls.getLayoutParams();
                    if(isLandscape) {
                        params.topMargin = val;
                    } else {
                        params.rightMargin = val;
                    }
                    controls.setLayoutParams(params);
                }
            });

            controlsOutAnimator.setDuration(200);
            controlsOutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsControlsViewAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsControlsViewAnimating = false;
                    controls.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mIsControlsViewAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            controlsOutAnimator.start();
        } else {
            Logger.d(LOGTAG, "CONTROLS runControlsOutAnimation(). Controls are NULL");
        }
    }

    /**
     * Makes the controls visible as the animation starts, then slides the margin back to 0 over
     * 200 ms. Ending the animation restarts the hide timer, so the controls hide again three
     * seconds later.
     */
    public void runControlsInAnimation(final View controls) {
        if(controls != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controls.getLayoutParams();

            final boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            Logger.d(LOGTAG, "CONTROLS runControlsInAnimation(). isLandscape = "+ isLandscape);

            ValueAnimator controlsInAnimator = (isLandscape) ? ValueAnimator.ofInt(params.topMargin, 0) : ValueAnimator.ofInt(params.rightMargin, 0);
            controlsInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controls.getLayoutParams();
                    if(isLandscape) {
                        params.topMargin = val;
                    } else {
                        params.rightMargin = val;
                    }
                    controls.setLayoutParams(params);
                }
            });

            controlsInAnimator.setDuration(200);
            controlsInAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    controls.setVisibility(View.VISIBLE);
                    mIsControlsViewAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsControlsViewAnimating = false;
                    mOutAnimationTimer.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mIsControlsViewAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            controlsInAnimator.start();
        } else {
            Logger.d(LOGTAG, "CONTROLS runControlsInAnimation(). Controls are NULL");
        }
    }

    /**
     * Code 83 matches the camera request from onClick. A grant toggles the camera at once, and a
     * denial with "don't ask again" shows the settings snackbar. All results, whatever the request
     * code, are forwarded to SmapiManager with the "in-call-popup" origin.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 83){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).putExtra("extra_user", mUser).setAction("ACTION_VS_TOGGLE_MY_CAMERA"));
            }
            else{
                if(NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), Manifest.permission.CAMERA))
                    showPermissionSnackbar(mResizableArea);

            }
        }
        String origin = "in-call-popup";
        SmapiManager.sendAllPermissionGrantedEvents(getApplicationContext(),permissions, grantResults, origin);
    }

    /**
     * The snackbar's action opens this app's details page in system settings, where the package
     * URI is built from getPackageName, and then finishes the activity.
     */
    private void showPermissionSnackbar(View anchor) {
        Snackbar snackbar = Snackbar.make(anchor, R.string.c_enable_video_from_settings, Snackbar.LENGTH_LONG)
                .setAction(R.string.c_enable, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                });

        // getColor(int) is the older Resources overload, which uses no theme.
        snackbar.setActionTextColor(getResources().getColor(R.color.c_yellow_fecb00));
        snackbar.show();
    }

}
