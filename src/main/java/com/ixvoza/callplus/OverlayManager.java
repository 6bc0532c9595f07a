/*
 * Shows floating system windows during a call: a composer card with caller details, location,
 * photo, importance and subject; a draggable in-call icon with a badge and a full-screen drop
 * zone; a video-share camera preview; and a short-lived undo bar. Each window is inflated, given
 * WindowManager.LayoutParams from one shared builder, added through WindowManager, and tagged with
 * a view-holder whose class tells the single onTouch handler how to treat it. onTouch separates
 * taps from drags using the tap timeout and the squared touch slop. Drags move a window by
 * rewriting its layout x and y, and taps reach listeners registered per child view. On release a
 * window is snapped, dismissed or has its position saved in SharedPreferences. The composer card
 * only appears for the user last passed to resetUser, so resetUser must run before addOverlayView
 * or updateView can show anything.
 */
package com.ixvoza.callplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.notifications.CallPlusNotifications;
import com.ixvoza.callplus.phone.activity.TutorialActivity;
import com.ixvoza.callplus.utils.AnimUtils;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.CustomImageLoader;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.LocationUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.devices.Device;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.stack.HistoryAPIUtils;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;
import com.ixvoza.common_library.COMLibImpl;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;

import java.util.HashMap;

/**
 * Registered as the touch listener of every window it adds. The down-point and drag fields below
 * hold the state of one gesture at a time, shared by all those windows.
 */
public class OverlayManager implements View.OnTouchListener {

    private static final String LOGTAG = OverlayManager.class.getName();

    /**
     * Holds either the composer card or the undo bar, since both use this field; the class of the
     * view's tag tells which one it currently is.
     */
    private View mOverlayView;
    public View mOverlayIconView;
    public View mCameraView;
    private View mDropZoneView;
    /**
     * Whether the icon overlapped the top or bottom drop zone at the last ACTION_MOVE. They are
     * read on release to choose between hiding the icon and opening in-call sharing.
     */
    private boolean mDropZoneTopLastIsIntersect;
    private boolean mDropZoneBottomLastIsIntersect;
    private final WindowManager mWindowService;
    private final LayoutInflater mLayoutInflater;
    private final SharedPreferences mPrefs;
    private final Resources mResources;
    private DisplayMetrics mDisplayMetrics;
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Stays 0. It is the lower bound for the dragged icon's and camera preview's y, and the top
     * offset of the camera and undo windows.
     */
    private float TOP_OVERLAY_MARGIN = 0;
    /**
     * Set in the constructor to one icon side, so the icon's y cannot be dragged into the bottom
     * band of that height.
     */
    private float BOTTOM_OVERLAY_MARGIN;
    private final Context mContext;

    /**
     * Raw screen point, window layout position and event time captured at ACTION_DOWN. moveView
     * adds the finger's displacement from this point to the down layout position, and the tap
     * checks measure from the same point.
     */
    private int mLastDownX = -1;
    private int mLastDownY = -1;
    private int mLastDownViewX = -1;
    private int mLastDownViewY = -1;
    private long mLastDownTime = 0;
    /**
     * True from ACTION_DOWN until the finger leaves the slop circle or stays down longer than the
     * tap timeout.
     */
    private boolean mCouldBeClick = false;

    private final GestureDetector mLongPressGestureDetector;
    /**
     * Raised by the long-press callback, which only sees icon events. It is cleared on each
     * ACTION_DOWN and when a move leaves click range, and it opens in-call sharing on ACTION_UP.
     */
    private boolean mOverlayIconLongClick = false;

    /**
     * Square of the scaled touch slop, so isInClickRange can compare squared distances without
     * taking a square root.
     */
    private final int mClickPixelSquareThreshold;
    private static final long CLICK_THRESHOLD = ViewConfiguration.getTapTimeout();

    private int mIconSide;
    private final int mDropZoneHeight;

    /**
     * Position given to the icon window when it is added, copied from the portrait or landscape
     * pair below according to the current orientation.
     */
    private int mStartingIconX;
    private int mStartingIconY;
    private int mPortraitLastIconX;
    private int mPortraitLastIconY;
    private int mLandscapeLastIconX;
    private int mLandscapeLastIconY;
    private TextView mOverlayIconTooltipView;

    private CountDownTimer mUndoToastRemoveTimer;
    private CallComposerInfo mComposerInfo;
    private String mOverlayUser;
    private String mIconUserNumber;
    private long mAddIconTime;

    private TextView mIconBadge;

    /**
     * Device-specific placements from the device-capabilities lookup, null when the device has no
     * entry. Only the composer placement decides mIsVBDDevice.
     */
    private final Device.Position mOverlayIconVBDPosition;
    private final Device.Position mOverlayViewVBDPosition;
    private final boolean mIsVBDDevice;

    /**
     * Coordinates staged by updateOverlayViewXY and updateIconXY and applied by the matching
     * layout methods. A null value leaves that layout coordinate unchanged.
     */
    private Integer mNewOverlayX;
    private Integer mNewOverlayY;
    private Integer mNewIconX;
    private Integer mNewIconY;

