/*
 * Shows a full-screen, transparent dialog that lays a tutorial layout over the calling screen and
 * points at regions passed in as rectangles. The constructor sets up the window first and then
 * calls showTour. showTour inflates a layout for the int tour type only when that type changes,
 * then runs that type's setup, which places arrows and frames and wires dismiss handlers. Vertical
 * positions subtract statusBarHeight, so the rects are expected to count y from the top of the
 * screen, status bar included. refreshDialogPositions swaps in new rects and key and runs setup
 * again.
 */
package com.calmetra.wmc.oobe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.components.BlurredRectangleDrawable;
import com.calmetra.wmc.components.CustomMovie;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.components.InputCapabilitiesToggle;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;

import java.util.List;

public class OverlayedOobeTourDialog extends Dialog {

    /**
     * Kept so the click handlers can start activities and write preferences through the same
     * context the dialog was built with.
     */
    private Context context;
    /**
     * Which entries are read depends on the tour: the composer tours use index 1, and the
     * messaging tour uses indexes 0, 1 and 2, so the list must be at least that long.
     */
    private List<Rect> bounds;
    /**
     * Preference key set to true by dismissTour; a null or empty key means nothing is recorded.
     */
    private String seenKey;
    /**
     * Stays 0 when the context is not an Activity, and then no status bar offset is applied to any
     * position.
     */
    private int statusBarHeight;
    /**
     * Extra bottom padding that only the tech switch tour reads, added to the layout's current
     * bottom padding.
     */
    private int paddingBottom;

    /**
     * Delegates to the five-argument constructor with false as the last argument.
     */
    public OverlayedOobeTourDialog(Context context, List<Rect> bounds, int tourType, String seenKey) {
        this(context, bounds, tourType, seenKey, false);
    }

    /**
     * configureWindow must run before showTour, because Window.requestFeature throws if it is
     * called after setContentView, and showTour calls setContentView.
     */
    public OverlayedOobeTourDialog(Context context, List<Rect> bounds, int tourType, String seenKey, boolean lockScreenTour) {
        super(context);
        this.context = context;
        this.bounds = bounds;
        this.seenKey = seenKey;
        if (context instanceof Activity) {
            this.statusBarHeight = AppUtils.getStatusBarHeight((Activity) context);
        }
        configureWindow(tourType);
        showTour(tourType);
    }

    /**
     * Tour types the chat screens name; each stands for the int tour type of the same tour.
     */
    public enum TOUR_TYPE {
        SINGLE_CHAT_COMPOSER(2),
        GROUP_CHAT_COMPOSER(3),
        MESSAGING_TOUR(4);

        /**
         * The int handed to showTour; 2 and 3 share the composer layout and 4 is the messaging
         * tour.
         */
        final int value;

        TOUR_TYPE(int value) {
            this.value = value;
        }
    }

    public OverlayedOobeTourDialog(Context context, List<Rect> bounds, TOUR_TYPE tourType, String seenKey) {
        // Converts the enum to its int and goes through the four-argument int constructor.
        this(context, bounds, tourType.value, seenKey);
    }

    public void refreshDialogPositions(List<Rect> bounds, TOUR_TYPE tourType, String seenKey) {
        // Converts the enum to its int for the int overload.
        refreshDialogPositions(bounds, tourType.value, seenKey);
    }

    // Stores the type of tour being shown.
    private int tourType = 0;

