/*
 * Process-wide holder for JSON decision state: deferred action handlers, an interstitial handler,
 * replacement fields, a complete-action payload string and the last local push handler. singleton
 * builds the single instance from the first State it receives and loads every value from a private
 * SharedPreferences file; later calls ignore their argument. Each setter swaps the in-memory
 * value, then commits it synchronously under its own key, so values survive a process restart. The
 * getters return the live JSON objects, so changes made through them are not saved until a setter
 * writes them back.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecisionData {

    private static DecisionData instance = null;
    private static final String TAG = "inmarket." + DecisionData.class.getSimpleName();
    private static final String SHARED_PREFS = "m2m-decision-data";

    private DecisionData(State state) {
        this.state = state;
    }

    /**
     * If a stored string fails to parse, the exception is logged and loading stops there. That
     * field and all the later ones keep their initializer defaults: empty JSON, or a null payload.
     */
    public synchronized static DecisionData singleton(State state) {
        if (instance == null) {
            instance = new DecisionData(state);
            try {
                SharedPreferences sp = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                instance.deferredActionHandlers = new JSONArray(sp.getString("deferred_action_handlers", "[]"));
                instance.interstitialActionHandler = new JSONObject(sp.getString("interstitial_action_handler", "{}"));
                instance.actionHandlerReplacementFields = new JSONObject(sp.getString("action_handler_replacement_fields", "{}"));
                // An absent payload stays null rather than becoming an empty string.
                instance.completeActionPayLoad = sp.getString("complete_action_payload", null);
                instance.lastLocalPushHandler = new JSONObject(sp.getString("last_local_push_handler", "{}"));

                Log.v(TAG, "singleton() - deferredActionHandlers:         " + instance.deferredActionHandlers);
                Log.v(TAG, "singleton() - interstitialActionHandler:      " + instance.interstitialActionHandler);
                Log.v(TAG, "singleton() - actionHandlerReplacementFields: " + instance.actionHandlerReplacementFields);
                Log.v(TAG, "singleton() - completeActionPayLoad:          " + instance.completeActionPayLoad);
                Log.v(TAG, "singleton() - lastLocalPushHandler:           " + instance.lastLocalPushHandler);
            } catch (JSONException je) {
                Log.w(TAG, "singleton() - exception fetching from sharedpreferences", je);
            }
        }

        return instance;
    }

    /**
     * Set only by the first singleton call. Every setter uses its context to reach the preferences
     * file.
     */
    private State state;

    // deferred action handlers are persisted so they survive
    // until they are handled
    private JSONArray deferredActionHandlers = new JSONArray();
    private JSONObject interstitialActionHandler = new JSONObject();
    private JSONObject lastLocalPushHandler = new JSONObject();

    // holds token to replacement field names
    private JSONObject actionHandlerReplacementFields = new JSONObject();

    private String completeActionPayLoad = null;

    // util functions to work w/ task state data
    public synchronized boolean isDeepLinkScheduled() throws JSONException {
        for (int i = 0; i < deferredActionHandlers.length(); i++) {
            JSONObject action = deferredActionHandlers.getJSONObject(i);
            if (action.opt("type") != null) {
                if ((action.optString("type").equalsIgnoreCase("ad_deeplink") &&
                        action.opt("url") != null && action.optString("url").length() > 0) ||
                        (action.optString("type").equalsIgnoreCase("pub_push") &&
                                state.getPublisherLink() != null && !state.getPublisherLink().isEmpty())) {
                    return true;
                }
            }
        }

        return false;
    }

    public synchronized JSONArray getDeferredActionHandlers() {
        return deferredActionHandlers;
    }

    public synchronized DecisionData setDeferredActionHandlers(JSONArray value) throws JSONException {
        Log.v(TAG, "setDeferredActionHandlers(" + value + ")");

        // Null becomes an empty array, so the loops and toString calls never meet null.
        deferredActionHandlers = (value == null ? new JSONArray() : value);

        SharedPreferences sp = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // commit writes synchronously, and its boolean result is not checked.
        sp.edit().putString("deferred_action_handlers", deferredActionHandlers.toString()).commit();
        return this;
    }

    /**
     * Flattens nested arrays and keeps only JSONObject elements, then rewrites the whole array to
     * preferences. Example: adding [{a}, [{b}, "x"]] appends {a} and {b} and drops "x".
     */
    public synchronized DecisionData addDeferredActionHandler(Object value) throws JSONException {
        Log.v(TAG, "addDeferredActionHandler(" + value + ")");

        if (value != null) {
            addToArray(deferredActionHandlers, value);
            setDeferredActionHandlers(deferredActionHandlers);
        }

        return this;
    }

    public synchronized DecisionData clearDeferredActionHandlers() throws JSONException {
        Log.v(TAG, "clearDeferredActionHandlers()");

        return setDeferredActionHandlers(new JSONArray());
    }

    public synchronized JSONObject getInterstitialActionHandler() {
        return interstitialActionHandler;
    }

    public synchronized DecisionData setInterstitialActionHandler(JSONObject value) throws JSONException {
        Log.v(TAG, "setInterstitialActionHandler(" + value + ")");
        interstitialActionHandler = (value == null ? new JSONObject() : value);

        SharedPreferences sp = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("interstitial_action_handler", interstitialActionHandler.toString()).commit();
        return this;
    }

    public synchronized JSONObject getActionHandlerReplacementFields() {
        return actionHandlerReplacementFields;
    }

    public synchronized DecisionData setActionHandlerReplacementFields(JSONObject value) throws JSONException {
        Log.v(TAG, "setActionHandlerReplacementFields(" + value + ")");
        actionHandlerReplacementFields = (value == null ? new JSONObject() : value);

        SharedPreferences sp = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("action_handler_replacement_fields", actionHandlerReplacementFields.toString()).commit();
        return this;
    }

    public String getCompleteActionPayLoad() {
        return completeActionPayLoad;
    }

    /**
     * Passing null to putString removes the key, so the next singleton load falls back to its null
     * default.
     */
    public DecisionData setCompleteActionPayLoad(String completeActionPayLoad) throws JSONException {
        Log.v(TAG, "setCompleteActionPayLoad(" + completeActionPayLoad + ")");
        this.completeActionPayLoad = completeActionPayLoad;

        SharedPreferences sp = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("complete_action_payload", completeActionPayLoad).commit();
        return this;
    }

    public JSONObject getLastLocalPushHandler() {
        return lastLocalPushHandler;
    }

    /**
     * Unlike the other setters, this one declares no JSONException. Null is stored as an empty
     * object.
     */
    public DecisionData setLastLocalPushHandler(JSONObject value) {
        Log.v(TAG, "setLastLocalPushHandler(" + value + ")");
        lastLocalPushHandler = (value == null ? new JSONObject() : value);

        SharedPreferences sp = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("last_local_push_handler", lastLocalPushHandler.toString()).commit();
        return this;
    }

    /**
     * Recursive. Any value that is neither a JSONArray nor a JSONObject, such as a string, a
     * number or JSONObject.NULL, is dropped without notice.
     */
    private void addToArray(JSONArray array, Object value) throws JSONException {
        if (value != null) {
            if (JSONArray.class.isAssignableFrom(value.getClass())) {
                JSONArray arr = (JSONArray) value;
                for (int i = 0; i < arr.length(); i++) {
                    addToArray(array, arr.get(i));
                }
            } else if (JSONObject.class.isAssignableFrom(value.getClass())) {
                array.put(value);
            }
        }
    }
}
