/*
 * Plays either a local audio file or a local video on a SurfaceView, choosing from an int type and
 * a path passed as intent extras. Audio is prepared and started directly from onCreate. Video
 * waits for surfaceCreated to run playVideo, and startVideoPlayback starts it only after
 * onPrepared and a non-zero onVideoSizeChanged have both set their flags. All three buttons go
 * through onClick, and mIsVideoPaused lets the next play resume the existing player instead of
 * resetting it. onPause and onDestroy release the one shared MediaPlayer and clear the size and
 * readiness state.
 */
package com.norvabex.androidsdk;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.androidsdk.Utilities.Utils;

public class AudioVideoPlayer extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener
{

	private static final String TAG = "MediaPlayerDemo";
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * One player serves both modes. It is null before the first play and after releaseMediaPlayer,
	 * and each play path creates it again when it is null.
	 */
	private MediaPlayer mMediaPlayer;
	private TextView txtPlayStatus;
	private  SurfaceView mPreview;
	private  SurfaceHolder holder;
	private  ImageButton btnPlay;
	private ImageButton btnPause;
	private ImageButton btnStop;
	private String path;

	/**
	 * These codes are compared against the EXTRA_RESOURCE_TYPE extra in onCreate. Any other value,
	 * including the 0 that getInt returns when the extra is absent, matches no case and starts
	 * nothing.
	 */
	public static final int LOCAL_AUDIO = 1;
	public static final int LOCAL_VIDEO = 4;
	public static final int STREAM_VIDEO = 5;
	
	// extras
	Bundle extras;

