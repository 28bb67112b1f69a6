/*
 * Holds one process-wide Application for the survey SDK: getInstance always returns the same
 * eagerly built instance, and getApplication returns null until setApplication has been called.
 */
package com.fenlania.internal;

import android.app.Application;

/*
    Holds the application the survey SDK runs in
 */
public final class TapSdk {
    private static final TapSdk instance = new TapSdk();
    private Application application;

    private TapSdk() {
    }

    public static TapSdk getInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
