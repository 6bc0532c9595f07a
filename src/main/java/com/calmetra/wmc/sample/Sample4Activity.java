/*
 * Hosts Sample4 in the activity's content view, passing the launching intent's extras, SAMPLE_NAME
 * and SAMPLE_DATA, as its arguments.
 */
package com.calmetra.wmc.sample;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

public class Sample4Activity extends AbstractFragActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Skipped on recreation, since the fragment manager then restores the existing fragment
        // and adding another would duplicate it.
        if (savedInstanceState == null) {

            Sample4 start = new Sample4();
            start.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, start)
                    .commit();
        }
    }
}
