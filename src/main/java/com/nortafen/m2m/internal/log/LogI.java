/*
 * One logging channel that forwards messages to android.util.Log after a level check. The verbose,
 * debug, info and warn methods require both isEnabled and the per-tag threshold in isLoggable.
 * Both error methods check only the level. The two-argument info call also passes whenever the tag
 * equals the public M2M tag, ignoring case. Every message is prefixed by Log._mod before output.
 */
package com.nortafen.m2m.internal.log;

public class LogI {
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;

    public static final String VERBOSE_STR = Log.VERBOSE_STR;
    public static final String DEBUG_STR = Log.DEBUG_STR;
    public static final String INFO_STR = Log.INFO_STR;
    public static final String WARN_STR = Log.WARN_STR;
    public static final String ERROR_STR = Log.ERROR_STR;

    private boolean enabled = true;
    protected LogI(boolean en)
    {
	enabled = en;
    }
    public boolean isEnabled()
    {
	return false;
    }

    public void v(String tag, String mesg, Throwable t) {
	if (isEnabled() && isLoggable(tag, VERBOSE)) {
	    android.util.Log.v(tag, Log._mod(VERBOSE_STR, tag, mesg), t);
	}
    }

    public void v(String tag, String mesg) {
	if (isEnabled() && isLoggable(tag, VERBOSE)) {
	    android.util.Log.v(tag, Log._mod(VERBOSE_STR, tag, mesg));
	}
    }

    public void d(String tag, String mesg, Throwable t) {
	if (isEnabled() && isLoggable(tag, DEBUG)) {
	    android.util.Log.d(tag, Log._mod(DEBUG_STR, tag, mesg), t);
	}
    }

    public void d(String tag, String mesg) {
	if (isEnabled() && isLoggable(tag, DEBUG)) {
	    android.util.Log.d(tag, Log._mod(DEBUG_STR, tag, mesg));
	}
    }

    /**
     * Error output skips isEnabled, so it depends only on the tag's level.
     */
    public void e(String tag, String mesg, Throwable t) {
	if (isLoggable(tag, ERROR)) {
	    android.util.Log.e(tag, Log._mod(ERROR_STR, tag, mesg), t);
	}
    }

    public void e(String tag, String mesg) {
	if (isLoggable(tag, ERROR)) {
	    android.util.Log.e(tag, Log._mod(ERROR_STR, tag, mesg));
	}
    }

    public void i(String tag, String mesg, Throwable t) {
	if (isEnabled() && isLoggable(tag, INFO)) {
	    android.util.Log.i(tag, Log._mod(INFO_STR, tag, mesg), t);
	}
    }

    public void i(String tag, String mesg) {
	// The public M2M tag bypasses both checks here, but the three-argument info call has no such
	// bypass. The tag must be non-null, since equalsIgnoreCase is called on it.
	if (tag.equalsIgnoreCase("inmarket.M2M") || (isEnabled() && isLoggable(tag, INFO))) {
	    android.util.Log.i(tag, Log._mod(INFO_STR, tag, mesg));
	}
    }

    public void w(String tag, String message, Throwable t) {
	if (isEnabled() && isLoggable(tag, WARN)) {
	    android.util.Log.w(tag, Log._mod(WARN_STR, tag, message), t);
	}
    }

    public void w(String tag, String message) {
	if (isEnabled() && isLoggable(tag, WARN)) {
	    android.util.Log.w(tag, Log._mod(WARN_STR, tag, message));
	}
    }

    /**
     * Looks up the tag's minimum in Log.tagLogLevel, using VERBOSE (2) when the tag is absent, and
     * passes when the requested level is at least that minimum. For example, a tag mapped to WARN
     * (5) rejects DEBUG (3) but accepts ERROR (6).
     */
    public static boolean isLoggable(String tag, int inLevel) {
	final Integer logLevel = Log.tagLogLevel.get(tag);
	final int minLevel = (logLevel == null) ? VERBOSE : logLevel.intValue();
	return (inLevel >= minLevel);
    }
}
