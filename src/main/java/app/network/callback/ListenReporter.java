package app.network.callback;

import android.content.Context;

import app.radio.core.network.ReportCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends the app's requests to the API: the start requests carry its controllers to the callbacks,
 * and report() sends a listen of the Top 20.
 */
public class ListenReporter {
    public static final OkHttpClient client = new OkHttpClient();

    public final Context context;
    public Object lastUpdateController;
    public Object topStationsController;

    public ListenReporter(Context context) {
        this.context = context;
    }

    /**
     * Every API request passes through here: the API answers JSON.
     */
    public static Request prepareRequest(Request request) {
        return request.newBuilder().header("Accept", "application/json").build();
    }

    public void report(String url) {
        Request request = prepareRequest(new Request.Builder().url(url).get().build());
        client.newCall(request).enqueue(new ReportCallback(this));
    }
}
