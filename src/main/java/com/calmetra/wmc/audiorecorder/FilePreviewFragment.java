/*
 * Builds a share preview card for one of three inputs: a local file path with an optional MIME
 * type, a parcelled cloud file info, or a map location. Each factory method stores only its own
 * argument keys, and onActivityCreated reads every key back, leaving the absent ones null.
 * bindPreview then picks one layout from those values: a generic card with name, size and
 * extension; a location image from the disk cache; or a thumbnail (or a plugin placeholder for
 * cloud files) loaded with Glide and faded in.
 */
package com.calmetra.wmc.audiorecorder;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.cloudstorage.objects.DropboxFileInfo;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.storage.cache.ImageDiskCache;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

public class FilePreviewFragment extends BaseFragment
{
    private String filePath;
    private String mimeType;
    private FragmentActivity activity;
    private DropboxFileInfo dropboxFileInfo;
    private String locationString;

    /**
     * The MIME type key is written only when a type is given, so a null type reads back as a null
     * mimeType in onActivityCreated.
     */
    public static FilePreviewFragment newInstance(String path, MediaType type)
    {
        FilePreviewFragment f = new FilePreviewFragment();
        Bundle b = new Bundle();
        b.putString("filepath", path);

        if (type != null)
        {
            b.putString("mimetype", type.toString());
        }

        f.setArguments(b);

        return f;
    }

    public static FilePreviewFragment newInstance(DropboxFileInfo fileInfo)
    {
        FilePreviewFragment f = new FilePreviewFragment();
        Bundle b = new Bundle();
        b.putParcelable("dropbox_file_info", fileInfo);
        f.setArguments(b);

        return f;
    }

    /**
     * Encodes the location as "latitude_longitude", e.g. 41.1 and -8.6 give "41.1_-8.6";
     * bindPreview passes this string unchanged to the image cache.
     */
    public static FilePreviewFragment newInstance(Location location)
    {
        FilePreviewFragment f = new FilePreviewFragment();
        Bundle b = new Bundle();
        b.putString("location",
                    location.getLatitude() + "_" + location.getLongitude());
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.file_preview_layout,
                                container,
                                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Each factory sets a different key, so only that factory's values are non-null here;
        // bindPreview chooses its branch from which of them are set.
        filePath = getArguments().getString("filepath");
        mimeType = getArguments().getString("mimetype");
        dropboxFileInfo = getArguments().getParcelable("dropbox_file_info");
        locationString = getArguments().getString("location");
        activity = getActivity();

        // bindPreview needs the activity for Glide, so binding is skipped when the fragment is
        // detached.
        if (activity != null)
        {
            bindPreview();
        }
    }

