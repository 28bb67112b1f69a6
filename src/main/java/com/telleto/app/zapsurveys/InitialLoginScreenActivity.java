/*
 * Email and password login. attemptLogin checks the email, then runs SigninZapAsync. One
 * onRequestCompleted serves two requests in turn, told apart by requestType. Value 0 is the token
 * reply, after which the token is saved and FetchUserAsync runs. Value 1 is the user reply, passed
 * to Utils.loginLocal. requestType must be set before each task executes, or the reply is parsed
 * as the wrong type. The loading view stays visible through both steps and is hidden only on a
 * failure branch.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telleto.app.zapsurveys.entity.AuthError;
import com.telleto.app.zapsurveys.entity.SigninRequest;
import com.telleto.app.zapsurveys.entity.Token;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.network.FetchUserAsync;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.network.SigninZapAsync;
import com.telleto.app.zapsurveys.utils.Utils;

public class InitialLoginScreenActivity extends AppCompatActivity implements INetworkCallEventHandler {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Overlay shown for the whole sign-in chain; each failure branch of onRequestCompleted hides
     * it again.
     */
    private View loadingSurveys;
    private Button mEmailSignInButton;

    /**
     * Holds the most recent sign-in task; a new one is created for each attempt.
     */
    private SigninZapAsync loginZapTask = null;
    /**
     * Selects the branch of onRequestCompleted: 0 means the reply is a token, 1 a user profile.
     */
    private int requestType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_login_screen);

        // Set up the login form.
        loadingSurveys = findViewById(R.id.loadingSurveys);
        mEmailView = (EditText) findViewById(R.id.email);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires on the keyboard's login action or IME_NULL (the Enter key), so a login can
                // start this way while the sign-in button is disabled.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        mEmailView.addTextChangedListener(new CustomTextWatcher());
        mPasswordView.addTextChangedListener(new CustomTextWatcher());

        Utils.changeStatusBarColor(this);
    }

    /**
     * Clears old errors, validates the email, and either focuses the bad field or starts the
     * sign-in task.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (!isEmailValid(email)){
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loadingSurveys.setVisibility(View.VISIBLE);
            // The activity is both context and handler, so the reply comes back to
            // onRequestCompleted below; the form and progress views go to the task before it runs.
            loginZapTask = new SigninZapAsync(this, this);
            loginZapTask.setRequest(new SigninRequest(email, password));
            loginZapTask.setFormView(mLoginFormView);
            loginZapTask.setProgressView(mProgressView);
            // Reset to 0 before execute so the reply is read as a token even after an earlier
            // attempt reached the user fetch.
            requestType = 0;
            loginZapTask.execute((Void) null);
        }
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Accepts any text containing an @: "a@" passes, "name.example" fails, and an empty string
     * fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    @Override
    public void onRequestCompleted(String response) {
        switch(requestType) {
            case 0: {
                if (response != null & response != "") {
                    Gson gson = new Gson();
                    Token token = gson.fromJson(response, Token.class);
                    if (token != null && token.getAccess_token() != null) {
                        // Expiry as absolute epoch seconds. With currentTimeMillis 5,000,500,
                        // dividing by 1000 gives 5000 and drops the remainder. With expires_in
                        // 3600, the stored value is 8600.
                        long expiration_token = System.currentTimeMillis() / 1000L + token.getExpires_in();
                        token.setExpiration_token(expiration_token);

                        Utils.saveToken(this, token);
                        Log.d("ZAP_TAG", "Auth Saved...");

                        FetchUserAsync task = new FetchUserAsync(this, this);
                        // Set before execute so the profile reply lands in case 1.
                        requestType = 1;
                        task.execute();

                    } else {
                        String errorMessage;
                        // With no access token in the reply, the same body is read as an auth error
                        // to show its description on the password field.
                        AuthError error = gson.fromJson(response, AuthError.class);
                        if (error != null) {
                            errorMessage = error.getError_description();
                        } else {
                            errorMessage = getResources().getString(R.string.no_response);
                        }
                        loadingSurveys.setVisibility(View.GONE);
                        // The server's description, or the no-response text when parsing gives
                        // null, is shown on the password field, which takes focus.
                        mPasswordView.setError(errorMessage);
                        mPasswordView.requestFocus();
                    }
                } else {
                    // A null body hides the overlay and shows the no-response toast without saving
                    // anything.
                    loadingSurveys.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.no_response,Toast.LENGTH_LONG).show();
                }

                break;
            }
            case 1: {
              Log.d("ZAP_TAG", "User Info Fetched...");
              Log.d("ZAP_TAG", "Response : " + response);
              if (response != null & response != "") {
                  User user = null;
                  Gson gson = new Gson();
                  // Parse errors are logged; a null user hides the loading view, says no reply came
                  // and does not log in.
                  try {
                      user = gson.fromJson(response, User.class);
                      Log.d("ZAP_TAG", "ERROR PARSING: NO ERROR");
                  } catch (Exception e) {
                      Log.d("ZAP_TAG", "ERROR PARSING: " + e.getMessage());
                  }
                  if (user != null) {
                      // Success path: the parsed user goes to Utils.loginLocal with the private
                      // login method, and the overlay is left visible.
                      Utils.loginLocal(this, user, getResources().getString(R.string.pref_key_login_method_private), false, true);
                  } else {
                      Log.d("ZAP_TAG", "User is null");
                      loadingSurveys.setVisibility(View.GONE);
                      Toast.makeText(this, R.string.no_response, Toast.LENGTH_LONG).show();
                  }
              } else {
                  loadingSurveys.setVisibility(View.GONE);
                  Toast.makeText(this, R.string.no_response, Toast.LENGTH_LONG).show();
              }
              break;
            }
        }

    }

    public void resetPassword(View view) {
        Utils.openActivity(this, ResetPasswordActivity.class, false);
    }

    /**
     * Enables the sign-in button only when both fields hold at least one character. For example,
     * email "a" with an empty password keeps it disabled, and typing one password character
     * enables it.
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
            if (mEmailView.length() >= 1 && mPasswordView.length() >= 1) {
                mEmailSignInButton.setEnabled(true);
            } else {
                mEmailSignInButton.setEnabled(false);
            }
        }
    }
}
