/*
 * Intro screen before the first survey; its one button opens SurveyActivity through
 * Utils.openActivity with the flag true, and the status bar color is set once the view is built.
 */
package com.telleto.app.zapsurveys;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.telleto.app.zapsurveys.utils.Utils;

public class FirstSurveyActivity extends AppCompatActivity {
    Context mContext;
    Button buttonGetStarted;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_survey);
        mContext = this;

        buttonGetStarted = (Button) findViewById(R.id.buttonGetStarted);
        buttonGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openActivity(mContext, SurveyActivity.class, true);
            }
        });

        Utils.changeStatusBarColor(this);
    }
}
