/*
 * Callback interface whose resultSync receives a result string.
 */
package com.syrilin.mxl.leadpod.utility;

public interface SyncAsyncResponse {

	public void resultSync(String result);
}
