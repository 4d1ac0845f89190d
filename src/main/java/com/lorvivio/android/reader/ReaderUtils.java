/*
 * Static helpers for the reader: they apply and check the app language, send article links to a
 * Readability parser URL, a Facebook share screen and Google Translate in a WebView, and style a
 * SwipeRefreshLayout. The two language helpers share mCurrentLanguage: setLanguage records the
 * applied language, and changeToLanguage compares it with the stored preference.
 */
package com.lorvivio.android.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import com.lorvivio.android.reader.ui.FacebookActivity;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.UrlUtils;

import java.util.Locale;

public class ReaderUtils {
    /**
     * Language last applied by setLanguage; it starts empty until the first call.
     */
    public static String mCurrentLanguage = "";

    /**
     * When the stored language differs from the last applied one, finishes the activity and starts
     * a new instance of the same class so it is rebuilt under the new language.
     */
    public static void changeToLanguage(Activity a) {
        if (!mCurrentLanguage.equals(ReaderPrefs.getApplicationLanguage(a))) {
            a.finish();
            a.startActivity(new Intent(a, a.getClass()));
        }
    }

    public static void setLanguage(Context a, String lang) {
        mCurrentLanguage = lang;
        Locale locale;
        // Null or empty means the device default. A five-character code with '_' at index 2 is
        // split, so "pt_BR" gives Locale("pt", "BR"), and anything else, such as "de", is used as
        // a bare language.
        if (lang == null || lang.equals("")) {
            locale = Locale.getDefault();
        } else if (lang.length() == 5 && lang.charAt(2) == '_') {
            locale = new Locale(lang.substring(0, 2), lang.substring(3));
        } else {
            locale = new Locale(lang);
        }
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        a.getResources().updateConfiguration(configuration, a.getResources().getDisplayMetrics());
    }

    public static String getReadabilityParserUrl(String apiKey, String link) {
        return "http://readability.com/api/content/v1/parser?token=" + apiKey + "&url=" + UrlUtils.encode(link);
    }

    public static void sendToFacebook(Activity activity, String title, String link) {
        if (activity == null)
            return;

        // If starting the share activity throws, the stack trace is printed and a toast is shown
        // in place of the share screen.
        try {
            Intent i = new Intent(activity, FacebookActivity.class);
            i.putExtra("title", title);
            i.putExtra("url", link);
            activity.startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtils.showToast(activity, activity.getText(R.string.service_facebook_no_activity));
        }

    }

    public static void translate(Context c, WebView view, String link, String language) {
        if (view == null) return;
        if (link != null) {
            // A desktop user agent is set before loading the translate page, and only the article
            // link is URL-encoded; the chosen language is saved only when a context is supplied.
            view.getSettings().setUserAgentString(
                    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");
            view.loadUrl("http://translate.google.com/translate?sl=auto&tl=" + language + "&u=" + UrlUtils.encode(link));

            if (c != null)
                ReaderPrefs.setTranslationLanguage(c, language);
        }
    }

    public static void setupSwipeRefreshLayout(SwipeRefreshLayout swipeLayout) {
        // The refresh spinner cycles through these three colours, and its background comes from
        // the current theme.
        swipeLayout.setColorSchemeResources(R.color.primary_default, R.color.primary_green, R.color.accent_dark);
        swipeLayout.setProgressBackgroundColor(ThemeManager.getColorProgressBackground());
    }
}
