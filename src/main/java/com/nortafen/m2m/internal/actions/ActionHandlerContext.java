package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.State;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * What an action handler runs with: the Android context, and the replacement of the tokens the
 * last server reply listed under "fields".
 */
public class ActionHandlerContext {
    /**
     * Null when built without a context; canRun then returns false.
     */
    private Context androidContext;

    public ActionHandlerContext() {
    }

    public ActionHandlerContext(Context context) {
        this.androidContext = context;
    }

    public ActionHandlerContext androidContext(Context context) {
        this.androidContext = context;
        return this;
    }

    public Context androidContext() {
        return androidContext;
    }

    /**
     * Replaces every token (a key of the replacement fields) in text by its value; null stays
     * null.
     */
    public String replaceFields(String text) {
        if (text == null) {
            return null;
        }
        JSONObject fields = State.singleton().getDecisionData().getActionHandlerReplacementFields();
        // Tokens are replaced one after another in the fields' iteration order, so a value that
        // contains another token may be replaced again.
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String token = keys.next();
            // Every occurrence is replaced; a value that is not a string is put in as its string
            // form.
            text = text.replace(token, fields.optString(token));
        }
        return text;
    }
}
