package com.priveria.radiosverige;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import apistub.ApiStub;
import com.priveria.radiosverige.player.PlayerService;
import app.radio.core.database.FavoriteStore;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app against the API stand-in (stubs/apistub) on this machine, as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public ApiStub api;

    @Before
    public void startApi() throws Exception {
        ShadowLog.stream = System.out;
        FavoriteStore.instance = null;
        // The phone creates the providers of the app's manifest
        Robolectric.setupContentProvider(PicassoProvider.class);
        api = ApiStub.start(8089);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Lets the main thread run until the condition holds, as the phone's would. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher and lets its loading finish; answers the activity it opens. */
    public static Intent startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        waitFor("the splash to open the next screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The phone's part in playStation: it creates the player service and binds MainActivity to it. */
    public static PlayerService startService() {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class), service.binder);
        return service;
    }

    /** The list that the screen shows. */
    public static ListView list(MainActivity main) {
        ViewGroup screen = (ViewGroup) ((ViewGroup) main.findViewById(R.id.frame_container)).getChildAt(0);
        return screen instanceof ListView ? (ListView) screen : (ListView) screen.findViewById(R.id.topemisorasListView);
    }

    /** Taps a row of the list that the screen shows. */
    public static void tapRow(MainActivity main, int position) {
        ListView list = list(main);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and opens the MainActivity that the splash asks for. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, startApp()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }
}
