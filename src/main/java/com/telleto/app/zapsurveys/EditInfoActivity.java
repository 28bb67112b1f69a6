/*
 * Edits the user's profile details: gender, country, postal code and birthday. The fields are
 * prefilled from stored info when the saved user id matches the current one. The birthday is
 * chosen through a date picker that starts on either today or the stored birthday, and a picked
 * date is written back as yyyy-MM-dd text. A watcher enables the save button only while postal
 * code and birthday are both non-empty. Saving builds a UserInfo from the current widgets, stores
 * it under the user id, and then calls the survey handler singleton.
 */
package com.telleto.app.zapsurveys;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.telleto.app.zapsurveys.entity.UserInfo;
import com.telleto.app.zapsurveys.utils.Utils;

import java.util.Calendar;

public class EditInfoActivity extends AppCompatActivity {

    /**
     * Built once in onCreate with its start date, and reused by each pickDate call.
     */
    DatePickerDialog dateDialog;
    EditText birthday;
    Spinner countrySpinner;
    EditText postalCode;
    RadioButton maleRadio;
    RadioButton femaleRadio;
    Button buttonSaveInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editinfo);

        maleRadio = (RadioButton) findViewById(R.id.male);
        femaleRadio = (RadioButton) findViewById(R.id.female);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        postalCode = (EditText) findViewById(R.id.postalCode);
        birthday = (EditText) findViewById(R.id.birthday);
        buttonSaveInfo = (Button) findViewById(R.id.buttonSaveInfo);

        postalCode.addTextChangedListener(new CustomTextWatcher());
        birthday.addTextChangedListener(new CustomTextWatcher());

        // Today's date is the picker default when no stored birthday applies or when it fails to
        // parse.
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DATE);

        // The adapter must be set before restoring the selection, as setting it resets the selection.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.country_codes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);

        String savedUserId = Utils.getPreferenceString(this, R.string.pref_key_userid);
        if (savedUserId != null && !savedUserId.isEmpty()) {
            // The ids are compared ignoring case. Stored values are restored only when the saved
            // preference id matches the current user id; otherwise the fields keep their layout
            // defaults.
            if (savedUserId.equalsIgnoreCase(Utils.getUserId(this))) {
                UserInfo userInfo = Utils.getUserInfo(this);
                maleRadio.setChecked(userInfo.isMale());
                femaleRadio.setChecked(userInfo.isFemale());
                // The stored country id is a spinner position, so it maps back to the same country
                // only while the country_codes array keeps its order.
                countrySpinner.setSelection(userInfo.getCountryId());
                postalCode.setText(userInfo.getPostalCode());
                // Setting the text here fires the watchers, so the save button becomes enabled
                // when both restored values are non-empty.
                birthday.setText(userInfo.getBirthday());

                // Birthday is stored as yyyy-MM-dd; the date picker expects a zero-based month.
                try {
                    // For 1990-07-15 this gives y=1990, m=6 and d=15. A shorter or null birthday
                    // throws and is caught; values parsed before the failure are kept, so "1990"
                    // sets y=1990 but leaves today's month and day.
                    y = Integer.parseInt(userInfo.getBirthday().substring(0, 4));
                    m = Integer.parseInt(userInfo.getBirthday().substring(5, 7)) - 1;
                    d = Integer.parseInt(userInfo.getBirthday().substring(8, 10));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Zero-padding keeps the yyyy-MM-dd layout that the prefill parser reads back:
                // year 1990, month index 6 and day 5 become 1990-07-05.
                birthday.setText(String.format("%04d", year) + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth));
            }

        };

        dateDialog = new DatePickerDialog(this, pDateSetListener, y, m, d);
        Utils.changeStatusBarColor(this);
    }

    /**
     * Takes a View so it can serve as a click handler; it shows the prebuilt dialog.
     */
    public void pickDate(View view) {
        dateDialog.show();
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

            // Each field needs only one character; neither the postal code format nor the birthday
            // content is checked here.
            if (postalCode.length() >= 1 && birthday.length() >= 1) {
                buttonSaveInfo.setEnabled(true);
            } else {
                buttonSaveInfo.setEnabled(false);
            }
        }
    }

    public void saveInfo(View view) {
        String userid = Utils.getUserId(this);
        // Both radio states are stored separately, and the country is saved both as its spinner
        // position and as its displayed text.
        UserInfo userInfo = new UserInfo(userid, maleRadio.isChecked(), femaleRadio.isChecked(), countrySpinner.getSelectedItemPosition(), countrySpinner.getSelectedItem().toString(), postalCode.getText().toString(), birthday.getText().toString());
        Utils.saveUserInfo(this, userInfo, userid);
        // Called only after the info has been saved, with false as its second argument.
        SaySoSurveyHandler.getInstance().handle(this, false);
    }
}
