// Stand-in for the survey-ads SDK's "no survey" callback (com.pollfish.interfaces).
package com.pollfish.interfaces;

public interface PollfishSurveyNotAvailableListener {
    void onPollfishSurveyNotAvailable();
}
