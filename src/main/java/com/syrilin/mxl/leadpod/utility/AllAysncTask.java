package com.syrilin.mxl.leadpod.utility;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Runs one API request off the UI thread and hands the response body to the one callback picked by
 * returnType. The result array holds the body in slot 0 and the API method name in slot 1.
 */
public class AllAysncTask extends AsyncTask<String, Void, String[]> {
	private WelcomeResponse welcomeResponse;
	private SyncAsyncCodesResponse syncAsyncCodesResponse;
	private SignInResponse signInResponse;
	private CheckInResponse checkInResponse;
	private SyncAsyncResponse syncAsyncResponse;
	private PushResponse pushResponse;

	private List<NameValuePair> nameValuePairs;
	private String portal, push;

	private boolean flagStopLog, flagTimeout;
	/**
	 * Each constructor sets only the callback that matches its code. Passing a different code
	 * means a null callback, and the exception it raises is caught and logged in onPostExecute.
	 */
	private int returnType = -1;// -1 nothing to return, 0 check in, 1 push,
								// 2 sync codes, 3 sign in, 4 sync,
								// 5 welcome screen
	private Context context;

	/* constructor for welcome screen */
	public AllAysncTask(Context context, int returnType,
			WelcomeResponse welcomeResponse,
			List<NameValuePair> nameValuePairs) {
		this.context = context;
		this.returnType = returnType;
		this.nameValuePairs = nameValuePairs;
		this.welcomeResponse = welcomeResponse;
	}

	/* constructor for sync_async dialog */
	public AllAysncTask(Context context, int returnType,
			SyncAsyncCodesResponse syncAsyncCodesResponse,
			List<NameValuePair> nameValuePairs) {
		this.context = context;
		this.returnType = returnType;
		this.nameValuePairs = nameValuePairs;
		this.syncAsyncCodesResponse = syncAsyncCodesResponse;

	}

	/* constructor for signin screeen */
	public AllAysncTask(Context context, int returnType,
			List<NameValuePair> nameValuePairs, SignInResponse signInResponse) {
		this.context = context;
		this.returnType = returnType;
		this.nameValuePairs = nameValuePairs;
		this.signInResponse = signInResponse;
	}

	/* constructor for Check in */
	public AllAysncTask(Context context, int returnType,
			List<NameValuePair> nameValuePairs,
			CheckInResponse checkInResponse, String portal, String push) {
		this.context = context;
		this.returnType = returnType;
		this.nameValuePairs = nameValuePairs;
		this.checkInResponse = checkInResponse;
		this.portal = portal;
		this.push = push;
	}

	/* constructor for push */
	public AllAysncTask(Context context, int returnType,
			List<NameValuePair> nameValuePairs,
			PushResponse pushResponse) {
		this.context = context;
		this.returnType = returnType;
		this.nameValuePairs = nameValuePairs;
		this.pushResponse = pushResponse;
	}

	/* constructor for sync async interface call */
	public AllAysncTask(Context context, List<NameValuePair> nameValuePairs,
			SyncAsyncResponse syncAsyncResponse, int returnType) {
		this.context = context;
		this.returnType = returnType;
		this.nameValuePairs = nameValuePairs;
		this.syncAsyncResponse = syncAsyncResponse;
	}

	/* constructor for sync async interface call */
	public AllAysncTask(Context context, List<NameValuePair> nameValuePairs,
			SyncAsyncResponse syncAsyncResponse, int returnType,
			boolean flagTimeout) {
		this.context = context;
		this.returnType = returnType;
		this.nameValuePairs = nameValuePairs;
		this.syncAsyncResponse = syncAsyncResponse;
		this.flagTimeout = flagTimeout;
	}

	/* constructor for sync async interface call */
	public AllAysncTask(Context context, List<NameValuePair> nameValuePairs,
			SyncAsyncResponse syncAsyncResponse, int returnType,
			boolean flagTimeout, boolean flagStopLog) {
		this.context = context;
		this.returnType = returnType;
		this.nameValuePairs = nameValuePairs;
		this.syncAsyncResponse = syncAsyncResponse;
		this.flagTimeout = flagTimeout;
		this.flagStopLog = flagStopLog;
	}

	/**
	 * Leaves nameValuePairs null, so doInBackground fails at once, logs the failure, and returns
	 * both slots as null.
	 */
	public AllAysncTask() {

	}

	@Override
	protected String[] doInBackground(String... params) {
		// Slot 1 carries the method name so onPostExecute can label the log. Either slot stays
		// null if the step that fills it fails.
		String[] response = new String[2];
		try {
			int length = nameValuePairs.size();
			String s = "";
			// The first pair names the call and later pairs become name = value lines. For
			// example, pairs (method=SignIn, user=a) produce "...to SignIn ... {\nuser = a\n}...".
			for (int i = 0; i < length; i++) {
				switch (i) {
				case 0:
					// the first pair holds the API method name
					response[1] = nameValuePairs.get(i).getValue();
					s = "Making API call to " + nameValuePairs.get(i).getValue()
							+ " on http://leads.example/api/api.cfc/ with parameters {";
					break;
				default:
					// The password goes to the log file as asterisks, never as typed.
					s = s + "\n" + nameValuePairs.get(i).getName()
							+ " = "
							+ (nameValuePairs.get(i).getName().equals("password") ? "*****"
									: nameValuePairs.get(i).getValue());
					break;
				}
			}
			UtilityExpo.appendLogExpo(s + "\n}...");
			response[0] = WebAPIRequest.performRequestAsString(context,
					nameValuePairs, flagTimeout);
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :32 " + e.getMessage());
		}

		return response;
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		try {
			// The body of GetAvailableActionCodes is never logged, and GetCustomerData is hidden
			// only when flagStopLog is set. An empty pair list leaves slot 1 null; the callback
			// still runs.
			if (result != null && result.length >= 2) {
				if ((!flagStopLog || !"GetCustomerData".equals(result[1]))
						&& !"GetAvailableActionCodes".equals(result[1])) {
					UtilityExpo.appendLogExpo("Response body for '" + result[1]
							+ "' is : \n" + result[0]);
				}
			}
			switch (returnType) {
			case 0:
				// If the request could not be made, slot 0 is null and check-in gets "".
				result[0] = result[0] == null ? "" : result[0].trim();
				// The check-in callback reads this list as body, portal, push, in that order.
				ArrayList<String> array = new ArrayList<String>();
				array.add(result[0]);
				array.add(portal);
				array.add(push);
				checkInResponse.resultCheckIn(array);
				break;
			case 1:
				pushResponse.resultPush(result[0]);
				break;
			case 2:
				syncAsyncCodesResponse.resultSyncCodes(result[0]);
				break;
			case 3:
				signInResponse.resultSignIn(result[0]);
				break;
			case 4:
				syncAsyncResponse.resultSync(result[0]);
				break;
			case 5:
				welcomeResponse.resultWelcome(result[0]);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :33 " + e.getMessage());
		}
	}

}
