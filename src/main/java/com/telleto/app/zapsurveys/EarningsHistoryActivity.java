/*
 * Lists the stored user's payments, showing each one's amount in dollars, its date and a
 * description picked from a resource array by payment type. loadData builds the row maps first.
 * onCreate then hands them to a SimpleAdapter, which fills the three row views in to from the keys
 * in from. A missing or empty payment list shows the empty view.
 */
package com.telleto.app.zapsurveys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.telleto.app.zapsurveys.entity.Payment;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EarningsHistoryActivity extends AppCompatActivity {

    private ListView listViewEarningsHistory;
    private List<Map<String, String>> data;

    private String[] from = {"amount", "date", "description"};
    private int[] to = {R.id.textViewAmount, R.id.textViewDate, R.id.textViewDesc};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings_history);
        listViewEarningsHistory = (ListView) findViewById(R.id.listViewEarningsHistory);
        listViewEarningsHistory.setEmptyView(findViewById(android.R.id.empty));
        loadData();
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.row_earnings_history, from, to);
        listViewEarningsHistory.setAdapter(adapter);
        Utils.changeStatusBarColor(this);
    }

    private void loadData() {
        User user = Utils.getUser(this);
        List<Payment> earnings = user.getPayments();
        // A missing payment list becomes an empty one, so no rows are added.
        if (earnings == null) {
            earnings = new ArrayList<Payment>();
        }
        data = new ArrayList<Map<String, String>>();
        for (int i = 0; i <= earnings.size() - 1; i++) {
            // The payment type is used directly as an index into transaction_type_descriptions, so
            // type 2 picks the third entry. Types must stay within the array's range or the lookup
            // throws.
            Log.d("PAYMENTS", "Type id: " + earnings.get(i).getPaymentType() + ", Type name:" + getResources().getStringArray(R.array.transaction_type_descriptions)[earnings.get(i).getPaymentType()]);
            data.add(getNewHashMap(earnings.get(i).getAmount(), earnings.get(i).getDate(), getResources().getStringArray(R.array.transaction_type_descriptions)[earnings.get(i).getPaymentType()]));
        }
    }

    private Map<String, String> getNewHashMap(double amount, String date, String desc) {
        Map<String, String> item = new HashMap<String, String>();
        // Always two decimals: 5 becomes $ 5.00 and 3.456 becomes $ 3.46.
        DecimalFormat formatter = new DecimalFormat("0.00");
        item.put(from[0], "$ " + formatter.format(amount));
        item.put(from[1], date);
        item.put(from[2], desc);
        return item;
    }
}
