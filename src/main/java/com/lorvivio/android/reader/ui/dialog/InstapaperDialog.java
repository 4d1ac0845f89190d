/*
 * Dialog fragment that sends one link to Instapaper's simple API. share adds it to the
 * FragmentManager. onActivityCreated then either sends at once with the username and password kept
 * in default SharedPreferences, or leaves the form for the user. OK starts AuthenticateTask, which
 * stores the credentials on status 200 and calls send; send starts SendTask and dismisses the
 * dialog. Both tasks post form data through post, and SendTask reads this fragment's link fields
 * after the dialog is gone.
 */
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

/**
 * Checks username and password with Instapaper, stores them, then adds mUrl. With stored
 * credentials the link is sent as soon as the activity is created, and the login form is
 * dismissed unused.
 */
public class InstapaperDialog extends DialogFragment implements View.OnClickListener {
    public static final String INSTAPAPER_AUTHENTICATE_URL = "https://www.instapaper.com/api/authenticate";

    public static final String INSTAPAPER_ADD_URL = "https://www.instapaper.com/api/add";

    /**
     * Preference keys of the stored sign-in (cleared by Prefs.removeInstapaperData).
     */
    public static final String PREF_INSTAPAPER_USERNAME = "instapaper_username";
    public static final String PREF_INSTAPAPER_PASSWORD = "instapaper_password";

    private EditText            mUsernameText                = null;
    private EditText            mPasswordText                = null;

    /**
     * Set only by the four-argument constructor, and read by SendTask on its background thread.
     */
    private String              mTitle                       = null;
    private String              mUrl                         = null;
    private String              mSelection                   = null;
    private OnFinishedListener  mListener                    = null;

    /**
     * Receives the response code and message of a failed add; SendTask sets 401 and 420 itself.
     */
    public static interface OnFinishedListener {
        public void onFinished(int responseCode, String message);
    }

    /**
     * Empty constructor the fragment framework needs to recreate the fragment; it leaves the link
     * fields null.
     */
    public InstapaperDialog() {
    }

    public InstapaperDialog(String title, String url, String selection, OnFinishedListener listener) {
        super();
        mTitle = title;
        mUrl = url;
        mSelection = selection;
        mListener = listener;
    }

