package com.ixvoza.videorecorder.recording;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.zalvono.android.videotest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a video clip: the recorder opens with its camera preview and controls (its resources
 * at the ids of com.zalvono.android.videotest.R), and closing it returns no clip.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    @Test
    public void recorderOpensAndCloseReturnsNoClip() {
        // As the chat's video button asks for it (IntentCreator.startVideoRecorder).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class);
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra("max_duration", 30000);
        intent.putExtra("max_filesize", 2);
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class, intent).setup();
        RecordingActivity activity = controller.get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.preview_fragment));
        assertNotNull(activity.findViewById(R.id.camera_record_btn));
        assertEquals(RecordingActivity.STATUS_CAMERA, activity.getStatus());

        activity.findViewById(R.id.camera_close_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
