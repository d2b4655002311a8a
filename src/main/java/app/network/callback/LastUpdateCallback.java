/*
 * Handles the reply to the request that reports when the server's station data last changed, and
 * decides whether a full station download is needed. On status 200 it reads a date from the body
 * and compares it with controller.lastUpdate. If the date is newer, it enqueues a GET for the
 * station list, handled by StationsCallback, and neither sets lastUpdateDone nor notifies the
 * splash listener. Otherwise it sets lastUpdateDone on the shared FavoriteStore. The two flags
 * lastUpdateDone and topStationsDone join this callback with TopStationsCallback, so only the one
 * that finds the other flag already set calls the splash listener.
 */
package app.network.callback;

import android.util.Log;

import app.radio.core.database.FavoriteStore;
import app.radio.core.database.LastUpdateDbController;


import com.priveria.radiosverige.R;
import com.priveria.radiosverige.SplashActivity;


import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp calls this on its own background thread, not on the Android main thread.
 */
public class LastUpdateCallback implements Callback {
    /**
     * Supplies the Context for error logging and the lastUpdateController, which every path here
     * casts to LastUpdateDbController.
     */
    public final ListenReporter owner;

    public LastUpdateCallback(ListenReporter listenReporter){
        owner = listenReporter;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // isSuccessful accepts any 2xx status, so a 204 skips this logging but still reaches the
        // failure branch below, because only 200 counts as success there.
        if (!response.isSuccessful()) {
            // The exception is thrown and caught only to build log text. Processing continues, and
            // response.code() decides the outcome.
            try {
                throw new IOException("Unexpected code." + "runGetLastUpdate" + response);
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code." + "runGetLastUpdate" + message);
                    ResponseUtil.logError(owner.context, "HttpRequestOK.class : IOException Unexpected code :." + "runGetTopEmisoras", "Exception-" + message + ("Response - \n" + response.code() + response.headers() + response.body()));
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code." + "runGetLastUpdate" + e.toString());
                    ResponseUtil.logError(owner.context, "HttpRequestOK.class : IOException Unexpected code :." + "runGetTopEmisoras", "Exception-" + e.toString() + ("Response - \n" + response.code() + response.headers() + response.body()));
                }
            }
        }

        // Headers are logged for every response, whatever its status.
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            Log.i("HttpRequestOK.class", headers.name(i) + ": " + headers.value(i));
        }

        int code = response.code();
        if (code == 200) {
            LastUpdateDbController controller = (LastUpdateDbController) owner.lastUpdateController;
            String body;
            try {
                // On an IOException the body stays null, and that null is passed on to
                // parseLastUpdateDate.
                body = response.body().string();
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + message);
                    ResponseUtil.logError(controller.favoriteStore.context, "DbController.onLastUpdateReponse.IOException", message);
                } else {
                    Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + e.toString());
                    ResponseUtil.logError(controller.favoriteStore.context, "DbController.onLastUpdateReponse.IOException", "Exception-" + e.toString() + ("Response - \n" + response.code() + response.headers() + response.body()));
                }
                body = null;
            }
            // A null date falls through to the up-to-date branch, so it marks the step done
            // instead of triggering a download.
            Date date = ResponseUtil.parseLastUpdateDate(body, controller.favoriteStore.context);
            // after() is strict: when the server date equals the stored one, no download starts.
            if (date != null && date.after(controller.lastUpdate)) {
                // Server data is newer than the local copy: download the station list again
                ListenReporter reporter = controller.reporter;
                // The path is built from resource strings, as
                // domain/version/pais/<country>/emisoras.
                String url = reporter.context.getResources().getString(R.string.api_domain) + "/"
                        + reporter.context.getResources().getString(R.string.api_version) + "/pais/"
                        + reporter.context.getResources().getString(R.string.api_pais) + "/emisoras";
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // The station download gets its own client, with a 5000 ms connect timeout and a
                // 10000 ms read timeout.
                clientBuilder.connectTimeout(5000L, unit);
                clientBuilder.readTimeout(10000L, unit);
                OkHttpClient client = clientBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                requestBuilder.get();
                Request request = ListenReporter.prepareRequest(requestBuilder.build());
                Log.d("HttpRequestOK.class", "MS connect " + client.connectTimeoutMillis() + " Ms Read " + client.readTimeoutMillis());
                Call stationsCall = client.newCall(request);
                StationsCallback stationsCallback = new StationsCallback(reporter);
                // enqueue returns at once; the download result is handled by StationsCallback on
                // another thread.
                stationsCall.enqueue(stationsCallback);
            } else {
                FavoriteStore favoriteStore = controller.favoriteStore;
                // The flag is set before the other flag is read, so whichever callback finishes
                // second sees both set and reports.
                favoriteStore.lastUpdateDone = true;
                if (favoriteStore.topStationsDone) {
                    ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFinished();
                }
            }
        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json." + "runGetLastUpdate" + response.code());
            ResponseUtil.logError(owner.context, "HttpRequestOK.class." + "runGetLastUpdate" + " : Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
            // Only this branch closes the response explicitly.
            response.close();
            FavoriteStore favoriteStore = ((LastUpdateDbController)owner.lastUpdateController).favoriteStore;
            favoriteStore.lastUpdateDone = true;
            if (favoriteStore.topStationsDone) {
                ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFailed();
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("HttpRequestOK.class",
                "IOException try call." + "runGetLastUpdate" + " " + e.getMessage());
        FavoriteStore favoriteStore = ((LastUpdateDbController) owner.lastUpdateController).favoriteStore;
        favoriteStore.lastUpdateDone = true;
        if (favoriteStore.topStationsDone) {
            ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFailed();
        }
    }
}
