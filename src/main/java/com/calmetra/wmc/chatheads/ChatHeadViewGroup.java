/*
 * Keeps a stack of floating chat head windows over other apps and handles dragging, grouping,
 * message previews and a trash can that dismisses them. Each head is an inflated view added to the
 * window manager; chatHeads holds them with index 0 as the front head, which is the only one given
 * the touch listener, and each view's tag is a ChatHeadTag with its chat head, avatar, background
 * level and text flag. Touch moves on the front head drag it, while a ChatHeadTrail and
 * SnakeHandler pull the other heads along behind. On release, groupViews snaps the stack to a
 * screen side, or dropChatHeadsIntoTrash removes every head. targetX and targetY hold the stack's
 * resting position and are shared by the layout, grouping and orientation code, while tour
 * balloons and the trash can are separate overlay windows created on demand.
 */
package com.calmetra.wmc.chatheads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.components.CircleProgressDrawable;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactSettings;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.VelocityTracker2;

import java.lang.ref.WeakReference;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Manages the chat head views that are shown in the window manager, one view per chat head.
 */
public class ChatHeadViewGroup implements View.OnTouchListener {

    private static final String TAG = "ChatHeadViewGroup";

    /**
     * Runs the step loop for the trailing heads. onTouch posts message 12346 on every drag move
     * and removes the older one first, so the loop only starts once moves stop arriving for 30 ms.
     * Each step calls smoothBrake, moves every trailing head and queues the next step, until
     * smoothBrake returns true.
     */
    public static class SnakeHandler extends Handler {

        /* Weak reference to the parent view group */
        private final WeakReference<ChatHeadViewGroup> owner;

        public SnakeHandler(ChatHeadViewGroup parent) {
            // A queued message holds the handler, so a weak reference keeps pending steps from
            // holding the group in memory; a cleared reference makes get() return null and ends
            // the loop.
            owner = new WeakReference<ChatHeadViewGroup>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 12346:
                    ChatHeadViewGroup parent = owner.get();
                    // With one head nothing trails, and with a cleared reference the loop stops
                    // without posting again.
                    if (parent != null && parent.chatHeads.size() > 1) {
                        final boolean stopped = parent.snakePath.smoothBrake();
                        if (!stopped) {
                            // Index 0 is the front head placed by the finger, so only heads from
                            // index 1 follow the trail element with the same index.
                            for (int i = 1; i < parent.chatHeads.size(); i++) {
                                parent.moveView(parent.chatHeads.get(i), parent.snakePath.getElementX(i), parent.snakePath.getElementY(i));
                            }
                            // Message.obtain(msg) copies the message because the one being handled
                            // is recycled once handleMessage returns; the copy keeps code 12346,
                            // so removeMessages(12346) in onTouch and addView still cancels it.
                            sendMessageAtTime(Message.obtain(msg), SystemClock.uptimeMillis() + 30L);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * A simple animation class that moves the view to a new position
     */
    class ChatHeadMoveAnimation extends Animation {
        /**
         * Moves a whole overlay window by rewriting the x and y of its WindowManager.LayoutParams
         * on each frame; the Animation is started on a child view only to receive frame callbacks.
         * setView and setWindowManager must both be called before it runs, and the view must
         * already carry WindowManager params.
         */
        View view;
        float startX, startY, endX, endY;
        WindowManager windowManager;

        public ChatHeadMoveAnimation(float endX, float endY) {
            this.endX = endX;
            this.endY = endY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            WindowManager.LayoutParams lp = ((WindowManager.LayoutParams) view.getLayoutParams());
            // With an OvershootInterpolator interpolatedTime passes 1 before settling, so the
            // window overshoots: start 0, end 880 and t 1.1 give x 968, then it settles at 880.
            lp.x = (int) (startX + (endX - startX) * interpolatedTime);
            lp.y = (int) (startY + (endY - startY) * interpolatedTime);

            // Failures are only logged, so a window removed mid-animation leaves the animation
            // running without moving anything.
            try {
                windowManager.updateViewLayout(view, lp);
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "Unable to update Animated View");
            } catch (Exception e) {
                Logger.error(TAG, "Unable to update Animated View: " + e.getMessage());
            }
        }

        public void setWindowManager(WindowManager windowManager) {
            this.windowManager = windowManager;
        }

        public void setView(View view) {
            this.view = view;
            // The start point is captured here rather than when the animation starts, so the
            // window's position at setView time is the one used.
            this.startX = ((WindowManager.LayoutParams) view.getLayoutParams()).x;
            this.startY = ((WindowManager.LayoutParams) view.getLayoutParams()).y;
        }
    }

    /**
     * A simple animation class that makes a view fade in or out
     */
    class ViewFadeAnimation extends Animation {
        /**
         * Fades a view by passing an integer alpha to AppUtils.setAlpha on each frame;
         * dismissBalloon runs it from 255 to 0. setView must be called before it starts.
         */
        View owner;
        float startAlpha, endAlpha;

        public ViewFadeAnimation(float startAlpha, float endAlpha) {
            this.startAlpha = startAlpha;
            this.endAlpha = endAlpha;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The cast truncates toward zero: 255 to 0 at t 0.5 gives 127.
            int alpha = (int) (startAlpha + (endAlpha - startAlpha) * interpolatedTime);
            AppUtils.setAlpha(owner, alpha);
        }

        public void setView(View view) {
            this.owner = view;
        }
    }

    /**
     * Twice the platform tap timeout; a press held within the click range longer than this stops
     * being a click and becomes a drag.
     */
    private static final long clickTimeout = ViewConfiguration.getTapTimeout() * 2;

    private Context context;
    private final WindowManager windowManager;

    /**
     * Index 0 is the front head. New heads are inserted at 0, and groupViews shows index 1 and 2
     * as backing heads and hides the rest. The add methods let the list reach at most 10 entries.
     */
    private Vector<View> chatHeads = new Vector<>();

    private RelativeLayout trashCan;

    /**
     * Raw screen point of the last ACTION_DOWN, the centre of the click range and the base for the
     * vertical travel used on release.
     */
    private int touchDownX = -1;
    private int touchDownY = -1;
    /**
     * Window position of the touched head at ACTION_DOWN, used as the start of a trail built later
     * in a move.
     */
    private int originX = -1;
    private int originY = -1;
    /**
     * Finger offset inside the head at ACTION_DOWN, subtracted on each move so the head stays
     * under the finger at the same spot.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Resting position of the front head and anchor for grouping; a targetY of 0 is read as unset
     * and replaced by minY.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Event time of the ACTION_DOWN, compared with clickTimeout to tell a tap from a hold.
     */
    private long downTime = 0L;
    /**
     * Squared click radius, so isInClickRange compares squared distances without a square root.
     */
    private final int clickRadiusSquared;

    /**
     * dragging is true from the first drag move until release or any groupViews call, and the
     * layout methods skip size and position work while it is set. clickCandidate stays true until
     * the finger leaves the click range or clickTimeout passes.
     */
    private boolean dragging, clickCandidate = false;
    /**
     * -1 makes getMaxX read the display width; onOrientationChange sets it back to -1.
     */
    private int maxXOverride = -1;
    private int minX = 0;
    /**
     * Top limit of the stack; the constructor adds 20 dp to this 50 px base.
     */
    private int minY = 50;

    // Snake logic
    private ChatHeadTrail snakePath;
    /**
     * Shared by drag moves and addView, which both cancel its pending step message.
     */
    private SnakeHandler handler;

    private LayoutInflater inflater;
    private Resources resources;
    /**
     * Receives every move's raw point and is cleared on release; its average velocity is read when
     * a drag ends.
     */
    private VelocityTracker2 velocityTracker;
    /**
     * Result of the previous onTouch call, kept for events whose branch does not set a new one.
     */
    private boolean touchConsumed = false;

    // Values taken from resources or pre-calculated
    private int balloonMargin;
    private int balloonNoseWidth;
    private int balloonWidth;
    private int balloonHeight;
    private int maxBalloonWidth;
    /**
     * Distance of the trash can window from the bottom edge, since that window uses bottom
     * gravity.
     */
    private int trashCanOffset;
    /**
     * Subtracted from the trash can centre to get the end point of heads dropped into it.
     */
    private int trashCanEntryY;

    // TOUR ballon
    private LinearLayout balloonView;
    /**
     * True once the tour balloon window is added, so the layout listener moves it instead of
     * adding it again.
     */
    private boolean balloonShown = false;
    /**
     * Kept so dismissBalloon can remove the listener from the anchor's view tree.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private View anchorView;
    /**
     * Settings key of the current tour; an animated dismiss stores true under it and
     * showTourBalloon then skips that tour.
     */
    private String balloonPrefKey;

    /**
     * Current show or hide scale animation of the trash can; its live scale is read so the next
     * one starts where this one is.
     */
    private ScaleAnimation trashCanScale;

    /**
     * trashCanClosing is set while the hide animation runs, trashCanOpen while a dragged head
     * overlaps the can, and trashCanOpening while the lid animation drawable is in its open state.
     */
    private boolean trashCanClosing = false;
    private boolean trashCanOpen = false;
    private boolean trashCanOpening = false;
    /**
     * Scale animation of the inner circle, between trashCanScaleFactor when closed and 1 when
     * open.
     */
    private ScaleAnimation trashCanCircleScale;
    /**
     * Size of the closed circle relative to the open one, 100/180 or about 0.556.
     */
    private final float trashCanScaleFactor = 100.0f / 180.0f;

    // Delete Chat Head OOBE static field
    private static boolean pendingDeleteTour = false;

    // Hides the message text of the balloon again
    private Runnable hideRunnable;
    // The view the hide task was last posted on
    private View hideRunnableView;

    public ChatHeadViewGroup(Context context) {
        this.context = context;
        // Replaces the list made by the field initializer; both start empty.
        this.chatHeads = new Vector<>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Resources come from the application context, while inflation and the window manager use
        // the given context.
        this.resources = WmcApplication.getContext().getResources();
        this.handler = new SnakeHandler(this);

        ViewConfiguration vc = ViewConfiguration.get(context);
        int slop = vc.getScaledTouchSlop();
        // Example: a touch slop of 8 px gives 128, a click radius of about 11.3 px.
        clickRadiusSquared = slop * slop * 2;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // At density 3, 20 dp is 60 px, so minY becomes 110.
        minY += (int) AppUtils.convertDpToPixel(context, 20);

        balloonMargin = (int) AppUtils.convertDpToPixel(context, 4);
        balloonNoseWidth = resources.getDimensionPixelSize(R.dimen.chat_head_balloon_nose);
        balloonWidth = resources.getDimensionPixelSize(R.dimen.chat_head_balloon_width);
        balloonHeight = resources.getDimensionPixelSize(R.dimen.chat_head_balloon_height);

        // Text balloons may use up to three quarters of the display width, e.g. 810 px on a 1080
        // px wide display.
        maxBalloonWidth = (int) (AppUtils.getDisplayDimensionsFromService(this.context)[0] * 0.75f);

        trashCanOffset = resources.getDimensionPixelSize(R.dimen.chat_head_trash_can_position_offset);
        trashCanEntryY = resources.getDimensionPixelSize(R.dimen.chat_head_trash_can_entry_position);

        velocityTracker = new VelocityTracker2(3);
    }

    /**
     * Gets the view of the specified chat head
     *
     * @param chatHead the chat head to look for
     * @return the view
     */
    public View getView(ChatHead chatHead) {
        // Linear search by ChatHead.equals over views whose tag is a ChatHeadTag; returns null
        // when nothing matches or the list is empty.
        View view = null;
        if (chatHeads.size() > 0) {
            for (View v : chatHeads) {
                Object tag = v.getTag();
                if (tag instanceof ChatHeadTag) {
                    ChatHead head = ((ChatHeadTag) tag).chatHead;
                    if (head.equals(chatHead)) {
                        view = v;
                        break;
                    }
                }
            }
        }
        return view;
    }

    /**
     * @param view     the chat head view
     * @param chatHead the chat head shown by the view
     * @param layout   true to update the view position and background
     * @param add      true to update the layout even while dragging
     * @return the new view width
     */
    private int layoutWithText(View view, final ChatHead chatHead, boolean layout, boolean add) {

        // Privacy mode never shows message text; the collapsed layout is used instead, and add has
        // no effect.
        if (ContactSettings.getNotificationPrivacy(context)) {
            return layoutWithoutText(view, chatHead, layout);
        }

        // Calculate notification text
        SpannableString str = EmoticonsManager.getInstance()
                .replaceEmoticonsWithImages(WmcApplication.getContext(), chatHead.getName() + ": " + chatHead.getMessage(), R.dimen.emoticon_chat_head, false);

        // Colours the name and the colon after it: the span ends at name length plus one, before
        // the space.
        str.setSpan(new ForegroundColorSpan(resources.getColor(R.color.vf_white_60_opacity)), 0, chatHead.getName().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = (TextView) view.findViewById(R.id.chat_head_text);

        // Copy the old text size and set defaults
        float oldTextSize = tv.getTextSize() / resources.getDisplayMetrics().density;
        // Text is measured at 14 sp: the size is set before the paint is copied, so measureText
        // below uses it.
        tv.setTextSize(14);
        Paint p = new Paint();
        p.set(tv.getPaint());

        // Calculate the needed width
        boolean hasAvatar = ((ChatHeadTag) view.getTag()).avatar != null;
        // With an avatar, the avatar area (balloon width less the nose) is counted into the text
        // width, so the balloon grows by it.
        int beitragWidth = hasAvatar
                ? balloonWidth - balloonNoseWidth
                : 0;
        // Inner margin of 10 dp, e.g. 30 px at density 3, counted once beside the text and twice
        // when an avatar is shown.
        int mRightMargin = (int) AppUtils.convertDpToPixel(context, 10);

        // The balloon nose is left out on both sides
        float textWidth = p.measureText(str.toString()) + beitragWidth - balloonNoseWidth * 2;

        // Width taken by everything except the text
        int minimumWidth = resources.getDimensionPixelSize(R.dimen.chat_head_balloon_width) - resources.getDimensionPixelSize(R.dimen.chat_head_width);
        // Example with balloon 200, head width 150, nose 10 and margin 30: minimumWidth is 50 plus
        // 60 with an avatar, so 110.
        if (hasAvatar) {
            minimumWidth += mRightMargin * 2;
        } else {
            minimumWidth += mRightMargin;
        }
        // Limits for the text width
        int maximumWidth = maxBalloonWidth - minimumWidth;
        int minimumTextWidth = balloonWidth - minimumWidth;

        // Width correction if the text width is outside the allowed limits
        if (textWidth > maximumWidth) {
            // Continuing the example with maxBalloonWidth 810, text is clamped to 90..700; a
            // measured 500 plus 190 avatar width less 20 gives 670, which is kept, and width
            // becomes 780.
            textWidth = maximumWidth;
        } else if (textWidth < minimumTextWidth) {
            textWidth = minimumTextWidth;
        }

        int width = (int) (minimumWidth + textWidth);

        // During a drag only the text changes, since size and position follow the finger; add
        // forces the full layout for a head added while a drag runs.
        if (dragging && !add) {
            // While dragging only the text is refreshed
            if (((ChatHeadTag) view.getTag()).textShown) {
                tv.setText(str);
            } else {
                // Text is not shown, so the 14 sp size set for measuring is replaced by the size
                // saved before, converted back by density.
                tv.setTextSize(oldTextSize);
            }
        } else {
            View mContainer = view.findViewById(R.id.chat_head_container);
            // The container gets the computed balloon size; the window itself is resized only when
            // layout is true, or by the caller with the returned width.
            mContainer.getLayoutParams().width = width;
            mContainer.getLayoutParams().height = balloonHeight;

            View mMessageContainer = view.findViewById(R.id.ll_chat_head_content);

            // Side comes from targetX, so the balloon opens toward the middle of the screen.
            boolean mIsOnRightSide = isOnRightSide();

            if (hasAvatar) {
                View mAvatarContainer = view.findViewById(R.id.chat_head_avatar_container);
                // On the right side the avatar is pinned to the right edge and the text is right
                // aligned with a margin that clears the avatar; the left branch mirrors this.
                if (mIsOnRightSide) {
                    ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

                    tv.setGravity(Gravity.RIGHT);
                    ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).gravity = Gravity.RIGHT;
                    ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).rightMargin = (int) (balloonWidth - (balloonNoseWidth * 1.2));

                    mContainer.setPadding(0, mContainer.getPaddingTop(), mRightMargin, mContainer.getPaddingBottom());
                } else {
                    ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    tv.setGravity(Gravity.LEFT);
                    ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).gravity = Gravity.LEFT;
                    ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).leftMargin = (int) (balloonWidth - (balloonNoseWidth * 1.2));

                    mContainer.setPadding(mRightMargin, mContainer.getPaddingTop(), 0, mContainer.getPaddingBottom());
                }
                // Message width is the text width without the avatar part, plus margins on both
                // sides.
                mMessageContainer.getLayoutParams().width = (int) (textWidth - beitragWidth + mRightMargin * 2);
                tv.getLayoutParams().width = (int) (textWidth - beitragWidth + mRightMargin * 2);
                mMessageContainer.setVisibility(View.VISIBLE);

                mAvatarContainer.requestLayout();
                mMessageContainer.requestLayout();
            } else {
                // Without an avatar the text may wrap to two lines and is centred with no side
                // margin.
                tv.setMaxLines(2);
                ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).gravity = Gravity.CENTER;
                ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).rightMargin = 0;
                mMessageContainer.getLayoutParams().width = (int) textWidth + mRightMargin;
                tv.getLayoutParams().width = (int) textWidth + mRightMargin;

