package com.lorvivio.android.reader.util;

import android.content.Context;

import com.lorvivio.android.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the feed catalogue kept in a raw resource, a JSON object of the form
 * {"bundles":[{"uid":..., "title":..., "feeds":[{"title":..., "url":..., "image":...}]}]}.
 * A read or parse error returns the entries parsed before it.
 */
public class BundleUtils {

    /**
     * All bundles of the resource, in their order there.
     */
    public static List<BundleItem> parseBundles(Context context, int raw) {
        List<BundleItem> list = new ArrayList<BundleItem>();
        try {
            JSONArray ja = readBundles(context, raw);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                BundleItem item = new BundleItem();
                item.uid = jo.optString("uid", null);
                item.title = jo.optString("title", null);
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The feeds of the bundle whose uid is bundleId; empty if there is no such bundle.
     */
    public static List<BundleItem.Subscription> parseSubscription(Context context, int raw, String bundleId) {
        List<BundleItem.Subscription> list = new ArrayList<BundleItem.Subscription>();
        try {
            JSONArray ja = readBundles(context, raw);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                if (!jo.optString("uid").equals(bundleId)) continue;

                JSONArray feeds = jo.optJSONArray("feeds");
                for (int j = 0; feeds != null && j < feeds.length(); j++) {
                    JSONObject feed = feeds.getJSONObject(j);
                    BundleItem.Subscription sub = new BundleItem.Subscription();
                    sub.title = feed.optString("title", null);
                    sub.url = feed.optString("url", null);
                    sub.image = feed.optString("image", null);
                    list.add(sub);
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private static JSONArray readBundles(Context context, int raw) throws Exception {
        InputStream is = context.getResources().openRawResource(raw);
        try {
            JSONObject jo = new JSONObject(Utils.convertStreamToString(is));
            return jo.getJSONArray("bundles");
        } finally {
            is.close();
        }
    }
}
