package com.norvabex.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvabex.stub.SurveyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		SurveyServer s = server;
		String member = System.getProperty("member", String.valueOf(s.firstMemberID()));
		String apiKey = System.getProperty("apiKey", s.apiKey(Long.parseLong(member)));
		String surveyID = System.getProperty("surveyID", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				surveyID.isEmpty() ? SurveysListActivity.class : TakeSurvey.class);
		intent.putExtra("panelMemberID", member);
		intent.putExtra("panelApiKey", apiKey);
		StringBuilder out = new StringBuilder("\n");
		if (surveyID.isEmpty()) {
			SurveysListActivity list = Robolectric.buildActivity(SurveysListActivity.class, intent).setup().get();
			ListView rows = list.findViewById(R.id.surveys_list);
			waitFor(() -> list.isFinishing() || rows.getAdapter() != null
					|| list.findViewById(R.id.no_survey_text).getVisibility() == View.VISIBLE);
			out.append("[").append(text(list.findViewById(R.id.survey_title_bar), R.id.title_text)).append("]\n");
			for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
				View row = rows.getAdapter().getView(i, null, rows);
				out.append(text(row, R.id.surveyHeader)).append(" | ").append(text(row, R.id.surveySubtitle))
						.append(" | ").append(text(row, R.id.surveyTimeStamp)).append("\n");
			}
			if (list.findViewById(R.id.no_survey_text).getVisibility() == View.VISIBLE)
				out.append(text(list.getWindow().getDecorView(), R.id.no_survey_text)).append("\n");
		} else {
			intent.putExtra("surveyID", surveyID);
			TakeSurvey survey = Robolectric.buildActivity(TakeSurvey.class, intent).setup().get();
			TextView title = survey.findViewById(R.id.title_text);
			waitFor(() -> survey.isFinishing() || title.getText().length() > 0);
			out.append("[").append(title.getText()).append("]\n");
			TextView question = survey.findViewById(R.id.surveyQuestion);
			if (question != null)
				out.append(question.getText()).append("\n");
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		System.out.println(out);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
