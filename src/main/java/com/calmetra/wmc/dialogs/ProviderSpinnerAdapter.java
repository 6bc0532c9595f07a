package com.calmetra.wmc.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider Spinner Adapter
 */
public class ProviderSpinnerAdapter extends ArrayAdapter<ServiceProvider> {

    private LayoutInflater inflater;
    /**
     * Points to the same list passed to the superclass, so positions match getCount().
     */
    private ArrayList<ServiceProvider> providers;
    // Flag that defines whether country names are used or network names
    private boolean countryNames;

    /**
     * Constructor
     *
     * @param countryNames Flag that indicates whether to use country names instead of network ones.
     */
    public ProviderSpinnerAdapter(LayoutInflater inflater, int textViewResourceId,
            List<ServiceProvider> providers, boolean countryNames) {
        // The superclass is built with the application context, while rows are inflated with the
        // given inflater.
        super(WmcApplication.getContext(), textViewResourceId, providers);
        this.inflater = inflater;
        // Callers must pass an ArrayList. Any other List type throws ClassCastException here.
        this.providers = (ArrayList<ServiceProvider>) providers;
        this.countryNames = countryNames;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown and the selected view share one row layout.
        return getCustosView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustosView(position, convertView, parent);
    }

    /**
     * Define the layout to be used in both getView/getDropDownView.
     *
     * @param position    The position of the item within the adapter's data set of the item
     *                    whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this
     *                    view is non-null and of an appropriate type before using. If it is not
     *                    possible to convert this view to display the correct data, this method
     *                    can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public View getCustosView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is never reused.
        View row = inflater.inflate(R.layout.custom_dialog_spinner_list, parent, false);
        TextView label = (TextView) row.findViewById(R.id.tv_text);
        // Shows the country name or the network name, depending on the flag chosen at
        // construction.
        label.setText(
                countryNames ? providers.get(position)
                                        .getCountryName() : providers.get(position)
                                                                     .getNetworkName());
        return row;
    }
}
