/*
 * Runs radio playback as a bound, sticky Android service that builds a RadioPlayer for a Station
 * and steps through the station's fallback URLs when the player reports errors. Clients bind
 * through LocalBinder and send play, pause or exit commands through static handlers that
 * onStartCommand creates; incoming calls, audio becoming noisy and notification actions also pause
 * or resume playback. initializePlayer acquires Wi-Fi and wake locks, goes foreground with a
 * notification and registers the noisy receiver, and releasePlayer undoes these and marks the
 * player for reload. The activity field must hold a MainActivity, because most callbacks cast it
 * to update the UI.
 */
package com.priveria.radiosverige.player;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.library.base.common.internal.util.UrlResolver;
import app.network.callback.ListenReporter;
import app.radio.core.network.ReportCallback;
import app.radio.core.player.DashRendererBuilder;
import app.radio.core.player.DefaultRendererBuilder;
import app.radio.core.player.DrmCallback;
import app.radio.core.player.HlsRendererBuilder;
import app.radio.core.player.MainListener;
import app.radio.core.player.RadioPlayer;
import ui.toast.WarningToast;

import com.priveria.radiosverige.MainActivity;
import com.priveria.radiosverige.R;
import com.priveria.radiosverige.notification.PlayerNotificationManager;
import com.priveria.radiosverige.stations.Station;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateException;

/**
 * Implements RadioPlayer.Listener so onError and onStateChanged receive player events once
 * initializePlayer adds this service to the player's listeners.
 */
public class PlayerService extends Service implements RadioPlayer.Listener {

    /**
     * Returned on every bind; in-process clients call getService on it to reach this instance
     * directly.
     */
    public final Binder binder = new LocalBinder();

    public RadioPlayer player;

    /**
     * Static and null until the first onStartCommand; each message's obj must be a String that
     * matches the play or pause resource text, compared ignoring case.
     */
    public static Handler playPauseHandler;
    /**
     * Any message sent here releases the player and makes the activity exit, whatever the message
     * holds.
     */
    public static Handler exitHandler;


    /**
     * Set on each initializePlayer so onStateChanged can log how many milliseconds each state
     * change took after the build started.
     */
    public long playbackStartTime;





    /**
     * True means the next initializePlayer rebuilds the renderers; set by releasePlayer and when a
     * new player is created, cleared after a build.
     */
    public boolean needsReload = true;
    public Station currentStation = null;
    public MainListener activity;
    /**
     * Counts consecutive errors for the current station; maxRetries is 2 when both fallback URLs
     * exist, else 1, and onError gives up once the count exceeds it.
     */
    public int retryCount = 0;
    public int maxRetries = 1;
    /**
     * -1 means no station has been initialized yet, so the first initializePlayer always resets
     * the retry count.
     */
    public int lastStationId = -1;

    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;
    /**
     * Records whether the last pause came from the user or from the noisy receiver; it starts true
     * so an idle call state alone never starts playback.
     */
    public Boolean userPaused = true;

    public PlayerNotificationManager notificationManager = null;


