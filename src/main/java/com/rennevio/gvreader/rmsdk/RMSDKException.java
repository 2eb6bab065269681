/*
 * Checked exception carrying a message about a failed SDK operation.
 */
package com.rennevio.gvreader.rmsdk;

public class RMSDKException extends Exception {

	private static final long serialVersionUID = -3355066500456617350L;

	public RMSDKException(String err) {
		super(err);
	}

}
