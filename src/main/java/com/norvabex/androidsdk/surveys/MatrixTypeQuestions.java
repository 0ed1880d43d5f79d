/*
 * Renders a survey section as a matrix with one row per question, and writes the user's choices
 * back into each question's response. load inflates the layout once, shuffles the questions if the
 * section asks for it, and then hands off to setQuestionView. setQuestionView builds one of four
 * layouts by section subtype: radio buttons (A), check boxes (B), text fields (C) or dropdowns
 * (D). The subtype is remembered in queSubType as 10 to 13, so save knows how to read the rows
 * back; save must follow load on the same instance because it walks questionsArray and the views
 * that load built. View ids carry question and answer ids, and dropdown picks wait in resultMap
 * until save copies them into the responses.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.URLImageParser;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MatrixTypeQuestions implements ISurveyUI {

	/**
	 * Inflated on the first load and reused by later loads; save also searches it for the subtype
	 * A option rows.
	 */
	private View view;
	private TableLayout mTableLayout;

	private Context context;

	/**
	 * Questions in display order, after any shuffle. save walks it in the same order, so index i
	 * matches table row i + 1 for subtypes B and C.
	 */
	Question[] questionsArray;
	/**
	 * 10, 11, 12 or 13 for subtypes A to D. It stays 0 if the subtype matches none of them, and
	 * then save stores nothing and returns true.
	 */
	private int queSubType;

	/**
	 * Question id to chosen answer id, filled by the dropdown listener for subtype D and read by
	 * save. Nothing here clears it, so a choice made before a later load still counts.
	 */
	Map<Long, Long> resultMap = new HashMap<Long, Long>();

	// Used to display the error messages if page validation fails
	private String mValidationMsg = "";

	/**
	 * Rebuilds the table for a section on every call; removing the old rows first keeps repeated
	 * loads from stacking tables.
	 */
	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		this.context = context;
		if (view == null) {
			LayoutInflater i = LayoutInflater.from(context);
			view = i.inflate(Utils.getResourseIdByName(context.getPackageName(),
					"layout", "survey_matrix_types"), parent, false);
		}

		TextView questionNumber = (TextView) view
				.findViewById(Utils.getResourseIdByName(context.getPackageName(),
						"id", "surveyQuestion"));
		Utils.setQuestionText(context, section, questionNumber);

		mTableLayout = (TableLayout) view.findViewById(Utils.getResourseIdByName(
				context.getPackageName(), "id", "containerTableView"));
		mTableLayout.removeAllViews();
		mTableLayout.refreshDrawableState();

		ArrayList<Question> questions = section.getQuestions();
		// A fresh nanoTime seed gives a different order on each load. The list returned by
		// getQuestions is shuffled in place, and that order is what the rows and save then use.
		if (section.isRandomSec()) {
			long seed = System.nanoTime();
			Collections.shuffle(questions, new Random(seed));
		}

		questionsArray = new Question[questions.size()];
		questions.toArray(questionsArray);
		setQuestionView(section);
		return view;
	}

	/**
	 * Chooses the layout by section subtype, compared ignoring case. Every branch except D reads
	 * the column headers from the first question's answers, so the section needs at least one
	 * question, and all questions are expected to offer the same answers in the same order.
	 */
	private void setQuestionView(Section section) {

		if (section.getSubtype().equalsIgnoreCase("A")) {
			// View creations
			queSubType = 10;

			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// code to convert dp into pixel
			Resources r = context.getResources();
			// 12 dp in pixels; at a density of 2.0 this is 24 px. It is used as the left and right
			// margin for the header cells and for every radio option, so the options line up under
			// the labels.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					12, r.getDisplayMetrics());
			layoutParams.leftMargin = px;
			layoutParams.rightMargin = px;

			// create table headers
			TableRow mTitleRow = new TableRow(context);
			// Invisible first header cell above the question column; it gets text below so that
			// the column has width.
			TextView temp = new TextView(context);

			temp.setVisibility(View.INVISIBLE);
			mTitleRow.addView(temp);

			int i = 0;
			int MAX = 0;
			// One header label per answer of the first question, rendered from HTML with images
			// loaded through URLImageParser.
			while (i < questionsArray[0].getAnswers().size()) {
				TextView view = new TextView(context);
				view.setTextColor(context.getResources().getColor(
						Utils.getResourseIdByName(context.getPackageName(),
								"color", "color_app_text_contrast")));

				URLImageParser p = new URLImageParser(view, context, 2);
				SpannableString spantext = new SpannableString(Html.fromHtml(
						questionsArray[0].getAnswers().get(i).getText(), p,
						null));
				view.setText(spantext);

				mTitleRow.addView(view, layoutParams);
				i++;
			}
			mTableLayout.addView(mTitleRow);

			// The invisible header cell takes the longest question text so the columns line up
			int j = 0;
			// Length is that of the raw question string with any markup included, so the chosen
			// text is the longest source string, which is not always the widest rendered one.
			while (j < questionsArray.length) {
				Question q = questionsArray[j];
				if (MAX < q.getQuestionText().length()) {
					MAX = q.getQuestionText().length();
					temp.setText(q.getQuestionText());
				}
				j++;
			}

			int t = 0;
			while (t < questionsArray.length) {
				Question q = questionsArray[t];

				LayoutInflater mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View childView = mInflater.inflate(Utils.getResourseIdByName(
						context.getPackageName(), "layout", "standard_matrix"),
						null);

				TextView tempTextView = (TextView) childView
						.findViewById(Utils.getResourseIdByName(
								context.getPackageName(), "id", "temp_ansOption"));

				// Each row repeats the same invisible text, so its spacer is as wide as the header
				// spacer and the radio columns stay under their header labels.
				tempTextView.setText(temp.getText().toString());
				tempTextView.setVisibility(View.INVISIBLE);

				TextView mQuestionTextview = (TextView) childView
						.findViewById(Utils.getResourseIdByName(
								context.getPackageName(), "id", "tvQuestion"));
				URLImageParser q_p = new URLImageParser(mQuestionTextview,
						context, 2);
				SpannableString q_spantext = new SpannableString(Html.fromHtml(
						q.getQuestionText(), q_p, null));
				mQuestionTextview.setText(q_spantext);

				final LinearLayout mOptionsll = (LinearLayout) childView
						.findViewById(Utils.getResourseIdByName(
								context.getPackageName(), "id", "llMatrixOptions"));
				// Tagged with the question and given the question id as its view id; save finds
				// the row again with view.findViewById on that id, cast to int.
				mOptionsll.setTag(q);
				mOptionsll.setId((int) q.getQuestionId());

				final List<Answer> currentAnswers = q.getAnswers();
				// Adding the options
				for (int x = 0; x < currentAnswers.size(); x++) {

					View mOptionsView = mInflater
							.inflate(Utils.getResourseIdByName(
									context.getPackageName(), "layout",
									"standard_matrix_radio_option"), mOptionsll,
									false);
					LinearLayout.LayoutParams mOptionsViewParams = (LinearLayout.LayoutParams) mOptionsView
							.getLayoutParams();
					mOptionsViewParams.leftMargin = px;
					mOptionsViewParams.rightMargin = px;
					mOptionsView.setLayoutParams(mOptionsViewParams);

					RadioButton rbMatrixOption = (RadioButton) mOptionsView
							.findViewById(Utils.getResourseIdByName(
									context.getPackageName(), "id",
									"rbMatrixOption"));
					TextView mOptionTextview = (TextView) mOptionsView
							.findViewById(Utils.getResourseIdByName(
									context.getPackageName(), "id",
									"tvMatrixOption"));

					URLImageParser p1 = new URLImageParser(mOptionTextview,
							context, 2);
					SpannableString spantext1 = new SpannableString(Html.fromHtml(
							currentAnswers.get(x).getText(), p1, null));
					mOptionTextview.setText(spantext1);
					// Option labels stay hidden because the header row already shows them; as
					// INVISIBLE rather than GONE they still take up their width.
					mOptionTextview.setVisibility(View.INVISIBLE);

					// The answer id travels in the tag; save reads it back with Long.parseLong on
					// the tag's string form.
					Integer rbID = (int) currentAnswers.get(x).getId();
					rbMatrixOption.setTag(rbID);
					rbMatrixOption
							.setButtonDrawable(Utils.getResourseIdByName(
									context.getPackageName(), "drawable",
									"unchecked"));

					// These radio buttons sit in a LinearLayout, not a RadioGroup, so the single
					// choice and the checked and unchecked drawables are handled by hand here.
					rbMatrixOption.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Uncheck every option of this row, then check the clicked one
							for (int i = 0; i < mOptionsll.getChildCount(); i++) {
								RelativeLayout llOption = (RelativeLayout) mOptionsll
										.getChildAt(i);
								RadioButton rb = (RadioButton) llOption
										.findViewById(Utils.getResourseIdByName(
												context.getPackageName(), "id",
												"rbMatrixOption"));
								rb.setChecked(false);
								rb.setButtonDrawable(Utils.getResourseIdByName(
										context.getPackageName(), "drawable",
										"unchecked"));
							}
							((RadioButton) arg0).setChecked(true);
							((RadioButton) arg0).setButtonDrawable(Utils
											.getResourseIdByName(context.getPackageName(),
													"drawable", "checked"));
						}
					});

					// Code to pre check the default answer if present
					if (currentAnswers.get(x).getIsDefault()
							&& q.getResponse().getAnswerIds() == null) {
						// Reached only for a default answer while the response has no saved answer
						// ids, so a saved answer takes precedence over the default.
						rbMatrixOption.setChecked(true);
						rbMatrixOption.setButtonDrawable(Utils
								.getResourseIdByName(context.getPackageName(),
										"drawable", "checked"));
					}

					// Code to check the radio button if the response object
					// contains the answer id
					try {
						// Only the first saved id is compared, since each row allows one choice. A
						// null or empty id list throws here, and the empty catch leaves the button
						// as it was.
						if (currentAnswers.get(x).getId() == q.getResponse()
								.getAnswerIds().get(0)) {
							rbMatrixOption.setChecked(true);
							rbMatrixOption.setButtonDrawable(Utils
									.getResourseIdByName(context.getPackageName(),
											"drawable", "checked"));

						}
					} catch (Exception e) {

					}

					// Overwritten on each pass, so the question text ends up tagged with the row's
					// last radio button.
					mQuestionTextview.setTag(rbMatrixOption);
					mOptionsll.addView(mOptionsView);
				}
				
				//Adding question
				mTableLayout.addView(childView);
				t++;
			}
		} 
		else if (section.getSubtype().equalsIgnoreCase("B")) {
			// Subtype B allows several answers per row. Each check box takes its answer id as its
			// view id, so the same id can repeat across rows, which is why save reads rows by
			// position.
			queSubType = 11;

			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Fixed pixel margins here, not converted from dp as in subtype A.
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 25;

			// create table headers
			TableRow mTitleRow = new TableRow(context);
			TextView temp = new TextView(context);
			temp.setVisibility(View.INVISIBLE);

			mTitleRow.addView(temp, layoutParams);

			int i = 0;
			while (i < questionsArray[0].getAnswers().size()) {
				TextView view = new TextView(context);
				view.setTextColor(context.getResources().getColor(
						Utils.getResourseIdByName(context.getPackageName(),
								"color", "color_app_text_contrast")));
				
				URLImageParser p = new URLImageParser(view, context, 2);
				SpannableString spantext = new SpannableString(Html.fromHtml(
						questionsArray[0].getAnswers().get(i).getText(), p,
						null));
				view.setText(spantext);
				
				mTitleRow.addView(view, layoutParams);
				i++;
			}
			mTableLayout.addView(mTitleRow);

			// Set after the header row is built, so only the question cells below get the 13 px
			// top margin; this one params object is shared by every row's question cell.
			layoutParams.topMargin = 13;

			int t = 0;
			while (t < questionsArray.length) {
				Question question = questionsArray[t];
				TableRow childView = new TableRow(context);
				childView.setId((int) question.getQuestionId());
				final TextView queText = new TextView(context);
				queText.setTextColor(context.getResources().getColor(
						Utils.getResourseIdByName(context.getPackageName(),
								"color", "color_app_text_contrast")));

				URLImageParser p = new URLImageParser(queText, context, 2);
				SpannableString spantext = new SpannableString(Html.fromHtml(
						question.getQuestionText(), p, null));
				queText.setText(spantext);

				childView.addView(queText, layoutParams);

				Answer[] currentAnswers = new Answer[question.getAnswers()
						.size()];
				question.getAnswers().toArray(currentAnswers);
				int j = 0;
				while (j < currentAnswers.length) {
					TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					rowParams.gravity = Gravity.CENTER;
					CheckBox cb = new CheckBox(context);
					cb.setId((int) currentAnswers[j].getId());
					cb.setButtonDrawable(Utils.getResourseIdByName(
							context.getPackageName(), "drawable", "checkbox"));

					// Code to preCheck the deafult answer, unless a response was saved
					if (currentAnswers[j].getIsDefault()
							&& question.getResponse().getAnswerIds() == null) {
						// A default answer is pre-checked only when the response has no saved
						// answer ids.
						cb.setChecked(true);
					}

					// Code to auto-check if response is present or not
					try {
						// Each saved id is compared with this box, so every saved answer is
						// restored. A null id list throws, and the catch leaves the box as the
						// default step set it.
						for (int x = 0; x < question.getResponse()
								.getAnswerIds().size(); x++) {
							if (currentAnswers[j].getId() == question
									.getResponse().getAnswerIds().get(x)) {
								cb.setChecked(true);
							}
						}
					} catch (Exception e) {

					}
					childView.addView(cb, rowParams);
					j++;
				}
				mTableLayout.addView(childView);
				t++;
			}
		} 
		else if (section.getSubtype().equalsIgnoreCase("C")) {
			// mobile Spreadsheet type
			queSubType = 12;

			// Subtype C shows one text field per answer, and each field's view id is its answer
			// id. Saved text is not put back into the fields on load.
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 25;

			// create table headers
			TableRow mTitleRow = new TableRow(context);
			TextView temp = new TextView(context);
			temp.setVisibility(View.INVISIBLE);
			mTitleRow.addView(temp, layoutParams);

			int i = 0;
			while (i < questionsArray[0].getAnswers().size()) {
				TextView view = new TextView(context);
				view.setTextColor(context.getResources().getColor(
						Utils.getResourseIdByName(context.getPackageName(),
								"color", "color_app_text_contrast")));
				URLImageParser p = new URLImageParser(view, context, 2);
				SpannableString spantext = new SpannableString(Html.fromHtml(
						questionsArray[0].getAnswers().get(i).getText(), p,
						null));
				view.setText(spantext);
				mTitleRow.addView(view, layoutParams);
				i++;
			}

			mTableLayout.addView(mTitleRow);

			int t = 0;
			while (t < questionsArray.length) {
				Question question = questionsArray[t];
				TableRow childView = new TableRow(context);
				childView.setId((int) question.getQuestionId());
				final TextView queText = new TextView(context);
				queText.setTextColor(context.getResources().getColor(
						Utils.getResourseIdByName(context.getPackageName(),
								"color", "color_app_text_contrast")));
				URLImageParser p = new URLImageParser(queText, context, 2);
				SpannableString spantext = new SpannableString(Html.fromHtml(
						question.getQuestionText(), p, null));
				queText.setText(spantext);

				childView.addView(queText, layoutParams);

				Answer[] currentAnswers = new Answer[question.getAnswers()
						.size()];
				question.getAnswers().toArray(currentAnswers);
				int j = 0;
				while (j < currentAnswers.length) {
					// Fixed 50 by 65 pixel cells with 3 px side margins and 5 px top and bottom
					// margins.
					TableRow.LayoutParams param = new TableRow.LayoutParams(50, 65);
					param.leftMargin = 3;
					param.rightMargin = 3;
					param.topMargin = 5;
					param.bottomMargin = 5;

					EditText editText = new EditText(context);
					editText.setTextColor(Color.BLACK);
					editText.setBackgroundResource(Utils.getResourseIdByName(
							context.getPackageName(), "drawable",
							"edit_text_bg"));

					editText.setId((int) currentAnswers[j].getId());
					editText.setTextSize(12);
					childView.addView(editText, param);
					j++;
				}
				mTableLayout.addView(childView);
				t++;
			}
		} 
		else if (section.getSubtype().equalsIgnoreCase("D")) {
			// Subtype D has no header row: each row holds the question text and a dropdown, and
			// save reads the choices from resultMap, not from the rows.
			queSubType = 13;

			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 25;

			int t = 0;
			while (t < questionsArray.length) {
				Question question = questionsArray[t];
				TableRow childView = new TableRow(context);
				childView.setId((int) question.getQuestionId());
				final TextView queText = new TextView(context);
				URLImageParser p = new URLImageParser(queText, context, 2);
				SpannableString spantext = new SpannableString(Html.fromHtml(
						question.getQuestionText(), p, null));
				queText.setText(spantext);
				childView.addView(queText, layoutParams);

				Answer[] currentAnswers = new Answer[question.getAnswers()
						.size()];
				question.getAnswers().toArray(currentAnswers);

				List<String> list = new ArrayList<String>();
				// hard code 'select' as position 0
				list.add("Select");
				int k = 0;
				// Answer k lands at spinner position k + 1, which is why the listener subtracts
				// one.
				while (k < currentAnswers.length) {
					list.add(currentAnswers[k].getText());
					k++;
				}

				// The spinner starts on the placeholder and is not set from a saved response.
				Spinner spinner = new Spinner(context);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, list);
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(
						question, currentAnswers));
				childView.addView(spinner);

				mTableLayout.addView(childView);
				t++;
			}
		}
	}

	/**
	 * Always allows moving back; nothing is validated or saved here.
	 */
	@Override
	public boolean goingBack() {
		return true;
	}

	/**
	 * Listener for one subtype D row; it holds that row's question and its answers in spinner
	 * order after the placeholder.
	 */
	public class CustomOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		Question que;
		Answer[] currentAnswers;

		public CustomOnItemSelectedListener(Question q, Answer[] currentAnswers) {
			que = q;
			this.currentAnswers = currentAnswers;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			// Position 0 is the "Select" placeholder
			if (pos > 0) {
				Utils.printLog("Morwen", que.getQuestionId() + "    "
						+ currentAnswers[pos - 1].getId()
						+ "  :Current answer id: "
						+ currentAnswers[pos - 1].getText(), 'd');

				// Records the pick under the question id; for example, position 2 maps to
				// currentAnswers[1]. Going back to the placeholder does not remove an earlier
				// entry.
				resultMap.put(que.getQuestionId(),
						currentAnswers[pos - 1].getId());
			}
		}

		/**
		 * Nothing to do here, so an earlier pick stays in resultMap.
		 */
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	/**
	 * Copies the on-screen choices into each question's response by queSubType. It returns false
	 * at the first row left empty in a required section, with mValidationMsg set; rows before that
	 * one already have their responses written, and rows after it are left untouched.
	 */
	@Override
	public boolean save(Section section) throws Exception {
		boolean enteredValue = false;
		Question curQuestion = null;
		// Validate the required attribute while saving the responses
		switch (queSubType) {
		case 10:
			for (int i = 0; i < questionsArray.length; i++) {
				curQuestion = questionsArray[i];
				int ROW_ID = (int) curQuestion.getQuestionId();
				// Finds the option row by the question id that load set as its view id.
				LinearLayout ll = (LinearLayout) view.findViewById(ROW_ID);

				List<Long> answerIds = new ArrayList<Long>();

				for (int j = 0; j < ll.getChildCount(); j++) {
					RelativeLayout llOption = (RelativeLayout) ll.getChildAt(j);
					final RadioButton rb = (RadioButton) llOption
							.findViewById(Utils.getResourseIdByName(context.getPackageName(),
									"id", "rbMatrixOption"));
					if (rb.isChecked()) {
						enteredValue = true;
						answerIds.add(Long.parseLong(rb.getTag().toString()));
					}
					// Runs once per option with the same list, so the response ends up with the
					// full list; a row with no options is never written.
					curQuestion.getResponse().setAnswerIds(answerIds);

				}
				// enteredValue is reset after each answered row only when the section is required,
				// which is also the only case in which it is read.
				if (section.isRequired()) {
					if (enteredValue) {
						enteredValue = false; // Reset to default
					} else {
						mValidationMsg = context.getResources().getString(
								Utils.getResourseIdByName(context.getPackageName(), "string",
										"singal_select_required_field"));
						return false;
					}
				}
			}
			break;
		case 11:
			for (int i = 0; i < questionsArray.length; i++) {
				curQuestion = questionsArray[i];
				// Row i sits below the title row. A lookup by the question id could find an
				// earlier row's check box whose answer id is the same number.
				TableRow tr = (TableRow) mTableLayout.getChildAt(i + 1);

				List<Long> answerIds = new ArrayList<Long>();
				// Starts at 1 because child 0 is the question text.
				for (int j = 1; j < tr.getChildCount(); j++) {
					CheckBox cb = (CheckBox) tr.getChildAt(j);
					if (cb.isChecked()) {
						enteredValue = true;
						answerIds.add(Long.valueOf(cb.getId()));
					}
					// Runs once per check box with the same list, so the response ends up holding
					// every checked id of the row.
					curQuestion.getResponse().setAnswerIds(answerIds);
				}
				if (section.isRequired()) {
					if (enteredValue) {
						enteredValue = false; // Reset to default
					} else {
						mValidationMsg = context.getResources().getString(
								Utils.getResourseIdByName(context.getPackageName(), "string",
										"singal_select_required_field"));
						return false;
					}
				}
			}
			break;
		case 12:
			for (int i = 0; i < questionsArray.length; i++) {
				curQuestion = questionsArray[i];
				// Row i sits below the title row, as for subtype B.
				TableRow tr = (TableRow) mTableLayout.getChildAt(i + 1);

				List<Long> answerIds = new ArrayList<Long>();
				List<String> answerText = new ArrayList<String>();

				// Starts at 1 because child 0 is the question text; each later child is a text
				// field whose id is its answer id.
				for (int j = 1; j < tr.getChildCount(); j++) {
					EditText editText = (EditText) tr.getChildAt(j);

					if (editText.getText().toString().length() > 0) {
						enteredValue = true;
						Utils.printLog("Morwen", "Responce: " + i + ":" + j + "  "
								+ editText.getText().toString(), 'd');

						answerIds.add(Long.valueOf(editText.getId()));
						answerText.add(editText.getText().toString());
						curQuestion.getResponse().setAnswerTextList(answerText);

						curQuestion.getResponse().setAnswerIds(answerIds);

						// The plain text ends up as the last non-empty field. For example, fields
						// "3", "" and "5" give the ids of the first and third fields, the texts
						// ["3", "5"] and the text "5".
						curQuestion.getResponse().setText(editText.getText().toString());
					}
				}
				// A row left empty keeps no earlier answer.
				if (answerIds.isEmpty())
					curQuestion.getResponse().clear();

				if (section.isRequired()) {
					if (enteredValue) {
						enteredValue = false; // Reset to default
					} else {
						mValidationMsg = context.getResources().getString(
								Utils.getResourseIdByName(context.getPackageName(), "string",
										"matrix_spreadsheet_required_field"));
						return false;
					}
				}
			}
			break;
		// Questions with no dropdown choice keep whatever response they already had, unless the
		// section is required.
		case 13:
			// The index is advanced before any continue, so skipping an unanswered question cannot
			// stall the loop.
			int i = 0;
			while (i < questionsArray.length) {
				curQuestion = questionsArray[i];
				i++;
				// Skip questions whose dropdown has no selection yet
				if (!resultMap.containsKey(curQuestion.getQuestionId())) {
					if (section.isRequired()) {
						mValidationMsg = context.getResources().getString(
								Utils.getResourseIdByName(context.getPackageName(), "string",
										"singal_select_required_field"));
						return false;
					}
					continue;
				}

				Utils.printLog("Morwen", "Final answer:" + resultMap.get(curQuestion.getQuestionId()), 'd');

				// Get responce ID in the form of long
				List<Long> answerIds = new ArrayList<Long>();
				// Stores exactly one answer id per answered question, replacing any earlier list.
				answerIds.add(resultMap.get(curQuestion.getQuestionId()));
				curQuestion.getResponse().setAnswerIds(answerIds);
			}
			break;
		}
		// Also reached when queSubType matched none of the cases, with no response changed.
		return true;
	}

	/**
	 * Always reports that this view needs scrolling.
	 */
	@Override
	public boolean requiresScroll() {
		return true;
	}

	/**
	 * Holds the message from the most recent failed save; a later successful save leaves it as it
	 * was.
	 */
	@Override
	public String getValidationMessage() {
		return mValidationMsg;
	}
}
