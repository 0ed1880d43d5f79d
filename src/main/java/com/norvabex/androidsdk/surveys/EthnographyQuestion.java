/*
 * Shows a question's instruction and a photo preview, keeping the photo as base64 text in the
 * first question's response text. load decodes that text into a bitmap for the preview,
 * setBase64Photo replaces the held value, and save writes it back into the response.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.androidsdk.R;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

public class EthnographyQuestion implements ISurveyUI {
	private View view;
	private String base64Photo = null;
	private Context context;

	public EthnographyQuestion() {

	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		// Inflated only once and reused, so later loads refill the same view.
		if (view == null) {
			LayoutInflater i = LayoutInflater.from(context);
			view = i.inflate(R.layout.survey_ethno, parent, false);
		}

		this.context = context;
		
		TextView instruction = (TextView) view.findViewById(R.id.ethnoQuestion);
		instruction.setText(((Question) section.getQuestions().get(0)).getQuestionText());

		// Held until setBase64Photo or the next load replaces it.
		base64Photo = ((Question) section.getQuestions().get(0)).getResponse().getText();
		if (base64Photo != null) {
			byte[] byteBmp = Base64.decode(base64Photo, Base64.DEFAULT);
			Bitmap previewBmp = BitmapFactory.decodeByteArray(byteBmp, 0,
					byteBmp.length);
			ImageView previewImg = (ImageView) view.findViewById(R.id.ethnoPreview);
			previewImg.setImageBitmap(previewBmp);
		}

		return view;
	}

	@Override
	public boolean save(Section section) {
		// A required section fails on null or empty text; otherwise the value is written back even
		// when it is null.
		if (section.isRequired()
				&& (base64Photo == null || base64Photo.equals("")))
			return false;

		((Question) section.getQuestions().get(0)).getResponse().setText(base64Photo);

		return true;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	public String getBase64Photo() {
		return base64Photo;
	}

	public void setBase64Photo(String base64Photo) {
		this.base64Photo = base64Photo;
	}

	@Override
	public String getValidationMessage() {
		// Needs the context stored by load.
		return context.getString(R.string.error_section_not_answered);
	}
}
