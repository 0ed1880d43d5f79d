/*
 * Immutable holder of one call's code, method and message, built directly or from a response's
 * status object.
 */
package com.norvabex.androidsdk.service;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Status of a rest call: the response code (200 is success), the method (object path) it was
 * made for, and the server's or the client's message.
 */
public class RequestStatus {
	private int responseCode;
	private String method;
	private String message;

	public RequestStatus(int responseCode, String method, String message) {
		this.responseCode = responseCode;
		// A null method becomes an empty string, so getMethod never returns null; message may stay
		// null.
		this.method = method == null ? "" : method;
		this.message = message;
	}

	/**
	 * Reads the "status" object of a wrapped response: "code" (required), "method" and "message".
	 */
	public static RequestStatus createFromJSON(JSONObject json) throws JSONException {
		// getInt throws JSONException when "code" is missing or not a number, while a missing
		// "method" reads as empty and a missing "message" as null.
		return new RequestStatus(json.getInt("code"), json.optString("method", ""),
				json.optString("message", null));
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public String getMethod() {
		return this.method;
	}

	public String getMessage() {
		return this.message;
	}
}
