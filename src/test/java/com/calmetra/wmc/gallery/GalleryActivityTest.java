package com.calmetra.wmc.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.ReadOnlyProvider;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery: a folder of the phone's pictures opens (with its reveal), its rows recyclable once
 * they have slid in, and two pictures picked in it go to the composer to be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The phone's media store, holding two pictures of the folder "Trip". */
    public static class Pictures extends ReadOnlyProvider {
        static final List<File> FILES = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (File file : FILES) {
                    cursor.addRow(new Object[]{FILES.indexOf(file) + 1, file.getAbsolutePath(), "Trip", "image/png", file.lastModified()});
                }
            }
            return cursor;
        }
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The phone holds the two pictures of "Trip"; the gallery opens and shows its folders, then the user opens the first. */
    private static GalleryActivity openTripFolder(URI peer) throws Exception {
        EngineTestSupport.awaitAppSetup();
        Pictures.FILES.clear();
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Trip");
        folder.mkdirs();
        for (String name : new String[]{"sea.png", "hill.png"}) {
            File file = new File(folder, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Pictures.FILES.add(file);
        }
        Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                IntentUtils.openGallery(RuntimeEnvironment.getApplication(), peer, "CHAT", "", new ArrayList<URI>(), null)).setup().get();
        RecyclerView folders = gallery.findViewById(R.id.rv_folders);
        ChatSharesTest.letTimePass(1500, () -> folders.getAdapter() != null && folders.getAdapter().getItemCount() == 2);

        // A folder of the two pictures opens with its reveal: a date row and the pictures
        assertEquals(2, folders.getAdapter().getItemCount());
        tap(folders.getChildAt(0));
        ChatSharesTest.letTimePass(1500, () -> gallery.findViewById(R.id.rv_files) != null
                && ((RecyclerView) gallery.findViewById(R.id.rv_files)).getChildCount() == 3);
        return gallery;
    }

    @Test
    public void thePicturesRowsAreRecyclableOnceTheySlidIn() throws Exception {
        GalleryActivity gallery = openTripFolder(new URI("tel:+34600555777"));
        ChatSharesTest.letTimePass(1000);
        RecyclerView files = gallery.findViewById(R.id.rv_files);
        for (int i = 0; i < files.getChildCount(); i++) {
            assertTrue("row " + i, files.getChildViewHolder(files.getChildAt(i)).isRecyclable());
        }
    }

    @Test
    public void folderOpensAndTwoPicturesPickedGoToTheComposer() throws Exception {
        URI peer = new URI("tel:+34600555777");
        GalleryActivity gallery = openTripFolder(peer);
        RecyclerView files = gallery.findViewById(R.id.rv_files);
        assertEquals(3, files.getChildCount());

        // Both picked (a long press starts the selection), confirmed, and sent from the composer
        files.getChildAt(1).performLongClick();
        files.getChildAt(2).performClick();
        ChatSharesTest.letTimePass(500);
        ((ViewGroup) gallery.findViewById(R.id.ll_actionbar_actions_text_container)).getChildAt(0).performClick();
        Intent composer = shadowOf(gallery).getNextStartedActivityForResult().intent;
        EngineStandIn.clearEvents();
        GalleryComposerActivity sending = Robolectric.buildActivity(GalleryComposerActivity.class, composer).setup().get();
        ChatSharesTest.letTimePass(500);
        sending.findViewById(R.id.btn_send).performClick();
        ChatSharesTest.letTimePass(1500, () -> EngineStandIn.events().size() == 2);

        assertEquals(Arrays.asList("file-send:" + peer + ":sea.png:image/png", "file-send:" + peer + ":hill.png:image/png"),
                EngineStandIn.events());
    }
}
