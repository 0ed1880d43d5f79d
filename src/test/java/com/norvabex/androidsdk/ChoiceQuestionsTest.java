/*
 * Robolectric tests of the choice questions: single choice, drop-down, multiple choice, image
 * choice, smiley, NPS slider and star rating. A test starts a survey by id, drives the widgets the
 * editor builds, often first tries to go on without a valid answer to see the validation message,
 * then answers and checks the answer and question ids of the responses. Several helpers reach
 * widgets by their position inside the editors' layouts, so they depend on how those layouts are
 * nested.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChoiceQuestionsTest extends SdkTestBase {

	/**
	 * Every survey here runs for the same panel member and key; only the survey id changes.
	 */
	private TakeSurvey start(String surveyID) {
		return startSurvey("1005", "key-1005", surveyID);
	}

	@Test
	public void singleChoiceTakesAnOtherAnswerWithItsText() throws Exception {
		TakeSurvey survey = start("110");
		next(survey);
		assertEquals("Singal select validation message", error(survey));
		pick(survey, 1);
		// Picking this answer opens a dialog, and the typed word becomes both the other field's
		// text and the response's text.
		answerDialog("Porridge");
		assertEquals("Porridge", text(survey, R.id.other_edittext));
		next(survey);
		JSONObject answer = responses().getJSONObject(0);
		assertEquals(10112, answer.getLong("answerID"));
		assertEquals(1011, answer.getLong("questionID"));
		assertEquals("Porridge", answer.getString("text"));
	}

	@Test
	public void singleChoiceSendsTheDynamicTextOfItsAnswer() throws Exception {
		TakeSurvey survey = start("110");
		pick(survey, 2);
		answerDialog("Apple");
		next(survey);
		JSONObject answer = responses().getJSONObject(0);
		assertEquals(10113, answer.getLong("answerID"));
		// This answer's typed word is sent as dynamicExplodeText.
		assertEquals("Apple", answer.getString("dynamicExplodeText"));
	}

	@Test
	public void aDropDownPicksOneAnswer() throws Exception {
		TakeSurvey survey = start("111");
		ViewGroup holder = survey.findViewById(R.id.spinner_rel_lay);
		Spinner spinner = (Spinner) holder.getChildAt(0);
		next(survey);
		// Going on before choosing must not leave the section, so the title still reads 1 of 1.
		assertEquals("1 of 1", title(survey));
		spinner.setSelection(2);
		waitFor(() -> spinner.getSelectedItemPosition() == 2);
		next(survey);
		assertEquals(11112, responses().getJSONObject(0).getLong("answerID"));
	}

	private static CheckBox box(Activity activity, int index) {
		TableLayout table = activity.findViewById(R.id.multiple_choice_selectMay_tbl);
		// Each answer takes three table rows, so answer n sits at row n * 3, and its checkbox is
		// the first child of that row's first cell. Example: answer 2 is row 6.
		return (CheckBox) ((ViewGroup) ((TableRow) table.getChildAt(index * 3)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void multipleChoiceKeepsTheExclusiveAnswerAloneAndCountsTheTicks() throws Exception {
		TakeSurvey survey = start("112");
		box(survey, 0).performClick();
		box(survey, 1).performClick();
		box(survey, 3).performClick();
		// Ticking answer 3 cleared 0 and 1, so 3 is the exclusive answer; ticking 0 again then
		// clears 3.
		assertFalse(box(survey, 0).isChecked());
		assertFalse(box(survey, 1).isChecked());
		box(survey, 0).performClick();
		assertFalse(box(survey, 3).isChecked());
		box(survey, 1).performClick();
		box(survey, 2).performClick();
		// Ticking answer 2 opens the dialog for its typed text.
		answerDialog("Chess");
		next(survey);
		// Three ticks (0, 1 and 2) pass the limit of two; unticking 1 leaves 0 and 2, which are
		// sent in that order.
		assertEquals(survey.getString(R.string.please_select_at_most_ans, 2), error(survey));
		box(survey, 1).performClick();
		next(survey);
		JSONArray responses = responses();
		assertEquals(2, responses.length());
		assertEquals(12111, responses.getJSONObject(0).getLong("answerID"));
		assertEquals(12113, responses.getJSONObject(1).getLong("answerID"));
		assertEquals("Chess", responses.getJSONObject(1).getString("dynamicExplodeText"));
		assertEquals("Chess", responses.getJSONObject(1).getString("text"));
	}

	private static View imageRow(Activity activity, int index) {
		ListView list = activity.findViewById(R.id.grdImages);
		// The row comes from the adapter rather than from the list's children, so rows that are
		// off screen can be reached too.
		return list.getAdapter().getView(index, null, list);
	}

	@Test
	public void imageChoiceLoadsItsImagesAndPreviewsOne() throws Exception {
		TakeSurvey survey = start("113");
		next(survey);
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));
		imageRow(survey, 1).findViewById(R.id.imgOption).performClick();
		// Tapping an image starts ImagePreview with the image's address, and the test builds that
		// screen from the captured intent.
		Intent preview = shadowOf(survey).getNextStartedActivity();
		assertEquals("http://labs.vendor.example/media/answer2.png", preview.getStringExtra(ImagePreview.EXTRA_IMAGE_URL));
		ImagePreview previewScreen = Robolectric.buildActivity(ImagePreview.class, preview).setup().get();
		assertEquals("Red triangle", text(previewScreen, R.id.txtPreviewTitle));
		waitFor(() -> server.fileRequests().contains("/media/answer2.png"));
		ViewGroup root = (ViewGroup) ((ViewGroup) previewScreen.findViewById(android.R.id.content)).getChildAt(0);
		// Tapping the third child of the preview's root closes the screen.
		root.getChildAt(2).performClick();
		assertTrue(previewScreen.isFinishing());

		((RadioButton) imageRow(survey, 0).findViewById(R.id.rdSelectImage)).setChecked(true);
		((RadioButton) imageRow(survey, 1).findViewById(R.id.rdSelectImage)).setChecked(true);
		// Checking row 1 unchecks row 0, so only one image answer is sent.
		assertFalse(((RadioButton) imageRow(survey, 0).findViewById(R.id.rdSelectImage)).isChecked());
		next(survey);
		JSONArray responses = responses();
		assertEquals(1, responses.length());
		assertEquals(13112, responses.getJSONObject(0).getLong("answerID"));
	}

	private static CheckBox imageBox(Activity activity, int index) {
		return imageRow(activity, index).findViewById(R.id.chkSelectImage);
	}

	@Test
	public void severalImagesAreLimitedByTheSection() throws Exception {
		TakeSurvey survey = start("114");
		for (int i = 0; i < 3; i++)
			imageBox(survey, i).setChecked(true);
		next(survey);
		// Three checked images pass the section's limit of two.
		assertEquals(survey.getString(R.string.please_select_at_most_ans, 2), error(survey));
		imageBox(survey, 1).setChecked(false);
		next(survey);
		JSONArray responses = responses();
		assertEquals(2, responses.length());
		assertEquals(14111, responses.getJSONObject(0).getLong("answerID"));
		assertEquals(14113, responses.getJSONObject(1).getLong("answerID"));
	}

	private static void scroll(ListView list, int index) {
		list.setSelection(index);
		// Idling the main looper lets the list lay out its new position before the visible-range
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anExclusiveImageAndTheOthersUncheckEachOtherOffScreenToo() throws Exception {
		TakeSurvey survey = start("142");
		ListView list = survey.findViewById(R.id.grdImages);
		imageBox(survey, 0).setChecked(true);
		// Checking 4 clears 0, and checking 1 later clears 4, so row 4 is the exclusive one; each
		// time the scroll has put the other row off screen.
		scroll(list, 5);
		assertTrue(list.getFirstVisiblePosition() > 0);
		imageBox(survey, 4).setChecked(true);
		assertFalse(imageBox(survey, 0).isChecked());
		scroll(list, 0);
		assertTrue(list.getLastVisiblePosition() < 4);
		imageBox(survey, 1).setChecked(true);
		assertFalse(imageBox(survey, 4).isChecked());
		next(survey);
		JSONArray responses = responses();
		assertEquals(1, responses.length());
		assertEquals(42112, responses.getJSONObject(0).getLong("answerID"));
	}

	@Test
	public void aTappedSmileyIsTheAnswer() throws Exception {
		TakeSurvey survey = start("115");
		next(survey);
		assertEquals("1 of 1", title(survey));
		ViewGroup smileys = survey.findViewById(R.id.smileyMultiType);
		assertEquals("Sad", ((TextView) smileys.getChildAt(1).findViewById(R.id.txtsmiley)).getText().toString());
		smileys.getChildAt(1).performClick();
		next(survey);
		assertEquals(15112, responses().getJSONObject(0).getLong("answerID"));
	}

	@Test
	public void aSavedSmileyWinsOverTheDefault() throws Exception {
		TakeSurvey survey = start("157");
		ViewGroup smileys = survey.findViewById(R.id.smileyMultiType);
		smileys.getChildAt(0).performClick();
		next(survey);
		// Leaving the section and returning must keep the tapped smiley instead of restoring the
		// default.
		back(survey);
		next(survey);
		next(survey);
		assertEquals(57111, responses().getJSONObject(0).getLong("answerID"));
	}

	@Test
	public void anOtherAnswersDialogOpensOnItsOwnScreen() {
		TakeSurvey first = start("112");
		start("112");
		// The second screen is destroyed before the first one is touched, so the dialog must
		// belong to the screen that raised it, not to the last one created.
		surveyScreen.pause().stop().destroy();
		box(first, 2).performClick();
		Context owner = ShadowAlertDialog.getLatestAlertDialog().getContext();
		// A dialog's context can be wrapped, so base contexts are unwrapped until an Activity is
		// found.
		while (!(owner instanceof Activity))
			owner = ((ContextWrapper) owner).getBaseContext();
		assertSame(first, owner);
	}

	@Test
	public void theNpsSliderGivesAScoreFromZeroToTen() throws Exception {
		TakeSurvey survey = start("116");
		assertEquals("Not likely", text(survey, R.id.npsLeftAnchor));
		assertEquals("Very likely", text(survey, R.id.npsRightAnchor));
		next(survey);
		// Before the slider moves, the section cannot be left, so the title stays 1 of 1.
		assertEquals("1 of 1", title(survey));
		((SeekBar) survey.findViewById(R.id.npsSeekBar)).setProgress(70);
		next(survey);
		assertEquals(16118, responses().getJSONObject(0).getLong("answerID"));
	}

	private static RatingBar stars(Activity activity, int row) {
		TableLayout table = activity.findViewById(R.id.star_rating_table);
		// Each star row holds a layout whose second child is the RatingBar.
		return (RatingBar) ((RelativeLayout) ((TableRow) table.getChildAt(row)).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void eachQuestionGetsAStarRating() throws Exception {
		TakeSurvey survey = start("117");
		next(survey);
		assertEquals(survey.getString(R.string.generaliz_validation_msg), error(survey));
		// Half stars are accepted; each rated row gives a response for its own question.
		stars(survey, 0).setRating(2.5f);
		stars(survey, 1).setRating(4f);
		next(survey);
		JSONArray responses = responses();
		assertEquals(17114, responses.getJSONObject(0).getLong("answerID"));
		assertEquals(1711, responses.getJSONObject(0).getLong("questionID"));
		assertEquals(17127, responses.getJSONObject(1).getLong("answerID"));
		assertEquals(1712, responses.getJSONObject(1).getLong("questionID"));
	}

	@Test
	public void fiveAnswersShareTheStarsAndAnUnratedRowKeepsItsPlace() throws Exception {
		TakeSurvey survey = start("154");
		stars(survey, 1).setRating(3f);
		next(survey);
		back(survey);
		// Coming back keeps the unrated first row at 0 and the rated second row at 3.
		assertEquals(0f, stars(survey, 0).getRating(), 0);
		assertEquals(3f, stars(survey, 1).getRating(), 0);
		next(survey);
		next(survey);
		JSONArray responses = responses();
		// Only the rated row is sent, for its own question.
		assertEquals(1, responses.length());
		assertEquals(54123, responses.getJSONObject(0).getLong("answerID"));
		assertEquals(5412, responses.getJSONObject(0).getLong("questionID"));
	}
}
