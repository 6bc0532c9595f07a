/*
 * Hosts a LocationFragment that gets this activity's intent extras as its arguments. The fragment
 * is added only on first creation; after recreation the fragment manager restores it, and
 * mLocationFragment then stays null.
 */
package com.calmetra.wmc.location;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

/**
 * Location activity
 */
public class LocationActivity extends AbstractFragActivity {

    private LocationFragment mLocationFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mLocationFragment = new LocationFragment();
            mLocationFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mLocationFragment)
                    .commit();
        }
    }
}