	// resource details
	public static final String EXTRA_RESOURCE_TYPE = "AudioVideoPlayer_EXTRA_RESOURCE_TYPE";
	public static final String EXTRA_RESOURCE_PATH = "AudioVideoPlayer_EXTRA_RESOURCE_PATH";

	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private boolean mIsVideoPaused = false;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);		
		setContentView(Utils.getResourseIdByName(this.getPackageName(), "layout", "audio_video_player"));
		txtPlayStatus = (TextView) findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "txtPlayStatus"));
		btnPlay = (ImageButton)findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "btnPlayAudio"));
		btnPause = (ImageButton)findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "btnPauseAudio"));
		btnStop = (ImageButton)findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "btnStopAudio"));

		btnPlay.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnStop.setOnClickListener(this);

		// get bundle extras
		extras = getIntent().getExtras();

		mPreview = (SurfaceView) findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "surface"));

		// extract the information we need
		int restype = extras.getInt(EXTRA_RESOURCE_TYPE);
		path = extras.getString(EXTRA_RESOURCE_PATH);

		switch (restype)
		{
			case LOCAL_AUDIO:
				playAudio();

				break;
			case LOCAL_VIDEO:
				// video playback starts once the surface has been created
				holder = mPreview.getHolder();
				holder.addCallback(AudioVideoPlayer.this);
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				break;
			case STREAM_VIDEO:
				break;
		}
	}

	private void playVideo()
	{
		// Clearing the flags first keeps a size or prepared report from an earlier run from
		// starting this one early.
		doCleanUp();
		try
		{
			// Only the empty string is caught here, and the method then returns before any player
			// is created or touched.
			if ("".equals(path))
			{
				// Tell the user to provide a media file URL.
				Toast.makeText(
						AudioVideoPlayer.this,
						"Please edit MediaPlayerDemo_Video Activity, " + "and set the path variable to your media file path."
								+ " Your media file must be stored on sdcard.", Toast.LENGTH_LONG).show();

				return;
			}
			
			// A new player is built when none exists. An existing one is either resumed or reset
			// to its idle state, since MediaPlayer accepts setDataSource only while idle.
			if(mMediaPlayer == null)
				mMediaPlayer = new MediaPlayer();
			else
			{
				// resume a paused video instead of restarting it
				if(mIsVideoPaused)
				{
					mMediaPlayer.start();
					mIsVideoPaused = false;
					return;
				}
				else
					mMediaPlayer.reset();
			}

			mMediaPlayer.setDataSource(AudioVideoPlayer.this, Uri.parse(path));
			// holder is assigned only in the LOCAL_VIDEO branch of onCreate. Audio reaches
			// playVideo only while paused, so it returns at the resume step above.
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepare();
			mMediaPlayer.setOnBufferingUpdateListener(AudioVideoPlayer.this);
			mMediaPlayer.setOnCompletionListener(AudioVideoPlayer.this);
			mMediaPlayer.setOnPreparedListener(AudioVideoPlayer.this);
			mMediaPlayer.setOnVideoSizeChangedListener(AudioVideoPlayer.this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		catch (Exception e)
		{
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Pauses only while a player is playing and marks the pause so the next playVideo resumes. An
	 * IllegalStateException leaves the flag unchanged.
	 */
	private void pause()
	{
		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			try
			{
				mMediaPlayer.pause();
				mIsVideoPaused = true;
			}
			catch(IllegalStateException e)
			{

			}
		}
	}

	/**
	 * Unlike playVideo, this has no resume branch: an existing player is always reset and the file
	 * is played from the start. start follows prepare at once because audio needs no surface or
	 * size report.
	 */
	private void playAudio()
	{
		try
		{
			if ("".equals(path))
			{
				// Tell the user to provide a media file URL.
				Toast.makeText(AudioVideoPlayer.this,
						"Please edit MediaPlayer_Audio Activity, " + "and set the path variable to your audio file path."
								+ " Your audio file must be stored on sdcard.", Toast.LENGTH_LONG).show();
			}

			if (mMediaPlayer == null)
			{
				mMediaPlayer = new MediaPlayer();
			}
			else
			{
				mMediaPlayer.reset();
			}
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			// The status text changes only after start returns; an exception skips it and leaves
			// the previous text.
			txtPlayStatus.setText(getResources().getString(Utils.getResourseIdByName(this.getPackageName(), "string", "playing_audio")));
		}
		catch (Exception e)
		{
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent)
	{
		Utils.printLog(TAG, "onBufferingUpdate percent:" + percent, 'd');

	}

	public void onCompletion(MediaPlayer arg0)
	{
		Utils.printLog(TAG, "onCompletion called", 'd');
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		Utils.printLog(TAG, "onVideoSizeChanged called", 'v');
		// A zero dimension leaves mIsVideoSizeKnown false, so playback keeps waiting for a later
		// valid report.
		if (width == 0 || height == 0)
		{
			Utils.printLog(TAG, "invalid video width(" + width + ") or height(" + height + ")", 'e');
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		// Example: if onPrepared already ran and a 640x360 report arrives now, both flags are true
		// and playback starts here with that size.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
		{
			startVideoPlayback();
		}
	}

	public void onPrepared(MediaPlayer mediaplayer)
	{
		mIsVideoReadyToBePlayed = true;

		// Whichever of onPrepared and onVideoSizeChanged comes second starts playback; the first
		// one only sets its flag.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
		{
			startVideoPlayback();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k)
	{
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
	}

	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
		// Each surface creation calls playVideo. After onPause has released the player, this
		// builds and prepares a new one from the start.
		playVideo();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		releaseMediaPlayer();
		doCleanUp();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// When onPause already ran, releaseMediaPlayer finds a null field and does nothing, so the
		// repeat here changes nothing.
		releaseMediaPlayer();
		doCleanUp();
	}

	private void releaseMediaPlayer()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			// Nulling the field makes later calls create a new player rather than touch a released
			// one, which has no pause to resume.
			mMediaPlayer = null;
			mIsVideoPaused = false;
		}
	}

	private void doCleanUp()
	{
		// Resets only size and readiness; the player and mIsVideoPaused are left to
		// releaseMediaPlayer.
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback()
	{
		Utils.printLog(TAG, "startVideoPlayback", 'v');
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
	}

	@Override
	public void onClick(View view)
	{
		// Stop closes the screen, and onPause and onDestroy then release the player. Audio sends no
		// video size to wait for, so unless paused it is played at once.
		if(view == btnPlay && extras.getInt(EXTRA_RESOURCE_TYPE) == LOCAL_AUDIO && !mIsVideoPaused)
			playAudio();
		else if(view == btnPlay)
			playVideo();
		else if(view == btnPause)
			pause();
		else if(view == btnStop)
			finish();
	}
}
