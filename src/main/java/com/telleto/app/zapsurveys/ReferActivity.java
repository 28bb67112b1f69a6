/*
 * Shows the user's referral id and lets them share an invite text, built from it and the app's
 * package name, through the system share chooser.
 */
package com.telleto.app.zapsurveys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.telleto.app.zapsurveys.utils.Utils;

/**
 * Shows the user's referral id and sends friends an invite carrying it.
 */
public class ReferActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);
        ((TextView) findViewById(R.id.textViewReferralId)).setText(Utils.getReferralID(this));
        Utils.changeStatusBarColor(this);
    }

    public void invite(View v) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The invite string is formatted with two arguments, the referral id and the package name,
        // in that order.
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.refer_invite_text, Utils.getReferralID(this), getPackageName()));
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(send, getString(R.string.refer_invite)));
    }
}
