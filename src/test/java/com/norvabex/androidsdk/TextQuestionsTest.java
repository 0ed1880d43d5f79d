/*
 * Drives the TakeSurvey activity under Robolectric through surveys of text-style questions for
 * panel member 1007: a description with an acceptance box, free text, a stopwatch, date and time,
 * contact details, recruitment and a reference number. Each test fills in views and presses next
 * through helpers inherited from SdkTestBase. It then asserts one of three things: the validation
 * message shown, the "n of m" title of the question that follows, or the JSON responses read back
 * through responses(). A rejected answer is always followed by a corrected one, so every test ends
 * with a full submission.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextQuestionsTest extends SdkTestBase {

	/**
	 * Every test uses the same member and api key, so the tests differ only in the survey ID they
	 * open.
	 */
	private TakeSurvey start(String surveyID) {
		return startSurvey("1007", "key-1007", surveyID);
	}

	/**
	 * Typing and pressing next happen in one step. The caller's next assertion therefore sees
	 * either the error left on the same question or the title of the following one.
	 */
	private static void answerText(Activity activity, String value) {
		type(activity, R.id.commentEdit, value);
		next(activity);
	}

	@Test
	public void aDescriptionShowsItsHtmlAndNeedsTheAcceptanceTicked() {
		TakeSurvey survey = start("127");
		WebView page = survey.findViewById(R.id.surveyInstruction);
		// A WebView renders nothing in a JVM test, so the check reads the HTML last handed to it
		// through Robolectric's shadow instead.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<b>Welcome</b> to our survey"));
		CheckBox accept = survey.findViewById(R.id.acceptance_checkBox);
		assertEquals("I agree to take part", accept.getText().toString());
		// Pressing next with the box unticked must give the general validation message. Only after
		// the click does next end the survey, which waitFor polls for as the activity finishing.
		next(survey);
		assertEquals(survey.getString(R.string.generaliz_validation_msg), error(survey));
		accept.performClick();
		next(survey);
		waitFor(survey::isFinishing);
	}

	@Test
	public void freeTextChecksEmailsNumbersAndLength() throws Exception {
		// Survey 128 has three questions, each first given a failing answer. "bob" has no @ and
		// fails the email check. "many" is not a number, and 42 lies outside 1 to 10 while 3
		// passes. "Fluffy the third" has 16 characters, over the limit of 10, while "Rex" has 3.
		TakeSurvey survey = start("128");
		answerText(survey, "bob");
		assertEquals(survey.getString(R.string.register_validEmail), error(survey));
		answerText(survey, "bob@example.com");
		assertEquals("2 of 3", title(survey));
		answerText(survey, "many");
		assertEquals(survey.getString(R.string.Input_is_not_a_valid_number), error(survey));
		answerText(survey, "42");
		assertEquals(survey.getString(R.string.inout_field_range_validation, 1, 10), error(survey));
		answerText(survey, "3");
		assertEquals("3 of 3", title(survey));
		answerText(survey, "Fluffy the third");
		assertEquals(survey.getString(R.string.input_field_charactore_limit, 10), error(survey));
		answerText(survey, "Rex");
		// The responses hold one object per question in the order they were answered, so index 2
		// is the length-limited question.
		JSONArray responses = responses();
		assertEquals("bob@example.com", responses.getJSONObject(0).getString("text"));
		assertEquals("3", responses.getJSONObject(1).getString("text"));
		assertEquals("Rex", responses.getJSONObject(2).getString("text"));
		assertEquals(28311, responses.getJSONObject(2).getLong("answerID"));
	}

	@Test
	public void aZeroLimitTakesTextOfAnyLength() throws Exception {
		// The second answer goes through with no length error, unlike the limited question of
		// survey 128, which is what the test name ties to a limit of zero.
		TakeSurvey survey = start("156");
		answerText(survey, "ann@example.com");
		assertEquals("2 of 2", title(survey));
		answerText(survey, "1234");
		JSONArray responses = responses();
		assertEquals("ann@example.com", responses.getJSONObject(0).getString("text"));
		assertEquals("1234", responses.getJSONObject(1).getString("text"));
	}

	@Test
	public void theStopwatchTimeIsTheAnswer() throws Exception {
		TakeSurvey survey = start("129");
		// The same btnStart view both starts and stops the clock: the first click starts it and
		// the next click stops it.
		TextView clock = survey.findViewById(R.id.txtTimer);
		View startStop = survey.findViewById(R.id.btnStart);
		next(survey);
		assertEquals(survey.getString(R.string.start_time_to_give_ans), error(survey));
		startStop.performClick();
		// Stopping right after the clock reads 00:01 fixes the answer at that value rather than a
		// later time.
		waitFor(() -> "00:01".equals(clock.getText().toString()));
		startStop.performClick();
		survey.findViewById(R.id.btnReset).performClick();
		// Reset must bring the display back to 00:00, so the second run counts from zero again and
		// also ends at 00:01.
		assertEquals("00:00", clock.getText().toString());
		startStop.performClick();
		waitFor(() -> "00:01".equals(clock.getText().toString()));
		startStop.performClick();
		next(survey);
		assertEquals("00:01", responses().getJSONObject(0).getString("text"));
	}

	@Test
	public void aDateAndTimeWithinTheSectionsYears() throws Exception {
		TakeSurvey survey = start("130");
		DatePicker date = survey.findViewById(R.id.datePicker);
		TimePicker time = survey.findViewById(R.id.timePicker);
		assertEquals(View.VISIBLE, time.getVisibility());
		// 1990 lies outside the section's years of 2000 to 2030, so next shows year_range with
		// those bounds.
		date.updateDate(1990, 0, 1);
		next(survey);
		assertEquals(survey.getString(R.string.year_range, 2000, 2030), error(survey));
		// DatePicker months are zero-based, so month 2 is March. With 14:30 on the time picker,
		// the stored date therefore begins 2027-03-04T14:30.
		date.updateDate(2027, 2, 4);
		time.setHour(14);
		time.setMinute(30);
		next(survey);
		assertTrue(responses().getJSONObject(0).getString("date").startsWith("2027-03-04T14:30"));
	}

	@Test
	public void contactDetailsNameTheEmptyFieldAndCheckTheEmail() throws Exception {
		TakeSurvey survey = start("131");
		List<EditText> fields = all(survey.findViewById(R.id.contactInfoHolder), EditText.class);
		// The fields come in layout order: a person-name field first, the email second, a
		// number-only field third and plain text fourth.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, fields.get(0).getInputType());
		assertEquals(InputType.TYPE_CLASS_NUMBER, fields.get(2).getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT, fields.get(3).getInputType());
		fields.get(0).setText("Ann");
		// Typing and then clearing checks that a field emptied after input is still reported as
		// missing. The message names the field, "First name".
		fields.get(0).setText("");
		next(survey);
		assertEquals(survey.getString(R.string.custome_required_field_msg, "First name"), error(survey));
		fields.get(0).setText("Ann");
		fields.get(1).setText("ann@");
		next(survey);
		assertEquals(survey.getString(R.string.register_validEmail), error(survey));
		fields.get(1).setText("ann@example.com");
		fields.get(2).setText("1234");
		next(survey);
		JSONArray responses = responses();
		assertEquals("Ann", responses.getJSONObject(0).getString("text"));
		assertEquals(31121, responses.getJSONObject(1).getLong("answerID"));
		assertEquals("ann@example.com", responses.getJSONObject(1).getString("text"));
		assertEquals("1234", responses.getJSONObject(2).getString("text"));
	}

	@Test
	public void recruitmentTakesNamesAndAnEmail() throws Exception {
		TakeSurvey survey = start("132");
		List<EditText> fields = all(survey.findViewById(R.id.mocropanelHolder), EditText.class);
		// Field 1 carries the hint "Last name*", which places first name at index 0 and email at
		// index 2.
		assertEquals("Last name*", fields.get(1).getHint().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, fields.get(1).getInputType());
		fields.get(0).setText("Ann");
		fields.get(1).setText("Smith");
		// An address with no @ must fail the email check, just as "ann@" did in the contact test.
		fields.get(2).setText("ann.example.com");
		next(survey);
		assertEquals(survey.getString(R.string.register_validEmail), error(survey));
		fields.get(2).setText("ann@example.com");
		next(survey);
		JSONArray responses = responses();
		// Three responses, one for each field, with the last name second.
		assertEquals(3, responses.length());
		assertEquals(32121, responses.getJSONObject(1).getLong("answerID"));
		assertEquals("Smith", responses.getJSONObject(1).getString("text"));
	}

	@Test
	public void aReferenceTakesAtMostFiveDigits() throws Exception {
		TakeSurvey survey = start("133");
		EditText reference = survey.findViewById(R.id.reference_edittext);
		assertEquals(InputType.TYPE_CLASS_NUMBER, reference.getInputType());
		next(survey);
		assertEquals(survey.getString(R.string.generaliz_validation_msg), error(survey));
		// The field cuts the text to five digits as it is set. text() already reads 12345 before
		// next is pressed, and that trimmed value is what gets submitted.
		reference.setText("1234567");
		assertEquals("12345", text(survey, R.id.reference_edittext));
		next(survey);
		assertEquals("12345", responses().getJSONObject(0).getString("text"));
	}
}
