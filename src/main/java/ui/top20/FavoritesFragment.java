package ui.top20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.priveria.radiosverige.R;
import com.priveria.radiosverige.listview.DynamicListView;
import com.priveria.radiosverige.stations.Station;

import java.util.ArrayList;

/**
 * The favourite stations in the user's order; a long press drags a row to a new place.
 */
public class FavoritesFragment extends Fragment {

    public StationListener stationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DynamicListView listView = (DynamicListView) inflater.inflate(R.layout.favorites_tab, container, false);
        // The view swaps rows in the same list that the adapter shows and saves.
        final ArrayList<Station> favorites = StationAdapter.loadFavorites(getActivity());
        listView.setStations(favorites);
        listView.setAdapter(new StationAdapter(getActivity(), favorites, favorites));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stationListener.playStation(favorites.get(position));
            }
        });
        return listView;
    }
}
