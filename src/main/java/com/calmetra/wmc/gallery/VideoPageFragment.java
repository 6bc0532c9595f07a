/*
 * Shows a video's thumbnail with a play button that hands the file to AppUtils.openFile. The path
 * is restored from the arguments, the thumbnail is built from the file on a background task and
 * shown when ready, and onDestroy detaches and recycles it.
 */
package com.calmetra.wmc.gallery;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.utils.AppUtils;

/**
 * Shows a video page with its thumbnail and a play button.
 *
 */
public class VideoPageFragment extends BaseFragment {

    private static final String ARG_VIDEO_PATH = "video_path";

    private String videoPath;
    private FragmentActivity activity;
    private Bitmap thumbnail;
    private ImageView thumbnailView;

    public VideoPageFragment getInstance(String path) {
        VideoPageFragment fragment = new VideoPageFragment();
        fragment.videoPath = path;
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_video_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // Arguments override the field set by getInstance so the path survives recreation; the
        // click listener reads videoPath only when tapped.
        if (getArguments() != null) {
            videoPath = getArguments().getString(ARG_VIDEO_PATH);
        }

        if (activity == null || getView() == null) {
            return;
        }

        thumbnailView = (ImageView) getView().findViewById(R.id.iv_video);
        getView().findViewById(R.id.iv_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openFile(activity, videoPath, "");
            }
        });
        // load thumbnail
        new LoadVideoThumbnailTask().execute();
    }

    @Override
    public void onDestroy() {
        if (thumbnailView != null) {
            thumbnailView.setImageBitmap(null);
        }
        // Detached from the view before recycling so the view does not draw a recycled bitmap.
        if (thumbnail != null) {
            thumbnail.recycle();
        }
        thumbnail = null;
        activity = null;
        thumbnailView = null;
        super.onDestroy();
    }

    private class LoadVideoThumbnailTask extends CompatAsyncTask<Object, Void, Void> {

        /**
         * ThumbnailUtils returns null when it cannot extract a frame; onPostExecute handles that
         * null.
         */
        @Override
        protected Void doInBackground(Object... params) {
            // create thumbnail
            thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, 2);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips when the fragment was destroyed (activity nulled) or no thumbnail was
            // produced, leaving the image view empty.
            if (activity == null || thumbnail == null) {
                return;
            }
            // set thumbnail
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnailView.setImageBitmap(thumbnail);
        }
    }
}
