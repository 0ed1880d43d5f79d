/*
 * Shared setup and helpers for the Robolectric tests of the survey SDK. Before each test it starts
 * a SurveyServer, empties the image loader's caches, grants the phone-state and location
 * permissions, mounts external storage and switches location off. Subclasses drive the screens
 * through the static helpers, which find views by id, click them and idle the main looper so that
 * queued UI work runs before the next assertion. waitFor is the one loop that also gives
 * background threads real time, and submitted and responses build on it to read what the server
 * received.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvabex.stub.SurveyServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts (or reloads) the survey server stand-in before each test and grants what a host app
 * would have granted.
 */
public abstract class SdkTestBase {
	/**
	 * Request path of the per-section partial submit, which the tests count after each Next.
	 */
	protected static final String PARTIAL = "norvabex.surveyswipe.submitPartial";
	protected SurveyServer server;
	/** The lifecycle of the last survey screen started by startSurvey. */
	protected static ActivityController<TakeSurvey> surveyScreen;

	@Before
	public void startServer() throws Exception {
		server = SurveyServer.start();
		// Each test sees its images fetched from the server, not from an earlier test's cache.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiscCache();
		}
		// Granted on the application's shadow, so every activity built later in the test has these
		// permissions without a runtime prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The device's storage is mounted, as SubmitSurveyAsyncTask expects for file uploads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No location unless a test gives one, so a submit does not wait for a fix.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLocationEnabled(false);
	}

	/** Starts TakeSurvey by id, as a host app does, and waits for its first section. */
	protected static TakeSurvey startSurvey(String member, String apiKey, String surveyID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakeSurvey.class);
		intent.putExtra("surveyID", surveyID);
		intent.putExtra("panelMemberID", member);
		intent.putExtra("panelApiKey", apiKey);
		// setup takes the activity through create, start, resume and visible in one call, but the
		// survey itself arrives later from the server, which is why the wait below is needed.
		surveyScreen = Robolectric.buildActivity(TakeSurvey.class, intent).setup();
		TakeSurvey activity = surveyScreen.get();
		// Either outcome ends the wait: a title with text means the first section is shown, and a
		// finishing activity means the survey failed to load, so an unknown id returns quickly
		// instead of timing out.
		waitFor(() -> activity.isFinishing() || title(activity).length() > 0);
		return activity;
	}

	protected static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
	}

	protected static void next(Activity activity) {
		activity.findViewById(R.id.next_button).performClick();
		// Idling runs the work that the click posted to the main looper, so the next section is on
		// screen when this returns; work on other threads is not waited for here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the device's back key, which keeps the answers of the section left. */
	protected static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * No looper run is needed, since setText takes effect at once and the text is read only when
	 * next is pressed.
	 */
	protected static void type(Activity activity, int editTextId, String text) {
		((EditText) activity.findViewById(editTextId)).setText(text);
	}

	/** Clicks the radio button of the index-th answer of a single-choice section. */
	protected static void pick(Activity activity, int index) {
		ViewGroup rows = activity.findViewById(R.id.answerLinearLayout);
		// Expects every child row of answerLinearLayout to hold an rbMatrixOption; index 0 is the
		// first row, and an index past the last row gives a null child and throws.
		rows.getChildAt(index).findViewById(R.id.rbMatrixOption).performClick();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		// Searches from the window's decor view, so views outside the content layout are found as
		// well.
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String error(Activity activity) {
		return ((TextView) activity.findViewById(R.id.error_msg_textview)).getText().toString();
	}

	/** Types into the text dialog that is showing and presses its OK button. */
	protected static void answerDialog(String text) {
		// Expects the text dialog to be the last alert dialog shown; with none shown this gets
		// null and the next line throws.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The responses of the final submit, once the server has it. */
	protected JSONArray responses() throws JSONException {
		return submitted().getJSONArray("responses");
	}

	/** Every view of the given class under root, depth first. */
	protected static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The root is added before its children, so results come out in pre-order; a root that is
		// not a ViewGroup yields at most itself.
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The body of the final submit, once the server has it. */
	protected JSONObject submitted() {
		// Waits until at least one submit has reached the server and then reads the first, so a
		// later second submit in the same test is never seen here.
		waitFor(() -> !server.requests("norvabex.surveyswipe.submit").isEmpty());
		return server.requests("norvabex.surveyswipe.submit").get(0).body;
	}

	/** Runs the main looper until the condition holds, while background tasks do their work. */
	public static void waitFor(BooleanSupplier condition) {
		// The twenty-second deadline is wall-clock time counted from the first call, not looper
		// time.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper is idled before the check, so a condition that already holds still gets
			// one run of posted work and then returns at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Turns a condition that never comes true into a failed test instead of an endless
			// loop.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				// The short sleep lets background threads such as network tasks make progress
				// between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Interruption is rethrown as a test failure because waitFor declares no checked
				// exception.
				throw new AssertionError(e);
			}
		}
	}
}
