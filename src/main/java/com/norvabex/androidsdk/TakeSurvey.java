/*
 * Runs one survey session on screen: the survey either arrives serialized in the launch extras or
 * is fetched by GetSurveyTask, then its sections are shown one at a time through per-type
 * ISurveyUI editors. A Rhino script engine, created only when the survey has logic, decides
 * show/hide skips, branching targets, piping preprocessing, custom variables and scores. Next
 * saves the editor's input into the section, sends a partial submission and moves forward, while
 * Back pops a history stack and clears the abandoned section's answers. The last section, or a
 * branch that leads nowhere, triggers one final SubmitSurveyAsyncTask, whose completion opens the
 * thanks screen. Lifecycle methods pair location registration and the audio player with resume and
 * pause.
 */
package com.norvabex.androidsdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.androidsdk.Utilities.Constants;
import com.norvabex.androidsdk.Utilities.NavigationBarSettings;
import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.SurveyListSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.asynchTasks.AudioPlayer;
import com.norvabex.androidsdk.asynchTasks.GetSurveyTask;
import com.norvabex.androidsdk.asynchTasks.SubmitSurveyAsyncTask;
import com.norvabex.androidsdk.asynchTasks.SurveySwipeAsyncTask;
import com.norvabex.androidsdk.interfaces.ILocationParticipant;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.locationservice.LocationReceiver;
import com.norvabex.androidsdk.locationservice.LocationService;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.service.RhinoJavaScript;
import com.norvabex.androidsdk.surveys.AudioFileUpload;
import com.norvabex.androidsdk.surveys.BarcodeQuestion;
import com.norvabex.androidsdk.surveys.ConjointDescreteChoice;
import com.norvabex.androidsdk.surveys.ConjointMaxDiff;
import com.norvabex.androidsdk.surveys.ConstantSumQuestion;
import com.norvabex.androidsdk.surveys.ContactInfoQuestion;
import com.norvabex.androidsdk.surveys.DateTimeQuestion;
import com.norvabex.androidsdk.surveys.DescriptionQuestion;
import com.norvabex.androidsdk.surveys.DraggableRankedOrderQuestion;
import com.norvabex.androidsdk.surveys.DynamicLookUpTable;
import com.norvabex.androidsdk.surveys.Ethnography;
import com.norvabex.androidsdk.surveys.EthnographyQuestion;
import com.norvabex.androidsdk.surveys.FileUpload;
import com.norvabex.androidsdk.surveys.FreeFormQuestion;
import com.norvabex.androidsdk.surveys.MatrixQuestion;
import com.norvabex.androidsdk.surveys.MatrixTypeQuestions;
import com.norvabex.androidsdk.surveys.MicropanelRecruitment;
import com.norvabex.androidsdk.surveys.NotSupportedQuestion;
import com.norvabex.androidsdk.surveys.NpsQuestion;
import com.norvabex.androidsdk.surveys.ReferenceValidatedDataQuestion;
import com.norvabex.androidsdk.surveys.SelectImage;
import com.norvabex.androidsdk.surveys.SelectManyQuestion;
import com.norvabex.androidsdk.surveys.SideBySideMatrixQuestion;
import com.norvabex.androidsdk.surveys.SignatureQuestion;
import com.norvabex.androidsdk.surveys.SingalSelectRadioButton;
import com.norvabex.androidsdk.surveys.SmartValidatoreQuestios;
import com.norvabex.androidsdk.surveys.SmileyMultiple;
import com.norvabex.androidsdk.surveys.StarRattingQuestion;
import com.norvabex.androidsdk.surveys.TimerQuestion;
import com.norvabex.androidsdk.surveys.TubePulseQuestion;
import com.norvabex.androidsdk.surveys.VideoFileUpload;
import com.norvabex.androidsdk.widgets.LinearLayoutEx;
import com.norvabex.androidsdk.widgets.ScrollViewEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;

/**
 * Acts as the listener for the fetch task, the submit task, location updates and the action-bar
 * buttons, so every one of those callbacks arrives on this activity.
 */
