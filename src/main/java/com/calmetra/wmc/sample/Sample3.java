/*
 * Works like Sample1 on the same sample01 layout but lists eight contact names, two of them absent
 * from Sample1. It also sets the BaseFragment identity fields and exposes REF_ID through
 * getModuleImage. A tapped row starts Sample2Activity with its item text as the SAMPLE_NAME extra,
 * which becomes Sample2's argument.
 */
package com.calmetra.wmc.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;

public class Sample3 extends BaseFragment implements AdapterView.OnItemClickListener
{

    /**
     * REF_ID comes from the statusIcon theme attribute and is what getModuleImage returns.
     */
    public Sample3()
    {
        TAG = "Sample3";
        NAME = TAG;
        REF_ID = WmcApplication.getAttributeId(R.attr.statusIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.sample01, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs setup only with an attached activity, which also supplies the context passed to the
        // adapter.
        Activity mActivity = getActivity();
        if(null != mActivity)
        { setUIComponents(); }
    }

    private void setUIComponents()
    {
        // Post-increment keys run 0 to 7 in insertion order, so "Helena Dias" is key 2 and
        // "Gabriel Neves" is key 7.
        SparseArray<String> contacts = new SparseArray<>();
        int count = 0;
        contacts.put(count++, "Alice Brown");
        contacts.put(count++, "Bruno Costa");
        contacts.put(count++, "Helena Dias");
        contacts.put(count++, "Ivo Santos");
        contacts.put(count++, "Diana Silva");
        contacts.put(count++, "Eric Moura");
        contacts.put(count++, "Filipe Reis");
        contacts.put(count++,"Gabriel Neves");

        SampleListAdapter mAdapter = new SampleListAdapter(getActivity().getApplicationContext(), contacts);
        ListView listContacts = (ListView) getView().findViewById(R.id.lv_base_list);
        listContacts.setAdapter(mAdapter);
        listContacts.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent newIntent = new Intent();
        newIntent.setClass(getActivity(), Sample2Activity.class);
        // Uses the same key string that Sample2 reads in getShownIndex.
        newIntent.putExtra("com.ixvoza.messaging.sample.SAMPLE_NAME", parent.getItemAtPosition(position).toString());
        startActivity(newIntent);
    }

    public int getModuleImage()
    { return REF_ID; }

}
