/*
 * Activity with no screen of its own: it builds one share intent from its extras, starts it and
 * finishes at once, whether or not anything was shared.
 */
package com.lorvivio.android.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.UrlUtils;

/**
 * Shares a link on Facebook: hands title and url to the Facebook app when it is installed,
 * otherwise opens the web share page. Extras: "title", "url". Has no window of its own.
 */
public class FacebookActivity extends Activity {
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String FACEBOOK_SHARER_URL = "https://www.facebook.com/sharer/sharer.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Restricting the intent to the Facebook package means resolveActivity finds nothing
            // when the app is missing, which selects the web fallback.
            intent.setPackage(FACEBOOK_PACKAGE);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, url);

            if (intent.resolveActivity(getPackageManager()) == null) {
                // Both values are URL-encoded. For example, title "News" adds "&t=News" after the
                // u parameter, while an empty or null title adds no t parameter.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_SHARER_URL + "?u=" + UrlUtils.encode(url)
                        + (TextUtils.isEmpty(title) ? "" : "&t=" + UrlUtils.encode(title))));
            }
            try {
                startActivity(intent);
            } catch (Exception e) {
                // Covers a start that fails even after the intent was built, such as no browser
                // for the web fallback; the user gets a toast instead of a crash.
                AndroidUtils.showToast(this, getText(com.lorvivio.android.reader.R.string.service_facebook_no_activity));
            }
        }
        finish();
    }
}
