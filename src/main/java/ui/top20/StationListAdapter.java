/*
 * Renders ranked StationFav rows in the shared station row layout. It reuses
 * StationAdapter.showLogo, which accepts a StationFav as a Station. It hides the favourite
 * checkbox, which these rows do not use.
 */
package ui.top20;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priveria.radiosverige.R;
import com.priveria.radiosverige.stations.StationFav;

import java.util.ArrayList;

/**
 * The Top 20 rows: logo and name, in rank order. The rows use the app's station row, whatever
 * resource id is given.
 */
public class StationListAdapter extends ArrayAdapter<StationFav> {
    /**
     * The same list handed to ArrayAdapter, so getView reads the rows that the adapter counts.
     */
    public final ArrayList<StationFav> stations;

    public StationListAdapter(Context context, int resource, ArrayList<StationFav> stations) {
        super(context, resource, stations);
        this.stations = stations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.station_row, parent, false);
        StationFav station = stations.get(position);
        StationAdapter.showLogo(getContext(), (ImageView) row.findViewById(R.id.row_logo), station);
        ((TextView) row.findViewById(R.id.row_name)).setText(station.name);
        // Set on every bind, so a recycled row never shows the checkbox.
        row.findViewById(R.id.row_favorite).setVisibility(View.GONE);
        return row;
    }
}
