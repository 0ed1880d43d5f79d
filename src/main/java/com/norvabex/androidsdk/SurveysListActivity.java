/*
 * Lists surveys for a panel member and opens one for completion. onCreate stores the member ID and
 * API key extras in Constants. When the member ID check and Utils.isNetworkAvailable pass, it runs
 * GetSurveysTask; otherwise it shows a toast and finishes. The task reports through
 * asyncTaskCompleted with two lists, available and completed: the completed list is sorted newest
 * first, and the available one is shown by the inner adapter, or a no-survey text appears when it
 * is empty. Tapping a row opens TakeSurvey for a result, and an OK result reruns the task through
 * refreshSurveys. onResume styles the container, list and title bar from the static settings
 * classes.
 */
package com.norvabex.androidsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.androidsdk.Utilities.Constants;
import com.norvabex.androidsdk.Utilities.NavigationBarSettings;
import com.norvabex.androidsdk.Utilities.SurveyListSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.asynchTasks.GetSurveysTask;
import com.norvabex.androidsdk.asynchTasks.SurveySwipeAsyncTask;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.service.SwipeAsynchTaskStatus;

import java.util.ArrayList;
import java.util.List;

public class SurveysListActivity extends Activity implements SurveySwipeAsyncTask.ISurveySwipeAsyncTaskListener<List<Survey>[]>
{

	/**
	 * asyncTaskCompleted acts only when the sender is this same instance. The field is nulled
	 * after a successful load, so refreshSurveys then starts a new task without cancelling
	 * anything.
	 */
	private GetSurveysTask getSurveysTask;
	private RelativeLayout mContainerLayout;
	private ListView mSurveyListView;
	private Activity mApplicationContext;
	/**
	 * This list backs both the adapter and the row click listener, so a row position indexes it
	 * directly.
	 */
	private List<Survey> available;
	private RelativeLayout mTitleLayout;
	private TextView mTitleBatText;
	private static final int TAKE_SURVEY_REQUEST = 5555;

