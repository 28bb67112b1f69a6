// Stand-in for the repackaged beacon-scanning library's logging.Logger (the library itself is not
// available here).
package com.nortafen.notouch.altbeacon.beacon.logging;

/** Where the beacon stand-in writes its log lines. */
public interface Logger {
    /**
     * Only v, d and w; the library's Logger also has i and e.
     */
    void v(String tag, String message, Object... args);

    void d(String tag, String message, Object... args);

    void w(String tag, String message, Object... args);
}
