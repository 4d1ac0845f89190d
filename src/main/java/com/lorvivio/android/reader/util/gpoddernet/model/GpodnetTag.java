/*
 * Immutable directory tag: the name is shown to users, and the tag is encoded into request paths.
 */
package com.lorvivio.android.reader.util.gpoddernet.model;

/**
 * A tag of the podcast directory: its display name and the tag used in requests.
 */
public class GpodnetTag {
    private final String name;
    private final String tag;

    public GpodnetTag(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // Returns the name, so a list adapter shows the display text.
        return name;
    }
}
