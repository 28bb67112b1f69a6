/*
 * Builds the POST body that each subclassed request shares. It holds the instance id and
 * signature, keywords, a background flag, a timestamp, SDK numbers, a request id and client
 * status, plus beacon range fields for the wild-beacon task. postBody then lets the subclass add
 * its own fields, and the result is attached as JSON or form data.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostNetworkTask extends OkNetworkTask
{

    /**
     * Subclasses set this to send the body form-encoded through Json.jsonToForm with the FORM
     * media type, instead of as a JSON string.
     */
    protected boolean keyValueFormat = false;

    @Override
    public abstract JSONObject postBody(JSONObject jsonObject) throws JSONException;

    final private static String INST_ID_KEY =  "inst_id";
    final private static String INST_SIG_KEY =  "inst_sign";

    @Override
    public Request.Builder buildRequest(Request.Builder r)
    {
        JSONObject post = new JSONObject();

        // Any exception is only logged, and the request is still sent with whatever fields were
        // added before it was thrown.
        try
        {
            M2MSvcConfig config = M2MSvcConfig.instance();

            if ( config != null )
            {
                // Without an instance id, the request still goes out, but without inst_id and
                // inst_sign.
                if ( config.getInstanceId() != null)
                {
                    post.put(INST_ID_KEY, config.getInstanceId());
                    post.put(INST_SIG_KEY, config.getInstanceIdSignature());
                }
                else
                {
                    if (!( this instanceof PublisherInitNetTask ))
                        Log.NETWORK.e(TAG, "instanceId is null");
                }
            }
            else
            {
                Log.NETWORK.e(TAG, "Config is null");
            }
            if ( State.singleton().getM2mKeywords() != null )
                post.put("keywords", new JSONObject( State.singleton().getM2mKeywords()).toString());

            if(this instanceof IBeaconNotifyWildNetTask)
            {
                if (State.singleton().getRangeStartTime() > 0)
                {
                    // Range values are divided by 1000 and truncated, so 90500 is sent as "90";
                    // zero or negative values are left out.
                    post.put("range_start_time", String.valueOf(State.singleton().getRangeStartTime()/1000));
                }
                if (State.singleton().getRangeEndTime() > 0)
                {
                    post.put("range_end_time", String.valueOf(State.singleton().getRangeEndTime()/1000));
                }
                if (State.singleton().getWildRangeNum() > 0)
                {
                    post.put("range_num", String.valueOf(State.singleton().getWildRangeNum()));
                }
            }

            // "0" means the app is in the foreground and "1" means background.
            post.put("isBackground", (State.singleton().isForeground(State.singleton().getContext())) ? "0" : "1");
            post.put("client_timestamp", System.currentTimeMillis() / 1000L);
            // SDK release and build numbers
            post.put("m2m_rels", "309");
            post.put("m2m_build", String.valueOf(278));

            post.put("request_id",RequestID.getNextRequestId());

            JSONObject clientStatus = new JSONObject();
            clientStatus.put("bt_broken", State.singleton().isBtBroken());
            post.put("client_status", clientStatus);

            // The subclass fills post in place; the returned object is not used here.
            postBody(post);

        }
        catch ( Exception e)
        {
            Log.NETWORK.e(TAG, "Error buiding post for "+this.getClass().getSimpleName());
            Log.NETWORK.e(TAG, "Error " + e.getMessage() + ":" + e.getCause());
            e.printStackTrace();
        }
        String postString;
        if (keyValueFormat)
            postString = Json.jsonToForm(post);
        else
            postString = post.toString();
        Log.NETWORK.v(TAG,this.getClass().getSimpleName() + ":Request body: " + postString);


        // The media type follows keyValueFormat, so the Content-Type header always matches how
        // postString was encoded.
        r.post(RequestBody.create(keyValueFormat ? FORM : JSON, postString));
        return r;
    }
}
