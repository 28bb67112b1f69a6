/*
 * Shows the stored balance as its whole view, a single line of text read when the view is created.
 */
package com.telleto.app.zapsurveys.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.utils.Utils;

/**
 * Shows the balance of the saved user; the screens that host it put it into R.id.fragmentBalance.
 */
public class BalanceFragment extends Fragment {

    public static BalanceFragment newInstance() {
        return new BalanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a TextView, because it is cast and then returned as the
        // fragment's view.
        TextView balance = (TextView) inflater.inflate(R.layout.fragment_balance, container, false);
        // The balance is read only here, so a later change appears only after the view is rebuilt.
        balance.setText(String.format("Balance: $ %s", Utils.getBalance(getActivity())));
        return balance;
    }
}
