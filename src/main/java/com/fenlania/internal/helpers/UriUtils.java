/*
 * Parses a URL with Android's Uri and collects each distinct query parameter name with its value
 * into a map.
 */
package com.fenlania.internal.helpers;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import java.util.Map;
import java.util.Set;

/*
    Utility class for URI search params
 */

public final class UriUtils {
    private UriUtils() {
    }

    public static Map<String, String> getQueryParams(@NonNull final String url) {
        final Uri uri = Uri.parse(url);
        final Set<String> queryNames = uri.getQueryParameterNames();
        final Map<String, String> result = new ArrayMap<>();

        for (String n : queryNames) {
            // For a repeated name getQueryParameter gives the first value, so "?x=1&x=2&y=" yields
            // x=1 and y as an empty string.
            result.put(n, uri.getQueryParameter(n));
        }

        return result;
    }

    // Returns the given string unchanged.
    public static String passThrough(String url) {
        return url;
    }
}
