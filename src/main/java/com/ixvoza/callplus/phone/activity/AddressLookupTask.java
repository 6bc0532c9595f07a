package com.ixvoza.callplus.phone.activity;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a location (latitude, longitude) for the confirm-location screen: the
 * first address line becomes the title and the locality and country the subtitle; then the
 * location can be sent.
 */
public class AddressLookupTask extends AsyncTask<Double, Void, Address> {

    private static final String LOGTAG = AddressLookupTask.class.getName();

    private final ConfirmLocationActivity mActivity;

    public AddressLookupTask(ConfirmLocationActivity activity) {
        mActivity = activity;
    }

    @Override
    protected Address doInBackground(Double... latLon) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(mActivity, Locale.getDefault())
                    .getFromLocation(latLon[0], latLon[1], 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            Logger.w(LOGTAG, "Address lookup failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        if (mActivity.isFinishing()) {
            return;
        }
        if (address != null) {
            mActivity.title = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            StringBuilder subtitle = new StringBuilder();
            if (address.getLocality() != null) {
                subtitle.append(address.getLocality());
            }
            if (address.getCountryName() != null) {
                subtitle.append(subtitle.length() > 0 ? ", " : "").append(address.getCountryName());
            }
            mActivity.subtitle = subtitle.toString();
            if (mActivity.locationMarker != null) {
                mActivity.locationMarker.setTitle(mActivity.title);
            }
        }
        mActivity.findViewById(R.id.c_confirm_location_send).setClickable(true);
    }
}
