/*
 * Keeps one shared ExtensionHost per extension package in a static map and builds listings of the
 * installed extension services from the package manager and their manifest meta-data. The map is
 * filled lazily by getSharedExtensionHost and emptied per package by destroyExtensionHost, which
 * also calls destroy() on the host. A lazily created singleton wraps the application context and a
 * private SharedPreferences file, which caches extension titles so a title lookup only scans the
 * installed services on a miss.
 */
package com.lorvivio.android.newsplus.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtensionManager {

    public static final String EXTENSION_MANAGE = "extension_manage";
    public static final String EXTENSION_GOOGLE_NEWS = "extension_google_news";

    private static final String PREF_EXTENSION_TITLE = "extension_title/";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ExtensionManager sInstance;

    private final Context mApplicationContext;

    private SharedPreferences mValuesPreferences;

    /**
     * Keyed by package name rather than by full component, so two services from one package share
     * a single host.
     */
    private static Map<String, ExtensionHost> mExtensionHosts = new HashMap<String, ExtensionHost>();

    // ============================================================================================
    // Shared ExtensionHost Instances
    // ============================================================================================

    public static ExtensionHost getSharedExtensionHost(Context c, ComponentName cn) {
        // A null component gives null and caches nothing.
        if (cn == null) {
            return null;
        } else {
            String pn = cn.getPackageName();
            if (mExtensionHosts.containsKey(pn)) {
                return mExtensionHosts.get(pn);
            } else {
                // Building a host starts its own handler thread, so each new package here adds one
                // thread until it is destroyed.
                ExtensionHost host = new ExtensionHost(c, cn);
                mExtensionHosts.put(pn, host);
                return host;
            }
        }
    }

    public static void destroyExtensionHost(Context c, ComponentName cn) {
        // Goes through getSharedExtensionHost, so when no host is cached for the package one is
        // built (starting its thread) and then destroyed and removed straight away.
        ExtensionHost host = getSharedExtensionHost(c, cn);
        if (host != null) {
            host.destroy();
            String pn = cn.getPackageName();
            mExtensionHosts.remove(pn);
        }
    }

    // ============================================================================================
    // ExtensionManager
    // ============================================================================================

    public static interface OnChangeListener {

        public void onExtensionsChanged();
    }

    public static ExtensionManager getInstance(Context context) {
        // The context passed on the first call decides which application context is kept; contexts
        // passed later are ignored.
        if (sInstance == null) {
            sInstance = new ExtensionManager(context);
        }
        return sInstance;
    }

    private ExtensionManager(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        mApplicationContext = context.getApplicationContext();
        mValuesPreferences = mApplicationContext.getSharedPreferences("extension_data", Context.MODE_PRIVATE);
    }

    public static class ExtensionListing {

        public String id;
        public String title;
        public String description;
        public Drawable icon;
        public int protocolVersion;
        public ComponentName componentName;
        public ComponentName settingsActivity;
        public ComponentName loginActivity;
        public boolean deletableItem;
    }

    public List<ExtensionListing> getAvailableExtensions() {
        List<ExtensionListing> availableExtensions = new ArrayList<ExtensionListing>();

        PackageManager pm = mApplicationContext.getPackageManager();

        // Only services that declare this action in an intent filter are listed; GET_META_DATA is
        // needed for serviceInfo.metaData to be filled in.
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(new Intent("com.lorvivio.android.reader.api.Extension"), PackageManager.GET_META_DATA);
        for (ResolveInfo resolveInfo : resolveInfos) {
            ExtensionListing listing = new ExtensionListing();
            listing.componentName = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
            listing.title = resolveInfo.loadLabel(pm).toString();
            Bundle metaData = resolveInfo.serviceInfo.metaData;
            if (metaData != null) {
                // A missing protocolVersion key reads as 0, and a missing description stays null.
                listing.protocolVersion = metaData.getInt("protocolVersion");
                listing.description = metaData.getString("description");

                String settingsActivityString = metaData.getString("settingsActivity");
                if (!TextUtils.isEmpty(settingsActivityString)) {
                    // Relative names are resolved against the package: for package com.ex and
                    // settingsActivity ".Settings" the string "com.ex/.Settings" unflattens to
                    // class com.ex.Settings.
                    listing.settingsActivity = ComponentName.unflattenFromString(resolveInfo.serviceInfo.packageName + "/" + settingsActivityString);
                }

                String loginActivityString = metaData.getString("loginActivity");
                if (!TextUtils.isEmpty(loginActivityString)) {
                    listing.loginActivity = ComponentName.unflattenFromString(resolveInfo.serviceInfo.packageName + "/" + loginActivityString);
                }

                String extraFeatures = metaData.getString("extraFeatures");
                if (!TextUtils.isEmpty(extraFeatures)) {
                    // Features are separated by "|": "foo|deletableItem" splits into two entries
                    // and sets deletableItem; names that are not recognised are ignored.
                    String[] features = extraFeatures.split("\\|");
                    for (String feature : features) {
                        if (feature.equals("deletableItem")) {
                            listing.deletableItem = true;
                        }
                    }
                }
            }
            listing.icon = resolveInfo.loadIcon(pm);
            availableExtensions.add(listing);
        }
        return availableExtensions;
    }

    /**
     * Takes the short flattened component string, the same form that getComponentNameString
     * returns.
     */
    public String getExtensionTitle(String cn) {
        String key = PREF_EXTENSION_TITLE + cn;
        String val = mValuesPreferences.getString(key, null);
        // On a miss every installed service is scanned; when none matches, null is returned and
        // nothing is stored, so the next call scans again.
        if (val == null) {
            // update shared pref
            for (ExtensionListing listing : getAvailableExtensions()) {
                if (listing.componentName.flattenToShortString().equals(cn)) {
                    // commit() writes synchronously; once a title is stored this method returns it
                    // without checking the package manager again.
                    mValuesPreferences.edit().putString(key, listing.title).commit();
                    val = listing.title;
                    break;
                }
            }
        }
        return val;
    }

    public static String generateDbName(ComponentName cn) {
        // Only the package is used, so a component com.ex/.Svc maps to "com.ex.db", and every
        // service of a package shares one database name.
        return cn == null ? null : cn.getPackageName() + ".db";
    }

    public static String generateDbName(String cnString) {
        if (TextUtils.isEmpty(cnString)) {
            return null;
        } else {
            // The string is expected in "package/class" form as produced by flattenToShortString.
            ComponentName cn = ComponentName.unflattenFromString(cnString);
            return cn.getPackageName() + ".db";
        }
    }

    public static class ExtensionWithData {

        public ComponentName componentName;
    }
}
