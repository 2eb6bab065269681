/*
 * Callback that receives an error message and whether it is fatal.
 */
package com.rennevio.gvreader.rmsdk;

public interface ErrorHandler {
	void onError(String err, boolean fatal);
}
