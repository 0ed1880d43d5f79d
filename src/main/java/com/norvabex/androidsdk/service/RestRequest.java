/*
 * Builds and sends one REST call with the Apache HTTP client and turns the reply into a RestResult
 * or a raw HttpResponse. A caller sets the action, object path, an optional string or file
 * payload, the timeouts and whether the body is an array, then calls getData or getHttpData. These
 * fields are only read when the call is made, so every setter must run first. formatRequest joins
 * the base URL, path and arguments into the URL, initRequestBase builds the matching request with
 * its headers and body, and doRequest or doHttpRequest runs it on a fresh client that is shut down
 * afterwards. For getData, processResponse and processResponseString parse the JSON body and
 * unwrap a status/response envelope when the base URL contains the default prefix.
 */
package com.norvabex.androidsdk.service;

import android.content.pm.PackageManager;
import android.util.Log;

import com.norvabex.androidsdk.Utilities.Constants;
import com.norvabex.androidsdk.Utilities.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import nl.siegmann.epublib.util.IOUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Rest Request object, has all the methods to make the actual HTTP call to a rest service.
 * 
 */
public class RestRequest {
	/**
	 * The timeouts are passed to HttpConnectionParams, which counts in milliseconds, so the
	 * defaults are 10 seconds to connect and 90 seconds of socket inactivity.
	 */
	public static final int REST_REQUEST_VERSION_DEFAULT = 1;
	public static final int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10000;
	public static final int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 90000;

	/**
	 * Besides being the URL prefix, this value drives two choices: getData, getHttpData and
	 * formatRequest test whether the current base URL contains this default string to decide on
	 * envelope unwrapping and on appending the apiKey and uuid query.
	 */
	private String baseUrl = "https://api.example/a/api/";
	private RestAction action;
	private String objectPath;
	private String payload;
	/**
	 * The file body is used only when payload is null, because setPayload(HttpRequestBase) checks
	 * the string first.
	 */
	private File payLoadFilePath;
	/**
	 * Read by processResponseString to choose between JSONObject and JSONArray parsing; a mismatch
	 * with the real body makes parsing throw.
	 */
	private boolean responseIsArray = false;

	protected int connectionTimeout = REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT;
	protected int socketTimeout = REST_REQUEST_SOCKET_TIMEOUT_DEFAULT;

	/**
	 * These are the keys of the envelope object that is unwrapped when the base URL is the default
	 * one.
	 */
	private static final String STATUS_LABEL = "status";
	private static final String RESPONSE_LABEL = "response";

	private static final String APPLICATION_JSON = "application/json";
	private static final String ACCEPT = "Accept";
	private static final String ENCODING = "UTF-8";

	/**
	 * Set the desired {@link RestAction} to perform with this service call
	 */
	public void setAction(RestAction action) {
		this.action = action;
	}

	/**
	 * Get the currently set {@link RestAction} for this service call
	 * 
	 * @return the desired {@link RestAction}
	 */
	public RestAction getAction() {
		return this.action;
	}

