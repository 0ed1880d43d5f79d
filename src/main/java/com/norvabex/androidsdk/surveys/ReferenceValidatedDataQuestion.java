/*
 * Collects one typed reference value for a section's first question and copies the text into that
 * question's Response on save. load styles the title from SectionSettings, limits the keyboard and
 * length by the section subtype, restores saved text and asks for the soft keyboard. save checks
 * only for emptiness, and only on required sections.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

public class ReferenceValidatedDataQuestion implements ISurveyUI
{
	private String mValidationMsg = "";
	private View view;
	private Context context;
	/**
	 * The first question's Response at load time, used only to restore its text; save writes
	 * through the section instead.
	 */
	private Response response;
	private EditText mEditText;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section)
	{
		response = section.getQuestions().get(0).getResponse();
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);

		view = inflater.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_reference_validated_data"), parent, false);

		TextView mQuestionTextView = (TextView)this.view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "star_ratting_surveyQuestion"));
		Utils.setQuestionText(this.context, section, mQuestionTextView);
		if (SectionSettings.getSectionTitleFont() != null)
		{
			mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
		}
		if (SectionSettings.getSectionTitleFont() != null)
		{
			mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
		}
		// All-zero RGB triples count as unset, so the layout's colors stay; a frame drawable wins
		// over a frame color.
		if ((SectionSettings.getSectionTitleColor()[0] != 0) || (SectionSettings.getSectionTitleColor()[1] != 0) || (SectionSettings.getSectionTitleColor()[2] != 0))
		{
			mQuestionTextView.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
		}
		if (SectionSettings.getSectionTitleFrame() != null)
		{
			mQuestionTextView.setBackground(SectionSettings.getSectionTitleFrame());
		}
		else if ((SectionSettings.getSectionTitleFrameColor()[0] != 0) || (SectionSettings.getSectionTitleFrameColor()[1] != 0) || (SectionSettings.getSectionTitleFrameColor()[2] != 0))
		{
			mQuestionTextView.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
		}

		mEditText = (EditText)view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "reference_edittext"));

		Utils.showSoftKeyboard(mEditText);
		// Subtype 1 gives a number keyboard capped at 5 characters; subtypes 2 and 3 give a text
		// keyboard capped at 7 and 4; any other subtype keeps the layout's settings.
		if (section.getSubtype().equals("1"))
		{
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(5);
			mEditText.setFilters(FilterArray);
		}
		else if (section.getSubtype().equals("2"))
		{
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(7);
			mEditText.setFilters(FilterArray);
		}
		else if (section.getSubtype().equals("3"))
		{
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(4);
			mEditText.setFilters(FilterArray);
		}

		// Restored after the filters are set, so TextView.setText runs the length filter and cuts
		// a longer saved value to the limit, e.g. 8 characters to 7 for subtype 2.
		if (!Utils.stringIsNullOrEmpty(response.getText()))
		{
			mEditText.setText(response.getText());
		}

		return view;
	}

	@Override
	public boolean save(Section section) throws Exception
	{
		boolean res = true;
		// A required section fails only on empty text; otherwise the text is written, so a
		// non-required empty field stores empty text.
		if (section.isRequired() && Utils.stringIsNullOrEmpty(mEditText.getText().toString()))
		{
			mValidationMsg = context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "generaliz_validation_msg"));
			res = false;
		}
		else
		{
			section.getQuestions().get(0).getResponse().setText(mEditText.getText().toString());
		}

		return res;
	}

	@Override public boolean goingBack()
	{
		return true;
	}

	@Override
	public boolean requiresScroll()
	{
		return false;
	}

	/**
	 * Holds the message from the last failed save; a passing save leaves it unchanged.
	 */
	@Override
	public String getValidationMessage()
	{
		return mValidationMsg;
	}
}
