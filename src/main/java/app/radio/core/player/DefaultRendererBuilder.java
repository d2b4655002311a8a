/*
 * Turns a plain HTTP audio URI into a progressive media source and hands it straight to the
 * player, which loads and prepares it.
 */
package app.radio.core.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

/** Builds a progressive (plain HTTP audio) source. */
public class DefaultRendererBuilder extends RadioPlayer.RendererBuilder {
    public final Uri uri;

    public DefaultRendererBuilder(Context context, String userAgent, Uri uri) {
        super(context, userAgent);
        this.uri = uri;
    }

    @Override
    public void buildRenderers(RadioPlayer player) {
        // Uses the shared HTTP factory, so the user agent and cross-protocol redirects apply here
        // too.
        player.onRenderers(new ProgressiveMediaSource.Factory(dataSourceFactory())
                .createMediaSource(MediaItem.fromUri(uri)));
    }
}
