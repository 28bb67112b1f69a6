/*
 * Base for HTTP tasks that run as Runnables. run() gets the URL and body from the subclass, adds
 * device-id headers and executes the call synchronously with OkHttp. It then turns the response
 * into success or error callbacks, which are posted to the main thread. For a 2xx response, the
 * status block in the JSON body decides the outcome; on success, data.actions are built into
 * action handlers and run before the subclass's parseJson receives data. Tasks share one TLS-only
 * client unless a task has its own endpoint URL. When the server reports an expired init, the task
 * re-inits and resubmits itself, up to three times.
 */
package com.nortafen.m2m.internal.network;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.nortafen.m2m.M2MClientErrorCodes;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.M2MException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OkNetworkTask implements Runnable
{
    public static final String TAG = "inmarket.M2M-Network";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * Caps how many times a task resubmits itself after an init-expired error; once retryCount
     * reaches 3, that error goes to onError instead.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Shared by every task; a task with its own endpoint uses its own client, endPointClient.
     */
    private static OkHttpClient client;

    /**
     * Filled only after a 2xx response whose body parses as a JSON object; otherwise it stays
     * null.
     */
    public JSONObject responseJson;
    public String responseBody;
    /**
     * Set by parseStatus from the response's status block; stays null when the block is missing or
     * is not an object.
     */
    public Status   status = null;

    /**
     * True until a response is handled or the request fails, and reset to true just before an
     * init-expired retry resubmits the task.
     */
    private boolean active = true;
    /**
     * Set when the response's actions include a sniff-and-tell entry.
     */
    private boolean hasSATActionBlock = false;
    private ErrorListener errorListener;
    private SuccessListener successListener;
    private int retryCount = 0;
    private boolean useGZipEncoding = false;
    private String endPointUrl = null;
    /**
     * Built anew by addCorrectEndpoint on each run that has an endPointUrl; run() prefers it over
     * the shared client when it is non-null.
     */
    private OkHttpClient endPointClient = null;


    /**
     * Builds the shared client, restricted to modern TLS connections.
     */
    public static final void initializeClass()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        List<ConnectionSpec> specs = new ArrayList<ConnectionSpec>();
        // MODERN_TLS allows only TLS connections, so a plain http URL fails on the shared client.
        specs.add( new ConnectionSpec.Builder( ConnectionSpec.MODERN_TLS ).build() );
        builder.connectionSpecs( specs );

        client = builder.build();
    }


    public OkNetworkTask()
    {
        // Locking on the class means that, when tasks are created on several threads at once, only
        // the first builds the shared client.
        synchronized ( OkNetworkTask.class )
        {
            if ( client == null )
                initializeClass() ;
        }
        
    }


    @Override
    public void run()
    {

        Response res = null;
        try
        {
            Request.Builder r = new Request.Builder();

            // This must come before the call is made: for a custom endpoint it also builds
            // endPointClient, which run() picks up below.
            addCorrectEndpoint(r);

            buildRequest(r);

            addCommonHeaders(r);
            
            Request req = r.build();
            Log.NETWORK.i(TAG, this.getClass().getSimpleName() + ":" + req.toString());
            // execute() blocks the current thread until the response arrives or an IOException is
            // thrown, so run() is meant for a worker thread.
            res = (endPointClient != null ? endPointClient : client).newCall(req).execute();
        }
        catch (SocketTimeoutException e)
        {
            // The timeout catch must precede the IOException catch, because SocketTimeoutException
            // is a subclass of it and would otherwise be reported as an unknown error.
            requestNetworkException(e, M2MClientErrorCodes.M2M_TIME_OUT_ERROR_CODE, false);
        }
        catch (IOException e)
        {
            requestNetworkException(e, M2MClientErrorCodes.M2M_UNKNOWN_ERROR_CODE, false);
        }

        // The request failed and the error has already been reported
        if (res == null)
            return;

        try
        {
            handleResponse(res);
        }
        catch (M2MException e)
        {
            // An invalid or missing app UUID reaches here from _parseJson; the exception is
            // rethrown as a RuntimeException on the main thread, so it leaves this worker's catch
            // blocks.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    throw new RuntimeException(e.getMessage());
                }
            };
            mainHandler.post(myRunnable);
        }
        catch (Exception e)
        {
            // Any other failure while handling the response, such as a JSONException from a
            // success response without a data object, is reported with the unknown error code.
            requestNetworkException(e, M2MClientErrorCodes.M2M_UNKNOWN_ERROR_CODE, false);
        }
    }


    /**
     * Every caller passes false, so the task is marked inactive before the error is logged and
     * passed to onError.
     */
    private void requestNetworkException(Exception e, int clientErrorCode, Boolean stillActive)
    {
        active = stillActive;
        Log.NETWORK.e(TAG, this.getClass().getSimpleName() + ":NetworkException(" + e.getClass().getSimpleName() + "):" + e.getMessage());
        M2MError m2mError = new M2MError(clientErrorCode, e.getMessage());
        onError(m2mError);
    }

    private void addCorrectEndpoint(Request.Builder r)
    {
        if(endPointUrl == null)
        {
            String host = "api.sdk-vendor.example";
            if ("PROD".equalsIgnoreCase("QA"))
            {
                host = PreferenceManager.getDefaultSharedPreferences(State.singleton().getContext()).getString("host", "api.sdk-vendor.example");
            }
            // The subclass's urlPath is appended directly to the host, so it must begin with a
            // slash.
            String url = "https://" + host + this.urlPath();
            r.url(url);
            Log.NETWORK.v(TAG, this.getClass().getSimpleName() + ":Request: " + url);
        }else{
            Log.NETWORK.v(TAG, this.getClass().getSimpleName() + ":Request: " + endPointUrl);
            r.url(endPointUrl);
            // A custom endpoint gets a client of this task's own, so the shared one is left as it
            // is. An http URL gets a cleartext-only client.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The prefix check is case-sensitive; any URL not starting with lowercase "https" gets
            // the cleartext-only client.
            if(endPointUrl.startsWith("https")) {
                List<ConnectionSpec> specs = new ArrayList<ConnectionSpec>();
                specs.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build());
                builder.connectionSpecs(specs);
            }else{
                List<ConnectionSpec> specs = new ArrayList<ConnectionSpec>();
                specs.add(new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build());
                builder.connectionSpecs(specs);
            }
            endPointClient = builder.build();

        }
    }

    /**
     * Headers are added only for values State holds; a null UUID or source is logged and its
     * header is left out.
     */
    private void addCommonHeaders(Request.Builder r)
    {
        if(State.singleton().getDeviceUuid()!=null) {
            final String UUID_HEADER_NAME = "M2M_UUID";
            r.addHeader(UUID_HEADER_NAME, State.singleton().getDeviceUuid());
        }else{
            Log.w(TAG,this.getClass().getSimpleName() + ":DeviceUUID is Null");
        }
        if(State.singleton().getDeviceUuidSource()!=null) {
            final String UUID_SRC_HEADER_NAME = "M2M_UUID_SRC";
            r.addHeader(UUID_SRC_HEADER_NAME, State.singleton().getDeviceUuidSource());
        }else{
            Log.NETWORK.w(TAG,this.getClass().getSimpleName() + ":DeviceUUIDSource is Null");
        }
    }

    private void handleResponse(Response res) throws IOException, M2MException
    {
        // isSuccessful is true only for codes 200 to 299; any other code, such as 503, becomes an
        // unknown error whose message is "Unknown Server Error status code 503".
        if (res.isSuccessful())
        {
            this.active = false;
            Log.NETWORK.i(TAG,this.getClass().getSimpleName() + ":Request successful");

            // The body can be read only once, so it is kept in responseBody for logging and for
            // the error path below.
            responseBody = res.body().string();
            res.body().close();
            Log.NETWORK.i(TAG,this.getClass().getSimpleName() + ":Response body: " + responseBody);
            try
            {
                responseJson = new JSONObject(responseBody);
                Log.NETWORK.i(TAG,this.getClass().getSimpleName() + ":Successfully parsed JSON");

                // onSuccess fires only when the status block reports success; every failure branch
                // in _parseJson calls onError itself or hands it to the retry.
                if ( _parseJson( responseJson) )
                {
                    onSuccess();
                }
            }
            catch (JSONException e)
            {
                Log.NETWORK.e(TAG,this.getClass().getSimpleName() + ":JsonParseError:" + e.getMessage());
                Log.NETWORK.e(TAG,this.getClass().getSimpleName() + ":NetworkError(" + this.getClass().getSimpleName() + ") Error Parsing Json\n" + e.getMessage());
                Log.NETWORK.e(TAG,this.getClass().getSimpleName() + ":" + responseBody);
                e.printStackTrace();
                M2MError m2MError = new M2MError(M2MClientErrorCodes.M2M_IMPROPER_JSON_ERROR_CODE, M2MClientErrorCodes.ERR_IMPROPER_JSON_MESSAGE);
                onError(m2MError);
            }

        }
        else
        {
            Log.NETWORK.i(TAG,this.getClass().getSimpleName() + ":Request failed with OkHttp Code :" + res.code());
            M2MError m2mError = new M2MError(M2MClientErrorCodes.M2M_UNKNOWN_ERROR_CODE, "Unknown Server Error status code " + res.code());
            res.body().close();
                onError(m2mError);

        }
    }

    /**
     * A static form of the action handling in getActionsFromResponse and handleJSONActionsArray,
     * usable on any response object. It stores the whole response when a queue_interstitial action
     * is present, sets or clears the replacement fields, then builds handlers and runs them
     * synchronously. It has no sniff-and-tell handling.
     */
    public static void handleActionsInJson( JSONObject json )
    {
        JSONObject data = json.optJSONObject("data");
        if (data != null && data.has("actions"))
        {
            JSONArray actions = data.optJSONArray("actions");
            if (actions != null)
            {
                try
                {
                    Log.NETWORK.v(TAG, "Check for complete action payload");
                    for (int i = 0; i < actions.length(); i++) {
                        if (actions.optJSONObject(i) != null &&
                                "queue_interstitial".equalsIgnoreCase(actions.optJSONObject(i).optString("type"))) {
                            Log.NETWORK.v(TAG, "Seting complete action payload, " + json.toString());
                            try
                            {
                                State.singleton().getDecisionData().setCompleteActionPayLoad(json.toString());
                            }
                            catch (JSONException je) {
                                Log.w(TAG, "JSONException", je);
                            }
                        }

                        try
                        {
                            // The fields step is repeated once per action, giving the same result
                            // each time: data.fields when it is an object, otherwise null. An
                            // empty actions array leaves the earlier fields in place.
                            if (data.has("fields"))
                            {
                                JSONObject fields = data.optJSONObject("fields");
                                if (fields != null)
                                {
                                    State.singleton().getDecisionData().setActionHandlerReplacementFields(fields);
                                }
                                else
                                    State.singleton().getDecisionData().setActionHandlerReplacementFields(null);
                            }
                            else // No fields in the response,
                                // so reset any previous data to prevent mismatches
                                State.singleton().getDecisionData().setActionHandlerReplacementFields(null);
                        }
                        catch ( JSONException je)
                        {
                            Log.w(TAG, "JSONException", je);
                        }
                    }

                    List<ActionHandler> handlers = null;
                    // An ActionHandlerFactoryException here skips running every handler in this
                    // response; it is only logged.
                    handlers = ActionHandler.Type.factory( actions );

                    ActionHandlerContext actionContext = new ActionHandlerContext();
                    actionContext.androidContext( State.singleton().getContext() );

                    try
                    {
                        // Blocks until all handlers finish; an interrupt is logged and the method
                        // returns normally.
                        ExecutorUtil.executeActionHandlersSynchronous(actionContext, handlers);
                    }
                    catch (InterruptedException te)
                    {
                        Log.e(TAG, "InterruptedException waiting for ActionHandler's from /advertiser/decision to finish (1)", te);
                    }
                }
                catch (ActionHandlerFactoryException e)
                {
                    Log.e(TAG, "Exception:", e);
                }
            }
        }
    }

    /**
     * A null array does nothing. Handlers run synchronously on the calling thread, so in
     * _parseJson they finish before the subclass's parseJson sees the data.
     */
    private void handleJSONActionsArray(JSONArray actions)
    {
        if (actions != null)
        {
            try
            {
                List<ActionHandler> handlers = null;
                handlers = ActionHandler.Type.factory( actions );

                ActionHandlerContext actionContext = new ActionHandlerContext();
                actionContext.androidContext( State.singleton().getContext() );


                try
                {
                    ExecutorUtil.executeActionHandlersSynchronous(actionContext, handlers);
                }
                catch (InterruptedException te)
                {
                    Log.e(TAG, "InterruptedException waiting for ActionHandler's from /advertiser/decision to finish (1)", te);
                }
            }
            catch (ActionHandlerFactoryException e)
            {
                Log.e(TAG, "Exception:", e);
            }
        }
    }

    /**
     * Returns true only when the status result is zero or more. On failure it has already reported
     * the error, scheduled a retry, or thrown M2MException for an invalid or missing app UUID.
     */
    private boolean _parseJson(JSONObject json) throws JSONException, M2MException
    {
        boolean result = parseStatus( json );

        if ( result )
        {
            String message = getMessageFor(this.getClass().getSimpleName());
            // getMessageFor returns an empty string for task classes it does not list, so only the
            // listed ones log a success message.
            if (message.length() > 1)
                Log.PUB_INFO.i("inmarket.M2M", message);

            JSONArray actions = getActionsFromResponse(json);

            Log.d("inmarket.M2M", "handle actions array: " + String.valueOf(actions));

            handleJSONActionsArray(actions);

            // getJSONObject throws when data is missing or is not an object; handleResponse then
            // reports the improper-JSON error even though the status was a success.
            parseJson(json.getJSONObject("data") );
        }
        else if (status != null)
        {

            String message = status.message;
            if (message == null) {
                message = M2MClientErrorCodes.UNKNOWN_SERVER_ERROR_MESSAGE;
            }
            // The server's status result becomes the error code, for example -1 with the server's
            // result_message.
            M2MError m2MError = new M2MError(status.result, message);

            if (json.has("error")) {
                JSONObject errorJson = json.getJSONObject("error");
                if (errorJson != null) {
                    int errorCode = errorJson.optInt("code", M2MClientErrorCodes.M2M_UNKNOWN_ERROR_CODE);
                    // The server reports that init was never called: re-init and retry
                    if (errorCode == M2MClientErrorCodes.M2M_INIT_EXPIRED_ERROR_CODE && !PublisherInitNetTask.class.isAssignableFrom(getClass())) {
                        // The lambdas run later, so this returns false at once and reports nothing
                        // now. If the re-init succeeds, retryCount is bumped and this same task is
                        // resubmitted to the executor; if it fails, the original server error is
                        // reported. From the fourth init-expired response onward, control falls
                        // through to onError below.
                        if (retryCount < MAX_RETRY_COUNT) {
                            M2MServiceUtil.doInit(State.singleton().getContext(),
                                    () -> {
                                        retryCount++;
                                        this.active = true;
                                        ExecutorUtil.executeTask(this);
                                    },
                                    (error) -> onError(m2MError));
                            return result;
                        }
                    }else if (errorCode == M2MClientErrorCodes.M2M_INVALID_APP_UUID || errorCode == M2MClientErrorCodes.M2M_MISSING_APP_UUID){
                            String errorMessage = errorJson.optString("message", M2MClientErrorCodes.INVALID_APP_UUID);
                            // Propagates out of handleResponse to run(), which rethrows it on the
                            // main thread.
                            throw new M2MException(errorMessage, errorCode);
                    }
                }
            }
            onError(m2MError);
        }
        else
        {
            // A response without a usable status block gets its own client error code.
            M2MError m2MError = new M2MError(M2MClientErrorCodes.M2M_NO_STATUS_ERROR_CODE, M2MClientErrorCodes.NO_STATUS_ERROR_MESSAGE);
            onError(m2MError);
            Log.e(TAG, "Missing Staus Block");
        }
        return result;
    }

    /**
     * Scans data.actions and returns the array, or null when data or actions is missing. A
     * queue_interstitial action stores the whole response as the complete action payload. A
     * sniff-and-tell action sets hasSATActionBlock and clears the wild range count.
     */
    private JSONArray getActionsFromResponse(JSONObject json)
    {
        JSONObject data = json.optJSONObject("data");
        JSONArray actions = null;
        if (data != null && data.has("actions"))
        {
            actions = data.optJSONArray("actions");
            if (actions != null)
            {
                Log.NETWORK.v(TAG, "Check for complete action payload");
                for (int i = 0; i < actions.length(); i++) {
                    if (actions.optJSONObject(i) != null) {
                        try
                        {
                            if ("queue_interstitial".equalsIgnoreCase(actions.optJSONObject(i).optString("type")))
                            {
                                Log.NETWORK.v(TAG, "Seting complete action payload, " + json.toString());
                                State.singleton().getDecisionData().setCompleteActionPayLoad(json.toString());
                            } else if (actions.optJSONObject(i).optString("type").equalsIgnoreCase("sniff-and-tell")) {
                                setHasSATActionBlock(true);
                                State.singleton().clearWildRangeNum();
                            }
                        }
                        catch (JSONException je) {
                            Log.w(TAG, "JSONException", je);
                        }
                    }

                    try
                    {
                        DecisionData decisionData = State.singleton().getDecisionData();
                        // Replacement fields become data.fields when it is an object and are
                        // cleared otherwise. continue only skips the clearing line, so the outcome
                        // is the same for every action.
                        if (data.has("fields"))
                        {
                            JSONObject fields = data.optJSONObject("fields");
                            if (fields != null)
                            {
                                decisionData.setActionHandlerReplacementFields(fields);
                                continue;
                            }
                        }
                        decisionData.setActionHandlerReplacementFields(null);
                    }
                    catch ( JSONException je)
                    {
                        Log.w(TAG, "JSONException", je);
                    }
                }
            }
        }
        return actions;
    }

    /**
     * A status block that is not an object is only logged, and status stays as it was.
     */
    private boolean parseStatus(JSONObject json)
    {
        boolean result = false;

        if (json.has("status"))
        {
            JSONObject statusJsonObject =  null;
            try {
                statusJsonObject = json.getJSONObject("status");

                this.status = new Status( statusJsonObject );

                // Only negative results count as failure, so a result of 0 or 1 succeeds and -1
                // fails.
                if (this.status.result >= 0)
                    result = true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    
    public static class Status
    {
        public static final int OK = 1;
        public static final int ERROR = -1;

        public int result;
        public String message;

        public Status(JSONObject statusJson)
        {
            // optInt gives 0 when result is missing, so a status block without it counts as
            // success.
            this.result = statusJson.optInt( "result" );
            this.message = statusJson.optString("result_message");
        }
    }

    public abstract String urlPath();
    public abstract Request.Builder buildRequest(Request.Builder r);

    public void parseJson(JSONObject json) throws JSONException {}

    /**
     * PostNetworkTask calls this with the shared request object, which is already partly filled,
     * so subclasses add their own fields to it.
     */
    public abstract JSONObject postBody(JSONObject jsonObject) throws JSONException;

    /**
     * The listener runs later on the main thread, not on the network thread; with no listener set,
     * nothing happens.
     */
    public void onSuccess()
    {
        if (successListener != null)
            new Handler(Looper.getMainLooper()).post(() -> successListener.onSuccess());
    }

    /**
     * Like onSuccess, the error is delivered asynchronously on the main thread and is dropped when
     * no listener is set.
     */
    public void onError(M2MError m2MError)
    {
        if (errorListener != null)
            new Handler(Looper.getMainLooper()).post(() -> errorListener.onError(m2MError));
    }

    public ErrorListener getErrorListener()
    {
        return errorListener;
    }

    public void setErrorListener( ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    public SuccessListener getSuccessListener()
    {
        return successListener;
    }

    public void setSuccessListener( SuccessListener successListener )
    {
        this.successListener = successListener;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isHasSATActionBlock()
    {
        return hasSATActionBlock;
    }

    public void setHasSATActionBlock(boolean hasSATActionBlock)
    {
        this.hasSATActionBlock = hasSATActionBlock;
    }

    private String getMessageFor( String messageKey){
        String result = "";
        // Keys are compared with the calling task's simple class name, ignoring case.
        if(messageKey.equalsIgnoreCase(AdvertiserDecisionNetTask.class.getSimpleName()))
            result = "Successful Decision";
        else if(messageKey.equalsIgnoreCase(CheckInNetTask.class.getSimpleName()))
            result = "Successful Checkin Request";
        else if(messageKey.equalsIgnoreCase(GetLocationsNetTask.class.getSimpleName()))
            result = "Successful  Locations Request";
        else if(messageKey.equalsIgnoreCase(GetCheckInLocationNetTask.class.getSimpleName()))
            result = "Successful Checkin Locations Request";
        else if(messageKey.equalsIgnoreCase(IBeaconNotifyNetTask.class.getSimpleName()))
            result = "Successful Beacon Notify";
        else if(messageKey.equalsIgnoreCase(IBeaconNotifyExitNetTask.class.getSimpleName()))
            result = "Successful Beacon Exit";
        else if(messageKey.equalsIgnoreCase(LocationNotifyNetTask.class.getSimpleName()))
            result = "Successful Location Notify";
        return result;
    }

    public void setUseGZipEncoding(boolean useGZipEncoding)
    {
        this.useGZipEncoding = useGZipEncoding;
    }

    /**
     * When set, this replaces the default host and urlPath entirely, and it also selects a
     * per-task client on the next run.
     */
    public void setEndPointUrl(String  url) {
        this.endPointUrl = url;
    }

    public static interface ErrorListener
    {
        abstract void onError(M2MError m2MError);
    }

    public static interface SuccessListener
    {
        abstract void onSuccess();
    }

}
