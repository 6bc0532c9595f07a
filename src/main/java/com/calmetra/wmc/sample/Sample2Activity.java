/*
 * Hosts Sample2 in the activity's content view, passing the launching intent's extras, including
 * SAMPLE_NAME, as its arguments.
 */
package com.calmetra.wmc.sample;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

public class Sample2Activity extends AbstractFragActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Skipped on recreation, since the fragment manager then restores the existing fragment
        // and adding another would duplicate it.
        if (savedInstanceState == null)
        {

            Sample2 start = new Sample2();
            start.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, start)
                    .commit();
        }
    }
}
