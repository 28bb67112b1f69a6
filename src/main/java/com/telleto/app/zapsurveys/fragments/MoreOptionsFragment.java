/*
 * Builds a menu of ten rows. onCreateView binds each row to a position from 0 to 9, and the click
 * handler's switch maps that position to an action: opening an activity, a store page or the
 * rating flow, logging out, or toggling the daily notification. The notification Switch mirrors a
 * boolean preference: it is loaded from the preference during setup and on every onResume, and
 * written back on click before Utils.checkAndCreateDailyTicketAlarm runs. The referral row shows
 * the ID from Utils.getReferralID. Any completed network request logs the user out.
 */
package com.telleto.app.zapsurveys.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.telleto.app.zapsurveys.AboutUsActivity;
import com.telleto.app.zapsurveys.CashoutHistoryActivity;
import com.telleto.app.zapsurveys.EarningsHistoryActivity;
import com.telleto.app.zapsurveys.EditInfoActivity;
import com.telleto.app.zapsurveys.MyAccountActivity;
import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.ReferActivity;
import com.telleto.app.zapsurveys.ShareActivity;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.utils.Utils;

public class MoreOptionsFragment extends Fragment implements INetworkCallEventHandler {

    private OnFragmentInteractionListener mListener;
    /**
     * Assigned while onCreateView binds position 8; Android runs onCreateView before onResume, so
     * onResume finds it set.
     */
    public Switch dailyNotification;
    /**
     * The %s takes the referral ID, so an ID of abc12 displays as "Referral Id: abc12".
     */
    private static final String REFERRAL = "Referral Id: %s";

    private View progressView;
    private View formView;

    public MoreOptionsFragment() {
        // Required empty public constructor
    }

    public static MoreOptionsFragment newInstance() {
        MoreOptionsFragment fragment = new MoreOptionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs only on a fresh creation; a restore from saved state skips it.
        if (savedInstanceState == null) {
            Utils.createBalanceFragment(this);
        }

        View rootView = inflater.inflate(R.layout.fragment_more_options, container, false);
        progressView = rootView.findViewById(R.id.progress_bar);
        formView = rootView.findViewById(R.id.more_options_layout);

        // setup the click listeners
        setClickListeners(rootView, R.id.moreAbout, 0);
        // Each number passed here is the case key in setClickListeners, so a row's number and its
        // case must change together; 3, for example, opens the cashout history.
        setClickListeners(rootView, R.id.moreRate, 1);
        setClickListeners(rootView, R.id.moreShare, 2);
        setClickListeners(rootView, R.id.moreCashOut, 3);
        setClickListeners(rootView, R.id.moreEarnings, 4);
        setClickListeners(rootView, R.id.moreOtherApps, 5);
        setClickListeners(rootView, R.id.moreReferal, 6);
        setClickListeners(rootView, R.id.moreMyAccount, 7);
        setClickListeners(rootView, R.id.moreDailyNotification, 8);
        setClickListeners(rootView, R.id.moreLogOut, 9);

        return rootView;
    }

    /**
     * Does per-row setup before wiring the click. Row 6 gets its referral text; row 8 is kept in
     * dailyNotification and loaded from preferences with save false. The final position is
     * captured by the anonymous listener.
     */
    private void setClickListeners(View rootView, int id, final int position) {

        View view = rootView.findViewById(id);
        // Rows 6 and 8 are cast to TextView and Switch, so their layout views must be of those
        // types or the cast throws ClassCastException.
        if (position == 6) {
            ((TextView) view).setText(String.format(REFERRAL, Utils.getReferralID(getActivity())));
        } else if (position == 8) {
            dailyNotification = (Switch) view;
            dailyNotification(false, dailyNotification);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A Switch has already toggled its checked state when onClick runs, so case 8
                // saves the new value; positions with no case do nothing.
                switch (position) {
                    case 0:
                        processAbout();
                        break;
                    case 1:
                        processRateApp();
                        break;
                    case 2:
                        processShare();
                        break;
                    case 3:
                        processCashOutHistory();
                        break;
                    case 4:
                        processEarningsHistory();
                        break;
                    case 5:
                        processOtherApps();
                        break;
                    case 6:
                        processRefer();
                        break;
                    case 7:
                        processMyAccount();
                        break;
                    case 8:
                        dailyNotification(true, (Switch) view);
                        break;
                    case 9:
                        processLogout();
                        break;
                }
            }
        });

    }

    @Override
    public void onResume() {
        // Read-only refresh on each resume, so a value changed elsewhere is shown; nothing is
        // saved here.
        dailyNotification(false, dailyNotification);
        super.onResume();
    }

    /**
     * With save true, it writes the switch state to pref_key_daily_notification and then calls
     * checkAndCreateDailyTicketAlarm. With save false, it only copies the stored preference into
     * the switch.
     */
    private void dailyNotification(boolean save, Switch view) {
        if (save) {
            Utils.setPreferenceBoolean(getActivity(),
                    R.string.pref_key_daily_notification,
                    view.isChecked());
            // create the alarm for notification
            Utils.checkAndCreateDailyTicketAlarm(getActivity());
        } else {
            view.setChecked(
                    Utils.getPreferenceBoolean(getActivity(),
                            R.string.pref_key_daily_notification));
        }
    }

    private void processLogout() {
        Utils.logout(getActivity());
    }

    private void processOtherApps() {
        String url = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID&hl=en";
        // If no installed app handles ACTION_VIEW for this URI, startActivity throws
        // ActivityNotFoundException.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void processCashOutHistory() {
        Utils.openActivity(getActivity(), CashoutHistoryActivity.class, false);
    }

    private void processEarningsHistory() {
        Utils.openActivity(getActivity(), EarningsHistoryActivity.class, false);
    }

    private void processShare() {
        Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
        getActivity().startActivity(shareIntent);
    }

    private void processRefer() {
        Intent referIntent = new Intent(getActivity(), ReferActivity.class);
        getActivity().startActivity(referIntent);
    }

    private void editInfo() {
        Utils.openActivity(getActivity(), EditInfoActivity.class, false);
    }

    private void processMyAccount() {
        Utils.openActivity(getActivity(), MyAccountActivity.class, false);
    }

    private void processRateApp() {
        Utils.rateApp(getActivity());
    }

    private void processAbout() {
        Utils.openActivity(getActivity(), AboutUsActivity.class, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRequestCompleted(String result) {
        // The result string is not inspected; every completed request leads to logout.
        Utils.logout(getActivity());
    }

    /**
     * Host callback that receives a URI from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