public class TakeSurvey extends SwipeSdkBaseActivity
		implements SurveySwipeAsyncTask.ISurveySwipeAsyncTaskListener<Void>, ILocationParticipant,
		View.OnClickListener, GetSurveyTask.GetSurveyTaskCompletedListener {
	private GetSurveyTask getSurveyTask;
	private RelativeLayout actionBar;
	private TextView mActionBarTitle;
	private Survey survey;
	private Button nextSectionBtn;
	/**
	 * Index of the section on screen; it is saved across recreation and drives isFirst, isLast,
	 * partial submits and score keys.
	 */
	private int currentSectionIndex = 0;
	/**
	 * Start time in milliseconds, kept across recreation so the final time taken covers the whole
	 * session.
	 */
	private long surveyStartedAtMili = 0;
	private ISurveyUI currentEditor;
	/**
	 * Stays null for a survey without logic; each script call below sits in a try block whose
	 * catch absorbs the resulting NullPointerException.
	 */
	private RhinoJavaScript jsEngine;
	/**
	 * Indexes of sections moved past with Next, plus the starting one; the left button pops one
	 * entry per step back and finishes the activity once the list is empty.
	 */
	private ArrayList<Integer> sectionIndexes = new ArrayList<Integer>();
	private Button mLeftButton;
	private Button mRightButton;
	/**
	 * Section indexes pushed on every forward display; Back pops them, so a branch that jumped
	 * from section 2 to 7 returns to 2 rather than 6.
	 */
	private Stack<Integer> questionIndexHistroy = new Stack<Integer>();
	/**
	 * Editors cached by "type_subtype" so a later section of the same kind reuses the same editor
	 * object.
	 */
	private HashMap<String, ISurveyUI> surveyUIMap = new HashMap<String, ISurveyUI>();
	/**
	 * The upload editor most recently created; results of file-pick and take-picture activities
	 * are routed to it.
	 */
	private FileUpload uploadEditor;
	/**
	 * Request code for the camera capture whose photo goes to the ethnography editor, kept apart
	 * from PICK_FILE and TAKE_PICTURE.
	 */
	public static final int IMAGE_CAPTURED = 35;
	public static final int PICK_FILE = 1;
	public static final int TAKE_PICTURE = 2;
	private AudioPlayer audioPlayerTask;
	/**
	 * Where the camera app writes the photo; set just before launching the capture and read back
	 * in onActivityResult.
	 */
	private Uri photoURI;
	private EthnographyQuestion ethnoEditor;
	private TextView mTitleBatText;
	private TextView mErrorMessages;
	/**
	 * Filled by the first location update, or by a last-known-location lookup at final save when
	 * no update has come.
	 */
	private Location receivedLocation = null;
	private LocationService locationService;
	/**
	 * Non-null only while a final submission is in flight; save checks it so the survey is
	 * submitted once at a time.
	 */
	private SubmitSurveyAsyncTask submitSurveyAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resources are resolved by name through Utils, so the layout and every id below are
		// looked up at run time rather than through R constants.
		setContentView(Utils.getResourseIdByName(getPackageName(), "layout", "take_survey_activity"));

		mErrorMessages = (TextView) findViewById(
				Utils.getResourseIdByName(getPackageName(), "id", "error_msg_textview"));

		// Set before the saved-state check so a restored start time replaces it and a fresh launch
		// keeps it.
		surveyStartedAtMili = Calendar.getInstance().getTimeInMillis();

		if (savedInstanceState != null) {
			currentSectionIndex = savedInstanceState.getInt("currentSectionIndex", 0);
			surveyStartedAtMili = savedInstanceState.getLong("surveyStartedAtMili", surveyStartedAtMili);
		}

		actionBar = (RelativeLayout) findViewById(
				Utils.getResourseIdByName(getPackageName(), "id", "take_survey_title_bar"));

		// The same title_text id is looked up again for mTitleBatText, so both fields refer to one
		// view.
		mActionBarTitle = (TextView) actionBar
				.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "title_text"));

		mLeftButton = (Button) actionBar
				.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "left_button"));

		mLeftButton.setOnClickListener(this);

		mRightButton = (Button) actionBar
				.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "right_button"));

		mRightButton.setOnClickListener(this);

		mTitleBatText = (TextView) actionBar
				.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "title_text"));

		scrollingContainer = (ScrollViewEx) findViewById(Utils.getResourseIdByName(getPackageName(), "id",
				"scrollingSurveyUIContainer"));

		nonscrollingContainer = (LinearLayoutEx) findViewById(Utils.getResourseIdByName(getPackageName(), "id",
				"nonScrollingSurveyUIContainer"));

		// Both containers stay hidden until renderSection shows the one the current editor needs.
		scrollingContainer.setVisibility(View.GONE);
		nonscrollingContainer.setVisibility(View.GONE);

		Constants.setContext(getApplicationContext());
		// Location updates start here; onLocationUpdate stops the receiver after the first fix.
		LocationReceiver.startService(this, this);
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			String surveyID = getIntent().getStringExtra("surveyID");
			String apiKey = getIntent().getStringExtra("panelApiKey");
			String panleMembrId = getIntent().getStringExtra("panelMemberID");

			// Long.parseLong throws NumberFormatException for a non-numeric extra, which would end
			// onCreate with an exception.
			if (!Utils.stringIsNullOrEmpty(panleMembrId))
				Constants.setPanelMemberID(Long.parseLong(panleMembrId));

			if (!Utils.stringIsNullOrEmpty(apiKey))
				Constants.setApiKey(apiKey);

			if (!Utils.stringIsNullOrEmpty(surveyID))
				Constants.setSurveyID(Long.parseLong(surveyID));

			// Without a survey ID the whole survey must be in the extras under "surveys"; with
			// one, it is fetched and display begins in getSurveyAsyncTaskCompleted.
			if (Utils.stringIsNullOrEmpty(surveyID)) {
				survey = (Survey) bundle.getSerializable("surveys");
				try {
					// The script engine must exist before the first section is shown, because
					// showUIForSection runs show/hide and preprocessor scripts.
					if (survey.hasLogic()) {
						jsEngine = new RhinoJavaScript();
						jsEngine.surveyInit(survey.getLogic());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showUIForSection(currentSectionIndex, true);
				// The starting section is recorded so the first Back from section two still finds
				// an entry to remove.
				sectionIndexes.add(currentSectionIndex);
				checkUnsupportedQuestion(survey);
			} else {
				if (Utils.isNetworkAvailable() == true) {
					getSurveyTask = new GetSurveyTask(this, Constants.getSurveyID(), Constants.getPanelMemberID(),
							this);
					getSurveyTask.setIsActive(true);
					getSurveyTask.setShowProgress(true);
					getSurveyTask.execute();
				} else {
					Toast.makeText(this,
							Utils.getResourseIdByName(getPackageName(), "string", "error_network_notavailable"),
							Toast.LENGTH_LONG).show();
					// The activity cannot work offline, so it closes right after the toast.
					finish();
				}
			}
		} else {
			// With no extras at all, the IDs already held in Constants are used for the fetch.
			if (Utils.isNetworkAvailable() == true) {
				getSurveyTask = new GetSurveyTask(this, Constants.getSurveyID(), Constants.getPanelMemberID(), this);
				getSurveyTask.setIsActive(true);
				getSurveyTask.setShowProgress(true);
				getSurveyTask.execute();
			} else {
				Toast.makeText(this,
						Utils.getResourseIdByName(getPackageName(), "string", "error_network_notavailable"),
						Toast.LENGTH_LONG).show();
				finish();
			}
		}

		// The Next button is looked up after the section display above; applySettings needs it and
		// therefore comes last.
		nextSectionBtn = (Button) findViewById(Utils.getResourseIdByName(getPackageName(), "id", "next_button"));
		nextSectionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(v);
				onNextButtonClick();
			}
		});

		applySettings();
	}

	/**
	 * Shows one dialog listing every section whose rendered type is 500, the code renderSection
	 * maps to NotSupportedQuestion. Each entry starts with the 1-based position, so the third
	 * section appears as "3/" before its bold label and question text. The dialog only informs;
	 * its single button dismisses it and the survey continues.
	 */
	private void checkUnsupportedQuestion(Survey mSurvey) {
		int notSupportedCount = 0;
		List<Section> sections = survey.getSections();
		int sectionIndex = 0;
		if (sections.size() > 0) {
			StringBuilder temp = new StringBuilder();
			for (Section section : sections) {
				sectionIndex++;
				int type = Utils.renderSectionType(section);
				// Counting from 1 happens before the check, so positions match what the user sees
				// in the progress title.
				if (type == 500) {
					notSupportedCount++;
					temp.append(sectionIndex + "/<b>" + Utils.checkUnsupportedQuestion(section) + ":</b>"
							+ section.getDisplayQuestionText() + "<br><br>");
				}
			}
			if (notSupportedCount > 0) {
				final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
				alt_bld.setMessage(Html.fromHtml(temp.toString())).setCancelable(false)
						.setTitle(getResources().getString(
								Utils.getResourseIdByName(getPackageName(), "string", "unsupported_questions_msg"),
								notSupportedCount))
						.setNegativeButton(getResources()
								.getString(Utils.getResourseIdByName(getPackageName(), "string", "continue_text")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		}
	}

	/**
	 * Copies the static NavigationBarSettings and SurveyListSettings values onto the views,
	 * changing only the properties that were set. A null drawable, a zero text size or an RGB
	 * triple of all zeros counts as not set. For example {0, 0, 1} produces a near-black
	 * background, while {0, 0, 0} leaves the layout's own background, so pure black cannot be
	 * chosen through the colour arrays. A drawable takes precedence over a colour.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void applySettings() {

		nextSectionBtn.setText(NavigationBarSettings.getNextSectionButtonText());
		if (NavigationBarSettings.getNextSectionBtnDrawable() != null) {
			nextSectionBtn.setBackground(NavigationBarSettings.getNextSectionBtnDrawable());
		}

		if (!NavigationBarSettings.isShowBackButton()) {
			mLeftButton.setVisibility(View.GONE);
		}

		if (!NavigationBarSettings.isShowHomeButton()) {
			mRightButton.setVisibility(View.GONE);
		}

		if (NavigationBarSettings.getBackButtonDrawable() != null) {
			mLeftButton.setBackground(NavigationBarSettings.getBackButtonDrawable());
		}

		if (NavigationBarSettings.getHomeButtonDrawable() != null) {
			mRightButton.setBackground(NavigationBarSettings.getHomeButtonDrawable());
		}

		if (SurveyListSettings.getSurveyBackgroundDrawable() != null) {
			scrollingContainer.setBackground(SurveyListSettings.getSurveyBackgroundDrawable());
			nonscrollingContainer.setBackground(SurveyListSettings.getSurveyBackgroundDrawable());
		} else if (SurveyListSettings.getSurveyBackgroundColor()[0] != 0
				|| SurveyListSettings.getSurveyBackgroundColor()[1] != 0
				|| SurveyListSettings.getSurveyBackgroundColor()[2] != 0) {
			scrollingContainer
					.setBackgroundColor(Color.rgb(SurveyListSettings.getSurveyBackgroundColor()[0],
							SurveyListSettings.getSurveyBackgroundColor()[1],
							SurveyListSettings.getSurveyBackgroundColor()[2]));
			nonscrollingContainer
					.setBackgroundColor(Color.rgb(SurveyListSettings.getSurveyBackgroundColor()[0],
							SurveyListSettings.getSurveyBackgroundColor()[1],
							SurveyListSettings.getSurveyBackgroundColor()[2]));
		}

		if (NavigationBarSettings.getNavigationDrawable() != null) {
			actionBar.setBackground(NavigationBarSettings.getNavigationDrawable());
		} else if (NavigationBarSettings.getNavigationBarColor()[0] != 0
				|| NavigationBarSettings.getNavigationBarColor()[1] != 0
				|| NavigationBarSettings.getNavigationBarColor()[2] != 0) {
			actionBar.setBackgroundColor(Color.rgb(NavigationBarSettings.getNavigationBarColor()[0],
					NavigationBarSettings.getNavigationBarColor()[1],
					NavigationBarSettings.getNavigationBarColor()[2]));
		}

		if (NavigationBarSettings.getNavigationBarTextColor()[0] != 0
				|| NavigationBarSettings.getNavigationBarTextColor()[1] != 0
				|| NavigationBarSettings.getNavigationBarTextColor()[2] != 0) {
			mTitleBatText.setTextColor(Color.rgb(NavigationBarSettings.getNavigationBarTextColor()[0],
					NavigationBarSettings.getNavigationBarTextColor()[1],
					NavigationBarSettings.getNavigationBarTextColor()[2]));
		}

		if (NavigationBarSettings.getNavigationBarTextSize() != 0) {
			mTitleBatText.setTextSize(NavigationBarSettings.getNavigationBarTextSize());
		}

		if (NavigationBarSettings.getNavigationTextTypeface() != null) {
			mTitleBatText.setTypeface(NavigationBarSettings.getNavigationTextTypeface());
		}

	}

	/**
	 * Displays the section at sectionIndex, first letting its show/hide script redirect to another
	 * section. Indexes outside the section list do nothing, which callers rely on when a lookup
	 * yields -1. A redirect recurses with the same direction; a script result that matches no
	 * section ends the survey through save(false). Piping preprocessors run only going forward, so
	 * going back shows the content built on the way in.
	 */
	private void showUIForSection(int sectionIndex, boolean goingForward) {
		if (sectionIndex < 0)
			return;

		if (sectionIndex >= survey.getSections().size())
			return;

		Section curSection = survey.getSections().get(sectionIndex);
		if (curSection.hasShowHideLogic()) {
			int nextSectionIndx = -1;

			try {

				int nextSectionId = jsEngine.sectionInit(curSection.getShowHideLogic(),
						RhinoJavaScript.Logic.ShowHideLogic, curSection.getSectionID(), survey.toJSONObj().toString(),
						survey.getResponse().toString());

				nextSectionIndx = survey.findSectionIndex(nextSectionId);

				// The script returned an id that is not in the survey, which is taken to mean no
				// section remains, so the survey is submitted as complete.
				if (nextSectionIndx == -1) {
					save(false);
					return;
				}

				// A different id means this section is hidden; the recursive call displays and
				// records the target, and this call must return before it overwrites
				// currentSectionIndex.
				if (nextSectionId != curSection.getSectionID()) {
					showUIForSection(nextSectionIndx, goingForward);
					return;
				} else {
					if (nextSectionIndx >= 0) {
						sectionIndex = nextSectionIndx;
						curSection = survey.getSections().get(sectionIndex);
					}
				}
			} catch (Exception ex) {
				// A failing show/hide script leaves the section shown as if it had no such logic.
				ex.printStackTrace();
			}

		}

		if (curSection.getPreprocessor() != null && !"".equals(curSection.getPreprocessor()) && goingForward) {
			try {
				String preProcResult = jsEngine.execPreprocessorForpiping(curSection.getPreprocessor(), survey,
						curSection);
				// The preprocessor returns section JSON that is parsed into a fresh Section and
				// stored as the randomized copy, which getSectionToShow then returns.
				Section newSection = new Section();
				newSection.fromJSON(preProcResult, "");
				curSection.setRandomizedSection(newSection);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// to display randomized and piping content
		Section section = curSection.getSectionToShow();

		// The progress title is 1-based, so index 2 in a ten-section survey shows 3 of 10.
		mActionBarTitle.setText(String.format(getString(Utils.getResourseIdByName(getPackageName(), "string", "survey_progress_format")), sectionIndex + 1, survey.getSections().size()));

		ISurveyUI editor = renderSection(section);
		// The previous index is pushed before currentSectionIndex is updated, so the stack holds
		// the section to return to. The very first display pushes its own index, 0.
		if (goingForward)
			questionIndexHistroy.push(currentSectionIndex);
		currentEditor = editor;
		currentSectionIndex = sectionIndex;
	}

	/**
	 * Validates and stores the current editor's input, then advances; a failed save shows the
	 * editor's message and keeps the user on the section. Answers are saved into the displayed
	 * copy and then copied back into the survey's section, so randomized or piped sections keep
	 * their responses on the original.
	 */
	private void onNextButtonClick() {
		Section section = survey.getSections().get(currentSectionIndex);
		try {
			if (!currentEditor.save(section.getSectionToShow())) {
				String msg = currentEditor.getValidationMessage();
				if (!Utils.stringIsNullOrEmpty(msg)) {
					mErrorMessages.setText(msg);
					Utils.showValidationViewAnimation(this, mErrorMessages);
				}
				return;
			} else {
				section.copyResponseFrom(section.getSectionToShow());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		sectionIndexes.add(currentSectionIndex);

		// Sections of type "R" ask for confirmation before moving on; answering No leaves the
		// section on screen with its saved answers.
		if (section.getType().equalsIgnoreCase("R")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(Utils.getResourseIdByName(getPackageName(), "string", "confirm")));
			builder.setMessage(getResources().getString(
					Utils.getResourseIdByName(getPackageName(), "string", "rank_order_confirmation_msg")));
			builder.setPositiveButton(getResources().getString(Utils.getResourseIdByName(getPackageName(), "string", "yes")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showNextSection(section);
				}
			});
			builder.setNegativeButton(getResources().getString(Utils.getResourseIdByName(getPackageName(), "string", "no")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.create();
			builder.show();
		} else {
			showNextSection(section);
		}
	}

	/**
	 * Moves on after a successful Next. The last section submits at once; otherwise a partial
	 * submission goes out first and the section's branching script, if any, picks the next section
	 * by id. A section without logic simply advances by one.
	 */
	private void showNextSection(Section section) {
		if (isLast()) {
			save(false);
		} else {
			submitPartial();

			if (section.hasLogic()) {
				int nextSectionIndx = -1;

				try {
					int nextSectionId = jsEngine.sectionInit(section.getLogic(), RhinoJavaScript.Logic.Logic,
							section.getSectionID(), survey.toJSONObj().toString(), survey.getResponse().toString());

					// Scores are recorded right after the branching script runs, keyed by the
					// section being left.
					updateScore();
					nextSectionIndx = survey.findSectionIndex(nextSectionId);

					// The return still runs the finally block, which displays the found section;
					// the finally block therefore handles both the normal and the failed path.
					if (nextSectionIndx >= 0)
						return;

					// No matching section means the branch ends the survey, submitted with the
					// end-by-branching flag. The finally block then passes -1 to showUIForSection,
					// which ignores it.
					save(true);

				} catch (Exception ex) {
					ex.printStackTrace();
					save(true);
				} finally {
					showUIForSection(nextSectionIndx, true);
				}

			} else {
				showUIForSection(currentSectionIndex + 1, true);
			}
		}
	}

	/**
	 * Builds and starts the final submission. It gathers the location, the script's custom
	 * variables and total score, and the elapsed time in whole seconds: 125,400 ms after the start
	 * gives 125. An empty custom-variable result leaves customVars null. A second call while a
	 * submission is pending does nothing.
	 */
	private void save(boolean endByBranching) {

		if (receivedLocation == null) {
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			crit.setCostAllowed(false);

			try {
				LocationService locationService = new LocationService(this);
				receivedLocation = locationService.getLastKnownLocation();

			} catch (Exception e) {
			}
		}

		JSONArray customVars = null;
		String totalScore = "";
		try {
			final String result = jsEngine.getCustomVariables();
			if (!"".equals(result))
				customVars = new JSONArray(result);

			totalScore = jsEngine.getScore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (submitSurveyAsyncTask == null) {

			long timeTaken = (Calendar.getInstance().getTimeInMillis() - surveyStartedAtMili) / 1000;
			submitSurveyAsyncTask = new SubmitSurveyAsyncTask(this, locationService, timeTaken, customVars, totalScore,
					this);
			submitSurveyAsyncTask.setEndByBranching(endByBranching);
			submitSurveyAsyncTask.setIsActive(isActive);
			submitSurveyAsyncTask.execute(survey);
		}

	}

	/**
	 * Sends the survey together with the current index without a listener, so its outcome does not
	 * change what this activity shows.
	 */
	private void submitPartial() {
		new SubmitSurveyAsyncTask(this, null, 0, null, "", null).execute(survey, currentSectionIndex);
	}

	/**
	 * Picks or reuses the editor for the section and loads it into the scrolling or the fixed
	 * container. The cache key joins type and subtype, so type "S" with subtype "R" gives "S_R"
	 * and a null subtype gives just "S". Sections of type "L" and "T" always get a new editor. The
	 * upload codes also record the editor as uploadEditor for onActivityResult. Both containers
	 * are emptied before loading, and the returned view is added only if load did not already
	 * attach it.
	 */
	private ISurveyUI renderSection(Section section) {
		Utils.printLog("Datta", "Section type: " + section.getType(), 'd');
		Utils.printLog("Datta", "Section sub type: " + section.getSubtype(), 'd');
		ISurveyUI editor = null;

		String typeSubtypeCode = section.getType() + (section.getSubtype() != null ? "_" + section.getSubtype() : "");
		if (surveyUIMap.containsKey(typeSubtypeCode)) {
			editor = surveyUIMap.get(typeSubtypeCode);
		} else {
			switch (Utils.renderSectionType(section)) {
			case 11:
				editor = new DescriptionQuestion();
				break;
			case 21:
				editor = new SmileyMultiple();
				break;
			case 22:
				editor = new SmileyMultiple();
				break;
			case 23:
				editor = new SelectImage(false);
				break;
			case 24:
				editor = new SingalSelectRadioButton();
				break;
			case 25:
				editor = new SingalSelectRadioButton();
				break;
			case 31:
				editor = new SelectImage(true);
				break;
			case 32:
				editor = new SelectManyQuestion();
				break;
			case 41:
				editor = new TimerQuestion();
				break;
			case 42:
				editor = new BarcodeQuestion();
				break;
			case 43:
				editor = new FreeFormQuestion();
				break;
			case 51:
				editor = new MatrixTypeQuestions();
				break;
			case 52:
				editor = new MatrixQuestion();
				break;
			case 61:
				editor = new DraggableRankedOrderQuestion();
				break;
			case 62:
				editor = new DraggableRankedOrderQuestion();
				break;
			case 71:
				editor = new ConstantSumQuestion();
				break;
			case 81:
				uploadEditor = new AudioFileUpload(this);
				editor = uploadEditor;
				break;
			case 82:
				uploadEditor = new VideoFileUpload(this);
				editor = uploadEditor;
				break;
			case 83:
				editor = new SignatureQuestion();
				break;
			case 84:
				uploadEditor = new Ethnography(this);
				editor = uploadEditor;
				break;
			case 85:
				uploadEditor = new FileUpload(this);
				editor = uploadEditor;
				uploadEditor = new Ethnography(this);
				editor = uploadEditor;
				break;
			case 91:
				editor = new NpsQuestion();
				editor = (NpsQuestion) editor;
				break;
			case 101:
				editor = new DateTimeQuestion();
				break;
			case 111:
				editor = new ConjointMaxDiff();
				break;
			case 121:
				editor = new ContactInfoQuestion();
				break;
			case 131:
				editor = new ConjointDescreteChoice();
				break;
			case 141:
				editor = new DynamicLookUpTable();
				break;
			case 151:
				editor = new StarRattingQuestion();
				break;
			case 161:
				editor = new MicropanelRecruitment();
				break;
			case 171:
				editor = new TubePulseQuestion();
				break;
			case 181:
				editor = new ReferenceValidatedDataQuestion();
				break;
			case 191:
				editor = new SmartValidatoreQuestios();
				break;
			case 200:
				editor = new SideBySideMatrixQuestion();
				break;
			case 500:
				editor = new NotSupportedQuestion();
				break;
			default:
				editor = new NotSupportedQuestion();
				break;
			}

			// L and T editors are left out of the cache, so returning to such a section rebuilds
			// its editor from scratch.
			if (!section.getType().equalsIgnoreCase("L") && !section.getType().equalsIgnoreCase("T"))
				surveyUIMap.put(typeSubtypeCode, editor);
		}

		// Scrolling is toggled on the scroll container before it is cleared, so a fixed editor
		// shown later cannot leave the view scrollable.
		if (editor.requiresScroll()) {
			scrollingContainer.enableScrolling(true);
		} else {
			scrollingContainer.enableScrolling(false);
		}
		scrollingContainer.removeAllViews();
		nonscrollingContainer.removeAllViews();

		if (!editor.requiresScroll()) {
			lastContainedView = editor.load(nonscrollingContainer, this, survey, section);
			if (nonscrollingContainer.indexOfChild(lastContainedView) == -1)
				nonscrollingContainer.addView(lastContainedView);

			scrollingContainer.setVisibility(View.GONE);
			nonscrollingContainer.setVisibility(View.VISIBLE);
		} else {

			lastContainedView = editor.load(scrollingContainer, this, survey, section);
			if (scrollingContainer.indexOfChild(lastContainedView) == -1)
				scrollingContainer.addView(lastContainedView);

			scrollingContainer.resetNeedSurgery();
			scrollingContainer.setVisibility(View.VISIBLE);
			nonscrollingContainer.setVisibility(View.GONE);
		}

		// Editors whose layout contains the photo button get the activity's listener, which starts
		// the camera capture handled under IMAGE_CAPTURED.
		final Button btnTakePhoto = (Button) lastContainedView
				.findViewById(Utils.getResourseIdByName(getPackageName(), "id", "takePhotoBtn"));
		if (btnTakePhoto != null)
			btnTakePhoto.setOnClickListener(clickListener);
		// The photo taken through that button is handed to the photo editor shown.
		if (editor instanceof EthnographyQuestion)
			ethnoEditor = (EthnographyQuestion) editor;

		return editor;
	}

	private boolean isFirst() {
		if (currentSectionIndex == 0)
			return true;
		return false;
	}

	private boolean isLast() {
		if (currentSectionIndex == survey.getSections().size() - 1)
			return true;
		return false;
	}

	/**
	 * Pops the last pushed index; when history is empty it falls back to the index just before
	 * curIndex, so from section 4 it returns 3.
	 */
	public int getPrevQuestionIndex(int curIndex) {
		int prevIndex = 0;
		if (this.questionIndexHistroy.size() > 0) {
			prevIndex = this.questionIndexHistroy.pop();
		} else {
			prevIndex = curIndex - 1;
		}
		return prevIndex;
	}

	/**
	 * Score earned in each section, keyed by section index; onBackButton uses the stored value to
	 * reset the script's score when returning.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> mCurrentScore = new HashMap<Integer, String>();
	private String mTotleScore;

	/**
	 * Splits the script's running total into per-section parts. The first entry stores the whole
	 * total; each later entry stores the total minus the sum of parts already stored. For example,
	 * a total of 10 after section 0 stores "10"; a total of 25 after section 3 stores 25 - 10 = 15
	 * under key 3. A missing engine or a non-numeric score is caught and leaves the map as it was.
	 */
	public void updateScore() {
		try {
			mTotleScore = jsEngine.getScore();

			if (mCurrentScore.size() != 0) {
				double totleScore = 0;
				// The parts are keyed by section index, which skips the indexes of sections a
				// branch passed over, so every stored part is summed whatever its key.
				for (String sectionScore : mCurrentScore.values()) {
					totleScore = totleScore + Double.parseDouble(sectionScore);
				}

				double curScore = Double.parseDouble(mTotleScore) - totleScore;
				mCurrentScore.put(currentSectionIndex, String.valueOf(curScore));
			} else
				mCurrentScore.put(currentSectionIndex, mTotleScore);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles only the first press of Back, ignoring auto-repeat. An editor refusing to go back,
	 * or the setting that disables the device key, consumes the press. Otherwise it shows the
	 * previous section from history. On the first section it falls through to the default, which
	 * leaves the activity. Unlike the left button, this path does not clear answers, trim
	 * sectionIndexes or restore the score.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (currentEditor.goingBack()) {
				if (SectionSettings.isDisabledDeviceBackKey())
					return true;
				if (!isFirst()) {
					int prvSectionIndex = getPrevQuestionIndex(currentSectionIndex);
					showUIForSection(prvSectionIndex, false);

					return true;
				}
			} else {
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes the current editor's input into the displayed section so unfinished answers live on
	 * in the survey object.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("currentSectionIndex", currentSectionIndex);
		savedInstanceState.putLong("surveyStartedAtMili", surveyStartedAtMili);
		// While the survey is still being fetched there is no section and no input to save.
		if (survey != null) {
			Section section = survey.getSections().get(currentSectionIndex);
			try {
				currentEditor.save(section.getSectionToShow());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Stopping location and cancelling a pending final submission here stops them running once the
	 * activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationReceiver.stopService();

		if (submitSurveyAsyncTask != null) {
			submitSurveyAsyncTask.cancelTask();
			submitSurveyAsyncTask = null;
		}
	}

	/**
	 * A new LocationService is created and registered on every resume; onPause unregisters that
	 * same instance.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		locationService = new LocationService(this);
		locationService.registerForLocationUpdate();

		if (submitSurveyAsyncTask != null)
			submitSurveyAsyncTask.setIsActive(isActive);

		// The player is fetched again on each resume, and the audio methods below all work on this
		// instance.
		audioPlayerTask = AudioPlayer.getPlayer(this);
	}

	public void startAudio(String path) {
		audioPlayerTask.execute(new String[] { path });
	}

	public boolean isAudioStarted() {
		return audioPlayerTask.isAudioStarted();
	}

	public void pauseAudio() {
		audioPlayerTask.pause();
	}

	public void resumeAudio() {
		audioPlayerTask.resume();
	}

	public void stopAudio() {
		audioPlayerTask.stop();
	}

	public void setAudioPath(String path) {
		audioPlayerTask.setAudioPath(path);
	}

	/**
	 * Audio is stopped whenever the activity leaves the foreground, and the pending submission
	 * learns the new active state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		locationService.unregisterLocationUpdate();

		audioPlayerTask.stop();

		if (submitSurveyAsyncTask != null)
			submitSurveyAsyncTask.setIsActive(isActive);
	}

	/**
	 * Routes camera and file results back to the editor that launched them. File-pick and
	 * take-picture results go to the latest upload editor along with the request code. An
	 * IMAGE_CAPTURED result is read from photoURI, scaled to 320x480, shown in the preview,
	 * encoded as Base64 PNG and handed to the ethnography editor; any failure shows a toast
	 * instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_FILE:
			if (resultCode == RESULT_OK && uploadEditor != null) {
				uploadEditor.parseData(data, PICK_FILE);
			}
			break;

		case TAKE_PICTURE:
			if (resultCode == RESULT_OK && uploadEditor != null) {
				uploadEditor.parseData(data, TAKE_PICTURE);

			}
			break;

		case IMAGE_CAPTURED:
			if (resultCode == RESULT_OK) {

				getContentResolver().notifyChange(photoURI, null);

				try {

					Bitmap bitmap = android.provider.MediaStore.Images.Media
							.getBitmap(getContentResolver(), photoURI);

					// The full-size bitmap is recycled as soon as the scaled copy exists, and the
					// file is deleted next, so only the scaled in-memory image remains.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 320, 480, true);
					bitmap.recycle();

					File photoFile = new File(photoURI.getPath());
					if (photoFile.exists()) {
						photoFile.delete();
					}

					((ImageView) findViewById(Utils.getResourseIdByName(getPackageName(), "id", "previewImgVw"))).setImageBitmap(scaledBitmap);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG compression is lossless, so the quality value of 100 has no effect on
					// the result.
					scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					// Base64.DEFAULT inserts line breaks in the output.
					String bmpString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

					ethnoEditor.setBase64Photo(bmpString);
				} catch (Exception e) {

					Toast.makeText(this, Utils.getResourseIdByName(getPackageName(), "string", "question_ethno_photo_err"), Toast.LENGTH_SHORT).show();

					Utils.printLog("Datta", e.toString(), 'e');
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the photo button and the matrix answer list. Each photo file name includes the
	 * current time in milliseconds, so repeated captures do not share a file.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressLint("DefaultLocale")
		public void onClick(View v) {
			if (v.getId() == Utils.getResourseIdByName(getPackageName(), "id", "takePhotoBtn")) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String photoName = String.format("Surveyswipe%d.jpg", Calendar.getInstance().getTime().getTime());
				File photo = new File(Environment.getExternalStorageDirectory() + File.separator + photoName);

				photoURI = Uri.fromFile(photo);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

				startActivityForResult(intent, IMAGE_CAPTURED);
			} else if (v.getId() == Utils.getResourseIdByName(getPackageName(), "id", "answerListView")) {
				((MatrixQuestion) currentEditor).setAnswered(true);
			}
		}

	};

	/**
	 * Only the first fix is kept; the receiver is stopped so later updates do not overwrite it.
	 */
	@Override
	public void onLocationUpdate(Location location, boolean firstFix) {
		receivedLocation = location;
		LocationReceiver.stopService();
	}

	@Override
	public void onFirstFixCancelled() {
	}

	/**
	 * Responds only to the final submission task; any other sender is ignored. On success it
	 * reports RESULT_OK, closes this screen and opens the thanks screen with the survey's report
	 * URL. Clearing the field afterward, even after an error, lets a later save start a new
	 * submission.
	 */
	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		if (sender.equals(submitSurveyAsyncTask)) {
			if (!hadError) {
				setResult(RESULT_OK);

				Utils.printLog("Datta", "Submit survey successfully....", 'd');
				finish();
				Intent finishAct = new Intent(this, ThanksAcitivty.class);
				finishAct.putExtra("reportURL", survey.getReportURL());
				startActivity(finishAct);
			}
			submitSurveyAsyncTask = null;
		}
	}

	/**
	 * The left button mirrors Back, closing the activity from the first section, and the right
	 * button exits after confirmation. Both go through currentEditor first, so the left button
	 * does nothing while the editor refuses to go back.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == Utils.getResourseIdByName(getPackageName(), "id", "left_button")) {
			if (currentEditor.goingBack()) {
				if (!isFirst())
					onBackButton(v);

				else
					finish();
			}
		} else if (v.getId() == Utils.getResourseIdByName(getPackageName(), "id", "right_button")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(Utils.getResourseIdByName(getPackageName(), "string", "confirm")));
			builder.setMessage(getResources().getString(
					Utils.getResourseIdByName(getPackageName(), "string", "exit_survey_confirmation_msg")));
			builder.setPositiveButton(getResources().getString(Utils.getResourseIdByName(getPackageName(), "string", "yes")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			builder.setNegativeButton(getResources().getString(Utils.getResourseIdByName(getPackageName(), "string", "no")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.create();
			builder.show();
		}

	}

	/**
	 * Leaves the current section for the one in history and discards what was entered there. Each
	 * question's response is cleared, including content URI, signature path and ranks, so the
	 * survey does not keep answers from a section the user backed out of. A barcode section of
	 * type "T" and subtype "F" releases the camera first. The script score is then reset to the
	 * value stored for the destination section.
	 */
	private void onBackButton(View view) {
		Utils.hideSoftKeyboard(view);

		// Removes the entry made when Next left the previous section, keeping the list one entry
		// per step forward.
		sectionIndexes.remove(sectionIndexes.size() - 1);
		int prvSectionIndex = getPrevQuestionIndex(currentSectionIndex);

		Section curSection = survey.getSections().get(currentSectionIndex);

		try {
			// release the camera.
			if (curSection.getType().equals("T") && curSection.getSubtype().equals("F")) {
				BarcodeQuestion.releaseCamera();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			for (int j = 0; j < curSection.getQuestions().size(); j++) {
				curSection.getQuestions().get(j).getResponse().clear();

				if (curSection.getQuestions().get(j).getResponse().getContentUri() != null) {
					curSection.getQuestions().get(j).getResponse().setContentUri("");
				}

				if (curSection.getQuestions().get(j).getResponse().getSignaturePath() != null) {
					curSection.getQuestions().get(j).getResponse().setSignaturePath(null);
				}

				if (curSection.getQuestions().get(j).getResponse().getRanks() != null) {
					curSection.getQuestions().get(j).getResponse().getRanks().clear();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Once only the starting entry remains in sectionIndexes, or the current section is the
		// first, the activity closes instead of moving.
		if (!isFirst() && sectionIndexes.size() > 0) {
			if (mCurrentScore.size() > 0) {

				try {
					// The script score is reset using the stored value for the section being
					// returned to, then that section's entry is dropped.
					jsEngine.updateScore(Double.parseDouble(mCurrentScore.get(prvSectionIndex)));
					mCurrentScore.remove(prvSectionIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			showUIForSection(prvSectionIndex, false);
		} else {
			finish();
		}

	}

	/**
	 * Completes the fetch started in onCreate. A survey with an empty display title counts as a
	 * failed fetch and closes the activity. Otherwise the survey is set up the same way as one
	 * received in the extras: the script engine first, then the first section, history and the
	 * unsupported-question dialog.
	 */
	@Override
	public void getSurveyAsyncTaskCompleted(Object sender, Survey survey, boolean hadError) {
		if (!Utils.stringIsNullOrEmpty(survey.getDisplayTitle())) {
			this.survey = survey;
			try {
				if (this.survey.hasLogic()) {
					jsEngine = new RhinoJavaScript();
					jsEngine.surveyInit(this.survey.getLogic());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showUIForSection(currentSectionIndex, true);
			sectionIndexes.add(currentSectionIndex);
			checkUnsupportedQuestion(survey);
		} else {
			finish();
		}

	}

}
