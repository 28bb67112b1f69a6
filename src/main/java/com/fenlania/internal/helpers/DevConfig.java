/*
 * Loads optional development overrides from the app asset development.conf once, when the class is
 * first used, and serves the host and protocol from it. Each getter falls back to a built-in
 * default when the file, the key or its value is missing or empty.
 */
package com.fenlania.internal.helpers;

import android.text.TextUtils;

import com.fenlania.internal.TapSdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
    Utility class for development properties
 */
public final class DevConfig {
    /**
     * Built eagerly at class load, so the SDK application must be available before the first
     * getInstance call.
     */
    private static final DevConfig instance = new DevConfig();
    private Properties properties;

    private DevConfig() {
        try (InputStream inputStream = TapSdk.getInstance().getApplication().getAssets().open("development.conf")) {
            properties = new Properties();
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static DevConfig getInstance() {
        return instance;
    }

    public String getHost() {
        if(properties != null) {
            String host = properties.getProperty("host");
            if(!TextUtils.isEmpty(host)) {
                return host;
            }
        }

        return "www.tapresearch.com";
    }

    public String getProtocol() {
        if(properties != null) {
            final String protocol = properties.getProperty("protocol");
            if(!TextUtils.isEmpty(protocol)) {
                return protocol;
            }
        }

        return "https";
    }
}
