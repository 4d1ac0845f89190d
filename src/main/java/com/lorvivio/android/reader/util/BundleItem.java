package com.lorvivio.android.reader.util;

/**
 * One bundle of the feed catalogue: a named group of feeds. The feeds themselves are read on
 * demand (BundleUtils.parseSubscription) or found by searching for the bundle's title.
 */
public class BundleItem {
    public String uid;
    public String title;

    /**
     * One feed of a bundle.
     */
    public static class Subscription {
        public String title;
        public String url;
        public String image;

        public Subscription() {}
    }
}
