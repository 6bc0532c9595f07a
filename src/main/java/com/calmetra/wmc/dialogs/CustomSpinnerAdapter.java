/*
 * Adapter for spinners of service providers. It shows either each provider's country name or its
 * network name, chosen once by the isCountry flag. The closed view and the drop-down rows are both
 * built by getCustosView from the same row layout.
 */
package com.calmetra.wmc.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.WmcApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the adapter listing service providers by country/carrier
 */
public class CustomSpinnerAdapter extends ArrayAdapter<ServiceProvider> {

    private LayoutInflater mInflater;

    private ArrayList<ServiceProvider> mServices;
    private boolean mIsCountry;

    /**
     * Constructor.
     *
     * @param inflater
     * @param textViewResourceId
     * @param serviceProviders
     * @param isCountry
     */
    public CustomSpinnerAdapter(LayoutInflater inflater, int textViewResourceId, List<ServiceProvider> serviceProviders, boolean isCountry) {
        // The superclass gets the application context, while rows are inflated with the inflater
        // passed in.
        super(WmcApplication.getContext(), textViewResourceId, serviceProviders);
        mInflater = inflater;
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        mServices = (ArrayList<ServiceProvider>) serviceProviders;
        mIsCountry = isCountry;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustosView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustosView(position, convertView, parent);
    }

    public View getCustosView(int position, View convertView, ViewGroup parent) {
        // Inflated against the parent for its layout params but not attached. A new row is made on
        // each call.
        View row = mInflater.inflate(R.layout.custom_dialog_spinner_list, parent, false);
        TextView label = (TextView) row.findViewById(R.id.tv_text);
        // position indexes the same list given to the superclass.
        label.setText(mIsCountry ? mServices.get(position).getCountryName() : mServices.get(position).getNetworkName());

        return row;
    }

}
