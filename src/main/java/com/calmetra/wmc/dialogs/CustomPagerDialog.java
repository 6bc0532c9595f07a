/*
 * Shows a dialog with a tab strip above a ViewPager. A Share page is always present, and a Plugins
 * page is added only when the params carry plugin items. onCreateView builds the tabs first, which
 * fills mPages, and only then creates the pager adapter, because the adapter takes its page count,
 * titles and fragments from mPages. Choosing a tab moves the pager to the same index, and a pager
 * that settles after a swipe selects the matching tab, which keeps the two in step. Opening the
 * Plugins page marks every plugin badge as old and hides the tab's badge.
 */
package com.calmetra.wmc.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.TabFactory;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CustomPagerDialog extends CustomDialogFragment{

    protected SharePagerAdapter mAdapter;

    protected FragmentManager mChildFragManager;

    protected ViewPager mViewPager;

    private TabHost mTabHost;

    /**
     * Index order matches both the tab order and the pager positions; Share is always at index 0.
     */
    private List<SharePage> mPages;

    /**
     * Class SharePage identify information about the tabs
     */
    private class SharePage {
        public PAGE_TYPE type;
        public String title;
        /**
         * Count shown in the tab's badge; 0 or less hides the badge.
         */
        public int newBadge;

        public SharePage(PAGE_TYPE type, String title, int newBadge) {
            this.type = type;
            this.title = title;
            this.newBadge = newBadge;
        }
    }
    public enum PAGE_TYPE {
        SHARE,
        /**
         * The constant names double as tab tags and are matched against the tag in onTabChanged.
         */
        PLUGIN
    }

    public CustomPagerDialog() {

        // Log tag
        TAG = "CustomPagerDialog";
    }

    /**
     * Lint flags fragments that have constructors with arguments; the no-argument constructor
     * above is the one the framework can call.
     */
    @SuppressLint("ValidFragment")
    public CustomPagerDialog(DialogParams params) {

        super(params);

        // Log tag
        TAG = "CustomPagerDialog";

        if (mDialogParams.hasStyleFrame()) {
            setStyle(STYLE_NO_FRAME, Utils.getApplicationThemeId(WmcApplication.getContext()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mDialogParams != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | type=" + mDialogParams.getViewType());
        } else {

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | mDialogParams=null");
        }

        // The layout is inflated even without params, so a bare layout with no tabs or pager is
        // returned in that case.
        View view = inflater.inflate(R.layout.custom_pager_dialog, container);

        if (mDialogParams != null) {
            // Set dialog transparent
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            } else {
                // Without a Dialog the fragment is shown as an embedded view rather than a window.
                super.setShowsDialog(false);
            }

            // Dialog is no longer persistent after a tap outside the dialog area or after a tap in BACK button
            setCancelable(!mDialogParams.isPersistent());

            if (mDialogParams != null) {
                // Must run before the adapter is created, because SharePagerAdapter reads mPages
                // for its count.
                addNavigationTab(view);

                mViewPager = (ViewPager) view.findViewById(R.id.vp_pager);

                // Page fragments are nested inside this fragment, so they are managed by its child
                // fragment manager.
                mChildFragManager = getChildFragmentManager();
                mAdapter = new SharePagerAdapter(mChildFragManager);
                mViewPager.setAdapter(mAdapter);

                // Set page change listener
                mViewPager.setOnPageChangeListener(getVpPageChangeListener());
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDialogParams != null) {
            DialogManager.dismissDialog(mDialogParams.getDialogId());
        }
    }

    private void addNavigationTab(View view) {
        // Create the tabHost
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        mTabHost.setup();

        // Add tabs
        Context context = WmcApplication.getContext();
        TabWidget tWidget = (TabWidget) view.findViewById(android.R.id.tabs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rebuilt on every call, so the tabs always reflect the current plugin items.
        mPages = new ArrayList<SharePage>();
        // Share tab
        mPages.add(new SharePage(PAGE_TYPE.SHARE, getString(R.string.tab_share),0));

        // Add plugins tab only if there plugins available
        if (mDialogParams != null && mDialogParams.getPluginItems() != null && mDialogParams.getPluginItems().size() > 0) {
            // Only the Plugins tab carries a badge count; Share is created with 0.
            int newBadge = PluginsInfoManager.getInstance().getNewBadgeNumber();
            mPages.add(new SharePage(PAGE_TYPE.PLUGIN, getString(R.string.tab_plugins), newBadge));
        }

        for (int i = 0 ; i < mPages.size(); i++){
            SharePage page = mPages.get(i);
            // The tag is the enum name, for example "PLUGIN", which onTabChanged uses to find the
            // page index.
            TabHost.TabSpec tab = mTabHost.newTabSpec(page.type.name());

            View viewTab = inflater.inflate(R.layout.tab_content, tWidget, false);
            // Each tab gets weight 0.5, so two tabs split the strip evenly.
            viewTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5F));
            ((TextView)viewTab.findViewById(R.id.tv_tab_name)).setText(page.title);

            // The splitter separates a tab from the next one, so the last tab has none.
            if (i == mPages.size()-1){
                viewTab.findViewById(R.id.tv_tab_splitter).setVisibility(View.GONE);
            }

            if (page.newBadge > 0) {
                TextView badge = (TextView) viewTab.findViewById(R.id.tv_badge);
                badge.setVisibility(View.VISIBLE);
                // Concatenating with an empty string passes a CharSequence; setText(int) would
                // look up the number as a string resource id.
                badge.setText("" + page.newBadge);
            } else {
                viewTab.findViewById(R.id.tv_badge).setVisibility(View.GONE);
            }

            tab.setIndicator(viewTab);
            // The tab content is only a placeholder, because the pages themselves are shown by the
            // ViewPager.
            tab.setContent(new TabFactory(context));

            mTabHost.addTab(tab);
        }
        // Colours the initially selected tab before any tab change occurs.
        updateTabTextColor();

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                updateTabTextColor();

                for (int i = 0; i < mPages.size() ; i++) {
                    if (mPages.get(i).type.name().equals(tag)) {
                        setVpItem(i);
                        // Index 1 can only be the Plugins page, since Share always sits at 0 and
                        // Plugins is added second.
                        if (i == 1) {
                            // We mark all plugin badges as old
                            PluginsInfoManager.getInstance().markAllBadgesAsOld();
                            // We remove the indicator of the tab
                            mTabHost.getCurrentTabView().findViewById(R.id.tv_badge).setVisibility(View.GONE);
                            // Re-lays out the tab after its badge is hidden so the indicator
                            // resizes.
                            mTabHost.getCurrentTabView().requestLayout();
                        }
                    }
                }
            }
        });
    }

    /**
     * The selected tab name is drawn dark and all others grey; this runs on every tab change.
     */
    private void updateTabTextColor() {
        // Get current context
        Context context = WmcApplication.getContext();

        for (int i = 0 ; i < mPages.size(); i++) {
            // Get view of current tab
            View viewTab = mTabHost.getTabWidget().getChildTabViewAt(i);

            if (i == mTabHost.getCurrentTab()) {
                // Highlight the selected tab name
                ((TextView)viewTab.findViewById(R.id.tv_tab_name)).setTextColor(context.getResources().getColor(R.color.vf_dark_black));
            } else {
                // Use the normal color for the other tab names
                ((TextView)viewTab.findViewById(R.id.tv_tab_name)).setTextColor(context.getResources().getColor(R.color.vf_clean_grey));
            }
        }
    }


    /*
     * Gets the page change listener.
     *
     * @return the page change listener
     */
    private ViewPager.OnPageChangeListener getVpPageChangeListener() {
        // Only the scroll state callback acts; page selection is applied once the pager comes to
        // rest.
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mTabHost != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    // The pager settling after a swipe selects the matching tab. If the tab
                    // changes, onTabChanged runs, so swiping to the Plugins page also clears its
                    // badges.
                    mTabHost.setCurrentTab(mViewPager.getCurrentItem());
                }
            }
        };
    }


    protected class SharePagerAdapter extends FragmentPagerAdapter {

        public SharePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Matches the number of tabs: 1 without plugin items, 2 with them.
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position) {
            SharePage page = mPages.get(position);

            // Each page fragment receives its page type, the dialog params and this dialog.
            // FragmentPagerAdapter calls getItem only for positions it has not created yet.
            return SharePagerFragment.newInstance(page.type,mDialogParams,CustomPagerDialog.this);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPages.get(position).title;
        }
    }
    /*
     * Sets the viewPager item without smooth scrolling.
     *
     * @param item the new view pager item
     */
    private void setVpItem(int item) {
        // Jumps straight to the page with no smooth scroll animation.
        mViewPager.setCurrentItem(item, false);
    }
}
