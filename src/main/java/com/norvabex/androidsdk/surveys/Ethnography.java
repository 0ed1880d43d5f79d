package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvabex.androidsdk.TakeSurvey;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.io.File;
import java.util.Calendar;

/**
 * Image-only variant of FileUpload that replaces the generic preview with a thumbnail.
 */
public class Ethnography extends FileUpload {
	
	private View preview;
	private ImageView ethnoPreview;
	// The file the camera is asked to write; it becomes the answer only once a picture is taken.
	private Uri photoUri;

	public Ethnography(TakeSurvey activity) {
		super(activity);
		LayoutInflater i = LayoutInflater.from(activity);
		preview = i.inflate(Utils.getResourseIdByName(activity.getPackageName() , "layout", "survey_ethnography_preview"), filePreview, false);
		ethnoPreview = (ImageView) preview.findViewById(Utils.getResourseIdByName(activity.getPackageName() , "id", "ethnoPreview"));
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		// super.load must run first, because it creates btnBrowse, btnCapture and filePreview,
		// which are relabelled below.
		View loadResult = super.load(parent, context, survey, section);
		
		filePreview.removeAllViews();
		filePreview.addView(preview);
		
		// Browse from gallery
		btnBrowse.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName() , "string", "choose_picture")));
		
		// Capture
		btnCapture.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName() , "string", "capture_picture")));
		btnCapture.setVisibility(View.VISIBLE);
		
		txtFileLoaded.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName() , "string", "picture_loaded")));
		
		
		
		// On resume, the saved Uri is decoded into the preview at 400x400.
		if(contentUri != null)
			ethnoPreview.setImageBitmap(Utils.decodeFile(activity, contentUri, 400, 400));
		
		
		return loadResult;
	}

	@Override
	public Intent createChooserIntent(int source) {
		if(source == CHOOSE) {
			Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
			intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
			intentBrowseFiles.setType("image/*");
			return intentBrowseFiles;
		}
		
		// Camera capture: the picture is written to a file the caller names. The result does not
		// carry its Uri, so it is kept here for parseData to take.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
	    String photoName = String.format("%s%d.jpg", "Surveyswipe", Calendar.getInstance().getTime().getTime());
	    final File photo = new File(Environment.getExternalStorageDirectory() + File.separator +  photoName);
	    Uri photoURI = Uri.fromFile(photo);
	    
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
	    
	    photoUri = photoURI;
	   
	    return intent;
		
	}

	@Override
	public void onClick(View view) {
		// request code: browse results are read from the returned data, captures from contentUri
		if(view == btnBrowse) {
			// The request codes are swapped on purpose. captureType must be set before
			// super.onClick, which passes it to startActivityForResult.
			captureType = CAPTURE;
		} else if(view == btnCapture) {
			captureType = CHOOSE;
		}
		
		super.onClick(view);
		
	}
	
	@Override
	public void parseData(Intent data, int captureType) {
		// The capture's result code: the camera has written the picture.
		if (captureType == CHOOSE)
			contentUri = photoUri;
		super.parseData(data, captureType);
	}

	@Override
	public void fileLoaded(Uri fileUri) {
		if(fileUri != null)
			ethnoPreview.setImageBitmap(Utils.decodeFile(activity, fileUri, 200, 400));
		// super shows the preview container after the thumbnail is set.
		super.fileLoaded(fileUri);
	}
}
