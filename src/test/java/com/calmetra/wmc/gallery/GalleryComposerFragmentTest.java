package com.calmetra.wmc.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.calmetra.wmc.R;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.utils.IntentUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery composer (GalleryComposerActivity, as the gallery opens it) with the pictures picked
 * in the gallery: going back (or asking for more)
 * hands the items and the typed message back to the gallery, which keeps the selection; the
 * thumbnail strip and the large preview follow each other; a rotation leaves one composer.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryComposerFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GalleryItem item(String name) throws Exception {
        File file = folder.newFile(name);
        GalleryItem item = new GalleryItem();
        item.setPath(file.getAbsolutePath());
        item.setMimeType("image/jpeg");
        item.setSelected(true);
        return item;
    }

    private ActivityController<GalleryComposerActivity> start(ArrayList<GalleryItem> items) {
        return start(items, null);
    }

    private ActivityController<GalleryComposerActivity> start(ArrayList<GalleryItem> items, URI recipient) {
        // The intent as IntentUtils.openGalleryComposer builds it for the gallery.
        Intent intent = IntentUtils.openGalleryComposer(RuntimeEnvironment.getApplication(), items,
                recipient, "CHAT", "look", false);
        ActivityController<GalleryComposerActivity> controller = Robolectric.buildActivity(GalleryComposerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private GalleryComposerFragment composer(FragmentActivity activity) {
        return (GalleryComposerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(GalleryComposerFragment.class.getName());
    }

    @Test
    public void backHandsTheItemsAndMessageToTheGallery() throws Exception {
        ArrayList<GalleryItem> items = new ArrayList<>();
        items.add(item("a.jpg"));
        items.add(item("b.jpg"));
        GalleryComposerActivity activity = start(items).get();
        EditText message = activity.findViewById(R.id.et_message);
        assertEquals("look", message.getText().toString());
        message.setText("look at these");

        activity.onBackPressed();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        ArrayList<GalleryItem> returned = result.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST");
        assertEquals(items, returned);
        assertEquals("look at these", result.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"));
    }

    @Test
    public void sendingClosesTheComposerWithoutItems() throws Exception {
        ArrayList<GalleryItem> items = new ArrayList<>();
        items.add(item("a.jpg"));
        GalleryComposerActivity activity = start(items, new URI("tel:+34600111222")).get();

        activity.findViewById(R.id.btn_send).performClick();

        // The gallery then closes too: a result without items means "sent".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result == null || !result.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"));
    }

    @Test
    public void thumbnailAndPreviewFollowEachOther() throws Exception {
        ArrayList<GalleryItem> items = new ArrayList<>();
        items.add(item("a.jpg"));
        items.add(item("b.jpg"));
        items.add(item("c.jpg"));
        GalleryComposerActivity activity = start(items).get();
        GalleryComposerFragment composer = composer(activity);
        ViewPager pager = activity.findViewById(R.id.vp_preview);

        composer.setCurrentSelectedPage(2);
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(1);
        assertEquals(1, composer.getCurrentSelectedPage());

        // An index past the items changes nothing.
        composer.setCurrentSelectedPage(3);
        assertEquals(1, composer.getCurrentSelectedPage());
    }

    @Test
    public void rotationKeepsOneComposer() throws Exception {
        ArrayList<GalleryItem> items = new ArrayList<>();
        items.add(item("a.jpg"));
        GalleryComposerActivity activity = start(items).recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof GalleryComposerFragment).count());
    }
}
