/*
 * Static helpers that describe the current device: a display name from build constants, the
 * current orientation as a localized string, and a density bucket from display metrics.
 */
package com.fenlania.internal.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;

import com.fenlania.R;

/*
    Utility class for retrieving device info
 */
public final class DeviceInfo {

    private static final float mdpiDensity = 1.0f;
    private static final float hdpiDensity = 1.5f;
    private static final float xhdpiDensity = 2.0f;
    private static final float xxhdpiDensity = 3.0f;
    private static final float xxxhdpiDensity = 4.0f;

    private DeviceInfo() {
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already starts with the maker's name it is used alone, so "acme" with
        // "acme X1" gives "Acme X1", while "acme" with "X1" also gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Labels come from string resources, so they follow the current locale.
     */
    public static String getOrientation(@NonNull Context context) {
        String result;
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                result = context.getResources().getString(R.string.orientation_portrait);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                result = context.getResources().getString(R.string.orientation_landscape);
                break;
            default: // covers ORIENTATION_SQUARE and ORIENTATION_UNDEFINED
                result = context.getString(R.string.unknown);
                break;
        }
        return result;
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged; null or empty input gives
     * an empty string.
     */
    private static String capitalizeFirst(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Each threshold is an inclusive lower bound checked from the highest down, so a density of
     * 2.625 returns xhdpi and 0.75 falls through to ldpi.
     */
    public static String getDensityBucket(@NonNull Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        if (density >= xxxhdpiDensity) {
            return "xxxhdpi";
        } else if (density >= xxhdpiDensity) {
            return "xxhdpi";
        } else if (density >= xhdpiDensity) {
            return "xhdpi";
        } else if (density >= hdpiDensity) {
            return "hdpi";
        } else if (density >= mdpiDensity) {
            return "mdpi";
        } else {
            return "ldpi";
        }
    }
}
