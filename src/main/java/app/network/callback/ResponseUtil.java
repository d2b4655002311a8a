package app.network.callback;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start's helpers: error records and the date of a last-update answer.
 */
public class ResponseUtil {

    /**
     * Records an error of the API's data in the log, under the app's package.
     */
    public static void logError(Context context, String where, String detail) {
        Log.e(context.getPackageName(), where + ": " + detail);
    }

    /**
     * The date of a last-update body {"code":200,"fecha":"yyyy-MM-dd HH:mm:ss"} (UTC), or null
     * when the body is missing or not of that form.
     */
    public static Date parseLastUpdateDate(String body, Context context) {
        if (body == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(new JSONObject(body).getString("fecha"));
        } catch (JSONException | ParseException e) {
            logError(context, "ResponseUtil.parseLastUpdateDate", e + " in " + body);
            return null;
        }
    }
}