    /**
     * The display size and icon side are read before initOverlayIconPosition, because that method
     * builds its default positions from them; keep this order when editing.
     */
    public OverlayManager(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewConfiguration vc = ViewConfiguration.get(context);
        int CLICK_PIXEL_SQUARE_THRESHOLD = vc.getScaledTouchSlop();
        // For example, a scaled slop of 8 px gives a threshold of 64.
        mClickPixelSquareThreshold = CLICK_PIXEL_SQUARE_THRESHOLD * CLICK_PIXEL_SQUARE_THRESHOLD;

        mResources = context.getResources();
        mDisplayMetrics = mResources.getDisplayMetrics();
        mDisplayHeight = mDisplayMetrics.heightPixels;
        mDisplayWidth = mDisplayMetrics.widthPixels;
        BOTTOM_OVERLAY_MARGIN = mResources.getDimension(R.dimen.c_incall_icon_side);
        mIconSide = (int) mResources.getDimension(R.dimen.c_incall_icon_side);

        initOverlayIconPosition();

        mWindowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mDropZoneHeight = mResources.getDimensionPixelSize(R.dimen.c_drop_zone_height);

        // Looks up both device placements by key. The icon placement only adjusts the default
        // portrait y, while the composer placement also switches card gravity, vertical position
        // and dragging.
        mOverlayIconVBDPosition = ICPlusInitImpl.getDeviceCapsUtils().getPosition("overlay-icon");
        mOverlayViewVBDPosition = ICPlusInitImpl.getDeviceCapsUtils().getPosition("composer-overlay");
        mIsVBDDevice = mOverlayViewVBDPosition != null;

        // Only onLongPress has an effect: it raises mOverlayIconLongClick. The other callbacks
        // return false, and onTouch ignores the detector's result, so every event still goes
        // through onTouch.
        mLongPressGestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                //Do nothing
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Logger.d(LOGTAG, "LongPress occurred");
                mOverlayIconLongClick = true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Loads the last saved icon positions, with defaults near the right edge and about a quarter
     * of the way down. Example in portrait 1080x1920, with icon side 150, margin 20 and starting
     * margin 100: x = 1080 - 170 = 910 and y = 480 - 100 = 380. The landscape defaults use the
     * height as the x extent and the width as the y extent. Dragging saves only to preferences,
     * and this method re-reads them, so it must run again for a saved position to take effect.
     */
    private void initOverlayIconPosition() {
        int overlayMargin = (int) (mResources.getDimension(R.dimen.c_incoming_overlay_margin));

        mPortraitLastIconX = mPrefs.getInt("OVERLAY_PORTRAIT_ICON_X", (mDisplayWidth - (mIconSide + overlayMargin)));
        mPortraitLastIconY = mPrefs.getInt("OVERLAY_PORTRAIT_ICON_Y",
                (mDisplayHeight >> 2) - mResources.getDimensionPixelSize(R.dimen.c_overlay_icon_starting_y_margin));
        Logger.d(LOGTAG, "PORTRAIT pos [" + mPortraitLastIconX + "x" + mPortraitLastIconY + "]");

        mLandscapeLastIconX = mPrefs.getInt("OVERLAY_LANDSCAPE_ICON_X", (mDisplayHeight - (mIconSide + overlayMargin)));
        mLandscapeLastIconY = mPrefs.getInt("OVERLAY_LANDSCAPE_ICON_Y",
                (mDisplayWidth >> 2) - mResources.getDimensionPixelSize(R.dimen.c_overlay_icon_starting_y_margin));
        Logger.d(LOGTAG, "LANDSCAPE pos [" + mLandscapeLastIconX + "x" + mLandscapeLastIconY + "]");

        // On a device with a known icon top, only the portrait default y is replaced; a saved
        // portrait y still takes precedence.
        if (mOverlayIconVBDPosition != null && mOverlayIconVBDPosition.mTop != null) {
            Logger.d(LOGTAG, "This is a recognized VBD device. Setting icon Y to: " + mOverlayIconVBDPosition.mTop);
            mPortraitLastIconY = mPrefs.getInt("OVERLAY_PORTRAIT_ICON_Y", mOverlayIconVBDPosition.mTop);
        }

        // Picks the pair for the current orientation as the starting placement that
        // setOverlayIconParameters applies.
        mStartingIconX = getOrientation() == Configuration.ORIENTATION_PORTRAIT
                ? mPortraitLastIconX : mLandscapeLastIconX;
        mStartingIconY = getOrientation() == Configuration.ORIENTATION_PORTRAIT
                ? mPortraitLastIconY : mLandscapeLastIconY;
    }

    /**
     * Shows the composer card only when user is non-null and equals mOverlayUser, composerInfo has
     * content, this app is not the default dialer, and overlay windows are permitted. It builds a
     * holder, registers expand and shrink listeners on the large location and photo blocks and
     * their expanded copies, fills in the caller's name and avatar, adds the window, then binds
     * the content.
     */
    @SuppressLint("InflateParams")
    protected void addOverlayView(
            final Context context,
            final String user,
            CallComposerInfo composerInfo) {
        Logger.d(LOGTAG, "addOverlayView() for user:" + user + " composerInfo:" + composerInfo);
        if (user == null || user.equals(mOverlayUser) == false ||
                composerInfo == null || composerInfo.isEmpty() || PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context)) {
            Logger.d(LOGTAG, "addOverlayView() criteria not met. mOverlayUser:" +
                    mOverlayUser + " defaultPhoneDialer:" + PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context));
            return;
        }
        if (NewPermissionModelUtils.isOverlaySupported(context)) {
            mComposerInfo = composerInfo;
            mOverlayView = mLayoutInflater.inflate(R.layout.c_overlay_screen, null, false);
            final OverlayViewHolder holder = new OverlayViewHolder();
            mOverlayView.setTag(holder);
            holder.overlayAnimatedContainer =
                    mOverlayView.findViewById(R.id.overlay_screen_animated_container);
            holder.overlayAvatar = (ImageView) mOverlayView.findViewById(R.id.avatar_contact_image);
            holder.overlayMainText = (TextView) mOverlayView.findViewById(R.id.overlay_screen_maintext);
            holder.overlaySecondaryText =
                    (TextView) mOverlayView.findViewById(R.id.overlay_screen_secondarytext);
            holder.overlayImagesLargeLocation =
                    mOverlayView.findViewById(R.id.overlay_screen_images_large_location);
            holder.overlayImagesLargeLocationEx =
                    mOverlayView.findViewById(R.id.overlay_screen_images_large_location_ex);
            holder.overlayImagesLargeLocationImage =
                    (NetworkImageView) mOverlayView.findViewById(R.id.overlay_screen_images_large_location_image);
            holder.overlayImagesLargeLocationImageEx =
                    (NetworkImageView) mOverlayView.findViewById(R.id.overlay_screen_images_large_location_image_ex);
            holder.overlayImagesLargeLocationAddress = (TextView)
                    mOverlayView.findViewById(R.id.overlay_screen_images_large_location_address);
            holder.overlayImagesLargeLocationAddressEx = (TextView)
                    mOverlayView.findViewById(R.id.overlay_screen_images_large_location_address_ex);
            holder.overlayImagesLargePhoto =
                    mOverlayView.findViewById(R.id.overlay_screen_images_large_photo);
            holder.overlayImagesLargePhotoEx =
                    mOverlayView.findViewById(R.id.overlay_screen_images_large_photo_ex);
            holder.overlayImagesLargePhotoImage =
                    (ImageView) mOverlayView.findViewById(R.id.overlay_screen_images_large_photo_image);
            holder.overlayImagesLargePhotoImageEx =
                    (ImageView) mOverlayView.findViewById(R.id.overlay_screen_images_large_photo_image_ex);
            holder.overlayImportance = (TextView) mOverlayView.findViewById(R.id.overlay_screen_importance);

            // These listeners are stored in the holder's map, not set on the views.
            // processChildViewClick calls them when onTouch recognises a tap inside the matching
            // view.
            holder.clickListeners.put(holder.overlayImagesLargeLocation,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the compact block expands its expanded copy.
                            onExpandClick(v, mOverlayView.findViewById(R.id.overlay_screen_images_large_location_ex));
                        }
                    });

            holder.clickListeners.put(holder.overlayImagesLargeLocationEx,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the expanded copy collapses that same copy.
                            onShrinkClick(v, holder.overlayImagesLargeLocationEx);
                        }
                    });

            holder.clickListeners.put(holder.overlayImagesLargePhoto,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onExpandClick(v, mOverlayView.findViewById(R.id.overlay_screen_images_large_photo_ex));
                        }
                    });

            holder.clickListeners.put(holder.overlayImagesLargePhotoEx,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onShrinkClick(v, holder.overlayImagesLargePhotoEx);
                        }
                    });

            DBUtils.compileUserDetails(mContext, user, holder.overlayMainText, null, holder.overlayAvatar);
            // The card takes touches through onTouch, which handles dragging, swiping it away and
            // tap routing.
            mOverlayView.setOnTouchListener(this);
            setOverlayViewParameters(mOverlayView);
            // The layout params that setOverlayViewParameters stored on the view are the ones
            // handed to addView.
            mWindowService.addView(mOverlayView, mOverlayView.getLayoutParams());
            // Bound after addView because bindView ends with updateViewLayout, which WindowManager
            // rejects for a view that is not attached.
            bindView(holder, composerInfo);
        } else {
            Logger.d(LOGTAG, "addOverlayView() Missing overlay permission; cannot show the overlay");
        }
    }

    /**
     * Gravity is CENTER unless the device has a composer placement, whose gravity string may be
     * "top", "bottom" or "center". Any other string leaves the default gravity of a new
     * LayoutParams. Under CENTER gravity, y is an offset from the screen centre, so getOverlayPosY
     * moves the card up or down. Width is the display width minus one margin, for example 1080 -
     * 20 = 1060.
     */
    public void setOverlayViewParameters(View view) {
        WindowManager.LayoutParams layoutParams = createWindowManagerLayoutParams(true, true);

        if (!mIsVBDDevice) {
            layoutParams.gravity = Gravity.CENTER;
        } else if (mOverlayViewVBDPosition.mGravity.equals("top")) {
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if (mOverlayViewVBDPosition.mGravity.equals("bottom")) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if (mOverlayViewVBDPosition.mGravity.equals("center")) {
            layoutParams.gravity = Gravity.CENTER;
        }

        // Saved slot 0, 1 or 2, written when the user drops a dragged card. The default is 1, the
        // middle.
        int overlaySPPos = mPrefs.getInt("SETTINGS_CALL_OVERLAY_POSITION", 1);
        layoutParams.y = getOverlayPosY(overlaySPPos);

        int overlayMargin = (int) (mResources.getDimension(R.dimen.c_incoming_overlay_margin));
        layoutParams.width = mDisplayWidth - overlayMargin;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Maps a slot to a y offset from centre. Example with height 1920: slot 0 gives -480, slot 1
     * gives 0, slot 2 gives 480, and any other value gives 0. On devices with a composer
     * placement, the slot is ignored and the placement's fixed composer margin is returned.
     */
    private int getOverlayPosY(int overlaySPPos) {
        int overlayPosY = 0;
        if (!mIsVBDDevice) {
            switch (overlaySPPos) {
                case 0:
                    overlayPosY = -(mDisplayHeight / 4);
                    break;
                case 1:
                    overlayPosY = 0;
                    break;
                case 2:
                    overlayPosY = (mDisplayHeight / 4);
                    break;
                default:
                    overlayPosY = 0;
                    break;
            }
        } else {
            overlayPosY = mOverlayViewVBDPosition.mComposerMargin;
        }
        return overlayPosY;
    }

    /**
     * Skipped when this app is the default dialer or overlays are not permitted. Stores user and
     * time so onOrientationChange can re-add the icon. Any existing icon, drop zone and tooltip
     * are removed first so windows are not duplicated. Saved positions are reloaded, then the drop
     * zone window is added, followed by the icon window.
     */
    @SuppressLint("InflateParams")
    public void addOverlayIcon(final Context context, String user, long addIconTime) {
        Logger.d(LOGTAG, "addOverlayIcon");
        if (PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context) ||
                NewPermissionModelUtils.isOverlaySupported(context) == false) {
            return;
        }
        mIconUserNumber = user;
        mAddIconTime = addIconTime;
        removeOverlayIconView();
        initOverlayIconPosition();
        mDropZoneView = mLayoutInflater.inflate(R.layout.c_drop_zone, null, false);
        setDropZoneTopParameters(mDropZoneView);
        mWindowService.addView(mDropZoneView, mDropZoneView.getLayoutParams());

        mOverlayIconView = mLayoutInflater.inflate(R.layout.c_overlay_icon, null, false);

        // A device drawable id of null or 0 means no override, so the layout's own background
        // stays.
        Integer inCallIcon = ICPlusInitImpl.getDeviceCapsUtils().getDrawable("incall_icon");

        View iconView = mOverlayIconView.findViewById(R.id.incall_icon);
        if (inCallIcon != null && inCallIcon != 0 && iconView != null) {
            iconView.setBackgroundResource(inCallIcon);
        }

        mIconBadge = (TextView) mOverlayIconView.findViewById(R.id.incall_icon_badge);
        // mOverlayIconView is already assigned above, so the null check in updateIconBadgeCount
        // passes and the badge gets the current sharing count.
        updateIconBadgeCount(HistoryAPIUtils.getInCallSharingCounter(user));

        final OverlayIconViewHolder holder = new OverlayIconViewHolder();
        holder.overlayIcon = iconView;
        // As with the card, a tap on the icon reaches this listener through processChildViewClick.
        // It opens in-call sharing.
        holder.clickListeners.put(holder.overlayIcon,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        overlayIconClick(context);
                    }
                });
        mOverlayIconView.setTag(holder);
        mOverlayIconView.setOnTouchListener(this);
        setOverlayIconParameters(mOverlayIconView);
        mWindowService.addView(mOverlayIconView, mOverlayIconView.getLayoutParams());

        // The tutorial is only considered when the device capabilities enable tooltips.
        if (ICPlusInitImpl.getDeviceCapsUtils().isTutorialsTooltipsEnabled()) {
            showTutorialActivity();
        }
    }

    /**
     * Shows the in-call tutorial at most once. The preference is set to false before launching,
     * and the tutorial only appears after setup is complete. FLAG_ACTIVITY_NEW_TASK is needed to
     * start an activity from a context that may not be an Activity, and FLAG_ACTIVITY_CLEAR_TASK
     * clears whatever task the activity would join.
     */
    private void showTutorialActivity() {
        if (mPrefs.getBoolean("SETTINGS_TUTORIAL_INCALL", true)
                && COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWizardComplete(mContext)) {
            mPrefs.edit().putBoolean("SETTINGS_TUTORIAL_INCALL", false).apply();
            Intent tutorialIntent = new Intent(mContext, TutorialActivity.class);
            tutorialIntent.putExtra("TUTORIAL_LAYOUT_ID", TutorialActivity.TUTORIAL_INCALL);
            tutorialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(tutorialIntent);
        }
    }

    /**
     * The icon uses TOP|LEFT gravity, so its layout x and y are pixel offsets from the top-left.
     * moveView and checkIntersect compare these offsets directly with the display size. The icon
     * may show over the lock screen but does not wake the screen.
     */
    public void setOverlayIconParameters(View view) {
        WindowManager.LayoutParams layoutParams = createWindowManagerLayoutParams(true, false);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.x = mStartingIconX;
        layoutParams.y = mStartingIconY;
        view.setLayoutParams(layoutParams);
    }

    /**
     * The drop zone covers the full width and height but starts parked off-screen at x = -width.
     * showDropzoneView treats x == 0 as shown and any other x as hidden, so this starting x means
     * hidden.
     */
    public void setDropZoneTopParameters(View view) {
        WindowManager.LayoutParams layoutParams = createWindowManagerLayoutParams(true, false);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = mDisplayWidth;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.x = -layoutParams.width;
        layoutParams.y = -layoutParams.height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Replaces any earlier camera window. With overlay permission, it inflates the preview and
     * registers two listeners. The close button synchronously broadcasts ACTION_VS_CLOSE; a tap
     * elsewhere in the container broadcasts ACTION_VS_CLOSE_CAMERA_OVERLAY with
     * EXTRA_LAUNCH_VS_ACTIVITY set. It then adds the window and passes the SurfaceView holder to
     * the capture API and the GLSurfaceView to the renderer. Without permission, a video-share
     * notification is shown instead.
     */
    @SuppressLint("InflateParams")
    public void addCameraOverlay(final Context context, String remote) {
        removeCameraView();
        if (NewPermissionModelUtils.isOverlaySupported(context)) {
            mCameraView = mLayoutInflater.inflate(R.layout.c_overlay_videoshare, null, false);
            OverlayVideoshareViewHolder holder = new OverlayVideoshareViewHolder();
            holder.closeButton = mCameraView.findViewById(R.id.overlay_video_close_btn);
            holder.clickListeners.put(holder.closeButton,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                            // sendBroadcastSync runs the matching local receivers before it
                            // returns, so the close is handled inside this tap.
                            localBroadcastManager.sendBroadcastSync(
                                    new Intent(mContext, RCSService.class).setAction("ACTION_VS_CLOSE"));
                        }
                    });
            holder.container = mCameraView.findViewById(R.id.overlay_video_container);
            holder.clickListeners.put(holder.container,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                            localBroadcastManager.sendBroadcastSync(
                                    new Intent(mContext, RCSService.class)
                                            .putExtra("EXTRA_LAUNCH_VS_ACTIVITY", true)
                                            .setAction("ACTION_VS_CLOSE_CAMERA_OVERLAY"));
                        }
                    });

            mCameraView.setTag(holder);
            mCameraView.setOnTouchListener(this);
            setCameraOverlayParameters(mCameraView);
            mWindowService.addView(mCameraView, mCameraView.getLayoutParams());
            SurfaceView surfaceView = (SurfaceView) mCameraView.findViewById(R.id.vs_camera);
            VideoCaptureAPI.setSurfaceHolder(surfaceView.getHolder());
            GLSurfaceView glSurfaceView = (GLSurfaceView) mCameraView.findViewById(R.id.vs_gl_surface);
            VideoRendererAPI.init(glSurfaceView);
        } else {
            CallPlusNotifications.showVideoShareNotification(context, remote);
        }
    }

    /**
     * A fixed-size preview at the top-left with y = TOP_OVERLAY_MARGIN; x keeps the default 0. It
     * may show over the lock screen and turns the screen on.
     */
    private void setCameraOverlayParameters(View view) {
        WindowManager.LayoutParams layoutParams = createWindowManagerLayoutParams(true, true);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = mResources.getDimensionPixelSize(R.dimen.c_camera_overlay_width);
        layoutParams.height = mResources.getDimensionPixelSize(R.dimen.c_camera_overlay_heigth);
        layoutParams.y = (int) TOP_OVERLAY_MARGIN;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Replaces the composer card with an undo bar. A tap within 3 seconds cancels the timer and
     * rebuilds the card for mOverlayUser from the last mComposerInfo. If the timer finishes first,
     * both are cleared so the card cannot come back, and the bar is removed.
     */
    @SuppressLint("InflateParams")
    public void addOverlayUndoToast(final Context context) {
        removeOverlayView();
        if (NewPermissionModelUtils.isOverlaySupported(context)) {
            mOverlayView = mLayoutInflater.inflate(R.layout.c_overlay_undo_toast, null, false);

            final OverlayUndoToastViewHolder holder = new OverlayUndoToastViewHolder();
            holder.overlayUndoBtn = mOverlayView.findViewById(R.id.c_undo_btn);

            holder.clickListeners.put(holder.overlayUndoBtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires the user and composer info that the timer clears, so a late tap
                    // after expiry does nothing.
                    if (!TextUtils.isEmpty(mOverlayUser) && mComposerInfo != null) {
                        mUndoToastRemoveTimer.cancel();
                        removeOverlayView();
                        // Passing mOverlayUser itself satisfies addOverlayView's user check.
                        addOverlayView(context, mOverlayUser, mComposerInfo);
                    }
                }
            });

            mOverlayView.setTag(holder);
            mOverlayView.setOnTouchListener(this);

            setOverlayUndoToastParameters(mOverlayView);
            mWindowService.addView(mOverlayView, mOverlayView.getLayoutParams());

            //Start a timer to auto remove the undo button.
            mUndoToastRemoveTimer = new CountDownTimer(3000L, 3000L) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Checks the tag, so a card that already replaced the bar through undo is left
                    // in place.
                    if (mOverlayView != null && mOverlayView.getTag() instanceof OverlayUndoToastViewHolder) {
                        mComposerInfo = null;
                        // A null user makes later addOverlayView and updateView calls refuse until
                        // resetUser sets a user again.
                        resetUser(null);
                        removeOverlayView();
                    }
                }
            };
            mUndoToastRemoveTimer.start();
        }
    }

    /**
     * Not shown over the lock screen and does not wake the screen. It is full width and sits the
     * undo top margin below TOP_OVERLAY_MARGIN.
     */
    private void setOverlayUndoToastParameters(View view) {
        WindowManager.LayoutParams layoutParams = createWindowManagerLayoutParams(false, false);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.y = (int) TOP_OVERLAY_MARGIN
                + mResources.getDimensionPixelSize(R.dimen.c_overlay_undo_toast_top_margin);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Location is bound first because its no-address branch clears the secondary text, and the
     * subject written later overwrites that. The photo uses the full original path when
     * read-storage permission is granted, otherwise the resized copy. Reapplying
     * setOverlayViewParameters builds fresh params, so x returns to 0 and y to the saved slot
     * before the window is re-laid out for the new content. The card must be attached.
     */
    public void bindView(OverlayViewHolder holder, CallComposerInfo composerInfo) {
        showLocation(holder, composerInfo.location, composerInfo.locationAddress);
        showPicture(holder, composerInfo.fileInfo == null ? null :
                (NewPermissionModelUtils.checkReadStoragePermission(mContext) ?
                        composerInfo.fileInfo.path :
                        composerInfo.fileInfo.resizedFilePath));
        showImportanceAndSubject(holder, composerInfo.importance, composerInfo.subject);
        setOverlayViewParameters(mOverlayView);
        mWindowService.updateViewLayout(mOverlayView, mOverlayView.getLayoutParams());
    }

    /**
     * The location block shows only when both coordinates are non-null and pass
     * DBUtils.isValidLocation; otherwise it is GONE. A given address goes into both the compact
     * and expanded labels. Without one, it is filled in asynchronously from the coordinates. Both
     * map image views get the same URL and loader.
     */
    public void showLocation(OverlayViewHolder holder,
                             Pair<Double, Double> loc,
                             String address) {
        if (loc != null && loc.first != null && loc.second != null &&
                DBUtils.isValidLocation(loc.first, loc.second)) {
            if (TextUtils.isEmpty(address)) {
                Logger.d(LOGTAG, "Adding the address in the showLocation; address not present case. Loc("
                        + loc.first
                        + "," + loc.second
                        + ")");
                // Clears the subject line while the address is looked up. When bindView calls
                // this, showImportanceAndSubject refills it afterwards if a subject exists.
                holder.overlaySecondaryText.setText("");
                LocationUtils.setAsynchLocationAddressTextSingleLine(mContext,
                        holder.overlayImagesLargeLocationAddress,
                        holder.overlayImagesLargeLocationAddressEx,
                        new LatLng(loc.first.doubleValue(), loc.second.doubleValue()));
            } else {
                holder.overlayImagesLargeLocationAddress.setText(address);
                Logger.d(LOGTAG, "Adding the address in the showLocation; address present case");
                holder.overlayImagesLargeLocationAddressEx.setText(address);
            }
            CustomImageLoader imageLoader = LocationUtils.getImageLoaderForTheLocation(mContext);
            holder.overlayImagesLargeLocation.setVisibility(View.VISIBLE);
            String imageUrl = LocationUtils.getImageUrlForTheLocation(loc);
            holder.overlayImagesLargeLocationImage.setImageUrl(
                    imageUrl, imageLoader);
            holder.overlayImagesLargeLocationImageEx.setImageUrl(
                    imageUrl, imageLoader);
        } else {
            holder.overlayImagesLargeLocation.setVisibility(View.GONE);
        }
    }

    /**
     * The importance marker shows only for Boolean.TRUE; null or false hides it. The subject is
     * HTML-encoded before it goes into the format string, so Html.fromHtml shows characters such
     * as "<b>" as text. A resource flag chooses one line or up to 10. An empty or null subject
     * leaves the text as it was.
     */
    public void showImportanceAndSubject(OverlayViewHolder holder,
                                         Boolean importance,
                                         String subject) {
        if (Boolean.TRUE.equals(importance)) {
            holder.overlayImportance.setVisibility(View.VISIBLE);
        } else {
            holder.overlayImportance.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(subject)) {
            Spanned subjectSpanned = Html.fromHtml(
                    (mContext.getString(R.string.c_call_subject_prefix_plus, TextUtils.htmlEncode(subject))));
            holder.overlaySecondaryText.setText(subjectSpanned);
            boolean singleLineInOverlaySubject = mContext.getResources().getBoolean(R.bool.c_single_line_subject_in_overlay);
            holder.overlaySecondaryText.setMaxLines(singleLineInOverlaySubject ? 1 : 10);
            holder.overlaySecondaryText.setSingleLine(singleLineInOverlaySubject);
        }
    }

    /**
     * Strings starting with "content" are parsed as a URI and loaded through BitmapUtils; any
     * other string is decoded as a file path. BitmapFactory.decodeFile returns null for a file it
     * cannot decode, and that, like a null or empty path, hides the photo block. The compact and
     * expanded views share one bitmap.
     */
    public void showPicture(OverlayViewHolder holder, String picture) {
        Bitmap bitmap = null;
        if (picture != null && !picture.isEmpty()) {
            if (picture.startsWith("content")) {
                bitmap = BitmapUtils.loadBitmap(mContext, Uri.parse(picture), 0, 0, 0, 0);
            } else {
                bitmap = BitmapFactory.decodeFile(picture);
            }
        }
        if (bitmap != null) {
            holder.overlayImagesLargePhoto.setVisibility(View.VISIBLE);
            holder.overlayImagesLargePhotoImage.setImageBitmap(bitmap);
            holder.overlayImagesLargePhotoImageEx.setImageBitmap(bitmap);
        } else {
            holder.overlayImagesLargePhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Exceptions from removeView, such as for a view that is no longer attached, are ignored. The
     * field is cleared in finally either way, so repeated calls do nothing and the next add starts
     * fresh.
     */
    public void removeOverlayView() {
        if (mOverlayView != null) {
            try {
                mWindowService.removeView(mOverlayView);
            } catch (Exception ignore) {
            } finally {
                mOverlayView = null;
            }
        }
    }

    /**
     * The drop zone and tooltip are only removed when an icon was present; each field is cleared
     * in finally even if removal throws.
     */
    public void removeOverlayIconView() {
        if (mOverlayIconView != null) {
            try {
                mWindowService.removeView(mOverlayIconView);
                Logger.d(LOGTAG, "Removing mOverlayIconView");
            } catch (Exception e) {
                Logger.d(LOGTAG, "Exception removing mOverlayIconView", e);
            } finally {
                mOverlayIconView = null;
            }
            if (mDropZoneView != null) {
                try {
                    mWindowService.removeView(mDropZoneView);
                } catch (Exception ignore) {
                } finally {
                    mDropZoneView = null;
                }
            }
            removeOverlayIconTooltip();
        }
    }

    private void removeOverlayIconTooltip() {
        if (mOverlayIconTooltipView != null) {
            try {
                mWindowService.removeView(mOverlayIconTooltipView);
            } catch (Exception ignore) {
            } finally {
                mOverlayIconTooltipView = null;
            }
        }
    }

    /**
     * Clears mCameraView even when removal fails, so isCameraOverlayOn reports false afterwards.
     */
    public void removeCameraView() {
        if (mCameraView != null) {
            try{
                mWindowService.removeView(mCameraView);
                Logger.d(LOGTAG, "Removing CameraOverlay");
            } catch (Exception e) {
                Logger.d(LOGTAG, "Exception removing CameraOverlay", e);
            } finally {
                mCameraView = null;
            }
        }
    }

    public boolean isCameraOverlayOn() {
        return mCameraView != null;
    }

    /**
     * Returns true for down, up, cancel and move so the window keeps receiving the gesture, and
     * false for other actions.
     */
    @Override
	@SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Only icon events reach the long-press detector, so only the icon can raise
        // mOverlayIconLongClick.
        if (v.getTag() instanceof OverlayIconViewHolder) {
            mLongPressGestureDetector.onTouchEvent(event);
        }
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        boolean bRet = true;
        boolean bClick = false;
        // viewPoint is the window's layout x and y, which match the screen position only for
        // TOP|LEFT windows; for the CENTER-gravity card they are offsets from the centre.
        Point viewPoint = getViewPosition(v);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownTime = event.getEventTime();
                mLastDownX = x;
                mLastDownY = y;
                mLastDownViewX = viewPoint.x;
                mLastDownViewY = viewPoint.y;
                mCouldBeClick = true;
                mOverlayIconLongClick = false;
                // Any touch on the icon or the tooltip dismisses the tooltip.
                if ((v.getTag() instanceof OverlayIconViewHolder) || (v.getTag() instanceof OverlayIconTooltipViewHolder)) {
                    removeOverlayIconTooltip();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A long press lasts longer than the tap timeout, so bClick stays false below and
                // the icon's tap listener does not also run in that case.
                if (mOverlayIconLongClick == true) {
                    overlayIconClick(mContext);
                }
                // A tap is a release within the slop of the down point and sooner than the tap
                // timeout. For example, with a 100 ms timeout and slop 8, a release 80 ms after
                // down with 3 px of drift counts as a tap.
                if (mCouldBeClick && isInClickRange(x, y)) {
                    if (event.getEventTime() - mLastDownTime < CLICK_THRESHOLD) {
                        bClick = true;
                    }
                }
                // fall through: an up event that is not a click is finished like a cancel
            case MotionEvent.ACTION_CANCEL:
                // On ACTION_CANCEL, bClick is still false, so a cancel follows the same path as
                // the end of a drag: the card snaps, and the icon position is saved or a zone
                // action runs.
                Object tag = v.getTag();
                if (bClick) {
                    if (tag instanceof OverlayViewHolder) {
                        // The card uses getLocationOnScreen because its layout x and y are offsets
                        // from the centre. The other windows are TOP|LEFT, so subtracting the
                        // layout position from the raw point gives a point inside the window.
                        int[] outLoc = new int[2];
                        v.getLocationOnScreen(outLoc);
                        processChildViewClick(
                                v, (ClickableChildViewHolder) tag, x - outLoc[0], y - outLoc[1]);
                    } else if ((tag instanceof OverlayIconViewHolder)) {
                        processChildViewClick(
                                v, (ClickableChildViewHolder) tag, x - viewPoint.x, y - viewPoint.y);
                    } else if (tag instanceof OverlayVideoshareViewHolder) {
                        processChildViewClick(
                                v, (ClickableChildViewHolder) tag, x - viewPoint.x, y - viewPoint.y);
                    } else if (tag instanceof OverlayUndoToastViewHolder) {
                        processChildViewClick(
                                v, (ClickableChildViewHolder) tag, x - viewPoint.x, y - viewPoint.y);
                    }
                } else if (tag instanceof OverlayViewHolder) {
                    // Release after dragging the card. More than half the display width to the
                    // left or right animates it off that side. Otherwise y is compared with
                    // ±height/6 to pick a slot. Example with height 1920, threshold 320: y = -400
                    // gives slot 0 (-480), y = 100 gives slot 1 (0), y = 350 gives slot 2 (480).
                    boolean bLeavingScreen = false;
                    int yCheckThreshold = mDisplayHeight / 6;
                    int overlaySPPosition = 1;

                    if (isLeavingLeft(viewPoint, v)) {
                        Logger.d(LOGTAG, "Leaving left!!");
                        // The last argument selects the direction: true for the left exit, false
                        // for the right.
                        AnimUtils.removeOverlayAnimation(this, v, v, viewPoint.x, mDisplayWidth, true);
                        bLeavingScreen = true;
                    } else if (isLeavingRight(viewPoint, v)) {
                        Logger.d(LOGTAG, "Leaving right!!");
                        AnimUtils.removeOverlayAnimation(this, v, v, viewPoint.x, mDisplayWidth, false);
                        bLeavingScreen = true;
                    } else if (viewPoint.y < -yCheckThreshold) {
                        overlaySPPosition = 0;
                    } else if (viewPoint.y > yCheckThreshold) {
                        overlaySPPosition = 2;
                    }

                    // The chosen slot is saved so later cards and onShrinkClick return to it, and
                    // the card animates to that slot's y.
                    if (!bLeavingScreen) {
                        int yDropPosition = getOverlayPosY(overlaySPPosition);
                        mPrefs.edit().putInt("SETTINGS_CALL_OVERLAY_POSITION", overlaySPPosition).apply();
                        AnimUtils.centerOverlayAnimation(this, v, viewPoint, yDropPosition);
                    }
                } else if ((tag instanceof OverlayIconViewHolder)) {
                    // Release of the icon: overlap with the top zone asks RCSService to hide the
                    // icon, overlap with the bottom zone opens in-call sharing, and otherwise the
                    // position is saved under the current orientation. Only preferences change
                    // here; initOverlayIconPosition reloads them on the next add.
                    if (mDropZoneTopLastIsIntersect) {
                        Logger.d(LOGTAG, "Icon should be hidden!!!");
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                        localBroadcastManager.sendBroadcastSync(
                                new Intent(mContext, RCSService.class).setAction("ACTION_HIDE_OVERLAY_ICON"));
                    } else if (mDropZoneBottomLastIsIntersect) {
                        Logger.d(LOGTAG, "Start incall share!!!");
                        overlayIconClick(mContext);
                    } else if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        mPrefs.edit().putInt("OVERLAY_PORTRAIT_ICON_X", viewPoint.x).apply();
                        mPrefs.edit().putInt("OVERLAY_PORTRAIT_ICON_Y", viewPoint.y).apply();
                    } else {
                        mPrefs.edit().putInt("OVERLAY_LANDSCAPE_ICON_X", viewPoint.x).apply();
                        mPrefs.edit().putInt("OVERLAY_LANDSCAPE_ICON_Y", viewPoint.y).apply();
                    }
                }
                // Every release or cancel hides the drop zone. This does nothing when it is
                // already parked or absent.
                showDropzoneView(mDropZoneView, false);
                break;
            // In this branch bClick means "move the window". Once the finger leaves the slop or
            // holds past the tap timeout, mCouldBeClick turns false and the window follows the
            // finger from then on. Within the slop and before the timeout, the window stays still
            // so tap jitter does not move it.
            case MotionEvent.ACTION_MOVE:
                boolean bInClickRange = isInClickRange(x, y);
                if (mCouldBeClick) {
                    if (bInClickRange) {
                        if (event.getEventTime() - mLastDownTime > CLICK_THRESHOLD) {
                            mCouldBeClick = false;//click consumed trigger moving
                            bClick = true;
                        }
                    } else {
                        //out of click range
                        mCouldBeClick = false;
                        bClick = true;
                    }
                } else {
                    //not a click: trigger moving
                    bClick = true;
                }
                // A pending long press survives only while the finger stays within the slop of the
                // down point.
                if (mOverlayIconLongClick == true) {
                    mOverlayIconLongClick = bInClickRange;
                }
                if (bClick) {
                    moveView(v, x, y);
                }
                // Overlap flags are recomputed from the icon's current layout on every move and
                // copied into the enabled state of the two zone views.
                if (mDropZoneView != null) {
                    mDropZoneTopLastIsIntersect = checkIntersect(mOverlayIconView, true);
                    mDropZoneView.findViewById(R.id.dropzone_top).setEnabled(mDropZoneTopLastIsIntersect);
                    mDropZoneBottomLastIsIntersect = checkIntersect(mOverlayIconView, false);
                    mDropZoneView.findViewById(R.id.dropzone_bottom).setEnabled(mDropZoneBottomLastIsIntersect);
                }
                break;
            default:
                bRet = false;
                break;
        }
        return bRet;
    }

    /**
     * Only tested in portrait; landscape always returns false. Top overlap means the icon's top y
     * is less than the zone height. Bottom overlap means the icon's bottom, y plus icon side, is
     * past display height minus zone height. Example with height 1920, zone 200 and icon 150: top
     * when y < 200, bottom when y > 1570.
     */
    private boolean checkIntersect(View icon, boolean topDropZone) {
        boolean intersects = true;
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) icon.getLayoutParams();
            if (topDropZone) {
                if (wlp.y >= mDropZoneHeight) {
                    intersects = false;
                }
            } else {
                if (wlp.y + mIconSide <= mDisplayHeight - mDropZoneHeight) {
                    intersects = false;
                }
            }
        } else {
            intersects = false;
        }
        return intersects;
    }

    /**
     * Compares layout x with half the display width. For the CENTER-gravity card, x is an offset
     * from the centre, so at width 1080, x < -540 means the card's centre has passed the left
     * screen edge.
     */
    private boolean isLeavingLeft(Point vp, View v) {
        return vp.x < -(mDisplayWidth >> 1);
    }

    private boolean isLeavingRight(Point vp, View v) {
        return vp.x > (mDisplayWidth >> 1);
    }

    /**
     * Returns null when the view or its layout params are null.
     */
    protected Point getViewPosition(View v) {
        Point vp = null;
        if (v != null) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if (lp != null) {
                vp = new Point();
                vp.x= lp.x;
                vp.y= lp.y;
            }
        }
        return vp;
    }

    /**
     * Distance is measured from the ACTION_DOWN point and must be strictly less than the slop.
     * Example with slop 8 (squared 64): drift (5,5) gives 50 and is in range; drift (6,6) gives 72
     * and is not.
     */
    public boolean isInClickRange(int currX, int currY) {
        boolean bRet = false;
        int dispXlenSquare = currX - mLastDownX;
        dispXlenSquare *= dispXlenSquare;
        int dispYlenSquare = currY - mLastDownY;
        dispYlenSquare *= dispYlenSquare;
        if (dispXlenSquare + dispYlenSquare < mClickPixelSquareThreshold) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * The tentative position is the layout position at down plus the finger's displacement.
     * Example: down at raw (500,800) with the icon at (910,380); the finger at (450,900) gives
     * (860,480). The card follows in x always and in y only without a composer placement. The icon
     * and camera update each axis only while it is strictly inside its bounds, so they stop at an
     * edge. The undo bar never moves, and other tags move freely.
     */
    protected void moveView(View v, int currX, int currY) {
        Integer newX = null;
        Integer newY = null;
        int tentNewX = mLastDownViewX + (currX - mLastDownX);
        int tentNewY = mLastDownViewY + (currY - mLastDownY);
        if (v.getTag() instanceof OverlayViewHolder) {
            newX = tentNewX;
            if (!mIsVBDDevice) {
                newY = tentNewY;
            }
        } else if ((v.getTag() instanceof OverlayIconViewHolder)) {
            // The drop zone appears when an icon drag reaches this point in portrait; in landscape
            // this call hides it.
            showDropzoneView(mDropZoneView, getOrientation() == Configuration.ORIENTATION_PORTRAIT);
            if (tentNewX > 0 && tentNewX < mDisplayWidth - mIconSide) {
                newX = tentNewX;
            }
            if (tentNewY > TOP_OVERLAY_MARGIN && tentNewY < mDisplayHeight - BOTTOM_OVERLAY_MARGIN) {
                newY = tentNewY;
            }
        } else if (v.getTag() instanceof OverlayVideoshareViewHolder) {
            if (tentNewX > 0
                    && tentNewX < mDisplayWidth - (int) (mResources.getDimension(R.dimen.c_camera_overlay_width))) {
                newX = tentNewX;
            }
            if (tentNewY > TOP_OVERLAY_MARGIN
                    && tentNewY < mDisplayHeight - (int) (mResources.getDimension(R.dimen.c_camera_overlay_heigth))) {
                newY = tentNewY;
            }
        } else if (v.getTag() instanceof OverlayUndoToastViewHolder) {
            //Undo toast isn't movable
        } else {
            newX = tentNewX;
            newY = tentNewY;
        }

        // Null coordinates keep the current layout value in updateViewLayout.
        updateViewLayout(v, newX, newY, null, null);
    }

    /**
     * A layout x of 0 marks the zone as shown. Showing moves it to (0,0) and makes it visible;
     * hiding parks it at (-width, -height) and sets it GONE. With height MATCH_PARENT (-1), the
     * parked y is 1, and only x is used as the marker. Each branch acts only on a real state
     * change, so calls on every move event do not re-layout. An IllegalArgumentException from
     * updateViewLayout is logged.
     */
    private void showDropzoneView(View dropZoneView, boolean show) {
        if (show) {
            if (dropZoneView != null && ((WindowManager.LayoutParams) dropZoneView.getLayoutParams()).x != 0) {
                dropZoneView.setVisibility(View.VISIBLE);
                WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) dropZoneView.getLayoutParams();
                wlp.x = 0;
                wlp.y = 0;
                dropZoneView.setLayoutParams(wlp);
                dropZoneView.requestLayout();
                try {
                    mWindowService.updateViewLayout(dropZoneView, dropZoneView.getLayoutParams());
                } catch (IllegalArgumentException e) {
                    Logger.d(LOGTAG, "Maybe hideicon removal is triggered from both here and RCSService", e);
                }
            }
        } else {
            if (dropZoneView != null && ((WindowManager.LayoutParams) dropZoneView.getLayoutParams()).x == 0) {
                dropZoneView.setVisibility(View.GONE);
                WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) dropZoneView.getLayoutParams();
                wlp.x = -wlp.width;
                wlp.y = -wlp.height;
                dropZoneView.setLayoutParams(wlp);
                dropZoneView.requestLayout();
                try {
                    mWindowService.updateViewLayout(dropZoneView, dropZoneView.getLayoutParams());
                } catch (IllegalArgumentException e) {
                    Logger.d(LOGTAG, "Maybe hideicon removal is triggered from both here and RCSService", e);
                }
            }
        }
    }

    /**
     * Null x or y keeps the current value. Width and height apply only when positive, so
     * MATCH_PARENT and WRAP_CONTENT cannot be set here. The view's own params object is changed in
     * place before it is pushed. An IllegalArgumentException, for example for a detached view, is
     * logged.
     */
    public void updateViewLayout(View view, Integer x, Integer y, Integer width, Integer height) {
        if (view != null) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            if (x != null) {
                lp.x = x;
            }
            if (y != null) {
                lp.y = y;
            }
            if (width != null && width > 0) {
                lp.width = width;
            }
            if (height != null && height > 0) {
                lp.height = height;
            }
            try {
                mWindowService.updateViewLayout(view, lp);
            } catch (IllegalArgumentException e) {
                Logger.d(LOGTAG, "", e);
            }

        }
    }

    /**
     * Null arguments do not clear a staged value, so the last staged coordinate stays until
     * overwritten. Before anything is staged, the fields are null and applying them changes
     * nothing.
     */
    public void updateOverlayViewXY(Integer x, Integer y) {
        if (x != null) {
            mNewOverlayX = x;
        }
        if (y != null) {
            mNewOverlayY = y;
        }
    }

    /**
     * Applies the staged card coordinates to the given view.
     */
    public void updateOverlayViewLayout(View view2animate) {
        updateViewLayout(view2animate, mNewOverlayX, mNewOverlayY, null, null);
    }

    /**
     * Staging for the icon, with the same null rules as the card staging.
     */
    public void updateIconXY(Integer x, Integer y) {
        if (x != null) {
            mNewIconX = x;
        }
        if (y != null) {
            mNewIconY = y;
        }
    }

    public void updateIconViewLayout(View view2animate) {
        updateViewLayout(view2animate, mNewIconX, mNewIconY, null, null);
    }

    /**
     * Pushes the card's current params, for callers that changed them directly; does nothing when
     * no card exists.
     */
    public void updateOverlayView() {
        if (mOverlayView != null) {
            mWindowService.updateViewLayout(mOverlayView, mOverlayView.getLayoutParams());
        }
    }

    /**
     * Depth-first search from v for the innermost registered view containing the point. GONE views
     * are skipped. A view with a listener qualifies when its global visible rect contains the
     * point; its children are tried first and it handles the tap only if none does. A view without
     * a listener just passes the search to its children. Children are walked from the highest
     * index down. The first index tried equals the child count, for which getChildAt returns null
     * and the call returns false. It returns true once a listener has run, which stops the search
     * of sibling views.
     */
    private boolean processChildViewClick(View v, ClickableChildViewHolder holder, int currX, int currY) {
        boolean bRet = false;
        if (v != null) {
            if (!(v.getVisibility() == View.GONE)) {
                View.OnClickListener listener = holder.clickListeners.get(v);
                if (listener != null) {
                    Rect r = new Rect();
                    if (v.getGlobalVisibleRect(r) && r.contains(currX, currY)) {
                        if (v instanceof ViewGroup) {
                            int lenChild = ((ViewGroup) v).getChildCount();
                            for (int i = lenChild; i >= 0; --i) {
                                if (processChildViewClick(((ViewGroup) v).getChildAt(i), holder, currX, currY)) {
                                    bRet = true;
                                    break;
                                }
                            }
                        }
                        if (!bRet) {
                            listener.onClick(v);
                            bRet = true;
                        }
                    }
                } else if (v instanceof ViewGroup) {
                    int lenChild = ((ViewGroup) v).getChildCount();
                    for (int i = lenChild; i >= 0; --i) {
                        if (processChildViewClick(((ViewGroup) v).getChildAt(i), holder, currX, currY)) {
                            bRet = true;
                            break;
                        }
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Removes the card and adds it back with the same view and layout params; mOverlayView keeps
     * its reference.
     */
    public void resetOverlay() {
        if (mOverlayView != null) {
            mWindowService.removeView(mOverlayView);
            mWindowService.addView(mOverlayView, mOverlayView.getLayoutParams());
        }
    }

    /**
     * Recentres the card to y 0 and sizes a spacer so the expanded content fills the display
     * height minus the expanded margin. Example with height 1920, expanded margin 100, location
     * block 400 and header 200: spacer 1920 - 700 = 1220, expanded copy 400 + 1220 - 20 = 1600
     * with a 20 margin, and outer container 1820. It reads current measured heights, so the card
     * must already be laid out.
     */
    private void onExpandClick(
            final View clickedView,
            final View expandableContainer) {
        Logger.d(LOGTAG, "Overlay Expand clicked");
        if (mOverlayView != null) {
            AnimUtils.centerOverlayAnimation(this,
                    mOverlayView,
                    getViewPosition(mOverlayView),
                    0);
            final View expandableView =
                    mOverlayView.findViewById(R.id.overlay_screen_expandable_container);
            final View locationView =
                    mOverlayView.findViewById(R.id.overlay_screen_images_large);
            final View headerView =
                    mOverlayView.findViewById(R.id.overlay_screen_header);
            final View spacerView =
                    mOverlayView.findViewById(R.id.overlay_screen_spacer);
            final int spacerFinalHeight =
                    mDisplayHeight
                            - (mResources.getDimensionPixelSize(R.dimen.c_incoming_overlay_expanded_margin)
                            + locationView.getHeight()
                            + headerView.getHeight());
            ViewGroup.LayoutParams lp = spacerView.getLayoutParams();
            lp.height = spacerFinalHeight;
            spacerView.setLayoutParams(lp);
            final int expandableHeight =
                    mDisplayHeight
                            - mResources.getDimensionPixelSize(R.dimen.c_incoming_overlay_expanded_margin);
            final int finalExpandableContainerHeight =
                    locationView.getHeight()
                            + spacerFinalHeight
                            - mResources.getDimensionPixelSize(R.dimen.c_incoming_overlay_margin);
            lp = expandableContainer.getLayoutParams();
            lp.height = finalExpandableContainerHeight;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            expandableContainer.setLayoutParams(lp);
            lp = expandableView.getLayoutParams();
            lp.height = expandableHeight;
            expandableView.setLayoutParams(lp);
            expandableContainer.setVisibility(View.VISIBLE);
            // Re-lays out the window so it grows to the new content height.
            mWindowService.updateViewLayout(mOverlayView, mOverlayView.getLayoutParams());
        }
    }

    /**
     * Undoes onExpandClick: animates back to the saved slot's y, sets the spacer to 0, hides the
     * expanded copy and lets the outer container wrap its content again, then re-lays out the
     * window so it shrinks.
     */
    private void onShrinkClick(
            final View clickedView,
            final View expandableContainer) {
        Logger.d(LOGTAG, "Overlay Shrink clicked");
        if (mOverlayView != null) {
            int overlaySPPos = mPrefs.getInt("SETTINGS_CALL_OVERLAY_POSITION", 1);
            AnimUtils.centerOverlayAnimation(this, mOverlayView, getViewPosition(mOverlayView),
                    getOverlayPosY(overlaySPPos));
            final View expandableView =
                    mOverlayView.findViewById(R.id.overlay_screen_expandable_container);
            final View spacerView =
                    mOverlayView.findViewById(R.id.overlay_screen_spacer);
            ViewGroup.LayoutParams lp = spacerView.getLayoutParams();
            lp.height = 0;
            spacerView.setLayoutParams(lp);
            expandableContainer.setVisibility(View.GONE);
            lp = expandableView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            expandableView.setLayoutParams(lp);
            mWindowService.updateViewLayout(mOverlayView, mOverlayView.getLayoutParams());
        }
    }

    /**
     * Synchronously broadcasts ACTION_OPEN_IN_CALL_SHARING to local receivers; always returns
     * true.
     */
    public boolean overlayIconClick(Context context) {
        //open the incall sharing page
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcastSync(
                new Intent(context, RCSService.class).setAction("ACTION_OPEN_IN_CALL_SHARING"));
        return true;
    }

    /**
     * Shared base for every window here. NOT_FOCUSABLE keeps key input with the app underneath.
     * NOT_TOUCH_MODAL lets touches outside the window reach windows behind it. LAYOUT_IN_SCREEN
     * and LAYOUT_NO_LIMITS allow off-screen coordinates, which drop-zone parking and swiping the
     * card away rely on. Before Android O, lock-screen windows use TYPE_SYSTEM_ERROR and others
     * TYPE_SYSTEM_ALERT; from O on, app overlays must use TYPE_APPLICATION_OVERLAY. turnScreenOn
     * adds TURN_SCREEN_ON and KEEP_SCREEN_ON. TRANSLUCENT allows transparent areas.
     */
    private WindowManager.LayoutParams createWindowManagerLayoutParams(boolean showOverLockscreen, boolean turnScreenOn) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (showOverLockscreen) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (showOverLockscreen) {
                layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            }
        }
        if (turnScreenOn) {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        return layoutParams;
    }

    /**
     * Ignored unless user matches mOverlayUser, and a null helper is ignored too. With no window,
     * it goes through addOverlayView, which repeats its own checks, so an empty helper is still
     * rejected there. With a composer card showing, it stores and binds the new info. When the
     * undo bar is showing, it only logs.
     */
    public void updateView(Context context, String user, CallComposerInfo helper) {
        if (mOverlayUser == null || !mOverlayUser.equals(user)) {
            Logger.d(LOGTAG, "Overlay user was "
                    + mOverlayUser
                    + " instead of incoming "
                    + user);
            return;
        }
        Logger.d(LOGTAG, "Composer helper "
                +( (helper == null) ? null :
                (helper.isEmpty() ? "is empty!!" : "isn't empty")));
        if (helper != null) {
            if (mOverlayView == null) {
                addOverlayView(context, user, helper);
            } else {
                final Object tag = mOverlayView.getTag();
                if (tag instanceof OverlayViewHolder) {
                    mComposerInfo = helper;
                    bindView((OverlayViewHolder) tag, helper);
                } else {
                    Logger.d(LOGTAG,
                            "Unexpected!!! Overlay view should have an incomingcallviewholder instead it was "
                                    +tag);
                }
            }
        }
    }

    /**
     * Sets the user that addOverlayView and updateView must match; null blocks both.
     */
    public void resetUser(String user) {
        mOverlayUser = user;
    }

    /**
     * Refreshes the display size from mDisplayMetrics and recomputes the starting icon position
     * for the new orientation. The icon is re-added only if one is showing, using the stored user
     * and time; addOverlayIcon removes the old windows and reloads saved positions.
     */
    public void onOrientationChange(Context context) {
        Logger.d(LOGTAG, "onOrientationChange. New orientation = "
                + getOrientation()
                + " [" + (getOrientation() == Configuration.ORIENTATION_PORTRAIT ?
                "ORIENTATION_PORTRAIT" : "ORIENTATION_LANDSCAPE") + "]"
                + "Width = "
                + mDisplayMetrics.widthPixels
                + " height = "
                + mDisplayMetrics.heightPixels);
        mDisplayHeight = mDisplayMetrics.heightPixels;
        mDisplayWidth = mDisplayMetrics.widthPixels;
        mStartingIconX = getOrientation() == Configuration.ORIENTATION_PORTRAIT
                ? mPortraitLastIconX : mLandscapeLastIconX;
        mStartingIconY = getOrientation() == Configuration.ORIENTATION_PORTRAIT
                ? mPortraitLastIconY : mLandscapeLastIconY;
        if (mOverlayIconView != null) {
            Logger.d(LOGTAG, "onOrientationChange reAdding icon");
            addOverlayIcon(context, mIconUserNumber, mAddIconTime);
        }
    }

    private int getOrientation() {
        return mResources.getConfiguration().orientation;
    }

    /**
     * Works only while an icon exists. The update is posted through CallbackManager.runOnUi and
     * re-checks the icon inside, since it may be removed before the Runnable runs. A count of 0 or
     * less hides the badge, though its text is still set.
     */
    public void updateIconBadgeCount(final long count) {
        if (mOverlayIconView != null) {
            CallbackManager.runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (mOverlayIconView != null) {
                        if (mIconBadge != null) {
                            try {
                                mIconBadge.setText(Long.toString(count));
                                mIconBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                            } catch (Throwable t) {
                                Logger.d(LOGTAG, "Error updating in call icon badge", t);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Views of the composer card. Each "Ex" field is the expanded copy of the block with the same
     * name.
     */
    public static class OverlayViewHolder extends ClickableChildViewHolder {
        public View overlayAnimatedContainer;
		public TextView overlayMainText;
        public ImageView overlayAvatar;
        public TextView overlaySecondaryText;
        public View overlayImagesLargeLocation;
        public View overlayImagesLargeLocationEx;
        public TextView overlayImagesLargeLocationAddress;
        public TextView overlayImagesLargeLocationAddressEx;
        public NetworkImageView overlayImagesLargeLocationImage;
        public NetworkImageView overlayImagesLargeLocationImageEx;
        public View overlayImagesLargePhoto;
        public View overlayImagesLargePhotoEx;
        public ImageView overlayImagesLargePhotoImage;
        public ImageView overlayImagesLargePhotoImageEx;
        public TextView overlayImportance;
    }

    /**
     * Tag of the undo bar; its map holds the undo button's listener.
     */
    public static class OverlayUndoToastViewHolder extends ClickableChildViewHolder {
        public View overlayUndoBtn;
    }

    /**
     * Tag of the icon window; its map holds the icon's tap listener.
     */
    public static class OverlayIconViewHolder extends ClickableChildViewHolder {
        public View overlayIcon;
    }

    /**
     * Marker without a click map. In onTouch it only matters on ACTION_DOWN, where touching it
     * removes the tooltip.
     */
    public static class OverlayIconTooltipViewHolder {
    }

    /**
     * Tag of the camera preview; its map holds the close-button and container listeners.
     */
    public static class OverlayVideoshareViewHolder extends ClickableChildViewHolder {
        public View closeButton;
        public View container;
    }

    /**
     * Keys are View instances. View does not override equals or hashCode, so a lookup only finds
     * the exact view that was registered.
     */
    public static class ClickableChildViewHolder {
        public final HashMap<View, View.OnClickListener>  clickListeners
                = new HashMap<>();
    }
}
