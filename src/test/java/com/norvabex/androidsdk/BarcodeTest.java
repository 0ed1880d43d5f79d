/*
 * Robolectric tests of the barcode question: they press its Scan button, feed the opened camera's
 * preview callback a synthetic frame holding an EAN-13 code or a blank one, and check the scan
 * text, the toasts and the response sent. The camera is read from BarcodeQuestion's static mCamera
 * field, so a scan can only be fed after the Scan click has opened it. A server that is down, a
 * busy camera and the title bar's back button cover the failure and cleanup paths.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.norvabex.androidsdk.surveys.BarcodeQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest extends SdkTestBase {
	/**
	 * The frame is built at this size, and the same size is set as the camera's preview size, so
	 * the decoder reads it with the right width and height.
	 */
	private static final int W = 320, H = 240;

	private static Camera camera() throws Exception {
		Field field = BarcodeQuestion.class.getDeclaredField("mCamera");
		// mCamera is static and private, so it is read by reflection with a null receiver.
		field.setAccessible(true);
		return (Camera) field.get(null);
	}

	/** An NV21 preview frame whose luminance holds the EAN-13 code, or a blank one for null. */
	private static byte[] frame(String code) {
		// NV21 is a full-size luminance plane followed by a half-size chroma plane: 320 * 240 * 3
		// / 2 = 115200 bytes. Filling every byte with 128 leaves the chroma neutral, and only the
		// first 76800 luminance bytes are then overwritten, black for bars and white elsewhere.
		byte[] data = new byte[W * H * 3 / 2];
		Arrays.fill(data, (byte) 128);
		// A new BitMatrix is all false, so the null case gives a plain white frame with nothing to
		// decode.
		BitMatrix bars = code == null ? new BitMatrix(W, H) : new EAN13Writer().encode(code, BarcodeFormat.EAN_13, W, H);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				data[y * W + x] = (byte) (bars.get(x, y) ? 0 : 255);
		return data;
	}

	private static String scanText(TakeSurvey survey) {
		return ((TextView) survey.findViewById(R.id.scanText)).getText().toString();
	}

	/** BarcodeQuestion gives the Scan button an id of its own, so it is found by its word. */
	private static Button scanButton(TakeSurvey survey) {
		return all(survey.findViewById(R.id.scanText).getRootView(), Button.class).stream()
				.filter(b -> survey.getString(R.string.scan).equals(b.getText().toString())).findFirst().get();
	}

	private static void scan(TakeSurvey survey, String code) throws Exception {
		scanButton(survey).performClick();
		Camera camera = camera();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(W, H);
		camera.setParameters(parameters);
		shadowOf(camera).invokePreviewCallback(frame(code));
	}

	private TakeSurvey startAtBarcode() {
		TakeSurvey survey = startSurvey("1009", "key-1009", "140");
		type(survey, R.id.commentEdit, "Water");
		next(survey);
		return survey;
	}

	@Test
	public void aScannedCodeIsResolvedOnlineAndSubmitted() throws Exception {
		TakeSurvey survey = startAtBarcode();
		next(survey);
		assertEquals(survey.getString(R.string.generaliz_validation_msg), error(survey));
		scan(survey, "5901234123457");
		assertTrue(scanText(survey).startsWith("590123412345"));
		// The item name arrives after the scanned digits, so the test waits for it instead of
		// asserting at once.
		waitFor(() -> scanText(survey).contains("Mineral water"));
		assertEquals(survey.getString(R.string.barcode_was_resolve_successfully), ShadowToast.getTextOfLatestToast());
		next(survey);
		// The barcode section follows the comment section, and its response at index 1 carries the
		// resolved name.
		assertTrue(responses().getJSONObject(1).getString("text").contains("Mineral water"));
	}

	@Test
	public void theUpcDatabaseResolvesACodeOrSaysItDoesNotKnowIt() throws Exception {
		TakeSurvey survey = startSurvey("1009", "key-1009", "141");
		scan(survey, "4006381333931");
		waitFor(() -> scanText(survey).startsWith("4006381333931, Item Name : Pencil"));
		scan(survey, "9780201379624");
		waitFor(() -> survey.getString(R.string.Unable_to_resolve_barcode_from_UPC_database).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("9780201379624", scanText(survey));
	}

	@Test
	public void aFailedLookupKeepsTheWholeCode() throws Exception {
		TakeSurvey survey = startAtBarcode();
		// With the server unavailable the lookup fails, and the scan text keeps all thirteen
		// digits instead of gaining a name.
		server.setAvailable(false);
		scan(survey, "5901234123457");
		waitFor(() -> survey.getString(R.string.unable_to_resolve_barcode_from_SA_api).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("5901234123457", scanText(survey));
	}

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Replacing the static open makes every camera open throw, as it does when another app
		 * holds the camera.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void withTheCameraHeldElsewhereScanAndCancelDoNothing() {
		TakeSurvey survey = startAtBarcode();
		scanButton(survey).performClick();
		// The preview stays hidden, and cancel leaves the scan text empty, so a failed open does
		// not leave the question half started.
		assertEquals(View.INVISIBLE, survey.findViewById(R.id.cameraPreview).getVisibility());
		survey.findViewById(R.id.CancelButton).performClick();
		assertEquals("", scanText(survey));
	}

	@Test
	public void anUnreadableFrameKeepsScanningAndCancelStops() throws Exception {
		TakeSurvey survey = startAtBarcode();
		scan(survey, null);
		// A blank frame leaves the question in its scanning state with the preview still running.
		assertEquals(survey.getString(R.string.scanning), scanText(survey));
		assertTrue(shadowOf(camera()).isPreviewing());
		survey.findViewById(R.id.CancelButton).performClick();
		assertEquals("", scanText(survey));
		assertEquals(View.INVISIBLE, survey.findViewById(R.id.cameraPreview).getVisibility());
		assertTrue(!shadowOf(camera()).isPreviewing());
	}

	@Test
	public void theTitleBarBackButtonReleasesTheCamera() throws Exception {
		TakeSurvey survey = startAtBarcode();
		// The camera is fetched before going back because leaving the section must release it.
		Camera camera = camera();
		survey.findViewById(R.id.left_button).performClick();
		assertEquals("1 of 2", title(survey));
		assertTrue(shadowOf(camera).isReleased());
	}
}
