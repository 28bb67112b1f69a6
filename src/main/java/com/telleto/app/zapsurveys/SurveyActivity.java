/*
 * Runs the first survey one question at a time, keeping the current question's index and swapping
 * a new question fragment into the survey container for each. When a fragment reports that its
 * Continue was pressed, the index advances, and once it passes the last question the completion
 * screen opens instead.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telleto.app.zapsurveys.fragments.SurveyActivityFragment;
import com.telleto.app.zapsurveys.utils.MyApplication;
import com.telleto.app.zapsurveys.utils.Utils;

/**
 * The first survey: one SurveyActivityFragment per question; Continue moves to the next question
 * and the last one goes on to FirstSurveyCompletedActivity.
 */
public class SurveyActivity extends AppCompatActivity implements SurveyActivityFragment.OnContinuePressedListener {
    /**
     * Zero-based index into the application's question list, kept across recreation under the key
     * "position".
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        // On recreation the fragment manager restores the question fragment on its own, so only
        // the index is read back here.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        } else {
            showQuestion();
        }
        Utils.changeStatusBarColor(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    private void showQuestion() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.surveyContainer, SurveyActivityFragment.newInstance(position))
                .commit();
    }

    @Override
    public void onFragmentCompleted() {
        position++;
        // With three questions, finishing index 2 makes position 3, which is not below 3, so the
        // completion screen opens.
        if (position < ((MyApplication) getApplication()).getSurveyQuestions().size()) {
            showQuestion();
        } else {
            Utils.openActivity(this, FirstSurveyCompletedActivity.class, true);
        }
    }
}
