/*
 * Builds one wizard page per string, padded with the margins that OobeWizardFragment supplies and
 * wired so any tap calls goToNextPage. Each page's inner layout is tagged with its position so the
 * fragment can find it and set its alpha. getItemPosition always returns POSITION_NONE, so
 * notifyDataSetChanged rebuilds every page with the current padding.
 */
package com.calmetra.wmc.oobe;

import android.support.v4.view.PagerAdapter;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.AppUtils;

import java.util.List;

/**
 * ViewPager adapter used in {@link OobeWizardFragment}
 */
public class OobeWizardPagerAdapter extends PagerAdapter
{
    private LayoutInflater inflater;
    private List<String> pages;
    private int marginTop, marginBottom;
    private OobeWizardFragment wizard;

    public OobeWizardPagerAdapter(OobeWizardFragment wizard, List<String> pages)
    {
        // Requires the fragment to be attached so getContext returns a context for the inflater.
        inflater = LayoutInflater.from(wizard.getContext());
        this.pages = pages;
        this.wizard = wizard;
    }

    /**
     * Affects only pages built afterwards; the fragment calls notifyDataSetChanged so existing
     * pages are rebuilt.
     */
    public void setMargins(int top, int bottom)
    {
        marginTop = top;
        marginBottom = bottom;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final View wizard_page = inflater.inflate(R.layout.oobe_wizard_page, container, false);

        final RelativeLayout pageView = (RelativeLayout)wizard_page.findViewById(R.id.rl_oobe_wizard_page);
        // Top padding keeps text under the illustration, and bottom padding keeps it above the
        // bullets.
        wizard_page.setPadding(0, marginTop, 0, marginBottom);
        wizard_page.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                wizard.goToNextPage();
            }
        });
        pageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                wizard.goToNextPage();
            }
        });

        String pageText = pages.get(position);
        // Text goes through AppUtils.enrichText and is set as spannable so the returned spans are
        // kept.
        SpannableStringBuilder pageTextSpannable = AppUtils.enrichText(wizard.getContext(), pageText);

        TextView pageTextView = (TextView) pageView.findViewById(R.id.tv_oobe_wizard);
        pageTextView.setText(pageTextSpannable, TextView.BufferType.SPANNABLE);
        pageTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wizard.goToNextPage();
            }
        });

        // An autoboxed Integer, matched by equals in the fragment's findViewWithTag(position).
        pageView.setTag(position);
        container.addView(wizard_page);
        return wizard_page;
    }

    @Override
    public int getCount()
    {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Marks every page as changed so notifyDataSetChanged destroys and rebuilds it.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The object is the page view returned by instantiateItem, which is why isViewFromObject
        // compares by identity.
        container.removeView((View) object);
    }
}
