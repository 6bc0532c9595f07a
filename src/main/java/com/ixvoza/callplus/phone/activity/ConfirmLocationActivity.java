/*
 * Shows a map on which the user confirms a location, then returns its coordinates, title and
 * subtitle to the calling activity as a RESULT_OK result. onCreate sets up the map with the
 * device's own location layer and hands location changes to a MyLocationChangeListener.
 * fetchAddress starts an AddressLookupTask for a pair of coordinates. Between onResume and onPause
 * a local receiver listens for the call-end action, which sendCallEndBroadcast posts through the
 * same LocalBroadcastManager.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.CallplusActionBar;

public class ConfirmLocationActivity extends AppCompatActivity
{
    /**
     * Stays null when the fragment gives no map, in which case none of the map setup or the
     * location listener is installed.
     */
    GoogleMap map;
    static final String inCallSharingActivityName = InCallSharingActivity.class.getName();
    /**
     * Values copied into the result by returnToIncallShareAndSend; this class never assigns them
     * itself, so they stay at 0.0 and null unless set from elsewhere in the package.
     */
    double latitude;
    double longitude;
    Marker pinMarker;
    Marker locationMarker;
    String title;
    String subtitle;

    /**
     * Created anew on every onResume and unregistered in onPause, so each resume/pause pair
     * registers and removes the same single instance.
     */
    private BroadcastReceiver locationReceiver;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_confirm_location_activity);

        CallplusActionBar aActionBar = (CallplusActionBar) findViewById(R.id.cp_action_bar);
        if (aActionBar != null)
        {
            aActionBar.setTitle(getResources().getString(R.string.c_confirm_location_title));
            aActionBar.setUpNavigation(new BackNavigationListener(this));
        }
        findViewById(R.id.c_confirm_location_send).setClickable(false);
        MapFragment aMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.c_confirm_location_map);
        // getMap can return null when the map is not available, which is why the setup below is
        // guarded.
        map = aMapFragment.getMap();
        if (map != null)
        {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setMyLocationEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);
            locationMarker = null;
            pinMarker = null;
            map.setOnMyLocationChangeListener(new MyLocationChangeListener(this));
        }
    }

    protected void onResume()
    {
        super.onResume();
        // Listen for the end of the call while this screen is shown
        IntentFilter aIntentFilter = new IntentFilter();
        aIntentFilter.addAction("ACTION_CALL_END");
        locationReceiver = new CallEndReceiver(this);
        // Registered on the local manager, so only broadcasts sent inside this app through
        // LocalBroadcastManager, such as sendCallEndBroadcast, reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, aIntentFilter);
    }
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding any items, so the activity contributes no menu entries.
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    public void returnToIncallShareAndSend(View pButton)
    {
        Intent resultData = new Intent();
        resultData.putExtra("LATITUDE",latitude);
        resultData.putExtra("LONGITUDE",longitude);
        resultData.putExtra("TITLE",title);
        resultData.putExtra("SUBTITLE",subtitle);
        // The caller must read the extras under these exact keys.
        setResult(RESULT_OK, resultData);

        // setResult must come before finish so the caller receives RESULT_OK with these extras.
        finish();
    }

    final void fetchAddress(double pLatitude,double pLongitude)
    {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        AddressLookupTask anAsyncTask = new AddressLookupTask(this);
        anAsyncTask.execute(pLatitude , pLongitude);
    }

    public static void sendCallEndBroadcast(Context context)
    {
        // The action string must match the one in the onResume filter, or the receiver will not
        // fire.
        Intent broadcast = new Intent("ACTION_CALL_END");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
