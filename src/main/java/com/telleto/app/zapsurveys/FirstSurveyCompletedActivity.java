/*
 * Closing screen for the first survey. The button runs FinishedFirstSurveyAsync with the form and
 * progress views and this activity as handler. When the task calls back, the first-survey flag is
 * stored and routing is left to Utils.openRelevantActivity.
 */
package com.telleto.app.zapsurveys;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.telleto.app.zapsurveys.network.FinishedFirstSurveyAsync;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.utils.Utils;

public class FirstSurveyCompletedActivity extends AppCompatActivity implements  INetworkCallEventHandler {
  private Button buttonGetStarted;
  private int callType = 0;
  private INetworkCallEventHandler eventHandler;
  private Activity currentActivity;

  private View mProgressView;
  private View mFormView;



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_first_survey_completed);

    currentActivity = this;
    eventHandler = this;
    buttonGetStarted = (Button) findViewById(R.id.buttonGetStarted);
    mFormView = findViewById(R.id.formView);
    mProgressView = findViewById(R.id.login_progress);

    buttonGetStarted.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        callType = 0;
        // Each click starts a new task, and the views are set before execute so they are in place
        // when it runs.
        FinishedFirstSurveyAsync task = new FinishedFirstSurveyAsync(currentActivity, eventHandler);
        task.setFormView(mFormView);
        task.setProgressView(mProgressView);
        task.execute((Void) null);
      }
    });
  }

  @Override
  public void onRequestCompleted(String response) {
    // The response is not inspected, so any completion, including a null one, marks the survey
    // done before moving on.
    Utils.setFirstSurveyCompleted(currentActivity, true);
    Utils.openRelevantActivity(currentActivity);
  }
}
