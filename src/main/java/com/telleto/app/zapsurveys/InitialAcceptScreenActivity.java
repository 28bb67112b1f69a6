/*
 * Terms acceptance screen with three click handlers: agree hands routing to
 * Utils.openRelevantActivity, read opens the privacy-policy and terms chooser with the flag false,
 * and goBack closes this screen.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telleto.app.zapsurveys.utils.Utils;

public class InitialAcceptScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_accept_screen);
        Utils.changeStatusBarColor(this);
    }

    public void agree(View v) {
        Utils.openRelevantActivity(this);
    }

    public void read(View v) {
        Utils.openActivity(this, InitialPpTosScreenActivity.class, false);
    }

    public void goBack(View v) {
        finish();
    }
}
