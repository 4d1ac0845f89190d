/*
 * Collects a username and password, trades them for an OAuth token pair through an xAuth request,
 * and then bookmarks one url as a favorite on a remote reading service. `share` adds the dialog.
 * `onActivityCreated` then checks `ReaderPrefs`: if both tokens are already stored, it calls
 * `send` at once, which dismisses the dialog. Otherwise the OK button starts `GetOAuthTokenTask`.
 * That task stores the parsed tokens and calls the same `send`, which starts `SendTask`. Both
 * background tasks read the consumer key, secret and url from the outer instance. `logout` clears
 * the stored tokens.
 */
package com.lorvivio.android.reader.ui.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorvivio.android.reader.R;
import com.lorvivio.android.reader.ReaderPrefs;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.compat.AsyncTaskExecutionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ReadabilityDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Token endpoint; the request to it carries the x_auth form parameters and is signed with the
     * consumer key and secret only.
     */
    public static final String READABILITY_ACCESS_TOKEN_URL = "https://www.readability.com/api/rest/v1/oauth/access_token/";

    /**
     * Bookmark endpoint that `SendTask` posts the url to.
     */
    public static final String READABILITY_API_BOOKMARK_URL = "https://www.readability.com/api/rest/v1/bookmarks";

    private EditText            mUsernameText                = null;
    private EditText            mPasswordText                = null;
    /**
     * Set by the four-argument constructor and again from the arguments in `onCreate`; both inner
     * tasks read these two fields.
     */
    private String              mConsumerKey                 = null;
    private String              mConsumerSecret              = null;

    private String              mUrl                         = null;
    /**
     * Not kept in the arguments Bundle, so an instance rebuilt by the system has a null listener
     * and reports nothing.
     */
    private OnFinishedListener  mListener                    = null;

    /**
     * Receives the HTTP status, or 420 when an exception was thrown, together with a message.
     */
    public static interface OnFinishedListener {
        public void onFinished(int responseCode, String message);
    }

    public ReadabilityDialog() {
    }

    /**
     * The key, secret and url are kept in the arguments Bundle too, so an instance rebuilt through
     * the empty constructor reads them back in onCreate; its listener stays null.
     */
    public ReadabilityDialog(String url, String key, String secret, OnFinishedListener listener) {
        super();
        mConsumerKey = key;
        mConsumerSecret = secret;
        mUrl = url;
        mListener = listener;
        Bundle args = new Bundle();
        args.putString("key", key);
        args.putString("secret", secret);
        args.putString("url", url);
        setArguments(args);
    }

    /**
     * A null or empty url does nothing. Any exception while building or committing the dialog is
     * swallowed, so the caller gets no signal. `commitAllowingStateLoss` lets the add go through
     * even after the activity has saved its state, at the risk that the dialog is not restored.
     */
    public static void share(FragmentManager fm, String url, String key, String secret, OnFinishedListener listener) {
        if (!TextUtils.isEmpty(url)) {
            try {
                DialogFragment d = new ReadabilityDialog(url, key, secret, listener);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(d, "fragment_readability");
                ft.commitAllowingStateLoss();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Acts and shows a toast only when an access token is stored; a stored secret token alone is
     * not checked here.
     */
    public static void logout(Context c) {
        String oauth_token = ReaderPrefs.getReadabilityAccessToken(c);
        if (!TextUtils.isEmpty(oauth_token)) {
            ReaderPrefs.removeReadabilityTokens(c);
            AndroidUtils.showToast(c, c.getText(R.string.service_logout_from) + " " + c.getText(R.string.service_readability_title));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only for an instance built with the empty constructor and given no
        // arguments; the fields then stay null.
        if (getArguments() != null) {
            mConsumerKey = getArguments().getString("key");
            mConsumerSecret = getArguments().getString("secret");
            mUrl = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        View layout = inflater.inflate(R.layout.service_readability, container);

        mUsernameText = (EditText) layout.findViewById(R.id.username);
        mPasswordText = (EditText) layout.findViewById(R.id.password);

        layout.findViewById(R.id.ok).setOnClickListener(this);
        layout.findViewById(R.id.cancel).setOnClickListener(this);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().setTitle(R.string.service_readability_title);

        Context c = getActivity().getApplicationContext();

        String oauthAccessToken = ReaderPrefs.getReadabilityAccessToken(c);
        String oauthSecretToken = ReaderPrefs.getReadabilitySecretToken(c);

        // Both tokens must be non-empty to skip the form; the dialog is then dismissed right after
        // it appears. If either is missing, the dialog stays open for credentials.
        if (oauthSecretToken != null && oauthSecretToken.length() > 0 && oauthAccessToken != null && oauthAccessToken.length() > 0) {
            send(oauthAccessToken, oauthSecretToken, mUrl);
        }
    }

    private void save(String username, String password) {
        new GetOAuthTokenTask(username, password).execute();
    }

    /**
     * Also reached from `GetOAuthTokenTask.onPostExecute`, possibly after the fragment is
     * detached. In that case nothing is sent and no dismiss happens. Because the dialog is
     * dismissed as soon as the task starts, the task's outcome reaches only `mListener`.
     */
    private void send(String accessToken, String secretToken, String url) {
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            AndroidUtils.showToast(c, getText(R.string.service_send_to) + " " + getText(R.string.service_readability_title));

            AsyncTaskExecutionHelper.executeParallel(new SendTask(accessToken, secretToken, url));
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                String username = mUsernameText.getText().toString();
                String password = mPasswordText.getText().toString();

                // An empty username or password shows the login message and keeps the dialog open;
                // no request is started.
                if (username == null || username.length() <= 0 || password == null || password.length() <= 0) {
                    AndroidUtils.showToast(getActivity(), getText(R.string.service_login_message));
                }
                else {
                    // The dialog stays open while the token request runs; on success `send`
                    // dismisses it.
                    save(username, password);
                }
                break;
            }
            case R.id.cancel: {
                dismiss();
                break;
            }
        }
    }

    /**
     * Returns the raw response body, or null on any signing, transport or read failure;
     * `onPostExecute` turns the body into the token pair.
     */
    private class GetOAuthTokenTask extends AsyncTask<Void, Void, String> {

        private String username;
        private String password;

        public GetOAuthTokenTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        protected String doInBackground(Void... params) {

            String response = null;

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(READABILITY_ACCESS_TOKEN_URL);
            // No user token is set on this consumer, so the signature uses only the consumer key
            // and secret.
            CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecret);
            List<NameValuePair> authParams = Arrays.asList(new BasicNameValuePair("x_auth_username", username), new BasicNameValuePair("x_auth_password", password), new BasicNameValuePair("x_auth_mode", "client_auth"));
            UrlEncodedFormEntity oauthEntity;
            try {
                oauthEntity = new UrlEncodedFormEntity(authParams, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by Java, so this branch is not reached in practice.
                throw new RuntimeException(e.getLocalizedMessage());
            }
            // The form entity is attached before signing so its parameters can be included in the
            // signature base.
            request.setEntity(oauthEntity);

            InputStream data;
            try {
                // A signing failure returns null, which `onPostExecute` ends on silently, with no
                // toast.
                consumer.sign(request);
            }
            catch (OAuthMessageSignerException e) {
                return null;
            }
            catch (OAuthExpectationFailedException e) {
                return null;
            }
            catch (OAuthCommunicationException e) {
                return null;
            }

            try {
                HttpResponse oauthResponse = httpClient.execute(request);
                // The status code is not checked; an error body is read like a success and judged
                // only by its content afterwards.
                data = oauthResponse.getEntity().getContent();
            }
            catch (ClientProtocolException e) {
                return null;
            }
            catch (IOException e) {
                return null;
            }

            try {
                // Reads up to 65536 chars at a time until `read` returns -1; a return of 0 just
                // loops again.
                int bufferSize = 65536;
                int next = 0;
                char[] buffer = new char[bufferSize];
                StringBuilder out = new StringBuilder();
                Reader in = new InputStreamReader(data, "UTF-8");
                do {
                    next = in.read(buffer, 0, buffer.length);
                    if (next > 0) {
                        out.append(buffer, 0, next);
                    }
                } while (next >= 0);

                in.close();
                // If reading throws, `response` stays null and `onPostExecute` does nothing.
                response = out.toString();
            }
            catch (IOException e1) {
            }
            // Closes the connection, and with it the response stream, whether or not it was read.
            httpClient.getConnectionManager().shutdown();
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            // A detached fragment or a failed request ends here; nothing is shown and nothing is
            // stored.
            if (getActivity() == null || response == null) {
                return;
            }

            Context c = getActivity().getApplicationContext();

            // The body is parsed as form-encoded pairs, e.g. "oauth_token_secret=S&oauth_token=T"
            // gives params[0] → secret S and params[1] → access token T. The secret test must come
            // first because "oauth_token_secret" also starts with "oauth_token".
            String[] params = TextUtils.split(response, "&");
            // A body with no '&', such as a plain error text, gives one part and shows the
            // authorization message. Only the first two parts are examined; any further parts are
            // ignored.
            if (params.length < 2) {
                AndroidUtils.showToast(c, "Authorization Required: Authentication failed or was not provided.");
            }
            else {
                String accessToken = null;
                String secretToken = null;

                if (params[0].startsWith("oauth_token_secret")) {
                    secretToken = params[0].replace("oauth_token_secret=", "");
                }
                else if (params[0].startsWith("oauth_token")) {
                    accessToken = params[0].replace("oauth_token=", "");
                }

                if (params[1].startsWith("oauth_token_secret")) {
                    secretToken = params[1].replace("oauth_token_secret=", "");
                }
                else if (params[1].startsWith("oauth_token")) {
                    accessToken = params[1].replace("oauth_token=", "");
                }

                // Stored before sending, so the next `onActivityCreated` finds both tokens and
                // skips the form.
                ReaderPrefs.setReadabilityAccessToken(c, accessToken);
                ReaderPrefs.setReadabilitySecretToken(c, secretToken);

                send(accessToken, secretToken, mUrl);
            }
        }
    }

    /**
     * Posts the url with favorite=1, signed with the consumer key and the stored token pair. The
     * listener is only told about failures, on the main thread.
     */
    private class SendTask extends AsyncTask<Void, Void, Void> {

        private String accessToken;
        private String secretToken;
        private String url;
        /**
         * Written in `doInBackground` and read in `onPostExecute`; `AsyncTask` makes these writes
         * visible on the main thread.
         */
        private int responseCode;
        private String errorMessage;

        public SendTask(String t, String s, String u) {
            this.accessToken = t;
            this.secretToken = s;
            this.url = u;
        }

        protected Void doInBackground(Void... params) {
            try {
                List<NameValuePair> data = new ArrayList<NameValuePair>(2);
                data.add(new BasicNameValuePair("url", url));
                data.add(new BasicNameValuePair("favorite", "1"));

                HttpPost httpPost = new HttpPost(READABILITY_API_BOOKMARK_URL);
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                OAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecret);
                // Setting the user token pair makes the signature cover both the consumer and the
                // user.
                consumer.setTokenWithSecret(accessToken, secretToken);

                consumer.sign(httpPost);

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                responseCode = httpResponse.getStatusLine().getStatusCode();
                // The body is not read, so the connection is closed here.
                httpClient.getConnectionManager().shutdown();

                // A status not listed here, e.g. 200 or 202, leaves `errorMessage` null, so the
                // listener is not called.
                if (responseCode == 401) {
                    errorMessage = "Authorization Required: Authentication failed or was not provided.";
                }
                else if (responseCode == 404) {
                    errorMessage = "Not Found: The resource that you requested does not exist.";
                }
                else if (responseCode == 500) {
                    errorMessage = "Internal Server Error: An unknown error has occurred.";
                }
                else if (responseCode == 400) {
                    errorMessage = "Bad Request: The server could not understand your request.";
                }
                else if (responseCode == 409) {
                    errorMessage = "Conflict: The resource that you are trying to create already exists.";
                }
                else if (responseCode == 403) {
                    errorMessage = "Forbidden: You are not allowed to perform the requested action.";
                }

                // A null entity overwrites any message set above with "No response.", even when
                // the status is a success.
                HttpEntity entity = httpResponse.getEntity();
                if (entity == null) {
                    errorMessage = "No response.";
                }
            }
            catch (Exception e) {
                // 420 is the code passed to the listener for any exception thrown above, including
                // signing and network errors.
                responseCode = 420;
                errorMessage = e.getLocalizedMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the exception's localized message was null, `errorMessage` is empty and the
            // failure is not reported either.
            if (!TextUtils.isEmpty(errorMessage) && mListener != null) mListener.onFinished(responseCode, errorMessage);
        }
    }
}