                mMessageContainer.requestLayout();
            }
            // The bottom row matches the text width plus one margin.
            view.findViewById(R.id.ll_chat_head_bottom_content).getLayoutParams().width = (int) textWidth + mRightMargin;

            // Text size is fixed at 14 sp before the text is set, matching the size used for
            // measuring.
            tv.setTextSize(14);
            tv.setText(str);
            ((ChatHeadTag) view.getTag()).textShown = true;

            // layout moves and resizes the window: on the right its right edge stays at getMaxX,
            // on the left it starts at minX; y is kept.
            if (layout) {
                Point p2 = getViewPosition(view);
                if (mIsOnRightSide) {
                    // changeBackgroundLevel redraws the avatar only when the level changes; when
                    // it returns false the avatar is redrawn here in the balloon shape, since
                    // textShown was just set.
                    if (!changeBackgroundLevel(view, 2) && hasAvatar) {
                        drawAvatarBackground(view, 2, true);
                    }
                    updateViewLayout(view, getMaxX() - width, p2.y, width, balloonHeight);
                } else {
                    if (!changeBackgroundLevel(view, 1) && hasAvatar) {
                        drawAvatarBackground(view, 1, true);
                    }
                    updateViewLayout(view, minX, p2.y, width, balloonHeight);
                }
            }

