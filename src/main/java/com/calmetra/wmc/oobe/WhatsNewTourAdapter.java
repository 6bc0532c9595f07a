/*
 * Supplies the pages of a ViewPager that presents what's-new items. Each page pairs the image and
 * HTML text at its position, and every page shows the same optional HTML footer and optional
 * action button. instantiateItem inflates pages on demand and destroyItem removes them, with the
 * page view itself serving as the key object.
 */
package com.calmetra.wmc.oobe;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.components.RaisedButton;

/**
 * This Adapter is used by OOBE.
 */
public class WhatsNewTourAdapter extends PagerAdapter {

    /** Context. */
    private Context context;
    /** LayoutInflater. */
    private LayoutInflater inflater;
    /** Page texts for adapter. */
    private String[] pageTexts;
    /** Page images for adapter. */
    private int[] pageImages;
    /** Footer text for adapter. */
    private String footerText;

    /** Action button shown on the pages. */
    private ActionButton action;

    /**
     * Constructor
     *
     * @param context    - the view context
     * @param pageTexts  - the page texts
     * @param pageImages - the page images
     * @param action     - the action button
     * @param footerText - the footer text
     */
    public WhatsNewTourAdapter(Context context, String[] pageTexts, int[] pageImages, final ActionButton action, String footerText) {
        super();
        inflater = LayoutInflater.from(context);
        this.pageTexts = pageTexts;
        // pageImages needs at least as many entries as pageTexts, because getCount counts the
        // texts and instantiateItem indexes both arrays by the same position.
        this.pageImages = pageImages;
        this.context = context;
        this.action = action;
        this.footerText = footerText;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching to the container; the page is added to the container
        // explicitly below, as PagerAdapter expects.
        View tourPage = inflater.inflate(R.layout.oobe_whats_new_tour_page, container, false);

        ((ImageView) tourPage.findViewById(R.id.iv_whats_new)).setImageResource(pageImages[position]);
        ((TextView) tourPage.findViewById(R.id.tv_whats_new)).setText(Html.fromHtml(pageTexts[position]));
        TextView footerTextView = (TextView) tourPage.findViewById(R.id.tv_whats_new_footer);
        // The footer is rendered as HTML with clickable white links and no tap highlight; when the
        // footer is empty or null, its visibility stays as the layout sets it.
        if (!TextUtils.isEmpty(footerText)) {
            footerTextView.setVisibility(View.VISIBLE);
            footerTextView.setLinkTextColor(context.getResources().getColor(R.color.white));
            footerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            footerTextView.setHighlightColor(Color.TRANSPARENT);
            footerTextView.setText(Html.fromHtml(footerText));
        }

        // Every page gets the same button text and action, and a click calls the action's
        // onSelection.
        if (action != null) {
            RaisedButton button = (RaisedButton) tourPage.findViewById(R.id.btn_whats_new);
            button.setText(action.getButtonText());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.getAction().onSelection();
                }
            });
            button.setVisibility(View.VISIBLE);
        }

        tourPage.setTag(position);
        container.addView(tourPage);

        return tourPage;
    }

    @Override
    public int getCount() {
        // The page count follows the texts array.
        return pageTexts.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // so changes appear at once.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity check is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
