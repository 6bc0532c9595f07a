/*
 * Backs a RecyclerView carousel of gallery photos in which at most one item is selected at a time.
 * Tapping an item stores its position in itemPositionSelected and rebinds every row. The selected
 * row shows a blurred image with OK and cancel buttons, while the other rows show the plain
 * picture on an alternating placeholder color. OK passes the row's view to the OnCarouselItemClick
 * callback, and both OK and cancel clear the selection. setPhotoEntries swaps the list and clears
 * any selection.
 */
package com.ixvoza.callplus.utils.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.BlurTransform;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;

import java.util.ArrayList;

public class PhotoEntryAdapter extends RecyclerView.Adapter {

    private final Context mContext;
    private ArrayList<PhotoEntry> mPhotoEntries;
    private OnCarouselItemClick mCarouselInterface;
    /**
     * -1 means no item is selected; any other value is an adapter position into mPhotoEntries.
     */
    private int itemPositionSelected = -1;

    public PhotoEntryAdapter(Context context, OnCarouselItemClick carouselInterface) {
        this.mContext = context;
        this.mCarouselInterface = carouselInterface;
    }

    // Inflates the item layout.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.c_incall_gallery_picture, parent, false);
        return new PhotoEntryAdapter.ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final PhotoEntry photoEntry = mPhotoEntries.get(position);
        final ViewHolder vh = (ViewHolder) holder;

        vh.self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the position it was bound with. notifyDataSetChanged
                // rebinds all rows, so the previously selected row loses its buttons and the
                // tapped one gains them.
                if (itemPositionSelected != position) {
                    itemPositionSelected = position;
                    notifyDataSetChanged();
                }
            }
        });

        if (itemPositionSelected != position) {
            // The buttons are hidden explicitly because a recycled holder may still show them from
            // an earlier binding as the selected row.
            vh.mCancelButton.setVisibility(View.GONE);
            vh.mOkButton.setVisibility(View.GONE);
            // After loading the picture, the background alternates by parity. For example,
            // position 4 gets the 666 placeholder color and position 5 gets the 777 one.
            BitmapUtils.loadPictureFromPath(mContext, photoEntry.path, vh.mImageView,
                    R.drawable.cp_icon_share_gallery_no_permission, true, null);
            ((ViewHolder) holder).mImageView
                    .setBackgroundColor(position % 2 == 0
                            ? ContextCompat.getColor(mContext, R.color.c_carosel_placeholder_666)
                            : ContextCompat.getColor(mContext, R.color.c_carosel_placeholder_777));
        } else {
            vh.mCancelButton.setVisibility(View.VISIBLE);
            vh.mOkButton.setVisibility(View.VISIBLE);
            // The selected row decodes the file again through loadBitmap with 100 and 100 as
            // arguments. It then shows fastblur's result, called with 1.0f and 15, in place of the
            // plain picture.
            Bitmap originalBitmap = BitmapUtils.loadBitmap(photoEntry.path, 100, 100);
            vh.mImageView.setImageBitmap(BlurTransform.fastblur(originalBitmap, 1.0f, 15));
        }

        vh.mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only clears the selection and rebinds, so the row goes back to its plain
                // picture.
                itemPositionSelected = -1;
                notifyDataSetChanged();
            }
        });

        vh.mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCarouselInterface != null) {
                    // The callback receives the row's itemView rather than the photo or its
                    // position, and it is skipped when null. The selection is cleared in either
                    // case.
                    mCarouselInterface.onCarouserItemClicked(holder.itemView);
                }
                itemPositionSelected = -1;
                notifyDataSetChanged();
            }
        });

    }

    public ArrayList<PhotoEntry> getPhotoEntries() {
        // Returns the held list itself, so changes made through it are not followed by
        // notifyDataSetChanged.
        return mPhotoEntries;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached to a RecyclerView before
        // setPhotoEntries is called.
        return mPhotoEntries == null ? 0 : mPhotoEntries.size();
    }

    public void setPhotoEntries(ArrayList<PhotoEntry> photos) {
        // The selection is reset first because the old position may point to a different photo, or
        // past the end, in the new list.
        itemPositionSelected = -1;
        this.mPhotoEntries = photos;
        this.notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected ImageView mImageView;
        protected ImageView mOkButton;
        protected ImageView mCancelButton;
        protected View self;

        public ViewHolder(View v) {
            super(v);
            self = v;
            // Child views are looked up once per holder and reused across bindings.
            mImageView = (ImageView) v.findViewById(R.id.image);
            mOkButton = (ImageView) v.findViewById(R.id.c_carousel_image_button_ok);
            mCancelButton = (ImageView) v.findViewById(R.id.c_carousel_image_button_cancel);
        }
    }

    public interface OnCarouselItemClick {
        void onCarouserItemClicked(View view);
    }
}
