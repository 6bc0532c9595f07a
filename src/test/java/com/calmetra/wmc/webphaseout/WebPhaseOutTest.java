package com.calmetra.wmc.webphaseout;

import android.app.Dialog;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.utils.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The web access phase-out notice: read from the client settings document, it shows (its title,
 * body and info bar in the device's language, English otherwise) only once its start date has
 * passed; web access shows it, and its dialog once.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPhaseOutTest {

    private static void parse(String startDate) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<client-settings>"
                + "<other><version>9</version></other>"
                + "<web-phase-out>"
                + "<version>3</version>"
                + "<start-date>" + startDate + "</start-date>"
                + "<message-title><language code=\"xx\">Xx</language><language code=\"en\">Web access is ending</language></message-title>"
                + "<message-body><language code=\"en\">Use the app on your phone.</language></message-body>"
                + "<info-bar-text><language code=\"en\">Ending soon</language></info-bar-text>"
                + "<unknown-tag><nested>1</nested></unknown-tag>"
                + "</web-phase-out></client-settings>";
        WebPhaseOutParser.getInstance().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void phaseOutIsActiveOnceItsStartDateHasPassed() throws Exception {
        parse("2999-01-01T00:00:00Z");
        WebPhaseOutManager manager = WebPhaseOutManager.getInstance();
        assertFalse(manager.isActive());

        parse("2001-01-01T00:00:00Z");
        assertTrue(manager.isActive());
        assertEquals("3", manager.getXMLVersion());
        assertEquals("Web access is ending", manager.getMessageTitle());
        assertEquals("Use the app on your phone.", manager.getMessageBody());
        assertEquals("Ending soon", manager.getInfoBarText());

        NewSettingsActivity screen = Robolectric.buildActivity(NewSettingsActivity.class,
                IntentUtils.openSettings(RuntimeEnvironment.getApplication(), "web_access")).setup().get();
        TextView notice = screen.findViewById(R.id.tv_phase_out);
        assertTrue(notice.isShown());
        assertEquals("Ending soon", notice.getText().toString());
        // Its dialog shows once by itself: the title, the body and an OK that closes it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Web access is ending", ((TextView) dialog.findViewById(R.id.tv_web_phase_out_title)).getText().toString());
        assertEquals("Use the app on your phone.", ((TextView) dialog.findViewById(R.id.tv_web_phase_out_body)).getText().toString());
        TextView ok = dialog.findViewById(R.id.ok_button);
        assertEquals(screen.getString(R.string.dialog_ok), ok.getText().toString());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
