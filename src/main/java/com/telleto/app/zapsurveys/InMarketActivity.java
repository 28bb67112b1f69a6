/*
 * Switch screen for location rewards, backed by the pref_key_inmarket preference and the
 * M2MBeaconMonitor service. Turning the switch on stores the choice. It then starts monitoring
 * with the user id as push token or, without location permission, asks for it and completes the
 * work in onRequestPermissionsResult. Turning the switch off stops the service.
 */
package com.telleto.app.zapsurveys;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.telleto.app.zapsurveys.utils.Utils;

public class InMarketActivity extends AppCompatActivity {
    private Switch rewardsSwitch;
    private TextView rewardsSwitchText;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        setContentView(R.layout.activity_inmarket);

        rewardsSwitch = (Switch)findViewById(R.id.rewardsSwitch);
        rewardsSwitchText = (TextView)findViewById(R.id.rewardsSwitchText);

        boolean value = Utils.getPreferenceBoolean(this.activity, R.string.pref_key_inmarket);
        // The stored state is applied before the listener is attached, so restoring a true value
        // does not start the service here.
        if (value == true) {
            rewardsSwitch.setChecked(true);
            rewardsSwitchText.setText("Location rewards are on!");
        }

        rewardsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The preference is written first, so it already holds the choice while a
                // permission prompt is still pending.
                Utils.setPreferenceBoolean(activity, R.string.pref_key_inmarket, isChecked);
                if (isChecked) {
                    if (M2MBeaconMonitor.checkLocationPermission(activity)) {
                        M2MBeaconMonitor.setPushToken(activity, Utils.getUserId(activity));
                        M2MBeaconMonitor.startService();
                    } else {
                        M2MBeaconMonitor.requestLocationPermission(activity, false);
                    }

                    // setChecked with the value the switch already has fires no change event, so
                    // this only keeps the switch and text in step.
                    rewardsSwitch.setChecked(true);
                    rewardsSwitchText.setText("Location rewards are on!");
                } else {
                    M2MBeaconMonitor.stopService(InMarketActivity.this.activity);
                    rewardsSwitch.setChecked(false);
                    rewardsSwitchText.setText("Location rewards are off!");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        boolean handled = M2MBeaconMonitor.onRequestPermissionResult(reqCode, permissions, grantResults);
        if (handled) {
            // As when permission was already there, beacon events are tied to this user first.
            M2MBeaconMonitor.setPushToken(this, Utils.getUserId(this));
            M2MBeaconMonitor.startService();

        } else {
            // Unchecking here does fire the listener above, which stores false and stops the
            // service, so a refused request leaves the preference off.
            rewardsSwitch.setChecked(false);
            rewardsSwitchText.setText("Location rewards are off!");
        }
    }
}
