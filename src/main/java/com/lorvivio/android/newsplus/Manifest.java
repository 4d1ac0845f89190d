package com.lorvivio.android.newsplus;

/**
 * Holds the custom permission name for reading extension data.
 */
public final class Manifest {

    public static final class permission {
        public static final String READ_EXTENSION_DATA = "com.lorvivio.android.reader.permission.READ_EXTENSION_DATA";
    }
}
