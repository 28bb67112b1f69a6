package com.telleto.app.zapsurveys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.telleto.app.zapsurveys.entity.UserInfo;
import com.telleto.app.zapsurveys.utils.Utils;

/**
 * Opens the SaySo survey page for the profile saved on the edit-info screen.
 */
public class SaySoSurveyHandler {
    /**
     * Created eagerly; the instance holds no state.
     */
    private static final SaySoSurveyHandler instance = new SaySoSurveyHandler();

    public static SaySoSurveyHandler getInstance() {
        return instance;
    }

    /**
     * Opens the page with the saved profile; with finishActivity the calling screen is closed too.
     */
    public void handle(Activity activity, boolean finishActivity) {
        UserInfo info = Utils.getUserInfo(activity);
        // Gender is "m", "f", or empty when neither is set. appendQueryParameter encodes each
        // value.
        Uri page = Uri.parse(activity.getString(R.string.sayso_survey_url)).buildUpon()
                .appendQueryParameter("userId", Utils.getUserId(activity))
                .appendQueryParameter("gender", info.isMale() ? "m" : info.isFemale() ? "f" : "")
                .appendQueryParameter("country", info.getCountry())
                .appendQueryParameter("postalCode", info.getPostalCode())
                .appendQueryParameter("birthday", info.getBirthday())
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
        // The page is started first, so the caller closes only after handing over.
        if (finishActivity) {
            activity.finish();
        }
    }
}
