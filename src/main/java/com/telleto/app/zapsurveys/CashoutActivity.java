/*
 * Collects a cashout email, plus a PayPal email for PayPal cashouts, checks that each contains an
 * '@', and sends a cashout request on a background task with this activity as its handler. The
 * cashout type comes from the launching intent. It decides which fields show, which get validated
 * and which email fills the request. Text watchers keep the finish button enabled only while the
 * needed fields pass the same check that validateForm applies on click. A reply holding a user
 * with an id refreshes the stored user and closes the screen, an empty JSON object triggers a user
 * fetch, and any other reply becomes a toast.
 */
package com.telleto.app.zapsurveys;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telleto.app.zapsurveys.entity.CashoutRequest;
import com.telleto.app.zapsurveys.entity.SuccessResponse;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.network.CashoutAsync;
import com.telleto.app.zapsurveys.network.FetchUserAsync;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.utils.Utils;

public class CashoutActivity extends AppCompatActivity implements INetworkCallEventHandler {

    /**
     * Holds this activity for use inside the anonymous click listener, where plain this would be
     * the listener itself.
     */
    private Activity currentActivity;
    private INetworkCallEventHandler handler;

    /**
     * Compared against the amazon and paypal string resources in setup, validation, the watcher
     * and the click handler.
     */
    private String cashoutType = "";
    private EditText editTextEmail;
    private EditText editTextPaypalEmail;
    private Button buttonFinishCashOut;
    /**
     * Passed to each CashoutAsync through setProgressView and setFormView.
     */
    private View progressBar;
    private View formView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashout);
        currentActivity = this;
        handler = this;


        editTextEmail = (EditText) findViewById(R.id.email);
        editTextPaypalEmail = (EditText) findViewById(R.id.paypal_email);
        buttonFinishCashOut = (Button) findViewById(R.id.buttonFinishCashout);

        progressBar = findViewById(R.id.progressBar);
        formView = findViewById(R.id.content_cashout);

        // Skipped when restoring saved state, where Android restores previously added fragments on
        // its own.
        if (savedInstanceState == null) {
            Utils.createBalanceFragment(this);
        }
        // Reset to empty so the equals checks below have a non-null value when the intent carries
        // no extras.
        cashoutType = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cashoutType = bundle.getString(getResources().getString(R.string.param_cashout_key));
        }

        // Each field gets its own watcher instance, but every watcher checks both fields, so
        // editing either one re-evaluates the button.
        editTextEmail.addTextChangedListener(new CustomTextWatcher());
        editTextPaypalEmail.addTextChangedListener(new CustomTextWatcher());
        setupScreen();
        Utils.changeStatusBarColor(this);
    }

    private void setupScreen() {
        // The PayPal field is hidden for every type other than PayPal, so it is visible and
        // required only for that type.
        if (!cashoutType.equals(getResources().getString(R.string.param_cashout_paypal))) {
            editTextPaypalEmail.setVisibility(View.GONE);
        }
        buttonFinishCashOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs again on click to set field errors, since the button state alone
                // does not show which field failed.
                if (validateForm() == true) {
                    CashoutAsync cashoutAsync = new CashoutAsync(currentActivity, handler, cashoutType);
                    cashoutAsync.setProgressView(progressBar);
                    cashoutAsync.setFormView(formView);
                    CashoutRequest request = null;
                    // The amazon type sends the account email, while the PayPal type sends the
                    // PayPal email, even though both fields were validated.
                    if (cashoutType.equals(getResources().getString(R.string.param_cashout_amazon))) {
                        request = new CashoutRequest(editTextEmail.getText().toString());
                    } else if (cashoutType.equals(getResources().getString(R.string.param_cashout_paypal))) {
                        request = new CashoutRequest(editTextPaypalEmail.getText().toString());
                    }
                    cashoutAsync.setRequest(request);
                    // Runs with a single null Void argument; the handler passed in is this
                    // activity, whose onRequestCompleted deals with the reply.
                    cashoutAsync.execute((Void) null);
                }
            }
        });
    }

    private boolean validateForm() {
        // Both checks run even when the first fails, so every invalid field gets its error marker
        // in one pass.
        boolean form_result = true;
        if (!isEmailValid(editTextEmail.getText().toString())) {
            editTextEmail.setError(getString(R.string.error_invalid_email));
            form_result = false;
        }
        if (cashoutType.equals(getResources().getString(R.string.param_cashout_paypal))) {
            if (!isEmailValid(editTextPaypalEmail.getText().toString())) {
                editTextPaypalEmail.setError(getString(R.string.error_invalid_email));
                form_result = false;
            }

        }
        return form_result;

    }

    @Override
    public void onRequestCompleted(String response) {
        Log.d("USER_FETCH", "Iteration: " + response);
        User fetchedUser = null;
        try {
            Log.d("USER_FETCH", "Found user");
            Gson gson = new Gson();
            // A reply of {} parses into a User whose id is null, so it falls to the else branch
            // below instead of counting as found.
            fetchedUser = gson.fromJson(response, User.class);
        } catch (Exception e) {
            Log.d("USER_FETCH", (e.toString()));
        }

        if (fetchedUser != null && fetchedUser.getId() != null) {
            Log.d("USER_FETCH", "Found User Info");
            Utils.updateUserInfo(this, fetchedUser);
            updateViews();
        } else {
            Log.d("USER_FETCH", "I am here");
            // An empty JSON object means no user data came back, so a user fetch is started with
            // this activity as its handler.
            if (response != null && response.equals("{}")) {
                Log.d("USER_FETCH", "Fetching User Info Now.");
                FetchUserAsync fetchUserAsync = new FetchUserAsync(currentActivity, handler);
                fetchUserAsync.execute((Void) null);
            } else {
                // Other replies are read as a success flag: false shows the insufficient-balance
                // toast and true shows the connectivity toast. A null or unparseable reply fails
                // inside the try and also shows the connectivity toast.
                try {
                    Gson gson = new Gson();
                    SuccessResponse successResponse = gson.fromJson(response, SuccessResponse.class);
                    if (!successResponse.isSuccess()) {
                        Toast.makeText(currentActivity, R.string.not_sufficient_balance, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(currentActivity, R.string.connectivity_issue, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(currentActivity, R.string.connectivity_issue, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Finishes the activity and returns to whatever screen launched it.
     */
    private void updateViews() {
        finish();
    }

    /**
     * Accepts any string containing '@', so 'a@b' and even '@' pass, while 'ab.com' and an empty
     * field fail.
     */
    private boolean isEmailValid(String email) {
        if (email.contains("@")) {
            return true;
        }
        return false;
    }

    class CustomTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //No-use
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //No-use
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Mirrors validateForm but only toggles the button, without setting field errors, so
            // typing does not show error markers.
            boolean good = true;

            if (!isEmailValid(editTextEmail.getText().toString())) {
                good = false;
            }
            if (cashoutType.equals(getResources().getString(R.string.param_cashout_paypal))) {
                if (!isEmailValid(editTextPaypalEmail.getText().toString())) {
                    good = false;
                }

            }

            if (good) {
                buttonFinishCashOut.setEnabled(true);
            } else {
                buttonFinishCashOut.setEnabled(false);
            }
        }
    }
}
