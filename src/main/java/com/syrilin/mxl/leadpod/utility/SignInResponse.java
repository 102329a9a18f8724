/*
 * Callback interface that hands a sign-in result string to its implementer.
 */
package com.syrilin.mxl.leadpod.utility;

public interface SignInResponse {
	void resultSignIn(String result);
}
