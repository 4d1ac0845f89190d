/*
 * Queries the gpodder.net directory. Each public method builds a request URL, getJsonArray fetches
 * it and parses the body as a JSON array, and the entries are mapped into GpodnetTag or
 * GpodnetPodcast objects. Every network, HTTP-status or JSON failure surfaces as
 * GpodnetServiceException. Calls block until the response has been read, so they belong off the UI
 * thread.
 */
package com.lorvivio.android.reader.util.gpoddernet;

import com.lorvivio.android.reader.util.gpoddernet.model.GpodnetPodcast;
import com.lorvivio.android.reader.util.gpoddernet.model.GpodnetTag;
import com.lorvivio.android.util.UrlUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the gpodder.net podcast directory (its public JSON API, no login).
 */
public class GpodnetService {
    private static final String BASE_URL = "https://gpodder.net";

    /**
     * One client per service, reused by all of its requests.
     */
    private final OkHttpClient mClient;

    public GpodnetService() {
        mClient = new OkHttpClient();
    }

    /**
     * The directory's most used tags, at most count of them.
     */
    public List<GpodnetTag> getTopTags(int count) throws GpodnetServiceException {
        JSONArray ja = getJsonArray(BASE_URL + "/api/2/tags/" + count + ".json");
        List<GpodnetTag> tags = new ArrayList<GpodnetTag>();
        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // A missing "title" or "tag" key throws JSONException, which fails the whole list
                // rather than skipping that entry.
                tags.add(new GpodnetTag(jo.getString("title"), jo.getString("tag")));
            }
        } catch (JSONException e) {
            throw new GpodnetServiceException(e);
        }
        return tags;
    }

    /**
     * The podcasts filed under the tag, at most count of them.
     */
    public List<GpodnetPodcast> getPodcastsForTag(GpodnetTag tag, int count) throws GpodnetServiceException {
        // count appears in the path and also caps the list locally.
        return readPodcasts(getJsonArray(BASE_URL + "/api/2/tag/" + UrlUtils.encode(tag.getTag()) + "/" + count + ".json"), count);
    }

    /**
     * The podcasts matching the query, at most count of them.
     */
    public List<GpodnetPodcast> searchPodcasts(String query, int count) throws GpodnetServiceException {
        // The search URL carries no count, so readPodcasts is what cuts the result to count
        // entries.
        return readPodcasts(getJsonArray(BASE_URL + "/search.json?q=" + UrlUtils.encode(query)), count);
    }

    private List<GpodnetPodcast> readPodcasts(JSONArray ja, int count) throws GpodnetServiceException {
        List<GpodnetPodcast> podcasts = new ArrayList<GpodnetPodcast>();
        try {
            // Stops at count entries or at the end of the array; a count of 0 or less gives an
            // empty list.
            for (int i = 0; i < ja.length() && podcasts.size() < count; i++) {
                JSONObject jo = ja.getJSONObject(i);
                // isNull is checked first so that a JSON null logo comes out as Java null instead
                // of text. A missing "url" throws.
                String logoUrl = jo.isNull("logo_url") ? null : jo.optString("logo_url", null);
                podcasts.add(new GpodnetPodcast(jo.getString("url"), jo.optString("title", null), logoUrl));
            }
        } catch (JSONException e) {
            throw new GpodnetServiceException(e);
        }
        return podcasts;
    }

    private JSONArray getJsonArray(String url) throws GpodnetServiceException {
        try {
            Response response = mClient.newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    // Thrown inside the outer try, so the catch below rethrows it as it is instead
                    // of wrapping it.
                    throw new GpodnetServiceException("HTTP " + response.code() + " " + url);
                }
                return new JSONArray(response.body().string());
            } finally {
                // Runs on both the success path and the failure path, so the connection is
                // released either way.
                response.body().close();
            }
        } catch (GpodnetServiceException e) {
            throw e;
        } catch (Exception e) {
            // Covers IOException from the call, JSONException when the body is not an array, and
            // any unchecked exception from building the request.
            throw new GpodnetServiceException(e);
        }
    }
}
