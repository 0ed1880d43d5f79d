package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norvabex.androidsdk.TakeSurvey;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

/**
 * Renders audio file upload question type on Android device
 *
 */
public class AudioFileUpload extends FileUpload {

    /**
     * Inflated once in the constructor with filePreview as parent but not attached; load() clears
     * filePreview and adds this same view again on every load.
     */
    private View preview;	// represents the preview view
    private ImageButton play;	// represents the play button
    private ImageButton pause;	// represents the pause button
    private ImageButton stop;	// represents the stop button

    /**
     * Calls the super constructor
     * Initialises the preview of the audio file
     * Provides buttons for playing, pausing and stopping the audio file
     * Assigns click handlers to each of the three buttons
     * @param activity
     */
    public AudioFileUpload(TakeSurvey activity) {
        // call the superclass constructor to initialise all variables
        super(activity);
        // initialise the inbuit layout inflater to inflate the views
        LayoutInflater inflater = LayoutInflater.from(activity);
        // inflate the preview view from XML
        preview = inflater.inflate(Utils.getResourseIdByName(activity.getPackageName(), "layout", "survey_audio_preview"), filePreview, false);
        // initialise the play, pause and stop buttons from the XML
        play = (ImageButton) preview.findViewById(Utils.getResourseIdByName(activity.getPackageName(), "id", "btnPlayAudio"));
        pause = (ImageButton) preview.findViewById(Utils.getResourseIdByName(activity.getPackageName(), "id", "btnPauseAudio"));
        stop = (ImageButton) preview.findViewById(Utils.getResourseIdByName(activity.getPackageName(), "id", "btnStopAudio"));
        // register the click handlers
        play.setOnClickListener(this);
        // All three buttons share this listener; onClick tells them apart by reference, and any
        // other view goes to the superclass.
        pause.setOnClickListener(this);
        stop.setOnClickListener(this);
    }

    /**
     * Takes appropriate actions when play, pause and stop buttons are clicked
     * Any other click is passed on to the super class handler
     * @param v represents the view on which the click has occurred
     */
    @Override
    public void onClick(View v) {

        // if the play button is clicked
        if (v == this.play) {
            // if playing has not started yet
            if (!this.activity.isAudioStarted()) {
                // start playing only if an audio file has been chosen
                if (this.contentUri != null)
                    this.activity.startAudio(this.contentUri.toString());
                // if the audio has already been started
            } else {
                // set the path and resume playing
                this.activity.setAudioPath(this.contentUri.toString());
                // Once audio has started, play resumes it instead of starting it over.
                this.activity.resumeAudio();
            }
            // if pause button is clicked, pause the audio
        } else if (v == this.pause)
            this.activity.pauseAudio();
            // if stop button is clicked, stop the audio
        else if (v == this.stop)
            this.activity.stopAudio();
            // otherwise let the super class handle the click
        else
            super.onClick(v);
    }

    /**
     * Loads the question to be rendered as a view on the device
     * Adds the preview as a child of the file preview layout
     * Sets the text of the capture and browse buttons
     * @param parent the parent view group
     * @param context represents the context of the view being rendered
     * @param survey represents the survey being rendered
     * @param section represents the section of the survey being rendered
     */
    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        // call the super class method to build the view
        View loadResult = super.load(parent, context, survey, section);
        // remove all views currently added to file preview
        this.filePreview.removeAllViews();
        // add the audio preview as a child of the file preview
        this.filePreview.addView(this.preview);
        // set the text of the capture and browse buttons
        this.btnCapture.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "record")));
        this.btnBrowse.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "choose_audio_file")));
        // The capture button is shown so the user can record audio as well as choose a file.
        this.btnCapture.setVisibility(View.VISIBLE);

        // set the text of the file loaded
        this.txtFileLoaded.setText(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "audio_file_loaded")));
        // The view built by the superclass is returned; only its child views were changed here.
        return loadResult;
    }

    /**
     * Creates the intent for browsing audio files (source 2) or for recording audio otherwise
     * @param source the requested source
     */
    @Override
    public Intent createChooserIntent(int source) {
        // Source 2 means browsing for a file; every other value opens the recorder.
        if (source == 2) {
            Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
            // indicates that only files that can be opened e.g. ContentProvider must be extracted
            intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
            // browse audio files that the user can access within a chooser dialogue
            intentBrowseFiles.setType("audio/*");
            return intentBrowseFiles;
        } else {
            // start the recorder application to record the audio
            Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            // RECORD_SOUND_ACTION opens the device's sound recorder app to capture new audio.
            return recordIntent;
        }
    }
}
