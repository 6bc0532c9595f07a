package com.ixvoza.glympseextension.settings;

import android.support.v7.widget.SwitchCompat;

import com.briroto.android.api.GConfig;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.callbacks.ConfigCallback;
import com.ixvoza.glympseextension.core.BrirotoApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.ixvoza.glympseextension.LocationTestSupport.deviceWithShareService;
import static com.ixvoza.glympseextension.LocationTestSupport.settle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The extension's settings screen shows the share service's settings and changes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theSpeedSwitchShowsAndChangesWhetherSpeedIsShared() {
        BrirotoApiService service = deviceWithShareService();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        SwitchCompat speed = activity.findViewById(R.id.tb_speed_sharing);
        assertTrue("speed is shared by default", speed.isChecked());

        speed.performClick();
        settle();

        final GConfig[] config = {null};
        service.setDepartureListener(new ConfigCallback() {
            @Override
            public void onConfigLoaded(GConfig loaded) {
                config[0] = loaded;
            }
        });
        assertFalse(config[0].isSharingSpeed());
    }
}
