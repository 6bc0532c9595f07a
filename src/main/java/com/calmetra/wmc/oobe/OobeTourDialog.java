/*
 * Shows a full-screen, transparent dialog that walks through a list of Balloon tips one at a time,
 * drawing each one as a bubble whose arrow points at a screen point the balloon supplies. The
 * constructor copies the balloons, sets up the window and wires the views. The first global layout
 * pass then calls showNext, which marks the balloon being left as seen, advances currentIndex, and
 * either calls showBalloon or dismisses. Taps on the layout and the back key both advance the
 * tour. Balloons can be added or removed while the dialog is showing, after which initViews
 * registers a layout listener again to redraw the current balloon. On dismiss the stored actions
 * run, the index goes back to -1 and the list is emptied.
 */
package com.calmetra.wmc.oobe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmetra.wmc.R;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This Dialog is used for displaying an OOBE Tour.
 */
public class OobeTourDialog extends Dialog implements DialogInterface.OnDismissListener {

    /**
     * Bubble that holds the texts; its background drawable carries the arrow, and its margins
     * place it on screen.
     */
    private LinearLayout balloonContainer;

    private FontTextView balloonText;

    private FontTextView balloonSubText;

    /**
     * Optional bitmap of the highlighted view, placed at the balloon's view coordinates over an
     * overlay colour.
     */
    private ImageView oobeImageView;

    private RelativeLayout tourLayout;

    /**
     * Working copy of the tour, held in a CopyOnWriteArrayList so the add and remove methods can
     * change it while listeners read it.
     */
    private List<Balloon> balloons;

    /**
     * Actions run on dismiss; because this is a HashSet, an action added twice is stored once, and
     * the run order is not fixed.
     */
    Set<IAction> dismissActions;

    /**
     * Index of the balloon on screen: -1 before the first one is shown and after dismissal, and at
     * least balloons.size() once the tour has run past its end.
     */
    private int currentIndex;

    private int messageId;

    /**
     * Last balloon drawn; showBalloon compares against it so later layout passes skip redrawing
     * the same balloon.
     */
    private Balloon currentBalloon;

    /**
     * Display size in pixels, read in initViews; half of each value decides the arrow's direction
     * and side.
     */
    private int screenWidth, screenHeight;

    private Context context;

    /**
     * Instantiates a new Oobe tour dialog.
     *
     * @param context  The Context in which the Dialog is running in.
     * @param balloons the balloons
     */
    public OobeTourDialog(final Context context, List<? extends Balloon> balloons) {
        super(context);
        this.context = context;

        // Make a copy of the list passed as argument
        this.balloons = new CopyOnWriteArrayList<Balloon>(balloons);

        // -1 makes the first layout pass call showNext, which moves to index 0 without marking any
        // preference.
        currentIndex = -1;

        dismissActions = new HashSet<>();

        // The window must be set up before initViews, because the views can only be found after
        // setContentView runs inside configureWindow.
        configureWindow(true);

        initViews();

        // Registers this dialog so onDismiss runs on every dismissal, including those triggered by
        // showNext and the remove methods.
        setOnDismissListener(this);
    }

