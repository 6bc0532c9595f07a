package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.chats.object.GroupChatParticipantContact;
import com.calmetra.wmc.chats.ui.GroupChatParticipantsDrawerAdapter;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.contacts.ui.ContactsListParticipantsDrawerAdapter;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

/**
 * Slide menu component that has one adaptable listview element inside and one IAction bottom button.
 * 
 */
public class ParticipantsDrawer extends RelativeLayout {
    /** Menu's visible or not */
    private boolean mIsVisible;
    private Context mContext;
    private ListView mParticipantsList;
    private View mBottomEmptySpace;
    /**
     * Stays 0 until one of the set...ParticipantsList methods runs; the resize logic treats it as
     * the minimum bottom space.
     */
    private int mStartingBottomEmptySpaceHeight;
    private View mOverlay;
    private LinearLayout mParticipantsDrawer;
    private LinearLayout mBottomButton;
    private RelativeLayout mBottomAction;
    private ImageView mBottomButtonImage;
    private ImageView mUpButton;
    /**
     * Start values for the next animation. They are taken from an interrupted animation so a
     * reversal continues from where the drawer is.
     */
    private float mDrawerCurrentAlpha;
    private int mDrawerCurrentY;

    private IAction mHideAction;
    /**
     * Show and hide both take 500 ms whatever the distance.
     */
    private long mAnimationDuration = 500;

    public ParticipantsDrawer(final Context context, AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The layout preview skips inflation, so every view field stays null in edit mode.
        if (!isInEditMode()) {
            mContext = context;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout_ attributes of the layout's root are ignored
            // and addView gives it default params.
            addView(inflater.inflate(R.layout.participants_drawer, null));

            mBottomAction = (RelativeLayout) findViewById(R.id.rl_participants_add);
            mBottomButton = (LinearLayout) findViewById(R.id.ll_participant_add);
            mUpButton = (ImageView) findViewById(R.id.iv_menu_up);
            mBottomButtonImage = (ImageView) findViewById(R.id.iv_menu_bottom);
            mOverlay = findViewById(R.id.v_overlay);
            mParticipantsDrawer = (LinearLayout) findViewById(R.id.ll_participants_drawer);

            mParticipantsList = (ListView) findViewById(R.id.lv_participants);
            // Only the list is null-checked; the other views found here are used without a check.
            if (mParticipantsList != null) {
                mParticipantsList.setCacheColorHint(0);
            }
            mBottomEmptySpace = findViewById(R.id.v_bottom_empty_space);
            // Starts hidden; only show() makes it visible.
            setVisibility(View.GONE);

            mOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }
    }

    /**
     * Constructor.
     */
    public ParticipantsDrawer(final Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     */
    public ParticipantsDrawer(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnHideAction(IAction iFunction) {
        mHideAction = iFunction;
    }

    /**
     * The bottom button and the up button get no click listeners until this is called.
     * getDrawable() is used as a drawable resource id.
     */
    public void setBottomAction(final IAction bottomButtonAction) {
        mBottomButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                bottomButtonAction.performAction(view);
            }
        });

        mBottomButtonImage.setImageDrawable(getResources().getDrawable(
                bottomButtonAction.getDrawable()));

        mUpButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Show bottom action on the drawer.
     */
    public void showBottomAction() {
        mBottomAction.setVisibility(VISIBLE);
    }

    /**
     * Hide bottom action on the drawer.
     */
    public void hideBottomAction() {
        mBottomAction.setVisibility(GONE);
    }

