// Stand-in for the survey-wall SDK's listener (com.fenlania.sdk.TapResearchSurveyListener).
package com.fenlania.sdk;

public interface TapResearchSurveyListener {
    void onSurveyAvailable();

    void onSurveyNotAvailable();

    void onSurveyModalOpened();

    void onSurveyModalClosed();
}