            // Only one collapse task is pending at a time: the previous one is removed from the
            // view it was posted on before a new one is posted.
            if (hideRunnable != null && hideRunnableView != null) {
                hideRunnableView.removeCallbacks(hideRunnable);
            }
            final View finalView = view;
            final ChatHead finalChatHead = chatHead;
            // After 6000 ms the text balloon collapses and the stack regroups in place; during a
            // drag it tries again every 2000 ms, and does nothing when ChatHeadService.isShowing()
            // is false.
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    if (dragging) {
                        finalView.postDelayed(this, 2000);
                    } else if (ChatHeadService.isShowing()) {
                        layoutWithoutText(finalView, finalChatHead, true);
                        boolean rightSide = isOnRightSide();
                        if (!chatHeads.isEmpty()) {
                            // Regrouping without move keeps the front head where it is but gives
                            // it the side background again.
                            groupViews(chatHeads.get(0), true, rightSide, false, false);
                        }
                    }
                }
            };
            // Hide the message text again after a while
            view.postDelayed(hideRunnable, 6000);
            hideRunnableView = view;
        }
        // Returns the computed width even in the dragging branch, where the view is not resized.
        return width;
    }

    /**
     * @param view     the chat head view
     * @param chatHead the chat head shown by the view
     * @param layout   true to update the view position and background
     * @return the new view width
     */
    private int layoutWithoutText(View view, final ChatHead chatHead, boolean layout) {

        String name;
        // Privacy mode shows the app name in place of the contact name.
        if (ContactSettings.getNotificationPrivacy(context)) {
            name = resources.getString(R.string.m_app_name);
        } else {
            name = chatHead.getName();
        }

        // A collapsed head is always balloonWidth wide, and that width is also returned during a
        // drag, when nothing else is changed.
        int width = balloonWidth;

        // During a drag nothing is laid out and textShown keeps its value.
        if (!dragging) {
            TextView tv = (TextView) view.findViewById(R.id.chat_head_text);

            // Set container width and height
            View mContainer = view.findViewById(R.id.chat_head_container);
            mContainer.getLayoutParams().width = width;
            mContainer.getLayoutParams().height = balloonHeight;

            // Set content and text widths
            View mMessageContainer = view.findViewById(R.id.ll_chat_head_content);
            // Content and text widths fall back to the plain chat head width.
            mMessageContainer.getLayoutParams().width = resources.getDimensionPixelSize(R.dimen.chat_head_width);
            tv.getLayoutParams().width = resources.getDimensionPixelSize(R.dimen.chat_head_width);

            // Set bottom layout width
            view.findViewById(R.id.ll_chat_head_bottom_content).getLayoutParams().width = resources.getDimensionPixelSize(R.dimen.chat_head_width);

            float textSize;
            // A name with a hyphen or a space, such as 'Ann Lee', is fitted on two lines with
            // bounds 15 and 10; a single word goes on one line with 32 and 11.
            if (name.split("-").length > 1 || name.split(" ").length > 1) {
                tv.setMaxLines(2);
                int maxTextSize = (int) (tv.getLayoutParams().width / 2 * resources.getDisplayMetrics().density);
                textSize = AppUtils.refitText(tv, maxTextSize, name, 15f, 10f);
            } else {
                tv.setMaxLines(1);
                int maxTextSize = (int) (tv.getLayoutParams().width / resources.getDisplayMetrics().density);
                textSize = AppUtils.refitText(tv, maxTextSize, name, 32f, 11f);
            }
            // The fitted size is passed on so emoticon images match the text.
            tv.setText(EmoticonsManager.getInstance().replaceEmoticonsWithImages(WmcApplication.getContext(), name, textSize, -1, false));

            boolean mIsOnRightSide = isOnRightSide();
            boolean hasAvatar = ((ChatHeadTag) view.getTag()).avatar != null;

            // Only the front head gets a side shape for its avatar; heads behind it use the small
            // mode 0 mask.
            if (hasAvatar && layout && !chatHeads.isEmpty()) {
                if (!chatHeads.get(0).equals(view)) {
                    drawAvatarBackground(view, 0, false);
                } else if (mIsOnRightSide) {
                    drawAvatarBackground(view, 2, false);
                } else {
                    drawAvatarBackground(view, 1, false);
                }
            }

            if (layout) {
                if (!chatHeads.isEmpty()) {
                    Point p2 = getViewPosition(view);
                    if (!chatHeads.get(0).equals(view)) {
                        // Heads behind the front are placed at the right edge here; groupViews
                        // then sets their final positions.
                        updateViewLayout(view, getMaxX() - width, p2.y, width, balloonHeight);
                    } else if (mIsOnRightSide) {
                        updateViewLayout(view, getMaxX() - width, p2.y, width, balloonHeight);
                    } else {
                        updateViewLayout(view, minX, p2.y, width, balloonHeight);
                    }
                }
            }

            // With an avatar the name row is hidden and only the avatar and counter remain.
            if(hasAvatar) {
                View mMessageContent = view.findViewById(R.id.ll_chat_head_content);
                mMessageContent.setVisibility(View.GONE);
            }

            ((ChatHeadTag) view.getTag()).textShown = false;
        }
        return width;
    }

    /**
     * Updates the name and the photo of a chat head from the given contact
     *
     * @param chatHead the chat head to update
     * @param contact  the contact of the chat head
     */
    public void updateChatHeadContactPhoto(ChatHead chatHead, final Contact contact) {
        // The name is updated even in privacy mode, but the photo is only loaded when privacy is
        // off.
        if (contact != null) {
            chatHead.setName(contact.getDisplayName());
        }
        if (contact != null && !ContactSettings.getNotificationPrivacy(context)) {
            final View view = getView(chatHead);
            if (view != null) {
                // Cancels a pending text collapse on this view so it does not run while the photo
                // is being applied.
                if (hideRunnable != null) {
                    view.removeCallbacks(hideRunnable);
                }
                final ChatHead finaleChathead = chatHead;
                ContactManager
                        .getInstanceInternal()
                        .reloadCachedPhoto(
                                contact.getId(),
                                true,
                                true,
                                new IContactLoadedCallback() {
                                    @Override
                                    public void onDetailsLoaded(Contact contact) {
                                    }

                                    @Override
                                    public void onPhotoLoaded(long contactId, ContactPhotoBitmap contactPhotoBitmap) {

                                        // A default photo counts as no avatar, which switches the
                                        // view to the text layout below.
                                        if (contactPhotoBitmap != null && !contactPhotoBitmap.isDefault()) {
                                            ((ChatHeadTag) view.getTag()).avatar = contactPhotoBitmap.getAvatar();
                                        } else {
                                            ((ChatHeadTag) view.getTag()).avatar = null;
                                        }

                                        // View changes are posted to the main looper so they run
                                        // on the UI thread whatever thread delivers the callback.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ChatHead chatHead = finaleChathead;
                                                layoutWithoutText(view, chatHead, true);

                                                // Without an avatar, the counter, text and message
                                                // container are shown and centred with their side
                                                // margins cleared, undoing margins set by
                                                // layoutWithText.
                                                if(((ChatHeadTag) view.getTag()).avatar == null) {
                                                    view.findViewById(R.id.chat_head_avatar_container).setVisibility(View.GONE);
                                                    view.findViewById(R.id.ll_chat_head_bottom_content).setVisibility(View.VISIBLE);
                                                    view.findViewById(R.id.chat_head_text).setVisibility(View.VISIBLE);
                                                    view.findViewById(R.id.chat_head_number).setVisibility(View.VISIBLE);

                                                    View mMessageContainer = view.findViewById(R.id.ll_chat_head_content);
                                                    mMessageContainer.setVisibility(View.VISIBLE);
                                                    ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).gravity = Gravity.CENTER;
                                                    ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).rightMargin = 0;
                                                    ((LinearLayout.LayoutParams) mMessageContainer.getLayoutParams()).leftMargin = 0;

                                                    mMessageContainer.requestLayout();
                                                }
                                                // Regroups in place so the stack shows the new
                                                // shape.
                                                regroupViews();
                                            }
                                        });
                                    }
                                }, true);
            }
        }
    }

    /**
     * Updates the visualization of the chat head counter for the specified chat head
     *
     * @param chatHead the chat head that had a counter change
     */
    public void updateChatHeadView(ChatHead chatHead) {
        // Handles only the first view whose tag matches, then breaks out of the loop.
        for (View view : chatHeads) {
            if (!((ChatHeadTag) view.getTag()).chatHead.equals(chatHead)) continue;

            ((TextView) view.findViewById(R.id.chat_head_number)).setText(chatHead.getMessageCount() > 0 ? "" + chatHead.getMessageCount() : "");
            TextView v = (TextView) view.findViewById(R.id.chat_head_avatar_number);
            // The avatar counter is hidden at zero, while the plain counter gets an empty string.
            if (chatHead.getMessageCount() > 0) {
                v.setText("" + chatHead.getMessageCount());
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }

            // A head that is not in front is moved to the front of the list and its window
            // rebuilt; during a drag, or when it is already in front, it is updated in place.
            if (!chatHeads.get(0).equals(view) && !dragging) {
                chatHeads.remove(view);
                chatHeads.add(0, view);
                view.setVisibility(View.VISIBLE);
                view.removeCallbacks(hideRunnable);

                // Removed at once and added again below as a new window, with its text layout and
                // side background in place before it appears.
                removeFromWindow(view, true);

                int width = layoutWithText(view, chatHead, false, false);
                hideOtherBalloons(view);

                view.getLayoutParams().width = width;
                boolean isOnRightSide = isOnRightSide();
                if (isOnRightSide) {
                    changeBackgroundLevel(view, 2);
                } else {
                    changeBackgroundLevel(view, 1);
                }
                if (isOnRightSide) {
                    // Right side: x puts the right edge at getMaxX, e.g. 1080 minus 780 gives 300;
                    // the left side uses minX, and both use targetY.
                    targetX = getMaxX() - width;
                    addViewToWindowService(view, targetX, targetY, width, balloonHeight);
                } else {
                    addViewToWindowService(view, minX, targetY, width, balloonHeight);
                }
                // The stack is then regrouped around the new front head, which also takes the
                // touch listener.
                groupViews(view, true, isOnRightSide, false, false);
                view.setOnTouchListener(this);
            } else {
                // Front head or a drag in progress: the text balloon is laid out in place and the
                // others collapse.
                layoutWithText(view, chatHead, true, false);
                hideOtherBalloons(view);
            }
            break;
        }
    }

    /**
     * Method to addChat a new Chat to the Chat Heads layout
     *
     * @param viewId   Resource identifier of the view to be added
     * @param chatHead ChatHead object that contains the chat info
     * @param animate  True to show the message text and hide other open chat balloons.
     * @return true is a view has been successfully added.
     */
    public boolean addView(int viewId, final ChatHead chatHead, final boolean animate) {
        // Allows at most 10 heads; beyond that it returns false without inflating.
        if (chatHeads.size() < 10) {

            // The trash can window is created with the first head, and again after
            // hideTrashCan(false) has removed it.
            if (trashCan == null) {
                addTrashCan();
            }

            Contact contactInfo = ChatManager.getInstanceInternal().getContactInfo(chatHead.getContactUri().getUsername());

            final View newView = inflater.inflate(viewId, null, false);
            if (newView == null) return false;

            ContactPhotoBitmap contactPhotoBitmap = null;
            // If the contact is known and privacy is not enabled
            if (contactInfo != null && !ContactSettings.getNotificationPrivacy(context)) {
                final Contact finalContactInfo = contactInfo;
                // The photo arrives later; the callback posts to the main looper and finishes the
                // layout after the addView call below has already shown the head.
                ContactManager.getInstanceInternal().reloadCachedPhoto(finalContactInfo.getId(), true, true, new IContactLoadedCallback() {
                    @Override
                    public void onPhotoLoaded(final long contactId, final ContactPhotoBitmap bitmap) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The tag is set by addView(View, ...) below; a head whose avatar
                                // is already set keeps it.
                                if (newView.getTag() != null) {
                                    // -1 matches none of the levels 0, 1 or 2, so the next
                                    // changeBackgroundLevel call cannot skip the redraw with the
                                    // new avatar.
                                    if(((ChatHeadTag) newView.getTag()).avatar == null) {
                                        ((ChatHeadTag) newView.getTag()).backgroundLevel = -1;
                                        if(bitmap != null && !bitmap.isDefault()) {
                                            ((ChatHeadTag) newView.getTag()).avatar = bitmap.getAvatar();
                                        }
                                    }
                                }
                                // Same split as when adding: with animate the message balloon
                                // shows and other balloons collapse, otherwise the collapsed head
                                // is regrouped.
                                if (animate) {
                                    layoutWithText(newView, chatHead, true, true);
                                    // Needed to hide possible already open balloons
                                    hideOtherBalloons(newView);
                                } else {
                                    layoutWithoutText(newView, chatHead, true);
                                    regroupViews();
                                }
                            }
                        });
                    }

                    @Override
                    public void onDetailsLoaded(Contact contact) {
                    }
                }, true);
            }

            // contactPhotoBitmap is still null here, so the head is added without an avatar and
            // the photo callback sets it later.
            return addView(newView, chatHead, !(contactPhotoBitmap == null || contactPhotoBitmap.isDefault()) ? contactPhotoBitmap.getAvatar() : null, animate);

        } else {
            return false;
        }

    }

    /**
     * Method to addChat a new Chat to the Chat Heads layout
     *
     * @param view     The current View previously created
     * @param chatHead ChatHead object that contains the chat info
     * @param avatar   Avatar bitmap to be drawn behind the message.
     * @param animate  True to show the message text and hide other open chat balloons.
     * @return always true
     */
    public boolean addView(View view, final ChatHead chatHead, Bitmap avatar, final boolean animate) {
        // Same 10-head limit as addView(int, ...).
        if (chatHeads.size() < 10) {
            // add view to the beginning of the list
            chatHeads.add(0, view);

            if (chatHeads.size() > 0) {
                // Tour balloons only appear while ChatHeadService.isShowing() is true, and any
                // balloon already up is removed first without being marked seen. After a head was
                // clicked, pendingDeleteTour selects the delete tour, otherwise the usage tour.
                if(ChatHeadService.isShowing()) {
                    dismissBalloon(false);

                    if(pendingDeleteTour) {
                        showTourBalloon(chatHeads.get(0), context.getString(R.string.oobe_chat_head_delete_tour), "oobe_chat_head_delete_tour");
                    } else {
                        showTourBalloon(chatHeads.get(0), context.getString(R.string.oobe_chat_head_use_tour), "oobe_chat_head_use_tour");
                    }
                }
            }

            // The tag starts at level 0, so the side level set below always differs and triggers a
            // full background draw.
            ChatHeadTag mChatHeadTag = new ChatHeadTag(chatHead, 0, 0, avatar);
            view.setTag(mChatHeadTag);

            TextView numberTextView = (TextView) view.findViewById(R.id.chat_head_number);
            numberTextView.setText(chatHead.getMessageCount() > 0 ? "" + chatHead.getMessageCount() : "");
            // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled
            // again.
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.chat_head_counter_size));
            TextView v = (TextView) view.findViewById(R.id.chat_head_avatar_number);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.chat_head_counter_size));
            if (chatHead.getMessageCount() > 0) {
                v.setText("" + chatHead.getMessageCount());
            } else {
                v.setVisibility(View.GONE);
            }

            int width;
            // Side is read before layout, from targetX of the existing stack.
            boolean isOnRightSide = isOnRightSide();
            if(animate) {
                width = layoutWithText(view, chatHead, false, true);
                hideOtherBalloons(view);
            } else {
                width = layoutWithoutText(view, chatHead, false);
            }

            // The first head on an empty stack starts at minY.
            if (targetY == 0) {
                targetY = minY;
            }

            if (isOnRightSide) {
                changeBackgroundLevel(view, 2);
            } else {
                changeBackgroundLevel(view, 1);
            }
            // Right side: the window's right edge touches getMaxX; left side: it goes to targetX,
            // which starts at 0.
            if (isOnRightSide) {
                targetX = getMaxX() - width;
                addViewToWindowService(view, getMaxX() - width, targetY, width, balloonHeight);
            } else {
                addViewToWindowService(view, targetX, targetY, width, balloonHeight);
            }

            // remove touch from previous head if exists
            if (chatHeads.size() > 1) {
                // Only the front head receives touches.
                chatHeads.get(1).setOnTouchListener(null);
            }
            view.setOnTouchListener(this);

            if(chatHeads.size() > 1) {
                // A pending trail step would move the old front head, now at index 1, so it is
                // cancelled before regrouping.
                handler.removeMessages(12346);
                View closeView = chatHeads.get(1).findViewById(R.id.chat_head_close);
                closeView.setVisibility(View.GONE);
                groupViews(chatHeads.get(0), true, isOnRightSide, false, false);
            } else {
                groupViews(chatHeads.get(0), true, isOnRightSide, false, false);
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Method to be called when the Device orientation is changed. This method will reposition Chat Heads layout
     *
     * @param orientation Device orientation
     */
    public void onOrientationChange(int orientation) {
        // The display size may have changed, so the override is dropped and getMaxX reads the
        // display again.
        maxXOverride = -1;
        removeCloseButtons();
        if (chatHeads.size() > 0) {
            View view = chatHeads.get(0);
            // The front head is clamped into the new display bounds before a side is chosen.
            Point p = getViewPosition(view);
            p.x = Math.min(p.x, getMaxX());
            p.y = Math.min(p.y, getMaxY() - view.getHeight());
            boolean isOnRightSide;
            // In landscape x is compared with half the display height, in portrait with half the
            // width; heads past it snap right, the others go to minX.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (p.x > getHalfY()) {
                    p.x = getMaxX() - view.getWidth();
                    isOnRightSide = true;
                } else {
                    p.x = getMinX();
                    isOnRightSide = false;
                }
            } else {
                if (p.x > getHalfX()) {
                    p.x = getMaxX() - view.getWidth();
                    isOnRightSide = true;
                } else {
                    p.x = getMinX();
                    isOnRightSide = false;
                }
            }
            // The stack is grouped at the new place without animation, and targetX and targetY
            // store it.
            moveView(view, p.x, p.y);
            targetX = p.x;
            targetY = p.y;
            groupViews(chatHeads.get(0), true, isOnRightSide, true, false);
        } else {
            // With no heads only the stored target is snapped, using balloonWidth, so the next
            // head added appears on the same side.
            int tX = Math.min(targetX, getMaxX());
            int tY = Math.min(targetY, getMaxY() - balloonHeight);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tX = tX > getHalfY() ? getMaxX() - balloonWidth : getMinX();
            } else {
                tX = tX > getHalfX() ? getMaxX() - balloonWidth : getMinX();
            }
            targetX = tX;
            targetY = tY;
        }
    }

    /**
     * Method to remove a ChatHead from the Collection
     *
     * @param chatHead the ChatHead to remove
     * @return the removed view, or null if there is none for the chat head
     */
    public View removeChat(ChatHead chatHead) {

            // Finds the first view whose tag holds an equal chat head, cancels its pending
            // collapse and removes its window.
            View v = null;
            for (View view : chatHeads) {
                Object tag = view.getTag();
                if (tag instanceof ChatHeadTag) {
                    if (((ChatHeadTag) tag).chatHead.equals(chatHead)) {
                        view.removeCallbacks(hideRunnable);
                        removeFromWindow(view, false);
                        v = view;
                        break;
                    }
                }
            }

            if (v != null) {
                // After removal the new front head, if there is one, gets the touch listener.
                chatHeads.remove(v);

                // On an empty list get(0) throws and the catch ignores it, so removing the last
                // head returns normally.
                try {
                    View firstHead = chatHeads.get(0);
                    if (firstHead != null) {
                        firstHead.setOnTouchListener(this);
                    }
                } catch (Exception e) {
                    // Nothing to do here. Just to avoid Index OutOfBounds.
                }
            }

            return v;
    }

    /**
     * Method to hide the close button of the first chat head view
     */
    public void removeCloseButtons() {
        // Hides the close control of the front head and makes it the view that handles touches.
        if (!chatHeads.isEmpty()) {
            View view = chatHeads.get(0);
            View closeView = view.findViewById(R.id.chat_head_close);
            closeView.setVisibility(View.GONE);
            view.setOnTouchListener(this);
        } else {
            ListIterator<View> chatIterator = chatHeads.listIterator();
            while (chatIterator.hasNext()) {
                View v = chatIterator.next();
                View d = v.findViewById(R.id.chat_head_close);
                d.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method to remove all layout views
     */
    public void removeAllViews() {
        // Each view gets full alpha back and loses its pending collapse task and its touch
        // listener before its window is removed.
        for (View view : chatHeads) {
            AppUtils.setAlpha(view, 255);
            view.removeCallbacks(hideRunnable);
            view.setOnTouchListener(null);
            removeFromWindow(view, false);
        }
        // The tour balloon goes without being marked seen; the trash can window is removed and set
        // to null, so the next added head creates it again.
        dismissBalloon(false);
        hideTrashCan(false);
        chatHeads.clear();
    }

    /**
     * This will hide all other chat balloons
     *
     * @param ignore View to be ignored (still active)
     */
    private void hideOtherBalloons(View ignore) {
        // Collapses every head except ignore that still shows text; a null ignore collapses all.
        // removeCallbacks cancels the shared collapse task only on the view it was posted on.
        for (int i = 0; i < chatHeads.size(); i++) {
            View view = chatHeads.get(i);
            if (ignore == null || !view.equals(ignore)) {
                if (((ChatHeadTag) view.getTag()).textShown) {
                    layoutWithoutText(view, ((ChatHeadTag) view.getTag()).chatHead, true);
                    if (hideRunnable != null) {
                        view.removeCallbacks(hideRunnable);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Object tag = view.getTag();
        ChatHead chatHead = new ChatHead();
        if (tag instanceof ChatHeadTag) {
            chatHead = ((ChatHeadTag) tag).chatHead;
        }
        // Position before this event; during a move it is the previous front-head position passed
        // to updateSnake.
        Point p = getViewPosition(view);

        // Raw screen coordinates are used because the window itself moves under the finger.
        int eventX = (int) event.getRawX();
        int eventY = (int) event.getRawY();

        // Starts from the previous result; branches that do not set it keep that value.
        boolean eventConsumed = touchConsumed;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Offset of the finger inside the window. When the head shows a wide text balloon,
                // a touch beyond balloonWidth is reset to half the balloon so the collapsed head
                // still sits under the finger.
                dragOffsetX = eventX - p.x;

                if (dragOffsetX > balloonWidth) {
                    dragOffsetX = balloonWidth / 2;
                }

                dragOffsetY = eventY - p.y;

                // A new trail for each gesture, sized to the current head count and starting at
                // the head's position; targetX and targetY are reset so the release math starts
                // from the origin.
                snakePath = new ChatHeadTrail(chatHeads.size(), 3);

                downTime = event.getEventTime();
                touchDownX = eventX;
                touchDownY = eventY;
                originX = p.x;
                originY = p.y;
                clickCandidate = true;

                snakePath.setStartPos(originX, originY);
                targetX = originX;
                targetY = originY;

                eventConsumed = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                boolean moving = false;
                // A click candidate becomes a drag when the finger leaves the click range or stays
                // in it longer than clickTimeout; after that every move drags.
                if (clickCandidate) {
                    if (isInClickRange(eventX, eventY)) {
                        if (event.getEventTime() - downTime > clickTimeout) {
                            moving = true;
                            clickCandidate = false;
                        }
                    } else {
                        moving = true;
                        clickCandidate = false;
                    }
                } else {
                    moving = true;
                }

                if (moving) {
                    // snakePath is null until the first ACTION_DOWN, so it is built here from the
                    // stored origin.
                    if (snakePath == null) {
                        snakePath = new ChatHeadTrail(chatHeads.size(), 3);
                        snakePath.setStartPos(originX, originY);
                    }

                    // The text balloon collapses as soon as the drag starts.
                    if(((ChatHeadTag) view.getTag()).textShown) {
                        layoutWithoutText(view, ((ChatHeadTag) view.getTag()).chatHead, true);
                    }

                    // The pending trail step is dropped and a new one queued below, 30 ms after
                    // this event, so steps only run once moves pause.
                    handler.removeMessages(12346);

                    // On the first move of a drag, heads 1 and 2 get full alpha and every other
                    // head is made visible so the whole stack follows the trail; the tour balloon
                    // is dismissed and marked seen.
                    if (!dragging) {
                        for (int i = 0; i < chatHeads.size(); i++) {
                            View v = chatHeads.get(i);
                            if(i == 1 || i == 2) {
                                AppUtils.setAlpha(v, 255);
                            } else {
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        dismissBalloon(true);
                    }

                    // Keeps the finger at the same offset inside the head.
                    moveView(view, eventX - dragOffsetX, eventY - dragOffsetY);
                    // The trail is advanced with p, the position from before this move, not the
                    // new one.
                    updateSnake(p.x, p.y);

                    Message message = handler.obtainMessage(12346);
                    // Scheduled at event time plus 30 ms; event times use the uptime clock that
                    // sendMessageAtTime expects.
                    handler.sendMessageAtTime(message, event.getEventTime() + 30L);

                    dragging = true;

                    // showTrashCan does nothing once shown; each move checks overlap and opens or
                    // closes the can.
                    showTrashCan();
                    if (isOverTrashCan(view)) {
                        openTrashCan();
                    } else {
                        closeTrashCan();
                    }

                }
                // Points are recorded on every move, including moves that are still click
                // candidates.
                velocityTracker.addPoint(new Pair<Integer, Integer>(eventX, eventY));

                eventConsumed = false;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean clicked = false;
                // A click needs ACTION_UP, no drag yet, the finger still inside the click range
                // and less than clickTimeout since down; a cancel is never a click.
                if (event.getAction() == MotionEvent.ACTION_UP && clickCandidate && isInClickRange(eventX, eventY) && event.getEventTime() - downTime < clickTimeout) {
                    clicked = true;
                }

                dragging = false;
                eventConsumed = false;
                // Stops trail steps so they do not move heads after the regroup below.
                handler.removeMessages(12346);

                if (clicked) {
                    onClick(view);
                } else {
                    Pair<Float, Float> velocity = velocityTracker.getAverageVelocity();
                    float vX = velocity.first;
                    float vY = velocity.second;
                    // interval is 0, so nextXPos is p.x and nextYPos is eventY.
                    float interval = 0;

                    int nextXPos = (int) (p.x + interval * vX);
                    int nextYPos = (int) (vY * interval + eventY);

                    boolean isOnRightSide;
                    // Side by the head's centre: a 200 px head at x 500 on a 1080 px display gives
                    // 600 > 540, so right, and targetX puts its right edge at getMaxX.
                    if (nextXPos + view.getWidth() / 2 > getHalfX()) {
                        targetX = getMaxX() - view.getLayoutParams().width;
                        isOnRightSide = true;
                    } else {
                        targetX = getMinX();
                        isOnRightSide = false;
                    }

                    // targetY was reset to originY on down, so this adds the vertical finger
                    // travel: origin 300, down at 350 and up at 650 give 600, clamped to
                    // minY..getMaxY less the head height.
                    int factor = nextYPos - touchDownY;
                    targetY = Math.max(Math.min(targetY + factor, getMaxY() - view.getHeight()), getMinY());

                    // Overlap at release empties the whole stack; otherwise the stack animates to
                    // the target and the trash can shrinks away.
                    if(isOverTrashCan(view)) {
                        dropChatHeadsIntoTrash();
                    } else {
                        groupViews(view, true, isOnRightSide, true, true);
                        hideTrashCan(true);
                    }
                }

                velocityTracker.clear();
                break;
            }
            // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. It counts as consumed on
            // the front head unless that head is also the last, as with a single head.
            case MotionEvent.ACTION_OUTSIDE:
                dragging = false;
                if(!chatHeads.isEmpty()) {
                    if(chatHeads.get(0).equals(view)) {
                        eventConsumed = true;
                    }
                    if(chatHeads.get(chatHeads.size() - 1).equals(view)) {
                        eventConsumed = false;
                    }
                }
                break;
            default:
                dragging = false;
                eventConsumed = false;
                break;
        }
        touchConsumed = eventConsumed;
        return eventConsumed;
    }

    /**
     * Gets the View position from its layout parameters
     *
     * @param v The View that you want to get the position
     * @return A Point object that represents the position
     */
    protected Point getViewPosition(View v) {
        int x;
        int y;
        // Reads x and y from window params for overlay windows, or the margins from RelativeLayout
        // params; with null params the point stays at (0, 0).
        Point p = new Point();
        if (v.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if (lp != null) {
                x = lp.x;
                y = lp.y;
                p.x = x;
                p.y = y;
            }
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (lp != null) {
                x = lp.leftMargin;
                y = lp.topMargin;
                p.x = x;
                p.y = y;
            }
        }

        return p;
    }

    /**
     * Returns the maximum X coordinate
     *
     * @return The maximum X coordinate
     */
    protected int getMaxX() {
        // Display width is read on every call so a rotation is seen; a non-negative maxXOverride
        // replaces it.
        if (maxXOverride < 0) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            return dm.widthPixels;
        } else {
            return maxXOverride;
        }
    }

    /**
     * Returns the minimum X coordinate
     *
     * @return The minimum X coordinate
     */
    protected int getMinX() {
        return minX;
    }

    /**
     * Returns the maximum Y coordinate
     *
     * @return The maximum Y coordinate
     */
    protected int getMaxY() {
        // Display height, read on every call.
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Returns the minimum Y coordinate
     *
     * @return The minimum Y coordinate
     */
    protected int getMinY() {
        return minY;
    }

    /**
     * Returns the half value of the maximum X coordinate
     *
     * @return Half of the maximum X coordinate
     */
    protected int getHalfX() {
        // The shift halves and rounds down: 1080 gives 540, 1081 also 540.
        return getMaxX() >> 1;
    }

    /**
     * Returns the half value of the maximum Y coordinate
     *
     * @return Half of the maximum Y coordinate
     */
    protected int getHalfY() {
        return getMaxY() >> 1;
    }


    /**
     * Move an existing View that is managed by the ChatHeadService window manager
     *
     * @param v The view to be moved
     * @param x New X coordinate
     * @param y New Y coordinate
     */
    protected void moveView(View v, int x, int y) {
        // A collapsed-width head still flagged as showing text is switched to the collapsed layout
        // without repositioning, and any ChatHeadMoveAnimation on its child is stopped so its next
        // frame cannot overwrite the new position.
        if (v.getLayoutParams().width == balloonWidth && v.getTag() != null
                && v.getTag() instanceof ChatHeadTag) {
            if (((ChatHeadTag) v.getTag()).textShown) {
                layoutWithoutText(v, ((ChatHeadTag) v.getTag()).chatHead, false);
            }
            ((ViewGroup) v).getChildAt(0).clearAnimation();
        }

        // Keeps the current size; updateViewLayout ignores sizes that are not positive.
        updateViewLayout(v, x, y, v.getLayoutParams().width, v.getLayoutParams().height);
    }

    /**
     * Update the trailing Chat Heads positions
     *
     * @param x Main view X coordinate
     * @param y Main view Y coordinate
     */
    protected void updateSnake(int x, int y) {
        // Feeds the trail the front head's position, gives the front head the small level 0 shape
        // during the drag, and moves each trailing head to its trail element.
        snakePath.smoothMove(x, y);
        final int size = chatHeads.size();

        if (size > 0) {
            View view = chatHeads.get(0);
            changeBackgroundLevel(view, 0);

            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }

        }

        if (size > 1) {
            for (int i = 1; i < size; i++) {
                moveView(chatHeads.get(i), snakePath.getElementX(i), snakePath.getElementY(i));
            }
        }
    }

    /**
     * Method to add the Avatar Bitmap behind the message bubble.
     * Draws a background bubble and mask.
     *
     * @param view    the chat head view
     * @param mode    0: small chat head
     *                1: left message
     *                2: right message
     * @param animate True to use the message balloon backgrounds, false to use the masks only.
     * @return true if a chat head has a contact picture set and if it is to show it.
     */
    private boolean drawAvatarBackground(View view, int mode, boolean animate) {

        // Builds a bitmap of the avatar cut to the balloon shape and sets it as background of the
        // avatar container; with no avatar in the tag it changes nothing and returns false.
        Bitmap contactBMP = null;

        if (view.getTag() instanceof ChatHeadTag) {
            contactBMP = ((ChatHeadTag) view.getTag()).avatar;
        }

        if (contactBMP != null) {
            // Crops to a centred square, e.g. 400 by 300 becomes 300 by 300.
            int size = Math.min(contactBMP.getWidth(), contactBMP.getHeight());
            contactBMP = ThumbnailUtils.extractThumbnail(contactBMP, size, size);

            // Set other values
            final int xs = (int) AppUtils.convertDpToPixel(context, 3.5f);
            // The mask is 2 dp shorter than the balloon.
            final int height = (int) (balloonHeight - AppUtils.convertDpToPixel(context, 2));

            // mask receives the avatar, and temp receives the balloon shape that cuts it.
            Bitmap mask = Bitmap.createBitmap(balloonWidth, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);

            // Set some default values that could be changed
            Bitmap temp = Bitmap.createBitmap(balloonWidth, height, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(temp);
            NinePatchDrawable d;

            // animate picks the balloon shapes with a nose for a shown message, drawn 2 dp
            // narrower; otherwise the mask shapes at full width. Mode 0 uses the centre mask
            // either way.
            if (animate) {
                if (mode == 1) {
                    // Mask
                    d = (NinePatchDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadBackgroundLeftMessage));
                    d.setBounds(0, 0, (int) (balloonWidth - AppUtils.convertDpToPixel(context, 2)), height);
                    d.draw(tempCanvas);
                } else if (mode == 2) {
                    // Mask
                    d = (NinePatchDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadBackgroundRightMessage));
                    d.setBounds(0, 0, (int) (balloonWidth - AppUtils.convertDpToPixel(context, 2)), height);
                    d.draw(tempCanvas);
                } else {
                    d = (NinePatchDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadBackgroundCenterMask));
                    d.setBounds(0, 0, (int) (balloonWidth - AppUtils.convertDpToPixel(context, 2)), height);
                    d.draw(tempCanvas);
                }

            } else {
                if (mode == 1) {
                    d = (NinePatchDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadBackgroundLeftMask));
                    d.setBounds(0, 0, balloonWidth, height);
                    d.draw(tempCanvas);
                } else if (mode == 2) {
                    d = (NinePatchDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadBackgroundRightMask));
                    d.setBounds(0, 0, balloonWidth, height);
                    d.draw(tempCanvas);
                } else {
                    d = (NinePatchDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadBackgroundCenterMask));
                    d.setBounds(0, 0, balloonWidth, height);
                    d.draw(tempCanvas);
                }
            }

            Paint paint = new Paint();
            paint.setFilterBitmap(false);

            // Scale to fill the balloon: a 300 by 300 avatar in a 200 by 180 balloon gives w 0.667
            // and h 0.6, so 0.667, and the wider side fills.
            float w = (float) (balloonWidth) / (float) (contactBMP.getWidth());
            float h = (float) (height) / (float) (contactBMP.getHeight());
            float scaleFactor = Math.max(w, h);
            // Trim per edge in avatar pixels for that fill: at 0.667, 200 maps to 300 and 180 to
            // 270, so the trims are 0 and 15 and max is 15.
            int max = Math.max(
                    (int) (Math.abs(((balloonWidth) / scaleFactor) - contactBMP.getWidth()) / 2f),
                    (int) (Math.abs((height / scaleFactor) - contactBMP.getHeight()) / 2f));

            // The nose width in avatar pixels is trimmed from the edges too; in mode 2 the right
            // edge and in mode 1 the left edge use the 3.5 dp xs trim instead.
            int mShadowBlur = (int) (balloonNoseWidth / scaleFactor);
            if (mode == 2) { // Right side
                int sideShadow = (int) (xs / scaleFactor);
                canvas.drawBitmap(
                        contactBMP,
                        new Rect(max + mShadowBlur, max + mShadowBlur, contactBMP.getWidth() - max - sideShadow,
                                contactBMP.getHeight() - max - mShadowBlur),
                        new Rect(0, 0, balloonWidth, height), paint);
            } else if (mode == 1) { // Left side
                int sideShadow = (int) (xs / scaleFactor);
                canvas.drawBitmap(
                        contactBMP,
                        new Rect(sideShadow + max, max + mShadowBlur, contactBMP.getWidth() - max - mShadowBlur,
                                contactBMP.getHeight() - max - mShadowBlur),
                        new Rect(0, 0, balloonWidth, height), paint);
            } else {
                canvas.drawBitmap(
                        contactBMP,
                        new Rect(max + mShadowBlur, max + mShadowBlur, contactBMP.getWidth() - max - mShadowBlur,
                                contactBMP.getHeight() - max - mShadowBlur),
                        new Rect(0, 0, balloonWidth, height), paint);
            }
            // DST_IN keeps the avatar pixels only where the shape in temp is opaque, scaling their
            // alpha by it, which cuts the avatar to the balloon outline.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(temp, 0, 0, paint);
            temp.recycle(); // Always recycle, never use again.
            paint.setXfermode(null);

            View mAvatarContainer = view.findViewById(R.id.chat_head_avatar_container);
            View mAvatarNumber = view.findViewById(R.id.chat_head_avatar_number);
            // The avatar container is the balloon less the nose; mode 0 takes another 1 dp off
            // below.
            int mAvatarWidth = balloonWidth - balloonNoseWidth;

            // Each mode sets its own counter and container margins, and modes 1 and 2 also differ
            // between the balloon and mask shapes.
            if (mode == 2) { // Right side
                ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).rightMargin = (int) AppUtils.convertDpToPixel(context, 2);
                if (animate) {
                    ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).rightMargin = -(int) AppUtils.convertDpToPixel(context, 1.5f);
                    ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).leftMargin = 0;
                } else {
                    ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).rightMargin = (int) AppUtils.convertDpToPixel(context, 0.5f);
                    ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).leftMargin = (int) AppUtils.convertDpToPixel(context, 3.5f);
                }
                ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).leftMargin = -(int) AppUtils.convertDpToPixel(context, 0.5f);

            } else if (mode == 1) { // Left side
                if (animate) {
                    ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).rightMargin = (int) AppUtils.convertDpToPixel(context, 2f);
                } else {
                    ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).rightMargin = (int) AppUtils.convertDpToPixel(context, 3.5f);
                }
                ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).leftMargin = (int) AppUtils.convertDpToPixel(context, 2);
                ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).leftMargin = 0;
                ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).rightMargin = -(int) AppUtils.convertDpToPixel(context, 0.5f);

            } else { // Center
                ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).rightMargin = (int) AppUtils.convertDpToPixel(context, 3f);
                ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).leftMargin = (int) AppUtils.convertDpToPixel(context, 3f);
                ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).leftMargin = (int) AppUtils.convertDpToPixel(context, 0.5f);
                ((RelativeLayout.LayoutParams) mAvatarContainer.getLayoutParams()).rightMargin = 0;
                mAvatarWidth -= (int) AppUtils.convertDpToPixel(context, 1f);
            }

            mAvatarContainer.getLayoutParams().width = mAvatarWidth;

            // The avatar replaces the text counter row, and the message may use three lines.
            view.findViewById(R.id.ll_chat_head_bottom_content).setVisibility(View.GONE);

            TextView messageText = (TextView) view.findViewById(R.id.chat_head_text);
            messageText.setMaxLines(3);

            mAvatarContainer.setVisibility(View.VISIBLE);
            AppUtils.setBackgroundDrawable(mAvatarContainer, new BitmapDrawable(resources, mask));

            return true;
        } else {
            return false;
        }
    }

    /**
     * Method used to change the number alignment position according
     * to the Ballon background position level.
     *
     * @param view    View that is to align
     * @param gravity The gravity direction.
     */
    private void setCountAlignment(View view, boolean gravity) {
        // The right side passes true and aligns counters left with 10 dp left and 4 dp right
        // padding; false mirrors it.
        View mAvatarNumber = view.findViewById(R.id.chat_head_avatar_number);
        if (gravity) {
            ((TextView) view.findViewById(R.id.chat_head_number)).setGravity(Gravity.LEFT);
            ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).gravity = Gravity.LEFT;
            mAvatarNumber.setPadding(
                    (int) AppUtils.convertDpToPixel(context, 10), mAvatarNumber.getPaddingTop(),
                    (int) AppUtils.convertDpToPixel(context, 4), mAvatarNumber.getPaddingBottom());
        } else {
            ((TextView) view.findViewById(R.id.chat_head_number)).setGravity(Gravity.RIGHT);
            ((LinearLayout.LayoutParams) mAvatarNumber.getLayoutParams()).gravity = Gravity.RIGHT;
            mAvatarNumber.setPadding(
                    (int) AppUtils.convertDpToPixel(context, 4), mAvatarNumber.getPaddingTop(),
                    (int) AppUtils.convertDpToPixel(context, 10), mAvatarNumber.getPaddingBottom());
        }
    }

    /**
     * Change the background of a View and the padding based on the level number
     *
     * @param view  View to change the background
     * @param level New level
     * @return Result of the operation
     */
    protected boolean changeBackgroundLevel(View view, int level) {
        if (view == null)
            return false;

        if (view.getTag() instanceof ChatHeadTag) {
            // Only a change of level does work, so repeated calls are cheap; a tag level of 0 or
            // -1 makes the first side call draw.
            if (((ChatHeadTag) view.getTag()).backgroundLevel != level) {
                ((ChatHeadTag) view.getTag()).backgroundLevel = level;
                // The background goes on the container, or on the view itself when it has no
                // container.
                View v = view.findViewById(R.id.chat_head_container);
                if (v == null) {
                    v = view;
                }
                boolean result = false;

                // The avatar is redrawn for the new level, in balloon shape when text is shown.
                drawAvatarBackground(view, level, ((ChatHeadTag) view.getTag()).textShown);

                // Custom background
                Drawable bg = v.getBackground();
                // An existing background only gets the new level, and the result is whether
                // Drawable.setLevel reported a visible change; without one, the chat head's
                // resource is set first and the result is true.
                if (bg != null) {
                    result = bg.setLevel(level);
                } else {
                    v.setBackgroundResource(((ChatHeadTag) view.getTag()).chatHead.getResourceId());
                    bg = v.getBackground();
                    bg.setLevel(level);
                    result = true;
                }

                if (bg != null) {
                    Rect rect = new Rect();
                    // Background padding gives top and bottom. Level 1 pads the view on the right
                    // and the container on the left by the nose width, level 2 the reverse, and
                    // level 0 pads the view on both sides and shows the overlay.
                    bg.getPadding(rect);
                    View overlay = view.findViewById(R.id.v_overlay);
                    // Left side
                    if (level == 1) {
                        if (overlay != null) overlay.setVisibility(View.GONE);
                        view.setPadding(0, 0, balloonNoseWidth, 0);
                        v.setPadding(balloonNoseWidth, rect.top, 0, rect.bottom);
                    }
                    // Right side
                    else if (level == 2) {
                        if (overlay != null) overlay.setVisibility(View.GONE);
                        view.setPadding(balloonNoseWidth, 0, 0, 0);
                        v.setPadding(0, rect.top, balloonNoseWidth, rect.bottom);
                    }
                    // Small ChatHead
                    else {
                        if (overlay != null) overlay.setVisibility(View.VISIBLE);
                        v.setPadding(0, rect.top, 0, rect.bottom);
                        ((RelativeLayout.LayoutParams) v.getLayoutParams()).rightMargin = 0;
                        ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin = 0;
                        view.setPadding(balloonNoseWidth, 0, balloonNoseWidth, 0);
                    }
                }

                return result;
            } else {
                // No change to backgroundLevel done, because the level being set is equal to the current one
                return false;
            }
        }
        return false;
    }

    /**
     * Groups all ChatHead views together
     *
     * @param main             The main ChatHead view
     * @param resetLevel       This will reset and set the background bubbles gravity
     * @param gravity          The level gravity. True for the right side gravity.
     * @param move             This will move the main view to the position values
     * @param animate          This will animate the view movements
     */
    protected void groupViews(View main, boolean resetLevel, boolean gravity, boolean move, boolean animate) {
        int size = chatHeads.size();

        // An unset targetY falls back to minY.
        if (targetY == 0) {
            targetY = minY;
        }

        // Set main view width to animate
        if (main.getLayoutParams().width != balloonWidth) {
            // A front head wider than collapsed is set to balloonWidth; on the right side targetX
            // is recomputed so its right edge stays at getMaxX.
            main.getLayoutParams().width = balloonWidth;
            if (gravity) {
                targetX = getMaxX() - main.getLayoutParams().width;
            }
        }

        AppUtils.setAlpha(main, 255);

        if (gravity) { // Right side
            if (resetLevel) {
                changeBackgroundLevel(main, 2);
            }
        } else { // Left side
            if (resetLevel) {
                changeBackgroundLevel(main, 1);
            }
        }

        // With move and animate the front window slides to targetX and targetY over 400 ms with
        // overshoot; with move alone it jumps there; without move it stays.
        ChatHeadMoveAnimation a0 = null;
        if (move) {
            if (animate) {
                a0 = new ChatHeadMoveAnimation(targetX, targetY);
                a0.setDuration(400);
                a0.setInterpolator(new OvershootInterpolator());
                a0.setView(main);
                a0.setWindowManager(windowManager);
                ((ViewGroup) main).getChildAt(0).startAnimation(a0);
            } else {
                moveView(main, targetX, targetY);
            }
        }
        setCountAlignment(main, gravity);

        // The head at index 1 sits balloonMargin in from the side and below targetY, with alpha
        // value 204, the small level 0 shape and no touch listener.
        if (size > 1) {
            View sub = chatHeads.get(1);
            AppUtils.setAlpha(sub, 204);

            if (sub.getLayoutParams().width != balloonWidth) {
                sub.getLayoutParams().width = balloonWidth;
            }

            ChatHeadMoveAnimation a = null;
            if (gravity) { // Right side
                if (resetLevel) {
                    changeBackgroundLevel(sub, 0);
                }

                if (animate) {
                    // Example with width 200 and margin 12 on a 1080 px display: x 868, y targetY
                    // plus 12.
                    a = new ChatHeadMoveAnimation(getMaxX() - sub.getLayoutParams().width - balloonMargin, targetY + balloonMargin);
                } else {
                    moveView(sub, getMaxX() - sub.getLayoutParams().width - balloonMargin, targetY + balloonMargin);
                }
            } else { // Left side
                if (resetLevel) {
                    changeBackgroundLevel(sub, 0);
                }

                if (animate) {
                    a = new ChatHeadMoveAnimation(targetX + balloonMargin, targetY + balloonMargin);
                } else {
                    moveView(sub, targetX + balloonMargin, targetY + balloonMargin);
                }
            }
            // a was set by whichever side branch ran, since animate is true here.
            if (animate) {
                a.setDuration(400);
                a.setInterpolator(new OvershootInterpolator());
                a.setView(sub);
                a.setWindowManager(windowManager);
                ((ViewGroup) sub).getChildAt(0).startAnimation(a);
            }

            setCountAlignment(sub, gravity);

            sub.setOnTouchListener(null);

            // The head at index 2 sits twice the margin in from the side and one margin above
            // targetY, with alpha value 153.
            if (size > 2) {
                View phantom = chatHeads.get(2);
                AppUtils.setAlpha(phantom, 153);

                if (phantom.getLayoutParams().width != balloonWidth) {
                    phantom.getLayoutParams().width = balloonWidth;
                }

                ChatHeadMoveAnimation a2 = null;
                if (gravity) { // Right side
                    if (resetLevel) {
                        changeBackgroundLevel(phantom, 0);
                    }

                    if (animate) {
                        a2 = new ChatHeadMoveAnimation(getMaxX() - phantom.getLayoutParams().width - (balloonMargin * 2), targetY - balloonMargin);
                    } else {
                        moveView(phantom, getMaxX() - phantom.getLayoutParams().width - (balloonMargin * 2), targetY - balloonMargin);
                    }
                } else { // Left side
                    if (resetLevel) {
                        changeBackgroundLevel(phantom, 0);
                    }

                    if (animate) {
                        a2 = new ChatHeadMoveAnimation(targetX + (balloonMargin * 2), targetY - balloonMargin);
                    } else {
                        moveView(phantom, targetX + (balloonMargin * 2), targetY - balloonMargin);
                    }
                }
                if (animate) {
                    a2.setDuration(400);
                    a2.setInterpolator(new OvershootInterpolator());
                    a2.setView(phantom);
                    a2.setWindowManager(windowManager);
                    ((ViewGroup) phantom).getChildAt(0).startAnimation(a2);
                }

                setCountAlignment(phantom, gravity);

                phantom.setOnTouchListener(null);

                // Heads from index 3 are stacked exactly at the target with full alpha, then
                // hidden and left without touch; their width is only raised to balloonWidth, never
                // lowered.
                if (size > 3) {
                    for (int i = 3; i < size; i++) {
                        View v = chatHeads.get(i);
                        AppUtils.setAlpha(v, 255);

                        if(v.getLayoutParams().width < balloonWidth) {
                            v.getLayoutParams().width = balloonWidth;
                        }

                        if (gravity) { // Right side
                            if (resetLevel) {
                                changeBackgroundLevel(v, 0);
                            }

                            moveView(v, getMaxX() - v.getLayoutParams().width, targetY);
                        } else { // Left side
                            if (resetLevel) {
                                changeBackgroundLevel(v, 0);
                            }
                            moveView(v, targetX, targetY);
                        }

                        setCountAlignment(v, gravity);

                        v.setVisibility(View.GONE);
                        v.setOnTouchListener(null);
                    }
                }
            }
        }

        // Every grouping ends the drag state and closes and hides the trash can, including
        // groupings not started by a drag.
        dragging = false;

        closeTrashCan();
        hideTrashCan(true);
    }

    /**
     * Regroups all ChatHeads views to the correct positions at once.
     */
    public void regroupViews() {
        // Regroups in place without changing levels or moving the front head.
        if (!chatHeads.isEmpty()) {
            groupViews(chatHeads.get(0), false, isOnRightSide(), false, false);
        }
    }

    /**
     * Check if ChatHead is in the right side or not
     */
    private boolean isOnRightSide() {
        // Side depends on targetX alone: left heads rest at minX 0, so any x above 50 px counts as
        // right.
        return targetX > 50;
    }

    /**
     * Method to check if a coordinate if inside the click range
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @return True if is on the click range, false otherwise
     */
    public boolean isInClickRange(int x, int y) {
        // Strictly inside: a move of 8 and 8 px gives 128, which is not below a squared radius of
        // 128.
        int diffs = x - touchDownX;
        int diffy = y - touchDownY;
        return (diffs * diffs) + (diffy * diffy) < clickRadiusSquared;
    }

    /**
     * Method to handle the click event inside the chat head service view
     *
     * @param view The view where the click event happen
     */
    public void onClick(View view) {
        if (view != null) {
            // Opens the chat of the clicked head, detaches its listener, dismisses the tour
            // marking it seen, and selects the delete tour for the next head added.
            ChatHeadTag mTag = (ChatHeadTag) view.getTag();
            context.startActivity(IntentUtils.openChatFromChatHead(context, mTag.chatHead));
            view.setOnTouchListener(null);
            dismissBalloon(true);
            pendingDeleteTour = true;
        }
    }

    /**
     * Method to remove all Chat Heads after clicked in close button
     *
     * @param view The view where the click event happen
     */
    public void onCloseButtonClick(View view) {
        // Starts the service with the intent from IntentUtils.removeChatHeads, then removes all
        // views here at once.
        Intent stopIntent = IntentUtils.removeChatHeads(view.getContext());
        view.getContext().startService(stopIntent);
        removeAllViews();
    }

    /**
     * Removes all views from the window and release resources
     */
    public void destroy() {
        // Removes heads from the front until the list is empty; unlike removeAllViews it does not
        // reset alpha or listeners. An exception ends the loop and is only logged, and the balloon
        // and trash can are then removed without animation.
        try {
            View view;
            while (!chatHeads.isEmpty()) {
                view = chatHeads.remove(0);
                if (view == null) break;
                removeFromWindow(view, false);
            }
        } catch (NoSuchElementException e) {
            Logger.error(TAG, "destroy chat heads");
        } catch (Exception e) {
            Logger.error(TAG, "destroy chat heads: " + e.getMessage());
        }

        dismissBalloon(false);
        hideTrashCan(false);
    }

    /**
     * Updates the name shown by a chat head
     *
     * @param chatHead the chat head to update
     * @param name     the new contact name
     */
    public void updateChatHeadContactName(final ChatHead chatHead, String name) {
        // The name is set on the caller's thread; the lookup and relayout are posted to the main
        // looper, and a head removed in between is skipped.
        chatHead.setName(name);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View view = getView(chatHead);
                if (view != null) {
                    layoutWithoutText(view, chatHead, true);
                    regroupViews();
                }
            }
        });
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // A system alert overlay that is not focusable, so keys go to the app behind, and not
        // touch modal, so touches outside reach other windows; FLAG_WATCH_OUTSIDE_TOUCH delivers
        // ACTION_OUTSIDE to onTouch.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Top-left gravity makes x and y offsets from the top-left corner, the system all position
        // math in the class uses.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        return layoutParams;
    }

    /**
     * Add a new View to the ChatHeadService window
     *
     * @param view   The View to add
     * @param x      Initial X coordinate
     * @param y      Initial Y coordinate
     * @param width  Width of the new View
     * @param height Height of the new View
     */
    public void addViewToWindowService(View view, Integer x, Integer y, Integer width, Integer height) {
        // A null size becomes WRAP_CONTENT, and a null x or y leaves 0.
        WindowManager.LayoutParams params = createLayoutParams();

        if (x != null) params.x = x;
        if (y != null) params.y = y;
        if (width != null) {
            params.width = width;
        } else {
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
        if (height != null) {
            params.height = height;
        } else {
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }

        // Params are stored on the view even when the service is hidden, so later position reads
        // and updates find them.
        view.setLayoutParams(params);

        // The window is added only while ChatHeadService.isShowing() is true; adding an attached
        // view throws IllegalStateException, which is logged as a warning.
        if (ChatHeadService.isShowing()) {
            try {
                windowManager.addView(view, view.getLayoutParams());
            } catch (IllegalStateException e) {
                Logger.warn(TAG, "View already added to WindowManager");
            } catch (Exception e) {
                Logger.error(TAG, "Unable to addViewToWindowService: " + e.getMessage());
            }
        }

    }

    /**
     * Updates the size of coordinates of a given View inside the ChatHeadService window
     *
     * @param view   The View to be updated
     * @param x      New X coordinate
     * @param y      New Y coordinate
     * @param width  New Width
     * @param height New Height
     */
    public void updateViewLayout(View view, Integer x, Integer y, Integer width, Integer height) {
        if (view != null) {
            // Reuses the view's window params or starts new ones; a null or non-positive size
            // keeps the old value, so WRAP_CONTENT cannot be set through here.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            WindowManager.LayoutParams params;
            if (layoutParams instanceof WindowManager.LayoutParams) {
                params = (WindowManager.LayoutParams) layoutParams;
            } else {
                params = createLayoutParams();
            }

            if (x != null) params.x = x;
            if (y != null) params.y = y;
            if (width != null && width > 0) params.width = width;
            if (height != null && height > 0) params.height = height;

            view.setLayoutParams(params);

            // While the service is hidden only the stored params change.
            if (ChatHeadService.isShowing()) {
                try {
                    windowManager.updateViewLayout(view, params);
                } catch (IllegalArgumentException e) {
                    Logger.warn(TAG, "Unable to update ChatHead View");
                } catch (Exception e) {
                    Logger.error(TAG, "Unable to update ChatHead View: " + e.getMessage());
                }

            }
        }

    }

    /**
     * Per-view state kept in the view tag, which the methods cast to this type; a backgroundLevel
     * of -1 forces the next level change to redraw.
     */
    public static class ChatHeadTag {
        /**
         * Chat head mode
         */
        public int mode;

        /**
         * A ChatHead Object that contains the representation of the conversation
         */
        public ChatHead chatHead;

        /**
         * Containing the avatar to be drawn
         */
        public Bitmap avatar;

        /**
         * This will contain the background current level
         */
        public int backgroundLevel;

        /**
         * Flag to know if the balloon text is being shown
         */
        public boolean textShown;

        /**
         * Tag constructor
         *
         * @param chatHead        the chat head of the view
         * @param mode            the chat head mode
         * @param backgroundLevel the initial background level
         * @param avatar          the avatar to be drawn, may be null
         */
        public ChatHeadTag(ChatHead chatHead, int mode, int backgroundLevel, Bitmap avatar) {
            this.chatHead = chatHead;
            this.mode = mode;
            this.backgroundLevel = backgroundLevel;
            this.avatar = avatar;
        }
    }

    /**
     * Sets whether the delete tour balloon is to be shown for the next chat head.
     *
     * @param showTour true to show the delete tour
     */
    public static void setPendingDeleteTourDialog(boolean showTour) {
        // Static, so it applies to the next head added by any instance.
        pendingDeleteTour = showTour;
    }

    /**
     * Show a tour balloon for the target view
     *
     * @param anchor        view where the balloon will anchor
     * @param message       text to be shown
     * @param oobeStage     name of the oobe stage
     */
    private void showTourBalloon(final View anchor, String message, final String oobeStage) {
        // Skipped once the key has been stored as true by an animated dismiss.
        if(!ContactSettings.getBoolean(context, oobeStage, false)) {
            balloonPrefKey = oobeStage;
            anchorView = anchor;

            // The balloon view is reused across tours until a dismissal that removes its window
            // sets it to null.
            if (balloonView == null) {
                //  Initiate Balloon
                balloonView = (LinearLayout) inflater.inflate(R.layout.oobe_tour_floating_balloon, null, false);
            }
            TextView tv = (TextView) balloonView.findViewById(R.id.tv_floating_balloon);
            tv.setText(message);
            // Text is limited to half the display width less the balloon padding.
            tv.setMaxWidth(getHalfX() - balloonView.getPaddingLeft() - balloonView.getPaddingRight());
            balloonView.findViewById(R.id.ll_separator).setVisibility(View.GONE);
            balloonView.findViewById(R.id.btn_button).setVisibility(View.GONE);
            AppUtils.setBackgroundDrawable(balloonView.findViewById(R.id.ll_floating_balloon_container_pressed_mask), null);
            balloonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Call remove view and never show again
                    dismissBalloon(true);
                }
            });

            // Positioned on every global layout of the anchor, since its place on screen is known
            // only after layout and changes as the head moves.
            anchor.getViewTreeObserver().addOnGlobalLayoutListener((globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Once the balloon is gone or marked seen, the listener removes itself.
                    if (balloonView != null && !ContactSettings.getBoolean(context, balloonPrefKey, false)) {

                        int balloonX, balloonY;
                        int tailPosX, tailPosY;

                        int[] pos = new int[2];
                        anchorView.getLocationOnScreen(pos);
                        Rect anchorRect = new Rect();
                        anchorView.getGlobalVisibleRect(anchorRect);

                        // Resolve the screen position and drawable
                        if ((pos[1] + anchorRect.centerY()) > getHalfY()) {
                            // An anchor in the lower half gets a bubble above it (tailPosY 1) and
                            // in the upper half one below (0); in the right half the bubble
                            // extends left (tailPosX 0), in the left half right (1).
                            if ((pos[0] + anchorRect.centerX()) > getHalfX()) {
                                balloonView.setBackgroundResource(R.drawable.vf_ic_oobe_toolbox_down_bubbles_right);
                                tailPosX = 0;
                                tailPosY = 1;
                            } else {
                                balloonView.setBackgroundResource(R.drawable.vf_ic_oobe_toolbox_down_bubbles_left);
                                tailPosX = 1;
                                tailPosY = 1;
                            }
                        } else {
                            if ((pos[0] + anchorRect.centerX()) > getHalfX()) {
                                balloonView.setBackgroundResource(R.drawable.vf_ic_oobe_toolbox_top_bubbles_right);
                                tailPosX = 0;
                                tailPosY = 0;
                            } else {
                                balloonView.setBackgroundResource(R.drawable.vf_ic_oobe_toolbox_top_bubbles_left);
                                tailPosX = 1;
                                tailPosY = 0;
                            }
                        }

                        // The first pass adds the window and later passes move it. Example: anchor
                        // centre x 900 with a 300 px balloon and nose 10 gives x 900 - 300 + 10 =
                        // 610.
                        if (!balloonShown) {
                            // Calculates X position
                            balloonX = (tailPosX != 0 ?
                                    pos[0] + anchorRect.centerX() - balloonNoseWidth :
                                    pos[0] + anchorRect.centerX() - balloonView.getWidth() + balloonNoseWidth);

                            // Calculates Y position
                            balloonY = (tailPosY != 0 ?
                                    pos[1] + anchorRect.top - balloonView.getHeight() :
                                    pos[1] + anchorRect.bottom);

                            addViewToWindowService(balloonView, balloonX, balloonY, null, null);
                            balloonShown = true;
                        } else {
                            // Calculates X position
                            balloonX = (tailPosX != 0 ?
                                    pos[0] + anchorRect.centerX() - balloonNoseWidth :
                                    pos[0] + anchorRect.centerX() - balloonView.getWidth() + balloonNoseWidth);

                            // Calculates Y position
                            balloonY = (tailPosY != 0 ?
                                    pos[1] + anchorRect.top - balloonView.getHeight() :
                                    pos[1] + anchorRect.bottom);
                            updateViewLayout(balloonView, balloonX, balloonY, null, null);
                        }

                    } else {
                        // Removes the listener to avoid future calls.
                        AppUtils.removeOnGlobalLayoutListener(anchor.getViewTreeObserver(), this);
                    }
                }
            }));
        }
    }

    /**
     * Dismiss the Balloon View (Tour Message)
     *
     * @param animate true to fade the balloon out and never show it again
     */
    private void dismissBalloon(boolean animate) {
        // The layout listener is removed first so it cannot add the balloon again.
        if(balloonView != null) {
            if (anchorView != null && anchorView.getViewTreeObserver() != null && globalLayoutListener != null) {
                AppUtils.removeOnGlobalLayoutListener(anchorView.getViewTreeObserver(), globalLayoutListener);
            }
            // A balloon that was never added is left in place for reuse.
            if (balloonShown) {
               balloonShown = false;
                if (animate) {
                    // An animated dismissal stores the key so the tour never shows again, fades
                    // the balloon over 500 ms and removes its window when the fade ends.
                    ContactSettings.putBoolean(context, balloonPrefKey, true);

                    ViewFadeAnimation anim = new ViewFadeAnimation(255f, 0f);
                    anim.setView(balloonView);
                    anim.setDuration(500);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            removeFromWindow(balloonView, false);
                            balloonView = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // The fade is started on the child to get frames, while ViewFadeAnimation sets
                    // alpha on the whole balloon.
                    balloonView.getChildAt(0).startAnimation(anim);
                } else {
                    removeFromWindow(balloonView, false);
                    balloonView = null;
                }
            }
        }
    }

    /**
     * Inflates the trash view and display and position it on the middle bottom of the screen
     */
    private void addTrashCan() {
        // The can starts hidden; showTrashCan makes it visible on the first drag move.
        trashCan = (RelativeLayout) inflater.inflate(R.layout.chat_head_trash_can, null, false);
        trashCan.setVisibility(View.GONE);
        View progressView = trashCan.findViewById(R.id.v_trash_can_progress);

        // Progress ring with the configured line width and two theme colours, drawn as the
        // background of the progress view.
        CircleProgressDrawable progressDrawable = new CircleProgressDrawable(
                (int) resources.getDimension(R.dimen.chat_head_trash_can_progress_line_width),
                resources.getColor(WmcApplication.getAttributeId(R.attr.progressColorChatHeadTrashCan)),
                resources.getColor(WmcApplication.getAttributeId(R.attr.progressDefaultColorChatHeadTrashCan))
        );
        progressDrawable.setBounds(0, 0,
                (int) resources.getDimension(R.dimen.chat_head_trash_can_progress),
                (int) resources.getDimension(R.dimen.chat_head_trash_can_progress));
        AppUtils.setBackgroundDrawable(progressView, progressDrawable);

        WindowManager.LayoutParams params = createLayoutParams();
        // Bottom-centre gravity makes y the distance from the bottom edge.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = (int) resources.getDimension(R.dimen.chat_head_trash_can_container);
        params.height = (int) resources.getDimension(R.dimen.chat_head_trash_can_container);
        params.y = trashCanOffset;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        try {
            windowManager.addView(trashCan, params);
        } catch (IllegalStateException e) {
            Logger.warn(TAG, "Trash can view already added to WindowManager");
        } catch(Exception e) {
            Logger.error(TAG, "Unable to add trash can: " + e.getMessage());
        }
    }

    /**
     * True from showTrashCan until hideTrashCan, whatever animations are running.
     */
    private boolean trashCanShown;

    /**
     * Show the trash can view with an animation
     */
    private void showTrashCan() {
        // Runs once per show: resets the ring, shrinks the circle to trashCanScaleFactor, sets the
        // closed icon and scales the can in.
        if(!trashCanShown) {
            final View progressView = trashCan.findViewById(R.id.v_trash_can_progress);
            CircleProgressDrawable drawable = (CircleProgressDrawable) progressView.getBackground();
            drawable.setCurrentProgress(0);
            drawable.setStartProgress(0);
            progressView.invalidate();

            ImageView circleView = (ImageView) trashCan.findViewById(R.id.v_trash_can_circle);
            ScaleAnimation circleAnimation = new ScaleAnimation(1, trashCanScaleFactor, 1, trashCanScaleFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            circleAnimation.setFillAfter(true);
            circleAnimation.setFillEnabled(true);
            circleView.startAnimation(circleAnimation);

            circleView.setImageResource(WmcApplication.getAttributeId(R.attr.imageChatHeadTrashCanClosed));

            ((ViewGroup) trashCan).getChildAt(0).clearAnimation();
            // While a hide animation runs the can is still visible; clearing trashCanClosing and
            // setting trashCanShown below keep the hide's end handler from hiding it.
            if(!trashCanClosing) {
                trashCan.setVisibility(View.VISIBLE);
            }
            trashCanClosing = false;

            // Starts from the live scale of the previous animation, so a hide reversed half way
            // grows from 0.5 to 1; with no previous animation it grows from 0.
            float currentScale;
            if (trashCanScale == null) {
                currentScale = 0;
            } else {
                float[] values = new float[9];
                Transformation transformation = new Transformation();
                trashCanScale.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                Matrix matrix = transformation.getMatrix();
                matrix.getValues(values);
                currentScale = values[Matrix.MSCALE_X];
            }

            Logger.debug(TAG, "currentScale:" + currentScale);
            trashCanScale = new ScaleAnimation(currentScale, 1, currentScale, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            trashCanScale.setDuration(500);

            trashCanScale.setInterpolator(new OvershootInterpolator());

            trashCanScale.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The ring plays only if the can is still shown, not closing and no head is
                    // over it.
                    if(trashCanShown && !trashCanClosing && !trashCanOpen) {
                        animateProgressRing(progressView);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            trashCan.getChildAt(0).startAnimation(trashCanScale);
            trashCanShown = true;
        }
    }

    private void animateProgressRing(View view) {
        // First raises current progress from 0 to 100 over 500 ms, then after a 500 ms offset
        // raises start progress from 0 to 100, 1000 ms in all; both are reset to 0 when the set
        // ends.
        final CircleProgressDrawable drawable = (CircleProgressDrawable) view.getBackground();
        drawable.setStartProgress(0);

        Animation startAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                drawable.setCurrentProgress(100 * interpolatedTime);
                drawable.invalidateSelf();
            }
        };
        startAnimation.setDuration(500);
        startAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        Animation endAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                drawable.setStartProgress(100 * interpolatedTime);
                drawable.invalidateSelf();
            }
        };
        endAnimation.setDuration(500);
        endAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        endAnimation.setStartOffset(500);

        // false lets each child keep its own interpolator.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(startAnimation);
        animationSet.addAnimation(endAnimation);

        animationSet.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This is needed to reset the progress
                drawable.setCurrentProgress(0);
                drawable.setStartProgress(0);
                drawable.invalidateSelf();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animationSet);
    }

    /**
     * Hide the trash can
     *
     * @param animate Result will be animated, otherwise the trash can is removed from the window
     */
    private void hideTrashCan(boolean animate) {
        // Acts when shown and not already closing, or when removal without animation is asked for
        // and the can exists.
        if((trashCanShown && !trashCanClosing) || (!animate && trashCan != null)) {
            ((ViewGroup) trashCan).getChildAt(0).clearAnimation();
            if(animate) {
                trashCanClosing = true;
                // Shrinks from the live scale to 0 over 500 ms, starting from 1 when no animation
                // ran before.
                float currentScale;
                if (trashCanScale == null) {
                    currentScale = 1.0f;
                } else {
                    float[] values = new float[9];
                    Transformation transformation = new Transformation();
                    trashCanScale.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                    Matrix matrix = transformation.getMatrix();
                    matrix.getValues(values);
                    currentScale = values[Matrix.MSCALE_X];
                }

                trashCanScale = new ScaleAnimation(currentScale, 0, currentScale, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                trashCanScale.setDuration(500);

                trashCanScale.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // If showTrashCan ran during the shrink, trashCanShown is true again and
                        // the can stays visible.
                        if(!trashCanShown) {
                            trashCan.setVisibility(View.GONE);
                        }
                        trashCanClosing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ((ViewGroup) trashCan).getChildAt(0).startAnimation(trashCanScale);
            } else {
                // Without animation the window is removed and trashCan set to null; the next
                // addView creates it again.
                removeFromWindow(trashCan, false);
                trashCan = null;
            }
            trashCanShown = false;
        }
    }

    /**
     * Verify if the given ChatHead view is overlapping the trash bin
     *
     * @param view ChatHead view to verify
     * @return True if they are colliding
     */
    private boolean isOverTrashCan(View view) {
        // Returns false when the trash can reports an x or y of 0 on screen, such as before it is
        // laid out.
        boolean collides = false;

        int trashCanPos[] = new int[2];
        trashCan.getLocationOnScreen(trashCanPos);

        Rect trashCanViewRect = new Rect();


        if(trashCanPos[0] != 0 && trashCanPos[1] != 0) {
            int[] mOtherViewLocation = new int[2];
            view.getLocationOnScreen(mOtherViewLocation);

            Rect mOtherViewRect = new Rect();
            view.getGlobalVisibleRect(mOtherViewRect);
            mOtherViewRect.offset(mOtherViewLocation[0], mOtherViewLocation[1]);

            float containerSize = resources.getDimension(R.dimen.chat_head_trash_can_container);
            float iconSize = resources.getDimension(R.dimen.chat_head_trash_can);

            // The hit area is the container inset by half its difference to the icon: 180 and 100
            // give 40 on each side.
            int margin = (int) ((containerSize - iconSize) / 2f);

            trashCan.getGlobalVisibleRect(trashCanViewRect);

            // Hit rectangle in screen coordinates built from the can's position and its visible
            // rect.
            trashCanViewRect.left = trashCanPos[0] + margin;
            trashCanViewRect.top = trashCanPos[1] + margin;
            trashCanViewRect.right = trashCanPos[0] + trashCanViewRect.right - margin;
            trashCanViewRect.bottom = trashCanPos[1] + trashCanViewRect.bottom - margin;

            // The balloon nose is left out of the collision area.
            collides = trashCanViewRect.intersects(mOtherViewRect.left + balloonNoseWidth, mOtherViewRect.top, mOtherViewRect.right - balloonNoseWidth, mOtherViewRect.bottom);
        }
        return collides;
    }

    private void openTrashCan() {
        // Runs once per overlap and grows the circle to 1 over 500 ms, from its live scale or from
        // the closed factor.
        if (trashCanShown && !trashCanOpen) {
            ImageView circleView = (ImageView) trashCan.findViewById(R.id.v_trash_can_circle);
            final View progressView = trashCan.findViewById(R.id.v_trash_can_progress);
            progressView.clearAnimation();

            float currentScale;
            if (trashCanCircleScale == null) {
                currentScale = trashCanScaleFactor;
            } else {
                float[] values = new float[9];
                Transformation transformation = new Transformation();
                trashCanCircleScale.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                Matrix matrix = transformation.getMatrix();
                matrix.getValues(values);
                currentScale = values[Matrix.MSCALE_X];
            }

            trashCanCircleScale = new ScaleAnimation(currentScale, 1, currentScale, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            trashCanCircleScale.setDuration(500);
            trashCanCircleScale.setInterpolator(new OvershootInterpolator());

            trashCanCircleScale.setFillAfter(true);
            trashCanCircleScale.setFillEnabled(true);
            circleView.startAnimation(trashCanCircleScale);

            trashCanCircleScale.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If the head is still over the can when the grow ends, the lid open animation
                    // plays and the icon is set to full size on the next frame.
                    if(trashCanOpen && !trashCanOpening) {
                        AnimationDrawable animationDrawable = (AnimationDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadTrashCanOpenAnimation));
                        circleView.setImageDrawable(animationDrawable);
                        trashCanOpening = true;
                        circleView.post(new Runnable() {
                            @Override
                            public void run() {
                                int iconSize = (int) resources.getDimension(R.dimen.chat_head_trash_can);
                                circleView.getLayoutParams().width = iconSize;
                                circleView.getLayoutParams().height = iconSize;
                            }
                        });
                        animationDrawable.start();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            trashCanOpen = true;
            // Heads fade by depth while over the can: alpha values 153, 76 and 51 for the first
            // three, by integer division.
            for(int i = 0; i < chatHeads.size(); i++) {
                View v = chatHeads.get(i);
                AppUtils.setAlpha(v, 153 / (i+1));
            }
        }
    }

    private void closeTrashCan() {
        // Shrinks the circle back to trashCanScaleFactor from its live scale, plays the close lid
        // animation only if the lid had opened, and restores full alpha.
        if(trashCanShown && trashCanOpen) {
            ImageView circleView = (ImageView) trashCan.findViewById(R.id.v_trash_can_circle);
            View progressView = trashCan.findViewById(R.id.v_trash_can_progress);
            progressView.invalidate();

            float currentScale;
            if (trashCanCircleScale == null) {
                currentScale = 1f;
            } else {
                float[] values = new float[9];
                Transformation transformation = new Transformation();
                trashCanCircleScale.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                Matrix matrix = transformation.getMatrix();
                matrix.getValues(values);
                currentScale = values[Matrix.MSCALE_X];
            }

            trashCanCircleScale = new ScaleAnimation(currentScale, trashCanScaleFactor, currentScale, trashCanScaleFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            trashCanCircleScale.setDuration(500);
            trashCanCircleScale.setInterpolator(new OvershootInterpolator());

            trashCanCircleScale.setFillAfter(true);
            trashCanCircleScale.setFillEnabled(true);
            circleView.startAnimation(trashCanCircleScale);

            if(trashCanOpening) {
                AnimationDrawable animationDrawable = (AnimationDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadTrashCanCloseAnimation));
                circleView.setImageDrawable(animationDrawable);
                trashCanOpening = false;
                animationDrawable.start();
            }

            trashCanOpen = false;
            for (int i = 0; i < chatHeads.size(); i++) {
                View v = chatHeads.get(i);
                AppUtils.setAlpha(v, 255);
            }
        }
    }

    private void dropChatHeadsIntoTrash() {
        if(!chatHeads.isEmpty()) {

            ImageView circleView = (ImageView) trashCan.findViewById(R.id.v_trash_can_circle);
            // Plays the open lid animation if the overlap had not opened it yet.
            if(!trashCanOpening) {
                AnimationDrawable animationDrawable = (AnimationDrawable) resources.getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadTrashCanOpenAnimation));
                circleView.setImageDrawable(animationDrawable);
                trashCanOpening = true;
                animationDrawable.start();
            }

            int firstIndex;
            // Only the visible top three animate and the rest are hidden: firstIndex is 2 for four
            // or more heads, otherwise size minus one, e.g. 1 for two heads.
            if (chatHeads.size() > 3) {
                for (int i = 3; i < chatHeads.size(); i++) {
                    View v = chatHeads.get(i);
                    v.setVisibility(View.GONE);
                }
                firstIndex = 2;
            } else {
                firstIndex = chatHeads.size() - 1;
            }

            int trashCanPos[] = new int[2];
            trashCan.getLocationOnScreen(trashCanPos);

            Rect trashCanRect = new Rect();
            trashCan.getGlobalVisibleRect(trashCanRect);
            // The visible rect is offset by the screen position, and its centre is the target for
            // each head.
            trashCanRect.offset(trashCanPos[0], trashCanPos[1]);

            for(int i = firstIndex; i > -1; i--) {

                final View v = chatHeads.get(i);
                final View bgView;
                View overlay = v.findViewById(R.id.v_overlay);
                if(overlay != null) {
                    overlay.setVisibility(View.GONE);
                }

                // Avatar heads shrink the avatar container and hide the text container; other
                // heads shrink the text container.
                if(((ChatHeadTag) v.getTag()).avatar != null) {
                    bgView = v.findViewById(R.id.chat_head_avatar_container);
                    v.findViewById(R.id.chat_head_container).setVisibility(View.GONE);
                } else {
                    bgView = v.findViewById(R.id.chat_head_container);
                }
                if(bgView != null) {
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(500);

                    // Only the front head's animation ends the drop: the trash can hides and
                    // onCloseButtonClick removes all heads, so every head goes after 500 ms.
                    if(i == 0) {
                        v.setOnTouchListener(null);
                        scaleAnimation.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                hideTrashCan(true);
                                onCloseButtonClick(v);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }

                    // Moves the head window so its centre meets the trash can centre raised by
                    // trashCanEntryY, while its background scales to zero around its centre.
                    ChatHeadMoveAnimation moveAnimation = new ChatHeadMoveAnimation(trashCanRect.centerX() - (v.getLayoutParams().width / 2), trashCanRect.centerY() - (v.getLayoutParams().height / 2) - trashCanEntryY);
                    moveAnimation.setView(v);
                    moveAnimation.setWindowManager(windowManager);
                    moveAnimation.setDuration(500);

                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.addAnimation(scaleAnimation);
                    animationSet.addAnimation(moveAnimation);

                    bgView.startAnimation(animationSet);
                }

            }
            // The tour balloon is dismissed and marked seen.
            dismissBalloon(true);
        }
    }

    /**
     * Removes a given view from the ChatHeadService window manager
     *
     * @param view  View to remove
     * @param force True to force immediate removal or false to remove the view normally.
     */
    private void removeFromWindow(View view, boolean force) {
        // force uses removeViewImmediate, which finishes removal before returning, for a view that
        // is added again at once; removing a view that is not attached throws
        // IllegalArgumentException, which is only logged.
        try {
            if (force) {
                windowManager.removeViewImmediate(view);
            } else {
                windowManager.removeView(view);
            }
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Unable to remove view from Window Manager");
        } catch (Exception e) {
            Logger.error(TAG, "Unable to removeViewFromWindowService: " + e.getMessage());
        }
    }
}
