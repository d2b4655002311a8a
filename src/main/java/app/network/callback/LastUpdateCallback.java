package app.network.callback;

import android.util.Log;

import app.radio.core.database.FavoriteStore;
import app.radio.core.database.LastUpdateDbController;

import c.c.b.c.e.b.j3;

import com.priveria.radiosverige.R;
import com.priveria.radiosverige.SplashActivity;

import e.c0;
import e.e_2;
import e.f_2;
import e.s;
import e.w;
import e.y;
import e.z;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Handles the last-update response. It either starts a fresh download of the station list or
 * completes its side of the handshake with TopStationsCallback.
 */
public class LastUpdateCallback implements f_2 {
    public final ListenReporter owner;

    public LastUpdateCallback(ListenReporter listenReporter){
        owner = listenReporter;
    }

    @Override
    public void a(e_2 call, c0 response) {
        if (!response.l()) {
            // The exception is thrown and caught only to build log text. Processing continues, and
            // response.d decides the outcome.
            try {
                throw new IOException("Unexpected code." + "runGetLastUpdate" + response);
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code." + "runGetLastUpdate" + message);
                    j3.t(owner.context, "HttpRequestOK.class : IOException Unexpected code :." + "runGetTopEmisoras", "Exception-" + message + ("Response - \n" + response.d + response.g + response.h));
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code." + "runGetLastUpdate" + e.toString());
                    j3.t(owner.context, "HttpRequestOK.class : IOException Unexpected code :." + "runGetTopEmisoras", "Exception-" + e.toString() + ("Response - \n" + response.d + response.g + response.h));
                }
            }
        }

        s headers = response.g;
        for (int i = 0; i < headers.f(); i++) {
            Log.i("HttpRequestOK.class", headers.d(i) + ": " + headers.h(i));
        }

        int code = response.d;
        if (code == 200) {
            LastUpdateDbController controller = (LastUpdateDbController) owner.lastUpdateController;
            String body;
            try {
                body = response.h.C();
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + message);
                    j3.t(controller.favoriteStore.context, "DbController.onLastUpdateReponse.IOException", message);
                } else {
                    Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + e.toString());
                    j3.t(controller.favoriteStore.context, "DbController.onLastUpdateReponse.IOException", "Exception-" + e.toString() + ("Response - \n" + response.d + response.g + response.h));
                }
                body = null;
            }
            // A null date, including one from an unread body, takes the same path as a date that
            // is not newer.
            Date date = j3.q(body, controller.favoriteStore.context);
            // after() is strict, so a date equal to lastUpdate counts as up to date and triggers
            // no download.
            if (date != null && date.after(controller.lastUpdate)) {
                // Server data is newer than the local copy: download the station list again
                ListenReporter reporter = controller.reporter;
                // The URL has the shape domain/version/pais/country/emisoras, with each part taken
                // from string resources.
                String url = reporter.context.getResources().getString(R.string.api_domain) + "/"
                        + reporter.context.getResources().getString(R.string.api_version) + "/pais/"
                        + reporter.context.getResources().getString(R.string.api_pais) + "/emisoras";
                w.b_2 clientBuilder = new w.b_2();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // Both timeouts are given in milliseconds: 5000 and 10000, that is 5 and 10
                // seconds.
                clientBuilder.a(5000L, unit);
                clientBuilder.b(10000L, unit);
                w client = new w(clientBuilder);
                z.a_2 requestBuilder = new z.a_2();
                requestBuilder.f(url);
                requestBuilder.c();
                z request = ListenReporter.prepareRequest(requestBuilder.a());
                Log.d("HttpRequestOK.class", "MS connect " + client.y + " Ms Read " + client.z);
                e_2 stationsCall = client.a(request);
                // This branch leaves lastUpdateDone unset and notifies no listener from here.
                StationsCallback stationsCallback = new StationsCallback(reporter);
                ((y) stationsCall).a(stationsCallback);
            } else {
                FavoriteStore favoriteStore = controller.favoriteStore;
                // Finished is reported only when the top-stations callback has already set its
                // flag.
                favoriteStore.lastUpdateDone = true;
                if (favoriteStore.topStationsDone) {
                    ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFinished();
                }
            }
        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json." + "runGetLastUpdate" + response.d);
            j3.t(owner.context, "HttpRequestOK.class." + "runGetLastUpdate" + " : Invalid code in json", "Code in json - " + response.d + response.g + response.h);
            FavoriteStore favoriteStore = ((LastUpdateDbController)owner.lastUpdateController).favoriteStore;
            // A non-200 status still sets the flag so the other callback can report. Failure is
            // reported here when top stations are already done.
            favoriteStore.lastUpdateDone = true;
            if (favoriteStore.topStationsDone) {
                ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFailed();
            }
        }
    }

    /**
     * A failed call follows the same handshake as a non-200 status.
     */
    @Override
    public void b(e_2 call, IOException e) {
        Log.w("HttpRequestOK.class",
                "IOException try call." + "runGetLastUpdate" + " " + e.getMessage());
        FavoriteStore favoriteStore = ((LastUpdateDbController) owner.lastUpdateController).favoriteStore;
        favoriteStore.lastUpdateDone = true;
        if (favoriteStore.topStationsDone) {
            ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFailed();
        }
    }
}
