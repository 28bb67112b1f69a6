/*
 * Resets the password in two calls that share onRequestCompleted. sendCode asks for a code for the
 * typed e-mail, and a reply reveals the confirm form. confirmReset sends e-mail, new password and
 * code, and a reply closes the screen. A null reply counts as failure at either step, and the
 * confirming flag, set before each call starts, tells the two replies apart.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telleto.app.zapsurveys.entity.ResetPasswordConfirmRequest;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.network.ResetPasswordConfirmZapAsync;
import com.telleto.app.zapsurveys.network.ResetPasswordZapAsync;
import com.telleto.app.zapsurveys.network.ZapAsync;
import com.telleto.app.zapsurveys.utils.Utils;

/**
 * Password reset in two steps: a code is requested for the e-mail, then the code and a new
 * password are sent; success goes back to the login screen.
 */
public class ResetPasswordActivity extends AppCompatActivity implements INetworkCallEventHandler {
    private EditText mEmailView;
    private EditText mCodeView;
    private EditText mNewPasswordView;
    private View mFormView;
    private View mConfirmFormView;
    private View mProgressView;
    /** True once the code was requested, so the next reply is the confirm step's. */
    private boolean confirming = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        mEmailView = (EditText) findViewById(R.id.email);
        mCodeView = (EditText) findViewById(R.id.code);
        mNewPasswordView = (EditText) findViewById(R.id.newPassword);
        mFormView = findViewById(R.id.reset_form);
        mConfirmFormView = findViewById(R.id.confirm_form);
        mProgressView = findViewById(R.id.reset_progress);
        Utils.changeStatusBarColor(this);
    }

    public void sendCode(View v) {
        String email = mEmailView.getText().toString();
        // Only the presence of '@' is checked before asking for a code.
        if (!email.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            return;
        }
        confirming = false;
        ResetPasswordZapAsync task = new ResetPasswordZapAsync(this, this);
        // The first step reuses the confirm request type with only the e-mail; password and code
        // are null.
        task.setRequest(new ResetPasswordConfirmRequest(email, null, null));
        run(task);
    }

    public void confirmReset(View v) {
        // Only the new password is required here; an empty code is still sent.
        if (mNewPasswordView.length() == 0) {
            mNewPasswordView.setError(getString(R.string.error_field_required));
            return;
        }
        confirming = true;
        ResetPasswordConfirmZapAsync task = new ResetPasswordConfirmZapAsync(this, this);
        task.setRequest(new ResetPasswordConfirmRequest(mEmailView.getText().toString(),
                mNewPasswordView.getText().toString(), mCodeView.getText().toString().trim()));
        run(task);
    }

    @Override
    public void onRequestCompleted(String response) {
        if (!confirming) {
            if (response != null) {
                // The confirm form appears only after a code request succeeds.
                mConfirmFormView.setVisibility(View.VISIBLE);
                Toast.makeText(this, R.string.reset_code_sent, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.no_response, Toast.LENGTH_LONG).show();
            }
        } else if (response != null) {
            Toast.makeText(this, R.string.password_reset_done, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // A failed confirm is marked on the code field.
            mCodeView.setError(getString(R.string.error_reset_code));
            mCodeView.requestFocus();
        }
    }

    /** Runs the call with the form hidden and the progress shown meanwhile. */
    private void run(ZapAsync task) {
        // Only the first form is passed in as the form view to hide while a call runs.
        task.setFormView(mFormView);
        task.setProgressView(mProgressView);
        task.execute((Void) null);
    }

    public void goBack(View v) {
        finish();
    }
}