    public TelephonyManager telephonyManager;
    public IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    public BecomingNoisyReceiver noisyReceiver = new BecomingNoisyReceiver();
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both pause only a playing player and mark the pause as not the
            // user's; idle resumes only such a pause, so a user who paused before the call stays
            // paused after it.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: Pause music
                if (player != null && isPlaying()) {
                    userPaused = false;
                    pauseMediaPlayer();
                    ((MainActivity) activity).updatePlaybackButtons(false,true);
                    Log.i("PlayerService", "State : RING RING");
                }
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold: Pause
                if (player != null && isPlaying()) {
                    userPaused = false;
                    pauseMediaPlayer();
                    ((MainActivity) activity).updatePlaybackButtons(false,true);
                    Log.i("PlayerService", "State : OFFHOOK");
                }
            }if (state == TelephonyManager.CALL_STATE_IDLE) {
                //Call ended or rejected
                if (player != null && isPaused() && !userPaused) {
                    startMediaPlayer();
                    Log.i("PlayerService", "State : IDLE");
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    /*****VERIFICA LLAMADA ***/
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Listening starts here and stops in onDestroy by passing LISTEN_NONE for the same
        // listener.
        telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /*****CheckLLAMADA ***/
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Releasing here also drops the foreground notification and both locks if playback was
        // still running.
        releasePlayer();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both handlers are recreated on every start command, replacing the earlier ones, and run
        // on the main thread where onStartCommand is called.
        playPauseHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                String command = (String) msg.obj;
                // Play clears userPaused even with no player, while pause is ignored unless a
                // player exists.
                if (command.equalsIgnoreCase(getResources().getString(R.string.play))) {
                    userPaused = false;
                    // Play does not need a player. startMediaPlayer builds one from the current
                    // station, which must already be set.
                    startMediaPlayer();
                } else if (player !=null && command.equalsIgnoreCase(getResources().getString(R.string.pause))) {
                    userPaused = true;
                    pauseMediaPlayer();
                    ((MainActivity) activity).updatePlaybackButtons(false,true);

                }
                Log.d("PlayerService", "@onStartCommand.PLAY_PAUSE_HANDLER: " + command);
                return false;
            }
        });
        exitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                releasePlayer();
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.exiting = true;
                mainActivity.exitApp();
                Log.d("PlayerService", "@onStartCommand.EXIT_HANDLER: " + msg.obj);
                return false;
            }
        });

        try {
            // Created once and kept across start commands; initializePlayer, pauseMediaPlayer and
            // startMediaPlayer dereference it, so a start command must come before playback.
            if (notificationManager == null) {
                notificationManager = new PlayerNotificationManager(this);
                Log.d("PlayerService", "@onStartCommand:Notification call");
            } else
                Log.d("PlayerService", "@onStartCommand:Notification not called");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        Log.d("PlayerService", "@onStartCommand:START_STICKY");
        // Asks the system to recreate the service if its process is killed while started.
        return START_STICKY;
    }


    @Override
    public void onError(Exception e) {
        String errorMessage = "@onError" + ":" + currentStation.id + "-" + currentStation.name + "-" + UrlResolver.resolve(currentStation.url);
        Log.d("PlayerService", errorMessage);

        // Counting before the rebuild lets initializePlayer pick the URL by count: with both
        // fallbacks the first error plays fallbackUrl, the second secondFallbackUrl, and the third
        // (3 > 2) reports. With no fallbacks the primary URL is retried once.
        retryCount++;
        releasePlayer();
        if (retryCount <= maxRetries) {
            player = null;
            initializePlayer(currentStation);
        } else {
            // The station gets its retries again the next time it is played.
            retryCount = 0;
            // After the retries run out, the error is reported: a form with station id, device
            // maker and model, message, stack trace and API level is POSTed to
            // api_domain/api_version/error.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            int id_e = currentStation.id;
            String exception = errors.toString();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            String manufacturer = Build.MANUFACTURER;
            String device = Build.MODEL;
            int api = Build.VERSION.SDK_INT;
            //Creacion de un objeto RequestBody
            FormBody.Builder formBody = new FormBody.Builder();

            formBody.add("id_emisora", Integer.toString(id_e));
            formBody.add("manufacturer", manufacturer);
            formBody.add("device", device);
            formBody.add("message", message);
            formBody.add("stacktrace", exception);
            formBody.add("api", String.valueOf(api));
            //Instancia del objeto RequestBody
            FormBody body = formBody.build();

            // The warning toast is shown before the report is sent, so it appears even if building
            // the request fails.
            WarningToast warningToast = new WarningToast(getApplicationContext());
            warningToast.show(getResources().getString(R.string.station_error_desc), Gravity.CENTER, Toast.LENGTH_LONG);

            //bloc Try/Catch que crea la ruta de envio
            ListenReporter listenReporter = new ListenReporter(getApplicationContext());
            try{
                //ruta que llevara en RequestBody
                String route = getResources().getString(R.string.api_domain) + "/" + getResources().getString(R.string.api_version) + "/error";

                Request.Builder builder = new Request.Builder();
                builder.url(route);
                builder.method("POST", body);

                Request request = ListenReporter.prepareRequest(builder.build());
                Call call = ListenReporter.client.newCall(request);
                // enqueue runs the request asynchronously, so onError returns without waiting for
                // the report.
                call.enqueue(new ReportCallback(listenReporter));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ((MainActivity) activity).findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
            Log.e("PlayerService", message);
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The numeric states are mapped only for the log text; only the ready state has effects
        // beyond logging.
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
     switch (playbackState) {
            case 3:
                text += "buffering";
                break;
            case 2:
                text += "preparing";
                break;
            case 4:
                text += "ready";
                //**Notification View UPDATE**//
                notificationManager.updateNotification();
                ((MainActivity) activity).progressHandler.removeCallbacks(((MainActivity) activity).progressUpdater);
                if (!((MainActivity) activity).exiting)
                    ((MainActivity) activity).updatePlaybackButtons(false,false);
                else {
                    // If the activity is exiting when playback becomes ready, the player is
                    // released through the activity's service reference instead of updating
                    // buttons.
                    if (((MainActivity) activity).playerService != null) {
                        ((MainActivity) activity).playerService.releasePlayer();
                    }
                }

                break;
            case 1:
                text += "idle";
                break;
            case 5:
                text += "ended";
                break;
            default:
                text += "unknown";
                break;
        }
        Log.d("PlayerService", "@onStateChanged" + text + ", Ms Time=" + String.valueOf(System.currentTimeMillis() - playbackStartTime));
    }


    /**
     * Builds or reuses the player for a station, chooses the URL from the retry count, starts
     * playback and goes foreground; the station and its url and name must be non-null.
     */
    public void initializePlayer(Station station) {

        int contentType;
        this.currentStation = station;

        // The count is reset when the station changes, and by onError once the retries are used
        // up, so retries of the same station keep stepping through the fallbacks.
        if (lastStationId == -1 || lastStationId != station.id) {
            lastStationId = station.id;
            retryCount = 0;
        }

        String url = UrlResolver.resolve(station.url);
        if (station.fallbackUrl != null && station.secondFallbackUrl != null) {
            maxRetries = 2;
            Log.d("PlayerService", "@initializePlayer.N\u00famero de urls :" + 3);
        } else {
            maxRetries = 1;
        }
        // URL choice: count 0 plays the primary URL, 1 the fallback, and 2 the second fallback if
        // each is set, otherwise the primary URL.
        if (retryCount == 1 && station.fallbackUrl != null) {
            url = UrlResolver.resolve(station.fallbackUrl);
            Log.d("PlayerService", "@initializePlayer.N\u00famero de urls :" + 2);
        } else if (retryCount == 2 && station.secondFallbackUrl != null) {
            url = UrlResolver.resolve(station.secondFallbackUrl);
        }
        Log.d("PlayerService", "@initializePlayer.La url a reproducir es : " + url);
        playbackStartTime = System.currentTimeMillis();

        // The type is chosen by substring anywhere in the URL, so "…/live.m3u8?token=x" is HLS;
        // the three values only select a builder below, so the default branch is never reached.
        if (url.contains("m3u8")) {
            contentType = 2; // HLS

        } else if (url.contains(".mpd")) {
            contentType = 0; // DASH

        } else {
            contentType = 3; // other streams
        }

        Uri uri = Uri.parse(url).buildUpon().build();

        // Non-HLS streams use the JVM's http.agent value unless the station name contains one of
        // two listed texts; HLS always uses the fixed USER_AGENT.
        String default_user_agent_java = System.getProperty("http.agent");
        if (this.currentStation.name.contains("Discoteca") || this.currentStation.name.contains("Music Okey")) {
            default_user_agent_java = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.99 Safari/537.36";
        }

        String USER_AGENT = "AppleCoreMedia/1.0.0.12H141 (iPhone Simulator; U; CPU OS 8_4 like Mac OS X; en_us)";
        RadioPlayer.RendererBuilder rendererBuilder;
        switch (contentType) {
            case 0:
                rendererBuilder = new DashRendererBuilder(this, default_user_agent_java, uri.toString(), new DrmCallback(null, null));
                break;
            case 2:
                rendererBuilder = new HlsRendererBuilder(this, USER_AGENT, uri.toString());
                break;

            case 3:
                rendererBuilder = new DefaultRendererBuilder(this, default_user_agent_java, uri);
                break;
            default:
                throw new IllegalStateException("Exoplayer : Unsupported type: " + contentType);

        }
        // A player is made only when none exists; a new one registers this service as listener and
        // forces a renderer build.
        if (player == null) {
            player = new RadioPlayer(rendererBuilder);
            player.listeners.add(this);
            needsReload = true;

        }
        // The rebuild stops an already built player, cancels any pending build, clears the current
        // renderer, publishes the building state and then builds; a CertificateException is only
        // printed, and needsReload is still cleared.
        if (needsReload) {
            // Rebuild the renderers; state 3 means they were already built
            if (player.rendererBuildingState == RadioPlayer.RENDERER_BUILDING_STATE_BUILT) {
                player.exoPlayer.stop();
            }
            player.rendererBuilder.cancel();
            player.currentRenderer = null;
            player.rendererBuildingState = RadioPlayer.RENDERER_BUILDING_STATE_BUILDING;
            player.pushPlayerState();
            try {
                player.rendererBuilder.buildRenderers(player);
            } catch (CertificateException ex) {
                ex.printStackTrace();
            }
            needsReload = false;
        }
        // Both locks are acquired once per player lifetime and released in releasePlayer; the wake
        // lock also expires by itself after its timeout.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            this.wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF , "PlayerService");
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }
        if (wakeLock == null) {
            // Request to keep the CPU awake
            PowerManager powerManager = (PowerManager) this.getApplicationContext().getSystemService(
                    Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "PlayerService");
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
        player.setPlayWhenReady(true);
        Log.d("NotificationManager.", "startpNotification called");
        // Goes foreground only once per player life: the notification manager receives the
        // "pause", "play" and "stop" actions, and releasePlayer cancels notification 6969 and
        // unregisters it.
        if (!notificationManager.started) {
            Notification notification = notificationManager.buildNotification();
            if (notification != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("pause");
                filter.addAction("play");
                filter.addAction("stop");
                notificationManager.playerService.registerReceiver(notificationManager, filter);
                notificationManager.playerService.startForeground(6969, notification);
                notificationManager.started = true;
            }
        }
        // Registered on every call; releasePlayer unregisters it and catches the exception thrown
        // when it is not registered.
        registerReceiver(noisyReceiver, noisyFilter);

    }
    /**
     * Both checks read the play-when-ready flag, not actual audio output, so a buffering player
     * counts as playing; with no player both are false.
     */
    public boolean isPaused() {
        return player != null && !player.getPlayWhenReady();
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * Works only for clients in the same process, since it hands out the service object itself.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    /**
     * Reusable method for pause
     */

    public void pauseMediaPlayer() {
        // Keeps the player and its renderers and only clears the play flag, so resuming is quick;
        // callers set userPaused themselves.
        Log.d("PlayerService", "@pauseMediaPlayer() called");
        if(player != null) {
            player.setPlayWhenReady(false);
            notificationManager.updateNotification();
        }
    }

    /**
     * Reusable method for start
     */

    public void startMediaPlayer() {
        // Resumes an existing player, or builds a new one from currentStation through
        // initializePlayer, which resets retries if the station changed.
        Log.d("PlayerService", "@startMediaPlayer() called");
        if(player != null) {
            player.setPlayWhenReady(true);
            notificationManager.updateNotification();
        }else{
            initializePlayer(currentStation);
        }
    }

    /**
     * Tears down in order: foreground notification, pending renderer build, ExoPlayer, noisy
     * receiver, then locks; with no player and no locks it only sets needsReload.
     */
    public void releasePlayer() {
        if (player != null) {
            Log.d("NotificationManager.", "stopNotification called");
            if (notificationManager.started) {
                notificationManager.started = false;
                try {
                    notificationManager.notificationManager.cancel(6969);
                    // The catch covers the case where the notification receiver was never
                    // registered; stopForeground still runs afterwards.
                    notificationManager.playerService.unregisterReceiver(notificationManager);
                } catch (IllegalArgumentException exception) {
                    // the notification receiver was not registered
                }
                notificationManager.playerService.stopForeground(true);
            }
            // Cancelling the pending build before release keeps a late build from targeting the
            // released player.
            player.rendererBuilder.cancel();
            player.rendererBuildingState = RadioPlayer.RENDERER_BUILDING_STATE_IDLE;
            player.exoPlayer.release();
            player = null;
            try{
                unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException exception){
                Log.e("PlayerService", "IllegalArgumentException unregistering receiver.");
            }
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) wifiLock.release();
            wifiLock = null;
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }

        // Makes the next initializePlayer rebuild renderers even if a player is created again.
        needsReload = true;
    }

    public class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this action when audio output is about to switch to the speaker,
            // for example when headphones are unplugged.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                //pause playback

                Log.i("PlayerService", "BecomingNoisyReceiver");
                // Counted as a user pause, so a phone call ending afterwards does not resume
                // playback.
                userPaused = true;
                pauseMediaPlayer();
                ((MainActivity) activity).updatePlaybackButtons(false,true);
            }
        }
    }


}
