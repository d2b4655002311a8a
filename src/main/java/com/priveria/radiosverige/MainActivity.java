/*
 * Runs the app's main screen: a navigation drawer swaps the stations, favorites, top-20 and
 * settings fragments, a bottom bar shows the chosen station with play and pause buttons, and the
 * application's shared ad view is placed in a container. Playback lives in PlayerService:
 * playStation starts and binds it, and serviceConnection receives the instance, restores the
 * station display and button state, and initializes the player when it is idle. The activity, the
 * fragments and the service reach each other through public fields such as playerService, bound,
 * currentStation, sleepActive and exiting, with the service given a back reference to this
 * activity. exitApp releases and stops the service, while onDestroy only unbinds unless the user
 * chose to exit. The "PriveRia" preferences keep the last screen and the current station id, and
 * each playStation call also advances the rate-app prompt counters.
 */
package com.priveria.radiosverige;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.material.navigation.NavigationView;
import com.radio.ui.dialogs.ConfirmDialog;
import com.radio.ui.dialogs.LikeDialogListener;
import com.radio.ui.dialogs.RateAppHelper;
import app.radio.core.player.MainListener;
import app.location.GeoLocator;
import com.radio.ui.settings.SettingsFragment;
import ui.showcase.ShowcaseTarget;
import com.radio.ui.sleep.SleepDialog;
import com.radio.ui.sleep.SleepListener;
import ui.top20.FavoritesFragment;
import ui.top20.StationAdapter;
import ui.top20.StationListener;
import ui.top20.StationsFragment;
import ui.top20.Top20Fragment;
import com.priveria.radiosverige.player.PlayerService;
import com.priveria.radiosverige.stations.Station;

/**
 * Acts as the station listener for the three list fragments, the sleep dialog's listener, the
 * drawer's item listener and the listener of the sleep switch in the drawer.
 */
