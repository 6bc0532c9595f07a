package com.calmetra.wmc.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The automatic download settings screen: each toggle stores its preference, and the roaming and
 * mobile data toggles keep each other consistent (roaming needs mobile data).
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferSettingsTest {

    private static CheckBox toggle(SettingsFileTransfers activity, int titleRes) {
        ListView list = activity.findViewById(R.id.lv_base_list);
        shadowOf(list).populateItems();
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, activity.getString(titleRes), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (CheckBox) found.get(0);
    }

    @Test
    public void togglesStoreTheirPreferences() {
        SettingsFileTransfers activity = Robolectric.buildActivity(SettingsFileTransfers.class).setup().get();
        ShadowLooper.idleMainLooper();

        toggle(activity, R.string.file_transfer_roaming).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferencesHelper.getAutoDownloadRoaming());
        assertTrue(PreferencesHelper.getFtAutoAcceptMobileImagesCfg());

        CheckBox mobile = toggle(activity, R.string.file_transfer_mobile_data);
        if (!mobile.isChecked()) {
            mobile.performClick();
            ShadowLooper.idleMainLooper();
        }
        toggle(activity, R.string.file_transfer_mobile_data).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferencesHelper.getFtAutoAcceptMobileImagesCfg());
        assertFalse(PreferencesHelper.getAutoDownloadRoaming());
    }
}
