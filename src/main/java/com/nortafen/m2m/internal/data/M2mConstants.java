package com.nortafen.m2m.internal.data;

import android.os.Build;

import com.nortafen.m2m.data.Constants_BuildGenerated;

public final class M2mConstants extends Constants_BuildGenerated {
//region TAGS
	// Logger tag prefix
	public static final String TAG_PREFIX = "inmarket.";

	// M2M tags
	public static final String M2M_TAG = TAG_PREFIX + "M2M";
	public static final String BLESTATE_TAG =  TAG_PREFIX + "BLESTATE";
	public static final String FERALBEACON_TAG =  TAG_PREFIX + "FERALBEACON";
	public static final String MONITORING_TAG = TAG_PREFIX + "MONITORING";
	public static final String RANGING_TAG = TAG_PREFIX + "RANGING";
//endregion TAGS

//region APPLICATION PROPERTIES
	public static final boolean GTE_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean GTE_JELLY_BEAN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
//endregion APPLICATION PROPERTIES

//region STRINGS
	public static final String HTTPSSLSCHEME = "https";

	public static final String M2M_HOST_PREFS_KEY = "m2m-api-host";

	// Beacon region prefix
	public static final String BEACON_REGION_PREFIX = "m2m-";

	public static final String ACTION_DISPLAY_INTERSTITIAL = "com.nortafen.m2m.internal.M2MWebViewActivity.DISPLAY_INTERSTITIAL";
	public static final String feralBeaconCoolDown = "feralBeaconCoolDown";
//endregion STRINGS

//region INTEGERS
	public static final int MAX_THREAD_SIZE = 10;
	public static final int MAX_QUEUE_SIZE = 10;
	/**
	 * Forty seconds expressed in milliseconds (40 * 1000 = 40000).
	 */
	public static final long VALID_SURVEY_INTERVAL = 40 * 1000;

    /**
     * Const ID for the debug notification.
     */
    public static final int DEBUG_NOTIF_ID = 31337;
//endregion INTEGERS
}
