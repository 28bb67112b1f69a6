/*
 * Callbacks fired when the rewards center opens and when it closes.
 */
package com.galvatia.plsdk;

public interface IRewardsCenterEventsHandler {
	void onRewardsCenterOpened();
	void onRewardsCenterClosed();
}
