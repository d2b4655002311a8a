/*
 * Tab fragment that lists stations read from the favourites store and plays the one tapped. The
 * adapter is kept in a field, so a recreated view reuses the same list without reading the store
 * again. A tap on a geo-blocked station is refused with a warning toast unless the device country
 * matches the app's configured country. Otherwise the hosting MainActivity plays the station and a
 * listen report is sent to a URL built from string resources.
 */
package ui.top20;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.radio.core.database.FavoriteStore;
import app.location.GeoLocator;
import app.network.callback.ListenReporter;

import com.priveria.radiosverige.MainActivity;
import com.priveria.radiosverige.R;
import com.priveria.radiosverige.stations.StationFav;

import java.util.ArrayList;

import ui.toast.WarningToast;

public class Top20Fragment extends Fragment {

    /**
     * Must be set by the host before any item is tapped; it is cast to MainActivity to start
     * playback, so any other type throws.
     */
    public StationListener stationListener;

    public StationListAdapter adapter;

    public Top20Fragment() {
    }

    /**
     * Asked for the device country code only when a geo-blocked station is tapped.
     */
    public GeoLocator geoLocator = new GeoLocator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.top20emisoras_tab, container, false);
        final ListView listView = (ListView)  rootView.findViewById(R.id.topemisorasListView);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.topemisoras_progress);


        // First creation only: the stations are loaded into the adapter before the store is
        // closed, and later views reuse that adapter.
        if (adapter==null){

                FavoriteStore db = FavoriteStore.getInstance(getActivity().getApplicationContext());
                ArrayList<StationFav> tempList = db.getStations();
                adapter = new StationListAdapter(getActivity(), R.id.topemisorasListView, tempList);
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                db.close();

        }else {

            rootView.findViewById(R.id.topemisoras_progress).setVisibility(View.GONE);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);

        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long arg){
                adapter.notifyDataSetChanged();
                // Emisora con bloqueo geográfico: solo se reproduce desde el país de la app
                int geoBlocked = adapter.stations.get(position).geoBlocked;
                if (geoBlocked == 1) {
                    String deviceCountry = geoLocator.getCountryCode(getContext());
                    String appCountry= getContext().getResources().getString(R.string.api_pais);

                    // The comparison is exact and case-sensitive after trimming spaces from both
                    // codes.
                    if (!deviceCountry.trim().equals(appCountry.trim())) {
                        Log.d("Pais",geoLocator.getCountryCode(getContext())+"-"+getContext().getResources().getString(R.string.api_pais));
                        new WarningToast(getContext()).show(getResources().getString(R.string.geoblocked_toast), Gravity.CENTER, Toast.LENGTH_LONG);
                        // Returning here skips both playback and the listen report.
                        return;
                    }
                }
                ((MainActivity) stationListener).playStation(adapter.stations.get(position));

                // The URL is domain/version/pais/country/listen/id, so station 42 ends in
                // /listen/42. Any exception is logged and swallowed, so a failed report never
                // undoes the playback already started.
                try {
                    new ListenReporter(getActivity().getApplicationContext()).report(getActivity().getApplicationContext().getResources().getString(R.string.api_domain) + "/" +  getActivity().getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" +getActivity().getApplicationContext().getResources().getString(R.string.api_pais) + "/listen/" +Integer.toString(adapter.stations.get(position).id) );
                }catch (Exception e){e.printStackTrace();
                    Log.e("Top20StationsFragment",e.getMessage());
                }
            }

        });

        return rootView;
    }
}
