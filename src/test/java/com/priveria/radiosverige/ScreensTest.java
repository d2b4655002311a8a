package com.priveria.radiosverige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SearchView;

import com.priveria.radiosverige.listview.DynamicListView;
import com.priveria.radiosverige.player.PlayerService;
import com.priveria.radiosverige.stations.Station;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ui.top20.StationAdapter;

public class ScreensTest extends AppTest {

    public static void open(MainActivity main, int item) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void drawerOpensScreensAndTheLastIsOpenedAtTheNextStart() {
        MainActivity main = startMain().get();
        open(main, R.id.favorites_id);
        assertEquals("Favourites", main.getSupportActionBar().getTitle());
        assertFalse(main.toolbar.getMenu().findItem(R.id.menu_search).isVisible());
        assertSame(main.favoritesFragment, main.getSupportFragmentManager().findFragmentById(R.id.frame_container));
        open(main, R.id.stations_id);
        assertTrue(main.toolbar.getMenu().findItem(R.id.menu_search).isVisible());
        open(main, R.id.settings_id);
        assertEquals("Settings", main.getSupportActionBar().getTitle());
        assertSame(main.settingsFragment, main.getSupportFragmentManager().findFragmentById(R.id.frame_container));
        open(main, R.id.top20_id);
        assertEquals("Top 20", main.getSupportActionBar().getTitle());
        open(main, R.id.settings_id);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Top 20", again.getSupportActionBar().getTitle());
        assertSame(again.top20Fragment, again.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }

    @Test
    public void searchFiltersTheStationsAsYouType() {
        MainActivity main = startMain().get();
        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("t", false);
        waitFor("the filter", () -> list(main).getAdapter().getCount() == 3);
        search.setQuery("tva", false);
        waitFor("the filter", () -> list(main).getAdapter().getCount() == 1);
        assertEquals("Radio Tva", ((Station) list(main).getAdapter().getItem(0)).name);
    }

    @Test
    public void favouritesAreMarkedDraggedAndKeptInOrder() {
        MainActivity main = startMain().get();
        ((CheckBox) list(main).getChildAt(0).findViewById(R.id.row_favorite)).performClick();
        ((CheckBox) list(main).getChildAt(1).findViewById(R.id.row_favorite)).performClick();
        open(main, R.id.favorites_id);
        DynamicListView favourites = (DynamicListView) list(main);
        assertEquals(2, favourites.getAdapter().getCount());
        assertEquals("Radio Ett", ((Station) favourites.getAdapter().getItem(0)).name);

        // A long press on the first row, a drag below the second, and the release
        int x = favourites.getWidth() / 2;
        int y = favourites.getChildAt(0).getHeight() / 2;
        int rowHeight = favourites.getChildAt(0).getHeight();
        long down = SystemClock.uptimeMillis();
        favourites.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 3; step++) {
            favourites.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * rowHeight / 2 + 2, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        favourites.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 3 * rowHeight / 2 + 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Radio Fem", StationAdapter.loadFavorites(main).get(0).name);

        // Unmarked on the favourites screen, it leaves the list
        ((CheckBox) favourites.getChildAt(0).findViewById(R.id.row_favorite)).performClick();
        assertEquals(1, StationAdapter.loadFavorites(main).size());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Radio Ett", ((Station) list(again).getAdapter().getItem(0)).name);
    }

    @Test
    public void top20PlaysInRankOrderAndReportsTheListen() {
        api.listens.put(3, 5);
        api.listens.put(5, 2);
        MainActivity main = startMain().get();
        open(main, R.id.top20_id);
        assertEquals(3, ((Station) list(main).getAdapter().getItem(0)).id);
        assertEquals(5, ((Station) list(main).getAdapter().getItem(1)).id);
        assertEquals(1, ((Station) list(main).getAdapter().getItem(2)).id);
        PlayerService service = startService();
        tapRow(main, 0);
        waitFor("the listen to reach the API", () -> api.listens.get(3) == 6);
        waitFor("the player", () -> service.player != null && service.player.getPlaybackState() == 4);
    }

    @Test
    public void geoBlockedStationPlaysOnlyInTheAppsCountry() {
        MainActivity main = startMain().get();
        open(main, R.id.top20_id);
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkCountryIso("us");
        tapRow(main, 3);
        assertEquals(main.getString(R.string.geoblocked_toast), ShadowToast.getLatestToast().getView()
                .<android.widget.TextView>findViewById(R.id.warningToast).getText().toString());
        assertNull(main.currentStation);
        assertNull(api.listens.get(4));

        shadowOf(phone).setNetworkCountryIso("se");
        startService();
        tapRow(main, 3);
        assertEquals(4, main.currentStation.id);
        waitFor("the listen to reach the API", () -> api.listens.get(4) != null);
    }
}
