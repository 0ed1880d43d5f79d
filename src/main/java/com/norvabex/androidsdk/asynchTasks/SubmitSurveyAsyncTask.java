/*
 * Builds the JSON answer payload for a survey on a background thread and POSTs it, either for
 * every section (final submit) or for one section (partial submit). doInBackground gathers the
 * header fields and asks getJsonForSection for each section's response entries. On a final submit
 * it also adds a responseSet with location, time and score data. Media attached to live sync
 * sections goes into the JSON as marker text; the payload is then streamed to a temporary file in
 * which each marker is replaced by that file's Base64 content, and the file is sent in place of a
 * string. When a final submit fails or has no network and offline support is on, the payload is
 * saved to storage and the survey is moved into the cached history list.
 */
package com.norvabex.androidsdk.asynchTasks;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.norvabex.androidsdk.R;
import com.norvabex.androidsdk.Utilities.Constants;
import com.norvabex.androidsdk.Utilities.ResourceFinder;
import com.norvabex.androidsdk.Utilities.SDCardUtils;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.locationservice.LocationService;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.service.RestAction;
import com.norvabex.androidsdk.service.RestRequest;
import com.norvabex.androidsdk.service.RestResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import nl.siegmann.epublib.util.IOUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SubmitSurveyAsyncTask submits the survey (creates JSON formatted survey and submit it to the
 * server).
 */
public class SubmitSurveyAsyncTask extends SurveySwipeAsyncTask<Object, Integer, Void> {
  
  /**
   * Key in responseSet for the endByBranching flag.
   */
  private static final String END_BY_BRANCHING = "terminate";
  /**
   * Key in responseSet for the timeTaken value passed to the constructor.
   */
  private static final String TIME_TAKEN = "timeTaken";
  
  /**
   * Used as the subdirectory name under the app's external files directory, where getExternalDir
   * places temporary payload files.
   */
  public static final String TEMP_JSON_DIR = "TEMP_JSON_DIR";
  /**
   * Object path for the final submit, and also the prefix of the offline file name, so a saved
   * payload is named after it plus "_" and the survey id.
   */
  public static final String METHOD_NAME = "norvabex.surveyswipe.submit";
  private static final String METHOD_NAME_PARTIAL_SUBMIT = "norvabex.surveyswipe.submitPartial";
  /**
   * The question id is appended to this marker, so each live sync answer gets its own marker:
   * question 42 gets the marker followed by "42". splitJsonStringAtPlaceHolder later looks for
   * exactly that text.
   */
  private static final String PLACEHOLDER_FOR_BASE64ENCODED_TEXT =
                              "net.surveyswipe.android.service.SubmitSurveyAsyncTask_PLACEHOLDER_FOR_BASE64ENCODED_TEXT";
  
  /** The tag (for logging purposes). */
  private static final String TAG = "SubmitSurveyAsyncTask";
  
  /** The latitude param name (used when creating survey JSON representation). */
  private static final String LAT = "latitude";
  
  /** The longitude param name (used when creating survey JSON representation). */
  private static final String LONG = "longitude";
  
  /** The accuracy param name (used when creating survey JSON representation). */
  private static final String ACCURACY = "radius";
  
  /**
   * Maps a live sync question id to the content URI whose bytes replace that question's marker.
   */
  private HashMap<Long,String> filesToBeBase64Encoded = new HashMap<Long, String>();
  /**
   * Holds the same ids in the order getJsonForSection appended their entries. The payload writer
   * relies on this order, because it consumes the JSON string from left to right, one marker at a
   * time.
   */
  private ArrayList<Long> qIdsToBeBase64Encoded = new ArrayList<Long>();
  
  /** The holder of location services. */
  private LocationService locationService;
  
  /**
   * Set by createFile. It is then sent as the request body file, copied to offline storage, or
   * deleted, depending on the outcome.
   */
  private File tempJsonFile;
  
  /** The survey time spent. */
  private long timeTaken; 
  
  /**
   * Added to responseSet together with totalScore, but only when it is non-null and non-empty.
   */
  private JSONArray customVars;
  
  private String totalScore;
  
