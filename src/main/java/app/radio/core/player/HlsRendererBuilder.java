/*
 * Builds an HLS source from the URL string over the shared HTTP factory and gives it to the player
 * at once, leaving nothing pending to cancel.
 */
package app.radio.core.player;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

/** Builds an HLS source. */
public class HlsRendererBuilder extends RadioPlayer.RendererBuilder {
    public final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent);
        this.url = url;
    }

    @Override
    public void buildRenderers(RadioPlayer player) {
        player.onRenderers(new HlsMediaSource.Factory(dataSourceFactory())
                .createMediaSource(MediaItem.fromUri(url)));
    }
}
