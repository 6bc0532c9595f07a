/*
 * Lets the user view and set their own group chat display name, using a settings layout or an
 * onboarding layout depending on the host activity. initViews reads the current name from the
 * presence API and wires the input, the buttons and the background wallpaper. It also registers
 * focus and layout-size listeners that slide the profile icon up while editing and back down when
 * the layout grows. Every text change and layout size change calls updateActionBar, which toggles
 * the inline done button or swaps an action-bar text action between skip and done. doneAction
 * saves the trimmed name with updateOwnPresenceData, and its callback records the step in
 * preferences and navigates back on the UI thread.
 */
package com.calmetra.wmc.chats.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.PresenceDefinitions;
import com.dortatra.wcl.api.PresenceAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomRelativeLayout;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.oobe.Balloon;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * GroupChatAliasFragment contains the UI needed to set the group chat alias
 * <p>
 * It can be included in the OOBE process or settings page.
 */
public class GroupChatAliasFragment extends BaseFragment
{
    /**
     * Cached so that updateActionBar's hasAction check always compares against the same instance
     * that was added to the action bar.
     */
    private ITextAction skipActionCache;
    private ITextAction doneActionCache;
    /**
     * Set once in initViews and never changed afterwards. It decides whether a blank field shows
     * the skip state or still allows done.
     */
    private boolean aliasEmpty;

