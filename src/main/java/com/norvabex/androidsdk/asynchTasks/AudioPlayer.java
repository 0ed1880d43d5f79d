/*
 * Plays one audio file through a single shared MediaPlayer: getPlayer hands out one instance,
 * doInBackground takes the path and starts playback, and pause, resume and stop then act on that
 * same player. The fields mMediaPlayer and mPlayerPaused decide which branch playAudio takes, so
 * stop nulls the player and setAudioPath clears the paused flag to force a fresh load.
 */
package com.norvabex.androidsdk.asynchTasks;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class AudioPlayer extends AsyncTask<String, Integer, Void> {

	public static final String TAG = "AudioPlayer";
	private String mAudioPath;
	private MediaPlayer mMediaPlayer;
	private boolean mPlayerPaused = false;
	private Context context;
	private boolean isAudioStarted=false;

	/**
	 * Only the first Context passed to getPlayer is kept; later calls return this same instance
	 * with that original context.
	 */
	private static AudioPlayer me=null;

	private AudioPlayer(Context cntx){
		this.context=cntx;
		mMediaPlayer = new MediaPlayer();
	}
    
	public static AudioPlayer getPlayer(Context cntx){
		if(me==null)
		me=new AudioPlayer(cntx);
		
		return me;
	}
	
	/**
	 * Chooses by state: an empty path shows a hint and returns; a null player (after stop) is
	 * recreated and loaded; a paused player is restarted from where it stopped; otherwise the
	 * player is reset and the file reloaded from the start.
	 */
	private void playAudio() {
		try {
			if ("".equals(mAudioPath)) {

				Toast.makeText(
						context,
						"Please edit MediaPlayer_Audio Activity, "
								+ "and set the path variable to your audio file path."
								+ " Your audio file must be stored on sdcard.",
						Toast.LENGTH_LONG).show();
				return;

			} else if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			} else if (mPlayerPaused == true) {
				mMediaPlayer.start();
				mPlayerPaused = false;
				return;
			} else {
				mMediaPlayer.reset();
			}
			mMediaPlayer.setDataSource(mAudioPath);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	/**
	 * Does nothing unless the player is currently playing; if pausing throws, the player is
	 * released through stop instead.
	 */
	public void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying() == true) {
			try {
				mMediaPlayer.pause();
				mPlayerPaused = true;
			} catch (Exception e) {
				stop();
			}
		}
	}

	public void resume() {
		playAudio();
	}

	/**
	 * Nulling the released player makes the next playAudio build a new MediaPlayer rather than
	 * touch a released one.
	 */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mPlayerPaused = false;
			mMediaPlayer = null;
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		mAudioPath = params[0];
		playAudio();
		// Set once playAudio returns, whether or not playback actually began.
		isAudioStarted=true;
		return null;
	}

	public boolean isAudioStarted() {
		return isAudioStarted;
	}

	public void setAudioPath(String mAudioPath) {
		if(mAudioPath!=null){
			// Only a different, non-null path clears the paused flag, so resume after switching
			// files reloads instead of continuing the old track, while the same path keeps a
			// paused track resumable.
			if(!mAudioPath.equals(this.mAudioPath)){
			 this.mAudioPath = mAudioPath;
			 mPlayerPaused=false;
			}
		}
		
	}

}