    /**
     * Choose which tour layout should be shown based on the tour type
     */
    private void showTourLayout() {
        // Inflates the layout for the current type. Type 7 also makes the window a system alert
        // window, so it sits above other applications. A type with no case sets no content view
        // but still resizes the window.
        switch (tourType) {
            case 7:
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                setContentView(R.layout.oobe_replace_messaging_tour);
                break;
            case 1:
                setContentView(R.layout.oobe_chat_list_tour);
                break;
            case 2:
            case 3:
                setContentView(R.layout.oobe_composer_tour);
                break;
            case 8:
                setContentView(R.layout.oobe_whats_new_call_plus_tour);
                break;
            case 4:
                setContentView(R.layout.oobe_messaging_tour);
                break;
            case 5:
                setContentView(R.layout.oobe_tech_switch_tour);
                break;
            case 6:
                setContentView(R.layout.oobe_whats_new_tour);
                break;
            case 9:
                setContentView(R.layout.oobe_quick_share_snaps_tour);
                break;
        }
        // Stretches the window to the full screen after the content is set, so margins taken from
        // the rects line up with screen positions.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    /**
     * The field starts at 0, so the first call with any other type inflates a layout. A later call
     * with the same type skips inflation and runs setup again on the views already shown. For
     * example, built with 4 and refreshed with 4, setupMessagingTour repositions the same views;
     * refreshed with 2, the composer layout is inflated first.
     */
    private synchronized void showTour(int tourType) {
        if (tourType != this.tourType) {
            this.tourType = tourType;
            showTourLayout();
        }
        // Picks the setup routine for the stored type; an unknown type runs no setup.
        switch (this.tourType) {
            case 1:
                setupChatListTour();
                break;
            case 2:
            case 3:
                setupComposerTour();
                break;
            case 8:
                setupCallPlusTour();
                break;
            case 4:
                setupMessagingTour();
                break;
            case 5:
                setupTechSwitchTour();
                break;
            case 6:
                setupWhatsNewTour();
                break;
            case 7:
                setupReplaceMessagingTour();
                break;
            case 9:
                setupOverlayTour();
                break;
        }
    }

    /**
     * Removes the title and the dim so the screen behind shows through the transparent background.
     * FLAG_FORCE_NOT_FULLSCREEN keeps the status bar visible, which is why positions elsewhere
     * subtract its height.
     */
    private void configureWindow(int tourType) {
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Every tour but the tech switch tour (5) gets FLAG_ALT_FOCUSABLE_IM, which changes how
        // the window works with the input method.
        if (tourType != 5) {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        window.getAttributes().windowAnimations = AppContextHolder.getAttributeId(R.attr.overlayOobeDialogAnimation);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Leaves the keyboard shown or hidden as it already was when the dialog opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    }

    /**
     * Chat list tour (1). Both shortcut listeners open the composer activity and then dismiss, and
     * the group one adds the group chat action. Taps on the root, on the content area or on the
     * hide-tooltips link also dismiss.
     */
    private void setupChatListTour() {
        View.OnClickListener chatClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent messageComposerIntent = new Intent(context, MessageComposerActivity.class);
                context.startActivity(messageComposerIntent);
                dismissTour();
            }
        };
        View.OnClickListener groupChatClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent messageComposerIntent = new Intent(context, MessageComposerActivity.class);
                messageComposerIntent.setAction("com.ixvoza.messaging.intent.action.GROUP_CHAT_COMPOSER");
                context.startActivity(messageComposerIntent);
                dismissTour();
            }
        };
        TextView textView = (TextView) findViewById(R.id.tv_hide_tooltips);
        // When the selected SIM's network is not allowed, the two shortcut rows are hidden, so no
        // composer can be opened from the tour.
        if (WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim())) {
            findViewById(R.id.iv_new_chat_large).setOnClickListener(chatClickListener);
            findViewById(R.id.iv_new_group_chat_large).setOnClickListener(groupChatClickListener);
        } else {
            findViewById(R.id.ll_new_chat_large).setVisibility(View.GONE);
            findViewById(R.id.ll_new_group_chat_large).setVisibility(View.GONE);
        }
        // Underlines the hide-tooltips text by spanning the whole string, from 0 to its length.
        SpannableString spanString = new SpannableString(textView.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        textView.setText(spanString);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before dismissTour, so dismissTour's write of this tour's seen key comes
                // after the preferences are cleared.
                PreferencesHelper.clearAllOobeOverlayTours(context);
                dismissTour();
            }
        });
        findViewById(R.id.rl_oobe_chat_list_tour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTour();
            }
        });
        findViewById(R.id.ll_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTour();
            }
        });
    }

    /**
     * Used for most dismissals, including back press. The close buttons of the Call+ and
     * what's-new tours call dismiss directly and so record no key.
     */
    private void dismissTour() {
        if (!TextUtils.isEmpty(seenKey)) {
            PreferencesHelper.putBoolean(context, seenKey, true);
        }
        dismiss();
    }

    /**
     * Composer tours 2 and 3 place only rect 1. The top arrow sits 8dp above that rect's bottom
     * edge. For example, with bottom 400, 8dp at density 3 equal to 24px and a 72px status bar,
     * the top margin is 304.
     */
    private void setupComposerTour() {
        View topArrowIcon = findViewById(R.id.iv_top_arrow);
        View bottomArrowIcon = findViewById(R.id.iv_bottom_arrow);
        TextView addContactView = (TextView) findViewById(R.id.tv_add_contact);
        // Type 2 frames the recipient field and hides the topic frame and the bottom arrow. Type 3
        // swaps the arrow images and texts, frames the topic field instead and empties the
        // recipient label.
        if (tourType == 2) {
            setTopMargin(topArrowIcon, (int) (bounds.get(1).bottom - AppUtils.convertDpToPixel(context, 8)) - statusBarHeight);
            setBounds(findViewById(R.id.v_recipient_bounds), bounds.get(1), false);
            findViewById(R.id.v_topic_bounds).setVisibility(View.GONE);
            findViewById(R.id.iv_bottom_arrow).setVisibility(View.GONE);
        } else {
            topArrowIcon.setBackgroundResource(R.drawable.tut_arrow6);
            bottomArrowIcon.setBackgroundResource(R.drawable.tut_arrow7);
            setTopMargin(topArrowIcon, (int) (bounds.get(1).bottom - AppUtils.convertDpToPixel(context, 8) - statusBarHeight));
            ((TextView) findViewById(R.id.tv_name)).setText(R.string.oobe_composer_tour_topic);
            addContactView.setText(Html.fromHtml(context.getString(R.string.oobe_composer_tour_add_chat_contacts)));
            setBounds(findViewById(R.id.v_topic_bounds), bounds.get(1), false);
            ((TextView) findViewById(R.id.v_recipient_bounds)).setText("");
        }
        addContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTour();
            }
        });
        findViewById(R.id.rl_oobe_composer_tour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTour();
            }
        });
    }

    /**
     * Messaging tour (4). Work is posted to the root view so it runs after a layout pass, when
     * measured sizes are known. Rect 0 is the input area, rect 1 the share button and rect 2 the
     * area framed with a blur.
     */
    private void setupMessagingTour() {
        final View layout = findViewById(R.id.rl_oobe_messaging_tour);
        layout.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                final View ivShareButton = findViewById(R.id.iv_share_icon);
                final View inputLayout = findViewById(R.id.ll_input);
                final View shareLayout = findViewById(R.id.ll_share);
                // If the share layout is missing or not yet measured, setup stops here and the
                // root is not made visible.
                if (shareLayout == null || shareLayout.getWidth() == 0) {
                    return;
                }
                layout.setVisibility(View.VISIBLE);
                //message area
                setTopMargin(inputLayout, bounds.get(0).top - inputLayout.getHeight() - statusBarHeight);
                Rect rect = bounds.get(1);
                //vertical layout
                if (rect.top < AppUtils.getDisplayDimensionsFromService(context)[1] / 2) {
                    // In the vertical case both hints wrap their content. The input hint drops its
                    // RIGHT_OF anchor (anchor 0) and is centred (-1 is RelativeLayout.TRUE). The
                    // share menu is right-aligned with rect 1 and placed 8dp below it.
                    inputLayout.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    shareLayout.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    ((RelativeLayout.LayoutParams) inputLayout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
                    ((RelativeLayout.LayoutParams) inputLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    setTopMargin(inputLayout, bounds.get(0).top - inputLayout.getHeight() - statusBarHeight);
                    // Centres the share icon on rect 1 using the icon's measured size from before
                    // it is resized to the rect. For example, rect (900,150,1020,270) with a 120px
                    // icon and a 72px status bar gives a left margin of 900 and a top margin of
                    // 78.
                    setMargins(ivShareButton, rect.centerX() - ivShareButton.getWidth() / 2, rect.centerY() - ivShareButton.getHeight() / 2 - statusBarHeight);
                    shareLayout.findViewById(R.id.iv_bottom_arrow).setVisibility(View.GONE);
                    shareLayout.findViewById(R.id.iv_top_arrow).setVisibility(View.VISIBLE);
                    //share icon
                    ivShareButton.setVisibility(View.VISIBLE);
                    ivShareButton.getLayoutParams().width = rect.width();
                    ivShareButton.getLayoutParams().height = rect.height();
                    //share menu
                    ((RelativeLayout.LayoutParams) shareLayout.getLayoutParams()).rightMargin = layout.getWidth() - rect.right;
                    ((RelativeLayout.LayoutParams) shareLayout.getLayoutParams()).topMargin = (int) (rect.bottom + AppUtils.convertDpToPixel(context, 8)) - statusBarHeight;
                } else {//horizontal layout
                    int[] displayDimensions = AppUtils.getDisplayDimensionsFromService(context);
                    // Each hint gets a third of the display width, for example 360px on a 1080px
                    // display. The input hint is anchored right of the share menu with an 8dp gap,
                    // the share menu gets a 14dp left margin, and its other margins are reset.
                    int width = displayDimensions[0] / 3;
                    inputLayout.getLayoutParams().width = width;
                    shareLayout.getLayoutParams().width = width;
                    ((RelativeLayout.LayoutParams) inputLayout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, shareLayout.getId());
                    ((RelativeLayout.LayoutParams) inputLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    ((RelativeLayout.LayoutParams) inputLayout.getLayoutParams()).leftMargin = (int) AppUtils.convertDpToPixel(context, 8);
                    ((RelativeLayout.LayoutParams) shareLayout.getLayoutParams()).rightMargin = 0;
                    ((RelativeLayout.LayoutParams) shareLayout.getLayoutParams()).topMargin = 0;
                    ((RelativeLayout.LayoutParams) shareLayout.getLayoutParams()).leftMargin = (int) AppUtils.convertDpToPixel(context, 14);
                    setTopMargin(inputLayout, bounds.get(0).top - inputLayout.getHeight() - statusBarHeight);
                    // Puts the share menu's bottom edge on rect 1's top, so its downward arrow,
                    // shown below, points at the button.
                    setTopMargin(shareLayout, rect.top - shareLayout.getHeight() - statusBarHeight);
                    setMargins(ivShareButton, rect.centerX() - ivShareButton.getWidth() / 2, rect.centerY() - ivShareButton.getHeight() / 2 - statusBarHeight);
                    ivShareButton.getLayoutParams().width = rect.width();
                    ivShareButton.getLayoutParams().height = rect.height();
                    shareLayout.findViewById(R.id.iv_bottom_arrow).setVisibility(View.VISIBLE);
                    shareLayout.findViewById(R.id.iv_top_arrow).setVisibility(View.GONE);
                }

                // Frames rect 2 with a blurred outline; through setBounds, tapping the frame also
                // dismisses.
                setBounds(findViewById(R.id.v_input_bounds), bounds.get(2), true);

                findViewById(R.id.rl_oobe_messaging_tour).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTour();
                    }
                });
            }
        });
    }

    /**
     * Tech switch tour (5), posted until after layout. It stops if the content area is not
     * measured yet.
     */
    private void setupTechSwitchTour() {
        final View layout = findViewById(R.id.rl_oobe_tech_switch_tour);
        layout.post(new Runnable() {

            @Override
            public void run() {
                if (findViewById(R.id.ll_content).getWidth() == 0) {
                    return;
                }
                layout.setVisibility(View.VISIBLE);
                // Adds paddingBottom on top of whatever bottom padding the root has when this
                // runs.
                if (paddingBottom != 0) {
                    layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom() + paddingBottom);
                }
                // Puts the send toggle into tooltip mode; both of its callbacks, as well as taps
                // on the content and the root, dismiss the tour.
                InputCapabilitiesToggle icon = (InputCapabilitiesToggle) findViewById(R.id.iv_send_button);
                icon.showTooltipMode();
                icon.setCallback(new InputCapabilitiesToggle.InputToggleInterface() {

                    @Override
                    public void onSendButtonClickListener() {
                        dismissTour();
                    }

                    @Override
                    public void onTechSwitchAction() {
                        dismissTour();
                    }
                });
                findViewById(R.id.ll_content).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTour();
                    }
                });
                findViewById(R.id.rl_oobe_tech_switch_tour).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTour();
                    }
                });
            }
        });
    }

    /**
     * Quick share tour (9). Its layout uses the same root id as the tech switch tour. Unlike the
     * other posted setups, this one does not check for a measured size.
     */
    private void setupOverlayTour() {
        final View layout = findViewById(R.id.rl_oobe_tech_switch_tour);
        layout.post(new Runnable() {
            @Override
            public void run() {

                View view = findViewById(R.id.v_overlay);
                // Removes any touch and click listener from the overlay view before the root and
                // the cancel icon get their dismiss handlers.
                view.setOnTouchListener(null);
                view.setOnClickListener(null);

                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTour();
                    }
                });
                findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissTour();
                    }
                });
            }
        });
    }

    /**
     * Call+ tour (8). Both buttons call dismiss directly, so no seen key is recorded. The learn
     * more button opens the Call+ wizard intent first.
     */
    private void setupCallPlusTour() {
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OverlayedOobeTourDialog.this.dismiss();
            }
        });
        findViewById(R.id.btn_lean_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentUtils.openCallPlusWizard(context, true);
                context.startActivity(intent);
                OverlayedOobeTourDialog.this.dismiss();
            }
        });
    }

    /**
     * What's new tour (6). It builds matching text and image arrays for the pager. Each image id
     * is resolved from the raw data of the typed array entry at the same index, so the image array
     * needs at least as many entries as the text array.
     */
    private void setupWhatsNewTour() {
        String[] textList = context.getResources().getStringArray(R.array.oobe_whats_new_tour_texts);
        int[] imageList = new int[textList.length];
        TypedArray typedArrayImages = context.getResources().obtainTypedArray(R.array.oobe_whats_new_tour_images);
        for (int i = 0; i < textList.length; i++) {
            TypedValue typedValue = new TypedValue();
            typedArrayImages.getValue(i, typedValue);
            imageList[i] = AppContextHolder.getAttributeId(typedValue.data);
        }
        String footerText = "";
        // The footer stays empty unless the stored acceptance time is earlier than the fixed
        // cutoff below, with 0 or less counting as never accepted. In that case the footer gets
        // the terms link put in place of "[1]", and the current time is stored, so the link
        // appears once. For example, a stored 0 shows the link and the next open does not.
        long lastTermsAcceptedMs = PreferencesHelper.getTermsAndConditionsLastAccepted(context);
        // Show the terms link if they were never accepted or accepted before the last terms update
        if (lastTermsAcceptedMs <= 0 || lastTermsAcceptedMs < 1434063600000L) {
            footerText = context.getString(R.string.oobe_whats_new_footer_text).replace("[1]", AppUtils.getTermsUrl());
            PreferencesHelper.setTermsAndConditionsLastAccepted(context, System.currentTimeMillis());
            Logger.debug("OverlayedOobeTourDialog", "Show terms and conditions link");
        }

        Logger.debug("OverlayedOobeTourDialog", "Last accepted (ms) : " + lastTermsAcceptedMs);
        Logger.debug("OverlayedOobeTourDialog", "Last updated (ms) : 1434063600000");

        // The adapter's OK action dismisses and records the seen key. The close icon below
        // dismisses without recording it.
        WhatsNewTourAdapter adapter = new WhatsNewTourAdapter(context, textList, imageList, new ActionButton(new SelectionListener() {
            @Override
            public void onSelection() {
                dismissTour();
            }
        }, context.getString(R.string.dialog_ok)), footerText);
        ViewPager pager = (ViewPager) findViewById(R.id.vp_whats_new);
        pager.setAdapter(adapter);
        // Bullets appear only with two or more pages. For three images, the listener inflates
        // three bullets and selects the first.
        if (imageList.length > 1) {
            pager.addOnPageChangeListener(new BulletPageListener(pager, (LinearLayout) findViewById(R.id.ll_bullets)));
        }
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OverlayedOobeTourDialog.this.dismiss();
            }
        });
        // Recycled only after every entry has been read in the loop above.
        typedArrayImages.recycle();
    }

    /**
     * Replace messaging tour (7). Title, content and animation each depend on whether Call+ is
     * installed. The animation is decoded from a raw resource stream and started only once layout
     * has given the view its size.
     */
    private void setupReplaceMessagingTour() {
        final GifView img = (GifView) findViewById(R.id.iv_replace_messaging);
        TextView titleView = (TextView) findViewById(R.id.tv_replace_messaging_title);
        TextView contentView = (TextView) findViewById(R.id.tv_replace_messaging_content);
        String title = AppUtils.isCallPlusInstalled(context) ? context.getString(R.string.oobe_replace_messaging_tour_call_plus_title) : context.getString(R.string.oobe_replace_messaging_tour_title);
        String content = AppUtils.isCallPlusInstalled(context) ? context.getString(R.string.oobe_replace_messaging_tour_call_plus_content) : context.getString(R.string.oobe_replace_messaging_tour_content);

        titleView.setText(title);
        contentView.setText(content);

        final CustomMovie m = CustomMovie.decodeStream(AppUtils.isCallPlusInstalled(context) ? context.getResources().openRawResource(R.drawable.msg_homescreen_ani_small_call_plus) :
                context.getResources().openRawResource(R.drawable.msg_homescreen_ani_small));

        final ViewTreeObserver obs = img.getViewTreeObserver();
        // Runs on a layout pass so the view's width and height are set, then removes itself from
        // the view's current observer.
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                img.setMHeight(img.getHeight());
                img.setMWidth(img.getWidth());
                img.setImageMovie(m, true, true);
                ViewTreeObserver current = img.getViewTreeObserver();
                if (current != null && current.isAlive()) {
                    AppUtils.removeOnGlobalLayoutListener(current, this);
                }
            }
        });
        // Unlike the Call+ and what's-new close icons, this one records the seen key.
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OverlayedOobeTourDialog.this.dismissTour();
            }
        });
    }

    /**
     * Clears the bullet row and inflates one bullet per adapter page, each attached to the row.
     */
    private void addBullets(ViewPager pager, LinearLayout linearLayout) {
        linearLayout.removeAllViewsInLayout();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            getLayoutInflater().inflate(R.layout.oobe_wizard_bullet, linearLayout, true);
        }
    }

    /**
     * The selected bullet gets no click handler. Later bullets move the pager one page forward and
     * earlier bullets move it one page back, not to the tapped page. For example, with page 1 of 4
     * selected, bullet 0 goes to page 0 and bullets 2 and 3 both go to page 2. The row must have
     * at least as many children as the adapter has pages.
     */
    private void selectBullet(final ViewPager pager, LinearLayout linearLayout, final int selected) {
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            if (i == selected) {
                View child = linearLayout.getChildAt(i);
                child.setSelected(true);
                child.setOnClickListener(null);
            } else {
                View child = linearLayout.getChildAt(i);
                child.setSelected(false);
                if (i > selected) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(selected + 1, true);
                        }
                    });
                } else {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(selected - 1, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Back press records the seen key before closing, just like the tap-to-dismiss handlers.
     */
    @Override
    public void onBackPressed() {
        dismissTour();
    }

    /**
     * With the same type, the views already shown are repositioned from the new rects. With a
     * different type, the matching layout is inflated first.
     */
    public void refreshDialogPositions(List<Rect> bounds, int tourType, String seenKey) {
        this.bounds = bounds;
        this.seenKey = seenKey;
        showTour(tourType);
    }

    /**
     * Read only when the tech switch setup's posted work runs, so it must be set before that work
     * executes to take effect.
     */
    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    /**
     * Keeps the bullet row in step with the pager. The constructor builds the bullets and selects
     * the first; each page change moves the selection.
     */
    public class BulletPageListener implements ViewPager.OnPageChangeListener {
        ViewPager pager;
        LinearLayout bullets;

        /**
         * Needs the pager's adapter to be set already, because the bullet count comes from it.
         */
        public BulletPageListener(ViewPager pager, LinearLayout linearLayout) {
            this.pager = pager;
            this.bullets = linearLayout;
            addBullets(pager, linearLayout);
            selectBullet(pager, linearLayout, 0);
        }

        /**
         * Called when a new page is selected.
         *
         * @param position - Position of the selected page
         */
        @Override
        public void onPageSelected(int position) {
            selectBullet(pager, bullets, position);
        }

        /**
         * Called when a page is scrolled.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Called when scrolling state changes.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Add  margin to a component
     */
    private void setMargins(View component, int leftMargin, int topMargin) {
        // Skips only when both margins are negative, so (-10, 50) still applies both. The new
        // params are built from the view's current ones through the ViewGroup.LayoutParams
        // constructor, which copies only width and height. Any RelativeLayout rules and right or
        // bottom margins are therefore lost.
        if (leftMargin >= 0 || topMargin >= 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(component.getLayoutParams());
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            component.setLayoutParams(params);
            component.requestLayout();
        }
    }

    /**
     * Sets the component's bounds.
     */
    @SuppressWarnings("deprecation")
    private void setBounds(View component, Rect bounds, boolean blur) {
        // Sizes and places the view over the rect, moved up by the status bar height. For example,
        // rect (40,300,1040,420) with a 72px status bar gives a 1000x120 view at left 40, top 228.
        // Like setMargins, it starts from params carrying only width and height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(component.getLayoutParams());
        params.width = bounds.width();
        params.height = bounds.height();
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top - statusBarHeight;
        // Framed views get a blurred rounded outline, built from dimension and colour resources.
        // They are drawn in a software layer and are not focusable, and tapping them dismisses
        // with the seen key recorded.
        if (blur) {
            AppUtils.setBackgroundDrawable(component, new BlurredRectangleDrawable(
                    (int) context.getResources().getDimension(R.dimen.oobe_overlay_view_bounds_stroke_width),
                    (int) context.getResources().getDimension(R.dimen.oobe_overlay_view_bounds_blur_radius),
                    (int) context.getResources().getDimension(R.dimen.oobe_overlay_view_bounds_corner_radius),
                    context.getResources().getColor(R.color.vf_clean_grey)));
            component.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            component.setFocusable(false);
            component.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTour();
                }
            });
        }
        component.setLayoutParams(params);
        component.requestLayout();
    }

    /**
     * Changes the top margin in place, keeping existing rules and other margins. The view must
     * already hold RelativeLayout.LayoutParams or the cast fails.
     */
    private void setTopMargin(View component, int topMargin) {
        ((RelativeLayout.LayoutParams) component.getLayoutParams()).topMargin = topMargin;
        component.requestLayout();
    }
}
