/*
 * Robolectric tests of playing a station. They cover the tap-to-play path into PlayerService and
 * the screen's controls, the choice of renderer builder by stream kind, and the fallback URL. They
 * also cover the error report sent to the API when every URL fails, and pausing for calls and for
 * unplugged headphones. Other tests reuse the static play helper to get a station playing before
 * they act.
 */
package com.priveria.radiosverige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import app.radio.core.player.DashRendererBuilder;
import app.radio.core.player.DefaultRendererBuilder;

import com.priveria.radiosverige.player.PlayerService;
import com.priveria.radiosverige.stations.Station;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppTest {

    /**
     * Binds a fresh service, taps the row, then polls for up to 20 seconds through AppTest.waitFor
     * until the player exists and reports state 4; the test fails on timeout.
     */
    public static PlayerService play(MainActivity main, int row) {
        PlayerService service = startService();
        tapRow(main, row);
        waitFor("the player to be ready", () -> service.player != null && service.player.getPlaybackState() == 4);
        return service;
    }

    @Test
    public void tappedStationPlaysInTheForegroundServiceAndItsButtonsWork() {
        MainActivity main = startMain().get();
        PlayerService service = startService();
        tapRow(main, 0);
        // Right after the tap the progress bar shows; once the player is ready it hides and the
        // pause button shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ac_progressBar).getVisibility());
        waitFor("the player to be ready", () -> service.player != null && service.player.getPlaybackState() == 4);
        // The first row's stream was fetched from the local API.
        assertTrue(api.requests.contains("GET /streams/ett.wav"));
        assertEquals("Radio Ett", ((TextView) main.findViewById(R.id.station_name)).getText().toString());
        assertEquals("Stockholm, Sverige", ((TextView) main.findViewById(R.id.station_description)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ac_botonpause).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ac_progressBar).getVisibility());
        // The service runs in the foreground under notification id 6969.
        assertEquals(6969, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(service.isPlaying());

        // Pause and play act on the service at once and swap the visible button.
        main.pauseButton.performClick();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, main.playButton.getVisibility());
        main.playButton.performClick();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, main.pauseButton.getVisibility());
    }

    @Test
    public void eachKindOfStreamGetsItsBuilderAndAFailedOneFallsBack() {
        MainActivity main = startMain().get();
        PlayerService service = startService();
        tapRow(main, 3); // Radio Sex HLS, whose fallback is a plain stream
        // Only the HLS builder asks for the playlist's segments
        waitFor("an HLS segment", () -> api.requests.stream().anyMatch(r -> r.startsWith("GET /streams/sex/")));
        // The service moves to the fallback URL and now plays through the default builder.
        waitFor("the fallback to play", () -> service.player != null && service.player.rendererBuilder instanceof DefaultRendererBuilder
                && service.player.getPlaybackState() == 4);
        assertTrue(api.requests.contains("GET /streams/sex.wav"));
        tapRow(main, 5); // another station starts from its main URL again
        waitFor("the next station", () -> service.player != null && service.player.getPlaybackState() == 4);
        assertTrue(api.requests.contains("GET /streams/tva.wav"));
        // The new station's backup address is never requested, because its main URL plays.
        assertFalse(api.requests.contains("GET /streams/tva-backup.wav"));

        // Releasing first, then initializing with a .mpd address, checks that the DASH builder is
        // chosen; no wait for playback is needed.
        service.releasePlayer();
        service.initializePlayer(new Station(7, "Dash", "http://127.0.0.1:8089/streams/live.mpd", null, null));
        assertTrue(service.player.rendererBuilder instanceof DashRendererBuilder);
    }

    @Test
    public void aStationWhoseUrlsAllFailWarnsAndReportsTheError() {
        MainActivity main = startMain().get();
        PlayerService service = startService();
        main.playStation(new Station(8, "Silent", "http://127.0.0.1:8089/streams/missing-a.wav",
                "http://127.0.0.1:8089/streams/missing-b.wav", null));
        waitFor("the error report", () -> api.errors.size() == 1);
        // Both URLs are tried in turn; the request for the second shows that the fallback was
        // used.
        assertTrue(api.requests.contains("GET /streams/missing-b.wav"));
        // The report starts with the station's id.
        assertTrue(api.errors.get(0).startsWith("id_emisora=8, "));
        assertEquals(main.getString(R.string.station_error_desc), ShadowToast.getLatestToast().getView()
                .<TextView>findViewById(R.id.warningToast).getText().toString());

        // An error with no message is reported too, after the station's retries
        service.onError(new IOException());
        // The exception has no message, so the report's message field carries its string form,
        // java.io.IOException.
        service.onError(new IOException());
        waitFor("the second report", () -> api.errors.size() == 2);
        assertTrue(api.errors.get(1).contains("message=java.io.IOException"));
    }

    @Test
    public void aCallPausesAndItsEndResumesOnlyThatPause() {
        MainActivity main = startMain().get();
        PlayerService service = play(main, 0);
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback and shows the play button; the call's end resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, main.playButton.getVisibility());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        // When the user paused first, the call's end leaves playback paused.
        main.pauseButton.performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPaused());
    }

    @Test
    public void unpluggedHeadphonesPause() {
        MainActivity main = startMain().get();
        PlayerService service = play(main, 0);
        // The noisy broadcast pauses playback and counts it as a user pause (userPaused).
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        assertTrue(service.userPaused);
    }
}
