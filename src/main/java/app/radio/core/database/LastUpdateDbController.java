/*
 * Ties the store and the reporter to the date of the last station download. That date is read
 * once, when the object is built, before this start's requests.
 */
package app.radio.core.database;

import app.network.callback.ListenReporter;

import java.util.Date;

public class LastUpdateDbController {
    public final FavoriteStore favoriteStore;
    public final Date lastUpdate;
    public final ListenReporter reporter;

    public LastUpdateDbController(FavoriteStore favoriteStore, ListenReporter reporter) {
        this.favoriteStore = favoriteStore;
        this.lastUpdate = favoriteStore.getLastUpdate();
        this.reporter = reporter;
    }
}
