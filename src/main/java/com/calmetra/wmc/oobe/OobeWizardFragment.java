/*
 * Runs a swipeable onboarding wizard whose page texts, illustrations and final action buttons
 * depend on three start flags and on whether AppUtils.isCallPlusInstalled reports true. The flags
 * and the current page live in the fragment arguments, which are rewritten on save so a recreated
 * fragment resumes on the same page. setupViews wires the buttons and builds the pager through
 * setupPages, then posted runnables measure the laid-out views so updateMargins can pad each page
 * above the bullets. While the user swipes, onPageScrolled crossfades neighbouring pages and fades
 * the final button block in or out, and onPageSelected swaps the illustration, hides the swipe
 * hint and refreshes the bullets. hasNextPage makes each fade run only once per arrival at or
 * departure from the last page.
 */
package com.calmetra.wmc.oobe;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Set of OOBE wizard screens.
 */
public class OobeWizardFragment extends BaseFragment implements ViewPager.OnPageChangeListener
{
    /**
     * Chooses the callplus text and image arrays and which final button set is shown.
     */
    private boolean callPlusWizard;
    private boolean startedFromSettings;
    /**
     * Index of the page on screen; saved into the arguments and changed by onPageSelected and by
     * onPageScrolled once the pager settles.
     */
    private int currentPage = 0;
    /**
     * Last state from onPageScrollStateChanged, or -1 after setup and after each onPageSelected;
     * onPageScrolled only changes currentPage when this is not -1.
     */
    private int scrollState;
    private LinearLayout bullets, lastButtons, callWizardLayout;
    private ViewPager pager;
    /**
     * Offset from the previous onPageScrolled call; a falling value while on page count-2 means
     * the user is dragging back from the last page.
     */
    private float lastOffset;
    private Activity activity;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    private ImageView illustrationView;
    /**
     * True while the last page has not been reached, so its buttons are hidden; flipped on each
     * crossing so the fade-in and fade-out start only once.
     */
    private boolean hasNextPage;
    private RaisedButton startButton;
    private OobeWizardPagerAdapter pagerAdapter;
    private View swipeWrapper, callWizardLine;
    private boolean startedFromMessagePlus, startedFromCallPlusSettings;

    /**
     * A new wizard always starts on page 0; only a recreated fragment starts elsewhere.
     */
    public static OobeWizardFragment newInstance(boolean callPlusWizard, boolean startedFromSettings, boolean startedFromCallPlusSettings)
    {
        OobeWizardFragment fragment = new OobeWizardFragment();
        fragment.setArguments(createArguments(callPlusWizard, startedFromSettings, startedFromCallPlusSettings, 0));
        return fragment;
    }

