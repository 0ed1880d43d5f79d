/*
 * Tests SurveysListActivity against the SurveyServer: listing a member's surveys and fetching
 * their logos, the empty, wrong-key and offline cases, the host's background colour, and opening a
 * survey and then reloading after a submitted result. start builds the screen with member and key
 * extras, as TakeSurveyTest and Start do. The list's adapter appears only after the surveys
 * request returns, so tests wait for it. SurveyListSettings is static, so resetSettings sets the
 * colour back after each test.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.norvabex.androidsdk.Utilities.SurveyListSettings;
import com.norvabex.androidsdk.model.Survey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SurveysListActivityTest extends SdkTestBase {
	private static final String SURVEYS = "norvabex.surveyswipe.surveys";

	/**
	 * Returns right after setup, before the surveys have arrived; callers wait for the adapter or
	 * the no-survey text themselves.
	 */
	static SurveysListActivity start(String member, String apiKey) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveysListActivity.class);
		intent.putExtra("panelMemberID", member);
		intent.putExtra("panelApiKey", apiKey);
		return Robolectric.buildActivity(SurveysListActivity.class, intent).setup().get();
	}

	@After
	public void resetSettings() {
		// Sets the static colour to rgb 0, 0, 0 so that a colour set by one test does not carry
		// into later ones.
		SurveyListSettings.setSurveyBackgroundColor(0, 0, 0);
	}

	@Test
	public void listsTheMembersAvailableSurveysAndFetchesTheirLogos() {
		SurveysListActivity activity = start("1001", "key-1001");
		ListView list = activity.findViewById(R.id.surveys_list);
		waitFor(() -> list.getAdapter() != null);

		// Exactly one request, which carries the member id as panelMemberID.
		assertEquals(1, server.requests(SURVEYS).size());
		assertEquals(1001, server.requests(SURVEYS).get(0).body.optLong("panelMemberID"));
		assertEquals(2, list.getAdapter().getCount());
		// getView with a null convertView inflates a new row, so its texts can be read without
		// laying out the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Coffee habits", text(row, R.id.surveyHeader));
		assertEquals("Two quick questions", text(row, R.id.surveySubtitle));
		assertEquals("Travel plans", text(list.getAdapter().getView(1, null, list), R.id.surveyHeader));
		assertEquals(View.GONE, activity.findViewById(R.id.no_survey_text).getVisibility());
		// Logos load in the background after the rows appear, so the test waits for the server to
		// log the file request.
		waitFor(() -> server.fileRequests().contains("/media/logo.png"));
	}

	@Test
	public void aMemberWithoutSurveysSeesTheNoSurveyText() {
		SurveysListActivity activity = start("1002", "key-1002");
		// Both conditions are needed, because the request may be logged before the screen has
		// shown its text.
		waitFor(() -> server.requests(SURVEYS).size() == 1
				&& activity.findViewById(R.id.no_survey_text).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.surveys_list).getVisibility());
	}

	@Test
	public void aWrongApiKeyShowsTheErrorAndCloses() {
		SurveysListActivity activity = start("1001", "wrong");
		// The server rejects the key, and the screen closes after showing the general error toast.
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.error_performing_operation), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkItSaysSoAndCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen closes during setup, so it is finishing at once and
		// the server has received no request.
		shadowOf(cm).setActiveNetworkInfo(null);
		SurveysListActivity activity = start("1001", "key-1001");
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.error_network_notavailable), ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests(SURVEYS).isEmpty());
	}

	@Test
	public void theHostsBackgroundColourApplies() {
		SurveyListSettings.setSurveyBackgroundColor(10, 20, 30);
		SurveysListActivity activity = start("1001", "key-1001");
		// The cast expects the container's background to be a plain ColorDrawable.
		ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.survey_list_container).getBackground();
		assertEquals(Color.rgb(10, 20, 30), background.getColor());
	}

	@Test
	public void aTapOpensTheSurveyAndASubmittedSurveyReloadsTheList() {
		SurveysListActivity activity = start("1001", "key-1001");
		ListView list = activity.findViewById(R.id.surveys_list);
		waitFor(() -> list.getAdapter() != null);

		// Tapping position 1 opens TakeSurvey for the second survey, 102, which is passed as a
		// Serializable under "surveys".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TakeSurvey.class.getName(), started.getComponent().getClassName());
		assertEquals(102, ((Survey) started.getSerializableExtra("surveys")).getSurveyID());

		// Handing back RESULT_OK makes the list fetch its surveys a second time.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		waitFor(() -> server.requests(SURVEYS).size() == 2);
	}
}
