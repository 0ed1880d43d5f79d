/*
 * Shows one image, loaded through Utils.setImage from the EXTRA_IMAGE_URL string extra, with the
 * EXTRA_TITLE extra as its caption. closeClicked only finishes the activity; its View parameter is
 * the shape a layout onClick attribute calls.
 */
package com.norvabex.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.Utils;

public class ImagePreview extends Activity
{

	/**
	 * Callers put the image address and title into the starting intent under these keys.
	 */
	public static final String EXTRA_IMAGE_URL = "SurveySwipeActivity_EXTRA_IMAGE_URL";
	public static final String EXTRA_TITLE = "SurveySwipeActivity_EXTRA_TITLE";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(Utils.getResourseIdByName(this.getPackageName(), "layout", "image_preview_activity"));

		ImageView imgPreview = (ImageView) findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "imgPreview"));
		TextView txtPreviewTitle = (TextView) findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "txtPreviewTitle"));

		Utils.setImage(getIntent().getStringExtra(EXTRA_IMAGE_URL), imgPreview, ImagePreview.this);

		txtPreviewTitle.setText(getIntent().getStringExtra(EXTRA_TITLE));

		super.onCreate(savedInstanceState);
	}

	public void closeClicked(View view)
	{
		this.finish();
	}

}
