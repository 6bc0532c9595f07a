package com.calmetra.wmc.permissions;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A permission type counts as held only when every Android permission of the group is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void storageNeedsBothReadAndWrite() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(PermissionHelper.hasPermission(app, PermissionHelper.PermissionType.PERMISSION_STORAGE));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(PermissionHelper.hasPermission(app, PermissionHelper.PermissionType.PERMISSION_STORAGE));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionHelper.hasPermission(app, PermissionHelper.PermissionType.PERMISSION_STORAGE));
    }
}
