/*
 * Fetches one survey for a panel member on a background thread: it posts the panel member ID,
 * survey ID and client version to the survey-by-ID endpoint, caches the raw response on the SD
 * card, and parses its "surveys" data into a Survey. With no network or a failed request, the
 * empty Survey built at the start is returned. The result and the task's error flag go once to a
 * weakly held listener, on success and on error alike.
 */
package com.norvabex.androidsdk.asynchTasks;

import android.R;
import android.content.Context;
import android.util.Log;

import com.norvabex.androidsdk.Utilities.SDCardUtils;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.service.RestAction;
import com.norvabex.androidsdk.service.RestRequest;
import com.norvabex.androidsdk.service.RestResult;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSurveyTask extends SurveySwipeAsyncTask<R.integer, R.integer, Survey> {
	
	private long panelMemberID, SurveyId;
	private static final String TAG = "GetSurveyTask";
	/**
	 * Held weakly so a running task does not keep its listener alive; if the listener has been
	 * collected, the result is dropped.
	 */
	private WeakReference<GetSurveyTaskCompletedListener> getSurveyTaskCallback;
	
	public static final String GET_SURVEY_METHOD_NAME = "norvabex.surveyswipe.getSurveyByID";
    boolean readFromFile=false;
	boolean offlineSupport=false;
	
	
	public GetSurveyTask(Context context, long surveyId, long panelMemberID, GetSurveyTaskCompletedListener callback) {
		super(context, null);
		this.getSurveyTaskCallback = new WeakReference<GetSurveyTaskCompletedListener>(callback);
		this.SurveyId = surveyId;
		this.panelMemberID = panelMemberID;
	}

	@Override
	protected Survey doInBackground(R.integer... params) {
	    // Starts as an empty Survey so the task never returns null when the network is down or
	    // parsing fails.
	    Survey survey = new Survey();
	    JSONObject responseJSON=null;
		String endpoint = GET_SURVEY_METHOD_NAME; 
		if(Utils.isNetworkAvailable()){
			JSONObject params1 = new JSONObject();
			try {
			    params1.put("panelMemberID", panelMemberID);
				params1.put("surveyID", SurveyId);
				params1.put("SurveySwipe-Client-Version", appVersion);
			} catch (JSONException e) {
			    e.printStackTrace();
			}
			String jsonReq = params1.toString();
			
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonReq);
			request.setObjectPath(endpoint);
	
			RestResult result = request.getData(null);
			Log.d("Datta","Response Json"+result.getResponse());
			// offlineSupport is false, so control always goes to checkNoErrors, and the response
			// is kept only when that reports no error.
			if(offlineSupport && result.hasServerOrNetError()) {
				readFromFile = true;
			} else if(checkNoErrors(result)){
				responseJSON = result.getResponse();
				// The cache file is named by this endpoint string, keeping it apart from the
				// survey list that GetSurveysTask caches in the same directory.
				SDCardUtils.saveToSdcard(context, responseJSON.toString() ,"GET_JSON_DIR" , endpoint);
			}  
		}
		// hasError is checked again here so a response is parsed only when no error was recorded
		// during the request.
		if(!hasError() && responseJSON!=null){
			try {
			survey = Survey.fromJSONArray(responseJSON,"surveys");
			} catch (Exception e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		return survey;
	}

	@Override
	protected int getProgressMessageId() {
		return Utils.getResourseIdByName(context.getPackageName(), "string", "progress_loading_surveys");
	}

	@Override
	protected void handleSuccess(Survey account) {
		if (getSurveyTaskCallback != null) {
			GetSurveyTaskCompletedListener listener = getSurveyTaskCallback.get();
			if (listener != null)
				listener.getSurveyAsyncTaskCompleted(this,
					account, hasError());
		}
		// Clearing the reference makes delivery happen at most once per task.
		getSurveyTaskCallback=null;
			
	}

	@Override
	protected void handleError(Survey account) {
		// Errors take the same delivery path; the listener tells them apart by the errorOccured
		// flag, which comes from hasError().
		handleSuccess(account);
	}

	/**
	 * The callback interface that should be implemented by any class whose
	 * instances are intended to handle the results of an GetSurveyTask.  
	 * The listener is held through a weak reference.
	 */
	public interface GetSurveyTaskCompletedListener {
		/**
		 * Called when the task has completed.
		 */
		public void getSurveyAsyncTaskCompleted(Object source, Survey account,
				boolean errorOccured);
	}
	
}
