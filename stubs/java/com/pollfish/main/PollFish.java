// Stand-in for the survey-ads SDK (com.pollfish.main.PollFish). It has no survey to offer on this
// machine: in custom mode the app is told so through its not-available listener, on the main thread.
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;

public class PollFish {

    /**
     * Unlike the real SDK, which asks its servers for a survey, this stub ignores key, position
     * and request id, only reporting no survey in custom mode.
     */
    public static void initWith(Activity activity, final ParamsBuilder params) {
        if (params.customMode && params.notAvailableListener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    params.notAvailableListener.onPollfishSurveyNotAvailable();
                }
            });
        }
    }

    public static class ParamsBuilder {
        final String apiKey;
        Position position;
        boolean customMode;
        String requestUUID;
        PollfishSurveyNotAvailableListener notAvailableListener;

        public ParamsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public ParamsBuilder indicatorPosition(Position position) {
            this.position = position;
            return this;
        }

        public ParamsBuilder customMode(boolean customMode) {
            this.customMode = customMode;
            return this;
        }

        public ParamsBuilder requestUUID(String requestUUID) {
            this.requestUUID = requestUUID;
            return this;
        }

        public ParamsBuilder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener listener) {
            this.notAvailableListener = listener;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }
}
