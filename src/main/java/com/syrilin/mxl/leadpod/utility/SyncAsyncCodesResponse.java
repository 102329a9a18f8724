/*
 * Callback interface delivering a result string to resultSyncCodes.
 */
package com.syrilin.mxl.leadpod.utility;

public interface SyncAsyncCodesResponse {
	public void resultSyncCodes(String result);
}
