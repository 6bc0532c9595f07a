/*
 * Supplies ViewPager tour pages, each pairing the image and text at the same index of two parallel
 * arrays, with an optional shared button. Each page's inflated view is attached to the container
 * and returned as its own key, which isViewFromObject compares against and destroyItem removes.
 * The page count comes from the text array, so the image array needs at least that many entries.
 */
package com.calmetra.wmc.oobe;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.utils.Utils;

/**
 *  Represents the Adapter of the OOBE What's New
 */
public class OobeWhatsNewPagerAdapter extends PagerAdapter
{

    private LayoutInflater mInflater;
    private String[] mTexts;
    private int[] mImages;
    private Context mContext;
    private ButtonParams mButtonActions;

    public OobeWhatsNewPagerAdapter(Context context, String[] texts, int[] images, ButtonParams buttonActions)
    {
        mInflater = LayoutInflater.from(context);
        mTexts = texts;
        mImages = images;
        mContext = context;
        mButtonActions = buttonActions;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View baseLayout = mInflater.inflate(R.layout.oobe_whats_new_tour_page, container, false);

        ImageView imageView = (ImageView) baseLayout.findViewById(R.id.iv_whats_new);

        // Calculate and set the image width and height (respecting the aspect ratio)
        final Drawable drawable = mContext.getResources().getDrawable(mImages[position]);
        final int screenWidth = Utils.getDisplayDimensionsFromService(mContext)[0];
        // Fills the screen width minus a 16dp margin on each side; for example, a 1080px screen
        // with 48px margins gives 984.
        final int width = (int) (screenWidth - (Utils.convertDpToPixel(mContext, 16) * 2));
        final float scale = (float) width / (float) drawable.getIntrinsicWidth();
        // Scaling height by the same factor keeps the aspect ratio: a 492x300 drawable at width
        // 984 gets scale 2.0 and height 600.
        final int height = (int) (drawable.getIntrinsicHeight() * scale);

        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = height;

        imageView.setImageResource(mImages[position]);
        TextView textView = (TextView) baseLayout.findViewById(R.id.tv_whats_new);
        textView.setText(mTexts[position]);

        // Without button parameters the button keeps whatever visibility the layout gives it.
        if (mButtonActions != null)
        {
            FontButton button = (FontButton) baseLayout.findViewById(R.id.btn_whats_new);
            button.setText(mButtonActions.getButtonText());
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The action is read at click time, so it reflects the ButtonParams state when
                    // tapped.
                    mButtonActions.getAction().onSelection();
                }
            });
            button.setVisibility(View.VISIBLE);
        }

        // Set the tag!
        baseLayout.setTag(position);

        container.addView(baseLayout);
        return baseLayout;
    }

    @Override
    public int getCount()
    {
        return mTexts.length;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Reporting every page as gone makes the pager rebuild all pages whenever
        // notifyDataSetChanged is called.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == (View) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }
}
