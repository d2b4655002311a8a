/*
 * Parses the station-list answer into Station objects and replaces the stored stations through the
 * FavoriteStore held by the owner's LastUpdateDbController. After a stored list, a bad answer or a
 * network error alike, it marks the last-update side done. Whichever of the two start callbacks
 * sets its flag second then tells SplashActivity's LoadListener, using this side's own outcome.
 */
package app.network.callback;

import android.util.Log;

import app.radio.core.database.FavoriteStore;
import app.radio.core.database.LastUpdateDbController;

import com.priveria.radiosverige.SplashActivity;
import com.priveria.radiosverige.stations.Station;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the station-list download that LastUpdateCallback starts when the server's data is
 * newer: stores the stations and the date, then completes the last-update side of the handshake.
 */
public class StationsCallback implements Callback {
    /**
     * Gives the context for error logs and the lastUpdateController that store() casts to
     * LastUpdateDbController.
     */
    public final ListenReporter owner;

    public StationsCallback(ListenReporter listenReporter) {
        owner = listenReporter;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Stays false unless the whole list is parsed and stored, so any parse error reports a
        // failed load.
        boolean saved = false;
        try {
            // A body that is not JSON, even with a non-200 status, throws JSONException and goes
            // to the catch below.
            JSONObject json = new JSONObject(response.body().string());
            if (response.code() == 200 && json.getInt("code") == 200) {
                JSONArray data = json.getJSONArray("data");
                ArrayList<Station> stations = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    // id, nombre and url are required: one item missing any of them throws, and no
                    // station of this answer is saved. The other text fields go through text() and
                    // may be null.
                    Station station = new Station(item.getInt("id"), item.getString("nombre"), item.getString("url"),
                            text(item, "url2"), text(item, "imagen"));
                    station.secondFallbackUrl = text(item, "url3");
                    station.city = text(item, "ciudad");
                    station.country = text(item, "pais");
                    // A missing geobloqueo counts as 0, not blocked.
                    station.geoBlocked = item.optInt("geobloqueo", 0);
                    stations.add(station);
                }
                // Stamps the device's current time, not a date taken from the server's answer.
                store().saveStations(stations, new Date());
                saved = true;
            } else {
                ResponseUtil.logError(owner.context, "StationsCallback.Invalid code", response.code() + " " + json);
            }
        } catch (IOException | JSONException e) {
            Log.w("StationsCallback", "Station list not read: " + e);
            ResponseUtil.logError(owner.context, "StationsCallback.onResponse", e.toString());
        }
        // Runs after both a stored list and a caught error, so the handshake is completed either
        // way.
        finish(saved);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("StationsCallback", "IOException try call.runGetEmisoras " + e.getMessage());
        finish(false);
    }

    /**
     * The item's text, or null where the API sends null or nothing.
     */
    public static String text(JSONObject item, String name) throws JSONException {
        return item.isNull(name) ? null : item.getString(name);
    }

    public FavoriteStore store() {
        return ((LastUpdateDbController) owner.lastUpdateController).favoriteStore;
    }

    /**
     * The last-update side of the handshake with TopStationsCallback.
     */
    public void finish(boolean saved) {
        FavoriteStore favoriteStore = store();
        favoriteStore.lastUpdateDone = true;
        if (favoriteStore.topStationsDone) {
            if (saved) {
                ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFinished();
            } else {
                ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFailed();
            }
        }
    }
}
