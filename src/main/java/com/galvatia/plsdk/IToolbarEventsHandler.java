/*
 * Callback invoked when the toolbar's done control is pushed.
 */
package com.galvatia.plsdk;

public interface IToolbarEventsHandler {
	public void donePushed();
}
