/*
 * Lets the user view and change the profile alias shown in group chats, reading it from
 * ProfileAPI.getProfile() and saving it through ProfileAPI.updateProfile. The layout depends on
 * whether the host is a NewSettingsActivity. The confirm control is either an iv_done button
 * inside the layout or, when the layout has none, an action on the activity's action bar;
 * updateDoneAction enables or disables whichever exists. Focus changes and measured height changes
 * of the root layout stand in for keyboard open and close: they slide the profile image up or down
 * and swap the hints, margin and info icon. Saving sets a preference flag and leaves the screen
 * whether or not the update succeeded.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Profile;
import com.dortatra.wcl.ProfileAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomRelativeLayout;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Change group chat alias screen.
 */
public class GroupChatEditAliasFragment extends BaseFragment {

    /**
     * Host activity, captured in onActivityCreated before setUIComponents runs; every listener,
     * action and toast below reads it.
     */
    private Activity mActivity;

    /**
     * Cached lazily by getDisabledDoneAction so that each call returns the same instance, which
     * lets actionBar.hasAction recognise an action that is already installed.
     */
    private ITextAction mDisabledDoneAction;
    /**
     * Cached lazily by getDoneAction for the same reason: a stable instance keeps updateDoneAction
     * from removing and re-adding the action on every edit.
     */
    private ITextAction mDoneAction;

