package com.calmetra.wmc.location;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.calmetra.wmc.R;

/**
 * Shows the marker's title (the address) and its snippet in the map's default info window frame.
 */
public class LocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater inflater;

    public LocationInfoWindowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Keeps the default window frame; only the contents are ours.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = inflater.inflate(R.layout.media_location_info_window, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(marker.getTitle());
        TextView snippet = (TextView) view.findViewById(R.id.tv_subtitle);
        snippet.setText(marker.getSnippet());
        snippet.setVisibility(TextUtils.isEmpty(marker.getSnippet()) ? View.GONE : View.VISIBLE);
        return view;
    }
}
