// Stand-in for the repackaged beacon-scanning library's logging.LogManager (the library itself is
// not available here).
package com.nortafen.notouch.altbeacon.beacon.logging;

/** Holds the logger the beacon stand-in writes to. */
public final class LogManager {
    private static volatile Logger logger = Loggers.warningLogger();

    private LogManager() {
    }

    public static void setLogger(Logger newLogger) {
        if (newLogger == null) {
            throw new NullPointerException("Logger may not be null.");
        }
        logger = newLogger;
    }

    public static Logger getLogger() {
        return logger;
    }
}