    /**
     * Taken once in setUIComponents from the stored profile, before any text is loaded. Confirm is
     * disabled only when this is true and the field is empty, so a user who already had an alias
     * can still save an empty one.
     */
    private boolean mAliasWasEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Settings hosts get the settings layout and every other host gets the first-run layout;
        // only the ids that both layouts may lack are null-checked later.
        return (getActivity() instanceof NewSettingsActivity) ? inflater.inflate(R.layout.settings_groupchat_alias, container,
                false) : inflater.inflate(R.layout.oobe_groupchat_alias, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be assigned before setUIComponents, because the bitmap scaling, listeners and
        // actions all dereference mActivity.
        mActivity = getActivity();
        setUIComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause removes every action-bar action, so the confirm action is reinstalled here each
        // time the fragment returns to the foreground.
        updateDoneAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The action bar belongs to the activity, so the confirm action would stay visible after
        // this fragment stops unless it is cleared here.
        ActionBar actionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            actionBar.removeAllActions();
        }
    }

    private void setUIComponents() {
        View view = getView();
        final CustomRelativeLayout layout = (CustomRelativeLayout) view.findViewById(R.id.rl_oobe_groupchat_alias);
        final FontEditText aliasEditText = (FontEditText) view.findViewById(R.id.et_alias);
        ImageView backgroundImage = (ImageView) view.findViewById(R.id.iv_background);
        ImageView backgroundOverlay = (ImageView) view.findViewById(R.id.iv_overlay);
        final ImageView profileImage = (ImageView) view.findViewById(R.id.iv_profile);
        final FontTextView bottomHint = (FontTextView) view.findViewById(R.id.tv_bottom_hint);
        final FontTextView aliasHint = (FontTextView) view.findViewById(R.id.tv_alias_hint);
        final ImageView clearText = (ImageView) view.findViewById(R.id.iv_clear_text);
        FontTextView setLater = (FontTextView) view.findViewById(R.id.tv_later);
        ImageView done = (ImageView) view.findViewById(R.id.iv_done);
        final ImageView info = (ImageView) view.findViewById(R.id.iv_info);

        // Get Profile alias
        mAliasWasEmpty = TextUtils.isEmpty(ProfileAPI.getProfile().getAlias());

        // Set background image
        Bitmap bitmap = Utils.getBitmapFromAssets(mActivity, "wallpapers/Transform.jpg");
        if (bitmap != null) {
            float screenWidth = Utils.getDisplayDimensionsFromService(mActivity)[0];
            float viewHeight = backgroundImage.getLayoutParams().height;
            float imageWidth = bitmap.getWidth();
            float imageHeight = bitmap.getHeight();

            // Centre-crop scale: the larger ratio makes the image cover both the view height and
            // the screen width. For example, a 1920x1080 image in a 1080-wide, 600-high view gives
            // max(0.556, 0.5625) = 0.5625, so the scaled image is 1080x607.5.
            float scaleFactor = Math.max(viewHeight / imageHeight, screenWidth / imageWidth);

            // A zero or negative offset centres the overflow so it is cropped equally on both
            // sides; in the example dx = 0 and dy = (600 - 607.5) / 2 = -3.75.
            float dx = (screenWidth - imageWidth * scaleFactor) / 2.0f;
            float dy = (viewHeight - imageHeight * scaleFactor) / 2.0f;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleFactor, scaleFactor);
            matrix.postTranslate(dx, dy);
            // ImageView applies setImageMatrix only when the scale type is MATRIX.
            backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
            backgroundImage.setImageMatrix(matrix);
            backgroundImage.setImageBitmap(bitmap);
            // The overlay is shown only when the wallpaper loaded.
            backgroundOverlay.setVisibility(View.VISIBLE);
        }

        // Add Set Later text with underline
        if (setLater != null) {
            SpannableString content = new SpannableString(mActivity.getString(R.string.group_chat_alias_set_later));
            // The underline covers the whole string.
            content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            setLater.setText(content);
            setLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Display Toast: Group chat alias not set.
                    Toast.makeText(mActivity, mActivity.getString(R.string.group_chat_alias_not_set_toast), Toast.LENGTH_LONG).show();
                    // Leaves without touching the profile, so any typed text is discarded.
                    mActivity.finish();
                }
            });
        }

        // Done
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getView() is read at click time; doneAction does nothing if it is null.
                    doneAction(getView());
                }
            });
        }

        // Clear Alias Edit Text
        if (clearText != null) {
            clearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires afterTextChanged, which hides this button and the
                    // hint and re-evaluates the confirm state.
                    aliasEditText.setText("");
                }
            });
        }

        // 'i' button to show tour balloon
        if (info != null) {
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One balloon, anchored at the info icon, is shown in a tour dialog.
                    OobeTourBalloon balloon = new OobeTourBalloon(mActivity, mActivity.getString(R.string.group_chat_alias_info_balloon),
                            info, OobeTourBalloon.BALLOON_RELATIVE_POSITION.CENTER);
                    List<OobeTourBalloon> balloonList = new ArrayList<>();
                    balloonList.add(balloon);
                    OobeTourDialog dialog = new OobeTourDialog(mActivity, balloonList);
                    dialog.show();
                }
            });
        }

        // Add alias edit text text changed listener
        aliasEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mActivity != null) {
                    // When the field is empty, the placeholder is restored and the floating label
                    // and clear button are hidden. When it has text, the placeholder is blanked so
                    // it cannot overlap the label, and the label is shown only while the field has
                    // focus.
                    if (TextUtils.isEmpty(s)) {
                        aliasHint.setVisibility(View.INVISIBLE);
                        clearText.setVisibility(View.GONE);
                        aliasEditText.setHint(mActivity.getString(R.string.group_chat_alias_edit_text_hint));
                    } else {
                        if (aliasEditText.hasFocus()) {
                            aliasHint.setVisibility(View.VISIBLE);
                        }
                        clearText.setVisibility(View.VISIBLE);
                        aliasEditText.setHint("");
                    }
                    // Runs on every edit, so confirm flips to disabled the moment the field
                    // empties, but only when the original alias was also empty.
                    updateDoneAction();
                }
            }
        });

        // Add alias edit text focus listener
        aliasEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Only gaining focus is handled here. The work is posted so it runs after the
                    // focus change has been dispatched.
                    aliasEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            profileImage.clearAnimation();

                            // The distance depends on the host layout and is negated so the image
                            // moves upward.
                            float profileTranslation = 0f;
                            if (getActivity() instanceof NewSettingsActivity) {
                                profileTranslation = -mActivity.getResources().getDimension(R.dimen.group_chat_alias_profile_animation_size);
                            } else {
                                profileTranslation = -mActivity.getResources().getDimension(R.dimen.group_chat_alias_oobe_profile_animation_size);
                            }

                            // Animates Y from 0 to the negative distance over 300 ms. fillAfter
                            // keeps the image drawn in the raised position, because a view
                            // animation does not move its layout bounds.
                            TranslateAnimation translation = new TranslateAnimation(0, 0, 0, profileTranslation);
                            translation.setDuration(300);
                            translation.setFillEnabled(true);
                            translation.setFillAfter(true);

                            if (!TextUtils.isEmpty(aliasEditText.getText())) {
                                aliasHint.setVisibility(View.VISIBLE);
                                clearText.setVisibility(View.VISIBLE);
                            } else {
                                aliasHint.setVisibility(View.INVISIBLE);
                                clearText.setVisibility(View.GONE);
                            }

                            // The margin change is posted again so it runs after the rest of this
                            // runnable.
                            aliasEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.setTopMargin(aliasEditText, (int) mActivity.getResources().getDimension(R.dimen.group_chat_alias_edit_text_top_margin_focused));
                                }
                            });

                            if (bottomHint != null) {
                                bottomHint.setVisibility(View.GONE);
                            }

                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }

                            profileImage.startAnimation(translation);
                        }
                    });
                }
            }
        });

        // Load the profile alias in case a previous alias already exists
        Profile profile = ProfileAPI.getProfile();
        // The text is set after the watcher is installed, so afterTextChanged runs and sets the
        // hint, clear button and confirm state for the loaded alias; the cursor is then placed at
        // the end.
        if (!TextUtils.isEmpty(profile.getAlias())) {
            aliasEditText.setText(profile.getAlias());
            aliasEditText.setSelection(aliasEditText.getText().length());
        }

        // The height change reported here serves as the keyboard-closed signal.
        layout.setOnMeasureListener(new CustomRelativeLayout.OnMeasureListener() {
            @Override
            public void onLayoutMeasure(int width, final int height, int oldw, final int oldh) {
                // Confirm state is refreshed on every measure, including the first one.
                updateDoneAction();
                // A previous height of 0 means the first measure, so there is nothing to compare.
                if (oldh == 0 || mActivity == null) {
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            /**
                             * Heuristic only. Should be ok for most, but not
                             * guaranteed to work for all UIs.
                             */
                            float diff = 100 * mActivity.getResources()
                                    .getDisplayMetrics().density;
                            // The threshold is 100 dp converted to pixels; at density 3 that is
                            // 300 px, so only a height increase of more than 300 px counts as the
                            // keyboard closing.
                            if ((height - oldh) > diff) {
                                // Keyboard has been closed
                                profileImage.clearAnimation();

                                float profileTranslation = 0f;
                                if (getActivity() instanceof NewSettingsActivity) {
                                    profileTranslation = -mActivity.getResources().getDimension(R.dimen.group_chat_alias_profile_animation_size);
                                } else {
                                    profileTranslation = -mActivity.getResources().getDimension(R
                                            .dimen.group_chat_alias_oobe_profile_animation_size);
                                }

                                // Reverses the focus animation, starting from the raised offset
                                // and returning to 0.
                                TranslateAnimation translation = new TranslateAnimation(0, 0, profileTranslation, 0);
                                translation.setDuration(300);
                                translation.setFillEnabled(true);
                                translation.setFillAfter(true);
                                profileImage.startAnimation(translation);

                                aliasEditText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.setTopMargin(aliasEditText, (int) mActivity.getResources().getDimension(R.dimen
                                                .group_chat_alias_edit_text_top_margin));
                                    }
                                });

                                // Unlike the focus path, the clear button's visibility is left
                                // unchanged here.
                                aliasHint.setVisibility(View.INVISIBLE);

                                if (bottomHint != null) {
                                    bottomHint.setVisibility(View.VISIBLE);
                                }

                                if (info != null) {
                                    info.setVisibility(View.VISIBLE);
                                }

                                // Pulls focus off the edit text, so the focus listener, which
                                // reacts only to gaining focus, fires again the next time the
                                // field is tapped.
                                layout.requestFocus();
                            }
                        }
                    }
                });
            }

            @Override
            public void onLayoutSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            }
        });
    }

    /**
     * Writes the field's text, including an empty string, into the profile and submits it
     * asynchronously. The callback is marshalled to the UI thread because it touches views and
     * toasts. On both success and failure it sets the preference flag and navigates back. The
     * keyboard is hidden right away, without waiting for the callback. A null view makes this a
     * no-op.
     */
    public void doneAction(View view) {
        if (view != null) {
            FontEditText aliasEditText = (FontEditText) view.findViewById(R.id.et_alias);

            Profile profile = ProfileAPI.getProfile();
            profile.setAlias(aliasEditText.getText().toString());

            ProfileAPI.updateProfile(new ProfileAPI.ProfileUpdatedCallback() {
                @Override
                public void onProfileUpdated(final boolean success, final Profile profile) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If we are on oobe, display Toast: Group chat alias set to [alias]
                            if (mActivity instanceof GroupChatEditAliasActivity) {
                                if (success) {
                                    // The "[1]" placeholder in the string resource is replaced
                                    // with the alias from the profile returned by the callback.
                                    Toast.makeText(mActivity, mActivity.getString(R.string.group_chat_alias_set_toast)
                                            .replace("[1]", profile.getAlias()), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.group_chat_alias_not_set_toast),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            // Set regardless of success, so a failed save still marks this step as
                            // done.
                            Preferences.putBoolean(mActivity, "oobe_group_chat_alias", true);
                            mActivity.onBackPressed();
                        }
                    });
                }
            }, profile);

            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token of the edit text identifies which window's keyboard to dismiss.
            imm.hideSoftInputFromWindow(aliasEditText.getWindowToken(), 0);
        }
    }

    /**
     * Builds the enabled confirm action once and returns the cached instance afterwards.
     */
    private IAction getDoneAction() {
        if (mDoneAction != null) {
            return mDoneAction;
        }

        mDoneAction = new ITextAction() {
            @Override
            public void performAction(View view) {
                // The view argument is ignored; the fragment's own view is used to find the edit
                // text.
                doneAction(getView());
            }

            @Override
            public int getDrawable() {
                return R.drawable.vf_ic_menu_check_white;
            }

            @Override
            public Drawable getBackgroundDrawable() {
                return mActivity.getResources().getDrawable(R.drawable.ab_text_item_selector);
            }

            @Override
            public String getText() {
                return mActivity.getString(R.string.dialog_ok);
            }

            @Override
            public int getTextColor() {
                return Color.WHITE;
            }
        };
        return mDoneAction;
    }

    private IAction getDisabledDoneAction() {
        if (mDisabledDoneAction != null) {
            return mDisabledDoneAction;
        }

        // Built once. It looks like the confirm action but uses an inactive icon, a disabled
        // background and grey text, and its performAction does nothing.
        mDisabledDoneAction = new ITextAction() {
            @Override
            public void performAction(View view) {
                // Nothing happens
            }

            @Override
            public int getDrawable() {
                return R.drawable.vf_ic_menu_check_inactive;
            }

            @Override
            public Drawable getBackgroundDrawable() {
                return mActivity.getResources().getDrawable(R.drawable.ab_text_item_disabled_selector);
            }

            @Override
            public String getText() {
                return mActivity.getString(R.string.dialog_ok);
            }

            @Override
            public int getTextColor() {
                return mActivity.getResources().getColor(R.color.vf_light_grey);
            }
        };
        return mDisabledDoneAction;
    }

    /**
     * Returns early until both the activity and the view exist. The disabled state applies only
     * when the alias was empty at start and the field is still empty. For example, starting empty
     * and typing "A" enables confirm, while starting with "Bob" and clearing the field keeps it
     * enabled.
     */
    private void updateDoneAction() {
        View view = getView();
        if (mActivity == null || view == null) {
            return;
        }
        ActionBar actionBar = (ActionBar) mActivity.findViewById(R.id
                .ab_actionbar);

        final FontEditText aliasEditText = (FontEditText) view.findViewById(R.id.et_alias);
        ImageView done = (ImageView) view.findViewById(R.id.iv_done);

        if (mAliasWasEmpty && TextUtils.isEmpty(aliasEditText.getText())) {
            // Add disabled done action
            if (done != null) {
                done.setEnabled(false);
            } else {
                // The hasAction check uses the cached instance, so the action bar is rebuilt only
                // when switching between the two actions, not on every keystroke.
                if (actionBar != null && !actionBar.hasAction(getDisabledDoneAction())) {
                    // All actions are removed first so the enabled and disabled actions never
                    // appear together.
                    actionBar.removeAllActions();
                    actionBar.addAction(getDisabledDoneAction());
                }
            }
        } else {
            // Add done action
            if (done != null) {
                done.setEnabled(true);
            } else {
                if (actionBar != null && !actionBar.hasAction(getDoneAction())) {
                    actionBar.removeAllActions();
                    actionBar.addAction(getDoneAction());
                }
            }
        }
    }
}
