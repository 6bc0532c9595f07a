/*
 * Implements a bottom bar with photo, video and audio buttons that forwards taps and long presses
 * to an IQuickShareCallback, and turns into an audio recorder panel on a long press of the audio
 * button. In recorder mode the audio button's touch stream drives a slider: sliding left past a
 * threshold opens a trash can animation, and lifting the finger reports the recording as canceled
 * or OK before the bar collapses. A countdown started by the host shows the remaining time as
 * m:ss. One shared global layout listener, re-armed on creation, configuration change and becoming
 * visible, places the slider area under the audio icon once it has been laid out.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds the collapsed and expanded states in one inflated layout, and showQuickShare switches
 * between them by toggling child visibility and the root height. Every callback call is guarded by
 * a null check, so nothing is forwarded until setCallback has been called.
 */
public class QuickShareView extends RelativeLayout
{
    // Constants
    public static final int TIMER_MAX = 60;
    /**
     * Seconds left at or below which updateCounter switches to red bold text; TIMER_MAX is the
     * countdown length in seconds used by startTimer.
     */
    private static final int TIMER_RED = 5;

    // Reference to the context
    private Context mContext;

    // Reference to the callback
    private IQuickShareCallback mCallback;

    // Quick Share root layout
    private RelativeLayout mRootLayout;

    /**
     * Buttons of the collapsed bar; all three are hidden while the recorder panel is shown.
     */
    private LinearLayout photoWrapper;
    private LinearLayout videoWrapper;
    private LinearLayout audioWrapper;
    private ImageView audioIcon;

    /**
     * Recorder panel views: the audio touch listener checks extendedWrapper's visibility to decide
     * whether recorder gestures apply, sliderWrapper gets its right margin from the layout
     * listener, and slider is moved by a zero-length translation.
     */
    private RelativeLayout extendedWrapper;
    private RelativeLayout sliderWrapper;
    private RelativeLayout slider;
    private RelativeLayout quickShareBorder;
    private TextView counter;

    // countdown timer
    private CountDownTimer mCountDownTimer;

    // trash can image view
    private ImageView trashCan;

    // flag to check if the trash can opening animation is running
    private boolean mTrashCanDrawableAnimationIsOpening;

    // flag to check if the trash can closing animation is running
    private boolean mTrashCanDrawableAnimationIsClosing;

    // flag to check if the trash can is open
    private boolean mTrashCanOpened;

    // TypedValue used when needed to get resources from current theme
    private TypedValue tv = new TypedValue();

    // Single layout listener instance, so the one that is added is the one that is removed
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalListener;

    /**
     * Each constructor stores the context and builds the children at once, so the views exist
     * before any callback is set.
     */
    public QuickShareView(Context context)
    {
        super(context);
        mContext = context;

        setUIComponents();
    }

    public QuickShareView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;

