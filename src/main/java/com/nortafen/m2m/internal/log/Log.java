/*
 * Static logging front end: the static v, d, i, w and e methods all forward to the M channel,
 * while named LogI channels route other areas' messages to the platform log. Per-tag minimum
 * levels live in tagLogLevel, which LogI.isLoggable consults. _mod gives every message a common
 * prefix. The numeric levels match the platform's android.util.Log priorities.
 */
package com.nortafen.m2m.internal.log;

import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.util.HashMap;

public class Log {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    public static final String VERBOSE_STR = "VERBOSE";
    public static final String DEBUG_STR = "DEBUG";
    public static final String INFO_STR = "INFO";
    public static final String WARN_STR = "WARN";
    public static final String ERROR_STR = "ERROR";


    /**
     * Minimum level per tag. Every listed tag is VERBOSE, and tags that are not listed also
     * default to VERBOSE in LogI.isLoggable, so an entry only changes filtering once it is raised.
     * For example, mapping "M2M-Network" to WARN would drop its d and i calls.
     */
    public static final HashMap<String, Integer> tagLogLevel = new HashMap<String, Integer>() {
	{
	    put( "inmarket.BLESTATE", VERBOSE );
	    put( "inmarket.M2M", VERBOSE );
	    put( "SOWRITEST", VERBOSE );
	    put( "M2M-Network", VERBOSE );
	    put( "inmarket."+OkNetworkTask.class.getSimpleName(), VERBOSE );
	    put( "inmarket."+"MONITORING", VERBOSE );
	    put( "inmarket."+"RANGING", VERBOSE );
	    put( "inmarket."+"FERALBEACON", VERBOSE );
	}
    };
    public static final HashMap<String, Boolean> deviceEntryLogTags = new HashMap<String, Boolean>();
    private static boolean skipPendingLogEntries = true;
    private static StringBuilder pendingLogEntries = new StringBuilder();
    private static long pendingLogEntriesSize = 32768;  // 32K of logs pending capture

    /**
     * Only PUB_INFO is built with true; each channel stores the flag in its own enabled field.
     */
    public static final LogI M = new LogI(false);
    public static final LogI NETWORK = new LogI(false);
    public static final LogI BT = new LogI(false);
    public static final LogI GEO = new LogI(false);

    public static final LogI PUB_INFO = new LogI(true);

    private boolean enabled = true;
    protected Log(boolean en)
    {
	enabled = en;
    }
    private boolean isEnabled()
    {
	return false;
    }

    public static void v(String tag, String mesg, Throwable t) {
	M.v(tag, mesg, t);
    }

    public static void v(String tag, String mesg) {
	M.v(tag, mesg);
    }

    public static void d(String tag, String mesg, Throwable t) {
	M.d(tag, mesg, t);
    }

    public static void d(String tag, String mesg) {
	M.d(tag, mesg);
    }

    public static void e(String tag, String mesg, Throwable t) {
	M.e(tag, mesg, t);
    }

    public static void e(String tag, String mesg) {
	M.e(tag, mesg);
    }

    public static void i(String tag, String mesg, Throwable t) {
	M.i(tag, mesg, t);
    }

    public static void i(String tag, String mesg) {
	M.i(tag, mesg);
    }

    public static void w(String tag, String message, Throwable t) {
	M.w(tag, message, t);
    }

    public static void w(String tag, String message) {
	M.w(tag, message);
    }

    /**
     * The severity and tag are accepted but not used. The result is always the message with "[M2M]
     * " in front, so "start" becomes "[M2M] start".
     */
    protected static String _mod(String sev, String tag, String mesg) {
	mesg =
		"[M2M] " + mesg;


	return mesg;
    }
    
}
