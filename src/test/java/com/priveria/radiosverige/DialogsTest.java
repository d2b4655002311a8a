/*
 * Robolectric tests for MainActivity's dialogs and drawer actions: exiting with the back key, the
 * sleep timer, the rate prompt with its preference counters, and the share and rate items. Each
 * test starts the app through AppTest.startMain and, where needed, gets a station playing with
 * PlaybackTest.play. It then finds a dialog fragment by tag, presses a button and idles the main
 * looper so the result is applied before asserting.
 */
package com.priveria.radiosverige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priveria.radiosverige.player.PlayerService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DialogsTest extends AppTest {

    /**
     * Idles first so that a dialog fragment committed just before has been added; a missing tag
     * ends in a NullPointerException.
     */
    public static AlertDialog dialog(MainActivity main, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Idles after the click so the button's handler, and any transaction it commits, has run.
     */
    public static void press(MainActivity main, String tag, int button) {
        dialog(main, tag).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backClosesTheDrawerThenAsksExitStayOrBackground() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // Playback runs so the test can check that leaving the screen does not stop it.
        PlayerService service = PlaybackTest.play(main, 0);
        main.drawerLayout.openDrawer(Gravity.START, false);
        main.onBackPressed();
        // Sixty 16 ms steps give about 960 ms of looper time, and computeScroll advances the
        // drawer after each step.
        for (int frame = 0; frame < 60; frame++) { // the drawer's closing animation
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.drawerLayout.computeScroll();
        }
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        // With the drawer open, back only closes it and shows no exit dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Salir"));

        main.onBackPressed();
        // Both the negative and the neutral buttons keep the activity open, and playback goes on.
        press(main, "Salir", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press(main, "Salir", DialogInterface.BUTTON_NEUTRAL);
        assertFalse(main.isFinishing());
        assertTrue(service.isPlaying());
        // Destroying the activity afterwards still leaves the service playing.
        controller.pause().stop().destroy(); // the system takes back the screen left behind
        assertTrue(service.isPlaying());

        // A fresh activity and service for the positive-button case.
        main = startMain().get();
        service = PlaybackTest.play(main, 0);
        main.onBackPressed();
        press(main, "Salir", DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // The positive button both finishes the activity and releases the player.
        assertNull(service.player);
    }

    @Test
    public void sleepTimerStopsPlaybackAndExitsAndSwitchingItOffCancels() {
        MainActivity main = startMain().get();
        PlayerService service = PlaybackTest.play(main, 0);
        // Turning the switch on opens the Sleep dialog with its minute choices.
        main.sleepSwitch.setChecked(true);
        ListView minutes = dialog(main, "Sleep").getListView();
        minutes.performItemClick(minutes.getChildAt(0), 0, 0); // 15 minutes
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing an entry starts the timer, keeps the switch on and shows the toolbar's sleep
        // item.
        assertTrue(main.sleepActive);
        assertTrue(main.sleepSwitch.isChecked());
        assertTrue(main.toolbar.getMenu().findItem(R.id.menu_sleep).isVisible());

        main.sleepSwitch.setChecked(false);
        // Sixteen minutes passes the end of the 15-minute timer, which must not fire once the
        // switch is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertFalse(main.isFinishing());

        // The toolbar item reopens the same dialog.
        main.onOptionsItemSelected(main.toolbar.getMenu().findItem(R.id.menu_sleep));
        minutes = dialog(main, "Sleep").getListView();
        minutes.performItemClick(minutes.getChildAt(1), 1, 1); // 30 minutes
        // After 29 minutes of the 30-minute timer the activity is still open; 2 more minutes, 31
        // in all, pass the end of the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(main.isFinishing());
        assertNull(service.player);
    }

    @Test
    public void afterEnoughPlaysAndDaysTheLikeDialogLeadsToTheStore() {
        MainActivity main = startMain().get();
        SharedPreferences rate = main.getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE);
        // Seeds version code 1, 59 launches and a first launch 11 days back (11 × 86,400,000 ms);
        // after the play below, the Like dialog is expected.
        rate.edit().putInt("pref_app_version_code", 1).putLong("launch_count", 59L)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 11 * 86400000L).commit();
        PlaybackTest.play(main, 0);
        assertEquals(main.getString(R.string.like_dialog_message),
                ((android.widget.TextView) dialog(main, "Like").findViewById(android.R.id.message)).getText().toString());
        // Yes on Like leads to the Rate dialog, whose positive button opens the store page and
        // sets dont_show_again.
        press(main, "Like", DialogInterface.BUTTON_POSITIVE);
        press(main, "Rate", DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.priveria.radiosverige", store.getDataString());
        assertTrue(rate.getBoolean("dont_show_again", false));
    }

    @Test
    public void anUpgradeResetsTheRateCounters() {
        MainActivity main = startMain().get();
        SharedPreferences rate = main.getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE);
        // With a stored version code of 0, the play resets the counters: launch_count ends at 1
        // and version code 1 is stored.
        rate.edit().putInt("pref_app_version_code", 0).putLong("launch_count", 30L).putBoolean("dont_show_again", true).commit();
        PlaybackTest.play(main, 0);
        assertEquals(1L, rate.getLong("launch_count", 0L));
        assertEquals(1, rate.getInt("pref_app_version_code", 0));
    }

    @Test
    public void shareAndRateFromTheDrawer() {
        MainActivity main = startMain().get();
        // Share opens a chooser around a share intent whose text is the store page address.
        ScreensTest.open(main, R.id.share_id);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.priveria.radiosverige", share.getStringExtra(Intent.EXTRA_TEXT));
        // Rate opens the store page directly, without a chooser.
        ScreensTest.open(main, R.id.rate_id);
        assertEquals("https://play.google.com/store/apps/details?id=com.priveria.radiosverige",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
