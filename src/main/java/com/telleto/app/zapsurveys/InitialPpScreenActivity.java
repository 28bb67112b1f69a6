/*
 * Privacy-policy screen: the raw resource pp is read through Utils.readRawTextFile and shown in a
 * TextView, and goBack closes the screen.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.telleto.app.zapsurveys.utils.Utils;

public class InitialPpScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_pp_screen);

        TextView ppMessage = (TextView) findViewById(R.id.ppMessage);
        // Lets the TextView scroll its own content, so a long policy can be read without a
        // ScrollView.
        ppMessage.setMovementMethod(new ScrollingMovementMethod());
        String rawData = Utils.readRawTextFile(getApplicationContext(), R.raw.pp);
        ppMessage.setText(rawData);

        Utils.changeStatusBarColor(this);
    }

    public void goBack(View v) {
        finish();
    }
}
