/*
 * Builds a section of single-line contact fields, one EditText per question, and turns what is
 * typed into each question's Response. load styles the section title from SectionSettings and
 * inflates one item per question. It then restores any saved text and attaches a CustomTextWatcher
 * that records every edit into userAnswers, keyed by question id. save reads only userAnswers,
 * never the EditTexts, so it depends on load having run on the same instance; it fills each
 * Response and reports whether the section passes, leaving the reason in validationMessage.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MicropanelRecruitment implements ISurveyUI
{
	/**
	 * Parallel to inputTypes: entry i of each array forms one pair that load copies into
	 * inputTypeMap, so both arrays must keep the same length and order.
	 */
	private static String[] fieldTypes =
			new String[]{"FIRST_NAME", "LAST_NAME", "EMAIL"};
	private static int[] inputTypes =
			new int[]{InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS};
	/**
	 * Maps an answer's text to the keyboard type for its field; it is static, so all instances
	 * share it, and every load puts the same pairs again.
	 */
	private static HashMap<String, Integer> inputTypeMap = new HashMap<>();

	/**
	 * Filled by CustomTextWatcher, and by load for a field restored from its saved text.
	 */
	private HashMap<Long, UserResponse> userAnswers = new HashMap<>();
	private Context mContext;
	private ArrayList<Question> questions;
	/**
	 * Reassigned for each field in load, so after the loop it holds the last field's EditText;
	 * save uses it only to hide the keyboard.
	 */
	private EditText editTxtAnswer;
	private View view;
	/**
	 * Set during save; getValidationMessage returns whatever the last assignment in the most
	 * recent save left here.
	 */
	private String validationMessage;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section)
	{
		LayoutInflater inflater = LayoutInflater.from(context);

		mContext = context;
		view = inflater
				.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "survey_micropanel_recruitment"), parent, false);

		TextView mQuestionTextView = (TextView)view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "star_ratting_surveyQuestion"));
		Utils.setQuestionText(mContext, section, mQuestionTextView);
		if (SectionSettings.getSectionTitleFont() != null)
		{
			mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
		}
		if (SectionSettings.getSectionTitleFont() != null)
		{
			mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
		}
		// An all-zero RGB triple counts as "no color configured" and leaves the layout's color;
		// any nonzero channel applies, e.g. {0,0,128} gives navy text.
		if ((SectionSettings.getSectionTitleColor()[0] != 0) || (SectionSettings.getSectionTitleColor()[1] != 0) || (SectionSettings.getSectionTitleColor()[2] != 0))
		{
			mQuestionTextView.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
		}
		// A frame drawable takes precedence, and the frame color is checked only when no drawable
		// is set.
		if (SectionSettings.getSectionTitleFrame() != null)
		{
			mQuestionTextView.setBackground(SectionSettings.getSectionTitleFrame());
		}
		else if ((SectionSettings.getSectionTitleFrameColor()[0] != 0) || (SectionSettings.getSectionTitleFrameColor()[1] != 0) || (SectionSettings.getSectionTitleFrameColor()[2] != 0))
		{
			mQuestionTextView.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
		}

		for(int i = 0; i < fieldTypes.length; i++)
		{
			inputTypeMap.put(fieldTypes[i], inputTypes[i]);
		}

		questions = section.getQuestions();
		ViewGroup holder = (ViewGroup)view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "mocropanelHolder"));
		for(Question question : questions)
		{
			ViewGroup contactItem = (ViewGroup)inflater.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "survey_contact_info_item"), holder, false);
			Response resp = question.getResponse();

			// Each question needs at least one answer; the first answer's id becomes the stored
			// answer id, and its text (e.g. EMAIL) is the key for the keyboard type, the custom
			// value and the email check.
			Answer curAnswer = question.getAnswers().get(0);
			editTxtAnswer = (EditText)contactItem.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "txtAnswer"));
			editTxtAnswer.setTextColor(context.getResources().getColor(Utils.getResourseIdByName(mContext.getPackageName(), "color", "color_app_text_contrast")));

			if (resp.getText() != null)
			{
				editTxtAnswer.setText(resp.getText());
				// Entered as an edit would be, since the watcher is attached below.
				userAnswers.put(question.getQuestionId(), new UserResponse(question.getQuestionId(), curAnswer.getId(), curAnswer.getText(), resp.getText()));
			}

			// Answer texts that are not in the map keep the input type from the layout.
			if (inputTypeMap.containsKey(curAnswer.getText()))
			{
				int inputType = inputTypeMap.get(curAnswer.getText());
				//ZIP answers with address type 0 get a number keyboard
				if (curAnswer.getText().equals("ZIP") && section.getAddressType() == 0)
				{
					editTxtAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else
				{
					editTxtAnswer.setInputType(inputType);
				}
			}
			// The tag is how CustomTextWatcher finds this field's question, since one watcher
			// class serves every field.
			editTxtAnswer.setTag(question);
			// Attached after the saved text is restored, so that restoring does not run it.
			editTxtAnswer.addTextChangedListener(new CustomTextWatcher(editTxtAnswer));

			// Required is a section-wide flag, so either every hint gets the trailing asterisk or
			// none does.
			if (section.isRequired())
			{
				editTxtAnswer.setHint(question.getDisplayQuestionText() + "*");
			}
			else
			{
				editTxtAnswer.setHint(question.getDisplayQuestionText());
			}
			holder.addView(contactItem);
		}


		return view;
	}

	@Override
	public boolean save(Section section) throws Exception
	{
		Utils.hideKeyBoard(editTxtAnswer, mContext);
		// Starts from the fill-all message; in a required section each question resets it to the
		// general message, and an invalid email replaces it again, so the last question checked
		// decides the text shown.
		validationMessage = mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "please_fill_all_field"));
		boolean allAnswred = true;
		for(Question question : questions)
		{
			// A question with no userAnswers entry (never typed into and no saved text) or with an
			// empty value fails; otherwise its value is written even when the email check below
			// fails.
			if (section.isRequired())
			{
				validationMessage = mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "generaliz_validation_msg"));
				UserResponse userResponse = userAnswers.get(question.getQuestionId());
				if (userResponse != null)
				{
					Response resp = question.getResponse();
					if (Utils.stringIsNullOrEmpty(userResponse.value))
					{
						allAnswred = false;
					}
					else
					{
						// For example, key EMAIL with value "abc" fails Utils.isValidEmail, so
						// save returns false; the email message survives only if no later required
						// question resets it.
						if (userResponse.key.equals("EMAIL") && !Utils.isValidEmail(userResponse.value))
						{
							allAnswred = false;
							validationMessage = mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "register_validEmail"));
						}

						// The Response is overwritten with a single answer id, a one-entry map
						// from key to value such as {LAST_NAME=typed text}, and the same value as
						// text.
						List<Long> ansIds = new ArrayList<>();
						ansIds.add(userResponse.answerId);

						HashMap<String, String> values = new HashMap<>();
						values.put(userResponse.key, userResponse.value);

						resp.setAnswerIds(ansIds);
						resp.setCustomValues(values);
						resp.setText(userResponse.value);
					}
				}
				else
				{
					allAnswred = false;
				}
			}
			else
			{
				// Not required: a question with no entry is left untouched, an entry is written
				// even when its value is empty, and only the email check can fail the section.
				UserResponse userResponse = userAnswers.get(question.getQuestionId());
				Response resp = question.getResponse();
				if (userResponse != null)
				{
					if (userResponse.key.equals("EMAIL") && !Utils.isValidEmail(userResponse.value))
					{
						allAnswred = false;
						validationMessage = mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "register_validEmail"));
					}

					List<Long> ansIds = new ArrayList<>();
					ansIds.add(userResponse.answerId);

					HashMap<String, String> values = new HashMap<>();
					values.put(userResponse.key, userResponse.value);

					resp.setAnswerIds(ansIds);
					resp.setCustomValues(values);
					resp.setText(userResponse.value);
				}
			}
		}
		return allAnswred;
	}

	@Override public boolean goingBack()
	{
		return true;
	}

	@Override
	public boolean requiresScroll()
	{
		return true;
	}

	/**
	 * Snapshot of one field: the first answer's id, that answer's text as the key, and the typed
	 * value.
	 */
	private static class UserResponse
	{
		private long answerId;
		private String key;
		private String value;

		public UserResponse(long questionId, long answerId, String key, String value)
		{
			this.answerId = answerId;
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Rebuilds the whole UserResponse from the field's current text on every change, so the map
	 * entry holds the latest full text rather than the last edit.
	 */
	private class CustomTextWatcher implements TextWatcher
	{
		private EditText mEditText;

		public CustomTextWatcher(EditText editText)
		{
			mEditText = editText;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void afterTextChanged(Editable s)
		{
			Question curQuestion = (Question)mEditText.getTag();
			Answer curAnswer = curQuestion.getAnswers().get(0);
			UserResponse userRes = new UserResponse(curQuestion.getQuestionId(), curAnswer.getId(), curAnswer.getText(), s.toString());
			userAnswers.put(curQuestion.getQuestionId(), userRes);
		}
	}

	@Override
	public String getValidationMessage() { return validationMessage; }
}
