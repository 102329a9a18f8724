/*
 * Callback interface whose resultWelcome receives a result string.
 */
package com.syrilin.mxl.leadpod.utility;

public interface WelcomeResponse {

	public void resultWelcome(String result);
}
