/*
 * Backs a ViewPager with one full-size preview page per gallery item in the composer.
 * instantiateItem inflates a page layout, has Glide decode the item's file as a bitmap scaled to
 * fit within the width and height given at construction, and adds the page to the container. For
 * video items it also shows a play overlay that opens the file on tap. The inflated View itself is
 * the page key, so isViewFromObject compares by identity and destroyItem removes that same View.
 * Because getItemPosition returns POSITION_NONE, a notifyDataSetChanged after setItems makes the
 * pager rebuild every page.
 */
package com.calmetra.wmc.gallery;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ComposerPreviewPagerAdapter extends PagerAdapter {

    //////////////////////////////////////////////////////////////////////////////////////////
    // Variables //
    //////////////////////////////////////////////////////////////////////////////////////////

    private FragmentActivity activity;

    /**
     * Held by reference from the constructor but replaced by a copy in setItems; getCount and
     * instantiateItem read it directly, so its size bounds every position the pager asks for.
     */
    private List<GalleryItem> items;

    /**
     * Together with height, the pixel box handed to Glide's override, so each bitmap is decoded to
     * fit this box instead of at the file's full resolution.
     */
    private int width;

    private int height;

    //////////////////////////////////////////////////////////////////////////////////////////
    // Constructors //
    //////////////////////////////////////////////////////////////////////////////////////////

    public ComposerPreviewPagerAdapter(FragmentActivity activity, List<GalleryItem> previewItems, int width, int height) {
        this.activity = activity;
        this.items = previewItems;
        this.width = width;
        this.height = height;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Overriding Methods //
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page View itself, so an identity check is
        // enough to match a page to its key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Retrieve current gallery item
        final GalleryItem item = items.get(position);

        // Inflate preview view
        View view = LayoutInflater.from(activity).inflate(R.layout.gallery_composer_preview_page, container, false);
        ImageView preview = (ImageView) view.findViewById(R.id.iv_preview);

        // Setup preview
        Glide.with(activity).load(new File(item.getPath())).asBitmap().fitCenter()
                .override(width, height).into(preview);

        // Check if we have a video and we need to display play overlay
        if (MediaTypeUtils.isVideoMediaType(item.getPath(), new MediaType(item.getMimeType()))) {
            // Only video pages make the overlay visible and clickable here; other pages leave it
            // as inflated.
            View v = view.findViewById(R.id.v_play_overlay);
            v.setVisibility(View.VISIBLE);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured final item ties this listener to its own page, so tapping the
                    // overlay hands that page's path to AppUtils.openFile even after other pages
                    // are bound.
                    AppUtils.openFile(activity, item.getPath(), "");
                }
            });
        }

        // A PagerAdapter must attach the page itself; the pager only keeps the returned key and
        // does not add the view.
        container.addView(view);
        return view;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods //
    //////////////////////////////////////////////////////////////////////////////////////////

    public void setItems(List<GalleryItem> items) {
        // Copies the list so later changes by the caller cannot shift positions under the pager;
        // pages still refresh only after notifyDataSetChanged.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager destroy and re-instantiate all pages on
        // notifyDataSetChanged, keeping previews in step with a replaced list at the cost of
        // reloading each bitmap.
        return POSITION_NONE;
    }
}
