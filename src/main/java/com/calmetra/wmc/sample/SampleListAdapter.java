package com.calmetra.wmc.sample;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the names of a SparseArray in key order, one text row each; an item is its name.
 */
public class SampleListAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final SparseArray<String> names;

    public SampleListAdapter(Context context, SparseArray<String> names)
    {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
    }

    @Override
    public int getCount()
    {
        return names.size();
    }

    @Override
    public String getItem(int position)
    {
        return names.valueAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        return names.keyAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));
        return view;
    }
}
