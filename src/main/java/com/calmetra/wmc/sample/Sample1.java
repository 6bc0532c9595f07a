/*
 * Lists six fixed contact names in the lv_base_list view of layout sample01. When a row is tapped,
 * it starts Sample2Activity with that row's item text under the SAMPLE_NAME extra, and
 * Sample2Activity hands that extra to Sample2 as its arguments. Setup waits for onActivityCreated
 * because it needs both the attached activity and the inflated view.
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

public class Sample1 extends BaseFragment implements AdapterView.OnItemClickListener
{

    public Sample1()
    { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.sample01, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Activity mActivity = getActivity();
        if(null != mActivity)
        { setUIComponents(); }
    }

    private void setUIComponents()
    {
        // Keys are assigned by post-increment, so the names get keys 0 to 5 in insertion order:
        // "Alice Brown" is 0 and "Gabriel Neves" is 5.
        SparseArray<String> contacts = new SparseArray<>();
        int count = 0;
        contacts.put(count++, "Alice Brown");
        contacts.put(count++, "Bruno Costa");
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
        // The key string is the same one Sample2 and Sample4 read their name argument from.
        newIntent.putExtra("com.ixvoza.messaging.sample.SAMPLE_NAME", parent.getItemAtPosition(position).toString());
        startActivity(newIntent);
    }

}
