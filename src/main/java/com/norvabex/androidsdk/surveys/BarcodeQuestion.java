/*
 * Shows a survey question answered by scanning a barcode with the device camera, and stores the
 * result as the text response of the section's first question. load inflates and styles the view,
 * opens the camera, and wires the scan and cancel buttons. The scan button starts a preview whose
 * frames previewCb passes to the ZBar scanner, while autoFocusCB and doAutoFocus keep refocusing.
 * On a hit the preview stops and the raw code is shown; if a network is active, one of two
 * AsyncTasks looks it up over HTTP and replaces the shown text. save copies the shown text into
 * the response and releases the camera, as does goingBack; the camera and the preview flag are
 * static, so every instance shares them.
 */
package com.norvabex.androidsdk.surveys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.androidsdk.Utilities.Constants;
import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Represents a barcode question.
 */
public class BarcodeQuestion implements ISurveyUI {

	/**
	 * Inflated once and cached, so later load calls rebind listeners and styling on the same view.
	 */
	private View view;
	private Context c;
	private Section section;
	private Button scanButton;
	private Button mCancelBtn;
	private TextView tapToScanTxt;
	private final int btnScanBarcode = 1002;
	/**
	 * True while idle: the scan button only starts a preview when this is true. It is cleared when
	 * scanning starts and set again by a decode or by cancel.
	 */
	private boolean barcodeScanned = true;
	/**
	 * Static like mCamera, so the auto-focus loop and releaseCamera see one state across all
	 * instances.
	 */
	private static boolean previewing = false;
	private static Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	private ImageScanner scanner;
	FrameLayout preview;
	private TextView scanText;
	/**
	 * Raw decoded text of the last symbol; the resolvers build their request from it and show it
	 * as the fallback answer.
	 */
	private String barcodeScanText = "";
	private String finalbarcodeResult;

	static {
		// Runs once at class initialisation, so the native library is loaded before load creates
		// an ImageScanner.
		System.loadLibrary("iconv");
	}

	@Override
	public View load(ViewGroup container, Context context, Survey survey,
			Section section) {

		c = context;
		this.section = section;
		// Only the first load inflates; later calls reuse the cached view.
		if (this.view == null) {

			// We need to use the parent layout xml file in this case
			LayoutInflater mInflater = LayoutInflater.from(context);
			this.view = mInflater.inflate(Utils.getResourseIdByName(
					context.getPackageName(), "layout",
					"survey_barcode_scaner"), container, false);
		}

		// Display question text, applying all settings fonts, colors and
		// frames for section title
		TextView txtQuestion = (TextView) view.findViewById(Utils
				.getResourseIdByName(context.getPackageName(), "id",
						"surveyQuestion"));
		Utils.setQuestionText(c, section, txtQuestion);

		if (SectionSettings.getSectionTitleFont() != null) {
			txtQuestion.setTypeface(SectionSettings.getSectionTitleFont());
		}
		// An all-zero colour counts as unset, so {0,0,0} keeps the layout's colour while {0,0,1}
		// applies rgb(0,0,1).
		if (SectionSettings.getSectionTitleColor()[0] != 0
				|| SectionSettings.getSectionTitleColor()[1] != 0
				|| SectionSettings.getSectionTitleColor()[2] != 0) {
			txtQuestion.setTextColor(Color.rgb(
					SectionSettings.getSectionTitleColor()[0],
					SectionSettings.getSectionTitleColor()[1],
					SectionSettings.getSectionTitleColor()[2]));
		}
		// A frame drawable takes priority; the frame colour applies only when there is none and it
		// is not all zero.
		if (SectionSettings.getSectionTitleFrame() != null) {
			txtQuestion
					.setBackground(SectionSettings.getSectionTitleFrame());
		} else if (SectionSettings.getSectionTitleFrameColor()[0] != 0
				|| SectionSettings.getSectionTitleFrameColor()[1] != 0
				|| SectionSettings.getSectionTitleFrameColor()[2] != 0) {
			txtQuestion.setBackgroundColor(Color.rgb(SectionSettings
					.getSectionTitleFrameColor()[0], SectionSettings
					.getSectionTitleFrameColor()[1], SectionSettings
					.getSectionTitleFrameColor()[2]));
		}

		tapToScanTxt = (TextView) view.findViewById(Utils.getResourseIdByName(
				context.getPackageName(), "id", "tap_to_scan_text"));

		autoFocusHandler = new Handler();
		// May be null if the camera cannot be opened; the scan button tries again before starting
		// a preview.
		mCamera = getCameraInstance();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// Config index 0 applies to every symbology; a density of 3 makes ZBar scan every third
		// column and row.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new CameraPreview(context, mCamera, previewCb,
				autoFocusCB);
		preview = (FrameLayout) view.findViewById(Utils.getResourseIdByName(
				context.getPackageName(), "id", "cameraPreview"));
		// The preview is attached but hidden until the scan button is pressed.
		preview.addView(mPreview);
		preview.setVisibility(View.INVISIBLE);

