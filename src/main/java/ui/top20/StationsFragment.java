/*
 * Lists every station from FavoriteStore in a StationAdapter that also holds the saved favourites,
 * and hands a tapped station to stationListener for playback. stationAdapter is public so that
 * another class can filter it; after filtering, clicks still map to the right station.
 */
package ui.top20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.radio.core.database.FavoriteStore;

import com.priveria.radiosverige.R;

/**
 * Every station of the database; MainActivity's search filters them.
 */
public class StationsFragment extends Fragment {

    public StationListener stationListener;
    public StationAdapter stationAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks this fragment as one that takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.stations_tab, container, false);
        // Favourites are read once per view creation; after that, checkbox changes update this
        // list and save it.
        stationAdapter = new StationAdapter(getActivity(), FavoriteStore.getInstance(getActivity()).getAllStations(),
                StationAdapter.loadFavorites(getActivity()));
        listView.setAdapter(stationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter's current list rather than the full one, because the filter
                // replaces it and position counts filtered rows; stationListener must be set
                // before the first tap.
                stationListener.playStation(stationAdapter.stations.get(position));
            }
        });
        return listView;
    }
}
