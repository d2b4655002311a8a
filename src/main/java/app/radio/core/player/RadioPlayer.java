/*
 * Owns one ExoPlayer, built on a RendererBuilder's context, and turns ExoPlayer's events into the
 * app's own Listener calls. A builder's buildRenderers hands back a MediaSource through
 * onRenderers, which loads and prepares it. From then on, each ExoPlayer state or play-when-ready
 * change is pushed to listeners as a pair: playWhenReady and the app's 1–5 playback state.
 */
package app.radio.core.player;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.security.cert.CertificateException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer instance and reports its state to {@link Listener}s.
 * Playback states: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended.
 */
public class RadioPlayer implements Player.Listener {

    /**
     * Called from ExoPlayer's callbacks, so on the looper the player was built on.
     */
    public interface Listener {
        void onError(Exception e);

        void onStateChanged(boolean playWhenReady, int playbackState);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Builds the media source for a stream and hands it to {@link RadioPlayer#onRenderers}. */
    public abstract static class RendererBuilder {
        /**
         * This context also builds the ExoPlayer, not only the data sources.
         */
        public final Context context;
        public final String userAgent;

        public RendererBuilder(Context context, String userAgent) {
            this.context = context;
            this.userAgent = userAgent;
        }

        public abstract void buildRenderers(RadioPlayer player) throws CertificateException;

        /** Nothing is pending: each builder builds its source at once in buildRenderers. */
        public void cancel() {
        }

        /** HTTP data source factory sending the builder's user agent. */
        protected DefaultHttpDataSource.Factory dataSourceFactory() {
            // Cross-protocol redirects let a stream that moves between http and https still play;
            // the default factory does not follow them.
            return new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setAllowCrossProtocolRedirects(true);
        }
    }

    /**
     * Renderer-building states, kept apart from the 1–5 playback states; only BUILDING changes
     * what getPlaybackState reports.
     */
    public static final int RENDERER_BUILDING_STATE_IDLE = 1;
    public static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    public static final int RENDERER_BUILDING_STATE_BUILT = 3;

    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being called without
     * breaking the loops below.
     */
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    public final RendererBuilder rendererBuilder;
    public int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    public final ExoPlayer exoPlayer;
    public MediaSource currentRenderer;

    /** Must run on the main thread (ExoPlayer's application looper). */
    public RadioPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        exoPlayer = new ExoPlayer.Builder(rendererBuilder.context).build();
        exoPlayer.addListener(this);
    }

    /** Called by a builder with its finished source. */
    public void onRenderers(MediaSource source) {
        // The state becomes BUILT before pushPlayerState runs, so listeners get ExoPlayer's own
        // state instead of 2.
        currentRenderer = source;
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
        exoPlayer.setMediaSource(source);
        // prepare() starts loading; ExoPlayer's later state changes arrive through
        // onPlaybackStateChanged.
        exoPlayer.prepare();
        pushPlayerState();
    }

    public void pushPlayerState() {
        boolean playWhenReady = getPlayWhenReady();
        int playbackState = getPlaybackState();
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    public int getPlaybackState() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            // While a source is being built, preparing (2) is reported in place of ExoPlayer's
            // state.
            return 2;
        }
        // Example: Player.STATE_READY maps to 4; any value not listed falls through to 1, idle.
        switch (exoPlayer.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return 3;
            case Player.STATE_READY:
                return 4;
            case Player.STATE_ENDED:
                return 5;
            case Player.STATE_IDLE:
            default:
                return 1;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return exoPlayer.getPlayWhenReady();
    }

    // Player.Listener

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Both ExoPlayer events send the full pair, so listeners never keep one stale value.
        pushPlayerState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        pushPlayerState();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(videoSize.width, videoSize.height,
                    videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
        }
    }
}
