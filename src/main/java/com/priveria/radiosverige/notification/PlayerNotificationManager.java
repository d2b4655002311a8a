package com.priveria.radiosverige.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import b.g.a.g;
import b.g.a.h;
import b.g.b.a_2;

import c.c.d.m.j.j.h0;
import c.e.a.b0;
import c.e.a.c0;
import c.e.a.f0;
import c.e.a.s;
import c.e.a.v;
import c.e.a.w;

import com.priveria.radiosverige.MainActivity;
import com.priveria.radiosverige.R;
import com.priveria.radiosverige.player.PlayerService;

import java.util.Locale;

/**
 * Receives the "play", "pause" and "stop" broadcasts from the notification buttons and forwards
 * them to PlayerService.
 */
public class PlayerNotificationManager extends BroadcastReceiver {
    public final PlayerService playerService;
    public final NotificationManager notificationManager;
    public final PendingIntent pauseIntent;
    public final PendingIntent playIntent;
    public final PendingIntent stopIntent;
    public final int accentColor;

    public PlayerNotificationManager(PlayerService playerService) {
        this.playerService = playerService;
        accentColor = a_2.b(playerService, R.color.colorPrimary);

        notificationManager = (NotificationManager) playerService.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = playerService.getPackageName();
        // All three use request code 69. Their actions differ, so each gets its own PendingIntent.
        // setPackage keeps the broadcasts inside this app.
        pauseIntent = PendingIntent.getBroadcast(playerService, 69,
                new Intent("pause").setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT);
        playIntent = PendingIntent.getBroadcast(playerService, 69,
                new Intent("play").setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent with a new one each time.
        stopIntent = PendingIntent.getBroadcast(playerService, 69,
                new Intent("stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        // This clears any notification left over from an earlier run.
        notificationManager.cancelAll();
    }

    public final Notification buildNotification(){
        Log.d("NotificationManager.", "createNotification called");

        // When player.e() is 1, null is returned, and updateNotification posts nothing.
        if (playerService.player.e() == 1) return null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created only once. Later calls find it and reuse it. IMPORTANCE_LOW
            // shows it without sound.
            if (notificationManager.getNotificationChannel("media_playback_channel") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("media_playback_channel",
                        "Media Playback", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("Playback controls");
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        final h builder = new h(playerService,
                "media_playback_channel");
        Bitmap b= BitmapFactory.decodeResource(playerService.getApplicationContext().getResources(),R.drawable.ic_drawer);
        Intent resultIntent = new Intent(playerService, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The condition is a Huawei manufacturer on SDK 21 or 22, not the version the name
        // suggests.
        boolean isKitKat = (Build.VERSION.SDK_INT == 22 ||
                Build.VERSION.SDK_INT == 21) && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei");

        if(isKitKat){
            // These Huawei devices get no media style
            builder.p.icon = R.drawable.ic_notification;
            builder.f(b);
            builder.l = accentColor;
            builder.m = 1;
            builder.g = PendingIntent.getActivity(playerService, 0, resultIntent,0);
            builder.e(
                    playerService.currentStation.name);
        } else {
            builder.p.icon = R.drawable.ic_notification;
            builder.f(b);
            b.o.a.a_2 lecStyle = new b.o.a.a_2();
            lecStyle.b = new int[]{0, 1};
            if (builder.j != lecStyle) {
                builder.j = lecStyle;
                lecStyle.d(builder);
            }

            builder.l = accentColor;
            builder.m = 1;
            builder.g = PendingIntent.getActivity(playerService, 0, resultIntent,0);
            builder.e(
                    playerService.currentStation.name);
        }

        // The text is artist and title joined by " - ", or either one alone, or nothing if both
        // are null.
        if(playerService.currentStation.songTitle!=null&&playerService.currentStation.artist!=null){
            builder.d(playerService.currentStation.artist + " - "+ playerService.currentStation.songTitle);
        }else if(playerService.currentStation.songTitle==null && playerService.currentStation.artist!=null){
            builder.d(playerService.currentStation.artist);
        }else if(playerService.currentStation.songTitle!=null && playerService.currentStation.artist==null){
            builder.d(playerService.currentStation.songTitle);
        }

        int state;
        String label;
        int icon;
        PendingIntent intent = null;
        state = playerService.player.e();
        Log.d("PlaybackState",state+"");
        // States below 4 replace the song text with the loading label. That action gets icon -1
        // and a null intent.
        if (state < 4) {
            label = playerService.getString(R.string.label_loading);
            icon = -1;
            builder.d(label);
        } else {
            if (playerService.player.d()) {
                label = playerService.getString(R.string.label_pause);
                icon = R.drawable.ic_action_pause;
                intent = pauseIntent;
            } else {
                label = playerService.getString(R.string.label_play);
                icon = R.drawable.ic_action_play;
                intent = playIntent;
            }
        }
        // The play or pause action is always added first and stop second.
        g actionPlay = new g(icon, label, intent);
        builder.b_4.add(actionPlay);
        String contentTitle = playerService.getString(R.string.label_stop);
        builder.b_4.add(new g(
                R.drawable.ic_action_stop, contentTitle, stopIntent));

        // The URL is built as api_domain/images/stations/api_pais/logo.
        String urlimg = playerService.getApplicationContext().getResources().getString(R.string.api_domain)
                +"/"+ "images"+"/"+"stations" + "/"+playerService.getApplicationContext().getResources().getString(R.string.api_pais)+"/"+playerService.currentStation.getLogo();
        b0 target = new b0() {

            @Override
            public void b(Bitmap bitmap, s.d_2 loadedFrom) {
                Log.d("NotificationManager.", "onBitmapLoaded.Imagen cargada");
                builder.f(bitmap);
                // An async load re-posts under the same id 6969, replacing the notification that
                // was shown with the default bitmap.
                notificationManager.notify(6969, builder.a());

            }

            @Override
            public void a(Exception e, Drawable errorDrawable) {
                // On failure the default R.drawable.ic_drawer bitmap stays.
                Log.d("NotificationManager.","onBitmapFailed.");
            }

            @Override
            public void c(Drawable placeHolderDrawable) {
                Log.d("NotificationManager.","onPrepareLoad.");
            }
        };
        w requestCreator = s.d().e(urlimg);
        long started = System.nanoTime();
        f0.a();
        if (requestCreator.d) {
            throw new IllegalStateException("Fit cannot be used with a Target.");
        }
        v.b_2 data = requestCreator.c_4;
        if (data.a == null && data.b == 0) {
            // Nothing to load: drop any pending request and show the placeholder
            requestCreator.b.a(target);
            target.c(requestCreator.c());
        } else {
            v request = requestCreator.b(started);
            String key = f0.b(request);
            Bitmap cached;
            if (h0.c(0) && (cached = requestCreator.b.f(key)) != null) {
                // Served from the memory cache
                requestCreator.b.a(target);
                Log.d("NotificationManager.", "onBitmapLoaded.Imagen cargada");
                builder.f(cached);
                notificationManager.notify(6969, builder.a());
            } else {
                target.c(requestCreator.c());
                c0 action = new c0(requestCreator.b, target, request, 0, 0, null, key, null, 0);
                requestCreator.b.c(action);
            }
        }

        // This is built before any async image arrives, so it carries the default bitmap unless
        // the logo was cached.
        return builder.a();
    }
    public void updateNotification(){
        Notification note= buildNotification();
        if(note!=null){
            notificationManager.notify(6969, note);
        }
    }
    public boolean dismissed = false;
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.d("NotificationManager.","onReceive is called." + intent.getAction());
        // Broadcasts with no action are ignored.
        if(intent.getAction()==null)return;
        if(intent.getAction().equals("play"))
        {
            String command = context.getResources().getString(R.string.play);
            try
            {
                // The command string from resources is sent as obj, with what 0.
                PlayerService.commandHandler.sendMessage(
                        PlayerService.commandHandler.obtainMessage(0, command));
            }catch(Exception ex){
                // Delivery failures are ignored
            }
        }
        else if(intent.getAction().equals("pause"))
        {
            String command = context.getResources().getString(R.string.pause);
            try
            {
                PlayerService.commandHandler.sendMessage(
                        PlayerService.commandHandler.obtainMessage(0, command));
            }catch(Exception ex){
                // Delivery failures are ignored
            }
        }
        else if(intent.getAction().equals("stop"))
        {
            // Stop sends an empty message. The handler acts on its arrival alone.
            Message message = Message.obtain();
            PlayerService.stopHandler.sendMessage(message);
        }
    }
}
