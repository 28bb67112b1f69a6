/*
 * Chooser between the legal documents: tos and pp open the terms and privacy-policy screens
 * through Utils.openActivity with the flag false, and goBack finishes this screen.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telleto.app.zapsurveys.utils.Utils;

public class InitialPpTosScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_pp_tos_screen);
        Utils.changeStatusBarColor(this);
    }

    public void tos(View v) {
        Utils.openActivity(this, InitialTosScreenActivity.class, false);
    }

    public void pp(View v) {
        Utils.openActivity(this, InitialPpScreenActivity.class, false);
    }

    public void goBack(View v) {
        finish();
    }
}
