/*
 * Mirrors five wild-notify and survey values held in a private SharedPreferences file. The
 * constructor loads each value, using a default for any missing key. Setters change memory only
 * until save writes all five. reset puts the defaults back and saves them at once.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SniffAndTellConfig {
	final static public String SHARED_PREFS = M2mConstants.TAG_PREFIX +  "sniffandtell";
	Context context;
	long range_for_next_notify_wild = 0;
	long sleep_for_next_notify_wild = 0;
	/**
	 * Defaults to 1, unlike the other numbers, both here and in reset.
	 */
	long range_for_survey = 1;
	String survey_id;
	long surveyTimesatamp = 0;

	public SniffAndTellConfig(Context ctx) {
		this.context = ctx;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		setRange_for_next_notify_wild(prefs.getLong("range_for_next_notify_wild",0));
		setSleep_for_next_notify_wild(prefs.getLong("sleep_for_next_notify_wild",0));		
		setRange_for_survey(prefs.getLong("range_for_survey", 1));
		setSurvey_id(prefs.getString("survey_id",null));
		// The stored key is "survey_timestamp", not the field's spelling.
		setSurveyTimesatamp(prefs.getLong("survey_timestamp",0));
	}
	
	public void reset() {
		range_for_next_notify_wild = 0;
		sleep_for_next_notify_wild = 0;
		range_for_survey = 1;
		survey_id = null;
		surveyTimesatamp = 0;
		// Persists right away, so the defaults outlive a restart.
		save();
	}
	
	public void save() {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("range_for_next_notify_wild", getRange_for_next_notify_wild());
		editor.putLong("sleep_for_next_notify_wild", getSleep_for_next_notify_wild());
		editor.putLong("range_for_survey", getRange_for_survey());
		// Putting null removes the key, and a later load then falls back to the null default.
		editor.putString("survey_id", getSurvey_id());
		editor.putLong("survey_timestamp", getSurveyTimesatamp());
		// commit writes synchronously and blocks the calling thread. Its boolean success result is
		// ignored.
		editor.commit();
	}	
	

	public long getRange_for_next_notify_wild() {
		return range_for_next_notify_wild;
	}

	public void setRange_for_next_notify_wild(long range_for_next_notify_wild) {
		this.range_for_next_notify_wild = range_for_next_notify_wild;
	}

	public long getRange_for_survey() {
		return range_for_survey;
	}

	public void setRange_for_survey(long range_for_survey) {
		this.range_for_survey = range_for_survey;
	}

	public long getSleep_for_next_notify_wild() {
		return sleep_for_next_notify_wild;
	}

	public void setSleep_for_next_notify_wild(long sleep_for_next_notify_wild) {
		this.sleep_for_next_notify_wild = sleep_for_next_notify_wild;
	}

	public String getSurvey_id() {
		return survey_id;
	}

	public void setSurvey_id(String survey_id) {
		this.survey_id = survey_id;
	}

	public long getSurveyTimesatamp() {
		return surveyTimesatamp;
	}

	public void setSurveyTimesatamp(long surveyTimesatamp) {
		this.surveyTimesatamp = surveyTimesatamp;
	}
}
