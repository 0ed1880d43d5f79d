/*
 * End-to-end tests of TakeSurvey: taking a survey from the list through submit, thanks screen and
 * history; starting by id; required and single-select validation; a partial submit per section;
 * both back buttons; the home button's exit dialog; unsupported sections; a picture inside
 * question text; a submit that cannot be built; going to the background before the data arrives;
 * the location in the submit; and keeping the submit on disk when the server is down. Most tests
 * use member 1003's three-section survey 104. Answers go in through the base helpers and are
 * checked in the request bodies the server records.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SDCardUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TakeSurveyTest extends SdkTestBase {

	@Test
	public void aSurveyTakenFromTheListIsSubmittedThankedAndMovedToHistory() throws Exception {
		SurveysListActivity list = SurveysListActivityTest.start("1001", "key-1001");
		ListView rows = list.findViewById(R.id.surveys_list);
		waitFor(() -> rows.getAdapter() != null);
		// Tapping row 0 only records the intent; TakeSurvey is then built from that intent, so it
		// gets the same extras the list passed.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent takeIntent = shadowOf(list).getNextStartedActivity();

		TakeSurvey survey = Robolectric.buildActivity(TakeSurvey.class, takeIntent).setup().get();
		// No wait is needed: the survey came inside the intent, so its first section shows right
		// after setup.
		assertEquals("1 of 2", title(survey));
		type(survey, R.id.commentEdit, "Green tea");
		next(survey);
		assertEquals("2 of 2", title(survey));
		pick(survey, 1);
		next(survey);

		JSONObject body = submitted();
		assertEquals(101, body.getLong("surveyID"));
		assertEquals(5001, body.getLong("invitationID"));
		JSONArray responses = body.getJSONArray("responses");
		assertEquals(2, responses.length());
		assertEquals(111, responses.getJSONObject(0).getLong("questionID"));
		assertEquals("Green tea", responses.getJSONObject(0).getString("text"));
		// The free-text answer carries an answer id as well as its text.
		assertEquals(1111, responses.getJSONObject(0).getLong("answerID"));
		assertEquals(121, responses.getJSONObject(1).getLong("questionID"));
		assertEquals(1212, responses.getJSONObject(1).getLong("answerID"));
		JSONObject set = body.getJSONObject("responseSet");
		assertFalse(set.getBoolean("terminate"));
		// Only checked to be non-negative, because the real time taken varies from run to run.
		assertTrue(set.getLong("timeTaken") >= 0);

		// After the submit, the screen finishes and starts ThanksAcitivty.
		waitFor(survey::isFinishing);
		Intent thanks = shadowOf(survey).getNextStartedActivity();
		assertEquals(ThanksAcitivty.class.getName(), thanks.getComponent().getClassName());
		ThanksAcitivty thanksScreen = Robolectric.buildActivity(ThanksAcitivty.class, thanks).setup().get();
		TextView report = thanksScreen.findViewById(R.id.txtReportURL);
		// The thanks screen shows the report address of survey 101 and makes it visible.
		assertEquals("http://labs.example/reports/101", report.getText().toString());
		assertEquals(View.VISIBLE, report.getVisibility());

		// Passing the survey's own result code back to the list triggers a reload; afterwards the
		// list has one row and the server records 101 in member 1001's history.
		shadowOf(list).receiveResult(takeIntent, shadowOf(survey).getResultCode(), null);
		waitFor(() -> server.requests("norvabex.surveyswipe.surveys").size() == 2);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertTrue(server.history(1001).contains(101L));
	}

	@Test
	public void aSurveyStartedByIdShowsItsFirstSection() {
		TakeSurvey survey = startSurvey("1003", "key-1003", "104");
		assertEquals("1 of 3", title(survey));
		// The survey is fetched by id, with the id carried in the request body.
		assertEquals(104, server.requests("norvabex.surveyswipe.getSurveyByID").get(0).body.optLong("surveyID"));
		assertTrue(((TextView) survey.findViewById(R.id.surveyQuestion)).getText().toString().startsWith("Where did you go?"));
	}

	@Test
	public void anUnknownSurveyIdClosesTheScreen() {
		// The server has no survey 999, so the screen finishes during startSurvey's wait.
		assertTrue(startSurvey("1003", "key-1003", "999").isFinishing());
	}

	@Test
	public void aRequiredSectionLeftEmptyStaysWithItsMessage() {
		TakeSurvey survey = startSurvey("1003", "key-1003", "104");
		// Next on an empty required field stays on section 1 and shows the general validation
		// message; once text is typed, Next advances.
		next(survey);
		assertEquals("1 of 3", title(survey));
		assertEquals(survey.getString(R.string.generaliz_validation_msg), error(survey));
		type(survey, R.id.commentEdit, "The park");
		next(survey);
		assertEquals("2 of 3", title(survey));
	}

	@Test
	public void eachNextSendsThePartialSubmitOfTheSectionAnswered() throws Exception {
		TakeSurvey survey = startSurvey("1003", "key-1003", "104");
		type(survey, R.id.commentEdit, "The park");
		next(survey);
		// Partial submits are sent in the background, hence the waits; each one holds only the
		// answers of the section just left.
		waitFor(() -> server.requests(PARTIAL).size() == 1);
		JSONArray responses = server.requests(PARTIAL).get(0).body.getJSONArray("responses");
		assertEquals(1, responses.length());
		assertEquals("The park", responses.getJSONObject(0).getString("text"));
		pick(survey, 2);
		next(survey);
		waitFor(() -> server.requests(PARTIAL).size() == 2);
		assertEquals(4213, server.requests(PARTIAL).get(1).body.getJSONArray("responses").getJSONObject(0).getLong("answerID"));
	}

	@Test
	public void backButtonsReturnAndOnlyTheTitleBarOneClearsTheSectionLeft() {
		TakeSurvey survey = startSurvey("1003", "key-1003", "104");
		type(survey, R.id.commentEdit, "The park");
		next(survey);
		pick(survey, 1);
		next(survey);
		assertEquals("3 of 3", title(survey));

		// The device back key keeps the answer, so the second row of section 2 is still checked.
		back(survey);
		assertEquals("2 of 3", title(survey));
		View rows = survey.findViewById(R.id.answerLinearLayout);
		assertTrue(((RadioButton) ((android.view.ViewGroup) rows).getChildAt(1).findViewById(R.id.rbMatrixOption)).isChecked());

		// The title-bar back button clears the section it leaves: back on section 2, no answer is
		// chosen, so Next stays there with the single-select message.
		survey.findViewById(R.id.left_button).performClick();
		assertEquals("1 of 3", title(survey));
		next(survey);
		assertEquals("2 of 3", title(survey));
		next(survey);
		assertEquals("2 of 3", title(survey));
		assertEquals("Singal select validation message", error(survey));
	}

	@Test
	public void theHomeButtonAsksAndLeavesWithoutSubmitting() {
		TakeSurvey survey = startSurvey("1003", "key-1003", "104");
		// right_button is the home button; confirming its dialog closes the screen and sends no
		// submit.
		survey.findViewById(R.id.right_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(survey.getString(R.string.exit_survey_confirmation_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(survey::isFinishing);
		assertTrue(server.requests("norvabex.surveyswipe.submit").isEmpty());
	}

	@Test
	public void unsupportedSectionsAreCountedInADialog() {
		// Survey 105 has two unsupported sections; the dialog title is formatted with the count 2,
		// its message names both section types, and the first section shows the not-supported text
		// while Next still advances.
		TakeSurvey survey = startSurvey("1003", "key-1003", "105");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(survey.getString(R.string.unsupported_questions_msg, 2), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Multiple Choice-Map"));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("QR Code-Like/Dislike"));
		assertEquals(survey.getString(R.string.not_supported),
				((TextView) survey.findViewById(R.id.notSupportedText)).getText().toString());
		next(survey);
		assertEquals("2 of 3", title(survey));
	}

	@Test
	public void aPictureInTheTitleIsLaidOutAtItsSize() {
		TakeSurvey survey = startSurvey("1010", "key-1010", "145");
		TextView question = survey.findViewById(R.id.surveyQuestion);
		// Expects the question text to be Spanned and to hold at least one ImageSpan; index 0
		// throws if there is none.
		ImageSpan picture = ((Spanned) question.getText()).getSpans(0, question.length(), ImageSpan.class)[0];
		// The image loads asynchronously, and the drawable's bounds stay an empty Rect until it
		// has arrived.
		waitFor(() -> server.fileRequests().contains("/media/logo.png") && !picture.getDrawable().getBounds().equals(new Rect()));
		// stubs/media/logo.png is 32 by 32.
		assertEquals(new Rect(0, 0, 32, 32), picture.getDrawable().getBounds());
	}

	@Test
	public void aSubmitThatCannotBeBuiltIsShownAsFailed() {
		TakeSurvey survey = startSurvey("1010", "key-1010", "146");
		// For survey 146 the submit built from this reference answer fails: an error toast shows,
		// the screen stays open and nothing reaches the server.
		type(survey, R.id.reference_edittext, "4711");
		next(survey);
		waitFor(() -> survey.getString(R.string.error_performing_operation).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(survey.isFinishing());
		assertTrue(server.requests("norvabex.surveyswipe.submit").isEmpty());
	}

	@Test
	public void theScreenCanGoToTheBackgroundBeforeItsSurveyArrives() {
		// With the server unavailable, the survey never arrives; the test passes if pausing,
		// saving state and stopping throw nothing.
		server.setAvailable(false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakeSurvey.class).putExtra("surveyID", "101")
				.putExtra("panelMemberID", "1001").putExtra("panelApiKey", "key-1001");
		Robolectric.buildActivity(TakeSurvey.class, intent).setup().pause().saveInstanceState(new Bundle()).stop();
	}

	@Test
	public void theSubmitCarriesTheLocationFix() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Turned back on for this test so the fix simulated below reaches the screen.
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TakeSurvey survey = startSurvey("1003", "key-1003", "101");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.37);
		fix.setLongitude(4.89);
		fix.setAccuracy(12);
		// Simulated after the screen has started, so the screen's location request can receive it.
		shadowOf(lm).simulateLocation(fix);
		type(survey, R.id.commentEdit, "Coffee");
		next(survey);
		pick(survey, 0);
		next(survey);
		JSONObject set = submitted().getJSONObject("responseSet");
		// Compared with a tolerance of 1e-6, because the coordinates travel as doubles through
		// JSON.
		assertEquals(52.37, set.getDouble("latitude"), 1e-6);
		assertEquals(4.89, set.getDouble("longitude"), 1e-6);
	}

	@Test
	public void withTheServerDownTheSubmitIsKeptAndTheCachedListMovesTheSurvey() throws Exception {
		SurveysListActivity list = SurveysListActivityTest.start("1001", "key-1001");
		ListView rows = list.findViewById(R.id.surveys_list);
		waitFor(() -> rows.getAdapter() != null);
		TakeSurvey survey = startSurvey("1001", "key-1001", "101");
		// The server goes down only after the survey has loaded, so only the submit fails.
		server.setAvailable(false);
		type(survey, R.id.commentEdit, "Espresso");
		next(survey);
		pick(survey, 0);
		next(survey);
		// The screen still closes even though the submit did not reach the server.
		waitFor(survey::isFinishing);

		Context context = RuntimeEnvironment.getApplication();
		// The failed body is kept in SUBMIT_JSON_DIR under the submit path name followed by the
		// survey id 101.
		JSONObject kept = new JSONObject(SDCardUtils.readAsText(context, "SUBMIT_JSON_DIR", "norvabex.surveyswipe.submit_101"));
		assertEquals("Espresso", kept.getJSONArray("responses").getJSONObject(0).getString("text"));
		// The cached surveys response is changed locally: survey 101 has left the list, leaving
		// only 102, and the history has two entries.
		JSONObject cached = new JSONObject(SDCardUtils.readAsText(context, "GET_JSON_DIR", "norvabex.surveyswipe.surveys"));
		assertEquals(1, cached.getJSONArray("surveys").length());
		assertEquals(102, cached.getJSONArray("surveys").getJSONObject(0).getLong("id"));
		assertEquals(2, cached.getJSONArray("history").length());
	}
}
