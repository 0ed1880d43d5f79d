/*
 * Shows a fixed "not supported" message in place of a section that cannot be rendered, and never
 * blocks the survey: save returns true and writes nothing.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

public class NotSupportedQuestion implements ISurveyUI
{
	private View view;
	private Context context;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section)
	{
		this.context = context;

		// The view is inflated once and reused; later load calls return the same view and ignore
		// the new parent.
		if(view==null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "not_supported"), parent, false);
			TextView mTextView = (TextView)this.view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "notSupportedText"));
			mTextView.setText(context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "not_supported")));
		}

		return this.view;
	}

	@Override
	public boolean save(Section section)
	{
		return true;
	}

	@Override
	public boolean requiresScroll()
	{
		return true;
	}

	@Override public boolean goingBack()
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
		// Reads the context stored by load, so it must only be called after load.
		return context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "error_section_not_answered"));
	}
}
