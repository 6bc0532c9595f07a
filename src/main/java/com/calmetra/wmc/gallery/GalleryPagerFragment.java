package com.calmetra.wmc.gallery;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.ContactsTabContentFactory;

import java.util.Locale;

/**
 * Provides support to views with two tabs containing a view pager
 *
 */
public class GalleryPagerFragment extends Fragment {

    // activity
    private Activity activity;
    // view pager
    private ViewPager viewPager;
    // tab host
    private TabHost tabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_pager_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        setupViewPager();
    }

    /**
     * Setup view pager.
     */
    private void setupViewPager() {
        if (activity == null || getView() == null) {
            return;
        }
        viewPager = (ViewPager) getView().findViewById(R.id.vp_types);
        // Child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new GalleryPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (tabHost != null) {
                    tabHost.setCurrentTab(viewPager.getCurrentItem());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Syncs the tab once scrolling settles, in case onPageSelected did not leave them
                // matching.
                if (tabHost != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    tabHost.setCurrentTab(viewPager.getCurrentItem());
                }
            }
        });

        setupTabHost();
    }

    /**
     * Add tab to tab host
     *
     * @param inflater Inflater
     * @param parent   Parent layout
     * @param id       Tab id
     * @param name     Name resource
     * @param divider  Hides the tab splitter when true
     */
    private void addTab(LayoutInflater inflater, TabWidget parent, int id, int name, boolean divider) {
        // get button name
        String buttonName = activity.getString(name);
        // get tab
        TabHost.TabSpec tab = tabHost.newTabSpec(String.valueOf(id));
        // get tab view
        View tabView = inflater.inflate(R.layout.tab_content, parent, false);
        // Weight 0.5 with MATCH_PARENT gives each of the two tabs half of the widget width.
        tabView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
        // set tab properties
        final TextView tabText = (TextView) tabView.findViewById(R.id.tv_tab_name);
        tabText.setText(buttonName.toUpperCase(Locale.getDefault()));

        if (divider) {
            // Passing true hides the splitter. Only the last tab does this, so no divider trails
            // the row.
            tabView.findViewById(R.id.tv_tab_splitter).setVisibility(View.GONE);
        }

        // prepare tab
        tab.setIndicator(tabView);
        // Pages come from the ViewPager; the tab content is only a placeholder required by
        // TabHost.
        tab.setContent(new ContactsTabContentFactory(activity));
        // add tab
        tabHost.addTab(tab);
    }

    /**
     * Setup views
     */
    private void setupTabHost() {
        if (activity == null) {
            return;
        }
        // get tab host
        tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);

        // The tab host belongs to the activity layout, not this fragment's view, so it may be
        // absent.
        if (tabHost != null) {
            // setup tab host
            tabHost.setup();
            // clear all tabs
            tabHost.clearAllTabs();

            // get tabs container
            TabWidget parentContainer = (TabWidget) activity.findViewById(android.R.id.tabs);
            // get inflater
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // add tabs
            addTab(li, parentContainer, 0, R.string.gallery_photos_title, false);
            // Tab ids must equal pager positions, because onTabChanged parses the id back into a
            // page index.
            addTab(li, parentContainer, 1, R.string.gallery_videos_title, true);

            // Set before the change listener is installed, so this initial selection does not move
            // the pager.
            tabHost.setCurrentTab(viewPager.getCurrentItem());
            // update tab colors
            updateTabColors();
            // listener for tab click
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String arg0) {
                    // update colors
                    updateTabColors();
                    // The tag string is the id passed to addTab ("0" or "1").
                    viewPager.setCurrentItem(Integer.parseInt(arg0));
                }
            });
        }
    }

    /**
     * Update tab colors
     */
    private void updateTabColors() {
        for (int i = 0; i < FolderListFragment.getNumberOfTypes(); i++) {
            // get tab view
            View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
            // validate tab view
            if (tabView != null) {
                // update tab text color
                if (i == tabHost.getCurrentTab()) {
                    ((TextView) tabView.findViewById(R.id.tv_tab_name)).setTextColor(activity.getResources().getColor(R.color.vf_red_live));
                } else {
                    ((TextView) tabView.findViewById(R.id.tv_tab_name)).setTextColor(activity.getResources().getColor(R.color.vf_clean_grey));
                }
            }
        }
    }

    /**
     * Get current page
     *
     * @return Current page in view pager
     */
    public int getCurrentPage() {
        // Returns 0 (the images page) before the pager has been set up.
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return 0;
    }

}
