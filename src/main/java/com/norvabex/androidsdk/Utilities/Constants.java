/*
 * Plain static fields with no checks: each getter returns whatever the last setter stored, and
 * before any setter runs the ids read 0 and the context and key read null.
 */
package com.norvabex.androidsdk.Utilities;

import android.content.Context;

/**
 * Process-wide values set by the screens from their start extras and read by the tasks and
 * services: the application context, the panel member, the api key and the survey to fetch.
 */
public class Constants {

	private static Context contextApplication = null;
	private static long panelMemberID = 0;
	private static String apiKey = null;
	private static long surveyID = 0;

	public static void setContext(Context context) {
		Constants.contextApplication = context;
	}

	public static Context getContextApplication() {
		return Constants.contextApplication;
	}

	public static void setPanelMemberID(long panelMemberID) {
		// Values persist until overwritten, so a new survey that sets only some of them reads the
		// rest from the previous one.
		Constants.panelMemberID = panelMemberID;
	}

	public static long getPanelMemberID() {
		return Constants.panelMemberID;
	}

	public static void setApiKey(String apiKey) {
		Constants.apiKey = apiKey;
	}

	public static String getApiKey() {
		return Constants.apiKey;
	}

	public static void setSurveyID(long surveyID) {
		Constants.surveyID = surveyID;
	}

	public static long getSurveyID() {
		return Constants.surveyID;
	}
}
