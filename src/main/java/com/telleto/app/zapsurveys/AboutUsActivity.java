package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telleto.app.zapsurveys.utils.Utils;

/**
 * Shows what the app is and who makes it.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // The status bar colour is set after the layout, as on the other screens.
        Utils.changeStatusBarColor(this);
    }
}
