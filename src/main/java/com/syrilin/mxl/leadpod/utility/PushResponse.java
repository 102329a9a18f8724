/*
 * Callback for the push response body, which is null if the request failed.
 */
package com.syrilin.mxl.leadpod.utility;

public interface PushResponse {
	public void resultPush(String result);
}
