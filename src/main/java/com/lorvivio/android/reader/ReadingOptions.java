/*
 * Holds how an article is rendered and controlled in the article view: font, alignment, image
 * loading, reading mode, gestures, bars and zoom. Values come from ReaderPrefs, either into a new
 * instance through createFromPreferences or into an existing one through init. No Context is kept
 * and no getter loads lazily, so every field is set up front. Screen size is worked out first from
 * resource flags because the font size lookup depends on it.
 */
package com.lorvivio.android.reader;

import android.content.Context;

/**
 * This class holds info about how an article is displayed, e.g. screen size.
 */
public class ReadingOptions {
    /**
     * These defaults matter only when a caller builds without preferences, because
     * createFromPreferences overwrites every field.
     */
    public static class Builder {
        public int screenSize = ReaderConst.SCREEN_SIZE_PHONE;
        public boolean inversePage = false;
        public int loadImages = 1;
        public int fontType = ReaderConst.FONT_TYPE_ARIAL;
        public int fontSize = 16;
        public int textAlign = ReaderConst.TEXT_ALIGN_LEFT;
        public int articleLink = 0;
        public boolean autoLoadArticleLink = false;
        public boolean autoReadability = false;
        public int autoReadabilityCache = 0;

        public boolean autoloadCache = true;

        public int userAgent = 0;

        public int ttsSetting = ReaderConst.PREF_TTS_FULL_CONTENT;
        public boolean commenting = true;
        public boolean inappYoutube = true;
        public int pluginState = 0;
        public boolean pinchZoom = false;
        public int navigationGesture = ReaderConst.PREF_NAVIGATION_GESTURE_PREV_NEXT;
        public int volumeKeyArticleView = ReaderConst.PREF_ITEM_VOLUME_NONE;
        public int doubleTapAction = ReaderConst.PREF_ACTION_READABILITY;
        public boolean showNavigationBar = true;
        public boolean showItemBar = true;
        public boolean showZoomButtons = true;
        public boolean controlAutoHide = true;
        public boolean hardwareAccelerated = false;

        /**
         * Each call creates a new instance from the Builder's current values, so one Builder can
         * produce several independent option sets.
         */
        public ReadingOptions build() {
            return new ReadingOptions(this);
        }
    }

    private ReadingOptions(Builder builder) {
        screenSize = builder.screenSize;
        inversePage = builder.inversePage;
        loadImages = builder.loadImages;
        fontType = builder.fontType;
        fontSize = builder.fontSize;
        textAlign = builder.textAlign;
        articleLink = builder.articleLink;
        autoLoadArticleLink = builder.autoLoadArticleLink;
        autoReadability = builder.autoReadability;
        autoReadabilityCache = builder.autoReadabilityCache;
        autoloadCache = builder.autoloadCache;

        userAgent = builder.userAgent;

        ttsSetting = builder.ttsSetting;
        commenting = builder.commenting;
        inappYoutube = builder.inappYoutube;
        pinchZoom = builder.pinchZoom;
        pluginState = builder.pluginState;
        navigationGesture = builder.navigationGesture;
        // The Builder field volumeKeyArticleView maps to the field volumeKeyAction.
        volumeKeyAction = builder.volumeKeyArticleView;
        doubleTapAction = builder.doubleTapAction;
        showNavigationBar = builder.showNavigationBar;
        showItemBar = builder.showItemBar;
        showZoomButtons = builder.showZoomButtons;
        controlAutoHide = builder.controlAutoHide;
        hardwareAccelerated = builder.hardwareAccelerated;
    }

    /**
     * Public and mutable; callers read them directly, and init overwrites every one of them in
     * place.
     */
    public int screenSize;
    public boolean inversePage;
    public int loadImages;
    public int fontType;
    public int fontSize;
    public int textAlign;
    public int articleLink;
    public boolean autoLoadArticleLink;
    public boolean autoReadability;
    public int autoReadabilityCache;
    public boolean autoloadCache;
    public int userAgent;
    public int ttsSetting;
    public boolean commenting;
    public boolean inappYoutube;
    public int pluginState;
    public boolean pinchZoom;
    public int navigationGesture;
    public int volumeKeyAction;
    public int doubleTapAction;
    public boolean showNavigationBar;
    public boolean showItemBar;
    public boolean showZoomButtons;
    public boolean controlAutoHide;
    public boolean hardwareAccelerated;

