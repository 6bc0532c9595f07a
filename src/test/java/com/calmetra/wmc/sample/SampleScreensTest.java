package com.calmetra.wmc.sample;

import android.content.Intent;
import android.widget.ListView;

import com.calmetra.wmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample screens, started by the app (its Application from the manifest): the first lists the
 * sample contacts and opens the second screen on the tapped name.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleScreensTest {

    @Test
    public void tappingANameOpensItsScreen() {
        ActivityController<Sample1Activity> controller = Robolectric.buildActivity(Sample1Activity.class).setup();
        Sample1Activity activity = controller.get();
        ListView list = activity.findViewById(R.id.lv_base_list);

        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Alice Brown", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Sample2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("Diana Silva", next.getStringExtra("com.ixvoza.messaging.sample.SAMPLE_NAME"));
    }
}
