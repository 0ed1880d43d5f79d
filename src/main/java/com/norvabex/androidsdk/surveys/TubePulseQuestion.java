/*
 * Presents a video-rating question. load styles the question text from section-wide settings, then
 * builds the player, a rating slider and a list of timestamped rating entries inside one
 * container. The video plays from a saved copy in the VIDEO directory when a non-empty one exists,
 * and otherwise from the question text used as the URL. Each slider release records the playback
 * second and the selected answer text as a new entry, and subtype B also pauses the video and asks
 * for a comment. save reads those entries back by child position into the question's response, and
 * getValidationMessage reports why save returned false.
 */
package com.norvabex.androidsdk.surveys;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.norvabex.androidsdk.Utilities.FileUtilities;
import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TubePulseQuestion implements ISurveyUI {

	private View view;
	private Context mContext;
	private LinearLayout containerLay;
	private VideoView mVideoView;
	private Uri videoURI;

	/**
	 * Runs the download off the UI thread and returns null in every case. A URL containing the
	 * YouTube watch prefix is skipped, so only other URLs are saved into the VIDEO directory that
	 * setQuestioUI checks on a later load.
	 */
	private class downloadFileAsynch extends AsyncTask<String , String, String>{

		@Override
		protected String doInBackground(String... params) {

			Log.d("Morgan", "Dwonload vide:"+ params[0]);
			if(!params[0].contains("http://www.youtube.com/watch?v=")){
				Log.d("Morgan", "Dwonload vide1:"+ params[0]);
				FileUtilities.downloadAndSaveFile(params[0], "VIDEO", mContext);			
			}
			return null;
		}

	}

	/**
	 * Set to true by pauseVideo and cleared by startVideo or by recording a rating. This lets
	 * onStopTrackingTouch still record a rating while the video is paused by this class.
	 */
	private boolean pausedBySelf = false;
	private Button playPause;
	/**
	 * Filled by save just before it returns false, and handed out by getValidationMessage.
	 */
	private String validationMsg = "";

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {

		LayoutInflater inflater = LayoutInflater.from(context);
		mContext = context;

		// The view is inflated once and reused on later load calls, so the container contents are
		// rebuilt in setQuestioUI instead.
		if (view == null)
			view = inflater.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "survey_tubepulse"), parent, false);

		TextView mQuestionTextView  = (TextView) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "star_ratting_surveyQuestion"));

		Utils.setQuestionText(mContext, section, mQuestionTextView);

		if(SectionSettings.getSectionTitleFont()!= null)
			mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());

		if(SectionSettings.getSectionTitleFont() != null){
			mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
		}

		// An all-zero RGB triple counts as not configured, and the layout's own text color is
		// kept.
		if(SectionSettings.getSectionTitleColor()[0] != 0 || SectionSettings.getSectionTitleColor()[1] != 0 || SectionSettings.getSectionTitleColor()[2] != 0){
			mQuestionTextView.setTextColor(Color.rgb(
					SectionSettings.getSectionTitleColor()[0],
					SectionSettings.getSectionTitleColor()[1],
					SectionSettings.getSectionTitleColor()[2]));
		}

		// A frame drawable takes precedence; the frame color applies only when no drawable is set
		// and the color triple is not all zero.
		if(SectionSettings.getSectionTitleFrame() != null){
			mQuestionTextView.setBackground(SectionSettings.getSectionTitleFrame());
		} else if (SectionSettings.getSectionTitleFrameColor()[0] != 0 ||
				SectionSettings.getSectionTitleFrameColor()[1] != 0 ||
				SectionSettings.getSectionTitleFrameColor()[2] != 0) 
		{
			int red = SectionSettings.getSectionTitleFrameColor()[0];
			int green = SectionSettings.getSectionTitleFrameColor()[1];
			int blue = SectionSettings.getSectionTitleFrameColor()[2];

			mQuestionTextView.setBackgroundColor(Color.rgb(red, green, blue));
		}

		// The spinner stays visible until the player reports prepared or an error.
		ProgressBar mProgressBar = (ProgressBar)view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "progress_bar"));
		mProgressBar.setVisibility(View.VISIBLE);

		setQuestioUI(section);
		// The current load has already chosen its source in setQuestioUI, so a copy downloaded
		// here is only used by a later load.
		String videoUrl = section.getQuestions().get(0).getQuestionText();
		new downloadFileAsynch().execute(videoUrl);
		return view;

	}

	private void setQuestioUI(final Section section){

		final LayoutInflater inflater = LayoutInflater.from(mContext);

		containerLay = (LinearLayout) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "tubepulse_container"));
		// Clearing first keeps a reused view from showing the slider and the saved entries twice.
		containerLay.removeAllViews();

		String fileName = FileUtilities.getFileNameFromURL(section.getQuestions().get(0).getQuestionText());
		File file = new File(FileUtilities.getDirectoryLocation(mContext,"VIDEO"), fileName);
		String url = "";
		// A zero-length file is treated as missing, and the remote URL is played instead.
		if(file.exists() && file.length() > 0)
		{
			url = file.getAbsolutePath();
		}else{
			url = section.getQuestions().get(0).getQuestionText();
		}

		videoURI = Uri.parse(url);
		mVideoView = (VideoView) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id","video_view"));
		playPause = (Button) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id","play_pouse"));

		if(mVideoView!=null){

			mVideoView.setVideoURI(videoURI);
			startVideo();
		}

		// A touch shows the play/pause button and posts a hide after 3000 ms. Returning false
		// leaves the event to the VideoView.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				playPause.setVisibility(View.VISIBLE);
				playPause.postDelayed(new Runnable() {
					public void run() {
						playPause.setVisibility(View.GONE);
					}
				}, 3000);

				return false;
			}
		});

		// Hides the spinner once playback can start, and queues another background download of the
		// same URL.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				ProgressBar mProgressBar = (ProgressBar)view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "progress_bar"));
				mProgressBar.setVisibility(View.GONE);
				new downloadFileAsynch().execute(section.getQuestions().get(0).getQuestionText());
			}
		});

		// The tag names the action the button now offers: "play" after pausing, "pause" after
		// starting.
		playPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if(mVideoView.isPlaying()){
					arg0.setTag("play");
					pauseVideo();

				}else{
					startVideo();
					arg0.setTag("pause");
				}
			}
		});

		final List<Answer> currentAnswers = section.getQuestions().get(0).getAnswers();

		// without configured answers, fall back to a 1..10 scale
		if (currentAnswers.isEmpty()) {

			for (int i = 1; i < 11; i++) {
				Answer a = new Answer();
				a.setText(i + "");
				currentAnswers.add(a);
			}
		}

		// Inflated without a parent and added as the container's first child, ahead of every
		// rating entry.
		View v = inflater.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "tp_video_layout"),null);

		final TextView selectedText = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "selectedText"));

		TextView lowest = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "lowest"));
		lowest.setText(mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "lowest")));
		TextView highest = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "highest"));
		highest.setText(mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "highest")));

		SeekBar s = (SeekBar) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "frequency_slider"));
		s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

				// Records a rating while the video plays, or while it is stopped after pauseVideo.
				// A video that was never started records nothing.
				if((!mVideoView.isPlaying() && pausedBySelf) || mVideoView.isPlaying()){

					pausedBySelf = false;
					final View v = inflater.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "tube_pulse_ratting_entry"),null);

					TextView position = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "position"));

					// Converts milliseconds to seconds, so 12345 ms shows as "12.345 ". save reads
					// this text back with Float.parseFloat, which ignores the trailing space.
					double currentPosition = mVideoView.getCurrentPosition()/1000.0 ;	
					position.setText(currentPosition +" ");


					TextView answerText = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "ratingAnswer"));
					// Copies the label shown for the slider; save turns this text back into a rank
					// by looking it up among the answers.
					answerText.setText(selectedText.getText());

					// For subtype B the entry is held back until a comment is entered, so the
					// dialog decides whether it is kept.
					if(section.getSubtype().equals("B")){

						pauseVideo();

						final TextView commentText = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "comments"));
						commentText.setVisibility(View.VISIBLE);

						// custom dialog prompting for a comment
						final Dialog commentDialog = new Dialog(mContext);
						commentDialog.setCancelable(false);
						commentDialog.setContentView(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "comment_dialog"));

						final EditText comment = (EditText) commentDialog.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "comment"));
						Button done = (Button) commentDialog.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "done"));
						Button cancel = (Button) commentDialog.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "cancel"));

						done.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								// An empty comment only shows a toast, and the non-cancelable
								// dialog stays open.
								if(!Utils.stringIsNullOrEmpty(comment.getText().toString())){

									commentText.setText(comment.getText().toString());
									commentDialog.dismiss();
									containerLay.addView(v);
									startVideo();
								}else{
									Toast.makeText(mContext, mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "validation_enter_comment")), Toast.LENGTH_LONG).show();
								}
							}
						});

						cancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Cancel drops the pending entry without adding it and resumes
								// playback.
								commentDialog.dismiss();
								startVideo();
							}
						});
						commentDialog.show();

					}else{
						containerLay.addView(v);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

				// For subtype B, grabbing the slider pauses the video, which sets pausedBySelf so
				// the release still records a rating.
				if(mVideoView.isPlaying()){
					if(section.getSubtype().equals("B")){
						pauseVideo();
					}else{
						pausedBySelf = false;
					}
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Clamps 100 to 99 so the index stays below the answer count. With 10 answers the
				// ratio is 10.0, so progress 99 gives index 9, while 100 would give 10.
				if (progress == 100)
					progress = progress - 1;

				double ratio = 100.0 / (currentAnswers.size());

				int position = (int) (progress / ratio);

				selectedText.setText(currentAnswers.get(position).getDisplayText());	
			}
		});

		mVideoView.setOnErrorListener(mOnErrorListener);

		containerLay.addView(v);

		// Runs after the slider layout is added, so restored entries follow it as children 1 and
		// up.
		setPriviousAns(section);
	}

	/**
	 * Rebuilds entries from the response's parallel lists, iterating by the number of comments.
	 * Any exception, such as a missing response or a shorter seconds list, stops the rebuild after
	 * printing the stack trace, and the entries already added stay.
	 */
	private void setPriviousAns(Section section){

		Question question = section.getQuestions().get(0);

		List<String> comments = new ArrayList<String>();
		try {
			comments = question.getResponse().getComments();
			List<Float> seconds = question.getResponse().getSeconds();
			List<Float> ranks = question.getResponse().getRanks();

			if (comments.size() > 0) {

				for (int i = 0; i < comments.size(); i++) {
					LayoutInflater inflater = LayoutInflater.from(mContext);
					View v = inflater.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "tube_pulse_ratting_entry"), null);

					TextView position = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "position"));
					position.setText(seconds.get(i).toString());

					TextView answerText = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "ratingAnswer"));
					// A stored rank like 3.0 shows the third answer's text, as a new rating does.
					answerText.setText(question.getAnswers().get(Math.round(ranks.get(i)) - 1).getDisplayText());
					TextView commentText = (TextView) v.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "comments"));
					commentText.setText(comments.get(i));	

					containerLay.addView(v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while the video is already playing; otherwise it starts playback and switches
	 * the button to the pause icon.
	 */
	public void startVideo() {

		if (mVideoView != null && !mVideoView.isPlaying()) {
			mVideoView.start();
			pausedBySelf = false;
			playPause.setBackgroundResource(Utils.getResourseIdByName(mContext.getPackageName(), "drawable", "media_pause"));
		}
	}

	/**
	 * Does nothing unless the video is playing; otherwise it pauses and sets pausedBySelf so a
	 * slider release still records.
	 */
	public void pauseVideo() {

		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
			pausedBySelf = true;
			playPause.setBackgroundResource(Utils.getResourseIdByName(mContext.getPackageName(), "drawable", "media_play"));
		}
	}

	@Override
	public boolean save(Section section) throws Exception {

		List<String> currentAnswers = new ArrayList<String>();

		for(int i=0; i<section.getQuestions().get(0).getAnswers().size(); i++)
		{
			currentAnswers.add(section.getQuestions().get(0).getAnswers().get(i).getDisplayText());
		}

		List<Float> seconds = new ArrayList<Float>();
		List<Float> ranks = new ArrayList<Float>();
		List<String> commets = new ArrayList<String>();

		Question question = section.getQuestions().get(0);

		// child 0 is the slider layout; the rest are rating entries
		for (int i = 1; i < containerLay.getChildCount(); i++) {
			RelativeLayout view = (RelativeLayout) containerLay.getChildAt(i);
			TextView time = (TextView) view.getChildAt(0);
			TextView value = (TextView) view.getChildAt(2);
			seconds.add(Float.parseFloat(time.getText().toString()));
			// The rank is the 1-based position of the shown text, so the third answer gives 3.0;
			// text that is not found gives 0.0.
			ranks.add( (float) currentAnswers.indexOf(value.getText().toString()) + 1  );

			if(section.getSubtype().equals("B")){
				TextView comment = (TextView) view.getChildAt(3);
				commets.add(comment.getText().toString());
			}else{
				// An empty string keeps the comments list the same length as seconds and ranks.
				commets.add("");
			}
		}

		question.getResponse().setSeconds(seconds);
		question.getResponse().setRanks(ranks);
		question.getResponse().setCommets(commets);
		// Integer division gives whole seconds, so 95500 ms is stored as "95".
		question.getResponse().setDuration(String.valueOf(mVideoView.getDuration()/1000));

		// getNumTasks acts as a number of seconds the viewer must pass. With 30, a position of
		// 30900 ms becomes 30 and still fails.
		if(section.getNumTasks() > 0 &&  (  (mVideoView.getCurrentPosition() / 1000) <= section.getNumTasks())){

			validationMsg = mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "error_tube_pulse"), section.getNumTasks());
			return false;

		}else	if (section.isRequired()&& containerLay.getChildCount()<2) {
			validationMsg =  mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "generaliz_validation_msg"));
			return false;
		}
		mVideoView.pause();
		return true;
	}

	@Override
	public boolean goingBack()
	{
		// Leaving backwards never needs validation here.
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public String getValidationMessage() {
		return validationMsg;	
	}

	/**
	 * Hides the spinner when playback fails. Returning false does not mark the error as handled.
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			ProgressBar mProgressBar = (ProgressBar)view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "progress_bar"));
			mProgressBar.setVisibility(View.GONE);	
			return false;
		}
	};
}
