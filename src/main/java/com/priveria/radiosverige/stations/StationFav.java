package com.priveria.radiosverige.stations;

public class StationFav extends Station {

    /**
     * Public and non-final, so any caller can reassign it after construction.
     */
    public int position;

    public StationFav(int id, String name, String url, String logoUrl, String image, int position) {
        // logoUrl is not passed on; the base station gets null in its place.
        super(id, name, url, null, image);
        this.position = position;
    }

}
