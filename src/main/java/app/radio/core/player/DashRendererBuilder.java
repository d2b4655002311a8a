package app.radio.core.player;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.dash.DashMediaSource;

/** Builds a DASH source. Only clear content is played, so no DRM session is set up. */
public class DashRendererBuilder extends RadioPlayer.RendererBuilder {
    public final String url;
    public final DrmCallback drmCallback;

    public DashRendererBuilder(Context context, String userAgent, String url, DrmCallback drmCallback) {
        super(context, userAgent);
        this.url = url;
        this.drmCallback = drmCallback;
    }

    @Override
    public void buildRenderers(RadioPlayer player) {
        player.onRenderers(new DashMediaSource.Factory(dataSourceFactory())
                .createMediaSource(MediaItem.fromUri(url)));
    }
}
