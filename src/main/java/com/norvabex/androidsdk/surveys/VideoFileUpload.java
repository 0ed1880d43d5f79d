/*
 * Adapts the base file-upload question to video. The constructor builds a preview with a play
 * button, and load puts it into filePreview and relabels the browse, loaded and capture controls.
 * createChooserIntent opens either a content picker limited to video or the VideoCapture screen.
 * Pressing play opens AudioVideoPlayer on contentUri as a local video, and the base click handling
 * then runs for every click.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norvabex.androidsdk.AudioVideoPlayer;
import com.norvabex.androidsdk.TakeSurvey;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.VideoCapture;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

public class VideoFileUpload extends FileUpload {

	private View preview;
	private ImageButton play;
	
	public VideoFileUpload (TakeSurvey activity) {
		super(activity);

		LayoutInflater i = LayoutInflater.from(activity);
		// filePreview only supplies layout parameters here; the preview is attached in load.
		preview = i.inflate(Utils.getResourseIdByName(activity.getPackageName(), "layout", "survey_video_preview"), filePreview, false);
		play = (ImageButton) preview.findViewById(Utils.getResourseIdByName(activity.getPackageName(), "id", "btnPlayVideo"));
		play.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == play) {
			Intent playVideo = new Intent(activity, AudioVideoPlayer.class);        
	    	playVideo.putExtra("AudioVideoPlayer_EXTRA_RESOURCE_TYPE", AudioVideoPlayer.LOCAL_VIDEO);
	    	// contentUri is read at click time, so it refers to whichever file the base class
	    	// holds then.
	    	playVideo.putExtra("AudioVideoPlayer_EXTRA_RESOURCE_PATH", contentUri.toString());
	        activity.startActivity(playVideo);
		}
		super.onClick(view);
	}
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {		

		View loadResult = super.load(parent, context, survey, section);

		// Replaces whatever the base load placed in the preview area with this video preview.
		filePreview.removeAllViews();
		filePreview.addView(preview);

		//set the text on the ui 
		btnBrowse.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "choose_video_file")));
		txtFileLoaded.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "video_file_loaded")));
		btnCapture.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "capture_video")));
		// The capture button is shown explicitly for video.
		btnCapture.setVisibility(View.VISIBLE);
		
		return loadResult;
	}

	@Override
	public Intent createChooserIntent(int source) {

		Intent i = null;

		// 2: browse storage, 1: capture with the camera
		if (source == 2) {
			i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("video/*");
		} else if (source == 1){
			i = new Intent(context, VideoCapture.class);
		}		
		// Any source other than 1 or 2 returns null.
		return i;	
	}
}
