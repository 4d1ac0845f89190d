package com.lorvivio.android.reader.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorvivio.android.reader.R;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.compat.AsyncTaskExecutionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Signs in to Pocket with username and password (credentials grant) to get an access token,
 * stores it, then adds mUrl. With a stored token the link is sent as soon as the activity is
 * created, and the login form is dismissed unused.
 */
public class PocketDialog extends DialogFragment implements View.OnClickListener {
    public static final String POCKET_AUTHORIZE_URL = "https://getpocket.com/v3/oauth/authorize";

    public static final String POCKET_ADD_URL = "https://getpocket.com/v3/add";

    /**
     * Preference keys of the stored sign-in (cleared by Prefs.removePocketDataV2).
     */
    public static final String PREF_POCKET_USERNAME = "pocket_username";
    public static final String PREF_POCKET_ACCESS_TOKEN = "pocket_access_token";

    private EditText            mUsernameText                = null;
    private EditText            mPasswordText                = null;
    private String              mConsumerKey                 = null;

    private String              mTitle                       = null;
    private String              mUrl                         = null;
    private String              mTags                        = null;
    private OnFinishedListener  mListener                    = null;

    public static interface OnFinishedListener {
        public void onFinished(int responseCode, String message);
    }

    public PocketDialog() {
    }

    public PocketDialog(String key, String title, String url, String tags, OnFinishedListener listener) {
        super();
        mConsumerKey = key;
        mTitle = title;
        mUrl = url;
        mTags = tags;
        mListener = listener;
    }

    /**
     * An empty or null url does nothing; any exception here is dropped without a dialog.
     */
    public static void share(FragmentManager fm, String key, String title, String url, String tags, OnFinishedListener listener) {
        if (!TextUtils.isEmpty(url)) {
            try {
                DialogFragment d = new PocketDialog(key, title, url, tags, listener);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(d, "fragment_pocket");
                ft.commitAllowingStateLoss();
            }
            catch (Exception e) {
            }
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

        getDialog().setTitle(R.string.service_pocket_title);

        Context c = getActivity().getApplicationContext();
        String accessToken = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_POCKET_ACCESS_TOKEN, null);

        if (!TextUtils.isEmpty(accessToken)) {
            send(accessToken);
        }
    }

    private void send(String accessToken) {
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            AndroidUtils.showToast(c, getText(R.string.service_send_to) + " " + getText(R.string.service_pocket_title));

            AsyncTaskExecutionHelper.executeParallel(new SendTask(accessToken));
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                String username = mUsernameText.getText().toString();
                String password = mPasswordText.getText().toString();

                if (username.length() <= 0 || password.length() <= 0) {
                    AndroidUtils.showToast(getActivity(), getText(R.string.service_login_message));
                }
                else {
                    new GetTokenTask(username, password).execute();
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
     * Returns the access token, or null when the service refused the sign-in or could not be
     * reached.
     */
    private class GetTokenTask extends AsyncTask<Void, Void, String> {

        private String username;
        private String password;

        public GetTokenTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        protected String doInBackground(Void... params) {
            try {
                List<NameValuePair> data = Arrays.<NameValuePair>asList(new BasicNameValuePair("consumer_key", mConsumerKey), new BasicNameValuePair("username", username), new BasicNameValuePair("password", password), new BasicNameValuePair("grant_type", "credentials"));
                HttpPost request = new HttpPost(POCKET_AUTHORIZE_URL);
                request.addHeader("X-Accept", "application/json");
                request.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(request);
                if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
                    return null;
                }
                JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                return json.optString("access_token", null);
            }
            catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String accessToken) {
            if (getActivity() == null) {
                return;
            }

            Context c = getActivity().getApplicationContext();

            if (TextUtils.isEmpty(accessToken)) {
                // Nothing is stored in this case.
                AndroidUtils.showToast(c, "Authorization Required: Authentication failed or was not provided.");
            }
            else {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
                editor.putString(PREF_POCKET_USERNAME, username);
                editor.putString(PREF_POCKET_ACCESS_TOKEN, accessToken);
                editor.commit();

                send(accessToken);
            }
        }
    }

    /**
     * Adds the url with title and tags. The listener is only told about failures, on the main
     * thread.
     */
    private class SendTask extends AsyncTask<Void, Void, Void> {

        private String accessToken;
        private int responseCode;
        private String errorMessage;

        public SendTask(String t) {
            this.accessToken = t;
        }

        protected Void doInBackground(Void... params) {
            try {
                List<NameValuePair> data = new ArrayList<NameValuePair>(5);
                data.add(new BasicNameValuePair("url", mUrl));
                if (mTitle != null) data.add(new BasicNameValuePair("title", mTitle));
                if (mTags != null) data.add(new BasicNameValuePair("tags", mTags));
                data.add(new BasicNameValuePair("consumer_key", mConsumerKey));
                data.add(new BasicNameValuePair("access_token", accessToken));

                HttpPost httpPost = new HttpPost(POCKET_ADD_URL);
                httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                responseCode = httpResponse.getStatusLine().getStatusCode();

                if (responseCode == 400) {
                    errorMessage = "Bad Request: The server could not understand your request.";
                }
                else if (responseCode == 401) {
                    errorMessage = "Authorization Required: Authentication failed or was not provided.";
                }
                else if (responseCode == 403) {
                    errorMessage = "Forbidden: You are not allowed to perform the requested action.";
                }
                else if (responseCode == 503) {
                    errorMessage = "Service Unavailable: Pocket's sync server is down for scheduled maintenance.";
                }

            }
            catch (Exception e) {
                // 420 is a local code for any exception; it is not a status of the server.
                responseCode = 420;
                errorMessage = e.getLocalizedMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!TextUtils.isEmpty(errorMessage) && mListener != null) mListener.onFinished(responseCode, errorMessage);
        }
    }
}
