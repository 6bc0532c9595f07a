/*
 * Shows the in-call controls for the call with one peer URI as a row of icon buttons over a 1dp
 * bottom line. create() must run after construction: it builds the row, registers this view with
 * CallManager, asks for an update and starts hidden and empty. Each CallManager callback posts its
 * work to the UI thread, where a feature callback adds, replaces or removes one button identified
 * by an int tag. The tag also fixes the button's place in the row. Call-info and call-status
 * events only decide whether the bar is visible, based on whether CallManager reports a call with
 * the stored URI.
 */
package com.calmetra.wmc.components.callbar;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvoza.common_library.callplus.incall.ExternalInCallEventsListener;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.incall.CallEventListener;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;

/**
 * Component that is shown when in call
 */
public class CallBar extends RelativeLayout implements CallEventListener
{
    /**
     * The tags identify buttons and also sort them, since addButton keeps the row in ascending tag
     * order: return is leftmost and hangup rightmost.
     */
    private static final int TAG_RETURN = 1;
    private static final int TAG_SPEAKER = 2;
    private static final int TAG_MUTE = 3;
    private static final int TAG_VIDEO = 4;
    private static final int TAG_HANGUP = 5;

    /**
     * Used for the snackbar, the permission request and finishAffinity, and cleared on detach.
     */
    private Activity mActivity;
    /**
     * Peer URI whose call this bar controls; shouldEnableInCallBar compares it with CallManager's
     * current call.
     */
    private URI mUri;

    private LinearLayout mLinearLayout;
    /**
     * Keeps each remove-then-insert sequence on the row together so one tag never ends up with two
     * views.
     */
    private final Object mButtonsLock = new Object();

    public CallBar(Context context)
    {
        super(context);
    }

