/*
 * Backs the list of place search results with ArrayAdapter, drawing each row from the same list
 * object that the caller passed in and may change later. Its filter does no matching: for any
 * non-null text it reports the whole list and then either refreshes or invalidates the list view
 * depending on whether that list has any items. Rows reuse recycled views through a tag-held view
 * holder, load each place icon with Glide, and hide the separator under the last row.
 */
package com.ixvoza.glympseextension.selectdestination;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.briroto.android.api.GPlaceSearchResult;
import com.ixvoza.glympseextension.R;

import java.util.List;

class PlaceSearchAdapter extends ArrayAdapter<GPlaceSearchResult> implements Filterable {

    private Context context;
    /**
     * Holds the very list given to the constructor, so changes made by the owner to that list show
     * up here once the adapter is notified.
     */
    private List<GPlaceSearchResult> results;
    private LayoutInflater inflater;

    PlaceSearchAdapter(Context context, int resource, List<GPlaceSearchResult> objects) {

        super(context, resource, objects);

        this.context = context;
        this.results = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults searchResults = new FilterResults();
                // A null constraint leaves count at 0, so publishResults invalidates the list; for
                // any other text the full list is returned unfiltered.
                if (constraint != null) {
                    searchResults.values = results;
                    searchResults.count = results.size();
                }

                return searchResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With results present the list is redrawn; with none (empty list or null
                // constraint) it is marked invalid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlaceViewHolder holder;

        // If it's not recycled, initialize some attributes
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.g_list_search_item, parent, false);
            holder = new PlaceViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.name_place);
            holder.infoText = (TextView) convertView.findViewById(R.id.info_place);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_place);
            holder.separatorView = convertView.findViewById(R.id.search_results_separator);
            convertView.setTag(holder);
        }
        else {
            holder = (PlaceViewHolder) convertView.getTag();
        }

        // Name, address and icon are all read from results at this position, so the list must not
        // shrink between notifying the adapter and the next draw.
        holder.nameText.setText(results.get(position).getName());
        holder.infoText.setText(results.get(position).getAddress());
        Glide
                .with(context)
                .load(results.get(position).getIcon().getUrl())
                .into(holder.imageView);
        // The tint is applied on every bind, so each Glide-loaded icon is drawn in the same
        // search-icon colour.
        holder.imageView.setColorFilter(context.getResources().getColor(R.color.g_search_icon_color));

        // Only the final row hides its separator: with 3 results, position 2 is hidden and
        // positions 0 and 1 show it.
        if (position == results.size() - 1) {
            holder.separatorView.setVisibility(View.GONE);
        }
        else {
            holder.separatorView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class PlaceViewHolder {
        TextView nameText, infoText;
        ImageView imageView;
        View separatorView;
    }
}