  /**
   * Read in doInBackground, so setEndByBranching must be called before the task runs for the value
   * to reach the server.
   */
  private boolean endByBranching = false;
  
  /** Instantiates a new submit survey async task.
   *
   * @param context the activity, started this task 
   * @param locationService the location services holder
   * @param timeTaken the time, spent on the survey
   * @param customVars the custom variables results
   * @param totalScore the total score
   * @param handler the handler
   */
  public SubmitSurveyAsyncTask(Context context, LocationService locationService, long timeTaken,JSONArray customVars,
                                String totalScore, ISurveySwipeAsyncTaskListener<Void> handler) {

    // The superclass keeps context and handler. Every later use of context, such as strings, the
    // content resolver and storage, depends on it.
    super(context, handler);
    this.locationService = locationService;
    this.timeTaken = timeTaken;
    this.customVars = customVars;
    this.totalScore = totalScore;
  }

  /**
   * Does Post request. Submits the survey.
   *
   * @param params the params:
   * 0: Survey
   * 1: int (optional): the currently opened section number, if it is "-1" (or missing) then all sections
   *    are submitted.
   */
  @SuppressLint("SimpleDateFormat")
  @Override
  protected Void doInBackground(Object... params) {
    Utils.printLog(TAG, "doInBackground", 'i');
    
    // params[0] must be a Survey; any other value fails this cast, which happens outside the try
    // blocks.
    Survey survey = (Survey)params[0];
    int curSectionIndex = -1;
    // A second parameter that is not an Integer, or is null, throws during the cast or unboxing.
    // That exception is swallowed, so the index stays -1 and the whole survey is submitted.
    if (params.length >= 2) {
      try {
        curSectionIndex = (Integer)params[1];
      } catch (Exception ex) {
        //no curSectionIndex is specified, just ignore it.
      }
    }

    JSONObject json = new JSONObject();
    try {
      Date now = new Date();
      // Formats the current time in the device's default time zone as month/day/year with 24-hour
      // hours and minutes.
      SimpleDateFormat sf = new SimpleDateFormat ("MM/dd/yyyy HH:mm");
      String strNow = sf.format(now);
      
      json.put("panelMemberID", Constants.getPanelMemberID());
      json.put("SurveySwipe-Client-Version", appVersion);
      json.put("surveyID", survey.getSurveyID());
      json.put("invitationID", survey.getInvitationID());
      json.put("creationDate", strNow);

     
      JSONArray jsonArray = new JSONArray();

        List<Section> sections = survey.getSections();
        // If curSectionIndex == -1, than process all sections (used for final survey submit)
        // Else, process only ONE section (used for partial submit).
        
        if (curSectionIndex == -1) {
        	// Final submit: each section's entries are appended to the same jsonArray, in section
        	// order.
        	for (int si = 0; si < sections.size(); si++) {
            	Section s = survey.getSections().get(si).getSectionToShow();
        		getJsonForSection(s, jsonArray);
        	}
        } else {
        	// Partial submit: curSectionIndex must be a valid index into the section list, or the
        	// exception lands in the generic catch below and the error message is set.
        	Section s = survey.getSections().get(curSectionIndex).getSectionToShow();
        	if (s.getType().equalsIgnoreCase("L")) {
        		//Live sync sections are not submitted partially.
        		return null;
        	} else {
        		getJsonForSection(s, jsonArray);
        	}
        		
        }
    	// Nothing answered means nothing is sent. No request is made, no file is written and no
    	// error message is set, for both partial and final submits.
    	if (jsonArray.length() == 0) {
	    		return null;
	    	}
      
      json.put("responses", jsonArray);      
    
      } catch (JSONException e) {
        e.printStackTrace();
        this.setErrorMessage(context.getString(R.string.error_performing_operation));
        return null;
      } catch (Exception e) {
    	  e.printStackTrace();
    	  this.setErrorMessage(context.getString(R.string.error_performing_operation));
    	  return null;
      }

      if (curSectionIndex == -1) {
	      // Only the final submit carries a responseSet. Partial submits send the responses alone.
	      JSONObject responseSet = new JSONObject();
	      // The provider name works as a sentinel. Coordinates are written below only when loc no
	      // longer reports this provider, which happens when the location service has set loc or
	      // when it was replaced by the last known location.
	      Location loc = new Location("FakeSurveySwipeProvider");
	      if (locationService!=null) {
	        long waitStartedAt = Calendar.getInstance().getTimeInMillis();
	        // Polls every 200 ms for up to 5000 ms. After that it falls back to
	        // getLastKnownLocation once and leaves the loop, so this step adds about five seconds
	        // at most, plus that final call.
	        while(!locationService.getLocation(loc)) {
	          try {
	            long waitedFor = Calendar.getInstance().getTimeInMillis() - waitStartedAt;
	            if (waitedFor <= 5000) {
	              Thread.sleep(200);
	            } else {
		          try {
		            // The result may be null. The null check below then skips the coordinates,
		            // while the rest of responseSet is still sent.
		            loc = locationService.getLastKnownLocation();
		          } catch (Exception ex) {
		            Utils.printLog(TAG, ex.getMessage(), 'w');
		          }
	              break;
	            }
	            
	          } catch (InterruptedException e) {
	            e.printStackTrace();
	          }
	        }
	        if ((loc != null) && !"FakeSurveySwipeProvider".equals(loc.getProvider())) {
		        try {
		          responseSet.put(LAT, loc.getLatitude());
		          responseSet.put(LONG, loc.getLongitude());
		          responseSet.put(ACCURACY, loc.getAccuracy());
		        } catch (JSONException e) {
		          e.printStackTrace();
		        }
	        }
	      }
	      try {
	        // These fields are written whether or not a location was found. A JSONException here
	        // only prints a trace, so the submit goes ahead.
	        responseSet.put(TIME_TAKEN, timeTaken);
	        responseSet.put(END_BY_BRANCHING, endByBranching);
	        if (customVars != null && customVars.length() > 0) {
	        	Utils.printLog("Alex", "custome variables array:" + customVars, 'd');
	            responseSet.put("customVariableResult", customVars);
	            responseSet.put("score", totalScore);
	        }
	        
	      } catch (JSONException e) {
	        e.printStackTrace();
	      }
	      try {
	        json.put("responseSet", responseSet);
	      } catch (JSONException e) {
	        e.printStackTrace();
	      }
      }
      
      String jsonString = json.toString();
      boolean isPayloadInFile = false;
      
      // A non-empty id list means at least one live sync answer holds a marker. The payload must
      // then be assembled in a file, because the encoded media goes into it chunk by chunk rather
      // than into one string.
      if (qIdsToBeBase64Encoded.size() > 0) {
  	      //json -- put into file
    	  String uuid = UUID.randomUUID().toString();
    	  // A random UUID with its dashes turned into underscores gives each task its own
    	  // temporary file name.
    	  String tempJsonFileName = "JsonFile" + uuid.replace('-', '_');
  	      FileOutputStream strmJsonFile = createFile(TEMP_JSON_DIR, tempJsonFileName);
  	      // Without the file the payload cannot be built; createFile has set the error.
  	      if (strmJsonFile == null)
  	          return null;
          // Each pass writes the text before the next marker, then that question's encoded media,
          // and keeps only the text after the marker. With two markers A then B, the file
          // receives: text before A, media A, text between A and B, media B. The rest is written
          // after the loop.
          for (Long l : qIdsToBeBase64Encoded) {
              long key = l;
              String[] splitStrings = splitJsonStringAtPlaceHolder(jsonString, key);
              String strBeforePlaceHolder = splitStrings[0];
              jsonString = splitStrings[1];
              appendStringTo(strmJsonFile, strBeforePlaceHolder);
              String contentUri = filesToBeBase64Encoded.get(key);
              appendBase64EncodedFile(strmJsonFile, contentUri);
          }
          // Writes the JSON that follows the last marker, so the file holds the complete document.
          appendStringTo(strmJsonFile, jsonString);
          try {
        	  strmJsonFile.close();
          } catch (IOException e) {
          }
          isPayloadInFile = true;
      }
      boolean saveToFile = false;
      boolean offlineSupport = false;
      // The offline switch is looked up by name as a string resource. Only the exact text "true"
      // enables it.
      int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
      offlineSupport = "true".equals(context.getString(offlineSupportRid));
      boolean isNetworkAvailable = Utils.isNetworkAvailable();
      if(isNetworkAvailable) {
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        // A file payload is sent from tempJsonFile with no string payload. Otherwise the JSON
        // string itself is the body.
        if (isPayloadInFile) {
          request.setPayload(null);
          request.setPayLoadFilePath(tempJsonFile);
          
        } else {
          request.setPayload(jsonString);
        }
        if (curSectionIndex == -1) {
          request.setObjectPath(METHOD_NAME);          
        } else {
          request.setObjectPath(METHOD_NAME_PARTIAL_SUBMIT);
        }
          
        RestResult result = request.getData(null);
        // The payload is kept for later only when offline support is on, the result reports a
        // server or network error, and this is a final submit. Partial submits and other failures
        // go through checkNoErrors instead.
        if (offlineSupport && result.hasServerOrNetError() && curSectionIndex == -1){
          saveToFile = true;
        } else {
          checkNoErrors(result);  
          try {
            // tempJsonFile is null when the payload was sent as a string; the resulting exception
            // is swallowed by the catch.
            tempJsonFile.delete();
          } catch (Exception ex) {
            //We just not care and do not worry about this
          }
        }
      } else if (curSectionIndex == -1) {
        saveToFile = offlineSupport;
        if (!offlineSupport){
          this.setErrorMessage(context.getString(R.string.err_msg_no_internet_connection));
        }
      }
      
      if (saveToFile) {
        // A file payload is copied into SUBMIT_JSON_DIR under the name METHOD_NAME_surveyID, and
        // the temporary copy is then removed. A string payload is written to the same name
        // directly.
        if (isPayloadInFile) {
          try {
            SDCardUtils.copyFile(tempJsonFile, SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", SubmitSurveyAsyncTask.METHOD_NAME+"_" + survey.getSurveyID()));
            tempJsonFile.delete();
          } catch (IOException e) {
            e.printStackTrace();
          } 
          
        } else {
          SDCardUtils.saveToSdcard(context, jsonString, "SUBMIT_JSON_DIR", SubmitSurveyAsyncTask.METHOD_NAME+"_" + survey.getSurveyID());
        }
        try {
          // Loads the cached survey list. Entries are copied into a new array except those whose
          // id matches the submitted survey; those are appended to "history", which is created if
          // missing. The file is then rewritten, so the survey stops showing as open.
          String storedResp = SDCardUtils.readAsText(context, "GET_JSON_DIR", "norvabex.surveyswipe.surveys");
          JSONObject responseJson = new JSONObject(storedResp);
          JSONArray surveys = responseJson.getJSONArray("surveys");
          JSONArray surveyHistory = responseJson.optJSONArray("history");
          JSONArray newSurveys = new JSONArray();
          for (int i = 0; i < surveys.length(); i++) {
            JSONObject curSurveyJson = (JSONObject)surveys.get(i);
            Survey curSurvey = new Survey();
            curSurvey.fromJSONObj(curSurveyJson, "survey");
            if (curSurvey.getSurveyID() != survey.getSurveyID()) {
              newSurveys.put(curSurveyJson);
            } else {
              if (surveyHistory == null) {
                surveyHistory = new JSONArray();
                responseJson.put("history", surveyHistory);
              }
              surveyHistory.put(curSurveyJson);
            }
          }
          responseJson.put("surveys", newSurveys);
          SDCardUtils.saveToSdcard(context,responseJson.toString(), "GET_JSON_DIR", "norvabex.surveyswipe.surveys");
        } catch (IOException e) {
          e.printStackTrace();
          this.setErrorMessage(context.getString(R.string.err_no_survey_in_storage));
        } catch (JSONException e) {
          e.printStackTrace();
          this.setErrorMessage(context.getString(R.string.err_no_survey_in_storage));
        }
        
      }
      
      return null;
  }

  /**
   * Returns the text before the marker for key and the text after it. For example, with
   * {"binaryData":"M7","x":1} and marker M7, it returns {"binaryData":" and ","x":1}. The marker
   * text itself is dropped.
   */
  private String[] splitJsonStringAtPlaceHolder(String jsonString, final Long key) {
      String[] splitedResult = new String[2];
      String placeHolder = PLACEHOLDER_FOR_BASE64ENCODED_TEXT + key;
      int part1End = jsonString.indexOf(placeHolder);
      int part2Start = part1End + placeHolder.length();
      splitedResult[0] = jsonString.substring(0, part1End);
      splitedResult[1] = jsonString.substring(part2Start);
      return splitedResult;
  }

  /**
   * Streams the content behind contentUri in 9999-byte chunks and appends each chunk's Base64 text
   * to the payload file, so the whole file is never held in memory. Any failure only logs, which
   * leaves the media for that marker partly written or empty.
   */
  private void appendBase64EncodedFile(FileOutputStream strmJsonFile, String contentUri) {

      ContentResolver cr = context.getContentResolver();
      Uri uriFile;
      try {
          uriFile = Uri.parse(contentUri);
          InputStream audioStream = cr.openInputStream(uriFile);
          byte[] audioBytes = new byte[9999];
          long startedAt = Calendar.getInstance().getTimeInMillis();
          // readFully returns 0 only at end of stream, which ends the loop. A 20000-byte file
          // yields chunks of 9999, 9999 and 2 bytes.
          for(int nRead; (nRead = readFully(audioStream, audioBytes)) > 0;) {
              // Each chunk but the last is filled to 9999 bytes, a multiple of 3, so it encodes
              // to 13332 characters with no '=' padding, and consecutive chunks join into one
              // continuous Base64 string. Base64.DEFAULT breaks lines every 76 characters; the
              // newlines are stripped because a raw newline may not appear inside a JSON string
              // value.
              String audioString = Base64.encodeToString(audioBytes, 0, nRead, Base64.DEFAULT);
              appendStringTo(strmJsonFile, audioString.replace("\n", ""));
          }
          audioStream.close();
          long timeEnded = Calendar.getInstance().getTimeInMillis();
          long dd = timeEnded - startedAt;
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } catch (OutOfMemoryError ex) {
          Utils.printLog(TAG, ex.getMessage(), 'e');
      }
      
      
      
  }
  
  
  
  /**
   * Reads until the buffer is full or the stream ends, and returns the count, 0 at the end.
   */
  private static int readFully(InputStream in, byte[] buffer) throws IOException {
      int count = 0;
      // A single read may return fewer bytes than asked for. Looping until the buffer is full
      // keeps every chunk except the last at 9999 bytes, which the Base64 joining in
      // appendBase64EncodedFile depends on.
      for (int n; count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) != -1;)
          count += n;
      return count;
  }