public class MainActivity  extends AppCompatActivity implements MainListener,
        StationListener,
        SleepListener,
        NavigationView.OnNavigationItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    public Toolbar toolbar; //declaring the toolbar
    public DrawerLayout drawerLayout; //declaring drawer layout
    public NavigationView navigationView; //Declaring Navigation View
    /**
     * Only used to persist the selected screen index through saveCurrentScreen.
     */
    public GeoLocator navigationPrefs;
    /**
     * Set by playStation; serviceConnection passes it to initializePlayer when the service is
     * neither playing nor paused.
     */
    public Station currentStation;
    public StationsFragment stationsFragment;
    public FavoritesFragment favoritesFragment;
    public Top20Fragment top20Fragment;
    public SettingsFragment settingsFragment;
    /**
     * Set to true only by the exit choice in the back-press dialog; onDestroy reads it to decide
     * between a full exit and a plain unbind.
     */
    public Boolean exiting;
    /**
     * Removed from handler by cancelSleep.
     */
    public Runnable sleepRunnable;
    /**
     * Stays null until onServiceConnected runs, and is reset to null by exitApp; the play and
     * pause buttons and progressUpdater use it without a null check.
     */
    public PlayerService playerService = null;
    /**
     * Set only after onServiceConnected finishes, so an unbind is attempted only when a connection
     * was made.
     */
    public boolean bound = false;
    /**
     * Drives the sleep icon in the options menu and the checked state of the drawer switch.
     */
    public boolean sleepActive;
    /**
     * Passed to the sleep dialog as its starting value; cancelSleep resets it to 0.
     */
    public int sleepMinutes;
    /**
     * A Handler built with no Looper binds to the constructing thread's looper, which for an
     * activity is the main thread, so posted runnables run on the UI thread.
     */
    public final Handler handler;
    /**
     * Separate from handler so exitApp can remove progressUpdater without touching any sleep
     * callback.
     */
    public final Handler progressHandler;
    public Button playButton;
    public Button pauseButton;
    public SwitchCompat sleepSwitch;
    /**
     * The application object, which owns the single ad view reused across activity instances.
     */
    public CustomApp app;
    public FrameLayout adContainer;

    /**
     * The four fragments are created once per activity instance and reused on every drawer switch,
     * so each keeps its fields between screens.
     */
    public MainActivity(){
        stationsFragment = new StationsFragment();
        favoritesFragment = new FavoritesFragment();
        top20Fragment = new Top20Fragment();
        settingsFragment = new SettingsFragment();
        exiting = false;
        sleepActive = false;
        sleepMinutes = 0;
        handler = new Handler();
        progressHandler = new Handler();
    }

    //Receptor que manda la app a Home cuando el dispositivo entra en modo reposo
    public BroadcastReceiver idleReceiver = new BroadcastReceiver() {
        // isDeviceIdleMode exists only from API 23, which matches the M-or-later check under which
        // the receiver is registered.
        @TargetApi(23)
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looked up on each broadcast; the result is used without a null check in both
            // branches.
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // A broadcast with no action is ignored, which avoids calling equals on null.
            if(intent.getAction() != null) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.i("MainActivity.class","ACTION_SCREEN_OFF");
                    //Doze mode
                    if(pm.isDeviceIdleMode()){
                        Log.i("MainActivity.class","ACTION_SCREEN_OFF device in Idle mode. Move to back");

                        // Lanzamos el intent para mandar la app a Home.
                        Intent HomeActivity = new Intent(Intent.ACTION_MAIN);
                        // Launching the home category brings the launcher to the front; the
                        // activity is not finished and the service is not touched.
                        HomeActivity.addCategory( Intent.CATEGORY_HOME );
                        HomeActivity.setFlags(Intent. FLAG_ACTIVITY_NEW_TASK );
                        startActivity( HomeActivity );
                    }
                }
                // Both checks run in turn, but a broadcast carries one action, so at most one
                // branch acts per call.
                if(intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                    Log.i("MainActivity.class","ACTION_DEVICE_IDLE_MODE_CHANGED");
                    // Unlike the screen-off branch, this one also requires the screen to be
                    // non-interactive, so an idle-mode change while the user is using the device
                    // does nothing.
                    if(pm.isDeviceIdleMode() && !pm.isInteractive()) {
                        Log.i("MainActivity.class","ACTION_IDLE_MODE_CHANGED device in Idle mode. Move to back");

                        // Lanzamos el intent para mandar la app a Home.
                        Intent HomeActivity = new Intent(Intent.ACTION_MAIN);
                        HomeActivity.addCategory( Intent.CATEGORY_HOME );
                        HomeActivity.setFlags(Intent. FLAG_ACTIVITY_NEW_TASK );
                        startActivity( HomeActivity );
                    }
                }
            }
        }
    };

    /**
     * The order matters: window features must be requested before content is added, and the
     * fragment listeners must be set before selectDrawerItem attaches any fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestFeature throws once content has been set, so it comes before super.onCreate and
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        // Lets the fragments report station picks back to playStation.
        stationsFragment.stationListener = MainActivity.this;
        top20Fragment.stationListener = MainActivity.this;
        favoritesFragment.stationListener = MainActivity.this;

        setContentView(R.layout.main_fragment);

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The toggle ties the toolbar's hamburger icon to the drawer; syncState sets the icon to
        // match whether the drawer is open.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.open_drawer,R.string.close_drawer);
        this.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationPrefs = new GeoLocator();

        //Se comprueba la ultima pestaña visitada
        Context context = getApplicationContext();
        // The same "PriveRia" file holds Current_Station_Id, written by playStation and exitApp.
        SharedPreferences sharedPreferences = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        // The saved value is one of the small indices 0, 1 or 2 that selectDrawerItem writes, and
        // the switch there accepts these indices as well as menu ids, so the last list screen
        // reopens.
        if(sharedPreferences.contains("CurrentScreen")){
            selectDrawerItem(sharedPreferences.getInt("CurrentScreen",0));
        }
        else {
            selectDrawerItem(0);
        }

        //Se obtiene del menu el sleep switch
        Menu menu = navigationView.getMenu();
        // The sleep menu item's action view holds the switch; the activity listens to it through
        // onCheckedChanged.
        MenuItem menuItem = menu.findItem(R.id.sleep_id);
        sleepSwitch = ((SwitchCompat) menuItem.getActionView().findViewById(R.id.drawer_switch));
        sleepSwitch.setOnCheckedChangeListener(this);

        //Indicamos si se está en modo ahorro de energia
        //para informar al usuario en este caso
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode needs API 21, so older devices skip the notice.
        if ((pm != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            // singleShot keyed on the title string lets the showcase library show the
            // battery-saver notice at most once per install.
            if(pm.isPowerSaveMode()){
                //Se muestra solo si todavia no se ha mostrado; si no, se oculta
                new ShowcaseView.Builder(MainActivity.this)
                        .setTarget(Target.NONE)
                        .setContentTitle(getApplicationContext().getResources().getString(R.string.batterysaver_title))
                        .setContentText(getApplicationContext().getResources().getString(R.string.batterysaver_description))
                        .setShowcaseDrawer(new ShowcaseTarget(
                                getApplicationContext().getResources(),
                                getWindow().getDecorView().findViewById(android.R.id.content)))
                        .blockAllTouches()
                        .singleShot(R.string.batterysaver_title)
                        .build();
            }
        }

        //En Android 6 o superior se registra el receptor del modo reposo
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)){
            // Both screen-off and idle-mode-change broadcasts go to idleReceiver; onDestroy
            // unregisters under the same version check.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            registerReceiver(idleReceiver, filter);
            Log.i("MainActivity.class","Android 6 or greater detected. Registering idleReceiver");
        }

        // The cast assumes the manifest declares CustomApp as the application class, otherwise a
        // ClassCastException is thrown here.
        app = (CustomApp)getApplication();

        //Se obtiene el contenedor del anuncio.
        adContainer = (FrameLayout) this.findViewById(R.id.ad_view_container);
        //El anuncio se elimina de su padre para poder ser añadido
        if (app.adView.getParent() != null){
            ((ViewGroup) app.adView.getParent()).removeView(app.adView);
        }
        //Se ajusta el contenedor al tamaño del anuncio
        if(!app.adsEnabled){
            // The cast requires the container's parent to be a RelativeLayout; when adsEnabled is
            // false the container is given the ad size's pixel width and height.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
            AdSize adSize = app.buildAdSize();
            params.height = adSize.getHeightInPixels(app.getApplicationContext());
            params.width = adSize.getWidthInPixels(app.getApplicationContext());
            adContainer.setLayoutParams(params);
        }
        //Añadimos el anuncio
        adContainer.addView(app.adView);

        //Obtencion de los botones de play y stop
        playButton = (Button) this.findViewById(R.id.ac_botonplay);
        pauseButton = (Button) this.findViewById(R.id.ac_botonpause);
        // Clears the user-pause flag before starting, then swaps to the pause button at once
        // without waiting for the service to report.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerService.userPaused = false;
                playerService.startMediaPlayer();
                view.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the pause as user-chosen, then swaps to the play button.
                playerService.userPaused = true;
                playerService.pauseMediaPlayer();
                view.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Runs again after every invalidateOptionsMenu call, so the search item follows which fragment
     * is visible and the sleep item follows sleepActive.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem item1 = menu.findItem(R.id.menu_search);

        // Search is only offered on the stations list, since the filter below works on
        // stationsFragment's adapter.
        if (stationsFragment.isVisible()) {

            item1.setVisible(true);
            final SearchView searchView = (SearchView) item1.getActionView();
            searchView.setQueryHint(getResources().getString(R.string.actionbar_station_search));
            searchView.requestFocusFromTouch();

            // Expanding opens the search view and forces the keyboard; collapsing hides the
            // keyboard and clears the query.
            item1.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchView.onActionViewExpanded();
                    item.getActionView().setFocusable(true);
                    item.getActionView().requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
                        // the collapse handler does.
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Without a focused view there is no window token to hide the keyboard from,
                    // so the step is skipped.
                    if ((getCurrentFocus() != null) && (imm != null)){
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    item.getActionView().clearFocus();
                    // Clearing the text, when it was not already empty, calls onQueryTextChange
                    // with an empty string, which resets the filter to the full list.
                    searchView.setQuery("", true);
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView; filtering already
                    // happens on each keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    //Filtramos el listado de emisoras (mostramos solo aquellas que contengan el filtro)
                    StationAdapter stationAdapter = stationsFragment.stationAdapter;
                    // StationFilter is an inner class of the adapter, so it is created on the
                    // adapter instance and filters that adapter's list; typing "ab" keeps only
                    // stations whose text contains "ab", per the comment above.
                    stationAdapter.new StationFilter().filter(newText);
                    return false;
                }
            });

        } else {
            item1.setVisible(false);
        }

        // Only shown while a sleep timer is on; otherwise the item keeps whatever visibility the
        // menu resource gives it.
        if(sleepActive){
            MenuItem item2 = menu.findItem(R.id.menu_sleep);
            item2.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i("MainActivity.class", "onDestroy is called");
        // Mirrors the registration condition in onCreate, since unregistering a receiver that was
        // never registered throws.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)){
            unregisterReceiver(idleReceiver);
        }

        // Only an exit the user chose stops playback. A screen destroyed otherwise, as after
        // "run in background", only unbinds and leaves the started service playing.
        if (exiting) {
            // A second exitApp call after the dialog's own call finds playerService null and bound
            // false, so it only rewrites the station id and calls finish again.
            exitApp();
        } else if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.i("MainActivity.class", "onResume called");

    }

    @Override
    public void onPause() {

        super.onPause();

        // exiting is true only on the way out through exitApp, so the pause is not logged then.
        if(!exiting){
            Log.i("MainActivity.class", "En pausa");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("MainActivity.class", "OnStop Called");
    }

    /**
     * Activity.setTitle(int), used in selectDrawerItem, resolves the string and calls this method,
     * so titles always go to the support toolbar.
     */
    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Returning true marks the item as handled so the drawer shows it as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectDrawerItem(item.getItemId()); return true;
    }

    //Orden de elección de opciones
    public final void selectDrawerItem(int menuItem) {

        // Stays null for share, rate and unknown ids, which leaves the current fragment in place.
        Fragment fragment = null;
        final FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        // Small indices come from the saved CurrentScreen preference and menu ids from the drawer,
        // so each screen has two labels; for example an index of 1 and R.id.favorites_id both open
        // favorites.
        switch (menuItem) {

            case 0:
            case (R.id.stations_id):
                fragment = stationsFragment;
                navigationPrefs.saveCurrentScreen(getApplicationContext(),0);
                drawerLayout.closeDrawer(Gravity.START);
                setTitle(R.string.nav_stations);
                break;
            case (R.id.favorites_id):
            case 1:
                fragment = favoritesFragment;
                navigationPrefs.saveCurrentScreen(getApplicationContext(),1);
                drawerLayout.closeDrawer(Gravity.START);
                setTitle(R.string.nav_favorites);
                break;
            case (R.id.top20_id):
            case 2:
                fragment = top20Fragment;
                navigationPrefs.saveCurrentScreen(getApplicationContext(),2);
                drawerLayout.closeDrawer(Gravity.START);
                setTitle(R.string.nav_top20);
                break;
            // Settings is never saved as the current screen, so after visiting settings from
            // favorites the saved value stays 1 and favorites reopens next time.
            case 6:
            case (R.id.settings_id):
                fragment = settingsFragment;
                drawerLayout.closeDrawer(Gravity.START);
                setTitle(R.string.nav_settings);
                break;
            case (R.id.share_id):
                // Build the intent
                String link = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
                Intent compartirIntent = new Intent(Intent.ACTION_SEND);
                compartirIntent.setType("text/plain");
                compartirIntent.putExtra(Intent.EXTRA_TEXT, link);
                // Start the chooser
                startActivity(Intent.createChooser(compartirIntent, "Compartir con "));
                break;
            case (R.id.rate_id):
                final String appPackageName = this.getPackageName();
                try {
                    // With no app able to open the link, ActivityNotFoundException is caught and
                    // only logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    Log.e(MainActivity.class.getSimpleName(),"Error en método valorarApp");
                }
                break;
            default:
                break;

        }

        if (fragment != null) {
            fragmentManager = this.getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes whatever fragment was in frame_container; no back-stack entry is
            // added, so Back never returns to a previous screen and goes to onBackPressed instead.
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes Back first; only with the drawer closed is the exit dialog shown.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {

            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction fTransaction = fm.beginTransaction();
            Bundle args = new Bundle();
            args.putString("title", this.getResources().getString(R.string.exit_dialog_title));
            args.putString("message", this.getResources().getString(R.string.exit_dialog_message));
            args.putString("positiveButtonText", this.getResources().getString(R.string.exit_dialog_boton_exit));
            args.putString("negativeButtonText", this.getResources().getString(R.string.exit_dialog_boton_negative));
            args.putString("neutralButtonText", this.getResources().getString(R.string.exit_dialog_boton_run_background));

            // The dialog offers three choices: exit, cancel, or keep running in the background.
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(args);
            confirmDialog.listener = new ConfirmDialog.DialogListener() {
                @Override
                public void onPositive(Bundle args) {
                    // exiting is set before exitApp so the onDestroy that follows finish takes the
                    // full-exit path.
                    exiting = true;
                    exitApp();
                }

                @Override
                public void onNeutral() {
                    // Sends the whole task to the back without finishing, so the activity and its
                    // bound service stay alive.
                    moveTaskToBack(true);
                }

                @Override
                public void onNegative() {
                    //Nothing to do
                }
            };

            confirmDialog.show(fTransaction, "Salir");
        }

    }

    /**
     * Tears playback down in order: forget the station, stop progress updates, release the player,
     * stop the started service, drop the binding, then close the screen.
     */
    public final void exitApp(){
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("PriveRia", Context.MODE_PRIVATE).edit();
        // -1 records that no station is current.
        editor.putInt("Current_Station_Id", -1);
        editor.apply();
        final Intent playerServiceIntent = new Intent(this, PlayerService.class);
        // Removed first so a pending tick cannot run against playerService after it is set to null
        // below.
        progressHandler.removeCallbacks(progressUpdater);
        if(playerService != null){
            // The player is released before stopService so the service ends without an active
            // player.
            playerService.releasePlayer();
            playerService = null;
            this.stopService(playerServiceIntent);
        }
        // Unbinding as well as stopping is needed because a bound service is not destroyed while a
        // binding remains.
        if(bound){
            this.unbindService(serviceConnection);
            bound = false;
        }
        finish();
    }

    /**
     * Records the station, starts or binds the player service, switches the bar to loading, shows
     * the station's image and place, then advances the rate-app counters.
     */
    @TargetApi(16)
    public void playStation(final Station station){

        this.currentStation = station;
        SharedPreferences.Editor editor = getSharedPreferences("PriveRia", Context.MODE_PRIVATE).edit();
        editor.putInt("Current_Station_Id", station.id);
        editor.apply();

        Intent playerServiceIntent = new Intent(getApplicationContext(), PlayerService.class);

        // getRunningServices returns only the caller's own services on newer Android, which is all
        // this check needs to find PlayerService.
        boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (PlayerService.class.getName().equals(service.service.getClassName())) {
                    serviceRunning = true;
                }
            }
        }
        if (serviceRunning) {
            // An already-running service only needs binding; starting it again is skipped.
            this.bindService(playerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("MainActivity.class", "startForegroundService will be called");
                // On Android 8 and later a service started in the background must be started this
                // way and must call startForeground soon after starting.
                this.startForegroundService(playerServiceIntent);
            } else {
                Log.d("MainActivity.class", "startService will be called");
                this.startService(playerServiceIntent);
            }
            // Binding after starting keeps the service alive beyond the binding, so unbinding in
            // onDestroy does not stop playback.
            this.bindService(playerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        // Binding completes asynchronously, so on the first play playerService is still null here
        // and onServiceConnected starts the player with currentStation; on later plays the old
        // stream is released and the new one started directly.
        if(playerService != null){
            playerService.releasePlayer();
            playerService.initializePlayer(station);
        }

        // Shows the progress bar and hides both buttons until the service reports the playing or
        // paused state.
        updatePlaybackButtons(true,false);

        ImageView img = (ImageView) findViewById(R.id.station_image);
        TextView name = (TextView) findViewById(R.id.station_name);
        TextView country = (TextView) findViewById(R.id.station_description);
        // The image URL is the API domain, then "/images/stations/", then the country string
        // resource, then the station's image name.
        final String urlImagen = getResources().getString(R.string.api_domain)+ "/images/stations/" + getResources().getString(R.string.api_pais) +"/"+station.getImageName();

        RequestCreator request = Picasso.get().load(urlImagen);
        request.placeholder(R.drawable.ic_drawer);
        request.fit();
        // fit() sizes the image to the ImageView; the placeholder shows until loading ends.
        request.into(img, null);
        name.setText(station.name);
        // City and country are joined when both are present, for example city X and country Y give
        // "X, Y"; with only one it shows alone, and with neither the line is hidden.
        if((station.city != null) && (station.country != null)){
            country.setVisibility(View.VISIBLE);
            country.setText(station.city + ", " + station.country);
        }
        else if((station.city == null) && (station.country != null)){
            country.setVisibility(View.VISIBLE);
            country.setText(station.country);
        }
        else if((station.city != null) && (station.country == null)){
            country.setVisibility(View.VISIBLE);
            country.setText(station.city);
        }
        else{
            country.setVisibility(View.GONE);
        }

        // The playback bar becomes visible on the first play and is never hidden in the code
        // shown.
        RelativeLayout reproductor = findViewById(R.id.layout_playback_controls);
        reproductor.setVisibility(View.VISIBLE);

        //Se comprueba si hay que mostrar el dialogo de valoración
        RateAppHelper rateApp = new RateAppHelper(this);
        // With these values the prompt can appear only after 60 station plays and 10 days since
        // the first counted play.
        rateApp.minLaunchesUntilPrompt = 60L;
        rateApp.minDaysUntilPrompt = 10L;
        rateApp.showLikeDialog = true;
        rateApp.resetOnAppUpgrade = true;
        Log.d("RateApp", "Init RateApp");
        SharedPreferences.Editor rateEditor = rateApp.preferences.edit();

        //Version actual de la app
        Context appContext = rateApp.activity.getApplicationContext();
        // Stays 0 when the package lookup fails, so no upgrade is detected on that call.
        int versionCode = 0;
        if (appContext != null) {
            try {
                PackageManager packageManager = appContext.getPackageManager();
                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
                    if (packageInfo != null) {
                        versionCode = packageInfo.versionCode;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Utildata.class", "Unable to get application version code");
            }
        }

        //Si la app se ha actualizado se reinician las preferencias de valoración
        int savedVersionCode = rateApp.preferences.getInt("pref_app_version_code", -1);
        // A saved value of -1 means no version was stored yet, so the first run never resets; a
        // higher current version code clears the prefs_rate_app file.
        if (savedVersionCode != -1 && versionCode > savedVersionCode && rateApp.resetOnAppUpgrade) {
            rateApp.activity.getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE).edit().clear().apply();
            Log.d("RateApp", "Cleared RateApp shared preferences.");
        }
        // The current version code is stored every time so the next call compares against it.
        rateEditor.putInt("pref_app_version_code", versionCode);
        rateEditor.commit();

        // Once dont_show_again is set, nothing below runs and the counters stop advancing.
        if (!rateApp.preferences.getBoolean("dont_show_again", false)) {
            // Counts station plays rather than app launches, since this code runs on each
            // playStation call.
            long launchCount = rateApp.preferences.getLong("launch_count", 0L) + 1L;
            rateEditor.putLong("launch_count", launchCount);
            long firstLaunch = rateApp.preferences.getLong("date_firstlaunch", 0L);
            // The first counted play stamps the start time used by the day threshold.
            if (firstLaunch == 0L) {
                firstLaunch = System.currentTimeMillis();
                rateEditor.putLong("date_firstlaunch", firstLaunch);
            }
            if (launchCount >= rateApp.minLaunchesUntilPrompt) {
                // 10 days times 86,400,000 ms per day is 864,000,000 ms, so the prompt waits that
                // long after date_firstlaunch.
                if (System.currentTimeMillis() >= rateApp.minDaysUntilPrompt * 86400000L + firstLaunch) {
                    // The like dialog is shown first while showLikeDialog is on and
                    // dont_show_like_again is not set; otherwise the rate dialog is shown
                    // directly.
                    if (rateApp.showLikeDialog && !rateApp.preferences.getBoolean("dont_show_like_again", false)) {
                        Log.d("RateApp", "Creating do you like app dialog.");
                        FragmentTransaction likeTransaction = rateApp.activity.getSupportFragmentManager().beginTransaction();
                        Bundle likeArgs = new Bundle();
                        likeArgs.putString("title", rateApp.activity.getResources().getString(R.string.like_dialog_title));
                        likeArgs.putString("message", rateApp.activity.getResources().getString(R.string.like_dialog_message));
                        likeArgs.putString("positiveButtonText", rateApp.activity.getResources().getString(R.string.like_dialog_positive));
                        likeArgs.putString("negativeButtonText", rateApp.activity.getResources().getString(R.string.like_dialog_negative));
                        ConfirmDialog likeDialog = ConfirmDialog.newInstance(likeArgs);
                        likeDialog.listener = new LikeDialogListener(rateApp);
                        likeDialog.show(likeTransaction, "Like");
                    } else {
                        rateApp.showRateDialog();
                    }
                }
            }
            // Writes the incremented launch count and any new first-launch time.
            rateEditor.apply();
        }
    }

    //Asociacion de clases para estar conectados (services)
    public ServiceConnection serviceConnection = new ServiceConnection() {

        // Called on the main thread once binding succeeds; it hands the service this activity,
        // syncs the sleep switch, and restores the bar from the service's state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(MainActivity.class.getSimpleName(), "Media Player service connected");
            // The cast only works for a service in the same process that returns a
            // PlayerService.LocalBinder.
            PlayerService.LocalBinder myBinder = (PlayerService.LocalBinder) binder;
            playerService = myBinder.getService();
            playerService.activity = MainActivity.this;
            // The listener is detached so setChecked does not call onCheckedChanged, which would
            // open the sleep dialog or cancel the timer.
            sleepSwitch.setOnCheckedChangeListener(null);
            sleepSwitch.setChecked(sleepActive);
            sleepSwitch.setOnCheckedChangeListener(MainActivity.this);

            // After the activity is recreated while the service keeps playing, the bar is refilled
            // from the service's station rather than from currentStation, which is null in a new
            // activity instance.
            if((playerService.isPaused()) || (playerService.isPlaying())){

                Station station = playerService.currentStation;
                ImageView img = (ImageView) findViewById(R.id.station_image);
                TextView name = (TextView) findViewById(R.id.station_name);
                TextView country = (TextView) findViewById(R.id.station_description);
                final String urlImagen = getApplicationContext().getResources().getString(R.string.api_domain)+ "/images/stations/" + getApplicationContext().getResources().getString(R.string.api_pais) +"/"+ station.getImageName();
                RequestCreator request = Picasso.get().load(urlImagen);
                request.placeholder(R.drawable.ic_drawer);
                request.fit();
                request.into(img, null);
                name.setText(playerService.currentStation.name);
                if((station.city != null) && (station.country != null)){
                    country.setVisibility(View.VISIBLE);
                    country.setText(station.city + ", " + station.country);
                }
                else if((station.city == null) && (station.country != null)){
                    country.setVisibility(View.VISIBLE);
                    country.setText(station.country);
                }
                else if((station.city != null) && (station.country == null)){
                    country.setVisibility(View.VISIBLE);
                    country.setText(station.city);
                }
                else{
                    country.setVisibility(View.GONE);
                }
            }

            // Playing shows pause, paused shows play; an idle service gets the player started with
            // currentStation, and the bar stays in its loading state.
            if(playerService.isPlaying()){
                updatePlaybackButtons(false,false);
            }
            else if(playerService.isPaused()){
                updatePlaybackButtons(false,true);
            }
            else{
                playerService.initializePlayer(currentStation);
            }
            // Set last, so exitApp and onDestroy unbind only after a completed connection.
            bound = true;
        }

        // Called when the service's process is lost, not on unbindService; playerService keeps its
        // old reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            Log.d(MainActivity.class.getSimpleName(), "Servicio media player desconectado");
            Toast.makeText(getApplicationContext(), "Servicio MediaPlayer desconectado", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The first flag wins: true shows only the progress bar; when false, a true second flag shows
     * play and a false one shows pause.
     */
    public void updatePlaybackButtons(boolean estaCargando, boolean estaParado){

        if(!estaCargando){
            if(estaParado){
                findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
                findViewById(R.id.ac_botonpause).setVisibility(View.GONE);
                findViewById(R.id.ac_botonplay).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
                findViewById(R.id.ac_botonpause).setVisibility(View.VISIBLE);
                findViewById(R.id.ac_botonplay).setVisibility(View.GONE);
            }
        }
        else{
            findViewById(R.id.ac_progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.ac_botonpause).setVisibility(View.GONE);
            findViewById(R.id.ac_botonplay).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the sleep dialog from the toolbar icon, starting at the current minutes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_sleep) {
            // open sleep dialog
            Log.d("MainActivity.class", "Sleep selected in action bar");
            FragmentManager fm = this.getSupportFragmentManager();
            Bundle args = new Bundle();
            args.putString("title", this.getResources().getString(R.string.sleep_dialog_tittle));
            args.putInt("sleepTime", sleepMinutes);
            // The activity is passed as the dialog's SleepListener.
            SleepDialog sleepDialog = SleepDialog.newInstance(this, args);
            sleepDialog.show(fm, "Sleep");
            return true;
        }

        // Other items, such as search, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Once posted, it reposts itself every 1000 ms while the service is playing or paused and
     * stops when neither holds; it reads playerService without a null check.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(playerService.isPlaying()){
                progressHandler.postDelayed(progressUpdater, 1000);
            }
            else if(playerService.isPaused()){
                progressHandler.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public void onSleepFinished(){
    }

    /**
     * Removes the pending sleep callback, resets the timer state, and hides the sleep icon.
     */
    public void cancelSleep(){

        Log.d(MainActivity.class.getSimpleName(), "Sleep desactivado");
        handler.removeCallbacks(sleepRunnable);
        sleepActive = false;
        sleepMinutes = 0;
        drawerLayout.closeDrawer(Gravity.START);
        // The switch is unchecked with its listener detached so that onCheckedChanged does not
        // call cancelSleep again.
        sleepSwitch.setOnCheckedChangeListener(null);
        sleepSwitch.setChecked(false);
        sleepSwitch.setOnCheckedChangeListener(MainActivity.this);
        // Rebuilds the options menu so onCreateOptionsMenu runs again and the sleep item is no
        // longer made visible.
        invalidateOptionsMenu();
    }

    /**
     * Only fires for user-driven changes, because the code paths that set the switch detach this
     * listener first.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Checking opens the sleep dialog prefilled with sleepMinutes; unchecking cancels any
        // running timer.
        if (isChecked) {
            Log.d("MainActivity.class", "Sleep enabled in drawer layout");
            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.sleep_dialog_tittle));
            args.putInt("sleepTime", sleepMinutes);
            SleepDialog sleepDialog = SleepDialog.newInstance(this, args);
            sleepDialog.show(getSupportFragmentManager(), "Sleep");
        }
        else {
            Log.d("MainActivity.class", "Sleep disabled in drawer layout");
            cancelSleep();
        }

    }

    /**
     * Makes the switch match sleepActive without triggering onCheckedChanged; for example, with
     * sleepActive true and the switch off, it is checked silently, and a switch that already
     * matches is left alone.
     */
    public void syncSleepSwitch() {

        if (sleepActive && !sleepSwitch.isChecked()) {
            sleepSwitch.setOnCheckedChangeListener(null);
            sleepSwitch.setChecked(true);
            sleepSwitch.setOnCheckedChangeListener(MainActivity.this);
        }
        else if (!sleepActive && sleepSwitch.isChecked()) {
            sleepSwitch.setOnCheckedChangeListener(null);
            sleepSwitch.setChecked(false);
            sleepSwitch.setOnCheckedChangeListener(MainActivity.this);
        }
    }

}
