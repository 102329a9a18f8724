/*
 * Receives the check-in body, then the portal and push strings.
 */
package com.syrilin.mxl.leadpod.utility;

import java.util.ArrayList;

public interface CheckInResponse {

	public void resultCheckIn(ArrayList<String> result);
}