    /**
     * The 7-inch flag is checked before the 10-inch one, so if a resource configuration sets both,
     * the 7-inch size wins; with neither set, the device counts as a phone.
     */
    public static ReadingOptions createFromPreferences(Context c) {
        Builder b = new Builder();
        // screen size: 1 = phone, 2 = 7" tablet, 3 = 10" tablet
        if (c.getResources().getBoolean(R.bool.isTablet7Inch)) {
            b.screenSize = ReaderConst.SCREEN_SIZE_TABLET_7;
        } else if (c.getResources().getBoolean(R.bool.isTablet10Inch)) {
            b.screenSize = ReaderConst.SCREEN_SIZE_TABLET_10;
        } else {
            b.screenSize = ReaderConst.SCREEN_SIZE_PHONE;
        }
        b.inversePage = ReaderPrefs.isItemViewInverse(c);

        b.loadImages = ReaderPrefs.getItemLoadImages(c);
        b.fontType = ReaderPrefs.getItemFontType(c);
        // Must follow the screen-size choice above, because the font size read from preferences
        // depends on the screen size passed in.
        b.fontSize = ReaderPrefs.getItemFontSize(c, b.screenSize);
        b.textAlign = ReaderPrefs.getItemTextAlign(c);
        b.articleLink = ReaderPrefs.getItemLoadLink(c);

        b.autoReadability = ReaderPrefs.isAutoReadingMode(c);
        b.autoLoadArticleLink = ReaderPrefs.isAutoLoadLink(c);

        b.autoReadabilityCache = ReaderPrefs.getOfflineAutoLoadReadingMode(c);

        b.autoloadCache = ReaderPrefs.isAutoLoadCache(c);

        b.userAgent = ReaderPrefs.getUserAgent(c);

        // Reads the same TTS preference that the list options read for their textToSpeech value.
        b.ttsSetting = ReaderPrefs.getTTS(c);
        b.commenting = ReaderPrefs.isEnableComment(c);
        b.inappYoutube = ReaderPrefs.isInappYoutube(c);

        b.pluginState = ReaderPrefs.getItemPluginState(c);
        b.pinchZoom = ReaderPrefs.isPinchZoom(c);

        b.navigationGesture = ReaderPrefs.getItemNavigationGesture(c);
        b.volumeKeyArticleView = ReaderPrefs.getItemVolumeKeyAction(c);
        b.doubleTapAction = ReaderPrefs.getDoubleTapAction(c);

        b.showItemBar = ReaderPrefs.isShowItemBar(c);
        b.showNavigationBar = ReaderPrefs.isShowNavigationBar(c);
        b.showZoomButtons = ReaderPrefs.isShowZoomButton(c);
        b.controlAutoHide = ReaderPrefs.isAutoHideItemControls(c);
        b.hardwareAccelerated = ReaderPrefs.isHarwareAccelerated(c);
        return b.build();
    }

    /**
     * Re-reads the same preferences as createFromPreferences into this instance, again choosing
     * the screen size before the font size.
     */
    public void init(Context c) {
        // screen size: 1 = phone, 2 = 7" tablet, 3 = 10" tablet
        if (c.getResources().getBoolean(R.bool.isTablet7Inch)) {
            screenSize = ReaderConst.SCREEN_SIZE_TABLET_7;
        } else if (c.getResources().getBoolean(R.bool.isTablet10Inch)) {
            screenSize = ReaderConst.SCREEN_SIZE_TABLET_10;
        } else {
            screenSize = ReaderConst.SCREEN_SIZE_PHONE;
        }
        inversePage = ReaderPrefs.isItemViewInverse(c);
        loadImages = ReaderPrefs.getItemLoadImages(c);
        fontType = ReaderPrefs.getItemFontType(c);
        // Depends on screenSize being set just above; moving it earlier would look up the font
        // size with the previous screen size.
        fontSize = ReaderPrefs.getItemFontSize(c, screenSize);
        textAlign = ReaderPrefs.getItemTextAlign(c);
        autoReadability = ReaderPrefs.isAutoReadingMode(c);
        autoLoadArticleLink = ReaderPrefs.isAutoLoadLink(c);
        articleLink = ReaderPrefs.getItemLoadLink(c);

        autoReadabilityCache = ReaderPrefs.getOfflineAutoLoadReadingMode(c);
        autoloadCache = ReaderPrefs.isAutoLoadCache(c);
        userAgent = ReaderPrefs.getUserAgent(c);
        ttsSetting = ReaderPrefs.getTTS(c);
        commenting = ReaderPrefs.isEnableComment(c);
        inappYoutube = ReaderPrefs.isInappYoutube(c);

        pluginState = ReaderPrefs.getItemPluginState(c);
        pinchZoom = ReaderPrefs.isPinchZoom(c);

        navigationGesture = ReaderPrefs.getItemNavigationGesture(c);
        // Stored under volumeKeyAction, the field that the Builder path fills from
        // volumeKeyArticleView.
        volumeKeyAction = ReaderPrefs.getItemVolumeKeyAction(c);
        doubleTapAction = ReaderPrefs.getDoubleTapAction(c);

        showItemBar = ReaderPrefs.isShowItemBar(c);
        showNavigationBar = ReaderPrefs.isShowNavigationBar(c);
        showZoomButtons = ReaderPrefs.isShowZoomButton(c);
        controlAutoHide = ReaderPrefs.isAutoHideItemControls(c);
        hardwareAccelerated = ReaderPrefs.isHarwareAccelerated(c);
    }
}
