package com.lorvivio.android.newsplus.reader.media;

/**
 * Callbacks for audio focus changes.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();
    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}
