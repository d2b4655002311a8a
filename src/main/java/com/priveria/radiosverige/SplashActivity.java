/*
 * Starts each launch's two API requests in parallel and opens MainActivity once both answers are
 * handled. It clears the shared handshake flags in the FavoriteStore singleton, gives the store a
 * LoadListener, and puts both database controllers on the one ListenReporter the callbacks reach.
 * The callbacks run on OkHttp's threads, and LoadListener moves the result onto the UI thread.
 */
package com.priveria.radiosverige;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.callback.LastUpdateCallback;
import app.network.callback.ListenReporter;
import app.network.callback.TopStationsCallback;
import app.radio.core.database.FavoriteStore;
import app.radio.core.database.LastUpdateDbController;
import app.radio.core.database.TopStationsDbController;

import okhttp3.Request;
import ui.toast.WarningToast;

/**
 * Launcher: asks the API for the date of its last update and for the top stations, then opens
 * MainActivity once both answers are handled.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        FavoriteStore favoriteStore = FavoriteStore.getInstance(getApplicationContext());
        // The singleton outlives an earlier launch in the same process, so stale flags must be
        // cleared before the requests start.
        favoriteStore.lastUpdateDone = false;
        favoriteStore.topStationsDone = false;
        favoriteStore.splashListener = new LoadListener();

        ListenReporter reporter = new ListenReporter(getApplicationContext());
        // Built before the requests, so it holds the stored date from before this launch's
        // download.
        reporter.lastUpdateController = new LastUpdateDbController(favoriteStore, reporter);
        reporter.topStationsController = new TopStationsDbController(favoriteStore);

        // Gives <api_domain>/<api_version>/pais/<api_pais>; /lastupdate and /top are appended to
        // it below.
        String api = getString(R.string.api_domain) + "/" + getString(R.string.api_version) + "/pais/"
                + getString(R.string.api_pais);
        ListenReporter.client.newCall(ListenReporter.prepareRequest(new Request.Builder().url(api + "/lastupdate").build()))
                .enqueue(new LastUpdateCallback(reporter));
        ListenReporter.client.newCall(ListenReporter.prepareRequest(new Request.Builder().url(api + "/top").build()))
                .enqueue(new TopStationsCallback(reporter));
    }

    /**
     * Told by the start callbacks, on OkHttp's threads, when both answers are handled.
     */
    public class LoadListener {
        public boolean done = false;

        /**
         * runOnUiThread moves the call off OkHttp's thread, so done is only read and set on the UI
         * thread.
         */
        public void onLoadFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openMain();
                }
            });
        }

        public void onLoadFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new WarningToast(getApplicationContext()).show(getString(R.string.api_error), Gravity.CENTER, Toast.LENGTH_LONG);
                    openMain();
                }
            });
        }

        /**
         * Both callbacks may see the other's flag set: MainActivity opens once.
         */
        public void openMain() {
            // A splash that is already closing opens nothing.
            if (!done && !isFinishing()) {
                done = true;
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }
    }
}
