// Stand-in for the repackaged beacon-scanning library's logging.Loggers (the library itself is not
// available here).
package com.nortafen.notouch.altbeacon.beacon.logging;

import android.util.Log;

/** Ready-made loggers. */
public final class Loggers {
    private static final Logger VERBOSE = new Logger() {
        @Override
        public void v(String tag, String message, Object... args) {
            Log.v(tag, String.format(message, args));
        }

        @Override
        public void d(String tag, String message, Object... args) {
            Log.d(tag, String.format(message, args));
        }

        @Override
        public void w(String tag, String message, Object... args) {
            Log.w(tag, String.format(message, args));
        }
    };

    private static final Logger WARNING = new Logger() {
        @Override
        public void v(String tag, String message, Object... args) {
        }

        @Override
        public void d(String tag, String message, Object... args) {
        }

        @Override
        public void w(String tag, String message, Object... args) {
            Log.w(tag, String.format(message, args));
        }
    };

    private Loggers() {
    }

    /** Logs everything. */
    public static Logger verboseLogger() {
        return VERBOSE;
    }

    /** Logs warnings only (the default). */
    static Logger warningLogger() {
        return WARNING;
    }
}
