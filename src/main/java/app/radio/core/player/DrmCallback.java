package app.radio.core.player;

/** DRM request settings for a DASH stream; both null for clear content. */
public class DrmCallback {
    public final String contentId;
    public final String provider;

    public DrmCallback(String contentId, String provider) {
        this.contentId = contentId;
        this.provider = provider;
    }
}