  /**
   * dirName is not used; the file goes into getExternalDir. Returns null, with the task's error
   * set to the no-write-access text, when external storage is not writable or the file cannot be
   * opened; onPostExecute shows that error on the main thread.
   */
  public FileOutputStream createFile(String dirName, String fileName) {
      File DATABASE_DIR = getExternalDir(context);

      if (DATABASE_DIR == null) {
          this.setErrorMessage(context.getString(R.string.toast_no_write_acces));
          return null;
      }
      FileOutputStream fos = null;
      try {
          String path = DATABASE_DIR + File.separator + fileName;
          tempJsonFile = new File(path);
          fos = new FileOutputStream(tempJsonFile, false);
      } catch (FileNotFoundException e) {
    	  fos = null;
    	  this.setErrorMessage(context.getString(R.string.toast_no_write_acces));
      }
      return fos;
  }
  
  /**
   * Returns the TEMP_JSON_DIR folder inside the app's external files directory and creates it if
   * needed. It returns null when storage is not mounted read-write or when getExternalFilesDir
   * returns null.
   */
  public static File getExternalDir(Context cntx) {
      boolean mExternalStorageAvailable = false;
      boolean mExternalStorageWriteable = false;
      String state = Environment.getExternalStorageState();

      // A read-only mount counts as available but not writable, so it also yields null.
      if (Environment.MEDIA_MOUNTED.equals(state)) {
          mExternalStorageAvailable = mExternalStorageWriteable = true;
      } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          mExternalStorageAvailable = true;
          mExternalStorageWriteable = false;
      } else {
          mExternalStorageAvailable = mExternalStorageWriteable = false;
      }

