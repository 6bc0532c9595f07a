/*
 * Hosts the list of place search results and routes a tapped result to the hosting activity. The
 * owner fills resultList through clearResults and addResult and then calls refreshAdapter, since
 * the adapter reads that same list object directly. refreshAdapter depends on onCreateView having
 * already built the adapter.
 */
package com.ixvoza.glympseextension.selectdestination;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briroto.android.api.GPlaceSearchResult;
import com.ixvoza.glympseextension.R;

import java.util.ArrayList;

public class SearchResultsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * This same list object is handed to PlaceSearchAdapter, so clearing or adding here changes
     * the adapter's data without copying.
     */
    private ArrayList<GPlaceSearchResult> resultList = new ArrayList<>();
    private PlaceSearchAdapter adapter;

    public SearchResultsFragment() {}

    public void clearResults() {
        resultList.clear();
    }

    public void addResult(GPlaceSearchResult result) {
        resultList.add(result);
    }

    /**
     * Must run after onCreateView, because the adapter is created only there; it is the step that
     * makes earlier clear and add calls visible.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.g_search_results_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.results_list);
        adapter = new PlaceSearchAdapter(getActivity().getApplicationContext(), R.layout.g_list_search_item, resultList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hands the tapped result to the hosting SetDestinationActivity; a NullPointerException,
        // as when no activity is attached, is caught and printed so the click is dropped.
        try {
            ((SetDestinationActivity) getActivity()).selectSearchResult(resultList.get(position));
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

    }
}
