/*
 * Callback that takes a push registration id as a string.
 */
package com.syrilin.mxl.leadpod.utility;

public interface GCMResponse {
	public void pushRegId(String regId);
}
