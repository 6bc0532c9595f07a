package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowCapabilityAPI;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call composer before a call: it opens on the person to call (a number not in the contacts
 * is shown as it is), a location added shows on the map, and the subject, importance and uploaded
 * picture the user composes go to the engine's enriched calling as the call is placed.
 */
@RunWith(RobolectricTestRunner.class)
public class CallComposerTest {

    /** Binding RCSService hands back the running service's binder, as the system does. */
    private static void bindRcsServiceAsTheSystemDoes() {
        RCSService service = Robolectric.buildService(RCSService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RCSService.class), service.onBind(new Intent()));
    }

    /** Opens the call composer on a number, as the dialer does before a call. */
    public static CallComposerActivity openComposer(String number) {
        bindRcsServiceAsTheSystemDoes();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallComposerActivity.class);
        intent.putExtra("contact_name", "Ann Lee");
        intent.putExtra("contact_number", number);
        intent.putExtra("origin_of_the_call", "TRIGGER_CALL_LOG");
        CallComposerActivity activity = Robolectric.buildActivity(CallComposerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The id of the file given to the engine to upload. */
    private static String uploadId() {
        String upload = EngineStandIn.events().stream().filter(e -> e.startsWith("file-upload:")).findFirst().orElse(":");
        return upload.substring(upload.lastIndexOf(':') + 1);
    }

    @Test
    public void addedLocationShowsTheMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS);
        CallComposerActivity activity = openComposer("+447400123456");

        activity.findViewById(R.id.composer_location).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.composer_location_container).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT_TAG"));
    }

    @Test
    public void aGalleryResultWithoutAPictureAddressSaysThePictureCannotBeOpened() throws Exception {
        CallComposerActivity activity = composeSubject("+447400123456", "Running late");
        activity.findViewById(R.id.composer_photo_btn).performClick();
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().findFragmentByTag("").getView().findViewById(R.id.image_picker_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The picker hands the picture back only as clip data, with no data URI.
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, Uri.fromFile(ChatSharesTest.picture("face.png"))));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, picked);

        String cannotOpen = activity.getString(R.string.c_incall_sharing_cannot_open_image);
        EngineTestSupport.await(() -> cannotOpen.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(cannotOpen, ShadowToast.getTextOfLatestToast());
    }

    /** A returning user opens the composer on a peer able to take one, and gives the call a subject. */
    public static CallComposerActivity composeSubject(String number, String subject) throws Exception {
        // A returning user has the app open: its start registers the account with the network.
        PreferencesHelper.setSplashScreenShown(RuntimeEnvironment.getApplication());
        PreferencesHelper.setWizardShown();
        EngineTestSupport.awaitAppSetup();
        Robolectric.buildActivity(NavigationActivity.class).setup();
        ShadowCapabilityAPI.peerFeatures(number, "ENRICHEDCALLINGCALLCOMPOSER");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CallComposerActivity activity = openComposer(number);
        // The peer's capabilities come back from the engine (on its thread, then a worker).
        for (long until = System.nanoTime() + 30_000_000_000L; !activity.findViewById(R.id.composer_importance_switch).isEnabled()
                && System.nanoTime() < until; Thread.sleep(10)) {
            shadowOf(COMLibApp.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        activity.findViewById(R.id.composer_topic).performClick();
        ShadowActivity.IntentForResult topic = shadowOf(activity).getNextStartedActivityForResult();
        CallComposerTopicActivity topicActivity = Robolectric.buildActivity(CallComposerTopicActivity.class, topic.intent).setup().get();
        ((EditText) topicActivity.findViewById(R.id.composer_topic_edittext)).setText(subject);
        topicActivity.findViewById(R.id.composer_topic_add_subject).performClick();
        shadowOf(activity).receiveResult(topic.intent, shadowOf(topicActivity).getResultCode(), shadowOf(topicActivity).getResultIntent());
        return activity;
    }

    @Test
    public void composedSubjectAndImportanceGoToTheEngineAndTheCallIsPlaced() throws Exception {
        CallComposerActivity activity = composeSubject("+447400123456", "Running late");
        assertEquals("+447400123456", ((TextView) activity.findViewById(R.id.composer_actionbar_user_name)).getText().toString());
        activity.findViewById(R.id.composer_importance).performClick();
        // A picture from the gallery is uploaded at once, and goes to the engine by its id.
        activity.findViewById(R.id.composer_photo_btn).performClick();
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().findFragmentByTag("").getView().findViewById(R.id.image_picker_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ChatSharesTest.picture("face.png"))));
        EngineTestSupport.await(() -> EngineStandIn.events().contains("callcomposer-file:tel:+447400123456:" + uploadId()));
        String id = uploadId();
        EngineStandIn.clearEvents();
        activity.findViewById(R.id.call_btn).performClick();
        ShadowLooper.idleMainLooper();

        List<String> sent = EngineStandIn.events();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("callcomposer-send:tel:\\+447400123456:\\d+:Running late:true:null:" + id));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+447400123456", call.getData().getSchemeSpecificPart());
        assertTrue(activity.isFinishing());
    }
}
