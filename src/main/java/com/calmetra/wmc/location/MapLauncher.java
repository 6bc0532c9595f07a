package com.calmetra.wmc.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

/**
 * Opens locations in a maps app, gated on the location permission and Google Play Services.
 */
public class MapLauncher {

    /**
     * Method that generates an URL to open a location at Google Maps
     *
     * @param latitude Latitude of the location
     * @param longitude Longitude of the location
     * @return URL to open location at Google Maps
     */
    public static String getGoogleUrl(double latitude, double longitude) {
        // Coordinates use Java's default double formatting, so 38.7 and -9.14 give ?q=38.7,-9.14.
        String url = "https://maps.google.com/?q=<lat>,<lng>";
        return url.replace("<lat>", latitude + "").replace("<lng>", longitude + "");
    }

    /**
     * Method that opens a location on a map, requesting the location permission if it is missing
     *
     * @param activity Activity object
     * @param latitude Latitude of the location
     * @param longitude Longitude of the location
     * @param isContactLocation True if the location is from the contact, false if it is from me
     * @param contact URI of the contact  of the location
     */
    public static void openLocation(Activity activity, double latitude, double longitude, boolean isContactLocation, URI contact) {
        // Without the permission, the request is started and nothing opens; the caller has to call
        // again once it is granted.
        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_LOCATION)) {
            PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_LOCATION);
            return;
        }

        String tag = isContactLocation ? ContactUtils.getContactName(contact) : activity.getString(R.string.location_me);
        // Own locations are tagged with the "me" string and my phone number instead of a contact.
        URI uri = isContactLocation ? contact : AppUtils.getMyPhoneNumber();
        openLocation(activity, IntentUtils.openLocation(activity, latitude, longitude, tag, uri));
    }

    /**
     * Method that starts the map intent if Google Play Services are available
     *
     * @param activity Activity object
     * @param intent Google Maps Intent
     */
    public static void openLocation(Activity activity, Intent intent) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // The map is started only on SUCCESS. Otherwise the Play Services error dialog is shown
        // with request code 1, or a toast when the error has no dialog.
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 1);
            if (dialog != null) {
                dialog.show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.location_no_map), Toast.LENGTH_LONG).show();
            }
        } else {
            activity.startActivity(intent);
        }
    }

}
