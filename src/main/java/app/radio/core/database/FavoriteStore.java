/*
 * SQLite store, opened once per process through getInstance, with three tables: stations as last
 * downloaded, emi_favorita pairing a station id with its rank, and last_update holding one row of
 * epoch milliseconds. saveStations rewrites the stations and the date together. getAllStations and
 * getStations read stations back through readStation, and getLastUpdate feeds
 * LastUpdateDbController. The two volatile flags and splashListener are the shared state of the
 * start handshake: SplashActivity resets them on the main thread, and the start callbacks set them
 * from OkHttp's threads.
 */
package app.radio.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priveria.radiosverige.stations.Station;
import com.priveria.radiosverige.stations.StationFav;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's database: the stations of the API, the top stations (emi_favorita) and the date of
 * the last station download. It also carries the splash handshake between the two start callbacks.
 */
public class FavoriteStore extends SQLiteOpenHelper {

    /**
     * The single instance, built on the application context so it can outlive any activity.
     */
    public static FavoriteStore instance;

    public final Context context;
    public Object splashListener;
    /**
     * volatile so that a flag set by one OkHttp thread is seen by the callback that finishes on
     * another.
     */
    public volatile boolean lastUpdateDone = false;
    public volatile boolean topStationsDone = false;

    public FavoriteStore(Context context) {
        // Version 1 with an empty onUpgrade: only onCreate on a fresh database builds the schema.
        super(context, "radios.db", null, 1);
        this.context = context;
    }

    public static synchronized FavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stations (id INTEGER PRIMARY KEY, nombre TEXT, url TEXT, url2 TEXT, url3 TEXT,"
                + " imagen TEXT, ciudad TEXT, pais TEXT, geobloqueo INTEGER)");
        db.execSQL("CREATE TABLE emi_favorita (idEmiFavorita INTEGER, favorita INTEGER)");
        db.execSQL("CREATE TABLE last_update (fecha INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every station, by name.
     */
    public ArrayList<Station> getAllStations() {
        ArrayList<Station> list = new ArrayList<>();
        // ORDER BY nombre uses SQLite's default binary collation, so names sort case-sensitively:
        // "Zeta" comes before "alfa".
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM stations ORDER BY nombre", null);
        while (cursor.moveToNext()) {
            // A blank Station is filled by readStation; every column read there must be in the
            // result, or getColumnIndexOrThrow throws.
            list.add(readStation(cursor, new Station(0, null, null, null, null)));
        }
        cursor.close();
        return list;
    }

    /**
     * The top stations, in rank order, with what the stations table knows of each.
     */
    public ArrayList<StationFav> getStations() {
        ArrayList<StationFav> list = new ArrayList<>();
        // The inner join drops any ranked id that has no row in stations. Ascending favorita puts
        // rank 1 first.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT s.*, f.favorita FROM emi_favorita f"
                + " JOIN stations s ON s.id = f.idEmiFavorita ORDER BY f.favorita", null);
        while (cursor.moveToNext()) {
            int position = cursor.getInt(cursor.getColumnIndexOrThrow("favorita"));
            // readStation returns the object it was given, so passing a StationFav makes this cast
            // hold.
            list.add((StationFav) readStation(cursor, new StationFav(0, null, null, null, null, position)));
        }
        cursor.close();
        return list;
    }

    /**
     * Copies one stations row into the given object and returns that same object, so callers
     * choose Station or StationFav.
     */
    public Station readStation(Cursor cursor, Station station) {
        station.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        station.name = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
        station.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        station.fallbackUrl = cursor.getString(cursor.getColumnIndexOrThrow("url2"));
        station.secondFallbackUrl = cursor.getString(cursor.getColumnIndexOrThrow("url3"));
        station.image = cursor.getString(cursor.getColumnIndexOrThrow("imagen"));
        station.city = cursor.getString(cursor.getColumnIndexOrThrow("ciudad"));
        station.country = cursor.getString(cursor.getColumnIndexOrThrow("pais"));
        station.geoBlocked = cursor.getInt(cursor.getColumnIndexOrThrow("geobloqueo"));
        return station;
    }

    /**
     * Replaces the stored stations and records the date of this download, in one transaction.
     */
    public void saveStations(List<Station> stations, Date date) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete, the inserts and the new date commit together. An exception before
        // setTransactionSuccessful rolls back and leaves the previous list and date.
        db.beginTransaction();
        try {
            db.delete("stations", null, null);
            for (Station station : stations) {
                ContentValues values = new ContentValues();
                values.put("id", station.id);
                values.put("nombre", station.name);
                values.put("url", station.url);
                values.put("url2", station.fallbackUrl);
                values.put("url3", station.secondFallbackUrl);
                values.put("imagen", station.image);
                values.put("ciudad", station.city);
                values.put("pais", station.country);
                values.put("geobloqueo", station.geoBlocked);
                db.insert("stations", null, values);
            }
            // last_update keeps a single row: the old one is deleted before the new date is
            // inserted.
            db.delete("last_update", null, null);
            ContentValues values = new ContentValues();
            // Stored as epoch milliseconds, which getLastUpdate reads back with getLong.
            values.put("fecha", date.getTime());
            db.insert("last_update", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The date of the last station download; the epoch when there was none.
     */
    public Date getLastUpdate() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT fecha FROM last_update", null);
        // With no row, 0L gives 1970-01-01T00:00:00Z.
        Date date = new Date(cursor.moveToFirst() ? cursor.getLong(0) : 0L);
        cursor.close();
        return date;
    }
}
