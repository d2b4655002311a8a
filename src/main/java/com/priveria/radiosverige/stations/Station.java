/*
 * One station as the API and the stations table describe it. The constructor sets the main fields,
 * and the remaining fields are assigned afterwards by the code that reads the station.
 */
package com.priveria.radiosverige.stations;

public class Station {

    public int id;
    public String name;
    public String url;
    public String fallbackUrl;
    public String secondFallbackUrl;
    public String image;
    public String city;
    public String country;
    /**
     * 1 when the station only plays inside the app's country.
     */
    public int geoBlocked;
    /**
     * Not stored in the stations table; the constructor leaves them null.
     */
    public String songTitle;
    public String artist;

    public Station(int id, String name, String url, String fallbackUrl, String image) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.image = image;
    }

    /**
     * The logo's file name, under <api_domain>/images/stations/<api_pais>/.
     */
    public String getImageName() {
        return image;
    }
}
