/*
 * Checks the foreground notification that PlayerService shows while a station plays: its title and
 * loading text, its Pause/Play and Stop actions, and the large icon fetched from the API. It also
 * checks that broadcasts named after those actions drive the service. Each test starts
 * MainActivity and the service, taps the first row and waits on the player's state before reading
 * the notification.
 */
package com.priveria.radiosverige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.priveria.radiosverige.player.PlayerService;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class NotificationTest extends AppTest {

    /**
     * Reads the notification posted under id 6969, the id that PlaybackTest also expects for the
     * foreground notification.
     */
    public static Notification shown(MainActivity main) {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6969);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playingShowsTheStationItsStateAndLogo() {
        MainActivity main = startMain().get();
        PlayerService service = startService();
        tapRow(main, 0);
        // Read right after the tap, before the stream is ready, so it still shows the loading
        // text.
        Notification loading = shadowOf(service).getLastForegroundNotification();
        assertEquals("Radio Ett", loading.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Loading…", loading.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitFor("the player to be ready", () -> service.player.getPlaybackState() == 4);
        assertEquals("Pause", shown(main).actions[0].title.toString());
        assertEquals("Stop", shown(main).actions[1].title.toString());
        waitFor("the logo from the API", () -> {
            Bitmap logo = ((BitmapDrawable) shown(main).getLargeIcon().loadDrawable(main)).getBitmap();
            // Waits until the icon is a 48-pixel-wide bitmap whose top-left pixel is not
            // 0xFF1565C0.
            return logo != null && logo.getWidth() == 48 && logo.getPixel(0, 0) != 0xFF1565C0;
        });

        main.pauseButton.performClick();
        // Pausing from the activity relabels the notification's first action.
        assertEquals("Play", shown(main).actions[0].title.toString());
    }

    @Test
    public void itsButtonsReachTheService() {
        MainActivity main = startMain().get();
        PlayerService service = startService();
        tapRow(main, 0);
        waitFor("the player to be ready", () -> service.player.getPlaybackState() == 4);
        // Broadcasts are limited to the app's package; stop also releases the player and finishes
        // the activity.
        main.sendBroadcast(new Intent("pause").setPackage(main.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        main.sendBroadcast(new Intent("play").setPackage(main.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        main.sendBroadcast(new Intent("stop").setPackage(main.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.player);
        assertTrue(main.isFinishing());
    }
}
