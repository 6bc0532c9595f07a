/*
 * Builds the folder grid for one media type of the gallery; the type index from the arguments (0
 * images, 1 videos) picks which MediaStore table a background task queries. The task walks the
 * rows newest first, skips unreadable files, groups items by parent directory, merges the DCIM
 * camera directories into one localized folder, and adds an all-content folder holding every
 * accepted item. Setup runs from onActivityCreated, which must find a GalleryActivity host and a
 * view before the recycler, its adapter and the load are created. Results go to the activity and
 * are then inserted one by one into the adapter, timed to start at least 400 ms after loading
 * began.
 */
package com.calmetra.wmc.gallery;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.RecyclerViewSlideAnimator;
import com.calmetra.wmc.components.StaggeredGridLayoutSpaceItemDecoration;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fragment for Gallery folder list
 *
 */
public class FolderListFragment extends Fragment {

    // folder names
    private final String[] folderNames = new String[]{"Camera", "100MEDIA"};
    // activity
    private GalleryActivity galleryActivity;
    // recycler
    private RecyclerView recyclerView;
    // recycler adapter
    private GalleryFolderAdapter adapter;
    // type being used
    private int type;

    /**
     * Stores the type in the arguments rather than a field so it survives fragment recreation;
     * onCreate reads it back. The pager passes its page position, so page 0 lists images and page
     * 1 videos.
     */
    protected static FolderListFragment newInstance(int type) {
        FolderListFragment fragment = new FolderListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This is the number of available types
     *
     * @return Types quantity
     */
    public static int getNumberOfTypes() {
        // Matches the two type values the loader handles (0 images, 1 videos); the pager uses it
        // as its page count, and any other type yields an empty list.
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get type
        type = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_folders_fragment, container, false);
    }

