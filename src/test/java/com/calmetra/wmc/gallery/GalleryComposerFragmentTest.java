package com.calmetra.wmc.gallery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.calmetra.wmc.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery composer with the pictures picked in the gallery: going back (or asking for more)
 * hands the items and the typed message back to the gallery, which keeps the selection; the
 * thumbnail strip and the large preview follow each other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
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

    private ActivityController<FragmentActivity> start(ArrayList<GalleryItem> items) {
        // The intent as IntentUtils.openGalleryComposer builds it for the gallery.
        Intent intent = new Intent()
                .putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST", items)
                .putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", "look")
                .putExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class, intent).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new GalleryComposerFragment(), GalleryComposerFragment.class.getName())
                .commitNow();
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
        FragmentActivity activity = start(items).get();
        EditText message = (EditText) activity.findViewById(R.id.et_message);
        assertEquals("look", message.getText().toString());
        message.setText("look at these");

        composer(activity).onBackPressed();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        ArrayList<GalleryItem> returned = result.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST");
        assertEquals(items, returned);
        assertEquals("look at these", result.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"));
    }

    @Test
    public void thumbnailAndPreviewFollowEachOther() throws Exception {
        ArrayList<GalleryItem> items = new ArrayList<>();
        items.add(item("a.jpg"));
        items.add(item("b.jpg"));
        items.add(item("c.jpg"));
        FragmentActivity activity = start(items).get();
        GalleryComposerFragment composer = composer(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_preview);

        composer.setCurrentSelectedPage(2);
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(1);
        assertEquals(1, composer.getCurrentSelectedPage());

        // An index past the items changes nothing.
        composer.setCurrentSelectedPage(3);
        assertEquals(1, composer.getCurrentSelectedPage());
    }
}
