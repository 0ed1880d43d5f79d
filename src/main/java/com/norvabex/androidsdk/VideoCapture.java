/*
 * Launches the camera app's video capture, then passes its outcome on as this screen's own result
 * and closes.
 */
package com.norvabex.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Records a video with the device's camera app and returns RESULT_OK with the video's Uri as the
 * result's data; a cancelled or failed recording returns RESULT_CANCELED.
 */
public class VideoCapture extends Activity
{
	private static final int RECORD_VIDEO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only on a fresh start: when the screen is recreated, the capture already launched still
		// reports to onActivityResult, so launching again would open a second recording.
		if (savedInstanceState == null)
			startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), RECORD_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK code and an OK result without a Uri both count as cancelled.
		if (resultCode == RESULT_OK && data != null && data.getData() != null)
			setResult(RESULT_OK, new Intent().setData(data.getData()));
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}
