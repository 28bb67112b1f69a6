package com.telleto.app.zapsurveys.network;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.utils.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One call to the app backend: the request sent as JSON with the saved token (for a Facebook user,
 * the Facebook access token) as a bearer header, the form hidden and the progress shown while it
 * runs, and the body of a 2xx reply (null when no reply came or the status was an error) handed to
 * the handler on the main thread.
 */
public abstract class ZapAsync extends AsyncTask<Void, Void, String> {
    /**
     * One client shared by every call, so connections and threads are pooled across tasks.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Activity activity;
    private final INetworkCallEventHandler handler;
    private final String path;
    private final boolean post;
    /**
     * Subclasses set this before execute; it is serialised later on the worker thread.
     */
    protected Object request;
    private View formView;
    private View progressView;

    protected ZapAsync(Activity activity, INetworkCallEventHandler handler, String path, boolean post) {
        this.activity = activity;
        this.handler = handler;
        this.path = path;
        this.post = post;
    }

    public void setFormView(View formView) {
        this.formView = formView;
    }

    public void setProgressView(View progressView) {
        this.progressView = progressView;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the worker starts, which is why the views can be toggled
        // here.
        showProgress(true);
    }

    @Override
    protected String doInBackground(Void... params) {
        Request.Builder builder = new Request.Builder().url(activity.getString(R.string.api_base_url) + path);
        // A Facebook user has no saved token: the backend knows them by their Facebook access token.
        AccessToken facebookToken = AccessToken.getCurrentAccessToken();
        // A Facebook login with a current Facebook token sends that token; any other case sends
        // the saved one. A null or empty token means no header at all.
        String accessToken = activity.getString(R.string.pref_key_login_method_facebook).equals(Utils.getLoginType(activity))
                && facebookToken != null ? facebookToken.getToken() : Utils.getSavedToken(activity).getAccess_token();
        if (accessToken != null && !accessToken.isEmpty()) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        if (post) {
            // A POST needs a body in OkHttp, so a missing request still sends {}.
            builder.post(RequestBody.create(JSON, request == null ? "{}" : new Gson().toJson(request)));
        }
        // try-with-resources closes the response and frees its connection; string() reads the
        // whole body before that.
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            // Any failure, no network included, becomes null, the same as an error status.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Views are restored before the handler runs, so the handler can still change them
        // afterwards.
        showProgress(false);
        handler.onRequestCompleted(response);
    }

    private void showProgress(boolean show) {
        if (formView != null) {
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
