/*
 * Tests three MainActivity behaviours tied to the system. A ShowcaseView overlay appears under
 * battery saver and not again once hidden. Turning the screen off in device idle mode sends the
 * app home. The banner AdView sits in its container at the ad size's height.
 */
package com.priveria.radiosverige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OverlayTest extends AppTest {

    /**
     * Only the last child of the content view is checked; anything but a visible ShowcaseView
     * gives null.
     */
    public static ShowcaseView overlay(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof ShowcaseView && last.getVisibility() == View.VISIBLE ? (ShowcaseView) last : null;
    }

    @Test
    public void batterySaverOverlayShowsOnce() {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        MainActivity main = startMain().get();
        // With battery saver off, no overlay is shown.
        assertNull(overlay(main));
        shadowOf(power).setIsPowerSaveMode(true);
        // A new activity picks up power save mode, and the second of looper time lets the overlay
        // appear.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShowcaseView showcase = overlay(main);
        showcase.hide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The third activity is still in power save mode but must show nothing, because the
        // overlay was hidden once.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(overlay(main));
    }

    @Test
    public void screenOffInIdleModeSendsTheAppHome() {
        MainActivity main = startMain().get();
        PowerManager power = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        // Turning the screen off without idle mode starts no activity.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        // With idle mode on, the same broadcast starts an intent in the home category.
        shadowOf(power).setIsDeviceIdleMode(true);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(main.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theAdViewSitsInItsContainer() {
        MainActivity main = startMain().get();
        ViewGroup container = main.findViewById(R.id.ad_view_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        // The container is sized to the ad size's pixel height for this activity.
        assertEquals(((AdView) container.getChildAt(0)).adSize.getHeightInPixels(main), container.getHeight());
    }
}