	/**
	 * Set URL portion after the 'api', this will get appended to the
	 * base URL to form the query URL
	 */
	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}

	/**
	 * Get URL portion after 'api', this will get appended to the
	 * base URL to form the query URL
	 * 
	 * @return the object path, base URL post 'api'
	 */
	public String getObjectPath() {
		return this.objectPath;
	}

	/**
	 * Set the base URL that the object path gets appended to
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Get the base URL that the object path gets appended to
	 * 
	 * @return the base URL
	 */
	public String getBaseUrl() {
		return this.baseUrl;
	}

	/**
	 * Is the response expected to be an array, by default, this is false,
	 * meaning the response from the REST service will be a single object
	 * 
	 * @param: reponseIsArray
	 *            - Set to true if server will be returning an array, expecting
	 *            a single object will set this to false
	 */
	public void setResponseIsArray(boolean reponseIsArray) {
		this.responseIsArray = reponseIsArray;
	}

	/**
	 * Determine if the response is expected to be an array, by default this is
	 * false, meaning that the response from the REST service will be a single
	 * object
	 * 
	 * @return True if response is expected to be an array, false otherwise
	 */
	public boolean getResponseIsArray() {
		return this.responseIsArray;
	}

	/**
	 * Set the post string used for 'POST' actions, ie: payload for 'POST' based
	 * actions, typically a JSON string
	 * 
	 * @param payload
	 */
	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setPayLoadFilePath(File payLoadFilePath) {
		this.payLoadFilePath = payLoadFilePath;
	}

	public File getPayLoadFilePath() {
		return this.payLoadFilePath;
	}

	public String getPayload() {
		return this.payload;
	}

	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return this.socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Make the call using the fully constructed rest object
	 * 
	 * @return Rest result object that will contain data
	 *         if the call is made successfully
	 */
	public RestResult getData(String... args) {
		// The flag is true whenever the base URL still contains the default prefix. For example,
		// after setBaseUrl with a different host the flag becomes false, and an object body is
		// stored whole instead of being split into status and response.
		return getDataInternal(
				getBaseUrl().contains("https://api.example/a/api/"), args);
	}
	
	/**
	 * Unlike getData this skips the network check and catches nothing, so connection and
	 * HTTP-client exceptions reach the caller.
	 */
	public HttpResponse getHttpData(String... args) throws Exception {
		return getHttpDataInternal(
				getBaseUrl().contains("https://api.example/a/api/"), args);
	}

	/**
	 * Make the call using the fully constructed rest object
	 * 
	 * @param: surveyswipe
	 *             tells whether the response wraps its data in 'status'
	 *             and 'response' objects
	 * 
	 * @return Rest result object that will contain data if the call is made
	 *         successfully
	 */
	private RestResult getDataInternal(boolean surveyswipe, String... args) {
		// Every failure becomes a RestResult with status 501, so callers always get a non-null
		// result instead of an exception.
		RequestStatus status = null;
		RestResult res = null;
		try {
			// When no network is available, no request is built at all and the localized network
			// message is returned immediately, so the log below is skipped.
			if (Utils.isNetworkAvailable()) {
				res = doRequest(surveyswipe, args);
			} else {
				status = new RequestStatus(
						501,
						getObjectPath(),
						Constants
								.getContextApplication()
								.getString(
										Utils.getResourseIdByName(Constants
												.getContextApplication()
												.getPackageName(), "string",
												"error_network_notavailable")));
				RestResult restResult = new RestResult();
				restResult.setStatus(status);
				return restResult;
			}
		} catch (Exception e) {
			// doRequest traps exceptions from executing the request itself, so this catch mainly
			// sees failures from the network check or from building the request, such as
			// initRequestBase switching on a null action, which throws NullPointerException.
			status = new RequestStatus(
					501,
					this.getObjectPath(),
					"Error: " + e.getMessage());
			res = new RestResult();
			res.setResponse(null);
			res.setStatus(status);
		}
		Utils.printLog("SURVEY", "getData successful from rest call",
				'd');
		return res;
	}
	
	private HttpResponse getHttpDataInternal(boolean surveyswipe, String... args) throws Exception {
		HttpResponse res = null;
		res = doHttpRequest(surveyswipe, args);
		return res;
	}
	

	/**
	 * Perform raw HTTP Request
	 * 
	 * @param: surveyswipe,
	 *             tells whether the response wraps its data in 'status'
	 *             and 'response' objects
	 *             
	 * @return RestResult object if the call is made successfully
	 */
	private RestResult doRequest(boolean surveyswipe, String... args) {

		Log.d("SURVEY", "Do reqest....");
		// The result starts empty; its status is filled in on every path below, either from the
		// HTTP status line, from the response body, or from the exception handler.
		RestResult res = new RestResult();

		// Set timeout properties
		HttpParams httpParameters = new BasicHttpParams();
		// A new client is built for each call with these parameters, so changing the timeouts only
		// affects requests made after the change.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());

		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		// The masked URL is logged, but the real one, including the api key, is what gets sent.
		String req = formatRequest(args);
		Utils.printLog("Harper", "forming request: " + maskApiKey(req),
				'i');
		HttpRequestBase http = initRequestBase(req);
		// This stays at "?" when the package lookup fails, so the User-Agent header always carries
		// some version text.
		String versionName = "?";
		try {
			String packageName = Constants.getContextApplication()
					.getPackageName();
			versionName = Constants.getContextApplication()
					.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Nothing to do...
		}

		// The system http.agent string is appended after two spaces when present. For example,
		// version "1.2" with agent "X" gives "Surveyswipe Version:1.2  X".
		if (!Utils.stringIsNullOrEmpty(System.getProperty("http.agent"))) {
			http.addHeader(
					"User-Agent",
					"Surveyswipe Version:"
							+ versionName
							+ "  "
							+ System.getProperty("http.agent"));
		} else {
			http.addHeader("User-Agent", "Surveyswipe Version:" + versionName);
		}

		try {
			Utils.printLog("SURVEY", "executing request: " + maskApiKey(req),
					'i'); 
			HttpResponse httpResponse = httpClient.execute(http);
			Utils.printLog("SURVEY",
					"status: " + httpResponse.getStatusLine().toString(),
					'd');
			// The status line is captured before the body is read; for a 200 reply processResponse
			// may replace it with the status found in the envelope.
			RequestStatus status = new RequestStatus(
					httpResponse.getStatusLine().getStatusCode(),
					this.getObjectPath(), httpResponse.getStatusLine()
							.getReasonPhrase());

			// Any code other than exactly 200 (including 201 or 204) leaves the response empty,
			// and the body is never read.
			if (status.getResponseCode() != 200) {
				res.setStatus(status);
			} else {
				processResponse(httpResponse, surveyswipe, res);
			}

		} catch (Exception ex) {
			// Any exception from execute or from processing becomes status 500 with the
			// unable-to-connect text. processResponse already swallows JSON and IO errors, so this
			// is mostly reached by connection failures and timeouts.
			RequestStatus status = new RequestStatus(500, this.getObjectPath(),Constants
			.getContextApplication()
			.getString(
					Utils.getResourseIdByName(Constants
							.getContextApplication()
							.getPackageName(), "string",
									"error_unable_to_connect_to_server")));
			res.setStatus(status);
			Utils.printLog("SURVEY",
					"trapped generic exception: " + ex.getMessage(),
					'i');
		} finally {
			// Clean up the Connection Manager
			httpClient.getConnectionManager().shutdown();
		}
		Utils.printLog("SURVEY", "Background task finished",
				'd');
		return res;
	}

	/**
	 * Perform raw Https POST Request
	 * 
	 *@param: surveyswipe,
	 *             tells whether the response wraps its data in 'status'
	 *             and 'response' objects
	 *
	 * @return RestResult object if the call is made successfully
	 */
	@SuppressWarnings("unused")
	private RestResult doHttpsRequest(boolean surveyswipe, String... args) {
		String httpsURL = "https://accounts.google.com/ServiceLogin?service=mail&passive=true&rm=false&continue=https%3A%2F%2Fmail.google.com%2Fmail%2F&bsv=llya694le36z&ss=1&scc=1&ltmpl=default&ltmplcache=2&from=login";

		URL myurl;
		HttpsURLConnection con = null;
		OutputStream os = null;
		BufferedReader in = null;
		RestResult res = new RestResult();
		try {
			myurl = new URL(httpsURL);
			con = (HttpsURLConnection) myurl.openConnection();
			con.setConnectTimeout(getConnectionTimeout());
			HttpsURLConnection.setFollowRedirects(true);

			String versionName = "?";
			try {
				String packageName = Constants.getContextApplication()
						.getPackageName();
				versionName = Constants.getContextApplication()
						.getPackageManager().getPackageInfo(packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			// specify that we will send output and accept input
			con.setRequestProperty(ACCEPT, APPLICATION_JSON);
			con.setRequestProperty("SurveySwipe-Client-Version", versionName);
			con.setDoInput(true);
			con.setDoOutput(true);

			con.setRequestMethod("POST");
			String params = getPayload();

			os = con.getOutputStream();

			if (params != null) {
				byte[] postAsBytes = params.getBytes(ENCODING);
				con.setRequestProperty("Content-Length",
						String.valueOf(postAsBytes.length));

				os.write(postAsBytes);
			} else {
				FileInputStream postAsStream = new FileInputStream(
						getPayLoadFilePath());
				int streamSize = IOUtil.copy(
						postAsStream, os);
				con.setRequestProperty("Content-Length",
						String.valueOf(streamSize));
			}

			con.connect();
			if (con.getResponseCode() == 200) {
				StringBuffer response = new StringBuffer();
				InputStream istr = con.getInputStream();
				int ch;
				while ((ch = istr.read()) != -1) {
					response.append((char) ch);
				}
				processResponseString(surveyswipe, res,
						con.getResponseCode(), con.getResponseMessage(),
						response.toString());
			} else {
				RequestStatus status = new RequestStatus(
						con.getResponseCode(), this.getObjectPath(),
						con.getResponseMessage());
				res.setStatus(status);
			}

		} catch (Exception ex) {
			RequestStatus status = new RequestStatus(
					500,
					this.getObjectPath(),
					 Constants
			.getContextApplication()
			.getString(
					Utils.getResourseIdByName(Constants
							.getContextApplication()
							.getPackageName(), "string",
									"error_unable_to_connect_to_server")));
			res.setStatus(status);
			Utils.printLog("SURVEY",
					"trapped generic exception: " + ex.getMessage(),
					'i');
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (in != null) {
					in.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception e1) {
			}

		}
		return res;
	}
	
	/**
	 * This repeats doRequest's client setup but returns the raw response and lets exceptions
	 * propagate. There is no User-Agent header and no JSON parsing, and the status code is left
	 * for the caller to judge.
	 */
	private HttpResponse doHttpRequest(boolean surveyswipe, String... args) throws Exception{

		// Set timeout properties
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		String req = formatRequest(args);
		Utils.printLog("SURVEY", "forming request: " + maskApiKey(req),
				'i');
		HttpRequestBase http = initRequestBase(req);
		Utils.printLog("SURVEY", "executing request: " + maskApiKey(req),
				'i');
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(http);
			Utils.printLog("SURVEY",
					"status: " + httpResponse.getStatusLine().toString(),
					'd');
			// The body is read into memory, so the caller can read it after the shutdown below.
			if (httpResponse.getEntity() != null)
				httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
		} finally {
			// Clean up the Connection Manager
			httpClient.getConnectionManager().shutdown();
		}
		Utils.printLog("SURVEY", "Background task finished",
				'd');
		return httpResponse;
	}

	/**
	 * Builds the request object first because setHeaders and setPayload both need the instance.
	 * The action must be set: switching on a null enum throws NullPointerException.
	 */
	private HttpRequestBase initRequestBase(String req) {
		HttpRequestBase ret = null;

		switch (getAction()) {
		case GET:
			ret = new HttpGet(req);
			break;
		case POST:
			ret = new HttpPost(req);
			break;
		case DELETE:
			ret = new HttpDelete(req);
			break;
		case PUT:
			ret = new HttpPut(req);
			break;
		}
		setHeaders(ret);

		// This calls the private overload that attaches the body, not the public string setter of
		// the same name.
		setPayload(ret);

		return ret;
	}

	private void setHeaders(HttpRequestBase base) {
		// setHeader replaces any existing Accept header, so every request asks for JSON only.
		base.setHeader(ACCEPT, APPLICATION_JSON);
	}

	/**
	 * Only HttpPost and HttpPut extend HttpEntityEnclosingRequestBase here, so GET and DELETE
	 * requests never carry a body even when a payload is set. A non-null string payload always
	 * wins over the file.
	 */
	private void setPayload(HttpRequestBase base) {
		String payload = getPayload();

		// check if we have a string payload for post
		if (payload != null && base instanceof HttpEntityEnclosingRequestBase) {

			Utils.printLog("SURVEY", "payload: " + payload,
					'i');

			// Create Entity
			StringEntity entity = null;
			try {
				entity = new StringEntity(payload, ENCODING);
				entity.setContentType(APPLICATION_JSON);
				entity.setContentEncoding(ENCODING);
				((HttpEntityEnclosingRequestBase) base).setEntity(entity);

			} catch (UnsupportedEncodingException e) {
				Utils.printLog("SURVEY",
						"Unsupported Encoding, using default:  "
								+ e.getMessage(), 'e');

			}

			// check if we have a file payload for post
		} else if (getPayLoadFilePath() != null
				&& getPayLoadFilePath().exists()
				&& base instanceof HttpEntityEnclosingRequestBase) {

			// Create Entity
			FileEntity entity = new FileEntity(getPayLoadFilePath(),
					APPLICATION_JSON);

			// The file branch needs the file to exist at send time; if it is missing, the request
			// is sent with no body and no error.
			entity.setContentEncoding(ENCODING);
			((HttpEntityEnclosingRequestBase) base).setEntity(entity);

		}
	}

	/**
	 * Copies the stream byte by byte into memory and decodes the bytes with
	 * ByteArrayOutputStream.toString(), which uses the platform default charset. The caller keeps
	 * ownership of the stream and must close it.
	 */
	public static String readInputStreamAsString(InputStream in)
			throws IOException {

		BufferedInputStream bis = new BufferedInputStream(in);

		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		int result = bis.read();

		while (result != -1) {

			byte b = (byte) result;

			buf.write(b);

			result = bis.read();

		}
		return buf.toString();
	}

	/**
	 * Parsing and read failures are only logged, so the result keeps whatever status it had;
	 * doRequest sets none before calling this, so a 200 reply with an unreadable body ends with a
	 * null status and hasError reports an error.
	 */
	private void processResponse(HttpResponse httpResponse,
			boolean surveyswipe, RestResult res) {

		// Get hold of the response entity
		HttpEntity entity = httpResponse.getEntity();
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		String responseMsg = httpResponse.getStatusLine().getReasonPhrase();

		// If the response does not enclose an entity, there is nothing to read
		if (entity != null) {
			String response = "";
			try {
				// EntityUtils.toString consumes the entity, so the body can be read only once per
				// response.
				response = EntityUtils.toString(entity);
				Utils.printLog("SURVEY", "Results: " + response,
						'i');
				processResponseString(surveyswipe, res, 
						responseCode, responseMsg, response);

			} catch (JSONException e) {
				Utils.printLog("SURVEY", e.toString(),
						'd');
			} catch (IOException ie) {
				Utils.printLog("SURVEY", ie.toString(),
						'd');
			} catch (Error err) {
				Utils.printLog("SURVEY", err.toString(),
						'd');
			}

		} else {
			Utils.printLog("SURVEY", "Response entity = null",
					'i');
		}
	}

	/**
	 * For the object case with the flag set, a body such as {"status":{...},"response":{...}}
	 * yields the status from createFromJSON and the inner response object. Without the flag, the
	 * whole object is stored and no status is set here. For the array case the flag is ignored and
	 * the status comes from the HTTP line.
	 */
	private void processResponseString(boolean surveyswipe,
			RestResult res, int responseCode, String responseMsg,
			final String responseString) throws JSONException {
		// Parse as a single object or as an array, as expected
		if (!getResponseIsArray()) {
			JSONObject jsonResult = new JSONObject(responseString);
			if (surveyswipe) {
				JSONObject statusResult = jsonResult.getJSONObject(STATUS_LABEL);
				if(statusResult == null){
					res.setStatus(null);
				} else {
					RequestStatus stat = RequestStatus.createFromJSON(statusResult);
					Utils.printLog("License", stat.getMethod(), 'd');
					res.setStatus(stat);
				}
				// getJSONObject throws JSONException when the key is missing or not an object, and
				// processResponse catches it, so the response stays unset.
				jsonResult = jsonResult.getJSONObject(RESPONSE_LABEL);
			}
			res.setResponse(jsonResult);
		} else {
			JSONArray arrayResult = new JSONArray(responseString);
			res.setArrayResponse(arrayResult);
			res.setStatus(new RequestStatus(responseCode, this
					.getObjectPath(), responseMsg));

		}
	}

	/**
	 * Arguments are joined raw with "/" and are not URL-encoded. For example, with the default
	 * base URL, object path "surveys" and arguments "12" and "answers", the result is the base URL
	 * followed by "surveys/12/answers?apiKey=…&uuid=…". A null object path is appended as the text
	 * "null".
	 */
	private String formatRequest(String... args) {

		StringBuffer buf = new StringBuffer();
		buf.append(getBaseUrl());

		buf.append(getObjectPath());

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				buf.append("/");
				buf.append(args[i]);
			}
		}


		// The query string starts with "?", so the object path and arguments must not already
		// contain a query.
		if (this.getBaseUrl().contains("https://api.example/a/api/")) {
			buf.append("?apiKey=");
			buf.append(Constants.getApiKey());
			buf.append("&uuid=");
			buf.append(Utils.loadUUID());

		}

		return buf.toString();
	}

	// Hides the api key value when a request URL is logged
	private static String maskApiKey(String req) {
		// For example, "x?apiKey=abc&uuid=1" becomes "x?apiKey=***&uuid=1"; the pattern stops at
		// the next "&", so the other parameters stay visible.
		return req == null ? null : req.replaceAll("apiKey=[^&]*", "apiKey=***");
	}

}