		scanText = (TextView) view.findViewById(Utils.getResourseIdByName(
				context.getPackageName(), "id", "scanText"));

		// Any failure, such as an empty question list or a null response, is swallowed, and
		// scanText keeps its layout text.
		try {

			if (!Utils.stringIsNullOrEmpty(section.getQuestions().get(0)
					.getResponse().getText())) {
				scanText.setText(section.getQuestions().get(0).getResponse()
						.getText());
			}
		} catch (Exception e) {
		}

		scanButton = (Button) view.findViewById(Utils.getResourseIdByName(
				context.getPackageName(), "id", "ScanButton"));
		// The layout id is replaced with btnScanBarcode (1002).
		scanButton.setId(btnScanBarcode);

		scanButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Stops a second press from restarting a preview that is already running.
				if (barcodeScanned) {
					if (mCamera == null) {
						mCamera = getCameraInstance();
					}
					// Another app may hold the camera: then there is nothing to scan with.
					if (mCamera == null)
						return;

					barcodeScanned = false;
					tapToScanTxt.setVisibility(View.GONE);
					preview.setVisibility(View.VISIBLE);
					scanText.setText(context.getResources().getString(
							Utils.getResourseIdByName(
									context.getPackageName(), "string",
									"scanning")));
					// The callback is set again on every scan because both a decode and cancel
					// clear it.
					mCamera.setPreviewCallback(previewCb);
					mCamera.startPreview();
					// Set before autoFocus so that doAutoFocus keeps rescheduling focus while the
					// preview runs.
					previewing = true;
					mCamera.autoFocus(autoFocusCB);

				}
			}
		});

		mCancelBtn = (Button) view.findViewById(Utils.getResourseIdByName(
				context.getPackageName(), "id", "CancelButton"));

		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Returns to the idle state: clears the shown answer and hides the preview, but
				// keeps the camera open for another scan.
				barcodeScanned = true;
				scanText.setText("");
				finalbarcodeResult = "";
				tapToScanTxt.setVisibility(View.VISIBLE);
				preview.setVisibility(View.INVISIBLE);
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}
			}
		});
		return view;
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	public static Camera getCameraInstance() {
		// Any exception from Camera.open leaves c null, so callers must check for null.
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Release the Camera object.
	 */
	public static void releaseCamera() {
		// Clearing the callback before stopping keeps late frames from reaching previewCb. Nulling
		// mCamera makes the next scan reopen the camera, and clearing previewing ends the focus
		// loop.
		try {
			if (mCamera != null) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release(); // release the camera for other applications
				mCamera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// When previewing is false, no new autoFocus call is made, so no callback follows and
			// the one-second loop stops.
			if (previewing) {
				try {
					mCamera.autoFocus(autoFocusCB);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The preview size is read on every frame so the Image dimensions match the byte
			// buffer.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// The frame bytes are wrapped as an image of the preview size in the "Y800" format
			// given to ZBar.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols found; 0 leaves the preview running for the
			// next frame.
			int result = scanner.scanImage(barcode);

			if (result != 0) {

				// The preview is stopped before handling results, so no further frames arrive
				// while the UI updates or a lookup starts.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				// If a frame holds several symbols, each one starts its own lookup, and the last
				// symbol's text is left in scanText and barcodeScanText.
				for (Symbol sym : syms) {

					scanText.setText(sym.getData());

					barcodeScanned = true;

					Toast t = Toast
							.makeText(
									c,
									c.getResources()
											.getString(
													Utils.getResourseIdByName(
															c.getPackageName(),
															"string",
															"barcode_scane_successfully")),
									Toast.LENGTH_LONG);
					// setDuration overrides LENGTH_LONG with the given value, here 6000.
					t.setDuration(6000);
					t.show();

					barcodeScanText = sym.getData();
					Utils.printLog(
							"SurveyDebug",
							"Barcode scan Result: " + barcodeScanText, 'd');
					ConnectivityManager conMgr = (ConnectivityManager) c
							.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo mWifi = conMgr
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					// With no active network, only a toast is shown, and the raw code in scanText
					// stays as the answer.
					if (conMgr.getActiveNetworkInfo() == null) {
						t = Toast
								.makeText(
										c,
										c.getResources()
												.getString(
														Utils.getResourseIdByName(
																c.getPackageName(),
																"string",
																"nte_not_available_unable_to_resolve_barcode")),
										Toast.LENGTH_LONG);
						t.setDuration(2000);
						t.show();
					} else if (conMgr.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED
							|| conMgr.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTING
							|| mWifi.isConnected()) {
						// A section allowing exactly one answer uses the UPC lookup; any other
						// maxAnswers value uses the other service.
						if (section.getMaxAnswers() == 1) {
							UPCBarcodeResolver res = new UPCBarcodeResolver();
							res.execute();
						} else {
							SABarcodeResolver res = new SABarcodeResolver();
							res.execute();
						}
					}

				}

			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {

			// Each focus completion posts doAutoFocus one second later, which calls autoFocus
			// again while the preview runs.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);

		}
	};

	@Override
	public boolean save(Section section) throws Exception {

		try {
			// A required section with empty text fails here without releasing the camera, so the
			// user can still scan.
			if (section.isRequired()
					&& Utils.stringIsNullOrEmpty(scanText.getText()
							.toString())) {
				this.validationMsg = c.getResources().getString(
						Utils.getResourseIdByName(c.getPackageName(),
								"string", "generaliz_validation_msg"));
				return false;
			} else if (!Utils.stringIsNullOrEmpty(scanText.getText()
					.toString())) {
				// Only the first question's response is written; it is cleared first so no earlier
				// answer stays.
				Question q = section.getQuestions().get(0);
				q.getResponse().clear();
				q.getResponse().setText(scanText.getText().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also reached after a caught exception, so save then still returns true.
		releaseCamera();

		return true;
	}

	@Override
	public boolean goingBack() {
		releaseCamera();
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	private String validationMsg;

	@Override
	public String getValidationMessage() {
		return this.validationMsg;
	}

	// Resolves the scanned barcode through the barcode lookup API
	private class SABarcodeResolver extends AsyncTask<Void, Void, Void>
			implements DialogInterface.OnCancelListener {
		private ProgressDialog dialog;
		String scanResult;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(c);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(c.getResources().getString(
					Utils.getResourseIdByName(c.getPackageName(), "string",
							"resolving_barcode")));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			HttpParams httpParameters = new BasicHttpParams();
			// Both connecting and waiting for data give up after 10000 ms; the exception that
			// follows is caught below.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// Instantiate an HttpClient
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// If the HttpGet constructor throws, httpget stays null and execute fails in the next
			// try block, which is caught.
			HttpGet httpget = null;
			// The parameter is encoded before spaces are replaced in the field. For example, "ab
			// c+1" becomes "ab%20c%2B1": the plus is escaped before the space is turned into %20.
			String barcodeParam = encodeUrlComponent(barcodeScanText);
			barcodeScanText = barcodeScanText.replace(" ", "%20");
			try {
				// Prepare a request object
				httpget = new HttpGet(
						"https://www.lookup-service.example/a/api/barcodelookup.lookup?apiKey="
								+ encodeUrlComponent(Constants.getApiKey())
								+ "&barcode=" + barcodeParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Execute the request
				HttpResponse response = httpclient.execute(httpget);
				// Get the response body
				HttpEntity entity = response.getEntity();

				// If there is no entity or the request failed, scanResult stays null, and
				// onPostExecute falls into its catch branch.
				if (entity != null) {
					// Read barcode scan result from a InputStream
					InputStream instream = entity.getContent();

					// Read the body into a string
					scanResult = convertStreamToString(instream);
					Utils.printLog("SurveyDebug",
							"Barcode Result SABarcodeResolver: " + scanResult,
							'd');

					// close InputStream connection
					instream.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			JSONObject jsonObj = null;
			try {

				// encapsulate barcode scan result in JsonObject
				jsonObj = new JSONObject(scanResult);
				// Expects a body of the form {"response":{"result":...}}. A result of "Success",
				// in any letter case, counts as resolved.
				JSONObject responseObj = jsonObj.getJSONObject("response");
				finalbarcodeResult = responseObj.getString("result");

				if (finalbarcodeResult.equalsIgnoreCase("Success")) {
					// The whole response object is shown as its JSON text.
					scanText.setText(jsonObj.getString("response"));
					Toast t = Toast
							.makeText(
									c,
									c.getResources()
											.getString(
													Utils.getResourseIdByName(
															c.getPackageName(),
															"string",
															"barcode_was_resolve_successfully")),
									Toast.LENGTH_LONG);
					t.setDuration(5000);
					t.show();
				} else {
					Toast t = Toast
							.makeText(
									c,
									c.getResources()
											.getText(
													Utils.getResourseIdByName(
															c.getPackageName(),
															"string",
															"unable_to_resolve_barcode_from_SA_api")),
									Toast.LENGTH_LONG);
					t.setDuration(5000);
					t.show();
				}
			} catch (Exception ex) {
				// Any parse failure shows the raw code as modified in doInBackground, so "ab c"
				// appears as "ab%20c".
				scanText.setText(barcodeScanText);
				Toast t = Toast
						.makeText(
								c,
								c.getResources()
										.getText(
												Utils.getResourseIdByName(
														c.getPackageName(),
														"string",
														"unable_to_resolve_barcode_from_SA_api")),
								Toast.LENGTH_LONG);
				t.setDuration(5000);
				t.show();
			}

			// Dismissed after every branch, since each catch above handles its own exceptions.
			dialog.dismiss();

		}

		@Override
		public void onCancel(DialogInterface dialog) {
			this.cancel(true);
			dialog.dismiss();
		}

	}

	private class UPCBarcodeResolver extends AsyncTask<Void, Void, Void>
			implements DialogInterface.OnCancelListener {
		private ProgressDialog dialog;
		String scanResult;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(c);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Unlike the other resolver, this uses a fixed message instead of a string resource.
			dialog.setMessage("Resolving UPCBarcode");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			HttpGet httpget = null;
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			String barcodeParam = encodeUrlComponent(barcodeScanText);
			barcodeScanText = barcodeScanText.replace(" ", "%20");
			// The key and the barcode are each URL-encoded and joined as path segments.
			httpget = new HttpGet("https://upcdatabase.org/api/json/"
					+ encodeUrlComponent(Constants.getApiKey()) + "/"
					+ barcodeParam);

			try {
				// Execute the request
				HttpResponse response = httpclient.execute(httpget);
				// Get the response body
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					// Read barcode scan result from a InputStream
					InputStream instream = entity.getContent();
					// Read the body into a string
					scanResult = convertStreamToString(instream);
					Utils.printLog("SurveyDebug", "Barcode result UPCBarcodeResolver: "
							+ scanResult, 'd');
					// close InputStream connection
					instream.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			JSONObject jsonObj = null;
			try {
				// encapsulate barcode scan result in JsonObject
				jsonObj = new JSONObject(scanResult);
				// A missing or non-boolean "valid" throws and falls into the catch branch, which
				// shows the raw code.
				boolean isValidBarcode = jsonObj.getBoolean("valid");
				if (isValidBarcode) {
					String displayMsg = "";
					// Builds text of the form "<number>, Item Name : <itemname>, Item Description
					// : …, price: …, ratingsup : …, ratingsdown : …". Any missing key throws, and
					// the catch branch runs instead.
					displayMsg = jsonObj.getString("number") + ", Item Name : "
							+ jsonObj.getString("itemname")
							+ ", Item Description : "
							+ jsonObj.getString("description") + ", price: "
							+ jsonObj.getString("price") + ", ratingsup : "
							+ jsonObj.getString("ratingsup") + ", ratingsdown : "
							+ jsonObj.getString("ratingsdown");

					scanText.setText(displayMsg);
					finalbarcodeResult = displayMsg;
					Toast t = Toast
							.makeText(
									c,
									c.getResources()
											.getString(
													Utils.getResourseIdByName(
															c.getPackageName(),
															"string",
															"barcode_was_resolve_successfully")),
									Toast.LENGTH_LONG);
					t.setDuration(5000);
					t.show();
				} else {
					// When the code is not valid, the raw code is kept as the answer and
					// finalbarcodeResult is not changed.
					scanText.setText(barcodeScanText);
					Toast t = Toast
							.makeText(
									c,
									c.getResources()
											.getString(
													Utils.getResourseIdByName(
															c.getPackageName(),
															"string",
															"Unable_to_resolve_barcode_from_UPC_database")),
									Toast.LENGTH_LONG);
					t.setDuration(5000);
					t.show();
				}
			} catch (Exception ex) {
				scanText.setText(barcodeScanText);
				Toast t = Toast
						.makeText(
								c,
								c.getResources()
										.getString(
												Utils.getResourseIdByName(
														c.getPackageName(),
														"string",
														"Unable_to_resolve_barcode_from_UPC_database")),
								Toast.LENGTH_LONG);
				t.setDuration(5000);
				t.show();
			}
			dialog.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			this.cancel(true);
			dialog.dismiss();
		}
	}

	/**
	 * URLEncoder turns spaces into "+"; replacing "+" with "%20" is correct because literal plus
	 * signs were already escaped as %2B. UTF-8 is a standard charset, so the checked exception is
	 * only rethrown unchecked.
	 */
	private static String encodeUrlComponent(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/*
	 * Reads the whole stream into a string, ending each line with a line
	 * break, and closes the stream.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips "\n", "\r" or "\r\n", and every line, including the last, is
				// rejoined with "\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here in every case; callers that close it again only repeat
				// the close.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
