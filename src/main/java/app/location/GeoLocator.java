package app.location;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The device's country, and the screen that MainActivity opens at the next start.
 */
public class GeoLocator {

    public void saveCurrentScreen(Context context, int screen) {
        context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE).edit().putInt("CurrentScreen", screen).apply();
    }

    /**
     * The country of the mobile network, else of the SIM, else of the locale, in lower case.
     */
    public String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getNetworkCountryIso();
        if (country.isEmpty()) {
            country = telephonyManager.getSimCountryIso();
        }
        if (country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toLowerCase(Locale.US);
    }
}
