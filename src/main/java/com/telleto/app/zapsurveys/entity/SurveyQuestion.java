package com.telleto.app.zapsurveys.entity;

import java.util.ArrayList;

/**
 * One question of the first survey with its answer choices, as read from the raw survey data.
 */
public class SurveyQuestion {
    /**
     * Filled by Gson from first_survey, so field names must match its keys.
     */
    private String question;
    private ArrayList<String> answers;

    public String getQuestion() {
        return question;
    }

    public ArrayList<String> getAnswers() {
        return answers;
    }
}
