package com.telleto.app.zapsurveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.JsonParser;
import com.telleto.app.zapsurveys.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My account, with the profile and password screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void profileIsSavedAndRestoredForTheSameUserThenTheSaySoPageOpens() {
        AppDriver d = MoreTabTest.signedIn("account-profile@example.com").tap("tabMore").tap("moreMyAccount");
        assertEquals("account-profile@example.com", d.text("textViewEmail"));
        d.tap(d.app().getString(R.string.my_account_edit_info));
        assertFalse(d.view("buttonSaveInfo").isEnabled());
        d.tap("female");
        ((Spinner) d.view("country_spinner")).setSelection(2);
        d.type("postalCode", "10115");
        // Gender, country and postal code alone do not enable saving; the birthday is also needed.
        assertFalse(d.view("buttonSaveInfo").isEnabled());
        d.type("birthday", "1990-01-05").tap("buttonSaveInfo");

        // Saving starts an intent with no component, which AppDriver records as handed to another
        // app.
        Uri page = d.lastOutside().getData();
        assertTrue(page.toString().startsWith(d.app().getString(R.string.sayso_survey_url)));
        assertEquals(Utils.getUserId(d.current()), page.getQueryParameter("userId"));
        assertEquals("f", page.getQueryParameter("gender"));
        assertEquals("GB", page.getQueryParameter("country"));
        assertEquals("10115", page.getQueryParameter("postalCode"));
        assertEquals("1990-01-05", page.getQueryParameter("birthday"));

        // The first back returns from the other app, the second leaves the edit screen, and the
        // tap reopens the form.
        d.back().back().tap(d.app().getString(R.string.my_account_edit_info));
        assertTrue(((RadioButton) d.view("female")).isChecked());
        assertEquals(2, ((Spinner) d.view("country_spinner")).getSelectedItemPosition());
        assertEquals("10115", d.text("postalCode"));
        assertEquals("1990-01-05", d.text("birthday"));
        assertTrue(d.view("buttonSaveInfo").isEnabled());

        // Another user signed in on this device does not get this profile.
        d.back();
        // Replaces the stored user data with a different id while staying on My account.
        Utils.setPreferenceString(d.current(), R.string.pref_key_user_data, "{\"id\":\"someone-else\"}");
        d.tap(d.app().getString(R.string.my_account_edit_info));
        // An empty postal code shows the saved profile is not shown to the other user.
        assertEquals("", d.text("postalCode"));
        assertFalse(((RadioButton) d.view("female")).isChecked());
    }

    @Test
    public void changePasswordNeedsBothFieldsRefusesAWrongOneAndCloses() {
        AppDriver d = MoreTabTest.signedIn("account-password@example.com").tap("tabMore").tap("moreMyAccount");
        d.tap(d.app().getString(R.string.my_account_change_password));
        assertEquals(ChangePasswordActivity.class, d.current().getClass());
        d.type("oldPassword", "wrong");
        // Still disabled while the new password is empty.
        assertFalse(d.view("changePasswordButton").isEnabled());
        // The password check finishes as background work, so waitForWork lets it end and show its
        // toast.
        d.type("newPassword", "new-pw").tap("changePasswordButton").waitForWork();
        assertEquals(d.app().getString(R.string.incorrect_current_password), ShadowToast.getTextOfLatestToast());
        assertEquals(ChangePasswordActivity.class, d.current().getClass());

        d.type("oldPassword", "pw").tap("changePasswordButton").waitForWork();
        assertEquals(d.app().getString(R.string.password_changed_successfully), ShadowToast.getTextOfLatestToast());
        // On success the activity finishes, and settle drops it so My account is back on top.
        assertEquals(MyAccountActivity.class, d.current().getClass());
        // A direct sign-in with the new password returning an access_token shows the backend
        // stored the change.
        assertTrue(JsonParser.parseString(AppDriver.backend("account/signin", null,
                "{\"email\":\"account-password@example.com\",\"password\":\"new-pw\"}")).getAsJsonObject().has("access_token"));
    }
}