    public CallBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CallBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CallBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Unregistering stops CallManager from calling into a detached view; the field is nulled
        // so the bar no longer holds the activity.
        CallManager.getInstance().removeCallCallback(this);
        mActivity = null;
        super.onDetachedFromWindow();
    }

    /**
     * Sets the URI and the parent activity and creates the UI elements
     *
     * @param uri      a URI
     * @param activity parent activity
     */
    public void create(URI uri, Activity activity)
    {
        this.mUri = uri;
        this.mActivity = activity;

        // The callbacks use mLinearLayout, so create must run before any CallManager event can
        // reach this view; init registers only after building the row.
        init();
    }

    /**
     * Initialize the call bar components
     */
    private void init()
    {
        mLinearLayout = createButtonWrapper();
        addView(mLinearLayout);
        addView(createBottomLine());

        // Registering before requestUpdate lets any callbacks triggered by the update reach this
        // bar.
        CallManager.getInstance().addCallCallback(this);
        CallManager.getInstance().requestUpdate(getContext());

        // Start empty and gone; buttons come from the feature callbacks and visibility from
        // onCallInfoChanged or onCallStatusChanged.
        hideBar();
    }

    private void hideBar()
    {
        mLinearLayout.removeAllViews();
        setVisibility(GONE);
    }

    /**
     * Inserts the button for a tag, replacing any existing one, in ascending tag order.
     * enableBackground shows the item's v_bg view and enableDim draws the icon at half opacity. It
     * does nothing while the view is detached, so events that arrive then are dropped.
     */
    private void addButton(@DrawableRes int iconRes, OnClickListener listener, int tag, boolean enableBackground, boolean enableDim)
    {
        if (!ViewCompat.isAttachedToWindow(this))
        {
            return;
        }

        synchronized (mButtonsLock)
        {
            // Dropping the old view first means repeated state callbacks replace a button instead
            // of duplicating it; equals compares the boxed Integer tag by value.
            for (int i = 0; i < mLinearLayout.getChildCount(); i++)
            {
                if (mLinearLayout.getChildAt(i).getTag().equals(tag))
                {
                    mLinearLayout.removeViewAt(i);
                    break;
                }
            }

            // Find the first child whose tag is greater than the new tag. Example: with tags 1, 3,
            // 5 and new tag 2, the scan passes 1, stops at 3 (index 1) and gives 1, 2, 3, 5. The
            // int cast relies on addButton being the only code that adds children, each with an
            // Integer tag.
            int index = 0;
            while (index < mLinearLayout.getChildCount() && tag >= (int) mLinearLayout.getChildAt(index).getTag())
            {
                index++;
            }

            // Inflating with the parent but without attaching gives the item its layout params
            // while addView can still place it at the computed index.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.call_bar_item, mLinearLayout, false);
            ImageView iconImageView = (ImageView) v.findViewById(R.id.iv_icon);
            View bgView = v.findViewById(R.id.v_bg);

            iconImageView.setImageResource(iconRes);
            iconImageView.setOnClickListener(listener);
            // A fresh item is inflated each time, so when no background is wanted the layout's
            // default visibility applies.
            if (enableBackground)
            {
                bgView.setVisibility(VISIBLE);
            }

            // Alpha is set both ways so a dimmed state is not carried over.
            if (enableDim)
            {
                iconImageView.setAlpha(0.5f);
            } else
            {
                iconImageView.setAlpha(1.0f);
            }

            v.setTag(tag);
            mLinearLayout.addView(v, index);
        }
    }

    /**
     * Removes the child with this tag; does nothing if there is none or the view is detached.
     */
    private void removeButton(int tag)
    {
        if (!ViewCompat.isAttachedToWindow(this))
        {
            return;
        }

        synchronized (mButtonsLock)
        {
            for (int i = 0; i < mLinearLayout.getChildCount(); i++)
            {
                if (mLinearLayout.getChildAt(i).getTag().equals(tag))
                {
                    mLinearLayout.removeViewAt(i);
                    break;
                }
            }
        }
    }

    /**
     * State -1 means unsupported, so a click shows a toast; any other value toggles the speaker,
     * and 1 also shows the background. The listener keeps the state it was built with, which is
     * why each callback rebuilds the button.
     */
    private void addSpeakerButton(final int state)
    {
        addButton(R.drawable.vf_call_bar_speaker, new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (state == -1)
                {
                    // Speaker is not supported, display a toast
                    showToast(view.getContext(), R.string.in_call_speaker_not_supported);
                } else
                {
                    CallManager.getInstance().toggleSpeaker(getContext());
                }
            }
        }, TAG_SPEAKER, state == 1, false);
    }

    private void addMuteButton(final int state)
    {
        addButton(R.drawable.vf_call_bar_mute, new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (state == -1)
                {
                    // Microphone is not supported, display a toast
                    showToast(view.getContext(), R.string.in_call_mute_not_supported);
                } else
                {
                    CallManager.getInstance().toggleMute(getContext());
                }
            }
        }, TAG_MUTE, state == 1, false);
    }

    /**
     * The background shows only when state is 1 and no web-access video sharing is running, and
     * the icon is dimmed when state is -1 or sharing is running. For example, state 1 while
     * sharing gives a dimmed icon with no background. The sharing check is read when the button is
     * built, so the look changes only on the next onVideoShareChanged.
     */
    private void addVideoButton(final int state)
    {
        addButton(R.drawable.vf_call_bar_video, new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Order of checks on click: a running web-access share shows a snackbar; otherwise
                // camera permission opens video share; otherwise the permission is requested with
                // request code 57. setDuration(5000) replaces the indefinite length, so the
                // snackbar lasts 5000 ms.
                if (WebAccessManager.getInstance().isWebAccessVideoSharing())
                {
                    // video sharing already running
                    Snackbar.make(mActivity.findViewById(R.id.cl_root),
                            mActivity.getString(R.string.web_access_video_share_already_running),
                            Snackbar.LENGTH_INDEFINITE)
                            .setDuration(5000)
                            .show();
                } else if (PermissionHelper.hasPermission(view.getContext(), PermissionHelper.PermissionType.PERMISSION_CAMERA))
                {
                    // Has permission. Open the video share session
                    CallManager.getInstance().openVideoShare(view.getContext());
                } else if (mActivity != null)
                {
                    // Requests the CAMERA permission
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(mActivity, PermissionHelper.PermissionType.PERMISSION_CAMERA, 57);
                }
            }
        }, TAG_VIDEO, state == 1 && !WebAccessManager.getInstance().isWebAccessVideoSharing(), state == -1 || WebAccessManager.getInstance().isWebAccessVideoSharing());
    }

    private void addReturnToCallButton()
    {
        addButton(R.drawable.vf_call_bar_exit, new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CallManager.getInstance().returnToCall(getContext());
                // The flag is cleared after finishing the task so a later return-to-call does not
                // close it again.
                if (CallManager.getInstance().shouldFinishOnReturnToCall())
                {
                    mActivity.finishAffinity();
                    CallManager.getInstance().setFinishOnReturnToCall(false);
                }
            }
        }, TAG_RETURN, false, false);
    }

    private void removeReturnToCallButton()
    {
        removeButton(TAG_RETURN);
    }

    private void addHangupButton()
    {
        addButton(R.drawable.vf_call_bar_hangup, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CallManager.getInstance().hangUpOngoingCall(getContext());
            }
        }, TAG_HANGUP, false, false);
    }

    private void removeHangupButton()
    {
        removeButton(TAG_HANGUP);
    }

    /**
     * Creates the buttons wrapper
     *
     * @return layout containing the buttons
     */
    private LinearLayout createButtonWrapper()
    {
        // LayoutParams here is RelativeLayout's nested type, since the row is added to this
        // RelativeLayout and fills it.
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        return linearLayout;
    }

    /**
     * Create a view to be positioned at the bottom of the call bar
     *
     * @return The bottom line view
     */
    private View createBottomLine()
    {
        View line = new View(getContext());
        line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vf_bottom_line));
        // The height is 1dp converted to pixels. Because init adds the line after the row, it is
        // drawn over the bottom edge of the row.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.convertDpToPixel(getContext(), 1));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        line.setLayoutParams(params);
        return line;
    }

    /**
     * Only visibility changes here; the buttons are left as the feature callbacks set them.
     */
    private void showBar()
    {
        if (shouldEnableInCallBar())
        {
            setVisibility(VISIBLE);
        } else
        {
            setVisibility(GONE);
        }
    }

    private void showToast(Context context, @StringRes int message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Check if the in-call bar should be enabled
     *
     * @return if in-call bar is allowed to be shown
     */
    private boolean shouldEnableInCallBar()
    {
        return CallManager.getInstance().isInCallWith(mUri);
    }

    /**
     * Check if the call time should be enabled
     *
     * @return if call time is allowed to be shown
     */
    public boolean shouldEnableCallTime()
    {
        // The call time needs both a call with this URI and a recorded start time above zero.
        return shouldEnableInCallBar() && CallManager.getInstance().getStartTime() > 0;
    }

    /**
     * Called when the parent activity receives the CAMERA permission grant result
     */
    public void onCameraPermissionGranted()
    {
        // mActivity is the Context passed here, and it is null once the bar is detached.
        CallManager.getInstance().openVideoShare(mActivity);
    }

    @Override
    public void onSpeakerChanged(final int state)
    {
        // post moves the view change onto the UI thread's message queue, where the hierarchy may
        // be changed.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                addSpeakerButton(state);
            }
        });
    }

    @Override
    public void onMuteChanged(final int state)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                addMuteButton(state);
            }
        });
    }

    /**
     * Dialpad, answer and precise video-share status events are ignored by this bar.
     */
    @Override
    public void onDialpadChanged(int state)
    {

    }

    @Override
    public void onHangupChanged(final int state)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // -1 removes the button; 0 and 1 both add the same plain hangup button; any other
                // value leaves the row unchanged.
                switch (state)
                {
                    case -1:
                        removeHangupButton();
                        break;
                    case 0:
                        addHangupButton();
                        break;
                    case 1:
                        addHangupButton();
                        break;
                    default:
                        break;
                }

            }
        });
    }

    @Override
    public void onAnswerChanged(int state)
    {

    }

    @Override
    public void onVideoShareChanged(final int state)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                addVideoButton(state);
            }
        });
    }

    @Override
    public void onVideoSharePreciseStatusChanged(VideoSharePreciseStatus status, boolean success)
    {

    }

    @Override
    public void onReturnToCallChanged(final int state)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // As for hangup: -1 removes, 0 and 1 add, and other values fall through unchanged.
                switch (state)
                {
                    case -1:
                        removeReturnToCallButton();
                        break;
                    case 0:
                        addReturnToCallButton();
                        break;
                    case 1:
                        addReturnToCallButton();
                        break;
                }

            }
        });
    }

    @Override
    public void onCallInfoChanged(ExternalInCallEventsListener.CallInfo info)
    {
        // Call info and call status changes only re-evaluate visibility.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                showBar();
            }
        });
    }

    @Override
    public void onCallStatusChanged(boolean inCall)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                showBar();
            }
        });
    }
}
