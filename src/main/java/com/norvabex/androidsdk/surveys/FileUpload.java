/*
 * Lets the user attach a file for the section's first question and keeps its content Uri as the
 * answer. A button tap builds an Intent through createChooserIntent and starts it on the activity,
 * with captureType as the request code. parseData takes the result, sets contentUri and calls
 * fileLoaded to reveal the preview. Subclasses override these hooks and set captureType and
 * contentUri themselves. load restores a saved Uri, and save writes contentUri into the response.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvabex.androidsdk.TakeSurvey;
import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

public class FileUpload implements ISurveyUI, View.OnClickListener {
	private View view;
	protected StringBuilder base64Content;
	protected ViewGroup filePreview;
	protected TextView txtFileLoaded;
	protected TextView instruction;
	protected Button btnBrowse;
	protected Button btnCapture;
	
	protected TakeSurvey activity;
	/**
	 * Serve both as the source passed to createChooserIntent and as the request codes parseData
	 * compares against.
	 */
	protected static final int CAPTURE = 1;
	protected static final int CHOOSE = 2;
	
	/**
	 * Sent as the request code whichever button was tapped; this class never changes it, so only a
	 * subclass can send CHOOSE.
	 */
	protected int captureType = CAPTURE;
	protected Context context;
	protected Uri contentUri;
	
	protected Section curSection;

	public FileUpload(TakeSurvey activity) {
		this.activity = activity;
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		this.context = context;
		// Views are inflated and wired only on the first load; later loads only refresh the text,
		// style and answer.
		if (view == null) {
			LayoutInflater i = LayoutInflater.from(activity);
			view = i.inflate(Utils.getResourseIdByName(this.context.getPackageName() , "layout", "survey_file_upload"), null, false);
			filePreview = (ViewGroup) view.findViewById(Utils.getResourseIdByName(this.context.getPackageName() , "id", "filePreview"));
			txtFileLoaded = (TextView) view.findViewById(Utils.getResourseIdByName(this.context.getPackageName() , "id", "txtFileLoaded"));
			instruction = (TextView) view.findViewById(Utils.getResourseIdByName(this.context.getPackageName() , "id", "fileUploadQuestion"));
			btnBrowse = (Button) view.findViewById(Utils.getResourseIdByName(this.context.getPackageName() , "id", "btnBrowse"));
			btnCapture = (Button) view.findViewById(Utils.getResourseIdByName(this.context.getPackageName() , "id", "btnCapture"));

			btnBrowse.setOnClickListener(this);
			btnCapture.setOnClickListener(this);
		}
		
		Utils.setQuestionText(this.context, section, instruction);

		if (SectionSettings.getSectionTitleFont() != null) {
			instruction
					.setTypeface(SectionSettings.getSectionTitleFont());
		}

		if (SectionSettings.getSectionTitleFont() != null) {
			instruction
					.setTypeface(SectionSettings.getSectionTitleFont());
		}

		if (SectionSettings.getSectionTitleColor()[0] != 0
				|| SectionSettings.getSectionTitleColor()[1] != 0
				|| SectionSettings.getSectionTitleColor()[2] != 0) {
			instruction
					.setTextColor(Color.rgb(SectionSettings
							.getSectionTitleColor()[0],
							SectionSettings.getSectionTitleColor()[1],
							SectionSettings.getSectionTitleColor()[2]));
		}

		if (SectionSettings.getSectionTitleFrame() != null) {

			instruction
					.setBackground(SectionSettings.getSectionTitleFrame());

		} else if(SectionSettings.getSectionTitleFrameColor()[0] != 0
				|| SectionSettings.getSectionTitleFrameColor()[1] != 0
				|| SectionSettings.getSectionTitleFrameColor()[2] != 0) {

			instruction.setBackgroundColor(Color.rgb(SectionSettings
					.getSectionTitleFrameColor()[0], SectionSettings
					.getSectionTitleFrameColor()[1], SectionSettings
					.getSectionTitleFrameColor()[2]));

		}
		
		// if resuming (re-loaded section), then load existing contentUri
		String answer = ((Question) section.getQuestions().get(0)).getResponse().getContentUri();
		
		// A saved non-empty Uri is parsed back and the preview shown; an empty one leaves any
		// contentUri already held.
		if(answer != null && answer.length() > 0) {
			contentUri = Uri.parse(answer);
			filePreview.setVisibility(View.VISIBLE);
		}
		
		// Kept for parseData, which writes the new Uri into this section's first response as soon
		// as it arrives.
		curSection = section;
		
		return view;
	}

	@Override
	public boolean save(Section section) throws Exception {
		
		// Without a Uri only a required section fails; an optional one saves nothing and still
		// passes.
		if(contentUri != null)
			((Question) section.getQuestions().get(0)).getResponse().setContentUri(contentUri.toString());
		else if(section.isRequired())
			return false;
		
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

	@Override
	public void onClick(View view) {
		Intent intentBrowseFiles = null;

		if (view == btnBrowse) {
			intentBrowseFiles = createChooserIntent(CHOOSE);
		} else if (view == btnCapture) {
			intentBrowseFiles = createChooserIntent(CAPTURE);
		}

		if (intentBrowseFiles != null) {
			// Browse wraps the intent in a system chooser, while capture starts it directly.
			if (view == btnBrowse) // Intent for browse files should go WITH chooser
				activity.startActivityForResult(Intent.createChooser(intentBrowseFiles, "Pick file from") , this.captureType);
			else
				activity.startActivityForResult(intentBrowseFiles, this.captureType);
		}
	}

	/**
	 * Ignores source and always asks for any openable file; subclasses return an intent per
	 * source.
	 */
	public Intent createChooserIntent(int source) {
		Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
		intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
		intentBrowseFiles.setType("*/*");

		return intentBrowseFiles;
	}

	/**
	 * Wraps the text in a new StringBuilder held in base64Content.
	 */
	public void setBase64Audio(String base64Audio) {
		this.base64Content = new StringBuilder(base64Audio);
	}

	public StringBuilder getBase64Audio() {
		return base64Content;
	}

	/**
	 * CAPTURE reads the Uri from the result Intent and stores it in the response at once; CHOOSE
	 * expects contentUri to be set already and only passes it on.
	 */
	public void parseData(Intent data, int captureType) {
		if (captureType == CAPTURE) {
			Uri uriFile = data.getData();
			contentUri = uriFile;
			
			if(contentUri != null && curSection != null)
				((Question) curSection.getQuestions().get(0)).getResponse().setContentUri(contentUri.toString());
			
			fileLoaded(uriFile);
			
		} else if (captureType == CHOOSE) {
			
			fileLoaded(contentUri);
		}
	}
	
	/**
	 * Only reveals the preview container; subclasses draw the file and then call this.
	 */
	public void fileLoaded(Uri fileUri) {
		filePreview.setVisibility(View.VISIBLE);
	}
	
	@Override
	public String getValidationMessage() {
		// Needs the context stored by load.
		return context.getString(Utils.getResourseIdByName(context.getPackageName() , "string", "error_section_not_answered"));
	}
}
