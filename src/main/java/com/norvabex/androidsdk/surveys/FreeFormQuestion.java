/*
 * Builds and reads back a single text-entry survey section whose answer lives in the first
 * question's response. load inflates the layout once and refreshes it on later calls, fills in the
 * question text and any saved text, and sets the input type by section subtype: E and B become
 * single-line email fields, D a single-line signed decimal field, and anything else a taller
 * multi-line field. save stores the typed text before it checks anything, so the model keeps even
 * an entry that fails. When save returns false, getValidationMessage gives the reason chosen by
 * save or validate.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

public class FreeFormQuestion implements ISurveyUI
{
	private View view;
	private Context mContext;
	Section section;
	String validationMsg;

	@Override
	public View load(ViewGroup parent, Context context,
			Survey survey, Section section)
	{
		mContext = context;
		this.section = section;
		// The view is inflated only on the first load; later loads reuse it and just refresh its
		// text and input settings.
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater.from(context));
			view = inflater.inflate(Utils.getResourseIdByName( mContext.getPackageName(),"layout",  "survey_freeform"), parent, false);
		}
		TextView instruction = (TextView) view.findViewById(Utils.getResourseIdByName( mContext.getPackageName(),"id"  ,"surveyQuestion"));
		Utils.setQuestionText(mContext, section, instruction);
		
		EditText text = (EditText) view.findViewById(Utils.getResourseIdByName( mContext.getPackageName(),"id"  , "commentEdit"));

		// Only the first question is read, so the section needs at least one question with a
		// response object.
		text.setText(section.getQuestions().get(0).getResponse().getText());

		if ("E".equals(section.getSubtype())) {
			text.setMaxLines(1);
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} 
		else if ("D".equals(section.getSubtype())) 
		{
			text.setMaxLines(1);
			text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else if("B".equals(section.getSubtype()))
		{
			text.setMaxLines(1);
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		else 
		{// multiple line is default
			// 100dp is converted to pixels so the field looks the same height on every screen
			// density.
			text.setMinHeight((int) Utils.convertDpToPixel(100f, context));
		}
		text.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				EditText txtView = (EditText) v;
				Utils.showSoftKeyboard(txtView);
				// Returning false leaves the touch to the EditText itself, so cursor placement and
				// focus still work after the keyboard is shown.
				return false;
			}
		});

		return view;
	}

	@Override
	public boolean save(Section section)
	{
		EditText text = (EditText) view.findViewById(Utils.getResourseIdByName( mContext.getPackageName(),"id"  , "commentEdit"));
		// The text is written to the response before validation, so an invalid entry is still
		// stored while save returns false.
		section.getQuestions().get(0).getResponse().setText(text.getText().toString());
		if (section.isRequired())
		{
			boolean isValid = validate();
			if(isValid)
			{
				// The keyboard is hidden only on a successful required save; a failing entry keeps
				// it open for correction.
				Utils.hideSoftKeyboard(text);
				return true;
			}
			return false;
		}
		else
		{
			// Optional sections are checked only for subtype E: an empty field passes and
			// non-empty text must be a valid email. Other subtypes pass with no length or range
			// check.
			if ("E".equals(section.getSubtype())) {
				boolean hasAdress = true;

				if (Utils.stringIsNullOrEmpty(text.getText().toString()))
					hasAdress = false;
				if (hasAdress)
				{
					boolean isValid = Utils.isValidEmail(text.getText().toString());
				if (!isValid)
					{
						validationMsg = mContext.getResources().getString(Utils.getResourseIdByName( mContext.getPackageName(),
									"string",  "register_validEmail"));
						return false;
					}
					else												
						return true;
				}
				return true;
			}
			else
				return true;
		}
	}
	
	private boolean validate()
	{
		// The general message is set first, so an empty required field fails with it; specific
		// failures below overwrite it.
		validationMsg =  mContext.getResources().getString(
								Utils.getResourseIdByName( mContext.getPackageName(),"string",  "generaliz_validation_msg"));
		EditText text = (EditText) view.findViewById(Utils.getResourseIdByName( mContext.getPackageName(),"id"  , "commentEdit"));
		String val  = text.getText().toString();
		boolean isValid = true;
		if (Utils.stringIsNullOrEmpty(val))
		{
			// save calls validate only for required sections, so from there an empty field always
			// fails.
			isValid = !section.isRequired();
		}

		else if ("E".equals(section.getSubtype()))
		{
			isValid = Utils.isValidEmail(val);
			if(!isValid)
			{
				validationMsg =  mContext.getResources().getString(Utils.getResourseIdByName( mContext.getPackageName(),"string",  "register_validEmail"));
			}
			else
			{
				// As in the default branch, numTasks above 0 is a character limit.
				if(section.getNumTasks() > 0 && val.length()>section.getNumTasks())
				{
					isValid = false;
					validationMsg = String.format(mContext.getResources().getString(Utils.getResourseIdByName( mContext.getPackageName(),"string",  "input_field_charactore_limit")), section.getNumTasks());
				}
			}
		}
		else if ("D".equals(section.getSubtype()))
		{
			try
			{
				double num = Double.parseDouble(val);
				// The limit counts raw characters, not digits: "-12.50" is 6 characters. As in the
				// default branch, 0 or less means no limit.
				if(section.getNumTasks() > 0 && val.length()>section.getNumTasks())
				{
					isValid = false;
					validationMsg = String.format(mContext.getResources().getString(Utils.getResourseIdByName( mContext.getPackageName(),"string",  "input_field_charactore_limit")), section.getNumTasks());
				}
				else if(section.getMinAnswers()<section.getMaxAnswers())
				{
					// For example, min 1 and max 10 with input "12" fails with the range message.
					// The check is skipped when min is not below max.
					isValid = (num >= section.getMinAnswers() && num <= section.getMaxAnswers()); 
					validationMsg = String.format(mContext.getResources().getString(Utils.getResourseIdByName( mContext.getPackageName(),"string",  "inout_field_range_validation")), section.getMinAnswers(),section.getMaxAnswers());
				}
			}
			catch (NumberFormatException ex)
			{
				isValid = false;
				validationMsg = mContext.getResources().getString(Utils.getResourseIdByName( mContext.getPackageName(),"string",  "Input_is_not_a_valid_number"));
			}

		}
		else if (section.getNumTasks() > 0)
		{
				// With a limit of 5, "abcdef" has 6 characters and fails.
				isValid = val.length() <= section.getNumTasks();
				if(!isValid)
				{
					validationMsg = String.format(mContext.getResources().getString(Utils.getResourseIdByName( mContext.getPackageName(),"string",  "input_field_charactore_limit")), section.getNumTasks());
				}
		}

		return isValid;
	}

	@Override
	public boolean requiresScroll()
	{
		return true;
	}

	@Override
	public boolean goingBack()
	{
		return true;
	}

	public boolean needsScrollingContainer()
	{
		return true;
	}

	@Override
	public String getValidationMessage()
	{

		// Returns the message from the latest check; it stays null until save or validate has set
		// one.
		return validationMsg;
	}



}
