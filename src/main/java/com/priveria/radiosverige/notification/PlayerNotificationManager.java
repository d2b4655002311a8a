/*
 * Builds the playback notification for the player service and turns presses on its buttons back
 * into player commands. The constructor creates three broadcast PendingIntents, for the "play",
 * "pause" and "stop" actions in this package, and clears any notifications the app already has.
 * buildNotification reads the service's player state and current station to set the title, the
 * text and the play-or-pause and stop actions. It then starts a logo download that reposts the
 * same notification id when the image arrives. onReceive, running as the BroadcastReceiver,
 * forwards each of those actions to PlayerService's static handlers.
 */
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

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.priveria.radiosverige.MainActivity;
import com.priveria.radiosverige.R;
import com.priveria.radiosverige.player.PlayerService;

import java.util.Locale;

public class PlayerNotificationManager extends BroadcastReceiver {
    public final PlayerService playerService;
    /**
     * Fetched once in the constructor and used by every later build and logo repost.
     */
    public final NotificationManager notificationManager;
    public final PendingIntent pauseIntent;
    public final PendingIntent playIntent;
    public final PendingIntent stopIntent;
    public final int accentColor;
    /** Picasso holds its target only weakly, so the logo's target is kept here while it loads. */
    public Target logoTarget;

    public PlayerNotificationManager(PlayerService playerService) {
        this.playerService = playerService;
        accentColor = ContextCompat.getColor(playerService, R.color.colorPrimary);

        notificationManager = (NotificationManager) playerService.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = playerService.getPackageName();
        // All three intents share request code 69 and still stay distinct, because PendingIntent
        // matching compares the intent action.
        pauseIntent = PendingIntent.getBroadcast(playerService, 69,
                new Intent("pause").setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT);
        playIntent = PendingIntent.getBroadcast(playerService, 69,
                new Intent("play").setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_CANCEL_CURRENT drops any existing stop intent with the same match and makes a new
        // one, unlike the other two, which update theirs in place.
        stopIntent = PendingIntent.getBroadcast(playerService, 69,
                new Intent("stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationManager.cancelAll();
    }

    public final Notification buildNotification(){
        Log.d("NotificationManager.", "createNotification called");

        // When the player is idle (1), null is returned, and updateNotification posts nothing.
        if (playerService.player.getPlaybackState() == 1) return null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("media_playback_channel") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("media_playback_channel",
                        "Media Playback", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("Playback controls");
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(playerService,
                "media_playback_channel");
        // The bundled drawable is the large icon until the station logo loads.
        Bitmap b= BitmapFactory.decodeResource(playerService.getApplicationContext().getResources(),R.drawable.ic_drawer);
        Intent resultIntent = new Intent(playerService, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // On API 21 and 22, a manufacturer string containing "huawei" in any case takes the first
        // branch. That branch sets the same fields but adds no MediaStyle.
        boolean isHuaweiLollipop = (Build.VERSION.SDK_INT == 22 ||
                Build.VERSION.SDK_INT == 21) && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei");

        if(isHuaweiLollipop){
            // These Huawei devices get no media style
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setLargeIcon(b);
            builder.setColor(accentColor);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setContentIntent(PendingIntent.getActivity(playerService, 0, resultIntent,0));
            builder.setContentTitle(
                    playerService.currentStation.name);
        } else {
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setLargeIcon(b);
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // Indexes 0 and 1 are the play-or-pause and stop actions, in the order they are added
            // below. Adding actions in another order changes which buttons show in compact view.
            mediaStyle.setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);

            builder.setColor(accentColor);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setContentIntent(PendingIntent.getActivity(playerService, 0, resultIntent,0));
            builder.setContentTitle(
                    playerService.currentStation.name);
        }

        // With both fields set the text is "artist - song". With only one set, that one is shown.
        // With neither, no text is set.
        if(playerService.currentStation.songTitle!=null&&playerService.currentStation.artist!=null){
            builder.setContentText(playerService.currentStation.artist + " - "+ playerService.currentStation.songTitle);
        }else if(playerService.currentStation.songTitle==null && playerService.currentStation.artist!=null){
            builder.setContentText(playerService.currentStation.artist);
        }else if(playerService.currentStation.songTitle!=null && playerService.currentStation.artist==null){
            builder.setContentText(playerService.currentStation.songTitle);
        }

        int state;
        String label;
        int icon;
        PendingIntent intent = null;
        state = playerService.player.getPlaybackState();
        Log.d("PlaybackState",state+"");
        // Every state below 4 replaces the song text with the loading label. For example, with
        // state 2 the action gets icon -1 and a null intent, so its button does nothing.
        if (state < 4) {
            label = playerService.getString(R.string.label_loading);
            icon = -1;
            builder.setContentText(label);
        } else {
            if (playerService.player.getPlayWhenReady()) {
                label = playerService.getString(R.string.label_pause);
                icon = R.drawable.ic_action_pause;
                intent = pauseIntent;
            } else {
                label = playerService.getString(R.string.label_play);
                icon = R.drawable.ic_action_play;
                intent = playIntent;
            }
        }
        NotificationCompat.Action actionPlay = new NotificationCompat.Action(icon, label, intent);
        builder.addAction(actionPlay);
        String stopLabel = playerService.getString(R.string.label_stop);
        builder.addAction(new NotificationCompat.Action(
                R.drawable.ic_action_stop, stopLabel, stopIntent));

        // The logo URL is the api_domain string, then "/images/stations/", then the api_pais
        // string, "/" and the station's image name.
        String urlimg = playerService.getApplicationContext().getResources().getString(R.string.api_domain)
                +"/"+ "images"+"/"+"stations" + "/"+playerService.getApplicationContext().getResources().getString(R.string.api_pais)+"/"+playerService.currentStation.getImageName();
        Target target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                Log.d("NotificationManager.", "onBitmapLoaded.Imagen cargada");
                // The builder is shared with the enclosing call, so a logo that arrives later is
                // added to the same settings and posted under id 6969, replacing the notification
                // in place.
                builder.setLargeIcon(bitmap);
                notificationManager.notify(6969, builder.build());

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure the notification keeps the bundled icon.
                Log.d("NotificationManager.","onBitmapFailed.");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d("NotificationManager.","onPrepareLoad.");
            }
        };
        // Each build replaces the stored target, so only the latest request stays strongly held.
        // An older request still loading may then be collected and never repost.
        logoTarget = target;
        RequestCreator requestCreator = Picasso.get().load(urlimg);
        // A logo in the memory cache reaches the target at once; otherwise it loads in the background
        requestCreator.into(target);

        return builder.build();
    }
    public void updateNotification(){
        Notification note= buildNotification();
        // A null build leaves whatever notification is already showing; nothing here cancels it.
        if(note!=null){
            notificationManager.notify(6969, note);
        }
    }
    public boolean dismissed = false;
    public boolean started = false;
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.d("NotificationManager.","onReceive is called." + intent.getAction());
        // Broadcasts without an action are ignored.
        if(intent.getAction()==null)return;
        if(intent.getAction().equals("play"))
        {
            String command = context.getResources().getString(R.string.play);
            try
            {
                // The message uses what 0 and carries the command string from resources, so the
                // handler tells play from pause by that string. A handler that is not yet set
                // throws, and the catch swallows it.
                PlayerService.playPauseHandler.sendMessage(
                        PlayerService.playPauseHandler.obtainMessage(0, command));
            }catch(Exception ex){
                // Delivery failures are ignored
            }
        }
        else if(intent.getAction().equals("pause"))
        {
            String command = context.getResources().getString(R.string.pause);
            try
            {
                PlayerService.playPauseHandler.sendMessage(
                        PlayerService.playPauseHandler.obtainMessage(0, command));
            }catch(Exception ex){
                // Delivery failures are ignored
            }
        }
        else if(intent.getAction().equals("stop"))
        {
            // Stop sends an empty pooled message; exitHandler gets no command data.
            Message message = Message.obtain();
            PlayerService.exitHandler.sendMessage(message);
        }
    }
}
