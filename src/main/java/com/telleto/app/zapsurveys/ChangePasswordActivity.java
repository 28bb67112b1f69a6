/*
 * Lets the user change their password by entering the current and the new one, then sends both on
 * a background task with this activity as its handler. A shared text watcher enables the change
 * button only while both fields hold at least one character, and swaps its background between
 * green and gray. Any non-null reply counts as success and closes the screen, and a null reply is
 * reported as a wrong current password.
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

import com.telleto.app.zapsurveys.entity.ChangePasswordRequest;
import com.telleto.app.zapsurveys.network.ChangePasswordZapAsync;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.utils.Utils;

public class ChangePasswordActivity extends AppCompatActivity implements INetworkCallEventHandler {

    /**
     * Created afresh for each attempt in changePassword.
     */
    private ChangePasswordZapAsync changePasswordZapAsync = null;

    private Button mChangePasswordButton;

    private EditText mCurrentPasswordView;
    private EditText mNewPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        mCurrentPasswordView = (EditText) findViewById(R.id.oldPassword);
        mNewPasswordView = (EditText) findViewById(R.id.newPassword);

        mChangePasswordButton = (Button) findViewById(R.id.changePasswordButton);
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        // The button state is recalculated only after an edit to either field.
        mCurrentPasswordView.addTextChangedListener(new CustomTextWatcher());
        mNewPasswordView.addTextChangedListener(new CustomTextWatcher());

        Utils.changeStatusBarColor(this);
    }

    /**
     * Clears old field errors, takes a snapshot of both fields, and starts a new
     * ChangePasswordZapAsync carrying both passwords, with this activity as context and handler.
     */
    private void changePassword() {

        // Reset errors.

        mCurrentPasswordView.setError(null);
        mNewPasswordView.setError(null);

        // Store values at the time of the password change attempt.
        String currentPassword = mCurrentPasswordView.getText().toString();
        String newPassword = mNewPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;


        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the password change.
            changePasswordZapAsync = new ChangePasswordZapAsync(this, this);
            // The request, the form view and the progress view are all set before execute, so the
            // task holds them from its start.
            changePasswordZapAsync.setRequest(new ChangePasswordRequest(currentPassword, newPassword));
            changePasswordZapAsync.setFormView(mLoginFormView);
            changePasswordZapAsync.setProgressView(mProgressView);
            changePasswordZapAsync.execute((Void) null);
        }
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

            // length() counts characters, so a single space in each field is enough to enable the
            // button.
            if (mCurrentPasswordView.length() >= 1 && mNewPasswordView.length() >= 1) {
                mChangePasswordButton.setEnabled(true);
                // The background is swapped together with the enabled state, so the button's color
                // tracks whether it can be pressed.
                mChangePasswordButton.setBackground(getResources().getDrawable(R.drawable.button_green));
            } else {
                mChangePasswordButton.setEnabled(false);
                mChangePasswordButton.setBackground(getResources().getDrawable(R.drawable.button_gray));
            }
        }
    }

    @Override
    public void onRequestCompleted(String response) {
        // Only null versus non-null matters here, and any non-null reply text is treated as
        // success.
        if (response != null) {
            Toast.makeText(this, R.string.password_changed_successfully, Toast.LENGTH_LONG).show();
            finish();
        } else {

            Toast.makeText(this, R.string.incorrect_current_password, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a View so it can be wired as a click handler, and simply finishes the activity.
     */
    public void goBack(View v) {
        finish();
    }
}
