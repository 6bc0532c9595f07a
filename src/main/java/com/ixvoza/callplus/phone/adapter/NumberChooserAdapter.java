/*
 * Shows a chooser list of phone numbers, each with its label, from a map of number to
 * ContactNumberInfo. The constructor copies the map and fixes its keys into an array in iteration
 * order, so each list position stands for one number. getView then looks that number's label back
 * up in the copied map.
 */
package com.ixvoza.callplus.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.ContactNumberInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NumberChooserAdapter  extends BaseAdapter{

	private LayoutInflater mLayoutInflater;
    private HashMap<String, ContactNumberInfo> mMapNumbers;
    private String[] mNumbers;
    private Context mContext;

    public NumberChooserAdapter(Context context, HashMap<String, ContactNumberInfo> mapNumbers) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mMapNumbers = new HashMap<String, ContactNumberInfo>();
        this.mMapNumbers.putAll(mapNumbers);
        // The array is sized from the copy but filled from the argument's key set; both hold the
        // same keys after putAll, so every slot is filled.
        mNumbers = new String[this.mMapNumbers.size()];
        this.mContext = context;

        int currentNumber = 0;
        Set<String> keySet = mapNumbers.keySet();
        Iterator<String> keySetIterator = keySet.iterator();
        while (keySetIterator.hasNext()) {
            mNumbers[currentNumber] = keySetIterator.next();
            currentNumber = currentNumber + 1;
        }
    }

    @Override
    public int getCount() {
        return mMapNumbers.size();
    }

    @Override
    public String getItem(int position) {
        return mNumbers[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; callers must go by position or
        // getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and a new one is inflated only when none is passed in.
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.c_dialog_number_chooser_row, parent, false);
        }

        TextView numberPhone = (TextView) convertView.findViewById(R.id.number_chooser_number);
        numberPhone.setText(mNumbers[position]);
        TextView numberLabel = (TextView) convertView.findViewById(R.id.number_chooser_label);
        // This lookup works because every array entry was taken from the map's keys.
        numberLabel.setText(mMapNumbers.get(mNumbers[position]).getLabel());
        return convertView;
    }

}
