/*
 * Shows a 0–10 recommendation score as a 0–100 SeekBar, with an image of the chosen number and two
 * end labels read from the section title's JSON. Slider positions map to answer indices in steps
 * of ten. load turns a saved answer id into position index*10, while onProgressChanged and save
 * turn a position p into index p*10/100. save replaces the first question's Response with a new
 * one that holds only that answer's id.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NpsQuestion implements ISurveyUI, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Ten slider steps per score point; with integer division, positions 40–49 all map to score 4,
	 * and only 100 maps to 10.
	 */
	private static final int MAX_SLIDER_VALUE = 100;
	private SeekBar slider;
	private ImageView npsImgAnswer;
	private Context context;
	/**
	 * Drawable ids num_0 to num_10, looked up by the score, so index 0 must stay the image for 0.
	 */
	private ArrayList<Integer> answerImagesArray = new ArrayList<>();
	private Section curSection;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section)
	{
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_0"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_1"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_2"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_3"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_4"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_5"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_6"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_7"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_8"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_9"));
		answerImagesArray.add(Utils.getResourseIdByName(context.getPackageName(), "drawable", "num_10"));

		View npsView = inflater.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_nps"), null);
		TextView npsQuestion = (TextView)npsView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "npsQuestion"));
		TextView leftAnchor = (TextView)npsView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "npsLeftAnchor"));
		TextView rightAnchor = (TextView)npsView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "npsRightAnchor"));
		npsImgAnswer = (ImageView)npsView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "npsImgAnswer"));
		slider = (SeekBar)npsView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "npsSeekBar"));
		// The listener is attached before the restored progress is set, so onProgressChanged also
		// shows the image for a saved answer.
		slider.setOnSeekBarChangeListener(this);
		slider.setMax(MAX_SLIDER_VALUE);

		curSection = section;
		Question curQuestion = curSection.getQuestions().get(0);
		if (curQuestion.getResponse()!=null && curQuestion.getResponse().getAnswerIds() != null && curQuestion.getResponse().getAnswerIds().size() > 0)
		{
			long ansId = curQuestion.getResponse().getAnswerIds().get(0);
			for(int i = 0; i < curQuestion.getAnswers().size(); i++)
			{
				if (ansId == curQuestion.getAnswers().get(i).getId())
				{
					// Index i becomes position i*10; e.g. the answer at index 7 sets 70, which
					// save maps back to 7.
					slider.setProgress((i * 100) / 10);
					break;
				}
			}
		}

		Utils.setQuestionText(this.context, section, npsQuestion);
		try
		{
			// The title must be JSON with "detractor" and "promoter" values for the end labels; if
			// it fails to parse or lacks a key, the labels keep their layout text and the section
			// still loads.
			JSONObject jsonObject = new JSONObject(section.getTitle());
			leftAnchor.setText(jsonObject.get("detractor").toString());
			rightAnchor.setText(jsonObject.get("promoter").toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return npsView;
	}

	@Override
	public boolean save(Section section) throws Exception
	{
		int progress = (slider.getProgress() * 10) / 100;
		boolean res = true;
		// This check uses the raw position, not the score: position 0 fails a required section,
		// but positions 1–9 pass and save score 0.
		if ( (section.isRequired()) && (slider.getProgress() <=0 ) )
		{
			res = false;
		}
		else if ( (progress >= 0) && (progress <= 10) )
		{
			Response res1 = new Response();
			List<Long> ansIds = new ArrayList<>();

			Question curQuestion = section.getQuestions().get(0);
			// The answers list must have an entry at every reachable score, i.e. 11 answers for a
			// score of 10.
			long ansId = curQuestion.getAnswers().get(progress).getId();
			ansIds.add(ansId);
			res1.setAnswerIds(ansIds);
			curQuestion.setResponse(res1);
		}
		return res;
	}

	@Override
	public boolean requiresScroll()
	{
		return true;
	}

	@Override public boolean goingBack() {
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int percent_progress, boolean fromUser)
	{
		int progress = (percent_progress * 10) / 100;
		if ( (progress >= 0) && (progress <= 10) )
		{
			npsImgAnswer.setImageResource(answerImagesArray.get(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public String getValidationMessage()
	{
		return context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "error_section_not_answered"));
	}
}
