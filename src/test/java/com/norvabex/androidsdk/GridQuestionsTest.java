/*
 * Drives grid-style questions through a Robolectric-run survey activity and checks the answers the
 * survey sends: matrix rows, sliders, side-by-side drop-downs, rankings, constant sums, amount
 * tables, most/least picks, discrete-choice concepts and chained lookups. Each test starts a
 * numbered survey with start and acts on its views by id or by child position. It then moves
 * between pages with next and back and reads the responses array in the order the answers were
 * given. Small helpers wrap the gesture each widget needs: a spinner selection that waits to take
 * hold, seek bar touches and slides, a ranking drag, the order confirmation and a lookup dialog
 * pick.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvabex.androidsdk.widgets.SpinnerButton;
import com.norvabex.androidsdk.widgets.TouchListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridQuestionsTest extends SdkTestBase {

	/**
	 * Every survey here uses the same account number and key; only the survey id changes between
	 * tests.
	 */
	private TakeSurvey start(String surveyID) {
		return startSurvey("1006", "key-1006", surveyID);
	}

	/**
	 * Compares only the two ids of a response; tests that care about text or rank read those
	 * fields separately.
	 */
	private static void assertAnswer(JSONObject answer, long answerID, long questionID) throws Exception {
		assertEquals(answerID, answer.getLong("answerID"));
		assertEquals(questionID, answer.getLong("questionID"));
	}

	/**
	 * The selection is not relied on at once: the helper waits until the spinner reports the
	 * position, so a following next cannot read the old one.
	 */
	private static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		waitFor(() -> spinner.getSelectedItemPosition() == position);
	}

	@Test
	public void eachMatrixKindAnswersEveryRow() throws Exception {
		// Survey 118 has four pages, one per matrix kind, each needing every row answered before
		// it lets the survey go on.
		TakeSurvey survey = start("118");
		// Going on with nothing chosen must hold the first page with the required-field message.
		next(survey);
		assertEquals(survey.getString(R.string.singal_select_required_field), error(survey));
		((ViewGroup) ((ViewGroup) survey.findViewById(1811)).getChildAt(1)).getChildAt(0).performClick();
		((ViewGroup) ((ViewGroup) survey.findViewById(1812)).getChildAt(0)).getChildAt(0).performClick();
		// Both rows now hold a choice, so this next moves to the second page.
		next(survey);
		assertEquals("2 of 4", title(survey));
		((ViewGroup) survey.findViewById(1821)).getChildAt(1).performClick();
		((ViewGroup) survey.findViewById(1822)).getChildAt(2).performClick();
		next(survey);
		((EditText) ((ViewGroup) survey.findViewById(1831)).getChildAt(1)).setText("Tasty");
		((EditText) ((ViewGroup) survey.findViewById(1832)).getChildAt(1)).setText("Kind");
		next(survey);
		// all gathers every Spinner under the table in layout order, so index 0 is the first row's
		// drop-down.
		List<Spinner> spinners = all(survey.findViewById(R.id.containerTableView), Spinner.class);
		select(spinners.get(0), 3);
		select(spinners.get(1), 1);
		next(survey);

		// Responses come one per row in row order. Text rows carry what was typed, which is why
		// entries 4 and 5 hold "Tasty" and "Kind". Drop-down position 3 on the first row is sent
		// as 18413.
		JSONArray responses = responses();
		assertAnswer(responses.getJSONObject(0), 18112, 1811);
		assertAnswer(responses.getJSONObject(1), 18121, 1812);
		assertAnswer(responses.getJSONObject(2), 18211, 1821);
		assertAnswer(responses.getJSONObject(3), 18222, 1822);
		assertAnswer(responses.getJSONObject(4), 18311, 1831);
		assertEquals("Tasty", responses.getJSONObject(4).getString("text"));
		assertEquals("Kind", responses.getJSONObject(5).getString("text"));
		assertAnswer(responses.getJSONObject(6), 18413, 1841);
		assertAnswer(responses.getJSONObject(7), 18421, 1842);
	}

	@Test
	public void aTextGridRowWithAnyCellFilledIsAnswered() throws Exception {
		// In survey 143, typing into a single cell of row 4311 is enough to answer that row.
		TakeSurvey survey = start("143");
		((EditText) ((ViewGroup) survey.findViewById(4311)).getChildAt(1)).setText("Brompton");
		next(survey);
		// An empty error string means the page passed validation with no message shown.
		assertEquals("", error(survey));
		JSONObject answer = responses().getJSONObject(0);
		assertAnswer(answer, 43111, 4311);
		assertEquals("Brompton", answer.getString("text"));
	}

	@Test
	public void gridsKeepAnUncheckedDefaultFindEachRowAndNeedEachDropDown() throws Exception {
		// Survey 151 opens with a checkbox grid whose first box starts checked, then a drop-down
		// grid page, then a last page.
		TakeSurvey survey = start("151");
		// Tuesday's question id is the id of Monday's Letter box.
		CheckBox mondayParcel = survey.findViewById(51111);
		// The default starts checked; the click clears it, and the check after back shows the
		// cleared state is kept rather than the default coming back.
		assertTrue(mondayParcel.isChecked());
		mondayParcel.performClick();
		((CheckBox) survey.findViewById(51112)).performClick();
		((CheckBox) survey.findViewById(511121)).performClick();
		next(survey);
		assertEquals("2 of 3", title(survey));
		back(survey);
		assertFalse(((CheckBox) survey.findViewById(51111)).isChecked());
		// The first next returns to page 2. The second must stop there because its drop-downs are
		// still empty.
		next(survey);
		next(survey);
		assertEquals("2 of 3", title(survey));
		assertEquals(survey.getString(R.string.singal_select_required_field), error(survey));
		// Both drop-downs on the page must be set before the survey moves on.
		List<Spinner> spinners = all(survey.findViewById(R.id.containerTableView), Spinner.class);
		select(spinners.get(0), 1);
		select(spinners.get(1), 2);
		next(survey);
		next(survey);
		JSONArray responses = responses();
		// Four responses: the two boxes left checked and the two drop-downs. The cleared default
		// sends nothing.
		assertEquals(4, responses.length());
		assertAnswer(responses.getJSONObject(0), 51112, 5111);
		assertAnswer(responses.getJSONObject(1), 511121, 51112);
		assertAnswer(responses.getJSONObject(2), 51311, 5131);
		assertAnswer(responses.getJSONObject(3), 51322, 5132);
	}

	/** Drags the bar with a touch from its start to x, as a finger does. */
	private static void touch(SeekBar bar, float x) {
		// Lays the bar out 300 pixels wide so the touch x maps onto a position; without a layout
		// the bar has no width to map onto.
		bar.layout(0, 0, 300, 40);
		long t = SystemClock.uptimeMillis();
		// Down and up share the same x, so this is a press and release in one place. y 20 is the
		// middle of the 40-pixel-high bar.
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 20, 0));
	}

	@Test
	public void slidersOfFiveAndSevenStepsRecordWhatTheyShow() throws Exception {
		// Survey 150 has three sliders, one per list row, each with its own number of steps.
		TakeSurvey survey = start("150");
		ListView list = survey.findViewById(R.id.answerListView);
		// Rows are built from the adapter rather than the on-screen list, giving a row view bound
		// to that answer.
		SeekBar service = list.getAdapter().getView(0, null, list).findViewById(R.id.seekBar);
		SeekBar value = list.getAdapter().getView(1, null, list).findViewById(R.id.seekBar);
		SeekBar speed = list.getAdapter().getView(2, null, list).findViewById(R.id.seekBar);
		// Start tracking comes before the new progress, as in a real drag. With progress 60 this
		// row is recorded as 50114.
		shadowOf(service).getOnSeekBarChangeListener().onStartTrackingTouch(service);
		service.setProgress(60);
		// Released at the far end, where the bar cannot move up to the next step.
		touch(value, 300);
		// Touched and let go where it stands, on the first answer.
		shadowOf(speed).getOnSeekBarChangeListener().onStartTrackingTouch(speed);
		next(survey);
		JSONArray responses = responses();
		// Traced: service at progress 60 gives 50114. Value, released at the bar's far end, gives
		// its last step 50127. Speed, touched but not moved, gives its first step 50131.
		assertAnswer(responses.getJSONObject(0), 50114, 5011);
		assertAnswer(responses.getJSONObject(1), 50127, 5012);
		assertAnswer(responses.getJSONObject(2), 50131, 5013);
	}

	private static void slide(ListView list, int row, int progress) {
		// A fresh row from the adapter is bound to the given answer row, so each call reaches that
		// row's own slider.
		SeekBar bar = list.getAdapter().getView(row, null, list).findViewById(R.id.seekBar);
		// Tracking starts before setProgress, the same order as in a user drag.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(progress);
	}

	@Test
	public void eachMatrixRowHasItsOwnSlider() throws Exception {
		// Survey 119 has one slider per matrix row, and every row must be moved before the page
		// can be left.
		TakeSurvey survey = start("119");
		ListView list = survey.findViewById(R.id.answerListView);
		slide(list, 0, 60);
		next(survey);
		// Only the first row has moved, so the section still counts as unanswered.
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));
		slide(list, 1, 80);
		next(survey);
		JSONArray responses = responses();
		// Row 0 at progress 60 gives 19114, and row 1 at progress 80 gives 19125.
		assertAnswer(responses.getJSONObject(0), 19114, 1911);
		assertAnswer(responses.getJSONObject(1), 19125, 1912);
	}

	@Test
	public void sideBySideHasADropDownPerQuestionUnderItsHeading() throws Exception {
		// Survey 120 places one drop-down per question under a heading text in the side-by-side
		// container.
		TakeSurvey survey = start("120");
		List<TextView> texts = all(survey.findViewById(R.id.sidebyside_dropdwon_container), TextView.class);
		assertEquals("Quality", texts.get(0).getText().toString());
		List<Spinner> spinners = all(survey.findViewById(R.id.sidebyside_dropdwon_container), Spinner.class);
		// Item 3 of the first drop-down is its top labelled value, so selecting position 3 picks
		// it.
		assertEquals("3 (best)", spinners.get(0).getAdapter().getItem(3));
		select(spinners.get(0), 3);
		next(survey);
		// One set drop-down is not enough; the side-by-side message asks for all of them.
		assertEquals(survey.getString(R.string.validation_msg_sidebyside), error(survey));
		select(spinners.get(1), 1);
		next(survey);
		JSONArray responses = responses();
		assertAnswer(responses.getJSONObject(0), 20113, 2011);
		assertAnswer(responses.getJSONObject(1), 20121, 2012);
	}

	private static void drag(TouchListView list, int from, int to) {
		// Indexes are child positions in the list as currently laid out, not adapter positions.
		View a = list.getChildAt(from);
		View b = list.getChildAt(to);
		float x = a.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		// All three events share one x, so only the vertical position changes: press in the middle
		// of row from, move to the middle of row to, then lift there.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, a.getTop() + a.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, b.getTop() + b.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, b.getTop() + b.getHeight() / 2f, 0));
		// Running posted main-thread work applies the reorder before the caller checks the rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirmOrder() {
		// Next on a ranking page shows a confirmation, and its positive button accepts the order.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rankingsAreDraggedIntoOrderAndEachSectionMustBeReordered() throws Exception {
		// Survey 121 has two ranking sections whose rows carry pictures fetched from the media
		// server.
		TakeSurvey survey = start("121");
		TouchListView list = survey.findViewById(android.R.id.list);
		// Waits until all three pictures have been requested, so the rows are complete before
		// anything is clicked.
		waitFor(() -> server.fileRequests().containsAll(List.of("/media/answer1.png", "/media/answer2.png", "/media/logo.png")));
		next(survey);
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));
		// A plain click on a row, as opposed to a drag, opens the image preview with that answer's
		// picture URL.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent preview = shadowOf(survey).getNextStartedActivity();
		assertEquals("http://media.example/media/answer2.png", preview.getStringExtra(ImagePreview.EXTRA_IMAGE_URL));

		// Moving the first row to the third place puts "Square" at child 2.
		drag(list, 0, 2);
		assertEquals("Square", ((TextView) list.getChildAt(2).findViewById(R.id.txtOption)).getText().toString());
		next(survey);
		confirmOrder();
		assertEquals("2 of 2", title(survey));
		// The second section also refuses next until it has been reordered, so the title stays on
		// page 2.
		next(survey);
		assertEquals("2 of 2", title(survey));
		// The second section brings its own list, so it is looked up again.
		TouchListView second = survey.findViewById(android.R.id.list);
		drag(second, 2, 0);
		next(survey);
		confirmOrder();

		// Rank is the row's place after dragging: 21112 became first, 21111 third. In the second
		// section, 21213 was dragged from last to first.
		JSONArray responses = responses();
		assertAnswer(responses.getJSONObject(0), 21112, 2111);
		assertEquals(1, responses.getJSONObject(0).getInt("rank"));
		assertAnswer(responses.getJSONObject(2), 21111, 2111);
		assertEquals(3, responses.getJSONObject(2).getInt("rank"));
		assertAnswer(responses.getJSONObject(3), 21213, 2121);
	}

	private static SeekBar pointBar(Activity activity, int row) {
		// The slider is the second child of each row, so this depends on the row layout.
		return (SeekBar) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.answerListView)).getChildAt(row)).getChildAt(1);
	}

	@Test
	public void constantSumSharesTheTotalAmongTheAnswers() throws Exception {
		// Survey 122 shares a total of 100 points among three answers.
		TakeSurvey survey = start("122");
		pointBar(survey, 0).setProgress(50);
		pointBar(survey, 1).setProgress(30);
		// Traced: 50 + 30 = 80 allocated, and 100 − 80 = 20 still to give.
		assertEquals("80", text(survey, R.id.tvPointsAllocated_val));
		assertEquals("20", text(survey, R.id.txtRunningTotal));
		next(survey);
		// The message carries the required total, 100, formatted in.
		assertEquals(survey.getString(R.string.error_constant_sum, 100), error(survey));
		pointBar(survey, 2).setProgress(20);
		// 50 + 30 + 20 = 100, so nothing is left to allocate.
		assertEquals("0", text(survey, R.id.txtRunningTotal));
		next(survey);
		JSONArray responses = responses();
		assertAnswer(responses.getJSONObject(0), 22111, 2211);
		// Points are sent in the rank field; the zero delta demands an exact match.
		assertEquals(50, responses.getJSONObject(0).getDouble("rank"), 0);
		assertEquals(20, responses.getJSONObject(2).getDouble("rank"), 0);
	}

	@Test
	public void shuffledPointsComeBackOnTheirOwnAnswers() throws Exception {
		// Survey 148 shows its five point sliders in shuffled order. Their view ids run from 48111
		// to 48115, so ids, not positions, tie each value to its answer.
		TakeSurvey survey = start("148");
		int[] points = { 10, 20, 30, 15, 25 };
		for (int i = 0; i < points.length; i++)
			((SeekBar) survey.findViewById(48111 + i)).setProgress(points[i]);
		next(survey);
		// Back rebuilds the page, and each slider must show the value set on its own id rather
		// than one moved by the shuffle.
		back(survey);
		for (int i = 0; i < points.length; i++)
			assertEquals(points[i], ((SeekBar) survey.findViewById(48111 + i)).getProgress());
	}

	@Test
	public void aSliderMovedPastTheTotalStopsAtTheRemainder() throws Exception {
		// Same survey as above: 50 + 40 leaves 10, so asking 30 of the third bar stops it at 10
		// and the total at 100.
		TakeSurvey survey = start("122");
		pointBar(survey, 0).setProgress(50);
		pointBar(survey, 1).setProgress(40);
		pointBar(survey, 2).setProgress(30);
		assertEquals(10, pointBar(survey, 2).getProgress());
		assertEquals("100", text(survey, R.id.tvPointsAllocated_val));
		next(survey);
		// The clipped 10, not the requested 30, is what gets sent.
		assertEquals(10, responses().getJSONObject(2).getDouble("rank"), 0);
	}

	@Test
	public void optionalAmountsComeBackInTheirOwnBoxes() throws Exception {
		// Survey 153 has optional amount boxes; only the second is filled.
		TakeSurvey survey = start("153");
		all(survey.findViewById(R.id.smart_validator_tablelay), EditText.class).get(1).setText("30");
		next(survey);
		back(survey);
		List<EditText> amounts = all(survey.findViewById(R.id.smart_validator_tablelay), EditText.class);
		assertEquals("", amounts.get(0).getText().toString());
		// On return the empty box stays empty, and the filled one shows the stored number as a
		// decimal, "30.0".
		assertEquals("30.0", amounts.get(1).getText().toString());
	}

	@Test
	public void smartValidatorTakesAnAmountPerAnswer() throws Exception {
		// Survey 123 has a table with an amount box per answer and a "$" label.
		TakeSurvey survey = start("123");
		View table = survey.findViewById(R.id.smart_validator_tablelay);
		assertTrue(all(table, TextView.class).stream().anyMatch(v -> "$".equals(v.getText().toString())));
		List<EditText> amounts = all(table, EditText.class);
		amounts.get(0).setText("12.5");
		next(survey);
		// Leaving one box blank gives the fill-all message.
		assertEquals(survey.getString(R.string.please_fill_all_field), error(survey));
		amounts.get(1).setText("40");
		next(survey);
		JSONArray responses = responses();
		assertAnswer(responses.getJSONObject(0), 23111, 2311);
		// Amounts are sent as rank, compared within 1e-6 to allow for floating point.
		assertEquals(12.5, responses.getJSONObject(0).getDouble("rank"), 1e-6);
		assertEquals(40, responses.getJSONObject(1).getDouble("rank"), 1e-6);
	}

	@Test
	public void maxDiffTakesAMostAndALeastAnswer() throws Exception {
		// Survey 124 lists rows that each offer a most pick and a least pick.
		TakeSurvey survey = start("124");
		ListView list = survey.findViewById(R.id.conjointMainList);
		View rowQuality = list.getAdapter().getView(2, null, list);
		View rowDesign = list.getAdapter().getView(4, null, list);
		next(survey);
		// With neither pick made, the section is unanswered.
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));
		rowQuality.findViewById(R.id.chkMost).performClick();
		rowDesign.findViewById(R.id.chkLeast).performClick();
		next(survey);
		JSONArray responses = responses();
		// The most pick on row 2 gives 24112 under 2411; the least pick on row 4 gives 24124 under
		// 2412.
		assertAnswer(responses.getJSONObject(0), 24112, 2411);
		assertAnswer(responses.getJSONObject(1), 24124, 2412);
	}

	/** A cleared thumb holds a drawable without a picture. */
	private static boolean thumbShown(View row, int thumb) {
		// A drawable with a positive intrinsic width counts as a shown picture; null or zero width
		// counts as cleared.
		Drawable drawable = ((ImageView) row.findViewById(thumb)).getDrawable();
		return drawable != null && drawable.getIntrinsicWidth() > 0;
	}

	@Test
	public void maxDiffRowsShowTheirOwnChecksWhenReused() throws Exception {
		TakeSurvey survey = start("124");
		ListView list = survey.findViewById(R.id.conjointMainList);
		View price = list.getAdapter().getView(1, null, list);
		price.findViewById(R.id.chkMost).performClick();
		// The list hands the row scrolled out of sight over to the row scrolled in.
		View design = list.getAdapter().getView(4, price, list);
		// The reused view must drop the most check and the left thumb it showed for the price row.
		assertFalse(((RadioButton) design.findViewById(R.id.chkMost)).isChecked());
		assertFalse(thumbShown(design, R.id.imgThumbLeft));
		design.findViewById(R.id.chkLeast).performClick();
		// The least pick brings up the right thumb on the same reused view.
		assertTrue(thumbShown(design, R.id.imgThumbRight));
		// This later most pick on row 3 replaces the price row's, so 24113 is sent under 2411.
		list.getAdapter().getView(3, null, list).findViewById(R.id.chkMost).performClick();
		next(survey);
		JSONArray responses = responses();
		assertAnswer(responses.getJSONObject(0), 24113, 2411);
		assertAnswer(responses.getJSONObject(1), 24124, 2412);
	}

	@Test
	public void discreteChoiceTakesOneConceptPerPage() throws Exception {
		// Survey 125 shows two concepts per page across two pages.
		TakeSurvey survey = start("125");
		GridView grid = survey.findViewById(R.id.grdDecreteChoice);
		assertEquals(2, grid.getAdapter().getCount());
		View concept = grid.getAdapter().getView(1, null, grid);
		// The second concept shows the text "299" among its texts.
		assertTrue(all(concept, TextView.class).stream().anyMatch(v -> "299".equals(v.getText().toString())));
		concept.performClick();
		next(survey);
		// The step counter now reads 2 of 2 inside the same section.
		assertEquals(survey.getString(R.string.step_of, 2, 2), text(survey, R.id.txtCurStep));
		next(survey);
		// An unanswered concept page reports through a toast rather than the error text.
		assertEquals(survey.getString(R.string.generaliz_validation_msg), ShadowToast.getTextOfLatestToast());
		// The same grid serves page 2, so its adapter now holds page 2's concepts.
		grid.getAdapter().getView(0, null, grid).performClick();
		next(survey);
		JSONArray responses = responses();
		// Concept 1 on page 1 gives 25112, and concept 0 on page 2 gives 25113, both under
		// question 2511.
		assertAnswer(responses.getJSONObject(0), 25112, 2511);
		assertAnswer(responses.getJSONObject(1), 25113, 2511);
	}

	@Test
	public void aDiscreteChoiceReturnedToKeepsItsPagesChoices() throws Exception {
		// Survey 147 has a phone section with two concept pages, followed by a tablet section.
		TakeSurvey survey = start("147");
		GridView grid = survey.findViewById(R.id.grdDecreteChoice);
		grid.getAdapter().getView(1, null, grid).performClick();
		next(survey);
		grid.getAdapter().getView(0, null, grid).performClick();
		next(survey);
		assertEquals("2 of 2", title(survey));
		// Back from the tablet section's first page to the phone section.
		back(survey);
		assertEquals("1 of 2", title(survey));
		// Back lands on the phone section's last concept page, step 2 of 2.
		assertEquals(survey.getString(R.string.step_of, 2, 2), text(survey, R.id.txtCurStep));
		next(survey);
		assertEquals("2 of 2", title(survey));
		// Waits for the second partial save, sent when the phone section is left again. Its two
		// responses must still be the choices from the first visit.
		waitFor(() -> server.requests(PARTIAL).size() == 2);
		JSONArray phones = server.requests(PARTIAL).get(1).body.getJSONArray("responses");
		assertEquals(2, phones.length());
		assertAnswer(phones.getJSONObject(0), 47112, 4711);
		assertAnswer(phones.getJSONObject(1), 47113, 4711);
	}

	private static void choose(SpinnerButton spinner, int item) {
		// The button opens an alert list. The item click picks an entry, and the 300 ms of idling
		// lets delayed work update the lookups below.
		spinner.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void anOptionalLookupCutShortDropsTheLowerPick() throws Exception {
		// Survey 149 has lookup buttons at children 0 and 2 of the holder; the lower one is
		// optional.
		TakeSurvey survey = start("149");
		ViewGroup holder = survey.findViewById(R.id.spinHolder);
		choose((SpinnerButton) holder.getChildAt(0), 0);
		choose((SpinnerButton) holder.getChildAt(2), 0);
		next(survey);
		back(survey);
		// Changing the upper pick after the lower one was saved.
		choose((SpinnerButton) holder.getChildAt(0), 1);
		next(survey);
		next(survey);
		JSONArray responses = responses();
		// Only one response remains, because the earlier lower pick is dropped once the upper pick
		// changes.
		assertEquals(1, responses.length());
		assertAnswer(responses.getJSONObject(0), 49112, 4911);
	}

	@Test
	public void lookupListsAreFilteredByThePicksAbove() throws Exception {
		// In survey 126, the pick on the button at child 0 filters the list behind the button at
		// child 2.
		TakeSurvey survey = start("126");
		ViewGroup holder = survey.findViewById(R.id.spinHolder);
		// Before any pick, the button shows the choose-one prompt.
		assertEquals(survey.getString(R.string.choose_one), ((SpinnerButton) holder.getChildAt(0)).getText().toString());
		choose((SpinnerButton) holder.getChildAt(0), 1);
		next(survey);
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));
		SpinnerButton city = (SpinnerButton) holder.getChildAt(2);
		city.performClick();
		// After entry 1 is picked above, the lower list holds a single entry.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		next(survey);
		JSONArray responses = responses();
		assertAnswer(responses.getJSONObject(0), 26112, 2611);
		assertAnswer(responses.getJSONObject(1), 26123, 2612);
	}
}
