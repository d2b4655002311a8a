/*
 * Application subclass that, on startup, creates one banner AdView kept in a public field for the
 * app's screens to share. It sets the view's unit id from a string resource and sizes it with
 * buildAdSize; adsEnabled is a shared flag that starts true.
 */
package com.priveria.radiosverige;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class CustomApp extends MultiDexApplication {
	
	public AdView adView;
	public boolean adsEnabled=true;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Creamos la vista del anuncio
		adView = new AdView(getApplicationContext());
		adView.setAdUnitId(getString(R.string.admobUnitBanner));
		
        AdSize adsenseAdSize = buildAdSize();
        Log.i("App.class", "Width-" + adsenseAdSize.getWidth()+";Height-"+adsenseAdSize.getHeight()); // Imprimimos el tamaño del anuncio en LogCat
        adView.setAdSize(adsenseAdSize); // Definimos el tamaño del anuncio
	}
	
	public final AdSize buildAdSize() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		float widthPixels = dm.widthPixels;
		float density = dm.density;
		// Converts the system display width from pixels to density-independent units, truncating
		// the result: 1080 px at density 2.625 gives 411, which is then requested as an anchored
		// adaptive banner for the current orientation.
		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
}
