package com.zalvono.smilintegration;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.TextView;

import com.dortatra.wcl.ReadOnlyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/**
 * Playing an MMS slideshow: each picture of the message starts a slide, with the text after it.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {

    /** The phone's MMS store (content://mms) with one message, id 5: two pictures with text. */
    public static class MmsStore extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor parts = new MatrixCursor(new String[] {"_id", "ct", "name", "cl", "text"});
            if ("5".equals(args[0])) {
                parts.addRow(new Object[] {1, "application/smil", "smil.xml", null, "<smil/>"});
                parts.addRow(new Object[] {2, "image/jpeg", "beach.jpg", null, null});
                parts.addRow(new Object[] {3, "text/plain", null, "text1.txt", "At the beach"});
                parts.addRow(new Object[] {4, "image/jpeg", "sunset.jpg", null, null});
                parts.addRow(new Object[] {5, "text/plain", null, "text2.txt", "Sunset"});
            }
            return parts;
        }
    }

    @Test
    public void slideshowPlaysOneSlidePerPicture() {
        Robolectric.setupContentProvider(MmsStore.class, "mms");
        // As a chat's MMS bubble opens it (IntentCreator.openMms).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowActivity.class);
        intent.setData(Uri.withAppendedPath(Uri.parse("content://mms"), "5"));
        SlideshowActivity activity = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();

        TextView counter = activity.findViewById(R.id.calling_slide_counter);
        assertEquals("1/2", counter.getText().toString());

        ShadowLooper.idleMainLooper(SlideshowActivity.SLIDE_DURATION_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("2/2", counter.getText().toString());
    }
}