        setUIComponents();
    }

    public QuickShareView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;

        setUIComponents();
    }

    /**
     * Inflates the bar, looks up its children and wires the listeners; in the layout editor only
     * the inflated layout is added, with no lookups or listeners.
     */
    private void setUIComponents()
    {
        // Inflated without a parent and then added, so addView supplies default layout params and
        // the findViewById calls below reach the children through this view.
        mRootLayout = (RelativeLayout) inflate(mContext, R.layout.bar_layout, null);
        if (mRootLayout != null)
        {
            addView(mRootLayout);

            if (!isInEditMode())
            {
                // QuickShare divider wrappers
                photoWrapper = (LinearLayout) findViewById(R.id.ll_photo_wrapper);
                videoWrapper = (LinearLayout) findViewById(R.id.ll_video_wrapper);
                audioWrapper = (LinearLayout) findViewById(R.id.ll_audio_wrapper);
                audioIcon = (ImageView) findViewById(R.id.iv_audio_icon);

                // QuickShare expanded wrapper
                extendedWrapper = (RelativeLayout) findViewById(R.id.rl_extended_wrapper);
                sliderWrapper = (RelativeLayout) findViewById(R.id.rl_slider_wrapper);
                slider = (RelativeLayout) findViewById(R.id.rl_slider);
                quickShareBorder = (RelativeLayout) findViewById(R.id.rl_quick_share_border);
                counter = (TextView) findViewById(R.id.tv_counter);
                trashCan = (ImageView) findViewById(R.id.iv_quick_share_trash_can);

                // Starts collapsed; mCallback is still null here, so this mode change is not
                // reported.
                showQuickShare(false);

                // photo button click listener
                photoWrapper.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mCallback != null)
                            mCallback.quickSharePhotoPressed(photoWrapper);
                    }
                });

                // Turning off the view's built-in haptic feedback leaves vibrate() as the only
                // buzz on a long press; the same is done for video and audio.
                photoWrapper.setHapticFeedbackEnabled(false);

                // photo button long click listener
                photoWrapper.setOnLongClickListener(new OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Start vibrate
                        vibrate();

                        if (mCallback != null)
                            mCallback.quickSharePhotoLongPressed();

                        // Returning true consumes the long press so no click follows it.
                        return true;
                    }
                });

                // video button click listener
                videoWrapper.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mCallback != null)
                            mCallback.quickShareVideoPressed(videoWrapper);
                    }
                });

                videoWrapper.setHapticFeedbackEnabled(false);

                // video button long click listener
                videoWrapper.setOnLongClickListener(new OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Start vibrate
                        vibrate();

                        if (mCallback != null)
                            mCallback.quickShareVideoLongPressed();

                        return true;
                    }
                });

                // audio button click listener
                audioWrapper.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mCallback != null)
                            mCallback.quickShareAudioPressed(audioWrapper);
                    }
                });

                audioWrapper.setHapticFeedbackEnabled(false);

                // audio button long click listener
                audioWrapper.setOnLongClickListener(new OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Start vibrate
                        vibrate();

                        // Resets counter text, color, font and trash can state before expanding,
                        // so a red counter or open can from an earlier session does not carry
                        // over.
                        initTimerLayout();
                        showQuickShare(true);

                        if (mCallback != null)
                            mCallback.quickShareAudioLongPressed(audioWrapper);

                        // Clears the pressed state, since showQuickShare(true) hides the button
                        // and it would otherwise keep it.
                        audioWrapper.setPressed(false);
                        return true;
                    }
                });

                audioWrapper.setOnTouchListener(new OnTouchListener()
                {
                    // Leftward distance, 50 dp in pixels, the finger must reach for the trash can
                    // to open and for release to cancel; if that converts to 100 px, the threshold
                    // is x <= -100.
                    private int validSlideDistance = (int) Utils.convertDpToPixel(mContext, 50);

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Only ACTION_UP in recorder mode is consumed; returning false otherwise
                        // lets the view's own press and long-press detection run, and that long
                        // press is what starts recorder mode.
                        boolean ret = false;
                        // keeping the center position means that it is in the middle of the expanded layout,
                        // so we have to move to the position at left of the initial audio icon
                        int x = (int) (event.getX() - (getWidth() / 6));

                        // x is the finger's offset from a point one sixth of the bar width into
                        // the audio button: with a 1080 px bar, a touch at 300 px gives x 120 and
                        // the slider stays at 0, while a touch at 60 px gives -120, past a 100 px
                        // threshold.
                        if (extendedWrapper.getVisibility() == View.VISIBLE)
                        {
                            switch (event.getAction() & MotionEvent.ACTION_MASK)
                            {
                                case MotionEvent.ACTION_UP:
                                {
                                    // Release at or past the threshold reports RESULT_CANCELED,
                                    // anything else RESULT_OK; either way the bar collapses and
                                    // the up event is consumed so no click fires.
                                    if (x <= (validSlideDistance * -1))
                                    {
                                        if (mCallback != null)
                                            mCallback.quickShareAudioRecorderStopped(IQuickShareCallback.RECORDER_RESULT.RESULT_CANCELED);
                                    }
                                    else
                                    {
                                        if (mCallback != null)
                                            mCallback.quickShareAudioRecorderStopped(IQuickShareCallback.RECORDER_RESULT.RESULT_OK);
                                    }

                                    showQuickShare(false);
                                    ret = true;
                                    break;
                                }
                                case MotionEvent.ACTION_DOWN:
                                {
                                    updateSliderPosition(x);
                                    break;
                                }
                                case MotionEvent.ACTION_MOVE:
                                {
                                    // Called on every move, but the open and close helpers return
                                    // early when the can is already in, or animating toward, that
                                    // state.
                                    if (x <= (validSlideDistance * -1))
                                        openTrashCan();
                                    else
                                        closeTrashCan();

                                    updateSliderPosition(x);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        return ret;
                    }
                });
                updateExtendedAudioRecorderMargin();
            }
        }
    }

    /**
     * The audio icon can move when the configuration changes, so the slider margin is recomputed
     * after the next layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        updateExtendedAudioRecorderMargin();
    }

    /**
     * Removes the shared layout listener so it does not stay registered on the view tree after
     * detach.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null)
        {
            // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                vto.removeGlobalOnLayoutListener(getGlobalListener());
            }
            else
            {
                vto.removeOnGlobalLayoutListener(getGlobalListener());
            }
        }
    }

    /**
     * Only a change to VISIBLE re-arms the listener; hiding leaves it as it is.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE)
        {
            updateExtendedAudioRecorderMargin();
        }
    }

    /**
     * Starts vibrate
     */
    private void vibrate()
    {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Fixed 30 ms pulse; the platform requires the VIBRATE permission for this call.
        vibrator.vibrate(30);
    }

    /**
     * Re-arms the one-shot layout listener; the listener removes itself once it has placed the
     * slider.
     */
    private void updateExtendedAudioRecorderMargin()
    {
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null)
        {
            // Removed first so the same listener is never registered twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                vto.removeGlobalOnLayoutListener(getGlobalListener());
            }
            else
            {
                vto.removeOnGlobalLayoutListener(getGlobalListener());
            }
            vto.addOnGlobalLayoutListener(getGlobalListener());
        }
    }

    /**
     * Lazily creates the one listener instance so every add and remove in this class refers to the
     * same object.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getGlobalListener()
    {
        if (mGlobalListener == null)
        {
        mGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int[] position = new int[2];
                audioIcon.getLocationInWindow(position);
                // An x of 0 is treated as not yet laid out, so the listener stays registered and
                // tries again on the next layout pass.
                if(position[0] != 0)
                {
                    ViewTreeObserver vto = getViewTreeObserver();
                    if (vto != null)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                        else
                        {
                            vto.removeOnGlobalLayoutListener(this);
                        }
                    }

                    if (audioIcon.getLayoutParams() != null)
                    {
                        // Right margin that puts the slider area's 100 dp centre under the icon's
                        // centre: with a 1080 px bar, icon at x 800 and a 96 px icon width, margin
                        // is 848 and sliderMargin 232, and if 100 dp is 200 px the value is 232 -
                        // 100 = 132.
                        int margin = position[0] + (audioIcon.getLayoutParams().width / 2);
                        int sliderMargin = getWidth() - margin;

                        // removes half of the 100dp trash can width
                        int value = (int) (sliderMargin - (Utils.convertDpToPixel(mContext, 100) / 2));
                        RelativeLayout.LayoutParams params = (LayoutParams) sliderWrapper.getLayoutParams();
                        if (params != null)
                        {
                            params.setMargins(0, 0, value, 0);
                            sliderWrapper.setLayoutParams(params);
                        }
                    }
                }
            }
        };
        }
        return mGlobalListener;
    }

    /**
     * Resets the counter to 1:00 in white light text and shows the closed trash can drawable
     * resolved from the theme, then clears all three trash can flags.
     */
    private void initTimerLayout()
    {
        updateCounter(60);
        counter.setTextColor(mContext.getResources().getColor(R.color.white));
        counter.setTypeface(FontUtils.getFont(mContext, "Roboto_Light.ttf"));

        final Resources.Theme theme = mContext.getTheme();
        final Resources resources = getResources();
        if (theme != null && resources != null)
        {
            // tv is shared and overwritten by every resolveAttribute, so its resourceId is read
            // right after resolving.
            theme.resolveAttribute(R.attr.imageQuickShareTrashCanClosed, tv, true);
            trashCan.setImageDrawable(resources.getDrawable(tv.resourceId));
        }

        mTrashCanOpened = false;
        mTrashCanDrawableAnimationIsOpening = false;
        mTrashCanDrawableAnimationIsClosing = false;
    }

    /**
     * Moves the slider left with the finger by a zero-duration translation kept with fillAfter, so
     * the offset stays until clearAnimation.
     */
    private void updateSliderPosition(float x)
    {
        int trashCanSize = (int) Utils.convertDpToPixel(mContext, 100);
        float to = x;

        // Clamps so the slider never moves right of 0 and stops near the trash can width: if 100
        // dp is 200 px, x 120 gives 0, x -150 stays -150 and x -250 becomes -198.
        if (to > 0)
            to = 0;
        else if (to <= (trashCanSize * -1))
            to = (int) Utils.convertDpToPixel(mContext, 99) * -1;

        TranslateAnimation anim = new TranslateAnimation(to, to, 0, 0);
        anim.setDuration(0);
        anim.setFillAfter(true);
        this.slider.startAnimation(anim);
    }

    /**
     * Switches between collapsed and recorder mode; the callback hears of the change only when the
     * root layout has params, and the height comes from quick_share_bar_extended_height or
     * quick_share_bar_height.
     */
    private void showQuickShare(boolean show)
    {
        final Resources resources = getResources();
        if (resources != null)
        {
            setBackgroundResource(R.drawable.quick_share_bg);
        }

        ViewGroup.LayoutParams params = mRootLayout.getLayoutParams();
        if (params != null)
        {
            // Notify listener about the visibility change
            if (mCallback != null)
                mCallback.onQuickShareModeChanged(show);

            if (show)
            {
                if (getResources() != null)
                {
                    params.height = (int) getResources().getDimension(R.dimen.quick_share_bar_extended_height);
                }

                extendedWrapper.setVisibility(View.VISIBLE);

                photoWrapper.setVisibility(View.GONE);
                videoWrapper.setVisibility(View.GONE);
                audioWrapper.setVisibility(View.GONE);

                quickShareBorder.setVisibility(View.VISIBLE);
            }
            else
            {
                // Dropping the fillAfter translation returns the slider to its start for the next
                // recording.
                slider.clearAnimation();

                if (getResources() != null)
                {
                    params.height = (int) getResources().getDimension(R.dimen.quick_share_bar_height);
                }

                extendedWrapper.setVisibility(View.GONE);

                photoWrapper.setVisibility(View.VISIBLE);
                videoWrapper.setVisibility(View.VISIBLE);
                audioWrapper.setVisibility(View.VISIBLE);

                quickShareBorder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats seconds as m:ss by treating them as a time after the epoch in UTC, so 60 gives 1:00
     * and 5 gives 0:05.
     */
    private void updateCounter(int timeLeft)
    {
        SimpleDateFormat _sdf = new SimpleDateFormat("m:ss");
        // format the duration without the local time zone offset
        _sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        counter.setText(_sdf.format(new Date((timeLeft * 1000))));

        // Once red, the color is reset only by initTimerLayout, so it stays red for the rest of
        // the countdown.
        if (timeLeft <= TIMER_RED)
        {
            counter.setTextColor(mContext.getResources().getColor(R.color.vf_red_live));
            counter.setTypeface(FontUtils.getFont(mContext, "Roboto_Bold.ttf"));
        }
    }

    public void setCallback(IQuickShareCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Counts down TIMER_MAX seconds with a tick each second; each tick shows the whole seconds
     * left, so 59999 ms shows 0:59, and nothing happens on finish.
     */
    public void startTimer()
    {
        mCountDownTimer = new CountDownTimer(TIMER_MAX * 1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                updateCounter((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish()
            {

            }
        }.start();
    }

    /**
     * Cancels any running countdown, resets the counter and trash can, and collapses the bar;
     * before startTimer the null check skips the cancel.
     */
    public void stopTimer()
    {
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        initTimerLayout();
        showQuickShare(false);
    }

    /**
     * Plays the opening animation once; while it runs or after it has finished further calls
     * return at once, and mTrashCanOpened becomes true only after a fixed 462 ms delay rather than
     * on an animation event.
     */
    private void openTrashCan()
    {
        if (mTrashCanDrawableAnimationIsOpening || mTrashCanOpened)
            return;

        mTrashCanDrawableAnimationIsOpening = true;

        final Resources.Theme theme = mContext.getTheme();
        final Resources resources = getResources();
        if (theme != null && resources != null)
        {
            theme.resolveAttribute(R.attr.imageQuickShareTrashCanOpenAnimation, tv, true);
            AnimationDrawable animation = (AnimationDrawable) resources.getDrawable(tv.resourceId);
            if (animation != null)
            {
                // Initialize animation
                trashCan.clearAnimation();
                trashCan.setImageDrawable(animation);

                // Start the animation
                animation.start();

                // Marks the trash can as opened once the animation ends
                Runnable lastFrameRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mTrashCanDrawableAnimationIsOpening = false;
                        mTrashCanOpened = true;
                    }
                };

                // Wait for the last frame to appear
                trashCan.postDelayed(lastFrameRunnable, 462);
            }
        }
    }

    /**
     * Only closes a can already marked open, so a call during the opening animation is ignored and
     * the can stays open until a later move inside the threshold closes it.
     */
    private void closeTrashCan()
    {
        if (mTrashCanDrawableAnimationIsClosing || !mTrashCanOpened)
            return;

        mTrashCanDrawableAnimationIsClosing = true;

        final Resources.Theme theme = mContext.getTheme();
        final Resources resources = getResources();
        if (theme != null && resources != null)
        {
            theme.resolveAttribute(R.attr.imageQuickShareTrashCanCloseAnimation, tv, true);
            AnimationDrawable animation = (AnimationDrawable) resources.getDrawable(tv.resourceId);
            if (animation != null)
            {
                // Initialize animation
                trashCan.clearAnimation();
                trashCan.setImageDrawable(animation);

                // Start the animation
                animation.start();

                // Marks the trash can as closed once the animation ends
                Runnable lastFrameRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mTrashCanDrawableAnimationIsClosing = false;
                        mTrashCanOpened = false;
                    }
                };

                // Wait for the last frame to appear
                trashCan.postDelayed(lastFrameRunnable, 462);
            }
        }
    }
}
