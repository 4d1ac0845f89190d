/*
 * Holds five switches for offline downloading: content, images, video, audio and traffic saving. A
 * Builder starts each switch at true, and build() copies them into a new instance;
 * createFromPreferences fills the Builder from ReaderPrefs, so the result mirrors the stored
 * settings.
 */
package com.lorvivio.android.reader;

import android.content.Context;

/**
 * Bundles the offline download options.
 *
 */
public class OfflineOptions {

    public boolean loadContent;

    public boolean loadImages;

    public boolean loadVideo;

    public boolean loadAudio;

    public boolean saveTraffic;

    /**
     * Copies the builder's primitive values, so later changes to the Builder don't reach this
     * instance.
     */
    private OfflineOptions(Builder builder) {
        this.loadContent = builder.loadContent;
        this.loadImages = builder.loadImages;
        this.loadAudio = builder.loadAudio;
        this.loadVideo = builder.loadVideo;
        this.saveTraffic = builder.saveTraffic;
    }

    public static OfflineOptions createFromPreferences(Context context) {
        final Builder builder = new Builder();

        builder.loadContent = ReaderPrefs.isOfflineLoadFullContent(context);
        builder.loadImages = ReaderPrefs.isOfflineLoadImages(context);
        builder.loadAudio = ReaderPrefs.isOfflineLoadAudio(context);
        builder.loadVideo = ReaderPrefs.isOfflineLoadVideo(context);
        builder.saveTraffic = ReaderPrefs.isOfflineSaveTraffic(context);

        return builder.build();
    }

    public static class Builder {
        /**
         * Every switch defaults to true, which applies to any switch a caller leaves unset before
         * build().
         */
        public boolean loadContent = true;

        public boolean loadImages = true;

        public boolean loadVideo = true;

        public boolean loadAudio = true;

        public boolean saveTraffic = true;

        public OfflineOptions build() {
            return new OfflineOptions(this);
        }

    }
}