    /**
     * The keys written here are the ones onCreate reads, so both must change together.
     */
    private static Bundle createArguments(boolean callPlusWizard, boolean startedFromSettings, boolean startedFromCallPlusSettings, int currentPage)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("call_plus_wizard", callPlusWizard);
        bundle.putBoolean("started_from_settings", startedFromSettings);
        bundle.putBoolean("started_from_call_plus_settings", startedFromCallPlusSettings);
        bundle.putInt("current_page", currentPage);
        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments every flag stays false and the page stays 0.
        if (getArguments() != null)
        {
            callPlusWizard = getArguments().getBoolean("call_plus_wizard");
            startedFromSettings = getArguments().getBoolean("started_from_settings");
            startedFromCallPlusSettings = getArguments().getBoolean("started_from_call_plus_settings");
            currentPage = getArguments().getInt("current_page");
        }
    }

    /**
     * State goes into the arguments rather than outState because the framework keeps a fragment's
     * arguments across recreation and onCreate reads them back. For example, a user on page 2 who
     * rotates the device gets current_page 2, and setupViews then calls setCurrentItem(2).
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (getArguments() != null)
        {
            // Clearing first leaves the bundle holding exactly the four keys from createArguments.
            getArguments().clear();
            getArguments().putAll(createArguments(callPlusWizard, startedFromSettings, startedFromCallPlusSettings, currentPage));
        }
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.oobe_wizard_fragment, container, false);
    }

    /**
     * By this point getActivity and getView are set, which setupViews needs; it still returns
     * early if either is null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    private void setupViews()
    {
        final View view = getView();
        activity = getActivity();
        if (activity == null || view == null)
            return;

        // -1 keeps scroll callbacks from the initial setCurrentItem from overwriting the restored
        // currentPage before the user drags.
        scrollState = -1;

        // The cast requires the host to be OobeWizardActivity, otherwise a click throws
        // ClassCastException.
        final View.OnClickListener finishListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((OobeWizardActivity) activity).finishWizard();
            }
        };
        startButton = (RaisedButton)view.findViewById(R.id.b_oobe_wizard_start);
        bullets = (LinearLayout)view.findViewById(R.id.ll_oobe_wizard_bullets);
        swipeWrapper = view.findViewById(R.id.rl_swipe_wrapper);
        illustrationView = (ImageView)view.findViewById(R.id.iv_oobe_wizard);
        pager = (ViewPager)view.findViewById(R.id.vp_oobe_wizard_content);
        lastButtons = (LinearLayout) view.findViewById(R.id.ll_oobe_wizard_last_buttons);
        callWizardLine = view.findViewById(R.id.v_line_call_wizard);
        callWizardLayout = (LinearLayout) view.findViewById(R.id.ll_call_wizard);
        final FontButton callPlusButton = (FontButton) view.findViewById(R.id.b_oobe_call_wizard);
        final FontButton messagesButton = (FontButton) view.findViewById(R.id.b_oobe_call_wizard_secondary);
        final RaisedButton startButtonSecondary = (RaisedButton) view.findViewById(R.id.b_oobe_wizard_start_secondary);
        final TextView swipeHintView = (TextView) view.findViewById(R.id.tv_swipe_hint);

        // Both branches make the start button finish the wizard; the callplus wizard also gives
        // that job to callPlusButton.
        if (callPlusWizard)
        {
            callPlusButton.setOnClickListener(finishListener);
            startButton.setOnClickListener(finishListener);

        }
        else
        {
            startButton.setOnClickListener(finishListener);
        }

        // Relabels callPlusButton for the two settings cases; any other start only sets the start
        // button's text.
        if (callPlusWizard && startedFromSettings)
        {
            callPlusButton.setText(R.string.oobe_wizard_start_callplus);
            // Concatenating with "" turns the CharSequence into a String so toUpperCase can run;
            // any text styling is lost in the process.
            callPlusButton.setText(("" + callPlusButton.getText()).toUpperCase());
        }
        else if (!callPlusWizard && startedFromCallPlusSettings)
        {
            callPlusButton.setText(R.string.oobe_wizard_start_messageplus);
            callPlusButton.setText(("" + callPlusButton.getText()).toUpperCase());
        }
        else
        {
            startButton.setText(R.string.oobe_wizard_get_started);
        }

        // Shows the illustration for a restored page before the pager exists.
        setImageForPage(currentPage);
        setupPages();
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Taps on the background, the pager or the button row all advance one page.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextPage();
            }
        });

        pager.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextPage();
            }
        });

        lastButtons.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextPage();
                // In the callplus wizard a tap on the button row advances and then finishes the
                // wizard.
                if (callPlusWizard)
                    ((OobeWizardActivity) activity).finishWizard();
            }
        });

        swipeHintView.setText(Html.fromHtml(getString(R.string.oobe_wizard_swipe_hint)));

        // These two 1000 ms fades are reused for every show and hide of the final button block.
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(1000);

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(1000);

        // A wizard opened from settings gets 8 dp margins around the swipe hint and no close
        // button, because the else-if means startedFromSettings takes precedence.
        if (startedFromSettings)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeWrapper.getLayoutParams();
            // Converts 8 dp to pixels using the display density, for example 16 px at density 2.0;
            // the int cast truncates any fraction.
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
            swipeWrapper.setLayoutParams(params);

        }
        else if (startedFromMessagePlus || startedFromCallPlusSettings)
        {
            View closeButton = view.findViewById(R.id.iv_close);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closes the wizard; the chat list opens only if this start did not come from
                    // the callplus settings.
                    activity.finish();
                    if (!startedFromCallPlusSettings)
                    {
                        startActivity(IntentUtils.openChatList(activity));
                    }

                }
            });

        }


        // Equivalent to callPlusWizard || startedFromCallPlusSettings, the two cases that use
        // lastButtons and hide the call wizard layout.
        if (callPlusWizard || (!callPlusWizard && startedFromCallPlusSettings))
        {
            lastButtons.setVisibility(View.VISIBLE);
            callWizardLayout.setVisibility(View.GONE);
        }

        // On the UI thread runOnUiThread runs its Runnable at once, so setupPages has already set
        // the adapter and this jump to the restored page takes effect.
        pager.setCurrentItem(currentPage);

        // Two-button ending: one button starts the callplus flow and the other returns, with the
        // button pair chosen by the branch below.
        if (startedFromMessagePlus || (startedFromSettings && callPlusWizard))
        {
            startButton.setText(R.string.oobe_wizard_start_callplus);

            final View.OnClickListener startCPListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((OobeWizardActivity)activity).finishWizard();
                }
            };
            // The callplus wizard opened from settings uses callPlusButton and messagesButton; the
            // other case uses startButton and startButtonSecondary.
            if (callPlusWizard && !startedFromMessagePlus)
            {
                callPlusButton.setOnClickListener(startedFromMessagePlus ? finishListener : startCPListener);
                messagesButton.setText(R.string.oobe_wizard_return_messageplus);
                messagesButton.setText(("" + messagesButton.getText()).toUpperCase());
            }
            else
            {
                startButton.setOnClickListener(startCPListener);
                startButtonSecondary.setText(R.string.oobe_wizard_return_messageplus);
            }

            // Closes the wizard and opens the chat list only when startedFromMessagePlus is set.
            View.OnClickListener messageListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.finish();
                    if (startedFromMessagePlus)
                    {
                        startActivity(IntentUtils.openChatList(activity));
                    }
                }
            };
            if (callPlusWizard && !startedFromMessagePlus)
                messagesButton.setOnClickListener(messageListener);
            else
                startButtonSecondary.setOnClickListener(messageListener);

            // Puts the half spacing under whichever button sits on top. bringChildToFront moves
            // startButtonSecondary to the last child slot, so in the LinearLayout it is also laid
            // out last.
            if (startedFromMessagePlus)
            {
                ((LinearLayout.LayoutParams) startButtonSecondary.getLayoutParams()).bottomMargin = 0;
                ((LinearLayout.LayoutParams) startButton.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.vf_dim_half);
                lastButtons.bringChildToFront(startButtonSecondary);
            }
            else
            {
                ((LinearLayout.LayoutParams) startButtonSecondary.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.vf_dim_half);
                ((LinearLayout.LayoutParams) startButton.getLayoutParams()).bottomMargin = 0;
            }
            startButtonSecondary.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);

            lastButtons.setVisibility(View.VISIBLE);
        }
        else if (startedFromCallPlusSettings && !callPlusWizard)
        {
            // A messages wizard opened from the callplus settings finishes through callPlusButton,
            // and messagesButton, relabelled as a return, only closes the activity.
            View.OnClickListener closeListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.finish();
                    if (startedFromMessagePlus)
                    {
                        startActivity(IntentUtils.openChatList(activity));
                    }
                }
            };

            callPlusButton.setOnClickListener(finishListener);
            messagesButton.setOnClickListener(closeListener);
            messagesButton.setText(R.string.oobe_wizard_return_callplus);
            messagesButton.setText(("" + messagesButton.getText()).toUpperCase());

            startButtonSecondary.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);

            lastButtons.setVisibility(View.VISIBLE);
        }


        // The last buttons are hidden while the user is not on the last page
        if (currentPage == pagerAdapter.getCount() - 1)
        {
            // In these two settings cases the last page shows the call wizard layout and line;
            // lastButtons stays INVISIBLE, so it still takes up its space.
            if ((callPlusWizard && startedFromSettings) || (!callPlusWizard && startedFromCallPlusSettings))
            {
                lastButtons.setVisibility(View.INVISIBLE);
                callWizardLayout.setVisibility(View.VISIBLE);
                callWizardLine.setVisibility(View.VISIBLE);
            }
            else
                lastButtons.setVisibility(View.VISIBLE);
            // Marks the last page as already reached so onPageScrolled does not fade the buttons
            // in a second time.
            hasNextPage = false;
        }
        else
        {
            // Any earlier page starts with the buttons hidden, and onPageScrolled fades them in on
            // arrival.
            lastButtons.setVisibility(View.INVISIBLE);
            hasNextPage = true;
        }

        bullets.setVisibility(View.VISIBLE);

        // The heights exist only after layout, so the work is posted. Bullets sit above the taller
        // of the button row and the swipe hint plus 16 dp. For example, with a 300 px row, a 120
        // px hint and a 16 dp conversion of 32 px, the bottom margin is 332 px.
        pager.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (lastButtons.getHeight() > swipeWrapper.getHeight())
                    ((RelativeLayout.LayoutParams) bullets.getLayoutParams()).bottomMargin = (int) ((lastButtons.getHeight()) + AppUtils.convertDpToPixel(activity, 16f));
                else
                    ((RelativeLayout.LayoutParams) bullets.getLayoutParams()).bottomMargin = (int) ((swipeWrapper.getHeight()) + AppUtils.convertDpToPixel(activity, 16f));
                // Posted again so updateMargins measures the bullets on a later pass, after the
                // new margin.
                bullets.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateMargins();
                    }
                });
            }
        });
    }

    /**
     * This method assigns the correct image to the illustration'wizard' view
     *
     * @param page the current page shown
     */
    private void setImageForPage(int page)
    {
        // The array choice must match setupPages so image index i belongs to text page i.
        TypedArray images;

        if (callPlusWizard)
            images = getResources().obtainTypedArray(R.array.oobe_wizard_callplus_images);
        else
            images = getResources().obtainTypedArray(AppUtils.isCallPlusInstalled(activity) ? R.array.oobe_wizard_images : R.array.oobe_wizard_images_without_callplus);

        TypedValue resId = new TypedValue();
        // Fills resId with the resource reference stored at that index; only its resourceId is
        // used.
        images.getValue(page, resId);

        illustrationView.setImageResource((resId.resourceId));
        // A TypedArray must be recycled after use so the framework can reuse it.
        images.recycle();
    }

    private void setupPages()
    {
        List<String> texts = new ArrayList<>();
        pager.setVisibility(View.VISIBLE);

        String[] pageTexts;
        if (callPlusWizard)
            pageTexts = getResources().getStringArray(R.array.oobe_wizard_callplus_texts);
        else
            pageTexts = getResources().getStringArray(AppUtils.isCallPlusInstalled(activity) ? R.array.oobe_wizard_texts : R.array.oobe_wizard_texts_without_callplus);

        // Both settings starts drop the final text entry when isCallPlusInstalled is true, so a
        // five-entry array gives four pages.
        int endPos = pageTexts.length;
        if ((startedFromCallPlusSettings || startedFromSettings) && AppUtils.isCallPlusInstalled(activity))
            endPos = endPos - 1;

        // The fragment receives pager callbacks from here on; setupViews runs once per
        // onActivityCreated, so the listener is added once per view.
        pager.addOnPageChangeListener(this);
        texts.addAll(Arrays.asList(pageTexts).subList(0,endPos));

        // The last kept page gets a dedicated final text in place of its own.
        if (callPlusWizard && startedFromMessagePlus)
        {
            texts.remove(texts.size() - 1);
            texts.add(getString(R.string.oobe_wizard_callplus_whats_new_final_page));

        }
        pagerAdapter = new OobeWizardPagerAdapter(this, texts);
        // The top padding starts as the illustration's layout height and the bottom as 0 until
        // updateMargins measures real positions.
        pagerAdapter.setMargins(illustrationView.getLayoutParams().height, 0);

        // This runs immediately on the UI thread, so the adapter and bullets exist when setupPages
        // returns.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                pager.setAdapter(pagerAdapter);
                // Bullets are built after the adapter is set because their count comes from
                // getCount.
                createBullets();
                updateBullets();

                pager.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateMargins();
                    }
                });
            }
        });
    }

    public void goToNextPage()
    {
        // ViewPager clamps the index, so on the last page this has no visible effect.
        goToPage(currentPage + 1);
    }

    /**
     * Goes to a specific page.
     *
     * @param page Page to go to.
     */
    private void goToPage(final int page)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Scrolls with animation, which triggers onPageScrolled and onPageSelected as for
                // a swipe.
                pager.setCurrentItem(page, true);
            }
        });
    }

    /**
     * Updates the page margins: the illustration height at the top and the space from the
     * bullets to the bottom of the view at the bottom.
     */
    private void updateMargins()
    {
        View view = getView();
        if (view == null)
            return;

        // The bottom padding is the screen-space distance from the top of the bullets to the
        // bottom of the fragment view. For example, a view bottom of 1800 and a bullet top of 1500
        // give 300 px.
        Rect bulletRect = new Rect();
        bullets.getGlobalVisibleRect(bulletRect);
        int calculatedMargin = bulletRect.top;

        view.getGlobalVisibleRect(bulletRect);
        calculatedMargin = bulletRect.bottom - calculatedMargin;

        // The top padding uses the measured illustration height instead of the layout value used
        // in setupPages.
        pagerAdapter.setMargins(illustrationView.getHeight(), calculatedMargin);
        // Because the adapter returns POSITION_NONE, this rebuilds every page with the new
        // padding.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Creates a bullet in the progress view for each slide.
     */
    private void createBullets()
    {
        // Empties the row before inflating one bullet per page, so calling this again adds no
        // extra bullets.
        bullets.removeAllViewsInLayout();
        for (int i = 0; i < pagerAdapter.getCount(); i++)
            activity.getLayoutInflater().inflate(R.layout.oobe_wizard_bullet, bullets, true);
    }

    /**
     * Updates the state of the progress bullets.
     */
    private void updateBullets()
    {
        // The selected bullet has no click action. Any later bullet advances one page and any
        // earlier bullet goes back one page, whatever its distance from the current page.
        int childCount = bullets.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            if (i == currentPage)
            {
                View view = bullets.getChildAt(i);
                view.setSelected(true);
                view.setOnClickListener(null);
            }
            else
            {
                View view = bullets.getChildAt(i);
                view.setSelected(false);
                if (i > currentPage)
                {
                    // Bullets after the current page go to the next page
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            goToNextPage();
                        }
                    });
                }
                else
                {
                    // Bullets before the current page go back one page
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Only bullets before the current page get this listener, so
                            // currentPage is at least 1 here.
                            goToPage(currentPage - 1);
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onPageScrollStateChanged(int state)
    {
        // onPageSelected resets this to -1.
        scrollState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Crossfades with squared offsets. At offset 0.5 both pages get (int)(0.25 × 255) = 63, so
        // mid-swipe is dimmer than a linear fade.
        setPageAlpha(position, 1 - positionOffset);
        if (position < pagerAdapter.getCount() - 1)
            setPageAlpha(position + 1, positionOffset);

        // Arrival on the last page: the pager rests on it, currentPage agrees, and the buttons are
        // still hidden.
        if (position == pagerAdapter.getCount() - 1 && currentPage == position && hasNextPage)
        {
            hasNextPage = false;

            // Reduces to !callPlusWizard && !startedFromCallPlusSettings; the next test covers the
            // starts other than settings that use lastButtons, and the else branch uses the call
            // wizard layout.
            if (!callPlusWizard && (callPlusWizard || !startedFromCallPlusSettings))
                lastButtons.setVisibility(View.VISIBLE);
            else if (!startedFromSettings && (callPlusWizard || !startedFromCallPlusSettings))
            {
                lastButtons.setVisibility(View.VISIBLE);
                callWizardLayout.setVisibility(View.GONE);

            }
            else
            {
                callWizardLayout.setVisibility(View.VISIBLE);
                callWizardLine.setVisibility(View.VISIBLE);
            }


            // Stops running fades and drops their listeners first, so only fadeInListener is
            // attached to the new fade.
            clearAnimations();
            fadeInAnimation.setAnimationListener(fadeInListener);
            if (!callPlusWizard && (callPlusWizard || !startedFromCallPlusSettings))
                lastButtons.startAnimation(fadeInAnimation);
            else if (!startedFromSettings && (callPlusWizard || !startedFromCallPlusSettings))
                lastButtons.startAnimation(fadeInAnimation);
            else
            {
                // A single Animation instance drives both views, so they fade together.
                callWizardLayout.startAnimation(fadeInAnimation);
                callWizardLine.startAnimation(fadeInAnimation);
            }

        }
        else if (((position == pagerAdapter.getCount() - 2 && currentPage == pagerAdapter.getCount() - 1 && lastOffset > positionOffset) || (position == pagerAdapter.getCount() -
                2 && currentPage == pagerAdapter.getCount() - 2)) && !hasNextPage)
        {
            // Departure from the last page: the user drags back from it, seen as a falling offset
            // at position count-2, or currentPage is already count-2. With four pages, dragging
            // back from page 3 reports position 2 with offsets falling from near 1.
            hasNextPage = true;
            clearAnimations();
            fadeOutAnimation.setAnimationListener(fadeOutListener);
            if (!callPlusWizard && (callPlusWizard || !startedFromCallPlusSettings))
                lastButtons.startAnimation(fadeOutAnimation);
            else if (!startedFromSettings && (callPlusWizard || !startedFromCallPlusSettings))
                lastButtons.startAnimation(fadeOutAnimation);
            else
            {
                callWizardLayout.startAnimation(fadeOutAnimation);
                callWizardLine.startAnimation(fadeOutAnimation);
            }
        }
        // Kept for the falling-offset test on the next call.
        lastOffset = positionOffset;

        // currentPage follows a drag only after a scroll state was reported and the pager rests
        // exactly on a page.
        if (scrollState != -1)
        {
            if (positionOffset == 0f)
                currentPage = position;
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // Ignores further scroll callbacks for currentPage until the next state change;
        // currentPage is set below.
        scrollState = -1;
        setImageForPage(position);

        // Removes swipe hint on first page scrolling
        if (position > 0 && swipeWrapper.getVisibility() == View.VISIBLE && swipeWrapper.getAnimation() == null)
        {
            // Fades the hint out once on leaving page 0. The null-animation check keeps the fade
            // from restarting, and INVISIBLE keeps the hint's space in the layout.
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(1000);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    swipeWrapper.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            swipeWrapper.startAnimation(animation);
        }

        // Set before updateBullets, which keys the selection and click actions on currentPage.
        currentPage = position;
        updateBullets();
    }

    /**
     * Detaches itself at the end, so a later fade-out cannot trigger it.
     */
    Animation.AnimationListener fadeInListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            fadeInAnimation.setAnimationListener(null);
        }
    };

    Animation.AnimationListener fadeOutListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Hides the block only if the user is still away from the last page; a quick return
            // has set hasNextPage false, and the block stays visible.
            if (hasNextPage)
            {
                // Same condition as in onPageScrolled; any other start also hides the call wizard
                // layout and line.
                if (!callPlusWizard && (callPlusWizard || !startedFromCallPlusSettings))
                    lastButtons.setVisibility(View.INVISIBLE);
                else
                {
                    callWizardLayout.setVisibility(View.INVISIBLE);
                    callWizardLine.setVisibility(View.INVISIBLE);
                    lastButtons.setVisibility(View.INVISIBLE);
                }
            }
            fadeOutAnimation.setAnimationListener(null);
        }
    };

    private void clearAnimations()
    {
        // The views cleared follow the same condition that chose which block was animated.
        if (!callPlusWizard && (callPlusWizard || !startedFromCallPlusSettings))
        {
            if (startButton.getAnimation() != null)
                startButton.clearAnimation();
            if (lastButtons.getAnimation() != null)
                lastButtons.clearAnimation();
            if (bullets.getAnimation() != null)
                bullets.clearAnimation();
        }
        else
        {
            if (callWizardLayout.getAnimation() != null)
                callWizardLayout.clearAnimation();
            if (callWizardLine.getAnimation() != null)
                callWizardLine.clearAnimation();
            if (callWizardLine.getAnimation() != null)
                callWizardLine.clearAnimation();

        }


        // Leaves both fades with no listener, so the caller attaches the only one it needs.
        fadeOutAnimation.setAnimationListener(null);
        fadeInAnimation.setAnimationListener(null);
    }

    /**
     * Sets the alpha of the page view shown at the given position
     */
    private void setPageAlpha(int position, float offset)
    {
        // Squares the offset and scales it to 0–255; for example, 0.8 gives (int)(0.64 × 255) =
        // 163.
        final int alphaValue = (int) (offset * offset * 255);

        // Finds the page by the Integer position tag the adapter sets; pages not built yet return
        // null and are skipped.
        final RelativeLayout pageView = (RelativeLayout) pager.findViewWithTag(position);
        if (pageView != null)
            AppUtils.setAlpha(pageView, alphaValue);
    }
}
