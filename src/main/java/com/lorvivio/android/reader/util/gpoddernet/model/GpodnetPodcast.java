/*
 * Immutable result of a directory lookup. The url always comes from a required JSON field, while
 * the title and logo url may be null when the directory left them out.
 */
package com.lorvivio.android.reader.util.gpoddernet.model;

/**
 * A podcast of the directory: its feed url, title and logo.
 */
public class GpodnetPodcast {
    private final String url;
    private final String title;
    private final String logoUrl;

    public GpodnetPodcast(String url, String title, String logoUrl) {
        this.url = url;
        this.title = title;
        this.logoUrl = logoUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
