/*
 * Prints, rather than asserts, what the SDK's first screen shows for a panel member. This is
 * either the survey list, with a header, subtitle and timestamp line for each row plus any
 * no-survey text, or the title and first question of one survey. The member, apiKey and surveyID
 * system properties choose what opens, and the latest toast, if there is one, is appended to the
 * output.
 */
package com.norvabex.androidsdk;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (not a test; surefire runs it only when named): launches the SDK the way a
 * host app does, against the survey server stand-in, and prints what the screen shows.
 * -Dmember and -DapiKey pick the panel member (default: the data file's first); -DsurveyID starts
 * TakeSurvey on that survey instead of the survey list.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends SdkTestBase {

	@Test
	public void run() {
		// Defaults to the first member the server knows, so the command runs without any property.
		String member = System.getProperty("member", String.valueOf(server.firstMemberID()));
		// The default argument is evaluated even when apiKey is given, so a non-numeric member
		// makes parseLong throw either way.
		String apiKey = System.getProperty("apiKey", server.apiKey(Long.parseLong(member)));
		String surveyID = System.getProperty("surveyID", "");
		StringBuilder out = new StringBuilder("\n");
		if (surveyID.isEmpty()) {
			SurveysListActivity list = SurveysListActivityTest.start(member, apiKey);
			ListView rows = list.findViewById(R.id.surveys_list);
			// Ends when the list has closed, has filled, or is showing its no-survey text,
			// whichever comes first.
			waitFor(() -> list.isFinishing() || rows.getAdapter() != null
					|| list.findViewById(R.id.no_survey_text).getVisibility() == View.VISIBLE);
			out.append("[").append(text(list, R.id.title_text)).append("]\n");
			// The adapter check inside the loop condition keeps a closed or empty list from
			// throwing.
			for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
				View row = rows.getAdapter().getView(i, null, rows);
				out.append(text(row, R.id.surveyHeader)).append(" | ").append(text(row, R.id.surveySubtitle))
						.append(" | ").append(text(row, R.id.surveyTimeStamp)).append("\n");
			}
			// Checked after the loop, so a member without surveys gets the title followed by this
			// one line.
			if (list.findViewById(R.id.no_survey_text).getVisibility() == View.VISIBLE)
				out.append(text(list, R.id.no_survey_text)).append("\n");
		} else {
			TakeSurvey survey = startSurvey(member, apiKey, surveyID);
			out.append("[").append(title(survey)).append("]\n");
			// findViewById returns null when the shown section's layout has no question view.
			if (survey.findViewById(R.id.surveyQuestion) != null)
				out.append(text(survey, R.id.surveyQuestion)).append("\n");
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		System.out.println(out);
	}
}
