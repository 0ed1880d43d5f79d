/*
 * Holds the outcome of one REST call, which is a RequestStatus plus either an object or an array
 * body. It turns the status code into error checks and a localized error message.
 */
package com.norvabex.androidsdk.service;

import android.content.Context;

import com.norvabex.androidsdk.Utilities.Constants;
import com.norvabex.androidsdk.Utilities.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestResult {

	private RequestStatus status;
	private JSONObject response;
	private JSONArray responseArray;

	public void setStatus(RequestStatus status) {
		this.status = status;
	}

	public RequestStatus getStatus() {
		return this.status;
	}

	public void setResponse(JSONObject response) {
		this.response = response;
	}

	public void setArrayResponse(JSONArray response) {
		this.responseArray = response;
	}

	public JSONArray getArrayResponse() {
		return this.responseArray;
	}

	public JSONObject getResponse() {
		return this.response;
	}

	public boolean hasError() {
		// Success means a status that is present and exactly 200. A null status or any other code,
		// even 201, counts as an error.
		if (this.status != null && this.status.getResponseCode() == 200) {
			return false;
		}
		return true;
	}

	public String getErrorText() {
		if (this.hasError()) {
			Context cntx = Constants.getContextApplication();
			
			// This generic message is kept for codes the switch does not handle, including 0 when
			// the status is null.
			String message = cntx.getString(Utils.getResourseIdByName(
					cntx.getPackageName(), "string", "error_performing_operation"));
			int errorCode = (this.status == null ? 0 : this.status
					.getResponseCode());
			Utils.printLog(
					"Harper",
					"Error code:"
							+ String.valueOf(errorCode),
					'd');
			// For example, 404, 408 and 501 (the code getDataInternal uses when no network is
			// available) map to the service-not-found text. A 500 keeps its own message when it
			// has one, which for doRequest is the unable-to-connect text.
			switch (errorCode) {
			case 200:
				String temp = this.status.getMessage();
				if (!Utils.stringIsNullOrEmpty(temp)) {
					message = temp;
				}
				break;
			case 408:
			case 501:
			case 404:
				message = cntx.getString(Utils
						.getResourseIdByName(cntx.getPackageName(), "string",
								"service_not_found"));
				break;
			case 500:
				if (!Utils.stringIsNullOrEmpty(this.status.getMessage()))
					message = this.status.getMessage();
				break;
			case 503:
				message = cntx.getString(Utils
						.getResourseIdByName(cntx.getPackageName(), "string",
								"app_server_unavailable"));
				break;
			default:

			}
			return message;
		}
		return null;
	}

	/**
	 * Unlike hasError, this returns false for a null status, because its code is treated as 0, and
	 * for other non-200 codes such as 401.
	 */
	public boolean hasServerOrNetError() {

		boolean retVal = false;
		int errorCode = (this.status == null ? 0 : this.status
				.getResponseCode());
		switch (errorCode) {
		case 503:
		case 500:
		case 501:
		case 408:
		case 404:
			retVal = true;
			break;
		default:
		}

		return retVal;
	}
}
