/*
 * Entry screen offering Facebook sign-in, email registration and email login. Facebook sign-in
 * runs as a chain. The SDK login result triggers a Graph "me" request for id and email. That
 * request's callback sends the SDK's current access token to the backend through FBSigninZapAsync.
 * The task reports back to onRequestCompleted, which parses a SigninResponse and hands it to
 * Utils.loginLocal. The SDK is initialized and the CallbackManager created before the layout
 * holding the LoginButton is inflated. onActivityResult must forward results to that manager, or
 * none of the login callbacks fire.
 */
package com.telleto.app.zapsurveys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.telleto.app.zapsurveys.entity.FBSigninRequest;
import com.telleto.app.zapsurveys.entity.SigninResponse;
import com.telleto.app.zapsurveys.network.FBSigninZapAsync;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.utils.Utils;

import java.util.Arrays;

import org.json.JSONObject;

public class FirstScreenActivity extends AppCompatActivity implements  INetworkCallEventHandler {
    private Context mContext;
    /**
     * Receives the results forwarded from onActivityResult and dispatches them to the callback
     * registered on loginButton.
     */
    private CallbackManager callbackManager;

    private Button fbButton;
    private Button emailButton;
    private TextView loginTextView;

    /**
     * Holds this activity so the anonymous Graph callback can pass it to FBSigninZapAsync as the
     * completion handler.
     */
    private INetworkCallEventHandler handler;
    private LoginButton loginButton ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_first_screen);
        mContext = this;

        handler = this;
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("email"));

        fbButton = (Button) findViewById(R.id.fbButton);
        emailButton = (Button) findViewById(R.id.emailButton);
        loginTextView = (TextView) findViewById(R.id.loginTextView);

        // A stored true login status hands off to Utils.openRelevantActivity at once, while the
        // setup below still runs for this instance.
        boolean signedIn = Utils.getPreferenceBoolean(mContext, R.string.pref_key_login_status);
        if ( signedIn == true) {
            Utils.openRelevantActivity(mContext);
        }

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // getString throws when the Graph reply has no email field, and a null
                            // object throws too; the catch then shows the error toast and no
                            // backend sign-in starts.
                            String email = object.getString("email");
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            final String token = accessToken.getToken();
                            // mContext is this activity, so the cast holds, and handler is also
                            // this activity, so the reply arrives in onRequestCompleted.
                            FBSigninZapAsync task = new FBSigninZapAsync((Activity) mContext, handler);
                            task.setRequest(new FBSigninRequest(token));
                            task.execute((Void) null);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "Error getting authenticating. Please try again later", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Only id and email are requested; the request runs asynchronously and its result
                // arrives in onCompleted above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Toast.makeText(mContext, "Login Cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(mContext, "Error getting authenticating. Please try again later", Toast.LENGTH_LONG).show();
            }
        });

        Utils.changeStatusBarColor(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here lets the login button's callback see the result of the login flow it
        // launched.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares the clicked view by identity with the three stored widgets. fbButton starts the SDK
     * login through loginButton.performClick. Any other view is ignored.
     */
    public void onClick(View v) {
        if (v == fbButton) {loginButton.performClick();}
        else if (v == emailButton) {registeration();}
        else if (v == loginTextView) { loginByEmail();}
    }

    private void loginByEmail() {
        Intent intent = new Intent(mContext, InitialLoginScreenActivity.class);
        startActivity(intent);
    }

    private void registeration() {
        Intent intent = new Intent(mContext, RegistrationActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestCompleted(String response) {
        // A null or empty body shows the no-response toast. Otherwise, a parsed SigninResponse
        // with no error field signs the user in locally with the Facebook login method and passes
        // its created flag. Any error field shows the failure toast instead.
        if (response != null && !response.isEmpty()) {
            Gson gson = new Gson();
            SigninResponse user = gson.fromJson(response, SigninResponse.class);
            if (user.getError() == null) {
                Utils.loginLocal(this, user, getResources().getString(R.string.pref_key_login_method_facebook), user.isCreated(), false);
            } else {
                Toast.makeText(mContext, "Error getting authenticating. Please try again later", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.no_response, Toast.LENGTH_LONG).show();
        }
    }
}
