/*
 * Supplies list rows for stations, each with a logo loaded through Picasso, a name and a favourite
 * checkbox, and keeps the favourites as Gson JSON in shared preferences. loadFavorites reads that
 * JSON into a list. setFavorite edits the in-memory favourites list given to the constructor,
 * writes the whole list back and redraws the rows. The rows shown come from `stations`, which
 * StationFilter replaces with a subset of `allStations`. When one list is passed as both the
 * stations and the favourites, as the favourites screen does, unticking a row also removes it from
 * view.
 */
package ui.top20;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priveria.radiosverige.R;
import com.priveria.radiosverige.stations.Station;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of stations with their logo, name and favourite toggle. The favourites are the list kept
 * in the "PriveRia" preferences under "FavouriteStations", as DynamicListView saves it.
 */
public class StationAdapter extends BaseAdapter {
    public final Context context;
    /**
     * Starts as the constructor's list and is swapped for each filter result, so getCount, getItem
     * and getItemId index the filtered rows.
     */
    public List<Station> stations;
    /**
     * The same list object that `stations` starts as, not a copy; StationFilter always searches
     * this full set.
     */
    public final List<Station> allStations;
    /**
     * Changed in place by setFavorite, so any caller holding this list sees the change.
     */
    public final List<Station> favorites;

    public StationAdapter(Context context, List<Station> stations, List<Station> favorites) {
        this.context = context;
        this.stations = stations;
        this.allStations = stations;
        this.favorites = favorites;
    }

    /**
     * Returns an empty list when the key is absent or Gson yields null, so callers never receive
     * null.
     */
    public static ArrayList<Station> loadFavorites(Context context) {
        String json = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE).getString("FavouriteStations", null);
        ArrayList<Station> favorites = json == null ? null
                : new Gson().<ArrayList<Station>>fromJson(json, new TypeToken<ArrayList<Station>>(){}.getType());
        return favorites == null ? new ArrayList<Station>() : favorites;
    }

    /**
     * Adds the station to the favourites or takes it out, and saves the list.
     */
    public void setFavorite(Station station, boolean favorite) {
        // Matches by id rather than by object, because favourites read back from JSON are new
        // objects, not the ones in the station list.
        Station saved = findFavorite(station.id);
        // Adding an id already present, or removing one that is absent, changes nothing, so the
        // list never holds duplicates; the save below still runs.
        if (saved != null && !favorite) {
            favorites.remove(saved);
        } else if (saved == null && favorite) {
            favorites.add(station);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE).edit();
        // The whole list is rewritten on every call in its current order, which is the order the
        // favourites screen shows.
        editor.putString("FavouriteStations", new Gson().toJson(favorites));
        editor.apply();
        // Redraws the rows so the checkboxes match, and on the favourites screen a removed
        // station's row goes away.
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first favourite with that id, or null.
     */
    public Station findFavorite(int id) {
        for (Station favorite : favorites) {
            if (favorite.id == id) {
                return favorite;
            }
        }
        return null;
    }

    /**
     * Shows the station's logo from <api_domain>/images/stations/<api_pais>/.
     */
    public static void showLogo(Context context, ImageView view, Station station) {
        // With api_domain D and api_pais P, the address is D/images/stations/P/ followed by the
        // station's image name.
        String url = context.getResources().getString(R.string.api_domain) + "/images/stations/"
                + context.getResources().getString(R.string.api_pais) + "/" + station.getImageName();
        // The drawer icon shows until the logo has loaded.
        Picasso.get().load(url).placeholder(R.drawable.ic_drawer).into(view);
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    /**
     * The station's id, or -1 (no item) outside the list, as DynamicListView asks for neighbours.
     */
    @Override
    public long getItemId(int position) {
        // With 5 stations, positions -1 and 5 both give -1.
        return position < 0 || position >= stations.size() ? -1 : stations.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are station ids, so each id stays with its station when rows move or are filtered.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.station_row, parent, false);
        final Station station = stations.get(position);
        showLogo(context, (ImageView) row.findViewById(R.id.row_logo), station);
        ((TextView) row.findViewById(R.id.row_name)).setText(station.name);
        CheckBox favorite = (CheckBox) row.findViewById(R.id.row_favorite);
        // The row may be recycled; without detaching first, setChecked would fire the previous
        // station's listener and save a wrong favourite.
        favorite.setOnCheckedChangeListener(null);
        favorite.setChecked(findFavorite(station.id) != null);
        // The new listener captures this position's station, so a later tap saves the right one.
        favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                setFavorite(station, isChecked);
            }
        });
        return row;
    }

    /**
     * Keeps the stations whose name contains the text, ignoring case.
     */
    public class StationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint becomes the empty string, which every name contains, so it brings
            // back the full list.
            String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
            List<Station> found = new ArrayList<>();
            // Searches allStations rather than the current rows, so the list can widen again as
            // well as narrow as the text changes.
            for (Station station : allStations) {
                if (station.name.toLowerCase(Locale.getDefault()).contains(text)) {
                    found.add(station);
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the shown list is replaced; the favourites and allStations are left as they
            // were.
            stations = (List<Station>) results.values;
            notifyDataSetChanged();
        }
    }
}
