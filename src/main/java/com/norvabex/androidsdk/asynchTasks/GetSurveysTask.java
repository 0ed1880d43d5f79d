/*
 * Loads a panel member's surveys as a two-element array: index 0 holds the entries from "surveys"
 * and index 1 those from "history". doInBackground posts the panel member ID and client version,
 * caches the raw response on the SD card in GET_JSON_DIR under the endpoint name, and parses it.
 * getSurveyFromFile parses that same cache without any network call. With no network or a failed
 * request the task returns two empty lists.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task requests the surveys for the provided panel member ID
 * 
 */
public class GetSurveysTask extends SurveySwipeAsyncTask<R.integer, R.integer, List<Survey>[]>{

	private long panelMemberId;
	private static final String TAG = "GetSurveysTask";
	public static final String GET_SURVEYS_METHOD_NAME = "norvabex.surveyswipe.surveys";

	public GetSurveysTask(Context context, ISurveySwipeAsyncTaskListener<List<Survey>[]> handler, long panelMemberId) {

		super(context, handler); 
		this.panelMemberId = panelMemberId;
	}

	@Override
	protected List<Survey>[] doInBackground(R.integer... params) {
		Log.d("Datta", "Do in Background...............");
		// Java forbids creating a generic array, so a raw List[2] is made; both slots start empty
		// so that with no network or an error the caller still gets two lists.
		List<Survey>[] surveyLists = new List[2];
		surveyLists[0] = new ArrayList<Survey>();
		surveyLists[1] = new ArrayList<Survey>();
		JSONObject responseJSON=null;
		boolean readFromFile=false;
		// As a local set to false, offlineSupport keeps readFromFile false, so the cache-reading
		// block below is not reached from this method.
		boolean offlineSupport=false;
		String endPoint = GET_SURVEYS_METHOD_NAME;
		if(Utils.isNetworkAvailable()){
			JSONObject params1=new JSONObject();
			
			try {
				params1.put("panelMemberID", panelMemberId);
				params1.put("SurveySwipe-Client-Version", appVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String jsonReq=params1.toString(); 
	
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonReq); 
			request.setObjectPath(endPoint);
	
			RestResult result = request.getData(null);
			if(offlineSupport && result.hasServerOrNetError()) {
				readFromFile = true;
			} else if(checkNoErrors(result)){
				
				responseJSON = result.getResponse();
				SDCardUtils.saveToSdcard(context, responseJSON.toString() ,"GET_JSON_DIR" , endPoint);
			}  
		}
		// When reached, a missing cache file (IOException) or unparseable contents (JSONException)
		// set the local_data_not_available message instead of giving a response.
		if(readFromFile){
			try {
				String json = SDCardUtils.readAsText(context, "GET_JSON_DIR", endPoint);
				responseJSON = new JSONObject(json); 
			} catch (IOException e) {
				setErrorMessage(context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "local_data_not_available")));
				e.printStackTrace();
			} catch (JSONException e) {
				setErrorMessage(context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "local_data_not_available")));
				e.printStackTrace();
			}
		}
		// Without a "surveys" key both lists stay empty. History is parsed with an extra true
		// argument; if "history" is missing, getJSONArray throws after slot 0 is filled, so the
		// caller gets the surveys and an empty history.
		if(!hasError() && responseJSON!=null && responseJSON.has("surveys")){
			try {

				surveyLists[0] = Survey.fromJSONArray(responseJSON.getJSONArray("surveys"),"surveys");
				surveyLists[1] = Survey.fromJSONArray(responseJSON.getJSONArray("history"),"history",true);
			} catch(JSONException e){
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		return surveyLists;
	}
	
	public static List<Survey>[] getSurveyFromFile(Context context){
		// Unlike doInBackground, the slots are not pre-filled: a missing or invalid file leaves
		// both null, and a missing "history" leaves slot 1 null, so callers must check each
		// element.
		List<Survey>[] surveyLists=new List[2];
		try {
			String json = SDCardUtils.readAsText(context,
					"GET_JSON_DIR",
					GetSurveysTask.GET_SURVEYS_METHOD_NAME); 
			JSONObject jsonObject=new JSONObject(json);
			surveyLists[0] = Survey.fromJSONArray(jsonObject.getJSONArray("surveys"),"surveys");
			surveyLists[1] = Survey.fromJSONArray(jsonObject.getJSONArray("history"),"history",true);
		}catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return surveyLists;
	}

	@Override
	protected int getProgressMessageId() {
		return Utils.getResourseIdByName(context.getPackageName(), "string", "progress_loading_surveys");
	}

	/**
	 * Both result hooks are empty, so this class adds no handling of its own once the lists are
	 * loaded.
	 */
	@Override
	protected void handleSuccess(List<Survey>[] accounts) {
	}

	@Override
	protected void handleError(List<Survey>[] accounts) {
		
	}

}
