/*
 * Shows the stored user's cashout history as a list. Each Cashout becomes a map keyed by the names
 * in from, and SimpleAdapter binds those values to the matching row views in to. With no entries
 * the list shows its empty view.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.telleto.app.zapsurveys.entity.Cashout;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CashoutHistoryActivity extends AppCompatActivity {

    private ListView listViewCashoutHistory;
    private List<HashMap<String, String>> data;

    /**
     * Matched by position: amount fills textViewAmount and date fills textViewDate, so both arrays
     * must keep the same order and length.
     */
    private String[] from = {"amount", "date"};
    private int[] to = {R.id.textViewAmount, R.id.textViewDate};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashout_history);
        listViewCashoutHistory = (ListView) findViewById(R.id.listViewCashoutHistory);
        listViewCashoutHistory.setEmptyView(findViewById(android.R.id.empty));
        // Runs before the adapter is built, because the adapter is created from the data list.
        loadData();
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.row_cash_out_history, from, to);
        listViewCashoutHistory.setAdapter(adapter);
        Utils.changeStatusBarColor(this);
    }

    private void loadData() {
        data = new ArrayList<HashMap<String, String>>();
        User user = Utils.getUser(this);
        ArrayList<Cashout> cashoutHistory = user.getCashoutHistory();

        // The bound i <= size - 1 is the same as i < size. An empty history adds no rows and
        // leaves the empty view visible.
        for (int i = 0; i <= cashoutHistory.size() - 1; i++) {
            data.add(getNewHashMap(cashoutHistory.get(i).getAmount(), cashoutHistory.get(i).getDate()));
        }

    }

    private HashMap<String, String> getNewHashMap(double amount, String date) {
        HashMap<String, String> item = new HashMap<String, String>();
        // The amount is converted with String.valueOf, so 5 shows as 5.0 and 2.5 as 2.5, with no
        // currency sign or fixed decimals.
        item.put(from[0], String.valueOf(amount));
        item.put(from[1], date);

        return item;
    }
}
