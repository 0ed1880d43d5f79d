/*
 * Tests the SDK's service layer apart from any survey screen: a raw RestRequest against the
 * SurveyServer, Java and JSON serialization of the model classes, and the LocationReceiver and
 * LocationService pair that reports fixes to an ILocationParticipant. Each test starts with
 * location and GPS turned on and with a plain host Activity. The participant writes every callback
 * into told as a string, so a test can assert the exact sequence of fixes and cancellations. The
 * receiver is process-wide, so tests stop it when they finish and the setup stops it once more
 * first.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norvabex.androidsdk.Utilities.Constants;
import com.norvabex.androidsdk.interfaces.ILocationParticipant;
import com.norvabex.androidsdk.locationservice.LocationReceiver;
import com.norvabex.androidsdk.locationservice.LocationService;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.service.RestAction;
import com.norvabex.androidsdk.service.RestRequest;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends SdkTestBase {
	/** What the location receiver told its participant: "fix first=…" or "cancelled". */
	private final List<String> told = new ArrayList<String>();
	/**
	 * Records only the kind of callback and the firstFix flag; the location itself is dropped.
	 */
	private final ILocationParticipant participant = new ILocationParticipant() {
		public void onLocationUpdate(Location location, boolean firstFix) {
			told.add("fix first=" + firstFix);
		}

		public void onFirstFixCancelled() {
			told.add("cancelled");
		}
	};
	private LocationManager lm;
	/** A host app's own screen, not the SDK's, so the receiver shows a dialog of its own. */
	private Activity host;

	@Before
	public void enableLocation() {
		// An earlier test's survey screen may still hold the process-wide receiver.
		LocationReceiver.stopService();
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Overrides the base setup, which switched location off; JUnit 4 runs superclass @Before
		// methods before this one.
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A bare Activity without SDK code, so any dialog that shows comes from the receiver.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void fix() {
		// A location without coordinates is enough, since these tests check only that a fix
		// arrives and how it is reported.
		shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		// Runs any work the update posted to the main looper, so the participant's callback has
		// happened before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRawRequestsBodyCanBeReadAfterTheCall() throws Exception {
		Constants.setContext(RuntimeEnvironment.getApplication());
		Constants.setApiKey("key-1001");
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setObjectPath("norvabex.surveyswipe.surveys");
		request.setPayload(new JSONObject().put("panelMemberID", 1001).toString());
		HttpResponse response = request.getHttpData((String[]) null);
		JSONObject body = new JSONObject(EntityUtils.toString(response.getEntity()));
		// Member 1001 has two surveys on the server, the same two that the list screen test shows.
		assertEquals(2, body.getJSONObject("response").getJSONArray("surveys").length());
	}

	@Test
	public void theModelSerializesWholly() throws Exception {
		Response response = new Response();
		// A Path is set so that writing the object also covers the signature field; the test fails
		// if writeObject throws NotSerializableException.
		response.setSignaturePath(new Path());
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(response);

		Section section = new Section();
		section.setRandomSec(true);
		Section read = new Section();
		// A round trip through toJSON and fromJSON must keep the random-section flag.
		read.fromJSON(section.toJSON(), null);
		assertTrue(read.isRandomSec());

		Survey summary = new Survey();
		// A survey read from nothing but an id and a title must still write that id back out.
		summary.fromJSON("{\"id\":7,\"title\":\"Summary\"}", null);
		assertEquals(7, summary.toJSONObj().getLong("id"));
	}

	@Test
	public void theReceiversOwnDialogIsTitledAndTheFirstFixReportedAsFirst() {
		LocationReceiver.startService(host, participant);
		// The latest dialog is the receiver's, because the host activity shows none of its own.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(host.getString(R.string.progress_title), shadowOf(dialog).getTitle().toString());
		fix();
		// One fix both hides the dialog and is reported once, with firstFix true.
		assertFalse(dialog.isShowing());
		assertEquals(List.of("fix first=true"), told);
		LocationReceiver.stopService();
	}

	@Test
	public void stoppingBeforeAFixHidesTheDialogWithoutACancel() {
		LocationReceiver.startService(host, participant);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Stopping before any fix hides the dialog and sends no callback at all, not even a
		// cancel.
		LocationReceiver.stopService();
		assertFalse(dialog.isShowing());
		assertEquals(List.of(), told);
	}

	@Test
	public void aStartThatFailedCanBeMadeAgain() throws Exception {
		// A thread without a looper cannot receive updates, so the request throws there.
		Thread thread = new Thread(() -> LocationReceiver.startService(host, participant, false));
		thread.start();
		// join makes sure the failed start has finished and reported before the assertion.
		thread.join();
		assertEquals(List.of("cancelled"), told);
		// A second start on the test thread then succeeds, so the failed one left nothing behind
		// that blocks a restart.
		LocationReceiver.startService(host, participant, false);
		fix();
		assertEquals(List.of("cancelled", "fix first=true"), told);
		LocationReceiver.stopService();
	}

	@Test
	public void registeringAgainLeavesOneListener() {
		LocationService service = new LocationService(host);
		service.registerForLocationUpdate();
		service.registerForLocationUpdate();
		// Registering twice still leaves a single listener with the LocationManager, and one
		// unregister removes it.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		service.unregisterLocationUpdate();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}
}
