/*
 * Builds one page of a pager dialog: a grid of menu items for either the share or the plugin page
 * type, and on the share page a row of up to ten recently sent images and videos. newInstance
 * stores the page type in the arguments, onCreateView inflates the matching layout, and
 * onActivityCreated fills the grid from the DialogParams lists and, for the share page, starts
 * loadRecentlyShared. That loader reads file-transfer history and builds thumbnails inside the
 * history callback. It then posts to the UI thread to fill the row and animate it open through
 * showRecentlySharedView. Taps on grid cells and thumbnails go to actions from DialogParams, which
 * receive the owning DialogFragment.
 */
package com.calmetra.wmc.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.dialogs.objects.RecentlySharedItem;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the grid's item click listener, so grid taps land in onItemClick.
 */
public class SharePagerFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

    /**
     * Built in onActivityCreated from one of the two DialogParams lists, depending on the page
     * type.
     */
    protected ShareGridAdapter	mAdapter;

    /**
     * Set only by the two-argument constructor; when it is null, onActivityCreated skips all grid
     * and history setup.
     */
    private DialogParams		mDialogParams;

    /**
     * Passed to every selected action, so an action can act on the dialog that hosts this page.
     */
    private DialogFragment		mDialogFragment;

    /**
     * The params and dialog travel through the constructor rather than the Bundle, so only the
     * page type is stored in the arguments.
     */
    public static SharePagerFragment newInstance(CustomPagerDialog.PAGE_TYPE type, DialogParams params, DialogFragment fragment)
    {
        SharePagerFragment f = new SharePagerFragment(params, fragment);
        Bundle args = new Bundle();
        // The ordinal is stored here and read back with values()[...], so both reads depend on the
        // order of the PAGE_TYPE constants.
        args.putInt("com.ixvoza.messaging.intent.extra.EXTRA_PAGE_TYPE", type.ordinal());
        f.setArguments(args);
        return f;
    }

    /**
     * Used when the framework recreates the fragment; it leaves mDialogParams and mDialogFragment
     * null, so onActivityCreated builds no grid.
     */
    public SharePagerFragment()
    {
        TAG = "SharePagerFragment";
    }

    /**
     * The annotation suppresses the lint warning for a fragment with a non-default constructor.
     */
    @SuppressLint("ValidFragment")
    public SharePagerFragment(DialogParams params, DialogFragment fragment)
    {
        TAG = "SharePagerFragment";
        mDialogParams = params;
        mDialogFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Reads back the ordinal written by newInstance to pick the layout.
        final CustomPagerDialog.PAGE_TYPE type = CustomPagerDialog.PAGE_TYPE.values()[getArguments()
                .getInt("com.ixvoza.messaging.intent.extra.EXTRA_PAGE_TYPE")];
        View view = null;
        switch (type) {
            case SHARE:
                view = inflater.inflate(R.layout.custom_page_share, container, false);
                break;
            case PLUGIN:
                view = inflater.inflate(R.layout.custom_page_plugins, container, false);
                break;
            // Any other page type yields a null view, so onActivityCreated finds no view and sets
            // nothing up.
            default:
                break;
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onActivityCreated...");
        View view = getView();
        // Both checks are needed: there must be a view to fill, and the items come from
        // mDialogParams.
        if (view != null && mDialogParams != null) {
            final CustomPagerDialog.PAGE_TYPE type = CustomPagerDialog.PAGE_TYPE.values()[getArguments()
                    .getInt("com.ixvoza.messaging.intent.extra.EXTRA_PAGE_TYPE")];
            switch (type) {
                case SHARE:
                    // Only the share page loads history, because only its layout has the
                    // recently-shared row.
                    mAdapter = new ShareGridAdapter(mDialogParams.getItems());
                    loadRecentlyShared();
                    break;
                case PLUGIN:
                    mAdapter = new ShareGridAdapter(mDialogParams.getPluginItems());
                    break;
                default:
                    break;
            }
            // The application context is used for inflating grid cells, so the adapter does not
            // hold the Activity; it must be set before the grid asks for views.
            mAdapter.setContext(getActivity().getApplicationContext());
            GridView gv = (GridView) view.findViewById(R.id.gv_share_grid);
            gv.setAdapter(mAdapter);
            gv.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter's list is indexed by grid position, so the position maps straight to the
        // menu item.
        CustomDialogMenuItem item = mAdapter.getItem(position);
        if (item != null && item.getAction() != null) {
            // Items with no action are ignored, so a tap on them does nothing.
            item.getAction().onSelection(mDialogFragment);
        }
    }

    /**
     * Lists CustomDialogMenuItem entries as grid cells showing an icon and a label.
     */
    private class ShareGridAdapter extends BaseAdapter
    {
        private Context	                   mContext;
        private List<CustomDialogMenuItem>	mItems;

        /**
         * The list is held as given, so the adapter shows whichever list DialogParams returned.
         */
        private ShareGridAdapter(List<CustomDialogMenuItem> items)
        {
            mItems = items;
        }

        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public CustomDialogMenuItem getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // A recycled cell is reused and only its icon and text are reset below.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.share_grid_item, parent, false);
            }

            final CustomDialogMenuItem item = getItem(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            ImageView vipFeature = (ImageView) convertView.findViewById(R.id.iv_featured);
            TextView text = (TextView) convertView.findViewById(R.id.tv_text);
            // A drawable takes precedence; the resource id is used only when the item has no
            // drawable.
            if (item.getIconDrawable() != null) {
                icon.setImageDrawable(item.getIconDrawable());
            }
            else {
                icon.setImageResource(item.getIconId());
            }
            text.setText(item.getMainText());
            // The featured badge is hidden on every cell, including recycled ones.
            vipFeature.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Must be called before the grid asks for views, since getView inflates through this
         * context.
         */
        public void setContext(Context context)
        {
            this.mContext = context;
        }

        public void clear()
        {
            this.mContext = null;
            this.mItems = null;
        }
    }

    /**
     * Queries outgoing file-transfer history and, when qualifying media exist, fills and reveals
     * the recently-shared row on the share page.
     */
    private void loadRecentlyShared()
    {
        HistoryFilter filter = new HistoryFilter();
        // File transfer entries only
        filter.setTypes(2);
        filter.setOffset(0L);
        filter.setCount(0L);
        HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {

            @Override
            public void onHistoryLoaded(List<Entry> entries)
            {
                // No entries, or a fragment already detached, ends the load without touching the
                // view.
                if (entries.size() == 0 || isDetached()) {
                    return;
                }
                List<RecentlySharedItem> media = new ArrayList<RecentlySharedItem>();
                // Walks the list from its last element backwards, so items near the end are the
                // first to fill the ten slots.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    Entry entry = entries.get(i);
                    // Incoming transfers are skipped; an entry that is not incoming is cast to
                    // FileTransferEntry, so the history filter must return only that type.
                    if (!entry.isIncoming()) {
                        FileTransferInfo info = ((FileTransferEntry) entry).getData();
                        FileStorePath filepath = info.getFilePath();
                        String path = FileStore.fullpath(filepath);
                        boolean fileExists = FileStore.exists(filepath);
                        // An entry qualifies only if its file still exists, its full path is not
                        // already in the list, its name marks it as an image or video, and its
                        // type is not a sticker.
                        if (fileExists && !RecentlySharedItem.contains(media, path)
                                && (MimeTypeUtils.isImageMediaType(info.getFileName()) || MimeTypeUtils.isVideoMediaType(info.getFileName()))
                                && !MimeTypeUtils.isStickerType(info.getFileType())) {
                            Bitmap newResized = null;
                            if (MimeTypeUtils.isVideoMediaType(info.getFileName())) {
                                // Videos get a framework thumbnail straight from the file path,
                                // with no resize or rotation step.
                                newResized = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                            }
                            else {
                                // getResources below needs the fragment attached; if it is not,
                                // the whole load is abandoned and nothing is shown.
                                if (!isAdded()) {
                                    return;
                                }
                                // Images are decoded at the thumbnail size in both dimensions,
                                // then rotated by Utils.handleRotation before use.
                                int size = (int) getResources().getDimension(R.dimen.recently_shared_item_size);
                                newResized = ImageResizer.decodeSampledBitmapFromFile(path, size, size);
                                newResized = Utils.handleRotation(path, newResized, -1);
                            }
                            if (newResized != null) {
                                final RecentlySharedItem item = new RecentlySharedItem(path, MimeTypeUtils.isVideoMediaType(info.getFileName()), newResized);
                                media.add(item);
                            }
                            else {
                                // A failed decode adds nothing and does not count towards the
                                // limit of ten.
                                continue;
                            }
                            // Checked only after a successful add, so the row holds at most ten
                            // items.
                            if (media.size() == 10) {
                                break;
                            }
                        }
                    }
                }
                if (media.size() > 0) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The view changes are posted with runOnUiThread, so they run on the UI
                        // thread whichever thread delivered the history callback.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run()
                            {
                                final View view = getView();
                                final Activity activity = getActivity();
                                // Rechecks view and activity, since the fragment can lose both
                                // between posting and running.
                                if (view == null || activity == null) {
                                    return;
                                }
                                final LinearLayout recently = (LinearLayout) view.findViewById(R.id.ll_recently_container);
                                // Clears any thumbnails from an earlier load before adding the new
                                // ones.
                                recently.removeAllViews();

                                for (int i = 0; i < media.size(); i++) {
                                    final RecentlySharedItem sharedItem = media.get(i);

                                    View v = LayoutInflater.from(activity).inflate(R.layout.recently_shared_item, recently, false);
                                    // Every item except the last gets a right margin; with three
                                    // items, the first two get it and the last sits flush.
                                    if (i != media.size() - 1) {
                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
                                        layoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.recently_shared_item_margin), 0);
                                        v.setLayoutParams(layoutParams);
                                    }
                                    RoundedImageView imageView = (RoundedImageView) v.findViewById(R.id.iv_recently_image);
                                    imageView.setImageBitmap(sharedItem.image);
                                    imageView.setRadius(getResources().getDimension(R.dimen.recently_shared_item_radius));
                                    imageView.setRoundedEnabled(true);
                                    final RoundedImageView overlayImgView = (RoundedImageView) v.findViewById(R.id.iv_recently_image_overlay);
                                    // The overlay view sits over the thumbnail and takes the taps,
                                    // handing the file path to the recently-shared action.
                                    overlayImgView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            mDialogParams.getRecentlySharedAction().onSelection(mDialogFragment, sharedItem.path);
                                        }
                                    });
                                    // Videos get a play icon over the thumbnail, rounded with a
                                    // fixed radius of 15.
                                    if (sharedItem.isVideo) {
                                        overlayImgView.setImageResource(R.drawable.vf_btn_video_play);
                                        overlayImgView.setRadius(15);
                                        overlayImgView.setRoundedEnabled(true);
                                    }
                                    else {
                                        // Images clear the overlay bitmap, so a recycled play icon
                                        // never shows, while the overlay still receives clicks.
                                        overlayImgView.setImageBitmap(null);
                                    }
                                    recently.addView(v);
                                }

                                // Called once all thumbnails are added, so the row opens already
                                // filled.
                                showRecentlySharedView(view);
                            }
                        });
                    }
                }
            }
        }, filter, true);
    }

    /**
     * Shows the recently-shared wrapper with a vertical grow animation, then shrinks the grid by
     * the wrapper's height.
     */
    private void showRecentlySharedView(View view)
    {
        final View wrapper = view.findViewById(R.id.rl_recent_list);
        final GridView gridView = (GridView) view.findViewById(R.id.gv_share_grid);
        wrapper.setVisibility(View.VISIBLE);
        // X scale stays 1 and Y scale grows from 0 to 1, pivoting at the bottom edge of the
        // wrapper, so it unfolds upwards over 250 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        scaleAnimation.setDuration(250);
        wrapper.startAnimation(scaleAnimation);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                // After the animation, the grid loses the wrapper's height: a 600 px grid with a
                // 120 px wrapper becomes 480 px, then requestLayout applies the change.
                gridView.getLayoutParams().height = gridView.getHeight() - wrapper.getHeight();
                gridView.requestLayout();
            }
        });

    }
}
