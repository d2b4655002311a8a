package ui.top20;

import com.priveria.radiosverige.stations.Station;

/**
 * Plays the station tapped in a list (MainActivity).
 */
public interface StationListener {
    void playStation(Station station);
}
