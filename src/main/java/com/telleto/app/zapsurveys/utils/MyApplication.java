package com.telleto.app.zapsurveys.utils;

import android.app.Application;

import com.fenlania.sdk.TapResearch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.entity.SurveyQuestion;

import java.util.ArrayList;

/**
 * The application: starts the SDK code the screens use and holds the first survey's questions,
 * which ship as the raw resource first_survey.
 */
public class MyApplication extends Application {
    private ArrayList<SurveyQuestion> surveyQuestions;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both SDKs are set up once per process, before any screen is created.
        M2MBeaconMonitor.initApplication(this, getString(R.string.m2m_application_uuid));
        TapResearch.configure(getString(R.string.survey_wall_api_token), this);
    }

    public ArrayList<SurveyQuestion> getSurveyQuestions() {
        // Parsed on first use and kept, so the raw file is read at most once per process unless
        // parsing yields null.
        if (surveyQuestions == null) {
            String data = Utils.readRawTextFile(this, R.raw.first_survey);
            // The TypeToken keeps the element type of the list, which a plain class literal would
            // erase.
            surveyQuestions = new Gson().fromJson(data, new TypeToken<ArrayList<SurveyQuestion>>() {}.getType());
        }
        return surveyQuestions;
    }
}