    private void bindPreview()
    {
        View v = getView();
        // getView is null if onCreateView returned no view, in which case nothing is bound.
        if (v != null)
        {
            // Removes any click or touch listener from the root view, so the preview itself does
            // not respond to input.
            v.setOnClickListener(null);
            v.setOnTouchListener(null);

            TextView extensionText = (TextView) v.findViewById(R.id.tv_extension);
            TextView fileNameText = (TextView) v.findViewById(R.id.tv_file_name);
            TextView fileSizeText = (TextView) v.findViewById(R.id.tv_file_size);
            CardView extensionCard = (CardView) v.findViewById(R.id.cv_extension);
            ImageView iconImage = (ImageView) v.findViewById(R.id.iv_file_icon);
            LinearLayout fileInfoView = (LinearLayout) v.findViewById(R.id.ll_file_info_wrapper);
            final ImageView sharePreviewImage = (ImageView) v.findViewById(R.id.iv_share_preview);

            // The file counts as media if either the path or the MIME type marks it as an image or
            // a video.
            boolean isImageVideo = MediaTypeUtils.isImageMediaType(filePath,
                                                                   new MediaType(mimeType)) ||
                                   MediaTypeUtils.isVideoMediaType(filePath,
                                                                   new MediaType(mimeType));
            boolean isLocation = !TextUtils.isEmpty(locationString);

            // Branch order matters: a location beats the cloud info, and the generic card is used
            // only for a path that is neither media nor a location. If the file does not exist,
            // the layout's default texts stay.
            if (filePath != null && !isImageVideo && !isLocation)
            {
                // Get the path to the file
                final FileStorePath path = new FileStorePath(filePath);

                // Set attachment properties
                if (FileStore.exists(path))
                {
                    fileNameText.setText(FileStore.filename(path));
                    fileSizeText.setText(AppUtils.getFileSizeLabel(FileStore.size(path)));

                    // Set the file extension, if available (otherwise hide the extension card)
                    String extension = FileStore.extension(path);
                    if (!TextUtils.isEmpty(extension))
                    {
                        extensionText.setText(extension);
                    }
                    else
                    {
                        extensionCard.setVisibility(View.GONE);
                    }
                }
            }
            else if (isLocation)
            {
                fileInfoView.setVisibility(View.GONE);
                extensionCard.setVisibility(View.GONE);

                sharePreviewImage.setVisibility(View.VISIBLE);
                // The cache is sized to the image view's current width and height, which are 0 if
                // the view has not been laid out yet.
                ImageDiskCache imageCache = new ImageDiskCache(getContext(),
                                                               sharePreviewImage.getWidth(),
                                                               sharePreviewImage.getHeight());
                imageCache.initImagesDiskCache();
                imageCache.loadLocationImage(locationString, sharePreviewImage, null, null, null, false);
            }
            else if (dropboxFileInfo != null || isImageVideo)
            {
                FileStorePath path;
                // For media the local path is used; otherwise dropboxFileInfo is non-null, since
                // this branch is reached only when one of the two holds.
                if (isImageVideo)
                {
                    // The file to share is a media file (image/video)
                    path = new FileStorePath(filePath);
                }
                else
                {
                    // The file to share is a "special" file (from cloud storage)
                    path = new FileStorePath(dropboxFileInfo.getThumbnailUrl());

                    // Local videos use the thumbnail view; otherwise the file name is set as the temporary filename
                    if (dropboxFileInfo.isLocal() && MediaTypeUtils.isVideoMediaType(dropboxFileInfo.getName()))
                    {
                        // Local cloud videos are read through the thumbnail view; everything else
                        // gets the cloud file name as its temporary filename.
                        path.setView(FileStorePath.View.THUMBNAIL);
                    }
                    else
                    {
                        path.setTempFilename(dropboxFileInfo.getName());
                    }
                }

                // The !isImageVideo test comes first, so the media case never reads
                // dropboxFileInfo, which is null there. A cloud file falls back to the placeholder
                // when it has no thumbnail URL or the resolved path is not present in the file
                // store.
                if (!isImageVideo && (TextUtils.isEmpty(dropboxFileInfo.getThumbnailUrl()) || !FileStore
                        .exists(path)))
                {
                    // Method to use an icon and a custom background color from cloud storage plugin; In case something
                    // went wrong, use a default icon
                    PluginDetails plugin = PluginsInfoManager.getInstance().getPlugin("dropbox");
                    if (plugin != null)
                    {
                        String placeholderColor = plugin.getPlaceholderColour();
                        if (!TextUtils.isEmpty(placeholderColor))
                        {
                            // Color.parseColor expects a leading '#', so a plugin value such as
                            // "1E90FF" becomes "#1E90FF".
                            if (!placeholderColor.startsWith("#"))
                            {
                                placeholderColor = "#" + placeholderColor;
                            }
                            extensionCard.setCardBackgroundColor(Color.parseColor(placeholderColor));
                        }
                    }

                    // The extension label is swapped for an icon: the built-in add-on drawable
                    // when no plugin is found, otherwise the plugin's logo resolved through the
                    // file store.
                    extensionText.setVisibility(View.GONE);
                    iconImage.setVisibility(View.VISIBLE);
                    if (plugin == null)
                    {
                        iconImage.setImageResource(R.drawable.vf_ic_add_on);
                    }
                    else
                    {
                        Glide.with(activity).load(FileStore.fullpath(new FileStorePath(plugin.getPlaceholderLogo())))
                             .into(iconImage);
                    }

                    // The title shows the share-link label, and the size field holds the cloud
                    // file name instead, truncated in the middle so that both its start and its
                    // extension stay visible.
                    fileNameText.setText(R.string.chat_share_dropbox_link);
                    fileSizeText.setText(dropboxFileInfo.getName());
                    fileSizeText.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                    sharePreviewImage.setVisibility(View.GONE);
                }
                else
                {
                    // The thumbnail branch hides the info block and the extension card, so only
                    // the image is shown.
                    fileInfoView.setVisibility(View.GONE);
                    extensionCard.setVisibility(View.GONE);

                    // Show share preview
                    sharePreviewImage.setVisibility(View.VISIBLE);

                    // Display the corresponding file thumbnail
                    Glide.with(getActivity()).load(FileStore.fullpath(path)).asBitmap()
                         .centerCrop().into(new BitmapImageViewTarget(sharePreviewImage)
                    {

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim)
                        {
                            super.onResourceReady(bitmap, anim);
                            ObjectAnimator animator = ObjectAnimator.ofFloat(sharePreviewImage,
                                                                             "alpha", 0f, 1f);
                            animator.setDuration(200);
                            animator.start();
                        }
                    });
                }
            }
        }
    }
}