      File DATABASE_DIR = null;
      if (mExternalStorageAvailable && mExternalStorageWriteable) {
          File rootDir = cntx.getExternalFilesDir(null);
          if (rootDir != null) {
              DATABASE_DIR = new File(rootDir.getAbsolutePath()
                      + File.separator + TEMP_JSON_DIR);
              if (!DATABASE_DIR.exists()) {
                  DATABASE_DIR.mkdir();
              }
          }
      }
      
      return DATABASE_DIR;
  }

  /**
   * Writes the string as UTF-8 bytes and returns true. It returns false when the write throws, and
   * leaves the stream open in both cases.
   */
  public boolean appendStringTo(FileOutputStream strm, String appendString) {
      
      try {
          strm.write(appendString.getBytes("UTF-8"));
          return true;
      } catch (UnsupportedEncodingException e) {
          
      } catch (IOException e) {
          
      }
     
      return false;
      
  }


  
  /**
   * Appends one JSON entry per answered item in the section to jsonArray, with a layout that
   * depends on the section type letter. Live sync sections also record marker ids and content URIs
   * for the payload writer. A JSONException is passed on to doInBackground.
   */
  private void getJsonForSection(Section s, JSONArray jsonArray) throws JSONException {
      JSONObject inner = new JSONObject();
      for (int qi = 0; qi < s.getQuestions().size(); qi++) {
          Question q = s.getQuestions().get(qi);
          Response response = q.getResponse();
          // Each question with recorded seconds becomes one entry. The seconds, ranks and comments
          // lists are read in parallel at the same index, and ratingMap plus duration are stored
          // as a nested JSON string under spTubepulse.
          if(s.getType().equals("P")){
              inner=new JSONObject();
              // A question with no recorded seconds produces no entry and skips the rest of this
              // iteration.
              if(response.getSeconds().size()==0)
                  continue;
            inner.put("answerID", q.getAnswers().get(0).getId());
            inner.put("questionID",q.getQuestionId());
            JSONObject innerOne=new JSONObject();
            JSONArray innerArray= new JSONArray();
            JSONObject innerMost=new JSONObject();
            for(int i=0;i<response.getSeconds().size();i++){
            	innerMost=new JSONObject();
            	innerMost.put("seconds", response.getSeconds().get(i));
            	innerMost.put("rating", response.getRanks().get(i));
            	innerMost.put("comment", response.getComments().get(i));
            	innerArray.put(innerMost);
            }
            innerOne.put("ratingMap", innerArray);
            innerOne.put("duration", response.getDuration());
            inner.put("spTubepulse",innerOne.toString() );
            jsonArray.put(inner);
          }
          //Topic Starter VW
          if(s.getType().equalsIgnoreCase("T") || s.getType().equalsIgnoreCase("C") || s.getType().equals("J")){
            inner = new JSONObject();
            // Only non-empty text produces an entry. The same text is sent under two keys.
            if (!Utils.stringIsNullOrEmpty(response.getText())){
              inner.put("questionID", q.getQuestionId());
              inner.put("topcStarterVw", response.getText());
              inner.put("text", response.getText());
              inner.put("answerID", q.getAnswers().get(0).getId());
              jsonArray.put(inner);
            }
          // Date answer
          } else if (s.getType().equalsIgnoreCase("E")) {
            if (!Utils.stringIsNullOrEmpty(response.getText())) {
              inner.put("questionID", q.getQuestionId());
              inner.put("date", response.getText());
              inner.put("answerID", q.getAnswers().get(0).getId());
              jsonArray.put(inner);
            }
          } else if (s.getType().equalsIgnoreCase("L")) { //Live sync.
              // Answers without a content URI have no file to attach, so they produce no entry.
              if (!(response.getContentUri() != null && response.getContentUri().length() != 0)) {
            	  //there is no uri -> there is no asset.
            	  continue;
              }
              try {
            
            	  inner.put("questionID", q.getQuestionId());
            	  String fileName = Utils.getFilePathFromContentUri(Uri.parse(response.getContentUri()), context);
            	  // For subtype D the file extension is forced to .amr from the first dot on:
            	  // "clip.3gp" becomes "clip.amr", and "a.b.mp4" becomes "a.amr".
            	  if (!fileName.endsWith(".amr") && s.getSubtype().equalsIgnoreCase("D")) {
            		  //Force to set the right extension
            		  fileName = fileName.replace(fileName.substring(fileName.indexOf("."),fileName.length()),".amr");
            	  }
            	  inner.put("text", fileName);
            
            	  // The placeholder is replaced by the Base64 encoded file content when the payload is written
            	  inner.put("binaryData", PLACEHOLDER_FOR_BASE64ENCODED_TEXT + q.getQuestionId());
            	  // The marker, the map entry and the list entry are added together, so each
            	  // marker in the JSON has a URI and a place in the order.
            	  this.filesToBeBase64Encoded.put(q.getQuestionId(), response.getContentUri());
            	  this.qIdsToBeBase64Encoded.add(q.getQuestionId());
            	  jsonArray.put(inner);
              } catch (Exception ex) {
            	  Utils.printLog(TAG, ex.getMessage(), 'e');
              }

            // Answers with ranks
          } else if (s.getType().equalsIgnoreCase("R") || s.getType().equalsIgnoreCase("S") || s.getType().equalsIgnoreCase("H")) {
              if (response.getAnswerIds() != null) {
                  // Answer ids and ranks are parallel lists, so the rank at index ai belongs to
                  // answer ai. Each pair becomes its own entry.
                  for (int ai = 0; ai < response.getAnswerIds().size(); ai++) {
                      inner = new JSONObject();
                      inner.put("answerID", response.getAnswerIds().get(ai));
                      inner.put("rank", response.getRanks().get(ai));
                      inner.put("questionID", q.getQuestionId());
                      jsonArray.put(inner);
                  }
              }
              // Matrix section,need to load answer of each qusetion
          } else if (s.getType().equalsIgnoreCase("4")) {
              // In a matrix section, each question's answer is stored at that question's index qi
              // in the answer list, and an unrated question holds no id there.
              if (response.getAnswerIds()!=null && response.getAnswerIds().size() > qi && response.getAnswerIds().get(qi) != null){
              	inner = new JSONObject();
              	inner.put("answerID", response.getAnswerIds().get(qi));
              	inner.put("questionID", q.getQuestionId());
              	jsonArray.put(inner);
              }
              //Loading answer for Behavior single select
          } else if (s.getType().equals("B") && s.getSubtype().equalsIgnoreCase("C")) {
              if (response.getAnswerIds() != null) {
                  // One entry per selected answer. The answer text list is read at the same index
                  // as the answer id.
                  for (int ai = 0; ai < response.getAnswerIds().size(); ai++) {
                      inner = new JSONObject();
                      inner.put("answerID", response.getAnswerIds().get(ai));
                      inner.put("questionID", q.getQuestionId());
                      inner.put("text", response.getAnswerTextList().get(ai));
                      jsonArray.put(inner);
                  }
              }
              //Loading answer for Multiple Choice single select
          } else if (s.getType().equals("M") && !s.getSubtype().equalsIgnoreCase("C")) {
              if (response.getAnswerIds() != null) {
                  for (int ai = 0; ai < response.getAnswerIds().size(); ai++) {
                      inner = new JSONObject();
                      inner.put("answerID", response.getAnswerIds().get(ai));
                      inner.put("questionID", q.getQuestionId());
                      inner.put("dynamicExplodeText", response.getAnswerTextList().get(ai));
                      //We need to put additional text if there is some
                      if (!Utils.stringIsNullOrEmpty(response.getText())) {
                        inner.put("text", response.getText());
                      }
                      jsonArray.put(inner);
                  }
              }
              // Loading answer and text for demographic
            } else if (s.getType().equals("W") && s.getSubtype().equals("A")) {
                // Each answer entry carries the response's single text value, plus the dynamic
                // explode text when it is non-empty.
                if (response.getAnswerIds() != null) {
                    for (int ai = 0; ai < response.getAnswerIds().size(); ai++) {
                        inner = new JSONObject();
                        inner.put("answerID", response.getAnswerIds().get(ai));
                        inner.put("questionID", q.getQuestionId());
                        inner.put("text", response.getText());
                        //We need to put additional dynamic explode if there is some
                        if (!Utils.stringIsNullOrEmpty(response.getDynamicExplodeText())) {
                          inner.put("dynamicExplodeText", response.getDynamicExplodeText());
                        }
                        jsonArray.put(inner);
                    }
                }
                //Other demographic types
            } else if (s.getType().equals("D")) {
                // As in the matrix case, the answer is read at this question's index qi in the
                // answer list.
                if (response.getAnswerIds().get(qi)!=null) {
                    inner = new JSONObject();
                    inner.put("answerID", response.getAnswerIds().get(qi));
                    inner.put("questionID", q.getQuestionId());
                    jsonArray.put(inner);
                }
            } else {
                // Fallback for every other type: one entry per answer id, carrying the shared text
                // and the explode text when present.
                if (response.getAnswerIds() != null && response.getAnswerIds() != null) {
                    for (int ai = 0; ai < response.getAnswerIds().size(); ai++) {
                        inner = new JSONObject();
                        inner.put("answerID", response.getAnswerIds().get(ai));
                        inner.put("questionID", q.getQuestionId());
                        inner.put("text", response.getText());
                        //We need to put additional dynamic explode if there is some
                        if (!Utils.stringIsNullOrEmpty(response.getDynamicExplodeText())) {
                          inner.put("dynamicExplodeText", response.getDynamicExplodeText());
                        }
                        jsonArray.put(inner);
                    }
                }
            }
        }
    }
  
  /**
   * Reads the whole content into memory and returns its Base64 text with the encoder's line breaks
   * kept. It returns an empty builder if opening, reading or encoding fails.
   */
  protected StringBuilder getContent(String contentUri) {
    ContentResolver cr = context.getContentResolver();
    StringBuilder audioString = new StringBuilder();
    Uri uriFile;
    try {
        uriFile = Uri.parse(contentUri);
        InputStream audioStream = cr.openInputStream(uriFile);
        byte[] audioBytes = IOUtil.toByteArray(audioStream);
        
        audioStream.close();
        audioString = new StringBuilder(Base64.encodeToString(audioBytes, Base64.DEFAULT));
    } catch (FileNotFoundException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } catch (OutOfMemoryError ex) {
        Utils.printLog(TAG, ex.getMessage(), 'e');
    }
    
    return audioString;
  }

  @Override
  protected void handleSuccess(Void v) {
    Utils.printLog(TAG, "SubmitSurveyAsyncTask.handleSuccess", 'i');
  }

  @Override
  protected void handleError(Void v) {
    return;
  }

  @Override
  protected int getProgressMessageId() {
    // Looks up the progress text by resource name in the running app's package.
    return Utils.getResourseIdByName(context.getPackageName(), "string", "progress_submitting_survey");
  }
  
  /**
   * Deletes every file directly inside the temporary payload directory. Errors on single files are
   * ignored.
   */
  public static void cleanTempFiles(final Context cntx) {
      Thread th = new Thread(new Runnable() {
          
          @Override
          public void run() {
                File dir = SubmitSurveyAsyncTask.getExternalDir(cntx);
                if (dir!=null) {
                    File[] files = dir.listFiles();
                    for (int i = 0; i <files.length; i++) {
                        try {
                            File file = files[i];
                            file.delete();
                            
                        } catch (Exception ex) {
                        }
                        
                    }
                }
          }
      });
      // Calling run() instead of start() runs the deletion loop on the caller's thread and returns
      // only when it is done.
      th.run();
  }

/**
 * Sets the value sent under the "terminate" key in the final submit's responseSet.
 */
public void setEndByBranching(boolean endByBranching) {
	this.endByBranching = endByBranching;
}

public boolean isEndByBranching() {
	return endByBranching;
}
  
  
}
