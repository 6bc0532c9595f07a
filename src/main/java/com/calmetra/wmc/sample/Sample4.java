/*
 * Shows a contact split into first and last name, plus a workplace. All of these are read from the
 * fragment arguments SAMPLE_NAME and SAMPLE_DATA, which come from newInstance or, through
 * Sample4Activity, from the launching intent's extras.
 */
package com.calmetra.wmc.sample;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;

public class Sample4 extends BaseFragment {

    public static Sample4 newInstance(String name, String data) {
        Sample4 nextSample = new Sample4();

        Bundle nextExtras = new Bundle();
        nextExtras.putString("com.ixvoza.messaging.sample.SAMPLE_NAME", name);
        nextExtras.putString("com.ixvoza.messaging.sample.SAMPLE_DATA", data);
        nextSample.setArguments(nextExtras);
        return nextSample;
    }

    /**
     * Both getters read the argument as an Object and call toString, so the arguments must be set
     * and must hold the key.
     */
    public String getShownName() {
        return getArguments().get("com.ixvoza.messaging.sample.SAMPLE_NAME").toString();
    }

    public String getShownData() {
        return getArguments().get("com.ixvoza.messaging.sample.SAMPLE_DATA").toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sample04, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String name = this.getShownName();
        String work = this.getShownData();
        TextView firstName = (TextView) getView().findViewById(R.id.tv_first_name);
        // Expects at least two space-separated words: "Alice Brown" splits into "Alice" and
        // "Brown", and any words after the second are not shown.
        firstName.setText(name.split(" ")[0]);
        TextView lastName = (TextView) getView().findViewById(R.id.tv_last_name);
        lastName.setText(name.split(" ")[1]);
        TextView workPlace = (TextView) getView().findViewById(R.id.tv_workplace);
        workPlace.setText(work);
    }

}
