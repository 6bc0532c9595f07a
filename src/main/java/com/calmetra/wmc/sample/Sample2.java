/*
 * Shows one contact name, taken from the fragment's SAMPLE_NAME argument, both as the custom
 * ActionBar title and in the tv_sample_name text view. The arguments come either from newInstance
 * or, through Sample2Activity, from the extras of the intent that Sample1 or Sample3 start.
 * getShownIndex reads that argument afresh on every call.
 */
package com.calmetra.wmc.sample;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;

public class Sample2 extends BaseFragment
{

    /**
     * Factory that stores name under the same key getShownIndex reads, so a fragment built here
     * needs no launching intent.
     */
    public static Sample2 newInstance(String name)
    {
        Sample2 nextSample = new Sample2();

        Bundle nextExtras = new Bundle();
        nextExtras.putString("com.ixvoza.messaging.sample.SAMPLE_NAME", name);
        nextSample.setArguments(nextExtras);
        return nextSample;
    }

    public Sample2()
    {
        TAG = "Sample2";
        NAME = TAG;
        REF_ID = WmcApplication.getAttributeId(R.attr.statusIcon);
    }

    /**
     * Reads the argument as an Object and converts it with toString, so it assumes arguments were
     * set and hold the key.
     */
    public String getShownIndex()
    { return getArguments().get("com.ixvoza.messaging.sample.SAMPLE_NAME").toString(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.sample02, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The ActionBar is only created after the layout has been loaded.
        addActionBar();

        TextView contactName = (TextView) getView().findViewById(R.id.tv_sample_name);
        contactName.setText(this.getShownIndex());
    }

    /**
     * Configures the title area: back button and title icon shown, home and subtitle hidden, and
     * the title set to the contact name.
     */
    private void addActionBar()
    {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleIconEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(this.getShownIndex());
        actionBar.setDisplayShowSubtitleEnabled(false);

        // An intent made from the application context needs FLAG_ACTIVITY_NEW_TASK, since that
        // context has no task of its own; its extras use the two keys Sample4 reads.
        final Context context = getActivity().getApplicationContext();
        final Intent intent = new Intent(context, Sample4Activity.class);
        intent.putExtra("com.ixvoza.messaging.sample.SAMPLE_NAME", this.getShownIndex());
        intent.putExtra("com.ixvoza.messaging.sample.SAMPLE_DATA", "Acme Labs");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    }

    public int getModuleImage()
    { return REF_ID; }

}
