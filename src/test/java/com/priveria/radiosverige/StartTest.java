package com.priveria.radiosverige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.network.callback.LastUpdateCallback;
import app.network.callback.ListenReporter;
import app.network.callback.TopStationsCallback;
import app.radio.core.database.FavoriteStore;
import app.radio.core.database.LastUpdateDbController;
import app.radio.core.database.TopStationsDbController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    /** The README's start: launcher, loading from the stand-in, MainActivity saved as target/start.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startLoadsStationsAndOpensMain() throws Exception {
        MainActivity main = startMain().get();
        assertEquals(6, FavoriteStore.getInstance(main).getAllStations().size());
        assertTrue(api.requests.contains("GET /v1/pais/se/emisoras"));
        waitFor("the logos", () -> api.requests.stream().filter(r -> r.startsWith("GET /images/")).count() >= 6);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aDateThatIsNotNewerDownloadsNothingAndTheApiDownStillOpensMain() {
        startApp();
        startApp();
        assertEquals(1, api.requests.stream().filter(r -> r.endsWith("/emisoras")).count());

        api.stop();
        Intent next = startApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.api_error), ShadowToast.getLatestToast().getView()
                .<TextView>findViewById(R.id.warningToast).getText().toString());
        assertEquals(6, FavoriteStore.getInstance(RuntimeEnvironment.getApplication()).getAllStations().size());
    }

    /** Each start callback finishes its side; whichever comes second tells the splash. */
    @Test
    public void theHandshakeOpensMainOnceInEitherOrder() {
        startApp();
        // The third time the top list comes last and empty: the stored stations stay
        for (int run = 0; run < 3; run++) {
            boolean topFirst = run == 0;
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
            FavoriteStore store = FavoriteStore.getInstance(splash);
            store.lastUpdateDone = false;
            store.topStationsDone = false;
            store.splashListener = splash.new LoadListener();
            ListenReporter reporter = new ListenReporter(splash);
            reporter.lastUpdateController = new LastUpdateDbController(store, reporter);
            reporter.topStationsController = new TopStationsDbController(store);
            Response lastUpdate = response("{\"code\":200,\"fecha\":\"2000-01-01 00:00:00\"}");
            String tva = "{\"idEmiFavorita\":2,\"nombre\":\"Radio Tva\",\"url\":\"u\",\"imagen\":\"p2.png\",\"favorita\":1}";
            Response top = response("{\"code\":200,\"data\":[" + (run == 2 ? "" : tva) + "]}");
            if (topFirst) {
                new TopStationsCallback(reporter).onResponse(null, top);
            }
            new LastUpdateCallback(reporter).onResponse(null, lastUpdate);
            if (!topFirst) {
                assertNull(shadowOf(splash).getNextStartedActivity());
                new TopStationsCallback(reporter).onResponse(null, top);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertEquals(2, store.getStations().get(0).id);
        }
    }

    public static Response response(String body) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1:8089/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("application/json"), body)).build();
    }
}