	@Override
	public void asyncTaskCompleted(Object sender, List<Survey>[] result, boolean hadError)
	{
		// Results from a task that refreshSurveys has since replaced fail this check and are
		// dropped.
		if (sender == getSurveysTask)
		{
			if (!hadError)
			{
				// A null result returns without clearing getSurveysTask, so the old task stays in
				// the field.
				if (result == null)
					return;
				// Index 0 holds the available surveys and index 1 the completed ones; only the
				// first is listed.
				available = result[0];
				List<Survey> completed = new ArrayList<Survey>();

				// sort completed surveys by completion date, newest first
				for (int i = 0; i < result[1].size(); i++)
				{
					Long timeStamp = result[1].get(i).getCompletedDate().getTime();
					Survey newSurvey = result[1].get(i);
					int j;
					for (j = 0; j < completed.size(); j++)
					{
						Survey completedSurvey = completed.get(j);
						if (timeStamp > completedSurvey.getCompletedDate().getTime())
							break;
					}
					// j equals the list size when no older survey was found, so the survey is
					// appended last.
					if (completed.size() <= j)
					{
						completed.add(newSurvey);
					}
					else
					{
						completed.add(j, newSurvey);
					}
				}
				// The sorted list replaces the second entry of the array the task passed in.
				result[1] = completed;
				// A fresh adapter is set on each successful load; an empty list hides the
				// ListView.
				if (available.size() > 0)
				{
					mSurveyListView.setVisibility(View.VISIBLE);
					SurveyListAdapter surveyListAdapter = new SurveyListAdapter(available);
					mSurveyListView.setAdapter(surveyListAdapter);
				}
				else
				{
					mSurveyListView.setVisibility(View.GONE);
				}

				TextView textView = (TextView) findViewById(Utils.getResourseIdByName(getApplicationContext().getPackageName(), "id", "no_survey_text"));
				// The no-survey text is shown exactly when the list is hidden.
				textView.setVisibility(available.size() > 0 ? View.GONE : View.VISIBLE);

				getSurveysTask = null;
			}
			else
			{
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(Utils.getResourseIdByName(this.getPackageName(), "layout", "surveys_list_activity"));

		mContainerLayout = (RelativeLayout) findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "survey_list_container"));

		mSurveyListView = (ListView) findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "surveys_list"));

		Constants.setContext(this.getApplicationContext());
		mApplicationContext = this;

		// The shared title bar is reused with both side buttons hidden and a fixed title.
		mTitleLayout = (RelativeLayout) findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "survey_title_bar"));
		((Button) mTitleLayout.findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "left_button"))).setVisibility(View.GONE);
		((Button) mTitleLayout.findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "right_button"))).setVisibility(View.GONE);
		mTitleBatText = ((TextView) mTitleLayout.findViewById(Utils.getResourseIdByName(this.getPackageName(), "id", "title_text")));
		mTitleBatText.setText("Surveys");

		// Both extras arrive as strings. Long.parseLong throws NumberFormatException for text that
		// is not a whole number.
		String panleMembrId = getIntent().getStringExtra("panelMemberID");
		String panelApiKey = getIntent().getStringExtra("panelApiKey");

		// A missing or empty extra leaves the value already held in Constants in place.
		if (!Utils.stringIsNullOrEmpty(panleMembrId))
		{
			Constants.setPanelMemberID(Long.parseLong(panleMembrId));
		}
		if (!Utils.stringIsNullOrEmpty(panelApiKey))
		{
			Constants.setApiKey(panelApiKey);
		}

		if (!Utils.stringIsNullOrEmpty(Constants.getPanelMemberID() + "") && Utils.isNetworkAvailable())
		{
			getSurveysTask = new GetSurveysTask(SurveysListActivity.this, SurveysListActivity.this, Constants.getPanelMemberID());
			getSurveysTask.setIsActive(true);
			getSurveysTask.setShowProgress(true);
			getSurveysTask.execute();
		}
		else
		{
			// This Toast.makeText overload takes a string resource ID, looked up by name like the
			// layouts.
			Toast.makeText(this, Utils.getResourseIdByName(this.getPackageName(), "string", "error_network_notavailable"), Toast.LENGTH_LONG).show();
			finish();
		}

		mSurveyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Positions map straight into available, the same list the adapter shows; a null
				// entry does nothing.
				Survey survey = available.get(position);

				if (survey == null)
					return;
				takeSurvey(survey);
			}
		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Styling is reapplied on every resume, so settings changed while the screen was away show
		// when it returns.
		applySettings();
	}

	/**
	 * View.setBackground(Drawable) needs API level 16, which is what the lint suppression covers.
	 */
	@SuppressLint("NewApi")
	private void applySettings()
	{
		// set container layout settings
		if (SurveyListSettings.getSurveyBackgroundDrawable() != null)
		{
			mContainerLayout.setBackground(SurveyListSettings.getSurveyBackgroundDrawable());
		}
		else if (SurveyListSettings.getSurveyBackgroundColor()[0] != (int) 0 || SurveyListSettings.getSurveyBackgroundColor()[1] != (int) 0
				|| SurveyListSettings.getSurveyBackgroundColor()[2] != (int) 0)
		{
			mContainerLayout.setBackgroundColor(Color.rgb(SurveyListSettings.getSurveyBackgroundColor()[0], SurveyListSettings.getSurveyBackgroundColor()[1],
					SurveyListSettings.getSurveyBackgroundColor()[2]));
		}

		// The same rule applies to the list: a drawable first, then a colour with a non-zero
		// component.
		if (SurveyListSettings.getSurveyListBackground() != null)
		{
			mSurveyListView.setBackground(SurveyListSettings.getSurveyListBackground());
		}
		else if (SurveyListSettings.getSurveyListBackgroundColor()[0] != (int) 0 || SurveyListSettings.getSurveyListBackgroundColor()[1] != (int) 0
				|| SurveyListSettings.getSurveyListBackgroundColor()[2] != (int) 0)
		{
			mSurveyListView.setBackgroundColor(Color.rgb(SurveyListSettings.getSurveyListBackgroundColor()[0], SurveyListSettings.getSurveyListBackgroundColor()[1],
					SurveyListSettings.getSurveyListBackgroundColor()[2]));
		}

		// set title layout settings
		if (NavigationBarSettings.getNavigationDrawable() != null)
		{
			mTitleLayout.setBackground(NavigationBarSettings.getNavigationDrawable());
		}
		else if (NavigationBarSettings.getNavigationBarColor()[0] != (int) 0 || NavigationBarSettings.getNavigationBarColor()[1] != (int) 0
				|| NavigationBarSettings.getNavigationBarColor()[2] != (int) 0)
		{
			mTitleLayout.setBackgroundColor(Color.rgb(NavigationBarSettings.getNavigationBarColor()[0], NavigationBarSettings.getNavigationBarColor()[1],
					NavigationBarSettings.getNavigationBarColor()[2]));
		}
		// Text colour and size use zero as unset, so black text and size 0 leave the layout's
		// values.
		if (NavigationBarSettings.getNavigationBarTextColor()[0] != (int) 0 || NavigationBarSettings.getNavigationBarTextColor()[1] != (int) 0
				|| NavigationBarSettings.getNavigationBarTextColor()[2] != (int) 0)
			mTitleBatText.setTextColor(Color.rgb(NavigationBarSettings.getNavigationBarTextColor()[0], NavigationBarSettings.getNavigationBarTextColor()[1],
					NavigationBarSettings.getNavigationBarTextColor()[2]));

		if (NavigationBarSettings.getNavigationBarTextSize() != (int) 0)
		{
			mTitleBatText.setTextSize(NavigationBarSettings.getNavigationBarTextSize());
		}

		if (NavigationBarSettings.getNavigationTextTypeface() != null)
		{
			mTitleBatText.setTypeface(NavigationBarSettings.getNavigationTextTypeface());
		}
	}

	/**
	 * Only surveys with at least one section open TakeSurvey; a survey with none is ignored
	 * without feedback.
	 */
	private void takeSurvey(Survey survey)
	{
		List<Section> sections = survey.getSections();
		if (sections.size() > 0)
		{
			Intent intent = new Intent(this, TakeSurvey.class);
			intent.putExtra("surveys", survey);
			// The request code lets onActivityResult recognise this screen's return.
			this.startActivityForResult(intent, TAKE_SURVEY_REQUEST);
		}
	}

	/**
	 * getItem returns null and getItemId returns 0, so rows are identified only by position, as
	 * the click listener does.
	 */
	private class SurveyListAdapter extends BaseAdapter
	{
		List<Survey> surveyList;

		public SurveyListAdapter(List<Survey> list)
		{
			surveyList = list;
		}

		@Override
		public int getCount()
		{
			int length = 0;
			length = surveyList.size();
			return length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Caches a row's child views in its tag, so findViewById runs only when a row is first
		 * inflated.
		 */
		class ViewHolder
		{
			TextView	   surveyHeader;
			TextView	   surveySubTitle;
			TextView       surveyTimeStamp;
			ImageView	   survyeIcon;

		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			Survey listItem;

			ViewHolder holder = null;
			// Fonts, sizes and colours are applied only when a row is inflated. A recycled row
			// therefore keeps the styling it was created with, even if the settings change later.
			if (convertView == null)
			{
				convertView = mApplicationContext.getLayoutInflater().inflate(Utils.getResourseIdByName(getPackageName(), "layout", "survey_list_item"), null);
				holder = new ViewHolder();

				holder.surveyHeader = (TextView) convertView.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "surveyHeader"));
				holder.surveySubTitle = (TextView) convertView.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "surveySubtitle"));
				holder.survyeIcon = (ImageView) convertView.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "surveyIcon"));
				holder.surveyTimeStamp = (TextView) convertView.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "surveyTimeStamp"));

				// set settings values
				if (SurveyListSettings.getSurveyTitleFont() != null)
					holder.surveyHeader.setTypeface(SurveyListSettings.getSurveyTitleFont());

				if (SurveyListSettings.getSurveyTitleTextSize() != (int) 0)
					holder.surveyHeader.setTextSize(SurveyListSettings.getSurveyTitleTextSize());

				// The zero-means-unset colour rule from applySettings applies here too.
				if (SurveyListSettings.getSurveyTitleColor()[0] != (int) 0 || SurveyListSettings.getSurveyTitleColor()[1] != (int) 0
						|| SurveyListSettings.getSurveyTitleColor()[2] != (int) 0)
				{
					holder.surveyHeader.setTextColor(Color.rgb(SurveyListSettings.getSurveyTitleColor()[0], SurveyListSettings.getSurveyTitleColor()[1],
							SurveyListSettings.getSurveyTitleColor()[2]));
				}

				if (SurveyListSettings.getSurveySubTitleFont() != null)
					holder.surveySubTitle.setTypeface(SurveyListSettings.getSurveySubTitleFont());

				if (SurveyListSettings.getSurveySubTitleTextSize() != (int) 0)
					holder.surveySubTitle.setTextSize(SurveyListSettings.getSurveySubTitleTextSize());

				if (SurveyListSettings.getSurveySubTitleColor()[0] != (int) 0 || SurveyListSettings.getSurveySubTitleColor()[1] != (int) 0
						|| SurveyListSettings.getSurveySubTitleColor()[2] != (int) 0)
				{
					holder.surveySubTitle.setTextColor(Color.rgb(SurveyListSettings.getSurveySubTitleColor()[0], SurveyListSettings.getSurveySubTitleColor()[1],
							SurveyListSettings.getSurveySubTitleColor()[2]));
				}
				// set tag of view holder to be read when getting the view later on
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			listItem = surveyList.get(pos);

			// A null entry returns the row unfilled, so a recycled row still shows the previous
			// survey's text.
			if (listItem == null)
			{
				return convertView;
			}

			if (holder == null)
			{
				holder.surveyHeader = (TextView) convertView.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "surveyHeader"));
				holder.surveySubTitle = (TextView) convertView.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "surveySubtitle"));
				holder.survyeIcon = (ImageView) convertView.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "surveyIcon"));
				holder.surveyTimeStamp = (TextView) convertView.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "surveyTimeStamp"));

			}

			String title = listItem.getTitle();
			String subtitle = listItem.getSubtitle();
			holder.surveyHeader.setText(title);
			holder.surveySubTitle.setText(subtitle);
			// Only history surveys with a formatted date show one. Other rows are set to empty
			// text, so a recycled row drops an earlier date.
			if (listItem.isHistory() && !Utils.stringIsNullOrEmpty(listItem.getFormatedCompletedDate()))
			{
				holder.surveyTimeStamp.setText(listItem.getFormatedCompletedDate());
			}
			else
			{
				holder.surveyTimeStamp.setText("");
			}
			String imageUrl = listItem.getLogoURL();
			// The icon is reloaded on every bind, because the row may be recycled from another
			// survey.
			Utils.setImage(imageUrl, holder.survyeIcon, mApplicationContext);
			return convertView;
		}
	}

	/**
	 * While a task is still loading, the call does nothing. Otherwise any earlier task is
	 * cancelled and a new one runs with the given progress setting.
	 */
	private void refreshSurveys(boolean isShowProgress)
	{
		if (getSurveysTask != null)
		{
			if (getSurveysTask.getTaskStatus() == SwipeAsynchTaskStatus.StateLoading)
				return;
			getSurveysTask.cancelTask();
			getSurveysTask = null;
		}

		getSurveysTask = new GetSurveysTask(SurveysListActivity.this, SurveysListActivity.this, Constants.getPanelMemberID());
		getSurveysTask.setIsActive(true);
		getSurveysTask.setShowProgress(isShowProgress);
		getSurveysTask.execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from TakeSurvey reloads the lists, with the progress indicator
		// shown.
		if (requestCode == TAKE_SURVEY_REQUEST && resultCode == RESULT_OK)
		{
			refreshSurveys(true);
		}
	}
}