    /**
     * Show ParticipantsDrawer.
     */
    public void show() {
        // The state flips at once, before any animation runs.
        mIsVisible = true;
        setVisibility(View.VISIBLE);
        // if height is not calculated yet
        if (mParticipantsDrawer.getHeight() == 0) {
            // it's needed to listen the height calculation and only then do the show animation
            ViewTreeObserver vto = mParticipantsDrawer.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // show animation
                    animateShow();
                    // remove listener
                    ViewTreeObserver vto = mParticipantsDrawer.getViewTreeObserver();
                    Utils.removeOnGlobalLayoutListener(vto, this);
                }
            });
        } else {
            // show animation
            animateShow();
        }
    }

    /**
     * Animate the show of the ParticipantsDrawer
     */
    private void animateShow() {
        // When both the drawer and the overlay still hold an animation, this show interrupts a
        // running one and starts from its current position.
        Animation oldTranslateAnimation = mParticipantsDrawer.getAnimation();
        Animation oldAlphaAnimation;
        if (oldTranslateAnimation != null
                && (oldAlphaAnimation = mOverlay.getAnimation()) != null) {
            updateCurrentAnimationValues(oldTranslateAnimation, oldAlphaAnimation);
        } else {
            // The drawer is starting to be visible from the up (-height)
            mDrawerCurrentY = -mParticipantsDrawer.getHeight();
            // The overlay is starting to be visible from invisible
            mDrawerCurrentAlpha = 0f;
        }
        // Translations has the same speed as its size. The bigger it is, the faster it moves.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, mDrawerCurrentY,
                0f);
        translateAnimation.setDuration(mAnimationDuration);
        // Move the menu to position.
        mParticipantsDrawer.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Deferred to a later UI-thread message so the resize reads the laid-out heights.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the empty space's current height, not its starting height.
                        resizeLastListElement(mBottomEmptySpace.getHeight());
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // Move and put the overlay to the corresponding position.
        AlphaAnimation alphaAnimation = new AlphaAnimation(mDrawerCurrentAlpha, 1.0f);
        alphaAnimation.setDuration(mAnimationDuration);
        mOverlay.startAnimation(alphaAnimation);
    }

    /**
     * Hide ParticipantsDrawer.
     */
    public void hide() {
        hide(true);
    }

    /**
     * Hide ParticipantsDrawer.
     * 
     * @param animated whether the hide is animated
     */
    public void hide(boolean animated) {
        // The state and the hide action change at once, not when the animation ends.
        mIsVisible = false;
        // hide animation
        if (animated) {
            animateHide();
        } else {
            // hide
            setVisibility(View.GONE);
        }
        // perform action
        if (mHideAction != null) {
            mHideAction.performAction(ParticipantsDrawer.this);
        }
    }

    /**
     * Animate the hide of the ParticipantsDrawer
     */
    private void animateHide() {
        Animation oldTranslateAnimation = mParticipantsDrawer.getAnimation();
        Animation oldAlphaAnimation;
        if (oldTranslateAnimation != null
                && (oldAlphaAnimation = mOverlay.getAnimation()) != null) {
            updateCurrentAnimationValues(oldTranslateAnimation, oldAlphaAnimation);
        } else {
            // The menu is starting to hide from its shown position (0)
            mDrawerCurrentY = 0;
            // The overlay is starting to become transparent from the fully opaque value reached
            // after the show animation (1f)
            mDrawerCurrentAlpha = 1f;
        }
        // Slides from the current Y to one full drawer height above its shown position.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, mDrawerCurrentY,
                -mParticipantsDrawer.getHeight());
        translateAnimation.setDuration(mAnimationDuration);
        mParticipantsDrawer.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only at the end, so the drawer stays visible while it slides out.
                setVisibility(View.GONE);
            }
        });

        AlphaAnimation alphaAnimation = new AlphaAnimation(mDrawerCurrentAlpha, 0f);
        alphaAnimation.setDuration(mAnimationDuration);
        mOverlay.startAnimation(alphaAnimation);
    }

    /**
     * Animation has been applied in the transition animation. Get its current position and use it
     * as the current translation position or alpha value of the overlay.
     * 
     * @param translateAnimation
     * @param alphaAnimation
     */
    private void updateCurrentAnimationValues(Animation translateAnimation,
            Animation alphaAnimation) {
        // Samples the interrupted animations at the current time. Example: halfway through a show
        // from -400, y is -200.
        float[] matrix = new float[9];
        Transformation transformation = new Transformation();
        translateAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                transformation);
        transformation.getMatrix().getValues(matrix);
        float y = matrix[Matrix.MTRANS_Y];
        // Truncated to whole pixels.
        mDrawerCurrentY = (int) y;

        alphaAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                transformation);
        // The same Transformation is reused; only its alpha is read here.
        mDrawerCurrentAlpha = transformation.getAlpha();

        // The listeners are removed before cancelling. Otherwise an interrupted hide could still
        // run its onAnimationEnd and set the view GONE after a show has taken over.
        alphaAnimation.setAnimationListener(null);
        translateAnimation.setAnimationListener(null);
        alphaAnimation.cancel();
        translateAnimation.cancel();
    }

    /**
     * Get drawer menu visibility state.
     * 
     * @return boolean
     */
    public boolean isVisible() {
        // This is the requested state, so it is already true or false while an animation is still
        // running.
        return mIsVisible;
    }

    /**
     * Creates the participants list adapter that will hold and manage all group chat participants.
     */
    public void setGroupChatParticipantsList(final List<GroupChatParticipantContact> pariticipants,
            Fragment fragment) {
        GroupChatParticipantsDrawerAdapter adapter = new GroupChatParticipantsDrawerAdapter(
                fragment);
        adapter.setParticipants(pariticipants);
        mParticipantsList.setAdapter(adapter);

        // The minimum bottom space comes from a dimension resource; it is written to the existing
        // layout params, so requestLayout is needed to apply it.
        mStartingBottomEmptySpaceHeight = (int) getResources().getDimension(
                R.dimen.group_chat_participants_list_padding_bottom);
        mBottomEmptySpace.getLayoutParams().height = mStartingBottomEmptySpaceHeight;
        requestLayout();
    }

    /**
     * Creates the participants list adapter that will hold and manage all contacts list
     * participants.
     */
    public void setContactListParticipantsList(final List<Contact> pariticipants,
            Fragment fragment, Handler handler) {
        ContactsListParticipantsDrawerAdapter adapter = new ContactsListParticipantsDrawerAdapter(
                fragment, handler);
        adapter.setStartingParticipants(pariticipants);
        mParticipantsList.setAdapter(adapter);

        // One fifth of element [1] of the display dimensions; e.g. 1920 gives 384.
        mStartingBottomEmptySpaceHeight = Utils.getDisplayDimensionsFromService(mContext)[1] / 5;
        mBottomEmptySpace.getLayoutParams().height = mStartingBottomEmptySpaceHeight;
        requestLayout();
    }

    /**
     * Updates the listview of group chat participants.
     */
    public void updateGroupChatParticipantsList(final List<GroupChatParticipantContact> pariticipants) {
        // The cast assumes setGroupChatParticipantsList set the adapter; with the contacts adapter
        // it throws ClassCastException.
        GroupChatParticipantsDrawerAdapter adapter = (GroupChatParticipantsDrawerAdapter) mParticipantsList
                .getAdapter();
        adapter.setParticipants(pariticipants);
        adapter.notifyDataSetChanged();

        // Posted so the resize runs after the list has reacted to the data change.
        post(new Runnable() {
            @Override
            public void run() {
                forceResizeLastListElement();
            }
        });
    }

    /**
     * Updates the listview of contacts list participants.
     */
    public void updateContactListParticipantsList(final List<Contact> participants) {
        // The cast assumes setContactListParticipantsList set the adapter.
        ContactsListParticipantsDrawerAdapter adapter = (ContactsListParticipantsDrawerAdapter) mParticipantsList
                .getAdapter();
        adapter.setParticipants(participants);
        adapter.notifyDataSetChanged();

        post(new Runnable() {
            @Override
            public void run() {
                forceResizeLastListElement();
            }
        });
    }

    /**
     * If the bottom empty space is smaller than its initial size, or bigger than its initial size
     * plus one list item, reset it to the initial fixed size. Then resize the last list element.
     */
    public void forceResizeLastListElement() {
        int currentBottomEmptySpaceHeight = mBottomEmptySpace.getHeight();
        // The valid range is from the starting height up to the start plus one item plus one
        // divider. Example: start 100, item 60, divider 1 gives 100 to 161; outside that the
        // starting height is used.
        if (mBottomEmptySpace.getHeight() > (mStartingBottomEmptySpaceHeight
                + getResources().getDimension(R.dimen.participants_list_item_height)
                + mParticipantsList.getDividerHeight())
                || mBottomEmptySpace.getHeight() < mStartingBottomEmptySpaceHeight) {
            currentBottomEmptySpaceHeight = mStartingBottomEmptySpaceHeight;
            // The layout params are not changed here; the reset value is only passed on to the
            // resize.
            requestLayout();
        }
        final int finalCurrentBottomEmptySpaceHeight = currentBottomEmptySpaceHeight;
        // Posted again so the resize runs after the requested layout.
        post(new Runnable() {
            @Override
            public void run() {
                resizeLastListElement(finalCurrentBottomEmptySpaceHeight);
            }
        });
    }

    /**
     * Resize the participants detail item to not be shown partly; it must be shown fill or not
     * shown. Increase the margin bottom of the list accordingly
     * 
     * @param currentBottomEmptySpaceHeight the current bottom empty space height that is being
     *            used; if it becomes smaller than the initial fixed size, its size is increased
     *            the size of an entire list item (it means that the scrollable area is smaller then
     *            the list size to fill the list screen area; it needs bottom space)
     */
    public void resizeLastListElement(final int currentBottomEmptySpaceHeight) {
        int actionHeight = 0;
        // The action row's height counts only while it is visible.
        if (mBottomAction.getVisibility() == View.VISIBLE) {
            actionHeight = mBottomAction.getHeight();
        }
        // The space left for list rows.
        float listHeight = getHeight() - currentBottomEmptySpaceHeight - actionHeight;
        float mListViewItemHeight = getResources().getDimension(
                R.dimen.participants_list_item_height)
                + mParticipantsList.getDividerHeight();
        // get bottom space needed to change its margin in order to the last list element fit
        int intermediateMarginBottom = (int) (Math.ceil(listHeight
                / mListViewItemHeight) * mListViewItemHeight);
        // if the last list element is not fit on screen
        if (intermediateMarginBottom > listHeight) {

            // Item height minus the height left for the partly shown last item.
            int differentHeight = (int) (getResources().getDimension(
                    R.dimen.participants_list_item_height) - getResources()
                    .getDimension(R.dimen.participants_scrollable_list_last_item_height));
            // how much bottom space needs to be changed
            int bottomSpaceToChange = (int) (differentHeight - (intermediateMarginBottom
                    - listHeight));
            // Zero means the rows already fit, so no layout is requested.
            if (bottomSpaceToChange != 0) {
                // The space must not drop below its starting height; adding one full row keeps the
                // partial-row offset. The float is truncated to int by +=.
                if (currentBottomEmptySpaceHeight + bottomSpaceToChange < mStartingBottomEmptySpaceHeight) {
                    bottomSpaceToChange += mListViewItemHeight;
                }
                // Written straight into the layout params, so requestLayout is needed for it to
                // apply.
                mBottomEmptySpace.getLayoutParams().height = currentBottomEmptySpaceHeight + bottomSpaceToChange;
                requestLayout();
            }

        }
    }
}
