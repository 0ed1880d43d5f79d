/*
 * Inflates the thanks layout by resource name through Utils, then shows the report text view only
 * when the launching intent carries a non-empty reportURL; otherwise the view keeps the visibility
 * the layout gives it.
 */
package com.norvabex.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.Utils;

/**
 * Shown after a survey is submitted: thanks the panel member and, when the survey has a report,
 * shows its link from the "reportURL" extra.
 */
public class ThanksAcitivty extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourseIdByName(this.getPackageName(), "layout", "thanks_activity"));

		String reportURL = getIntent().getStringExtra("reportURL");
		TextView txtReport = (TextView) findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "txtReportURL"));
		if (!Utils.stringIsNullOrEmpty(reportURL))
		{
			txtReport.setText(reportURL);
			txtReport.setVisibility(View.VISIBLE);
		}
	}
}
