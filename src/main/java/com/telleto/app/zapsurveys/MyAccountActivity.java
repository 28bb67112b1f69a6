/*
 * Shows the saved user's e-mail and opens the edit-info and change-password screens through
 * Utils.openActivity.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.utils.Utils;

/**
 * The signed-in account: its e-mail, and the ways to edit the profile and change the password.
 */
public class MyAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        // With no saved user the e-mail field is left empty. The e-mail is read once in onCreate,
        // so an edit made on the other screens shows only when this screen is created again.
        User user = Utils.getSavedUser(this);
        ((TextView) findViewById(R.id.textViewEmail)).setText(user != null ? user.getEmail() : "");
        Utils.changeStatusBarColor(this);
    }

    public void editInfo(View v) {
        Utils.openActivity(this, EditInfoActivity.class, false);
    }

    public void changePassword(View v) {
        Utils.openActivity(this, ChangePasswordActivity.class, false);
    }
}