    /**
     * The dim argument only decides whether the soft input mode is set; the dim-behind flag is
     * cleared either way, so any backdrop comes from tourLayout's background colour.
     */
    private void configureWindow(final boolean dim) {
        // Configure the dialog window
        Window window = getWindow();
        // Android requires requestFeature to be called before setContentView below, otherwise it
        // throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.getAttributes().windowAnimations = android.R.style.Animation_Toast;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        if (dim) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }
        setContentView(R.layout.oobe_tour);
        // The window is stretched to fill the screen so the whole area catches taps, and the
        // margins set in showBalloon are measured from the window's top-left corner.
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wmlp);
        window.setGravity(Gravity.TOP);
    }

    /**
     * Reads the screen size, looks up the views, and hooks the tour layout's click and first
     * layout pass to the tour. The add and remove methods call it again, and each call adds a
     * fresh one-shot layout listener.
     */
    private void initViews() {
        int[] metrics = AppUtils.getDisplayDimensionsFromService(context);
        screenWidth = metrics[0];
        screenHeight = metrics[1];

        balloonSubText = (FontTextView) findViewById(R.id.tv_floating_balloon_sub_text);
        balloonSubText.setIncludeFontPadding(false);

        balloonContainer = (LinearLayout) findViewById(R.id.ll_floating_balloon_container);

        balloonText = (FontTextView) findViewById(R.id.tv_floating_balloon);
        balloonText.setIncludeFontPadding(false);
        // Limits the bubble text to half the screen width, e.g. 540 px on a display 1080 px wide.
        balloonText.setWidth(screenWidth / 2);

        oobeImageView = (ImageView) findViewById(R.id.iv_oobe_view);

        tourLayout = (RelativeLayout) findViewById(R.id.rl_oobe_tour);
        tourLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showNext();
            }
        });
        // Balloons can only be placed after layout, so the first balloon waits for this pass.
        tourLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // On a fresh tour this advances to the first balloon; otherwise it redraws the
                // current balloon, unless the index has run past the end.
                if (currentIndex == -1) {
                    showNext();
                } else if (currentIndex < balloons.size()) {
                    showBalloon();
                }

                // tourLayout is null after destroy, so this check avoids a NullPointerException if
                // a layout pass comes later.
                if (tourLayout != null) {
                    AppUtils.removeOnGlobalLayoutListener(tourLayout.getViewTreeObserver(), this);
                }
            }
        });
    }

    /**
     * Back steps through the tour instead of closing it at once; on the last balloon, showNext
     * dismisses.
     */
    @Override
    public void onBackPressed() {
        showNext();
    }

    /**
     * Method used to add new balloon tips to be shown.
     *
     * @param otherBalloons The other balloons.
     */
    public synchronized void addBallons(List<? extends Balloon> otherBalloons) {
        // A balloon with a non-empty preference replaces, in place, the first entry that has the
        // same preference; every other balloon, including one with an empty preference, is
        // appended. For example, adding [A(pref p), B(no pref)] to [X(pref p)] gives [A, B].
        for (int i = 0; i < otherBalloons.size(); i++) {
            Balloon nextBalloon = otherBalloons.get(i);
            boolean replaceBalloon = false;
            for (int j = 0; j < balloons.size(); j++) {
                Balloon ballon = balloons.get(j);
                if (!TextUtils.isEmpty(ballon.getPreference()) && ballon.getPreference().equals(nextBalloon.getPreference())) {
                    replaceBalloon = true;
                    balloons.set(j, nextBalloon);
                    break;
                }
            }
            if (!replaceBalloon) {
                balloons.add(nextBalloon);
            }
        }
        // Redraws unless the tour has already run to its end; initViews registers the layout
        // listener that shows the current balloon.
        if (currentIndex != balloons.size()) {
            initViews();
        }
    }

    /**
     * Method used to remove a balloon tip from the dialog based on it's preference.
     * If all balloons are removed then the dialog is dismissed.
     *
     * @param preference the preference.
     */
    public void removeBallonsByPreference(String preference) {
        // Removes only the first balloon whose non-empty preference equals the argument; a null or
        // unmatched argument removes nothing.
        for (int i = 0; i < balloons.size(); i++) {
            Balloon ballon = balloons.get(i);
            if (!TextUtils.isEmpty(ballon.getPreference()) && ballon.getPreference().equals(preference)) {
                balloons.remove(i);
                break;
            }
        }
        // Dismisses when nothing is left or the index now equals the list size; otherwise redraws
        // through initViews.
        if (balloons.isEmpty() || currentIndex == balloons.size()) {
            dismiss();
        } else {
            initViews();
        }
    }

    /**
     * Removes a list of {@link Balloon}.
     * If all balloons are removed then the dialog is dismissed.
     *
     * @param otherBallons The list of Balloons
     */
    public void removeBallons(List<? extends Balloon> otherBallons) {
        // Matches by text, so each given balloon removes at most one stored entry with equal text;
        // every stored balloon's getText() must be non-null.
        for (int i = 0; i < otherBallons.size(); i++) {
            final Balloon nextBalloon = otherBallons.get(i);
            for (int j = 0; j < balloons.size(); j++) {
                Balloon ballon = balloons.get(j);
                if (ballon.getText().equals(nextBalloon.getText())) {
                    balloons.remove(j);
                    break;
                }
            }
        }
        // Dismisses when the list is empty or the index is at or past its end, e.g. index 2 after
        // removing two of four balloons leaves size 2.
        if (balloons.isEmpty() || currentIndex >= balloons.size()) {
            dismiss();
        } else {
            initViews();
        }
    }

    /**
     * Shows next Balloon.
     */
    private void showNext() {

        // The balloon being left is marked as seen by storing true under its preference key; the
        // -1 start index and any past-the-end index are skipped.
        if (currentIndex >= 0 && currentIndex < balloons.size()) {
            Balloon showedBallon = balloons.get(currentIndex);
            if (!TextUtils.isEmpty(showedBallon.getPreference())) {
                PreferencesHelper.putBoolean(context, showedBallon.getPreference(), true);
            }
        }

        // With three balloons the index goes 0, 1, 2; the next call makes it 3, which is past size
        // - 1, so the dialog dismisses.
        currentIndex++;
        if (currentIndex > balloons.size() - 1) {
            dismiss();
        } else {
            showBalloon();
        }
    }

    /**
     * Method used to set the view's margins.
     *
     * @param viewToAdd         The view to have the margins set.
     * @param dialogUglyMarginX Number of pixels used to move the View in the x direction.
     * @param dialogUglyMarginY Number of pixels used to move the View in the y direction.
     * @param clickable         if true, the margins are only applied when at least one of them is positive;
     *                          otherwise when at least one of them is not negative.
     */
    private void setViewMargins(final View viewToAdd, final int dialogUglyMarginX, final int dialogUglyMarginY, final boolean clickable) {

        // With clickable true, margins (0, 0) or (-5, 0) are skipped; with false, (0, -5) is still
        // applied. A skipped view keeps its current visibility, so a view that showBalloon has
        // just hidden stays hidden.
        if ((clickable && (dialogUglyMarginX > 0 || dialogUglyMarginY > 0)) || (!clickable && (dialogUglyMarginX >= 0 || dialogUglyMarginY >= 0))) {

            // Copies the view's width and height into a fresh RelativeLayout params object and
            // then sets only the left and top margins.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewToAdd.getLayoutParams());
            lp.leftMargin = dialogUglyMarginX;
            lp.topMargin = dialogUglyMarginY;
            viewToAdd.setLayoutParams(lp);

            // The view becomes visible only after the layout that uses the new margins, so it does
            // not appear at its old place; the listener runs once.
            viewToAdd.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    viewToAdd.setVisibility(View.VISIBLE);
                    AppUtils.removeOnGlobalLayoutListener(viewToAdd.getViewTreeObserver(), this);
                }
            });
            viewToAdd.requestLayout();
        }
    }

    /**
     * Display an OOBE Balloon.
     */
    private void showBalloon() {
        // Precondition: currentIndex is a valid index into balloons.
        final Balloon balloon = balloons.get(currentIndex);

        // Layout passes after a balloon is drawn call back into this method; returning here keeps
        // the same balloon from being rebuilt.
        if (balloon.equals(currentBalloon)) {
            // don't show the same balloon refreshing the view
            return;
        }

        int padding;

        LinearLayout separator = (LinearLayout) findViewById(R.id.ll_separator);
        ImageButton separatedButton = (ImageButton) findViewById(R.id.btn_button);

        // balloon type 1: separated balloon with a button, type 2: clickable balloon
        switch (balloon.getBalloonType()) {
            // Type 1 shows the separator and button, makes both the button and the pressed mask
            // run the balloon's click listener, and uses 12 dp padding.
            case 1: {
                separator.setVisibility(View.VISIBLE);
                separatedButton.setVisibility(View.VISIBLE);
                if (balloon.getOnClickListener() != null) {
                    separatedButton.setOnClickListener(balloon.getOnClickListener());
                }
                View oobeBackground = findViewById(R.id.ll_floating_balloon_container_pressed_mask);
                if (balloon.getOnClickListener() != null) {
                    oobeBackground.setOnClickListener(balloon.getOnClickListener());
                }
                AppUtils.setBackgroundDrawable(oobeBackground, context.getResources().getDrawable(R.drawable.tooltip_button));

                padding = (int) AppUtils.convertDpToPixel(context, 12f);
                break;
            }
            // Type 2 attaches the listener to the sub text, then falls through to the default
            // case, which hides the separator and button, clears the mask and uses 8 dp padding.
            case 2:
                if (balloon.getOnClickListener() != null) {
                    balloonSubText.setOnClickListener(balloon.getOnClickListener());
                }
            default:
                separator.setVisibility(View.GONE);
                separatedButton.setVisibility(View.GONE);
                View oobeBackground = findViewById(R.id.ll_floating_balloon_container_pressed_mask);
                AppUtils.setBackgroundDrawable(oobeBackground, null);
                oobeBackground.setOnClickListener(null);
                oobeBackground.setClickable(false);

                padding = (int) AppUtils.convertDpToPixel(context, 8f);
                break;
        }
        // give a little space for the arrow
        int arrowPadding = padding + (int) AppUtils.convertDpToPixel(context, 8f);

        // Both views stay hidden until the layout listener in setViewMargins shows them at their
        // new place.
        balloonContainer.setVisibility(View.INVISIBLE);
        oobeImageView.setVisibility(View.INVISIBLE);

        currentBalloon = balloon;
        final int x = balloon.getX();
        // Offsets from resources, added or subtracted so the arrow tip lands on the target point.
        final int xDialogUglyMargin = (int) context.getResources().getDimension(R.dimen.oobe_bubble_x_offset);

        final int y = balloon.getY();
        final int statusBarHeight = AppUtils.getStatusBarHeight(getContext());
        final int yDialogUglyMargin = (int) context.getResources().getDimension(R.dimen.oobe_bubble_y_offset);

        boolean isTopArrow = false;
        boolean isOnLeft = false;
        int dialogUglyMarginY;
        int dialogUglyMarginX;

        // The arrow points up when the target is in the top half of the screen, unless the balloon
        // forces it down or is type 1, which always points down. For example, on a screen 1920 px
        // tall, a y relative position of 900 gives an upward arrow and 1000 gives a downward one.
        if (!balloon.isForceArrowDown() && balloon.getYRelativePosition() <= screenHeight / 2 && currentBalloon.getBalloonType() != 1) {
            isTopArrow = true;
            // Upward arrow: the bubble starts just below the target; e.g. y 300, status bar 60 and
            // offset 10 give a top margin of 250.
            dialogUglyMarginY = y - statusBarHeight + yDialogUglyMargin;
            // A target right of centre gets a right-hand arrow, with the bubble's right edge
            // placed near x; any other target gets a left-hand arrow, with the bubble starting
            // near x.
            if (x > screenWidth / 2) {
                isOnLeft = false;
                TypedValue attrValue = new TypedValue();
                switch (currentBalloon.getBalloonType()) {
                    case 2:
                        balloonContainer.setBackgroundResource(R.drawable.vf_ic_oobe_toolbox_top_arrow_right);
                        break;
                    default:
                        context.getTheme().resolveAttribute(R.attr.oobeToolboxTopRight, attrValue, true);
                        balloonContainer.setBackgroundResource(attrValue.resourceId);
                        break;
                }
                // Uses the width from the last layout, which may still belong to the previous
                // balloon; the layout listener below recomputes it. E.g. x 800, width 400 and
                // offset 20 give 420.
                dialogUglyMarginX = x - balloonContainer.getWidth() + xDialogUglyMargin;

                // The extra arrow padding goes on the arrow's side, here the top.
                balloonContainer.setPadding(padding, arrowPadding, padding, padding);
            } else {
                isOnLeft = true;
                TypedValue attrValue = new TypedValue();
                switch (currentBalloon.getBalloonType()) {
                    case 2:
                        balloonContainer.setBackgroundResource(R.drawable.vf_ic_oobe_toolbox_top_arrow_left);
                        break;
                    default:
                        context.getTheme().resolveAttribute(R.attr.oobeToolboxTopLeft, attrValue, true);
                        balloonContainer.setBackgroundResource(attrValue.resourceId);
                        break;
                }
                dialogUglyMarginX = x - xDialogUglyMargin;

                balloonContainer.setPadding(padding, arrowPadding, padding, padding);
            }
        } else {
            // Downward arrow: the bubble sits above the target; e.g. y 300, height 200, status bar
            // 60 and offset 10 give 30.
            dialogUglyMarginY = y - balloonContainer.getHeight() - statusBarHeight - yDialogUglyMargin;
            if (x > screenWidth / 2) {
                isOnLeft = false;
                TypedValue attrValue = new TypedValue();
                switch (currentBalloon.getBalloonType()) {
                    // Types 1 and 2 use fixed drawables; other types take the drawable from a
                    // theme attribute.
                    case 1:
                    case 2:
                        balloonContainer.setBackgroundResource(R.drawable.vf_ic_oobe_toolbox_down_arrow_right);
                        break;
                    default:
                        context.getTheme().resolveAttribute(R.attr.oobeToolboxDownRight, attrValue, true);
                        balloonContainer.setBackgroundResource(attrValue.resourceId);
                        break;
                }
                dialogUglyMarginX = x - balloonContainer.getWidth() + xDialogUglyMargin;

                // Bottom padding leaves room for the downward arrow.
                balloonContainer.setPadding(padding, padding, padding, arrowPadding);
            } else {
                isOnLeft = true;
                TypedValue attrValue = new TypedValue();
                switch (currentBalloon.getBalloonType()) {
                    case 1:
                    case 2:
                        balloonContainer.setBackgroundResource(R.drawable.vf_ic_oobe_toolbox_down_arrow_left);
                        break;
                    default:
                        context.getTheme().resolveAttribute(R.attr.oobeToolboxDownLeft, attrValue, true);
                        balloonContainer.setBackgroundResource(attrValue.resourceId);
                        break;
                }
                dialogUglyMarginX = x - xDialogUglyMargin;

                balloonContainer.setPadding(padding, padding, padding, arrowPadding);
            }
        }
        // The balloon text is parsed as HTML, so tags in it show as styling.
        balloonText.setText(Html.fromHtml(balloon.getText()));

        // Only an upward-arrow bubble is placed at this point; the listener below places both
        // kinds once the new size is known.
        if (isTopArrow) {
            setViewMargins(balloonContainer, dialogUglyMarginX, dialogUglyMarginY, true);
            // Load imageView from Balloon if any
            if (balloon.getViewBitmap() != null) {
                oobeImageView.setImageBitmap(balloon.getViewBitmap());
                setViewMargins(oobeImageView, balloon.getViewX(),
                       balloon.getViewY() - statusBarHeight, false);
                // With a bitmap, the tour layout is tinted with the theme's overlay colour behind
                // the image; without one, the layout is transparent.
                TypedValue attrValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.oobeOverlayColor, attrValue, true);
                tourLayout.setBackgroundColor(context.getResources().getColor(attrValue.resourceId));
            } else {
                oobeImageView.setImageDrawable(null);
                tourLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
        }

        // Only type 2 uses the sub text, which is underlined in full and left-aligned; the main
        // text is centred when there is no sub text.
        if (currentBalloon.getBalloonType() == 2) {
            if (TextUtils.isEmpty(balloon.getSubText())) {
                balloonSubText.setVisibility(View.GONE);
            } else {
                final SpannableString content = new SpannableString(balloon.getSubText());
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                balloonSubText.setText(content);
                balloonSubText.setVisibility(View.VISIBLE);
            }

            // Both texts share one WRAP_CONTENT params object with left gravity.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;
            balloonText.setLayoutParams(layoutParams);
            balloonSubText.setLayoutParams(layoutParams);

            if (TextUtils.isEmpty(balloon.getSubText())) {
                balloonText.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                balloonText.setGravity(Gravity.LEFT);
            }
            balloonSubText.setGravity(Gravity.LEFT);
        } else {
            balloonSubText.setVisibility(View.GONE);
        }

        // Copies for the anonymous listener, which can only capture final or effectively final
        // locals.
        final boolean finalIsTopArrow = isTopArrow;
        final boolean finalIsOnLeft = isOnLeft;

        // Runs after the new text has been measured and recomputes both margins from the real
        // width and height, using the same formulas as above, then applies the image and the
        // overlay.
        balloonContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int dialogUglyMarginYFromListener;
                int dialogUglyMarginXFromListener;

                if (!finalIsTopArrow) {
                    dialogUglyMarginYFromListener = y - balloonContainer.getHeight() - statusBarHeight - yDialogUglyMargin;
                } else {
                    dialogUglyMarginYFromListener = y - statusBarHeight + yDialogUglyMargin;
                }
                if (!finalIsOnLeft) {
                    dialogUglyMarginXFromListener = x - balloonContainer.getWidth() + xDialogUglyMargin;
                } else {
                    dialogUglyMarginXFromListener = x - xDialogUglyMargin;
                }
                setViewMargins(balloonContainer, dialogUglyMarginXFromListener, dialogUglyMarginYFromListener, true);

                // Load imageView from Balloon if any
                if (balloon.getViewBitmap() != null) {
                    oobeImageView.setImageBitmap(balloon.getViewBitmap());
                    setViewMargins(oobeImageView, balloon.getViewX(), balloon.getViewY() - statusBarHeight, false);
                    TypedValue attrValue = new TypedValue();
                    context.getTheme().resolveAttribute(R.attr.oobeOverlayColor, attrValue, true);
                    tourLayout.setBackgroundColor(context.getResources().getColor(attrValue.resourceId));
                } else {
                    oobeImageView.setImageDrawable(null);
                    tourLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                }
                // The listener stays attached for one second, so later layout passes in that time
                // keep correcting the position; after that it removes itself.
                final OnGlobalLayoutListener self = this;
                // Remove the listener after 1 second
                balloonContainer.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // balloonContainer is null after destroy, and in that case the delayed
                        // removal is skipped.
                        if (balloonContainer != null) {
                            AppUtils.removeOnGlobalLayoutListener(balloonContainer.getViewTreeObserver(), self);
                        }
                    }
                }, 1000);
            }
        });

        // Triggers the layout pass that fires the listener.
        balloonContainer.requestLayout();
    }

    /**
     * Store the message id associated to the current dialog.
     *
     * @param _messageId the message id.
     */
    public void setMessageId(int _messageId) {
        messageId = _messageId;
    }

    /**
     * Gets the message id associated to the current dialog.
     *
     * @return the message id.
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * Each action runs on every later dismissal; only destroy empties the set.
     */
    public void addOnDismissAction(IAction action) {
        dismissActions.add(action);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // perform the actions stored to be executed after the dialog being dismissed
        for (IAction action : dismissActions) {
            // Null entries are skipped, and each action receives null as its argument.
            if (action != null) {
                action.performAction(null);
            }
        }

        // The list is emptied so that a later addBallons call starts a new tour from index -1.
        currentIndex = -1;
        balloons.clear();
    }

    /**
     * Drops the views, the context and the lists; the null checks in the layout listeners and in
     * the delayed runnable cover callbacks that arrive after this.
     */
    public void destroy() {
        balloonContainer = null;
        balloonText = null;
        balloonSubText = null;
        oobeImageView = null;
        tourLayout = null;
        currentBalloon = null;
        context = null;
        if (balloons != null) {
            balloons.clear();
        }
        if (dismissActions != null) {
            dismissActions.clear();
        }
    }
}
