package com.priveria.radiosverige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.priveria.radiosverige.player.PlayerService;

import org.junit.Test;

public class PlaybackTest extends AppTest {

    @Test
    public void tappedStationPlaysInTheForegroundService() {
        MainActivity main = startMain().get();
        PlayerService service = startService();
        tapRow(main, 0);
        waitFor("the player to be ready", () -> service.player != null && service.player.getPlaybackState() == 4);
        assertTrue(api.requests.contains("GET /streams/ett.wav"));
        assertEquals("Radio Ett", ((TextView) main.findViewById(R.id.station_name)).getText().toString());
        assertEquals("Stockholm, Sverige", ((TextView) main.findViewById(R.id.station_description)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ac_botonpause).getVisibility());
        assertEquals(6969, shadowOf(service).getLastForegroundNotificationId());
    }
}
