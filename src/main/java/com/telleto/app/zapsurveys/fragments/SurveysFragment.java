/*
 * Lists the survey sources and starts the one the user taps: the GalvaTia rewards center,
 * Pollfish, TapResearch, or InMarketActivity. On a fresh creation it also adds a balance fragment
 * through Utils. The TapResearch button gets its click action from availability callbacks
 * registered in onCreateView, or from a direct check when a survey is already available.
 * onDestroyView unregisters that listener. After a TapResearch modal closes, the balance is
 * refreshed through MainActivity, and the GalvaTia handler is the host itself, so the host must be
 * a MainActivity that implements IRewardsCenterEventsHandler.
 */
package com.telleto.app.zapsurveys.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galvatia.plsdk.IRewardsCenterEventsHandler;
import com.galvatia.plsdk.GalvaTiaManager;
import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.main.PollFish;
import com.telleto.app.zapsurveys.InMarketActivity;
import com.telleto.app.zapsurveys.MainActivity;
import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.utils.Utils;
import com.fenlania.sdk.TapResearch;
import com.fenlania.sdk.TapResearchSurveyListener;

public class SurveysFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    public static SurveysFragment newInstance() {
        SurveysFragment fragment = new SurveysFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SurveysFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_surveys, container, false);

        // Guarded so that rebuilding the view after a state restore, when savedInstanceState is
        // non-null, does not call createBalanceFragment again.
        if(savedInstanceState == null) {
            Utils.createBalanceFragment(this);
        }

        ImageButton buttonGalvaTia = (ImageButton) rootView.findViewById(R.id.buttonGalvaTia);
        ImageButton buttonPollfish = (ImageButton) rootView.findViewById(R.id.buttonPollFish);
        final ImageButton buttonTapResearch = (ImageButton) rootView.findViewById(R.id.buttonTapResearch);
        ImageButton buttonToggleInMarket = (ImageButton) rootView.findViewById(R.id.buttonInMarket);

        buttonGalvaTia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalvaTiaManager plManager = GalvaTiaManager.getInstance();
                // The cast requires the host activity to implement IRewardsCenterEventsHandler.
                // The user id is set before the reward center URL is logged and opened, so both
                // use it.
                plManager.setRewardsCenterEventsHandler((IRewardsCenterEventsHandler) getActivity());
                plManager.setUserId(Utils.getPeanutUserID(getActivity()));
                Log.d("PEANUT", plManager.getRewardCenterUrl());
                plManager.openRewardsCenter(getActivity());
            }
        });

        buttonPollfish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each tap builds new Pollfish params from the app key resource, with the user id
                // as request UUID, and passes them to PollFish.initWith.
                PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder(getActivity().getResources().getString(R.string.pollfish_app_key));
                paramsBuilder.indicatorPosition(Position.MIDDLE_RIGHT);
                paramsBuilder.customMode(true);
                paramsBuilder.requestUUID(Utils.getUserId(getActivity()));
                // When Pollfish has no survey for this user, a toast points them to the other
                // sources.
                paramsBuilder.pollfishSurveyNotAvailableListener(new PollfishSurveyNotAvailableListener() {
                            @Override
                            public void onPollfishSurveyNotAvailable() {
                                Toast.makeText(getActivity(), "Sorry, we don't have any Pollfish surveys for you right now. Try out some other surveys for now!", Toast.LENGTH_LONG).show();
                            }
                        });
                paramsBuilder.build();
                PollFish.initWith(getActivity(), paramsBuilder);
            }
        });

        // Registered on each view creation. The callbacks hold this view's button and switch its
        // click action between opening a survey and showing an apology toast.
        TapResearch.getInstance().setSurveyListener(new TapResearchSurveyListener() {
            @Override
            public void onSurveyAvailable() {
                setTapResearchClickListener(buttonTapResearch);
            }

            @Override
            public void onSurveyNotAvailable() {
                buttonTapResearch.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), "We apologize. There are no surveys available right now. Please check back later.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSurveyModalOpened() {

            }

            @Override
            public void onSurveyModalClosed() {
                // Fetches the balance again after a survey modal closes; the cast ties this to a
                // MainActivity host.
                MainActivity activity = (MainActivity) getActivity();
                activity.executeFetchBalance();
            }
        });

        // Covers a survey that is already available before any callback fires. Until this check or
        // a callback sets a listener, the button has no click action from this fragment.
        if(TapResearch.getInstance().isSurveyAvailable()){
            setTapResearchClickListener(buttonTapResearch);
        }

        buttonToggleInMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openActivity(getActivity(), InMarketActivity.class, false);
            }
        });

        return rootView;
    }

    /**
     * Each click sets the user id on the TapResearch singleton before showSurvey, so the survey is
     * tied to the current user.
     */
    public void setTapResearchClickListener(ImageButton buttonTapResearch){
        buttonTapResearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                TapResearch tapResearch = TapResearch.getInstance();//Get an instance of TapResearch
                tapResearch.setUniqueUserIdentifier(Utils.getUserId(getActivity()));//Sets "applications unique user ID" for TapResearch to user e.g 112211
                tapResearch.showSurvey();
            }
        });
    }

    /**
     * Forwards to mListener only when one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The survey wall keeps its listener; this view's buttons go with the view.
        TapResearch.getInstance().setSurveyListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no interaction callback reaches a host that is gone.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
