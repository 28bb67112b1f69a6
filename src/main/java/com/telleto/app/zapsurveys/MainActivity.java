/*
 * Runs the tab bar. Each tab button shows a fragment made once by newTab and tagged by its view
 * id, and the other tabs are hidden rather than removed, so their state survives switching. The
 * shown tab id is saved across recreation. On coming back from being stopped, or after a fetched
 * user is saved, the shown tab is detached and attached again so its views are rebuilt from the
 * saved user.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.galvatia.plsdk.IRewardsCenterEventsHandler;
import com.google.gson.Gson;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.fragments.AfterMeetCashoutFragment;
import com.telleto.app.zapsurveys.fragments.MoreOptionsFragment;
import com.telleto.app.zapsurveys.fragments.ProfileFragment;
import com.telleto.app.zapsurveys.fragments.SurveysFragment;
import com.telleto.app.zapsurveys.network.FetchUserAsync;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.utils.Utils;

/**
 * Main screen: a tab bar over one fragment per tab. The network tasks started by the tabs report
 * here; a user reply is saved and the shown tab is rebuilt from it.
 */
public class MainActivity extends AppCompatActivity implements INetworkCallEventHandler, IRewardsCenterEventsHandler {
    /** Tab buttons in the tab bar; each one's fragment comes from newTab. */
    private static final int[] TABS = {R.id.tabProfile, R.id.tabSurveys, R.id.tabCashout, R.id.tabMore};

    /**
     * Id of the tab button whose fragment is visible; starts at the profile tab.
     */
    private int shownTab = TABS[0];
    /**
     * Set by onRestart so that the next onStart refreshes; the first start after onCreate leaves
     * it false.
     */
    private boolean restarted = false;

    /**
     * Any id not matched, including the profile tab's, gets a ProfileFragment.
     */
    private Fragment newTab(int tabId) {
        if (tabId == R.id.tabCashout) return AfterMeetCashoutFragment.newInstance();
        if (tabId == R.id.tabSurveys) return SurveysFragment.newInstance();
        if (tabId == R.id.tabMore) return MoreOptionsFragment.newInstance();
        return ProfileFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            // After recreation the FragmentManager restores the tab fragments with their tags, so
            // showTab finds them and does not add duplicates.
            shownTab = savedInstanceState.getInt("shownTab", shownTab);
        }
        // tabId is final so each anonymous listener captures its own button id.
        for (final int tabId : TABS) {
            findViewById(tabId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tabId);
                }
            });
        }
        showTab(shownTab);
        Utils.changeStatusBarColor(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A screen opened from a tab (cash out) may have changed the saved user.
        restarted = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onRestart runs only when returning from the stopped state, so this refresh skips the
        // first start.
        if (restarted) {
            restarted = false;
            refreshShownTab();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("shownTab", shownTab);
    }

    /** Shows the tab's fragment, made on first use, and hides the others. */
    private void showTab(int tabId) {
        shownTab = tabId;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int id : TABS) {
            // Tags are "tab" plus the button id; refreshShownTab looks fragments up by the same
            // tag.
            Fragment tab = fm.findFragmentByTag("tab" + id);
            // The chosen tab is added on first use and shown afterwards; every other existing tab
            // is hidden, and tabs never opened stay absent.
            if (id == tabId && tab == null) {
                ft.add(R.id.mainContainer, newTab(id), "tab" + id);
            } else if (id == tabId) {
                ft.show(tab);
            } else if (tab != null) {
                ft.hide(tab);
            }
        }
        ft.commit();
    }

    /** Rebuilds the shown tab's views, so they show the saved user again. */
    private void refreshShownTab() {
        Fragment tab = getSupportFragmentManager().findFragmentByTag("tab" + shownTab);
        if (tab != null) {
            // Detaching destroys the fragment's view hierarchy and attaching makes it again, so
            // the fragment rebuilds its views without being recreated.
            getSupportFragmentManager().beginTransaction().detach(tab).attach(tab).commit();
        }
    }

    public void executeFetchBalance() {
        new FetchUserAsync(this, this).execute((Void) null);
    }

    @Override
    public void onRequestCompleted(String response) {
        User user = null;
        try {
            // A null or malformed reply leaves user null, which, like a user without id, ends in
            // the toast.
            user = new Gson().fromJson(response, User.class);
        } catch (Exception e) {
        }
        if (user != null && user.getId() != null) {
            Utils.updateUserInfo(this, user);
            refreshShownTab();
        } else {
            Toast.makeText(this, R.string.no_response, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRewardsCenterOpened() {
    }

    /**
     * Closing the rewards center refetches the user, whose reply comes back through
     * onRequestCompleted.
     */
    @Override
    public void onRewardsCenterClosed() {
        executeFetchBalance();
    }
}
