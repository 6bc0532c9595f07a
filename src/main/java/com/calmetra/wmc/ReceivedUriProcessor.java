package com.calmetra.wmc;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.dortatra.wcl.MediaType;
import com.ixvoza.common_library.messageplus.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns the content uris shared with the app into local files (gallery items) in the background.
 * Given a listener, the items go to it; else the conversation picker opens with them (and the
 * shared text) and the activity closes.
 */
public class ReceivedUriProcessor extends CompatAsyncTask<Void, Void, List<GalleryItem>> {

    private static final String TAG = "ReceivedUriProcessor";

    /**
     * Told of the items once the uris are processed.
     */
    public interface ProcessingListener {
        void onProcessingComplete(List<GalleryItem> items);
    }

    private final Activity activity;
    private final List<Uri> uris;
    private final String message;
    private final boolean vCards;
    private final ProcessingListener listener;

    /**
     * @param message Text shared with the files, or null
     * @param vCards  The files are vCards
     */
    public ReceivedUriProcessor(Activity activity, List<Uri> uris, String message, boolean vCards) {
        this(activity, uris, message, vCards, null);
    }

    public ReceivedUriProcessor(Activity activity, List<Uri> uris, ProcessingListener listener, boolean vCards) {
        this(activity, uris, null, vCards, listener);
    }

    private ReceivedUriProcessor(Activity activity, List<Uri> uris, String message, boolean vCards, ProcessingListener listener) {
        this.activity = activity;
        this.uris = uris != null ? uris : new ArrayList<Uri>();
        this.message = message;
        this.vCards = vCards;
        this.listener = listener;
    }

    @Override
    protected List<GalleryItem> doInBackground(Void... params) {
        List<GalleryItem> items = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            String path;
            if ("file".equals(uri.getScheme())) {
                path = isInPrivateDir(uri.getPath()) ? null : uri.getPath();
            } else {
                File file = StorageManager.getInstance().getFile(displayName(uri), uri, activity);
                path = file != null ? file.getAbsolutePath() : null;
            }
            if (path == null) {
                Logger.warn(TAG, "doInBackground | unable to read " + uri);
                continue;
            }
            GalleryItem item = new GalleryItem();
            item.setPath(path);
            item.setDate(new Date());
            item.setIsFromExternal(true);
            String mimeType = vCards ? "text/x-vcard" : activity.getContentResolver().getType(uri);
            if (mimeType == null) {
                MediaType mediaType = MediaTypeUtils.getMediaType(path);
                mimeType = mediaType != null ? mediaType.toString() : null;
            }
            item.setMimeType(mimeType);
            item.setEstimatedFileSize(new File(path).length());
            items.add(item);
        }
        return items;
    }

    private boolean isInPrivateDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "displayName | " + e.getMessage());
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        return TextUtils.isEmpty(name) ? "shared_file" : name.replace('/', '_');
    }

    @Override
    protected void onPostExecute(List<GalleryItem> items) {
        if (listener != null) {
            listener.onProcessingComplete(items);
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        activity.startActivity(IntentUtils.openConversationPickerFromExternal(activity, items, message, true));
        activity.finish();
    }
}