    /**
     * Binds the host only when it is a GalleryActivity; with any other host galleryActivity stays
     * null and setupRecycler returns without creating anything, so no folders load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get activity
        if (getActivity() != null && getActivity() instanceof GalleryActivity) {
            galleryActivity = (GalleryActivity) getActivity();
        }
        setupRecycler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the adapter and recycler lets a load that finishes after destruction detect it:
        // onPostExecute and its delayed runnable both check these fields and do nothing when they
        // are null.
        adapter = null;
        recyclerView = null;
    }

    /**
     * Setup recycler
     */
    private void setupRecycler() {
        // Both the host and the inflated view are required; the loader later reads strings from
        // galleryActivity, so loading starts only after this check passes.
        if (galleryActivity == null || getView() == null) {
            return;
        }
        // init recycler
        recyclerView = (RecyclerView) getView().findViewById(R.id.rv_folders);
        // Two vertical staggered columns, with spacing from the folder margin dimension applied by
        // the item decoration.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        int dividerSpace = (int) galleryActivity.getResources().getDimension(R.dimen.gallery_folders_margins);
        recyclerView.addItemDecoration(new StaggeredGridLayoutSpaceItemDecoration(dividerSpace));
        // recycler adapter
        adapter = new GalleryFolderAdapter(galleryActivity, type);
        // attach adapter
        recyclerView.setAdapter(adapter);
        // animator
        RecyclerViewSlideAnimator animator = new RecyclerViewSlideAnimator();
        // Each inserted folder slides in over 400 ms after a 200 ms delay; onPostExecute inserts
        // folders one at a time so this plays per item.
        animator.setAddDuration(400);
        animator.setStartDelay(200);
        recyclerView.setItemAnimator(animator);

        // Only above KitKat: adds the bottom system window inset to the recycler's bottom padding
        // so the last row is not covered. The listener removes itself after the first call, so
        // later inset dispatches do not add the inset again; requestApplyInsets triggers that
        // first dispatch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            recyclerView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @SuppressLint("NewApi")
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets oldWindowInsets) {
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                            v.getPaddingBottom() + oldWindowInsets.getSystemWindowInsetBottom());
                    v.setOnApplyWindowInsetsListener(null);
                    return oldWindowInsets;
                }
            });

            recyclerView.requestApplyInsets();
        }
        // Starts the background load only once recycler and adapter exist, since onPostExecute
        // writes into both.
        loadFolders();
    }

    /**
     * Load folders
     */
    private void loadFolders() {
        new LoadFoldersTask().execute();
    }

    /**
     * Async task that loads the media folders
     */
    private class LoadFoldersTask extends CompatAsyncTask<Void, Void, List<GalleryFolder>> {

        /**
         * Set when the background work begins; onPostExecute measures elapsed time from it to time
         * the insertion.
         */
        long startTime;

        @Override
        protected List<GalleryFolder> doInBackground(Void... arg0) {
            startTime = System.currentTimeMillis();
            List<GalleryFolder> folders = new ArrayList<>();

            // cursor for images or videos
            Cursor mediaCursor = null;
            // Projection order fixes the column indexes read below: 1 path, 2 bucket name, 3 MIME
            // type, 4 date taken. Rows come newest first, so the first item seen in a folder
            // becomes its thumbnail.
            if (type == 0) {
                // configure cursor
                String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.DATE_TAKEN};
                // List all images
                mediaCursor = WmcApplication.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            } else if (type == 1) {
                // configure cursor
                String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.DATE_TAKEN};
                // List all videos
                mediaCursor = WmcApplication.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
            } else {
                // Any type other than 0 or 1 returns an empty list without querying.
                return folders;
            }

            // get camera folder in order to sort camera folders first
            String baseFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            // Every DCIM subdirectory named in folderNames counts as a camera directory; their
            // items are merged into one folder whose path uses the first name, for example
            // DCIM/Camera.
            List<String> camerasFolder = new ArrayList<>();
            for (String i : folderNames) {
                camerasFolder.add(baseFolder + File.separator + i);
            }
            String camerasDefaultFolder = baseFolder + File.separator + folderNames[0];

            // create last folder to hold all medias
            GalleryFolder allContentFolder = new GalleryFolder();
            // Holds every accepted item regardless of folder; its path is the external storage
            // root and its thumbnail is the first, and so newest, accepted item.
            allContentFolder.setPath(Environment.getExternalStorageDirectory().getAbsolutePath());
            allContentFolder.setItems(new ArrayList<GalleryItem>());
            if (type == 0) {
                allContentFolder.setInfo(galleryActivity.getString(R.string.gallery_all_photos));
                allContentFolder.setImageFolder(true);
            } else if (type == 1) {
                allContentFolder.setInfo(galleryActivity.getString(R.string.gallery_all_videos));
                allContentFolder.setImageFolder(false);
            }

            // validate cursor
            if (mediaCursor != null) {

                // An empty cursor skips the loop; the cursor is closed either way.
                if (mediaCursor.moveToFirst()) {
                    do {
                        String mediaPath = mediaCursor.getString(1);
                        // Rows with an empty path, or a path MediaTypeUtils accepts as neither
                        // video nor image, are dropped.
                        if (!TextUtils.isEmpty(mediaPath) && (MediaTypeUtils.isVideoMediaType(mediaPath) || MediaTypeUtils.isImageMediaType(mediaPath))) {

                            // create media file
                            File mediaFile = new File(mediaPath);
                            // A listed file that is missing or empty is handed to StorageManager
                            // for rescanning and skipped; continue inside this do-while jumps to
                            // moveToNext, so the walk goes on.
                            if (!mediaFile.exists() || mediaFile.length() <= 0) {
                                StorageManager.getInstance().scanFile(mediaPath);
                                continue;
                            }

                            GalleryFolder folder;
                            String bucketName = "";
                            // Camera items are grouped by the localized camera label, so Camera
                            // and 100MEDIA items land in one folder; others are grouped by parent
                            // directory, e.g. /sdcard/Pictures/a.jpg joins the folder whose path
                            // is /sdcard/Pictures and is named by the row's bucket name.
                            if (containsDirectory(mediaFile.getParent(), camerasFolder)) {
                                // get default name for camera folders
                                if (type == 0) {
                                    bucketName = galleryActivity.getString(R.string.gallery_camera_photos);
                                } else if (type == 1) {
                                    bucketName = galleryActivity.getString(R.string.gallery_camera_videos);
                                }
                                folder = findFolderByInfo(bucketName, folders);
                            } else {
                                bucketName = mediaCursor.getString(2);
                                folder = findFolderByPath(mediaPath, folders);
                            }

                            // verify if folder exists or needs to ba created
                            if (folder == null) {
                                // folder contains content not verified yet, so create a new one
                                folder = new GalleryFolder();
                                // A folder is created just before its first item is added, so no
                                // folder is empty and its thumbnail is its newest item.
                                if (type == 0) {
                                    folder.setImageFolder(true);
                                } else if (type == 1) {
                                    folder.setImageFolder(false);
                                }
                                // set properties
                                folder.setInfo(bucketName);
                                folder.setThumbnailPath(mediaFile.getAbsolutePath());

                                // verify which folder is being processed
                                folder.setItems(new ArrayList<GalleryItem>());
                                // The merged camera folder goes to index 0 with the default camera
                                // path; the reordering below uses that path to recognise it.
                                if (containsDirectory(mediaFile.getParent(), camerasFolder)) {
                                    folder.setPath(camerasDefaultFolder);
                                    folders.add(0, folder);
                                } else {
                                    // set properties
                                    folder.setPath(mediaFile.getParent());
                                    // add to list
                                    folders.add(folder);
                                }
                            }

                            // create item
                            GalleryItem item = new GalleryItem();
                            item.setPath(mediaFile.getAbsolutePath());
                            // The same item instance goes into both its own folder and the
                            // all-content folder.
                            item.setDate(new Date(mediaCursor.getLong(4)));
                            item.setMimeType(mediaCursor.getString(3));
                            // add item to folder
                            folder.getItems().add(item);
                            allContentFolder.getItems().add(item);
                            if (TextUtils.isEmpty(allContentFolder.getThumbnailPath())) {
                                allContentFolder.setThumbnailPath(mediaFile.getAbsolutePath());
                            }
                        }
                    }
                    while (mediaCursor.moveToNext());
                }
                mediaCursor.close();
            }

            // Final order: camera folder first if present, then the all-content folder, then the
            // rest sorted by their natural ordering. For example [Camera, Downloads, Screenshots]
            // becomes [Camera, All, then Downloads and Screenshots sorted]; without a camera
            // folder, All goes to index 0 and everything after it is sorted. When no item was
            // accepted, the list comes back empty.
            if (!allContentFolder.getItems().isEmpty()) {
                if (folders.size() >= 1 && folders.get(0).getPath().equals(camerasDefaultFolder)) {
                    folders.add(1, allContentFolder);
                    if (folders.size() > 2) {
                        folders = reorderFolders(folders, 2);
                    }
                } else {
                    folders.add(0, allContentFolder);
                    if (folders.size() > 1) {
                        folders = reorderFolders(folders, 1);
                    }
                }
            }

            return folders;
        }

        @Override
        protected void onPostExecute(final List<GalleryFolder> folders) {
            // The fragment may have been destroyed while loading; onDestroy nulled adapter and
            // recycler, so the results are dropped.
            if (galleryActivity == null || recyclerView == null || adapter == null) {
                return;
            }

            galleryActivity.addFolders(folders);
            // add items with a delay/animation
            long delay = System.currentTimeMillis() - startTime;
            // Insertion starts no earlier than 400 ms after the task began: a load that took 150
            // ms is posted 250 ms later, while one over 400 ms inserts at once. Each folder is
            // added and notified separately so the item animator slides them in one by one.
            if (delay > 400) {
                for (int i = 0; i < folders.size(); i++) {
                    adapter.getItems().add(folders.get(i));
                    adapter.notifyItemInserted(i);
                }
            } else {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked because the fragment can be destroyed during the delay.
                        if (adapter != null) {
                            for (int i = 0; i < folders.size(); i++) {
                                adapter.getItems().add(folders.get(i));
                                adapter.notifyItemInserted(i);
                            }
                        }
                    }
                }, 400 - delay); // hack to time the animation to start after main animation
            }
        }

        /**
         * Verified if a given string equals any of the string contents in the list provided
         *
         * @param dir  Directory path
         * @param list List of strings
         * @return True or false
         */
        private boolean containsDirectory(String dir, List<String> list) {
            // Exact string match against each camera directory; a subdirectory of a camera
            // directory does not match.
            for (String s : list) {
                if (dir.equals(s)) {
                    return true;
                }
            }
            return false;
        }

        private String parentPath(String path) {
            // Everything before the last separator, e.g. /a/b/c.jpg gives /a/b; the path must
            // contain a separator, since lastIndexOf otherwise gives -1 and substring throws.
            return path.substring(0, path.lastIndexOf(File.separator));
        }

        /**
         * Search folder information by info
         *
         * @param info    Info
         * @param folders List of folders
         * @return Folder that matches the info provided
         */
        private GalleryFolder findFolderByInfo(String info, List<GalleryFolder> folders) {
            // Returns the first folder whose info equals the label; used only to find the merged
            // camera folder.
            for (GalleryFolder f : folders) {
                if (f.getInfo().equals(info)) {
                    return f;
                }
            }
            return null;
        }

        /**
         * Search folder by path
         *
         * @param path    Path
         * @param folders List of folders
         * @return Folder that matches the path provided
         */
        private GalleryFolder findFolderByPath(String path, List<GalleryFolder> folders) {
            for (GalleryFolder f : folders) {
                // parentPath is recomputed for each folder compared.
                if (f.getPath().equals(parentPath(path))) {
                    return f;
                }
            }
            return null;
        }

        /**
         * Re-order a set of folders
         *
         * @param folders      List folders
         * @param stopPosition Position to stop the sorting
         * @return List of folders re-ordered
         */
        private List<GalleryFolder> reorderFolders(List<GalleryFolder> folders, int stopPosition) {
            // Keeps the first stopPosition folders in place and sorts the rest with
            // Collections.sort using GalleryFolder's natural ordering, returning a new list; with
            // stopPosition 2, indices 0 and 1 stay put.
            List<GalleryFolder> upper = new ArrayList<>();
            List<GalleryFolder> lower = new ArrayList<>();
            for (int i = 0; i < folders.size(); i++) {
                if (i < stopPosition) {
                    upper.add(folders.get(i));
                } else {
                    lower.add(folders.get(i));
                }
            }
            Collections.sort(lower);
            upper.addAll(lower);
            return upper;
        }
    }

}
