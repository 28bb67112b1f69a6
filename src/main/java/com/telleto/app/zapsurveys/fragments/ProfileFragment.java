/*
 * Shows the saved user's earnings, balance, login streak, ticket count and days left in the month,
 * plus a once-a-day ticket draw and a three-step daily check-in strip. onCreate attaches a
 * headless Kiip fragment to the activity, and onPoptart later uses it to show the reward that
 * dailyCheckin gets back. onCreateView reads the user once through Utils.getSavedUser and fills
 * every widget. onResume reads the user again but refreshes only the ticket count and the draw
 * button, since a draw or a new day can change them. The async tasks and casts take the host as a
 * MainActivity, so the fragment must live in one.
 */
package com.telleto.app.zapsurveys.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleto.app.zapsurveys.MainActivity;
import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.entity.Tickets;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.network.DailyCheckinAsync;
import com.telleto.app.zapsurveys.network.DrawTicketZapAsync;
import com.telleto.app.zapsurveys.utils.Utils;

import java.util.Calendar;
import java.util.Date;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class ProfileFragment extends Fragment {
    /**
     * Tag under which the Kiip fragment is stored in the activity's fragment manager, so a
     * recreated profile finds the same instance instead of adding another.
     */
    private static final String KIIP_TAG = "kiip_fragment_tag";

    private KiipFragmentCompat mKiipFragment;
    private Button drawTicket;
    private TextView ticketCount;
    /**
     * Prompt that asks the user to turn on daily notifications; dailyNotification shows or hides
     * it from the stored preference.
     */
    private View dailyNotifiationButton;

    @SuppressWarnings("unused")
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // After a restore, the Kiip fragment added earlier is still registered with the
            // activity, so it is looked up by tag; adding a new one here would leave two.
            mKiipFragment = (KiipFragmentCompat) getActivity().getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
        } else {

            // On first creation, a Kiip fragment with no view is added to the activity, and
            // onPoptart needs this instance.
            mKiipFragment = new KiipFragmentCompat();
            getActivity().getSupportFragmentManager().beginTransaction().add(mKiipFragment, KIIP_TAG).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        User user = Utils.getSavedUser(getActivity());

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        dailyNotifiationButton = rootView.findViewById(R.id.daily_notifiation_button);
        // Passing false only reads the preference, so the prompt is hidden at start when
        // notifications are already on, and nothing is written.
        dailyNotification(false);

        dailyNotifiationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dailyNotification(true);
            }
        });

        TextView textViewLifeTimeEarnings = (TextView) rootView.findViewById(R.id.textViewLifetimeEarnings);
        textViewLifeTimeEarnings.setText(String.format("$ %s", user.getLifetimeEarnings()));

        TextView textViewCurrentBalance = (TextView) rootView.findViewById(R.id.textViewCurrentBalance);
        textViewCurrentBalance.setText(String.format("$ %s", user.getBalance()));

        TextView textViewDailyLoginStreak = (TextView) rootView.findViewById(R.id.textViewDailyLoginStreak);
        textViewDailyLoginStreak.setText(String.format("%s", user.getDailyStreak()));

        final TextView textViewTappingText = (TextView) rootView.findViewById(R.id.textViewTappingText);

        drawTicket = (Button) rootView.findViewById(R.id.dailyPickButton);
        // Only one draw per calendar day: the button turns green and clickable only when no ticket
        // is dated today. The listener is set either way, since onResume may enable the button
        // on a later day.
        drawTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both arguments are the host activity; the cast throws if the fragment is hosted
                // by anything but a MainActivity.
                DrawTicketZapAsync drawTicketZapAsync = new DrawTicketZapAsync(ProfileFragment.this.getActivity(), (MainActivity)ProfileFragment.this.getActivity());
                drawTicketZapAsync.execute((Void) null);
            }
        });
        if (canDraw(user)) {
            drawTicket.setEnabled(true);
            drawTicket.setBackground(getResources().getDrawable(R.drawable.button_green));
        } else {
            drawTicket.setEnabled(false);
            drawTicket.setBackground(getResources().getDrawable(R.drawable.button_gray));
        }

        ticketCount = (TextView) rootView.findViewById(R.id.ticketCount);
        // A user with no ticket list counts as zero tickets.
        String ticketCountText = "Your Tickets: " + ((user.getTickets() == null) ? 0 : user.getTickets().size());
        ticketCount.setText(ticketCountText);

        TextView textViewDaysLeftInMonth = (TextView) rootView.findViewById(R.id.ticketLeft);
        textViewDaysLeftInMonth.setText(String.format("Days Left Until Winner Chosen: %s", daysLeftInMonth()));


        // handle case when user logs in for the first time
        final ImageView buttonDay1 = (ImageView) rootView.findViewById(R.id.buttonDay1);
        final ImageView buttonDay2 = (ImageView) rootView.findViewById(R.id.buttonDay2);
        final ImageView buttonDay3 = (ImageView) rootView.findViewById(R.id.buttonDay3);

        // Checks in epoch seconds whether a full day has passed since the last daily login; the
        // result drives both the earnings text and which day icon can be tapped.
        final boolean over24Hours = over24Hours(user.getLastDailyLong());

        if (!over24Hours) {
            // The reward shown is one cent per streak day, capped at three cents: a streak of 2
            // gives 0.02 and a streak of 5 gives 0.03.
            float amount = 0.01f * user.getDailyStreak();
            if (amount > 0.03f) {
                amount = 0.03f;
            }
            textViewTappingText.setText("You earned $" + amount + " for logging in today!");
        }

        // Streak 0: day 1 is offered for claiming at any time, since true is passed in place of
        // over24Hours.
        if (user.getDailyStreak() == 0) {
            setImage(buttonDay1, true, R.drawable.button_grey_day_1, R.drawable.button_day_1, user);
        } else if (user.getDailyStreak() == 1 && !over24Hours) {
            setImage(buttonDay1, false, R.drawable.button_grey_day_1, R.drawable.button_day_1, null);
        } else if (user.getDailyStreak() == 1 && over24Hours || user.getDailyStreak() == 2 && !over24Hours) {
            setImage(buttonDay1, false, R.drawable.button_grey_day_1, R.drawable.button_day_1, null);
            setImage(buttonDay2, over24Hours, R.drawable.button_grey_day_2, R.drawable.button_day_2, user);
        } else {
            setImage(buttonDay1, false, R.drawable.button_grey_day_1, R.drawable.button_day_1, null);
            setImage(buttonDay2, false, R.drawable.button_grey_day_2, R.drawable.button_day_2, null);
            setImage(buttonDay3, over24Hours, R.drawable.button_grey_day_3, R.drawable.button_day_3, user);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // onResume runs after onCreateView, so ticketCount and drawTicket are already set here;
        // re-reading the user picks up a ticket added by a draw and re-enables the draw on a new
        // day.
        User user = Utils.getSavedUser(getActivity());
        String ticketCountText = "Your Tickets: " + ((user.getTickets() == null) ? 0 : user.getTickets().size());
        ticketCount.setText(ticketCountText);
        if (canDraw(user)) {
            drawTicket.setEnabled(true);
            drawTicket.setBackground(getResources().getDrawable(R.drawable.button_green));
        } else {
            drawTicket.setEnabled(false);
            drawTicket.setBackground(getResources().getDrawable(R.drawable.button_gray));
        }
        super.onResume();
    }

    /**
     * Counts the days after today in the current month, in the default time zone: on 28 April this
     * is 30 - 28 = 2, and on the last day of the month it is 0.
     */
    private int daysLeftInMonth(){
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date());
        int lastDayOfMonth = calendarNow.getActualMaximum(Calendar.DAY_OF_MONTH);
        int today = calendarNow.get(Calendar.DAY_OF_MONTH);
        return (lastDayOfMonth - today);
    }

    /**
     * Returns false at the first ticket dated today; a null or empty ticket list allows a draw.
     */
    private boolean canDraw(User user){
        boolean canDraw = true;
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date());
        if(user.getTickets() != null){
            for (Tickets tickets: user.getTickets()){
                // Ticket dates are in seconds. Widening to long before multiplying by 1000 keeps
                // the millisecond value from overflowing int arithmetic.
                Date date = new Date(((long) tickets.getDate()) * 1000);
                if (isToday(date)){
                    canDraw = false;
                    break;
                }
            }
        }
        return canDraw;
    }

    /**
     * Takes a time in epoch seconds and returns true only when more than 86400 seconds have
     * passed. With date 1000, a now of 87400 still gives false and a now of 87401 gives true.
     */
    private boolean over24Hours(long date) {
        long now = System.currentTimeMillis() / 1000L;
        if (date + 24 * 60 * 60 >= now) {
            return false;
        }
        return true;
    }

    /**
     * Same day means equal year, month and day of month in the default time zone, not "within 24
     * hours", so 23:59 and 00:01 count as different days.
     */
    private boolean isToday(Date date) {
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(new Date());

        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);

        return todayCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
                todayCal.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH) &&
                todayCal.get(Calendar.DATE) == dateCal.get(Calendar.DATE);
    }

    /**
     * When over24Hours is false, it shows the claimed icon and disables the button. Otherwise it
     * shows the available icon, and a click starts dailyCheckin with user. The callers here pass a
     * null user only together with false, so the listener never gets a null user.
     */
    private void setImage(ImageView button, boolean over24Hours, int availableButton, int claimedButton, final User user) {
        if (!over24Hours) {
            button.setImageDrawable(getResources().getDrawable(claimedButton));
            button.setEnabled(false);
        } else {
            button.setImageDrawable(getResources().getDrawable(availableButton));
            button.setEnabled(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Kiip Daily Check-in
                    dailyCheckin(user);
                }
            });
        }
    }

    /**
     * Records a Kiip moment for the user when both the user and the Kiip singleton exist, and
     * shows any poptart that comes back. DailyCheckinAsync then runs with the MainActivity host
     * even when the Kiip step is skipped.
     */
    private void dailyCheckin(User user){
        // Kiip Daily Check-in
        Kiip kiip = Kiip.getInstance();
        if (user != null && kiip != null) {
            kiip.setUserId(user.getId());
            kiip.saveMoment("daily_login", new Kiip.Callback() {
                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {
                    if (poptart != null) {
                        onPoptart(poptart);
                    }
                }

                @Override
                public void onFailed(Kiip kiip, Exception exception) {
                    Log.d("KIIP","onFailed");
                }
            });
        }
        // Execute Daily Check-in
        MainActivity activity = (MainActivity)getActivity();

        DailyCheckinAsync dailyCheckinAsync = new DailyCheckinAsync(activity,activity);
        dailyCheckinAsync.execute();
    }

    /**
     * With resetPressed true, it turns the daily notification preference on and asks Utils to
     * schedule the ticket alarm; otherwise it only reads the preference. In both cases the prompt
     * is hidden while the preference is on and shown while it is off.
     */
    public void dailyNotification(boolean resetPressed) {
        boolean set = true;

        if (resetPressed) {
            Utils.setPreferenceBoolean(getActivity(), R.string.pref_key_daily_notification, true);
            Utils.checkAndCreateDailyTicketAlarm(getActivity());
        } else {
            set = Utils.getPreferenceBoolean(getActivity(), R.string.pref_key_daily_notification);
        }

        dailyNotifiationButton.setVisibility((set) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Relies on onCreate having set mKiipFragment; the Kiip callback calls it only with a non-null
     * poptart.
     */
    public void onPoptart(Poptart poptart) {
        mKiipFragment.showPoptart(poptart);
    }
}
