/*
 * Shows a screen with two image buttons, each opening CashoutActivity with one string extra that
 * names the chosen payout option; the extra's key and both values come from string resources. A
 * balance fragment is requested through Utils only on first creation. onButtonPressed forwards a
 * URI to mListener when it is non-null, and onDetach clears that reference.
 */
package com.telleto.app.zapsurveys.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.telleto.app.zapsurveys.CashoutActivity;
import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.utils.Utils;

public class AfterMeetCashoutFragment extends Fragment {

    private ImageButton buttonAmazon;
    private ImageButton buttonPaypal;

    private OnFragmentInteractionListener mListener;

    public AfterMeetCashoutFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty Bundle, so getArguments() in onCreate returns non-null.
     */
    public static AfterMeetCashoutFragment newInstance() {
        AfterMeetCashoutFragment fragment = new AfterMeetCashoutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {    }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_after_meet_cashout, container, false);

        // A non-null savedInstanceState means a restore, for example after rotation, so
        // Utils.createBalanceFragment runs only on a fresh creation and not again on each restore.
        if (savedInstanceState == null) {
            Utils.createBalanceFragment(this);
        }

        buttonAmazon = (ImageButton) rootView.findViewById(R.id.buttonAmazon);
        buttonPaypal = (ImageButton) rootView.findViewById(R.id.buttonPaypal);

        // Both listeners build the same intent and differ only in the value stored under
        // param_cashout_key: param_cashout_amazon here, param_cashout_paypal below.
        buttonAmazon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CashoutActivity.class);
                Bundle bundle = new Bundle();
                // Key and value are resource strings, so CashoutActivity must look the key up
                // through the same resource.
                bundle.putString(
                        getResources().getString(R.string.param_cashout_key),
                        getResources().getString(R.string.param_cashout_amazon));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        buttonPaypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CashoutActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(
                        getResources().getString(R.string.param_cashout_key),
                        getResources().getString(R.string.param_cashout_paypal));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Does nothing while no listener is held.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Dropping the reference keeps the detached fragment from calling into its former host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Host callback that receives a URI from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
