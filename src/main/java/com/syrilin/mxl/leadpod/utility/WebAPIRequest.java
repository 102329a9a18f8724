/*
 * Sends form-encoded POST requests to the API endpoint and returns the response body as a string.
 * performRequestAsString builds a fresh client for each call, optionally applies a timeout and
 * reads the body. For PushData calls it also clears the offline flag when the server reports any
 * success. The last post built is kept in a static field so that cancelWebAPIRequest can abort it.
 */
package com.syrilin.mxl.leadpod.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.syrilin.mxl.leadpod.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class WebAPIRequest {

	/**
	 * Shared by all calls; each request overwrites it, so cancelWebAPIRequest aborts only the most
	 * recently started one.
	 */
	private static HttpPost httpPost;

	public static String performRequestAsString(Context context,List<NameValuePair> param,boolean flagTimeOut) {

		String response = "";
		DefaultHttpClient client = null;

		try {
			client = new DefaultHttpClient();
			// The endpoint comes from the api.url system property, falling back to the built-in
			// default.
			httpPost = new HttpPost(System.getProperty("api.url", "https://api.eventcapture.example/api/api.cfc/"));
			
			// Requests made with flagTimeOut get a timeout
			if(flagTimeOut){
				HttpParams httpParameters = new BasicHttpParams();

				// UtilityExpo.TIMEOUT is in seconds and the HTTP parameters take milliseconds; for
				// example 30 becomes 30000, used for both connecting and waiting for data.
				int timeoutSocket = UtilityExpo.TIMEOUT * 1000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				httpPost.setParams(httpParameters);
			}
			httpPost.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
			HttpResponse httpResponse = client.execute(httpPost);

			HttpEntity httpEntity = httpResponse.getEntity();

			InputStream content = httpEntity.getContent();

			if (content != null) {

				StringBuilder stringBuilder = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(content, HTTP.UTF_8));
					String line = null;

					while ((line = reader.readLine()) != null) {
						// Each line gets a trailing newline, so a body of {"NUMBERSUCCESSFUL":1}
						// is returned with a newline at its end; JSONObject parsing ignores that
						// whitespace.
						stringBuilder.append(line).append("\n");
					}

				} finally {

					content.close();
				}

				// The body is stored before the PushData check, so a parse failure below still
				// returns it.
				response = stringBuilder.toString();
				

				// Only the first parameter is checked, so the method pair must come first in the
				// list; an empty list throws, and that is caught below.
				if (param.get(0).getName().equals("method")&& param.get(0).getValue().equals("PushData")) {
					JSONObject jsonObject = new JSONObject(response);
					int successPush = jsonObject.getInt("NUMBERSUCCESSFUL");
					// Any nonzero success count clears the offline flag, even when only some
					// records succeeded.
					if(successPush>0){
						SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.pref), Context.MODE_PRIVATE);
						Editor edit = preferences.edit();
			        	edit.putBoolean(context.getString(R.string.pref_offline_flag), false);			        	
			        	edit.commit();
					}						
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :53 "+e.getMessage());
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :54 "+e.getMessage());
			Log.d("DebugTag", "SocketTimeoutException " + e.getMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :55 "+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :56 "+e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :57 "+e.getMessage());
		} finally {
			// Each request has its own client, so its connections are closed with it.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return response;
	}

	/**
	 * Returns true whenever any post has been built since the class loaded, even if that request
	 * already finished, because the field is never cleared here.
	 */
	public static boolean cancelWebAPIRequest() {

		boolean abortedRequest = false;

		if (httpPost != null) {
			httpPost.abort();
			abortedRequest = true;
		}
		return abortedRequest;
	}
}