    /**
     * Rejects a whole insertion that contains a newline. For example, pasting "a\nb" inserts
     * nothing at all, rather than inserting the text without the line break.
     */
    private InputFilter newlineFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend)
        {
            // Prevent entering new lines
            if (source != null && source.toString().contains("\n"))
            {
                return "";
            }
            // Returning null keeps the inserted text unchanged, per the InputFilter contract.
            return null;
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        // Settings hosts get the settings layout and every other host gets the onboarding layout.
        // Later code null-checks several views because a layout may not contain them.
        if (getActivity() instanceof NewSettingsActivity)
        {
            return inflater.inflate(R.layout.settings_groupchat_alias, container, false);
        }
        else
        {
            return inflater.inflate(R.layout.oobe_groupchat_alias, container, false);
        }
    }

    /**
     * Cached when the activity is created and read by every listener and action below.
     * afterTextChanged and the layout callbacks check it for null before using it.
     */
    private Activity activity;

    /**
     * Initialize view components
     */
    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // Runs here rather than in onCreateView because getView() and the host activity must both
        // exist first.
        initViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-adds the skip or done action that onPause removed. updateActionBar adds an action
        // only when it is missing, so this restores the bar after each pause.
        updateActionBar();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The action bar belongs to the host activity, so its actions are cleared when this
        // fragment pauses so they do not linger on another screen.
        ActionBar actionBar = (ActionBar) activity.findViewById(R.id.ab_actionbar);
        if (actionBar != null)
        {
            actionBar.removeAllActions();
        }
    }

    /**
     * Initialize views and all its components and behaviours
     */
    private void initViews()
    {
        // Requires onCreateView to have returned a view. The root layout, the edit text, the
        // wallpaper views, the profile icon and the hint label are used without null checks.
        View view = getView();

        // Root layout component
        final CustomRelativeLayout parentLayout = (CustomRelativeLayout) view.findViewById(R.id.rl_oobe_groupchat_alias);

        // Alias edit text views
        final FontEditText editText = (FontEditText) view.findViewById(R.id.et_alias);

        // Wallpaper image views
        final ImageView wallpaper = (ImageView) view.findViewById(R.id.iv_background);
        final ImageView overlay = (ImageView) view.findViewById(R.id.iv_overlay);

        // Center icon image view
        final ImageView centerIcon = (ImageView) view.findViewById(R.id.iv_profile);

        // Bottom warning label text view
        final FontTextView warningLabel = (FontTextView) view.findViewById(R.id.tv_bottom_hint);

        // Alias hint text view
        final FontTextView hintLabel = (FontTextView) view.findViewById(R.id.tv_alias_hint);

        // Clear alias button
        final ImageView clearButton = (ImageView) view.findViewById(R.id.iv_clear_text);

        // "Set later" option
        final FontTextView setLaterText = (FontTextView) view.findViewById(R.id.tv_later);

        // Done button
        final ImageView doneButton = (ImageView) view.findViewById(R.id.iv_done);

        // Info button
        final ImageView infoButton = (ImageView) view.findViewById(R.id.iv_info);

        // Check if alias is empty
        String alias = COMLibApp.comLibInstance().apis().presence().getOwnPresenceData().getName();
        // A null or whitespace-only name counts as empty. For example, a stored name of "  " sets
        // this to true.
        aliasEmpty = alias == null || TextUtils.isEmpty(alias.trim());

        // Setup wallpaper and overlay background
        Bitmap background = AppUtils.getBitmapFromAssets(activity, "wallpapers/Transform.jpg");
        // If the asset cannot be loaded, the wallpaper keeps its default and the overlay stays
        // hidden.
        if (background != null)
        {
            int[] screenSize = AppUtils.getDisplayDimensionsFromService(activity);
            float screenWidth = screenSize[0];
            // The height comes from the wallpaper view's layout params, not from the display, so
            // the image fills that view's box.
            float screenHeight = wallpaper.getLayoutParams().height;

            float backgroundWidth = background.getWidth();
            float backgroundHeight = background.getHeight();

            // Center background
            float scale = Math.max(screenHeight / backgroundHeight, screenWidth / backgroundWidth);

            // Scaling by the larger ratio covers the whole box, and the offsets centre the
            // overflow. For a 1920x1080 bitmap in a 1080-wide, 600-high box, scale = max(600/1080,
            // 1080/1920) = 0.5625, giving 1080x607.5. Then dx = 0 and dy = (600 - 607.5) / 2 =
            // -3.75, so 3.75 px are cropped top and bottom.
            float dx = ((screenWidth - scale * backgroundWidth) / 2);
            float dy = ((screenHeight - scale * backgroundHeight) / 2);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);

            wallpaper.setScaleType(ImageView.ScaleType.MATRIX);
            wallpaper.setImageMatrix(matrix);

            wallpaper.setImageBitmap(background);
            overlay.setVisibility(View.VISIBLE);
        }

        // "Set later" text view
        if (setLaterText != null)
        {
            SpannableString content = new SpannableString(activity.getString(R.string.group_chat_alias_set_later));
            // Underlines the whole label so it reads as a link.
            content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            setLaterText.setText(content);
            setLaterText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Leaves without saving the name, and tells the user it was not set.
                    Toast.makeText(activity, activity.getString(R.string.group_chat_alias_not_set_toast), Toast.LENGTH_LONG).show();

                    // Go back to the previous activity/fragment
                    activity.onBackPressed();
                }
            });
        }

        // Done button click listener
        if (doneButton != null)
        {
            doneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Passes the fragment's root view because doneAction looks up the edit text
                    // from it.
                    doneAction(getView());
                }
            });
        }

        // The clear button click listener
        if (clearButton != null)
        {
            clearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clearing the text fires afterTextChanged, which hides the clear button and
                    // refreshes the action bar.
                    editText.setText("");
                }
            });
        }

        // Info button click listener
        if (infoButton != null)
        {
            // Click listener
            infoButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Balloon balloon = new Balloon(activity, activity.getString(R.string.group_chat_alias_info_balloon), infoButton, 2);
                    List<Balloon> balloons = new ArrayList<Balloon>();
                    balloons.add(balloon);
                    OobeTourDialog dialog = new OobeTourDialog(activity, balloons);
                    dialog.show();
                }
            });
        }

        // The alias EditText listener
        editText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Text changes can arrive before onActivityCreated assigns the activity, for
                // example from the initial setText later in this method.
                if (activity == null)
                {
                    return;
                }
                if (TextUtils.isEmpty(s))
                {
                    // INVISIBLE keeps the hint label's space so the layout does not shift, while
                    // GONE removes the clear button entirely.
                    hintLabel.setVisibility(View.INVISIBLE);
                    clearButton.setVisibility(View.GONE);
                    editText.setHint(activity.getString(R.string.group_chat_alias_edit_text_hint));
                }
                else
                {
                    // The floating hint label appears only while the field is focused. The focus
                    // listener shows it when focus arrives later.
                    if (editText.hasFocus())
                    {
                        hintLabel.setVisibility(View.VISIBLE);
                    }
                    clearButton.setVisibility(View.VISIBLE);
                    editText.setHint("");
                }

                // Update action bar buttons
                updateActionBar();
            }
        });

        // The Alias on focus change listener
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Posted so that the animation and margin changes run after the current focus
                    // event has been handled.
                    v.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Start profile animation
                            centerIcon.clearAnimation();

                            float translation;

                            if (getActivity() instanceof NewSettingsActivity)
                            {
                                // A negative Y delta moves the icon up. The distance differs
                                // between the settings layout and the onboarding layout.
                                translation = -activity.getResources().getDimension(R.dimen.group_chat_alias_profile_animation_size);
                            }
                            else
                            {
                                translation = -activity.getResources().getDimension(R.dimen.group_chat_alias_oobe_profile_animation_size);
                            }

                            TranslateAnimation translateAnimation = new TranslateAnimation(
                                    0,
                                    0,
                                    0,
                                    translation);
                            translateAnimation.setDuration(300);
                            translateAnimation.setFillEnabled(true);
                            // Fill-after keeps the icon at its raised position once the 300 ms
                            // animation ends, instead of snapping back.
                            translateAnimation.setFillAfter(true);

                            // Mirrors afterTextChanged, because focus can arrive when the field
                            // already has text.
                            if (!TextUtils.isEmpty(editText.getText()))
                            {
                                hintLabel.setVisibility(View.VISIBLE);
                                clearButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                hintLabel.setVisibility(View.INVISIBLE);
                                clearButton.setVisibility(View.GONE);
                            }

                            // Move up alias label
                            editText.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Posted again so the margin change is applied after the
                                    // current layout pass.
                                    AppUtils.setTopMargin(editText, (int) activity.getResources().getDimension(R.dimen.group_chat_alias_edit_text_top_margin_focused));
                                }
                            });

                            // Hide bottom warning label
                            if (warningLabel != null)
                            {
                                warningLabel.setVisibility(View.GONE);
                            }

                            // Hide info button
                            if (infoButton != null)
                            {
                                infoButton.setVisibility(View.GONE);
                            }

                            centerIcon.startAnimation(translateAnimation);
                        }
                    });
                }
            }
        });

        // Fill in the current alias
        PresenceData pd = COMLibApp.comLibInstance().apis().presence().getOwnPresenceData();
        // setText fires afterTextChanged, which sets the hint label, the clear button and the
        // action bar for the existing name.
        if (!TextUtils.isEmpty(pd.getName()))
        {
            editText.setText(pd.getName());
            // Puts the cursor after the prefilled name.
            editText.setSelection(editText.getText().length());
        }

        parentLayout.setOnMeasureListener(new CustomRelativeLayout.OnMeasureListener()
        {

            @Override
            public void onLayoutMeasure(int l, int t, int r, int b)
            {

            }

            // Size changes can flip which action bar state applies, so the bar is refreshed first.
            @Override
            public void onLayoutSizeChanged(final int w, final int h, int oldw, final int oldh)
            {
                // Update action bar buttons
                updateActionBar();

                // Skip when there is no previous height
                if (oldh != 0 && activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (activity != null)
                            {
                                // Acts only when the layout grew by more than 100 dp. At a density
                                // of 2.0 that means more than 200 px. It then undoes everything
                                // the focus listener did.
                                if (h - oldh > 100 * activity.getResources().getDisplayMetrics().density)
                                {
                                    // Start reverse profile animation
                                    centerIcon.clearAnimation();

                                    float translation;

                                    if (getActivity() instanceof NewSettingsActivity)
                                    {
                                        translation = -activity.getResources().getDimension(R.dimen.group_chat_alias_profile_animation_size);
                                    }
                                    else
                                    {
                                        translation = -activity.getResources().getDimension(R.dimen.group_chat_alias_oobe_profile_animation_size);
                                    }

                                    // Animates from the raised offset back to 0, so this exactly
                                    // reverses the focus animation.
                                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, translation, 0);
                                    translateAnimation.setDuration(300);
                                    translateAnimation.setFillEnabled(true);
                                    translateAnimation.setFillAfter(true);
                                    centerIcon.startAnimation(translateAnimation);

                                    // Move down alias label
                                    editText.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            AppUtils.setTopMargin(editText, (int) activity.getResources().getDimension(R.dimen.group_chat_alias_edit_text_top_margin));
                                        }
                                    });

                                    // The hint label only shows while editing.
                                    hintLabel.setVisibility(View.INVISIBLE);

                                    // Show bottom warning label
                                    if (warningLabel != null)
                                    {
                                        warningLabel.setVisibility(View.VISIBLE);
                                    }

                                    // Show info button
                                    if (infoButton != null)
                                    {
                                        infoButton.setVisibility(View.VISIBLE);
                                    }

                                    // Move focus away from the edit text
                                    parentLayout.requestFocus();
                                }
                            }
                        }
                    });
                }
            }
        });

        // Block new lines and limit the alias length
        editText.setFilters(new InputFilter[]{
                newlineFilter,
                new InputFilter.LengthFilter(64)
        });
    }

    /**
     * Action triggered when the user clicks on done button
     */
    public void doneAction(View v)
    {
        // A null view does nothing, and no update is sent.
        if (v != null)
        {
            final FontEditText aliasEditText = (FontEditText) v.findViewById(R.id.et_alias);
            // prepare our presence data
            PresenceData presenceData = COMLibApp.comLibInstance().apis().presence().getOwnPresenceData();
            // Surrounding spaces are trimmed before saving. For example, " Ann " is stored as
            // "Ann".
            presenceData.setName(aliasEditText.getText().toString().trim());
            // perform our request
            COMLibApp.comLibInstance().apis().presence().updateOwnPresenceData(new PresenceAPI.PresenceDataCallback()
            {
                @Override
                public void onPresenceData(final PresenceData presenceData, final PresenceDefinitions.PresenceDataResult result)
                {
                    // The presence callback's thread is not known here, so toasts and navigation
                    // are moved onto the UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only the standalone edit-alias activity shows a toast with the
                            // result. Other hosts just navigate back.
                            if (activity instanceof GroupChatEditAliasActivity)
                            {
                                if (result == PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS)
                                {
                                    // Substitutes the saved name for the "[1]" placeholder in the
                                    // localized string.
                                    Toast.makeText(activity, activity.getString(R.string.group_chat_alias_set_toast).replace("[1]", presenceData.getName()), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(activity, activity.getString(R.string.group_chat_alias_not_set_toast), Toast.LENGTH_LONG).show();
                                }
                            }

                            // The preference flag is written whether the update succeeded or
                            // failed.
                            PreferencesHelper.putBoolean(activity, "oobe_group_chat_alias", true);
                            // Go back to the previous activity/fragment
                            activity.onBackPressed();
                        }
                    });
                }
            }, presenceData);

            // Hide keyboard manually
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden right away, without waiting for the presence callback.
            imm.hideSoftInputFromWindow(aliasEditText.getWindowToken(), 0);
        }
    }

    /**
     * Returns the done action
     */
    private IAction getDoneAction()
    {
        // The same instance is returned every time, so hasAction can recognise the action that was
        // already added.
        if (doneActionCache != null)
        {
            return doneActionCache;
        }
        doneActionCache = new ITextAction()
        {

            @Override
            public void performAction(View view)
            {
                doneAction(getView());
            }

            @Override
            public int getDrawable()
            {
                // A drawable of 0 and a null background make this a text-only action.
                return 0;
            }

            @Override
            public Drawable getBackgroundDrawable()
            {
                return null;
            }

            @Override
            public String getText()
            {
                // The label and colour are read from the activity each time the bar asks for them.
                return activity.getString(R.string.dialog_ok);
            }

            @Override
            public int getTextColor()
            {
                return ContextCompat.getColor(activity, R.color.vf_red_live);
            }
        };
        return doneActionCache;
    }

    /**
     * Return the skip action
     */
    private IAction getSkipAction()
    {
        // Cached for the same reason as the done action, so repeated updates do not re-add it.
        if (skipActionCache != null)
        {
            return skipActionCache;
        }
        skipActionCache = new ITextAction()
        {

            @Override
            public void performAction(View view)
            {
            }

            @Override
            public int getDrawable()
            {
                return 0;
            }

            @Override
            public Drawable getBackgroundDrawable()
            {
                return null;
            }

            @Override
            public String getText()
            {
                return activity.getString(R.string.dialog_ok);
            }

            @Override
            public int getTextColor()
            {
                // A black label marks the skip state, in contrast to the red done label.
                return ContextCompat.getColor(activity, R.color.vf_clean_black);
            }
        };
        return skipActionCache;
    }

    /**
     * Updates the done button, or the Action Bar buttons when there is no done button, every time
     * a change in the alias EditText happens.
     * <p/>
     * An action is only added when the Action Bar doesn't have it yet.
     */
    private void updateActionBar()
    {
        // Returns early before the view exists or after it is gone. Layout and text callbacks can
        // fire at those times.
        View view = getView();

        if (activity == null || view == null)
        {
            return;
        }

        final ActionBar actionBar = (ActionBar) activity.findViewById(R.id.ab_actionbar);

        final FontEditText aliasEditText = (FontEditText) view.findViewById(R.id.et_alias);
        final ImageView doneButton = (ImageView) view.findViewById(R.id.iv_done);

        // The skip state applies only when the name was empty at start and the field is blank. If
        // a saved name "Ann" is cleared, aliasEmpty is false, so done stays available.
        if (aliasEmpty && TextUtils.isEmpty(aliasEditText.getText().toString().trim()))
        {
            if (doneButton != null)
            {
                // Inline layouts disable their own done button and leave the action bar alone.
                doneButton.setEnabled(false);
            }
            else
            {
                if (actionBar != null)
                {
                    // Skips the work when skip is already shown, so typing does not restart the
                    // pop-in animation on each keystroke.
                    if (!actionBar.hasAction(getSkipAction()))
                    {
                        // Removing all actions first swaps out the done action, so only one of the
                        // two is ever shown.
                        actionBar.removeAllActions();
                        // Configure and show the action
                        AnimatorSet animator = new AnimatorSet();
                        ObjectAnimator animatorX = ObjectAnimator.ofFloat(null, "scaleX", 0f, 1f);
                        ObjectAnimator animatorY = ObjectAnimator.ofFloat(null, "scaleY", 0f, 1f);
                        animator.playTogether(animatorX, animatorY);
                        // The 200 ms scale from 0 to 1 with an overshoot gives the action a small
                        // pop as it appears.
                        animator.setDuration(200);
                        animator.setInterpolator(new OvershootInterpolator());
                        actionBar.addAction(getSkipAction(), animator);
                    }
                }
            }
        }
        else
        {
            if (doneButton != null)
            {
                doneButton.setEnabled(true);
            }
            else
            {
                if (actionBar != null)
                {
                    // This mirrors the skip branch: the bar is rebuilt only when the done action
                    // is not already there.
                    if (!actionBar.hasAction(getDoneAction()))
                    {
                        actionBar.removeAllActions();
                        // Configure and show the action
                        AnimatorSet animator = new AnimatorSet();
                        ObjectAnimator animatorX = ObjectAnimator.ofFloat(null, "scaleX", 0f, 1f);
                        ObjectAnimator animatorY = ObjectAnimator.ofFloat(null, "scaleY", 0f, 1f);
                        animator.playTogether(animatorX, animatorY);
                        animator.setDuration(200);
                        animator.setInterpolator(new OvershootInterpolator());
                        actionBar.addAction(getDoneAction(), animator);
                    }
                }
            }
        }
    }
}
