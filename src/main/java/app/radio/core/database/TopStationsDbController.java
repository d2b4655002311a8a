/*
 * Holds the FavoriteStore for the top-stations side of the start; ListenReporter carries it as
 * topStationsController.
 */
package app.radio.core.database;

public class TopStationsDbController {
    public final FavoriteStore favoriteStore;

    public TopStationsDbController(FavoriteStore favoriteStore) {
        this.favoriteStore = favoriteStore;
    }
}
