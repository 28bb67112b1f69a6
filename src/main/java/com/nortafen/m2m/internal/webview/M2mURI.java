package com.nortafen.m2m.internal.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.nortafen.m2m.internal.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A best-effort class for handling M2M specific uris. Composed of the following M2mURI attributes:
 *
 * <hr/>
 * <h3>Scheme (required)</h3>
 * <i>The URI scheme. Must be <code>m2m</code></i><br/>
 * <tt>m2m://</tt><br/>
 *
 * <h3>Type (required)</h3>
 * <i>The URI type, dictating the behavior for the URI.</i><br/>
 * </br>
 *
 * <h3>Path</h3>
 * <i>A non-opaque URI path (optional). Must start with a "/"; only "/" may be used as a separator.</i><br/>
 * <tt>m2m://TYPE/...</tt><br/>
 *
 * <h3>Query</h3>
 * <i>The query portion of the URI (optional).</i><br/>
 * <tt>m2m://TYPE/....?...</tt><br/>
 *
 * <h3>Hash</h3>
 * <i>The hash portion of the URI (optional).</i><br/>
 * <tt>m2m://TYPE/....?....#...</tt><br/>
 * <hr/>
 *
 */
public class M2mURI {
    private final Type type;

    private final String query_string;
    private final Map<String, String> query_params;
    private final String fragment_string;

    private final List<String> path;

    private M2mURI(Type type, List<String> path, String query_string, String fragment_string) {
        this.type = type;
        // The path is always non-null and read-only, so callers may iterate it without a null
        // check.
        this.path = null == path ? Collections.<String>emptyList() : Collections.unmodifiableList(path);
        this.query_string = query_string;
        this.query_params = TextUtils.isEmpty(query_string) ? Collections.<String, String>
                emptyMap() : Collections.unmodifiableMap(parseQueryParams(query_string));
        this.fragment_string = fragment_string;
    }

    public static final String SCHEME = "m2m";
    public static final String URI_PREFIX = SCHEME + "://";

    /**
     * Defines known M2M URI types and their "type_id" string representations.
     */
    public enum Type {
        OPEN_APP(""),
        INTERSTITIAL("interstitial"),
        BEACONS("beacons");

        /**
         * A human readable ID for the URI type.
         */
        public final String type_id;

        Type(String type_id) {
            this.type_id = type_id;
        }

        public static Type get(String type_id) {
            // Lookup is case-insensitive on the input, so "Interstitial" and "INTERSTITIAL" both
            // resolve; an unknown id returns null.
            return id_to_type_enum.get(type_id.toLowerCase(Locale.ROOT));
        }

        // Static init section must go last, after all enum instances are declared.
        private static final Map<String, Type> id_to_type_enum;

        static {
            Map<String, Type> map = new HashMap<String, Type>();
            for (Type type : Type.values()) {
                map.put(type.type_id, type);
            }
            id_to_type_enum = Collections.unmodifiableMap(map);
        }
    }

    public static M2mURI parse(String string) throws IllegalArgumentException {
        Log.v("M2MURI", "parse m2m uri " + string);
        if (string == null || !string.startsWith(URI_PREFIX)) {
            throw new IllegalArgumentException();
        }

        String s = string.substring(URI_PREFIX.length());

        // assuming # can't be used un-encoded
        String fragment_string = null;
        // The fragment is split off first, so a "?" after "#" belongs to the fragment, not to the
        // query.
        int fragement_marker_index = s.indexOf('#');
        if (fragement_marker_index >= 0) {
            fragment_string = s.substring(fragement_marker_index + 1);
            s = s.substring(0, fragement_marker_index);
        }

        // the query starts at the first ?
        String query_string = null;
        // Only the first "?" starts the query; later ones stay inside the query string.
        int index = s.indexOf('?');
        if (index >= 0) {
            query_string = s.substring(index + 1);
            s = s.substring(0, index);
        }

        Type type;
        String type_id; // only used in exception message
        LinkedList<String> path = new LinkedList<String>();

        index = s.indexOf('/');
        if (index == -1) {
            type_id = s;
            type = Type.get(s);
        } else {
            type_id = s.substring(0, index);
            type = Type.get(type_id);
            int start = index + 1;
            // Splits on every slash, keeping empty segments in between; for "interstitial/a//b"
            // the path is [a, "", b].
            for (index = s.indexOf('/', start); index != -1; index = s.indexOf('/', start)) {
                path.add(s.substring(start, index));
                start = index + 1;
            }
            path.add(s.substring(start));
        }

        if (type == null)
            throw new IllegalArgumentException("Unknown M2M URI type \"" + type_id + "\"");

        // Trailing empty segments are dropped, so "interstitial/" and "interstitial" both give an
        // empty path.
        while (!path.isEmpty() && path.getLast().length() == 0)
            path.removeLast();

        return new M2mURI(type, path, query_string, fragment_string);
    }

    @Override
    public String toString() {
        // Rebuilds the URI from its parsed parts; the query and fragment are written back in their
        // raw, undecoded form.
        StringBuilder sb = new StringBuilder(URI_PREFIX);
        sb.append(this.type.type_id);
        for (String path_element : this.path)
            sb.append('/').append(path_element);
        if (this.query_string != null)
            sb.append('?').append(this.query_string);
        if (this.fragment_string != null)
            sb.append('#').append(this.fragment_string);
        return sb.toString();
    }

    /**
     * Pairs are split on "&"; empty pairs in the middle become an empty key, while a trailing "&"
     * adds nothing. Repeated keys keep the last value.
     */
    private static Map<String, String> parseQueryParams(String string) {
        Map<String, String> map = new HashMap<String, String>();
        int index, start = 0;
        for (index = string.indexOf('&'); index != -1; index = string.indexOf('&', start)) {
            parseKeyValue(string.substring(start, index), map);
            start = index + 1;
        }
        if (start < string.length())
            parseKeyValue(string.substring(start), map);
        return map;
    }

    private static void parseKeyValue(String string, Map<String, String> map) {
        String key, value;
        int index = string.indexOf('=');
        if (index == -1) {
            // A bare key such as "flag" maps to itself, so "?flag" gives flag=flag.
            value = key = decode(string);
        } else {
            key = decode(string.substring(0, index));
            value = decode(string.substring(index + 1));
        }
        map.put(key, value);
    }

    protected static String decode(String string) {
        try {
            // Decoding turns "+" into a space and throws IllegalArgumentException on a malformed
            // percent escape, which makes parse fail.
            return URLDecoder.decode(string, "utf-8");
        } catch (UnsupportedEncodingException error) {
            /*
             * won't happen... utf-8 is always supported
             */
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Returns an Android Uri object equivalent to this M2M URI.
     */
    public Uri toAndroidUri() {
        return Uri.parse(toString());
    }

    public Type getType() {
        return type;
    }

    public String getQueryValue(String key) {
        return this.query_params.get(key);
    }

    public List<String> getPath() {
        return this.path;
    }

    public boolean hasQueryParms() {
        boolean result = false;
        if (this.query_params.size() > 0) {
            result = true;
        }

        return result;
    }

    public static boolean willIntentResolve(Context wContext, Intent intent) {

        PackageManager packageManager = wContext.getPackageManager();
        // A null or empty result means no activity on the device can handle the intent.
        List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(intent, 0);
        if (resolvedActivities != null) {
            if (resolvedActivities.size() > 0) {
                return true;
            }
        }

        return false;
    }


    /*
     * Recurses until the stack overflows.
     */
    public void stackoverflow() {
        stackoverflow();
    }

}
