/*
 * Logs each report's URL with the HTTP status and body, or with the failure message when no answer
 * came.
 */
package app.radio.core.network;

import android.util.Log;

import app.network.callback.ListenReporter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Logs the API's answer to a listen or error report.
 */
public class ReportCallback implements Callback {
    public final ListenReporter owner;

    public ReportCallback(ListenReporter listenReporter) {
        owner = listenReporter;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() reads the whole body and closes it; a read error is thrown back to OkHttp.
        Log.i("ReportCallback", call.request().url() + " -> " + response.code() + " " + response.body().string());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("ReportCallback", call.request().url() + " failed: " + e.getMessage());
    }
}
