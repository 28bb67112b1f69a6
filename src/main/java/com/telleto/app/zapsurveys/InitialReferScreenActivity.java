/*
 * Referral step of signup. The continue button appears only once a referrer id is typed. signup2
 * shows the loading view and sends the id as a Signup2Request through Signup2ZapAsync, and
 * onRequestCompleted moves on to the acceptance screen. noReferral skips the request and opens the
 * same screen directly.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telleto.app.zapsurveys.entity.Signup2Request;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.network.Signup2ZapAsync;
import com.telleto.app.zapsurveys.utils.Utils;

public class InitialReferScreenActivity extends AppCompatActivity implements INetworkCallEventHandler {
    private EditText referrerIdView;
    private View loadingSurveys;
    private View mLoginFormView;
    private View mProgressView;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_refer_screen);
        loadingSurveys = findViewById(R.id.loadingSurveys);
        referrerIdView = (EditText) findViewById(R.id.editReferrerId);
        continueButton = (Button) findViewById(R.id.buttonContinue);

        mLoginFormView = findViewById(R.id.signup2_form);
        mProgressView = findViewById(R.id.signup2_progress);

        referrerIdView.addTextChangedListener(new CustomTextWatcher());

        Utils.changeStatusBarColor(this);
    }


    public void signup2(View v) {
        String reffererId = referrerIdView.getText().toString();
        // The id is sent as typed, with no trimming or format check.
        loadingSurveys.setVisibility(View.VISIBLE);

        // A fresh task per tap, reporting back to this activity; the form and progress views are
        // handed over before execute.
        Signup2ZapAsync signup2ZapTask = new Signup2ZapAsync(this, this);
        signup2ZapTask.setRequest(new Signup2Request(reffererId));
        signup2ZapTask.setFormView(mLoginFormView);
        signup2ZapTask.setProgressView(mProgressView);
        signup2ZapTask.execute((Void) null);

    }

    public void noReferral(View v) {
        Utils.openActivity(this, InitialAcceptScreenActivity.class, false);
    }

    @Override
    public void onRequestCompleted(String response) {
        // The body is not parsed, so any non-null reply moves on whatever its content; only null
        // shows the no-response toast.
        if (response != null) {
            Utils.openActivity(this, InitialAcceptScreenActivity.class, false);
        } else {
            Toast.makeText(this, R.string.no_response,Toast.LENGTH_LONG).show();

        }
        // Hidden on both paths, after the next screen has been started or the toast shown.
        loadingSurveys.setVisibility(View.GONE);
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Shows the continue button only while the field holds at least one character; clearing the
     * field hides the button again with GONE.
     */
    class CustomTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (referrerIdView.length() >= 1) {
                continueButton.setVisibility(View.VISIBLE);
            } else {
                continueButton.setVisibility(View.GONE);
            }
        }
    }
}