    /**
     * An empty or null url does nothing; any exception here is dropped without a dialog.
     */
    public static void share(FragmentManager fm, String title, String url, String selection, OnFinishedListener listener) {
        if (!TextUtils.isEmpty(url)) {
            try {
                DialogFragment d = new InstapaperDialog(title, url, selection, listener);
                FragmentTransaction ft = fm.beginTransaction();
                // Added without a container, so it shows only as a dialog. commitAllowingStateLoss
                // lets a share after onSaveInstanceState go through instead of throwing.
                ft.add(d, "fragment_instapaper");
                ft.commitAllowingStateLoss();
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        // Supplies the username and password fields and the ok and cancel buttons used below.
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

        getDialog().setTitle(R.string.service_instapaper_title);

        Context c = getActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String username = prefs.getString(PREF_INSTAPAPER_USERNAME, null);
        String password = prefs.getString(PREF_INSTAPAPER_PASSWORD, null);

        // Only a non-empty username with a non-null password counts as stored; otherwise the form
        // stays open.
        if (!TextUtils.isEmpty(username) && password != null) {
            send(username, password);
        }
    }

    private void send(String username, String password) {
        // Skipped when the fragment is no longer attached, because the toast needs the activity's
        // application context.
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            AndroidUtils.showToast(c, getText(R.string.service_send_to) + " " + getText(R.string.service_instapaper_title));

            // Runs on the parallel executor. The task holds the credentials in its own fields and
            // reads the link fields from this fragment after dismiss.
            AsyncTaskExecutionHelper.executeParallel(new SendTask(username, password));
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                String username = mUsernameText.getText().toString();
                String password = mPasswordText.getText().toString();

                // Both fields must be non-empty; otherwise a toast asks for them and the dialog
                // stays open.
                if (username.length() <= 0 || password.length() <= 0) {
                    AndroidUtils.showToast(getActivity(), getText(R.string.service_login_message));
                }
                else {
                    // Started with plain execute, unlike SendTask; the result of the check arrives
                    // in onPostExecute on the main thread.
                    new AuthenticateTask(username, password).execute();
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
     * Creates a new client per request and form-encodes the pairs as UTF-8. Callers use only the
     * status line, and any exception goes back to them.
     */
    private static HttpResponse post(String url, List<NameValuePair> data) throws Exception {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
        HttpClient httpClient = new DefaultHttpClient();
        return httpClient.execute(request);
    }

    /**
     * Returns the status of the check; 0 when the service could not be reached.
     */
    private class AuthenticateTask extends AsyncTask<Void, Void, Integer> {

        private String username;
        private String password;

        public AuthenticateTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        protected Integer doInBackground(Void... params) {
            try {
                // Posts only username and password; the status code alone decides the result.
                HttpResponse response = post(INSTAPAPER_AUTHENTICATE_URL, Arrays.<NameValuePair>asList(new BasicNameValuePair("username", username), new BasicNameValuePair("password", password)));
                return response.getStatusLine().getStatusCode();
            }
            catch (Exception e) {
                // Any failure, such as no network, maps to 0, which onPostExecute reports with the
                // generic error toast.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // The dialog may have closed while the request ran; without an activity there is no
            // context, so the result is dropped.
            if (getActivity() == null) {
                return;
            }

            Context c = getActivity().getApplicationContext();

            if (statusCode == 200) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
                editor.putString(PREF_INSTAPAPER_USERNAME, username);
                editor.putString(PREF_INSTAPAPER_PASSWORD, password);
                // commit writes synchronously, so the credentials are saved before send dismisses
                // the dialog, and a later share finds them in onActivityCreated.
                editor.commit();

                send(username, password);
            }
            else if (statusCode == 403) {
                // Nothing is stored in this case.
                AndroidUtils.showToast(c, "Invalid username or password.");
            }
            else {
                AndroidUtils.showToast(c, "The service encountered an error. Please try again later.");
            }
        }
    }

    /**
     * Adds the url with title and selection. The listener is only told about failures, on the
     * main thread.
     */
    private class SendTask extends AsyncTask<Void, Void, Void> {

        private String username;
        private String password;
        /**
         * Response code, possibly mapped, handed to the listener with errorMessage.
         */
        private int responseCode;
        private String errorMessage;

        public SendTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        protected Void doInBackground(Void... params) {
            try {
                // Capacity 5 fits username, password, url and the optional title and selection.
                List<NameValuePair> data = new ArrayList<NameValuePair>(5);
                data.add(new BasicNameValuePair("username", username));
                data.add(new BasicNameValuePair("password", password));
                data.add(new BasicNameValuePair("url", mUrl));
                if (mTitle != null) data.add(new BasicNameValuePair("title", mTitle));
                if (mSelection != null) data.add(new BasicNameValuePair("selection", mSelection));

                // Only the codes listed below set errorMessage. Any other code, e.g. 201, leaves
                // it null, and the listener is not called.
                responseCode = post(INSTAPAPER_ADD_URL, data).getStatusLine().getStatusCode();

                if (responseCode == 400) {
                    errorMessage = "Bad request or exceeded the rate limit.";
                }
                else if (responseCode == 403) {
                    errorMessage = "Invalid username or password.";
                    // the listeners clear the stored sign-in on 401
                    responseCode = 401;
                }
                else if (responseCode == 500) {
                    errorMessage = "The service encountered an error. Please try again later.";
                }
            }
            catch (Exception e) {
                // 420 is a local code for any exception; it is not a status of the server.
                responseCode = 420;
                // If the exception has no message, errorMessage stays empty and the listener is
                // not told about this failure either.
                errorMessage = e.getLocalizedMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing happens without both a listener and an error message.
            if (!TextUtils.isEmpty(errorMessage) && mListener != null) mListener.onFinished(responseCode, errorMessage);
        }
    }
}
