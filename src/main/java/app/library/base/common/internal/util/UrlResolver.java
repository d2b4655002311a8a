package app.library.base.common.internal.util;

/**
 * Stream URLs as the player takes them. A plain string function: it runs on the main thread.
 */
public class UrlResolver {

    /**
     * Trims the URL and escapes the spaces that some station URLs carry.
     */
    public static String resolve(String url) {
        return url == null ? null : url.trim().replace(" ", "%20");
    }
}
