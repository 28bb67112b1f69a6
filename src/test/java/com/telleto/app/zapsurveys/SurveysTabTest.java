/*
 * Checks each button of the Surveys tab on a signed-in main screen, set up through
 * MoreTabTest.signedIn. The rewards center and the survey wall open outside the app with a userId
 * query parameter, and coming back must fetch the balance the backend changed meanwhile. The
 * location switch asks for fine location, and its on and off states start and stop M2MSvcConfig
 * and are written to the pref_key_inmarket preference.
 */
package com.telleto.app.zapsurveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.telleto.app.zapsurveys.backend.BackendStandIn;
import com.telleto.app.zapsurveys.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Surveys tab: rewards center, survey ads, survey wall and location rewards. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTabTest {

    /** The server credits the user while the app is away; coming back must show the new balance. */
    private static void creditWhileAwayThenComeBack(AppDriver d, String email) {
        // Only the backend balance changes; after back and waitForWork the new value must be in
        // the saved balance and in the balance text.
        BackendStandIn.start().setBalance(email, 2.5);
        d.back();
        d.waitForWork();
        assertEquals(2.5f, Utils.getBalance(d.current()), 1e-6);
        assertEquals("Balance: $ 2.5", d.text("textViewBalance"));
    }

    @Test
    public void rewardsCenterOpensForThePeanutIdAndTheBalanceIsFetchedOnReturn() {
        AppDriver d = MoreTabTest.signedIn("surveys-center@example.com").tap("tabSurveys").tap("buttonGalvaTia");
        Intent center = d.lastOutside();
        assertEquals(Intent.ACTION_VIEW, center.getAction());
        // The rewards center is given the getPeanutUserID value, while the survey wall below gets
        // getUserId.
        assertEquals(Utils.getPeanutUserID(d.current()), center.getData().getQueryParameter("userId"));
        creditWhileAwayThenComeBack(d, "surveys-center@example.com");
    }

    @Test
    public void surveyAdsWithoutASurveyShowTheApology() {
        AppDriver d = MoreTabTest.signedIn("surveys-polls@example.com").tap("tabSurveys").tap("buttonPollFish");
        // A new account has no Pollfish survey ready, so the apology toast shows instead.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, we don't have any Pollfish surveys"));
    }

    @Test
    public void surveyWallOpensForTheUserAndTheBalanceIsFetchedWhenItCloses() {
        AppDriver d = MoreTabTest.signedIn("surveys-wall@example.com").tap("tabSurveys").tap("buttonTapResearch");
        Intent wall = d.lastOutside();
        assertEquals(Intent.ACTION_VIEW, wall.getAction());
        assertEquals(Utils.getUserId(d.current()), wall.getData().getQueryParameter("userId"));
        creditWhileAwayThenComeBack(d, "surveys-wall@example.com");
    }

    @Test
    public void locationRewardsSwitchAsksPermissionStartsAndStopsTheMonitor() {
        AppDriver d = MoreTabTest.signedIn("surveys-inmarket@example.com").tap("tabSurveys").tap("buttonInMarket");
        Context app = d.app();
        Switch rewards = (Switch) d.view("rewardsSwitch");
        assertFalse(rewards.isChecked());

        // Without the permission it is asked for; a denial turns the switch back off.
        d.tap("rewardsSwitch");
        // Without the permission, the first tap requests ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(d.current()).getLastRequestedPermission().requestedPermissions[0]);
        // A denial turns the switch off, shows the off text and leaves the preference false.
        d.answerPermissions(false);
        assertFalse(rewards.isChecked());
        assertEquals("Location rewards are off!", d.text("rewardsSwitchText"));
        assertFalse(Utils.getPreferenceBoolean(app, R.string.pref_key_inmarket));

        // Granted: the monitor starts; off stops it.
        d.tap("rewardsSwitch").answerPermissions(true).waitForWork();
        assertEquals("Location rewards are on!", d.text("rewardsSwitchText"));
        assertFalse(M2MSvcConfig.instance(app).isStopped());
        assertEquals(Utils.getUserId(d.current()), app.getSharedPreferences("m2m-state", 0).getString("push_token", null));
        d.tap("rewardsSwitch");
        assertTrue(M2MSvcConfig.instance(app).isStopped());
        assertFalse(Utils.getPreferenceBoolean(app, R.string.pref_key_inmarket));

        // With the permission there, on sets the user id as push token and starts; the state is kept.
        d.tap("rewardsSwitch").waitForWork();
        assertFalse(M2MSvcConfig.instance(app).isStopped());
        assertEquals(Utils.getUserId(d.current()), app.getSharedPreferences("m2m-state", 0).getString("push_token", null));
        // Reopening the screen shows the switch still checked, read from the saved state.
        d.back().tap("buttonInMarket");
        assertTrue(((Switch) d.view("rewardsSwitch")).isChecked());
    }
}
