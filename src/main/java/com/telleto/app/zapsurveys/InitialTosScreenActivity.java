/*
 * Shows the terms of service, read from the raw tos resource into a TextView that scrolls by
 * itself; goBack only finishes the screen.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.telleto.app.zapsurveys.utils.Utils;

/**
 * Shows the terms of service text from a raw resource in a scrollable TextView.
 */
public class InitialTosScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_tos_screen);

        TextView tosMessage = (TextView) findViewById(R.id.tosMessage);
        // The movement method makes the TextView scroll its own long text, which it does not do
        // without one.
        tosMessage.setMovementMethod(new ScrollingMovementMethod());
        tosMessage.setText(Utils.readRawTextFile(getApplicationContext(), R.raw.tos));

        Utils.changeStatusBarColor(this);
    }

    public void goBack(View v) {
        finish();
    }
}
