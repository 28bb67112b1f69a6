/*
 * Signs up by e-mail in three chained calls: sign-up, sign-in with the same fields, then a user
 * fetch. Each call reports to onRequestCompleted, which reads requestType to know which reply
 * arrived and sets requestType before starting the next call. The sign-in token is saved with a
 * computed expiry before the fetch, and a fetched user with an id is logged in locally. Each call
 * hides the form and shows the progress view while it runs.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telleto.app.zapsurveys.entity.SigninRequest;
import com.telleto.app.zapsurveys.entity.Token;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.network.FetchUserAsync;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.network.SigninZapAsync;
import com.telleto.app.zapsurveys.network.SignupZapAsync;
import com.telleto.app.zapsurveys.network.ZapAsync;
import com.telleto.app.zapsurveys.utils.Utils;

/**
 * E-mail sign-up: the account is created, signed in and fetched, then saved as a new account,
 * which goes on to the referral step. The replies are told apart by requestType.
 */
public class RegistrationActivity extends AppCompatActivity implements INetworkCallEventHandler {
    /**
     * Steps of the chain, in the order they run.
     */
    private static final int SIGNUP = 0, SIGNIN = 1, FETCH_USER = 2;

    private EditText mEmailView;
    private EditText mPasswordView;
    private View mFormView;
    private View mProgressView;
    /**
     * Which call's reply comes next; it must be set before each call starts.
     */
    private int requestType = SIGNUP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mFormView = findViewById(R.id.registration_form);
        mProgressView = findViewById(R.id.registration_progress);
        Utils.changeStatusBarColor(this);
    }

    public void register(View v) {
        mEmailView.setError(null);
        mPasswordView.setError(null);
        // The e-mail check only requires an '@', so 'a@' passes.
        if (!mEmailView.getText().toString().contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
        } else if (mPasswordView.length() == 0) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
        } else {
            // Resetting to SIGNUP lets a new attempt start the chain over after an earlier
            // failure.
            requestType = SIGNUP;
            SignupZapAsync task = new SignupZapAsync(this, this);
            task.setRequest(credentials());
            run(task);
        }
    }

    private SigninRequest credentials() {
        // The fields are read on each call, so sign-up and sign-in send what the form holds at
        // that moment.
        return new SigninRequest(mEmailView.getText().toString(), mPasswordView.getText().toString());
    }

    @Override
    public void onRequestCompleted(String response) {
        // A null reply means the call failed; only at sign-up is it shown on the e-mail field,
        // other steps show a toast, and the chain stops.
        if (response == null) {
            if (requestType == SIGNUP) {
                // The server refuses a sign-up with an error status (e-mail taken).
                mEmailView.setError(getString(R.string.error_signup_refused));
                mEmailView.requestFocus();
            } else {
                Toast.makeText(this, R.string.no_response, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Gson gson = new Gson();
        switch (requestType) {
            case SIGNUP: {
                // Set before the sign-in starts so its reply is read as a token.
                requestType = SIGNIN;
                SigninZapAsync task = new SigninZapAsync(this, this);
                task.setRequest(credentials());
                run(task);
                break;
            }
            case SIGNIN: {
                Token token = gson.fromJson(response, Token.class);
                // A token without access_token stops the chain before anything is saved.
                if (token == null || token.getAccess_token() == null) {
                    Toast.makeText(this, R.string.no_response, Toast.LENGTH_LONG).show();
                    return;
                }
                // Expiry is now in seconds plus expires_in, e.g. 1000000 + 3600 = 1003600.
                token.setExpiration_token(System.currentTimeMillis() / 1000L + token.getExpires_in());
                Utils.saveToken(this, token);
                requestType = FETCH_USER;
                FetchUserAsync task = new FetchUserAsync(this, this);
                run(task);
                break;
            }
            case FETCH_USER: {
                User user = gson.fromJson(response, User.class);
                if (user != null && user.getId() != null) {
                    Utils.loginLocal(this, user, getResources().getString(R.string.pref_key_login_method_private), true, true);
                } else {
                    Toast.makeText(this, R.string.no_response, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /** Runs the call with the form hidden and the progress shown meanwhile. */
    private void run(ZapAsync task) {
        task.setFormView(mFormView);
        task.setProgressView(mProgressView);
        task.execute((Void) null);
    }

    public void goBack(View v) {
        finish();
    }
}
