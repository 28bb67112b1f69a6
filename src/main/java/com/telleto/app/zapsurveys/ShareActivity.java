package com.telleto.app.zapsurveys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.utils.Utils;

/**
 * Shares the app on Facebook or Twitter; each network earns the share reward once.
 */
public class ShareActivity extends AppCompatActivity {
    // What a share earns, the same credit the server gives when the share is reported.
    private static final float SHARE_AMOUNT = 0.05f;

    private Button buttonFacebook;
    private Button buttonTwitter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        buttonFacebook = (Button) findViewById(R.id.buttonShareFacebook);
        buttonTwitter = (Button) findViewById(R.id.buttonShareTwitter);
        showShareState();
        Utils.changeStatusBarColor(this);
    }

    public void shareFacebook(View v) {
        // Types 1 and 2 must match the share types that Utils.setShareComplete records; the
        // network name is what the server is told.
        share(1, "facebook", "com.facebook.katana");
    }

    public void shareTwitter(View v) {
        share(2, "twitter", "com.twitter.android");
    }

    /**
     * Hands the share text to the network's app (or any app that shares text when it is missing),
     * then records the share locally and reports it to the server.
     */
    private void share(int shareType, String network, String networkPackage) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getPackageName()));
        send.setPackage(networkPackage);
        // If the network's app is missing, a package-bound intent would make startActivity throw,
        // so the filter is cleared and any text-sharing app can take it.
        if (send.resolveActivity(getPackageManager()) == null) {
            send.setPackage(null);
        }
        startActivity(send);
        // Recorded as soon as the sharing app is started.
        Utils.setShareComplete(this, shareType);
        Utils.incrementUserBalance(this, SHARE_AMOUNT);
        Utils.sendShareTransaction(this, network);
        // Rereads the saved user, so the buttons reflect the share just recorded.
        showShareState();
    }

    private void showShareState() {
        User user = Utils.getSavedUser(this);
        // With no saved user, both buttons are disabled.
        buttonFacebook.setEnabled(user != null && !user.isFacebookShare());
        buttonTwitter.setEnabled(user != null && !user.isTwitterShare());
    }
}
