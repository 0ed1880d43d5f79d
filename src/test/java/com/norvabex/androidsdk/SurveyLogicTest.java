/*
 * Tests the scripted logic of surveys 106 to 109, taken by member 1004: section jumps, early
 * termination, scores and custom variables, show/hide logic, piping an earlier answer into a later
 * question, and date validation. Each test starts TakeSurvey by id and drives it with pick, type
 * and next. Results are read from the title, from the question text and from the submit body the
 * server receives.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyLogicTest extends SdkTestBase {

	private TakeSurvey start(String surveyID) {
		return startSurvey("1004", "key-1004", surveyID);
	}

	@Test
	public void sectionLogicJumpsWhereTheScriptSays() throws Exception {
		// On survey 106, the first answer of section 1 leads to section 2.
		TakeSurvey yes = start("106");
		pick(yes, 0);
		next(yes);
		assertEquals("2 of 3", title(yes));
		assertTrue(text(yes, R.id.surveyQuestion).startsWith("How do you take your coffee?"));

		// Each start builds a new screen, while the server's request log carries on through the
		// whole test.
		TakeSurvey no = start("106");
		pick(no, 1);
		next(no);
		assertEquals("3 of 3", title(no));
		// The second answer jumps to section 3, and nothing has been submitted yet.
		assertTrue(server.requests("norvabex.surveyswipe.submit").isEmpty());

		TakeSurvey neither = start("106");
		pick(neither, 2);
		next(neither);
		// The third answer ends the survey at once: the submit is sent with terminate true and
		// holds that single answer.
		JSONObject body = submitted();
		assertTrue(body.getJSONObject("responseSet").getBoolean("terminate"));
		assertEquals(6113, body.getJSONArray("responses").getJSONObject(0).getLong("answerID"));
	}

	@Test
	public void theSubmitCarriesTheScriptsScoreAndCustomVariables() throws Exception {
		TakeSurvey survey = start("106");
		pick(survey, 0);
		next(survey);
		// Section 2 is answered and the last Next on section 3 sends the submit, whose score is
		// the string "5.0" and whose coffeeScore variable is the integer 5.
		type(survey, R.id.commentEdit, "Black");
		next(survey);
		next(survey);
		JSONObject set = submitted().getJSONObject("responseSet");
		assertFalse(set.getBoolean("terminate"));
		assertEquals("5.0", set.getString("score"));
		JSONArray vars = set.getJSONArray("customVariableResult");
		assertEquals("coffeeScore", vars.getJSONObject(0).getString("name"));
		assertEquals(5, vars.getJSONObject(0).getInt("value"));
	}

	@Test
	public void theTitleBarBackButtonTakesTheLeftSectionsScoreOff() throws Exception {
		TakeSurvey survey = start("106");
		pick(survey, 0);
		next(survey);
		// The title-bar back button returns to section 1; answering 1 there then skips to section
		// 3, and a score of 0 shows that nothing from section 2 stayed.
		survey.findViewById(R.id.left_button).performClick();
		assertEquals("1 of 3", title(survey));
		pick(survey, 1);
		next(survey);
		next(survey);
		JSONObject set = submitted().getJSONObject("responseSet");
		assertEquals("0.0", set.getString("score"));
		assertEquals(0, set.getJSONArray("customVariableResult").getJSONObject(0).getInt("value"));
	}

	@Test
	public void backAfterASkippedSectionTakesThatSectionsScoreOff() throws Exception {
		// On survey 144 for member 1010, the first answer skips section 2 and goes to 3 of 5.
		TakeSurvey survey = startSurvey("1010", "key-1010", "144");
		pick(survey, 0);
		next(survey);
		assertEquals("3 of 5", title(survey));
		pick(survey, 0);
		next(survey);
		pick(survey, 0);
		next(survey);
		// Going back from section 5 to 4 and answering differently must take out the score of the
		// section that was left, so the expected 3.0 counts only the final path.
		survey.findViewById(R.id.left_button).performClick();
		assertEquals("4 of 5", title(survey));
		pick(survey, 1);
		next(survey);
		pick(survey, 1);
		next(survey);
		assertEquals("3.0", submitted().getJSONObject("responseSet").getString("score"));
	}

	@Test
	public void showHideLogicSkipsASectionThatNamesAnother() {
		TakeSurvey survey = start("107");
		// After section 1 is answered, the logic skips section 2, and back from section 3 returns
		// straight to section 1.
		type(survey, R.id.commentEdit, "Ann");
		next(survey);
		assertEquals("3 of 3", title(survey));
		assertTrue(text(survey, R.id.surveyQuestion).startsWith("This section is shown"));
		survey.findViewById(R.id.left_button).performClick();
		assertEquals("1 of 3", title(survey));
	}

	@Test
	public void thePreprocessorPipesAnEarlierAnswerIntoTheQuestion() throws Exception {
		TakeSurvey survey = start("108");
		type(survey, R.id.commentEdit, "Mango");
		next(survey);
		assertTrue(text(survey, R.id.surveyQuestion).startsWith("Why do you like Mango?"));
		type(survey, R.id.commentEdit, "Sweet");
		next(survey);
		// Index 1 is the second response, the question with the piped text, id 821.
		JSONObject piped = submitted().getJSONArray("responses").getJSONObject(1);
		assertEquals(821, piped.getLong("questionID"));
		assertEquals("Sweet", piped.getString("text"));
	}

	@Test
	public void aDateSectionIsCheckedByTheSurveysValidationScript() throws Exception {
		TakeSurvey survey = start("109");
		DatePicker picker = survey.findViewById(R.id.datePicker);
		// DatePicker months start at zero, so 5 is June, which is why the later submit's date
		// begins with 2010-06-10.
		picker.updateDate(1995, 5, 10);
		next(survey);
		assertEquals("Please pick a date from 2000 on",
				((TextView) survey.findViewById(R.id.error_msg_textview)).getText().toString());
		// The script rejected 1995, so the screen stays with its message and nothing is submitted.
		assertTrue(server.requests("norvabex.surveyswipe.submit").isEmpty());
		picker.updateDate(2010, 5, 10);
		next(survey);
		JSONObject answer = submitted().getJSONArray("responses").getJSONObject(0);
		assertEquals(911, answer.getLong("questionID"));
		assertTrue(answer.getString("date").startsWith("2010-06-10"));
	}
}
