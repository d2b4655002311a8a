/*
 * Handles the reply to the top-stations request and stores the favourite stations it returns. On
 * HTTP 200 it parses a JSON envelope whose "code" must be 200 and whose "data" array lists
 * favourites. It then replaces every row of the emi_favorita table with the id and position of
 * each entry. It sets topStationsDone on the shared FavoriteStore, and if lastUpdateDone is
 * already set it calls the splash listener: finished when at least one row was saved, failed
 * otherwise. A non-200 status and transport failures set the same flag and report failure on the
 * same terms.
 */
package app.network.callback;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.radio.core.database.FavoriteStore;
import app.radio.core.database.TopStationsDbController;


import com.priveria.radiosverige.SplashActivity;
import com.priveria.radiosverige.stations.StationFav;


import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp calls this on its own background thread; owner supplies the Context and the
 * topStationsController, which is cast to TopStationsDbController.
 */
public class TopStationsCallback implements Callback {
    public final ListenReporter owner;

    public TopStationsCallback(ListenReporter listenReporter){
        owner = listenReporter;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // As with the last-update call, this is logging only; a 2xx status other than 200 is still
        // treated as a failure below.
        if (!response.isSuccessful()) {
            // The exception is thrown and caught at once only to build log text. The method then
            // carries on, and the status check on response.code() decides the outcome.
            try {
                throw new IOException("Unexpected code." + "runGetTopEmisoras" + response);
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code." + "runGetEmisoras" + message);
                    ResponseUtil.logError(owner.context, "HttpRequestOK.class : IOException Unexpected code :." + "runGetTopEmisoras", "Exception-" + message + ("Response - \n" + response.code() + response.headers() + response.body()));
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code." + "runGetEmisoras" + e.toString());
                    ResponseUtil.logError(owner.context, "HttpRequestOK.class : IOException Unexpected code :." + "runGetTopEmisoras", "Exception-" + e.toString() + ("Response - \n" + response.code() + response.headers() + response.body()));
                }
            }
        }

        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            Log.i("HttpRequestOK.class", headers.name(i) + ": " + headers.value(i));
        }

        int code = response.code();
        if (code == 200) {
            TopStationsDbController controller = (TopStationsDbController) owner.topStationsController;
            String body;
            try {
                // If reading fails the body becomes null, which leads to an empty list and so to
                // the failure notification.
                body = response.body().string();
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    Log.w("DBController.class", "DbController.onGetTopEmisorasResponse.IOException" + message);
                    ResponseUtil.logError(controller.favoriteStore.context, "DbController.onGetTopEmisorasResponse.IOException", message);
                } else {
                    Log.w("DBController.class", "DbController.onGetTopEmisorasResponse.IOException" + e.toString());
                    ResponseUtil.logError(controller.favoriteStore.context, "DbController.onGetTopEmisorasResponse.IOException", "Exception-" + e.toString() + ("Response - \n" + response.code() + response.headers() + response.body()));
                }
                body = null;
            }
            FavoriteStore favoriteStore = controller.favoriteStore;
            // The flag is set before parsing; every exception the parsing can throw is caught, so
            // the notification step at the end is still reached.
            favoriteStore.topStationsDone = true;
            Context context = favoriteStore.context;

            // Parse the favourite stations list; any failure yields an empty list
            ArrayList<StationFav> list = new ArrayList<>();
            if (body != null) {
                try {
                    // Expected shape, for example
                    // {"code":200,"data":[{"idEmiFavorita":7,"nombre":"A","url":"u","imagen":"i","favorita":3}]};
                    // a missing key makes getInt or getString throw JSONException.
                    JSONObject json = new JSONObject(body);
                    int jsonCode = json.getInt("code");
                    // This is the code inside the JSON body, checked separately from the HTTP
                    // status.
                    if (jsonCode == 200) {
                        JSONArray data = json.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            int id = item.getInt("idEmiFavorita");
                            // Encodes the string to UTF-8 bytes and decodes them with the platform
                            // default charset; on Android that default is UTF-8, so the text comes
                            // back unchanged.
                            String name = new String(item.getString("nombre").getBytes("UTF-8"));
                            String url = new String(item.getString("url").getBytes("UTF-8"));
                            String image = new String(item.getString("imagen").getBytes("UTF-8"));
                            int favorite = item.getInt("favorita");
                            // The fourth constructor argument is passed as null.
                            list.add(new StationFav(id, name, url, null, image, favorite));
                        }
                    } else {
                        Log.w("Utildata.class", "UtilData.jsonToStationList.Invalid code in json" + jsonCode);
                        ResponseUtil.logError(context, "UtilData.jsonToStationList.Invalid code in json", Integer.toString(jsonCode));
                        // Each failure path replaces the list, so entries parsed before a bad item
                        // are discarded rather than partly saved.
                        list = new ArrayList<>();
                    }
                } catch (JSONException e) {
                    String message = e.getMessage();
                    Log.w("Utildata.class", "UtilData.jsonToStationFavList.JSONException.Exception:" + message + ".Data:" + body);
                    ResponseUtil.logError(context, "UtilData.jsonToStationFavList.JSONException.Exception:", message + ".Data:" + body);
                    list = new ArrayList<>();
                } catch (UnsupportedEncodingException e) {
                    String message = e.getMessage();
                    Log.w("Utildata.class", "UtilData.jsonToStationList.UnsupportedEncodingException" + message);
                    ResponseUtil.logError(context, "UtilData.jsonToStationList.UnsupportedEncodingException", message);
                    list = new ArrayList<>();
                }
            } else {
                list = new ArrayList<>();
            }

            // Replace the stored favourites with the downloaded ones
            boolean saved;
            // An empty list leaves the stored rows untouched.
            if (list.size() > 0) {
                // The delete and each insert are separate statements, each synchronised on the
                // database object so other code locking the same instance is kept out.
                SQLiteDatabase database = favoriteStore.getWritableDatabase();
                synchronized (database) {
                    // The where clause "1" matches every row, so the whole table is cleared before
                    // the new rows go in.
                    database.delete("emi_favorita", "1", null);
                }
                for (int i = 0; i < list.size(); i++) {
                    StationFav fav = list.get(i);
                    // The writable database is fetched again for each row and used as the lock for
                    // that insert.
                    SQLiteDatabase writableDatabase = favoriteStore.getWritableDatabase();
                    synchronized (writableDatabase) {
                        ContentValues values = new ContentValues();
                        values.put("idEmiFavorita", Integer.valueOf(fav.id));
                        values.put("favorita", Integer.valueOf(fav.position));
                        // Only the id and fav.position (stored in the favorita column) are
                        // written; name, url and image are kept only in the in-memory list.
                        writableDatabase.insert("emi_favorita", null, values);
                    }
                    Log.i("DBController.class", "Inserting emifav" + list.get(i).name);
                }
                saved = true;
            } else {
                // The message says the station list was empty.
                Log.i("DBController.class", "La lista de emisoras estaba vac\u00eda");
                saved = false;
            }
            // saved is true exactly when at least one entry was parsed; the listener fires only if
            // the last-update step has already set its flag.
            if (saved) {
                FavoriteStore store = controller.favoriteStore;
                if (store.lastUpdateDone) {
                    ((SplashActivity.LoadListener) store.splashListener).onLoadFinished();
                }
            } else if (favoriteStore.lastUpdateDone) {
                // An empty list reports failed on the same terms.
                ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFailed();
            }
        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json." + "runGetTopEmisoras" + response.code());
            ResponseUtil.logError(owner.context, "HttpRequestOK.class." + "runGetTopEmisoras" + ": Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
            // Only this branch closes the response explicitly.
            response.close();
            FavoriteStore favoriteStore = ((TopStationsDbController)owner.topStationsController).favoriteStore;
            favoriteStore.topStationsDone = true;
            if (favoriteStore.lastUpdateDone) {
                ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFailed();
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("HttpRequestOK.class",
                "IOException try call." + "runGetTopEmisoras" + " " + e.getMessage());
        FavoriteStore favoriteStore = ((TopStationsDbController) owner.topStationsController).favoriteStore;
        favoriteStore.topStationsDone = true;
        if (favoriteStore.lastUpdateDone) {
            ((SplashActivity.LoadListener) favoriteStore.splashListener).onLoadFailed();
        }
    }
}
