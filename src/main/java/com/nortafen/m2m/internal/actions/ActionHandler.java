package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One action from a server reply ("type" names the handler, the rest is its config). Handlers
 * run on the executor, so they are both Runnable and Callable.
 */
public abstract class ActionHandler implements Runnable, Callable<Void> {
    private static final String TAG = "inmarket." + ActionHandler.class.getSimpleName();

    protected JSONObject config;
    /**
     * Set with setContext before running; run passes it to handle as it is, null included.
     */
    private ActionHandlerContext context;

    public ActionHandler(JSONObject config) {
        this.config = config;
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * Returns this so the call can be chained.
     */
    public ActionHandler setContext(ActionHandlerContext context) {
        this.context = context;
        return this;
    }

    /**
     * A deferred handler runs once there is an Android context to run it with.
     */
    public boolean canRun(ActionHandlerContext context) {
        return context != null && context.androidContext() != null;
    }

    protected abstract void handle(ActionHandlerContext context);

    @Override
    public void run() {
        // Exceptions are logged and swallowed, so one from handle never reaches the executor or a
        // caller of call().
        try {
            handle(context);
        } catch (Exception e) {
            Log.e(TAG, getClass().getSimpleName() + " failed", e);
        }
    }

    @Override
    public Void call() {
        // Same as run: the result is always null and failures are only logged.
        run();
        return null;
    }

    public enum Type {
        DISPLAY_INTERSTITIAL("display_interstitial", DisplayInterstitialActionHandler.class),
        QUEUE_INTERSTITIAL("queue_interstitial", QueueInterstitialActionHandler.class),
        SNIFF_AND_TELL("sniff-and-tell", SATConfigActionHandler.class),
        PUB_PUSH("pub_push", PublisherPushActionHandler.class),
        PUB_LINK("pub_link", PublisherLinkActionHandler.class),
        LOCAL_PUSH("local_push", LocalPushActionHandler.class);

        /**
         * The value of "type" that selects this handler, matched ignoring case.
         */
        public final String jsonName;
        /**
         * Each handler class needs a public constructor taking the JSONObject config; it is found
         * by reflection.
         */
        private final Class<? extends ActionHandler> handlerClass;

        Type(String jsonName, Class<? extends ActionHandler> handlerClass) {
            this.jsonName = jsonName;
            this.handlerClass = handlerClass;
        }

        /**
         * Builds the handler named by the object's "type".
         */
        public static ActionHandler factoryObject(JSONObject json) throws ActionHandlerFactoryException {
            // A missing or unknown type ends in the exception below.
            String typeName = json.optString("type");
            for (Type type : values()) {
                if (type.jsonName.equalsIgnoreCase(typeName)) {
                    try {
                        // Reflection failures and exceptions thrown by the constructor are both
                        // wrapped with the type name.
                        return type.handlerClass.getConstructor(JSONObject.class).newInstance(json);
                    } catch (Exception e) {
                        throw new ActionHandlerFactoryException("cannot build a " + typeName + " handler", e);
                    }
                }
            }
            throw new ActionHandlerFactoryException("unknown action type \"" + typeName + "\"");
        }

        /**
         * Builds a handler for every object in the array.
         */
        public static List<ActionHandler> factory(JSONArray actions) throws ActionHandlerFactoryException {
            List<ActionHandler> handlers = new ArrayList<>();
            for (int i = 0; i < actions.length(); i++) {
                // Entries that are not objects are skipped; the first object that fails to build
                // aborts the whole list.
                JSONObject action = actions.optJSONObject(i);
                if (action != null) {
                    handlers.add(factoryObject(action));
                }
            }
            return handlers;
        }

        /**
         * Checks that an action object or array builds, and returns it as it is, to be kept for
         * later.
         */
        public static Object factory(Object json) throws ActionHandlerFactoryException {
            if (json instanceof JSONArray) {
                // The handlers built here are dropped; only the check matters, and the same object
                // is returned.
                factory((JSONArray) json);
            } else if (json instanceof JSONObject) {
                factoryObject((JSONObject) json);
            } else {
                throw new ActionHandlerFactoryException("not an action: " + json);
            }
            return json;
        }
    }
}
