/*
 * Models one question together with its answer options and the user's response, converted to and
 * from org.json objects. fromJSONObj reads the scalar fields, builds each Answer through
 * loadAnswers and Answer.fromJSONObj, and replaces the Response only when one is present.
 * toJsonObj writes the same keys back, nesting each answer's JSON and the response's own JSON.
 * Parse failures are logged and leave the remaining fields as they were.
 */
package com.norvabex.androidsdk.model;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.controller.JSONenabled;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements JSONenabled, Serializable
{
	private static final long serialVersionUID = 1L;
    public static String TAG = "Question";

	protected long questionId;
	protected int numTasks;
    protected String questionText;
    protected String displayQuestionText = null;
    protected boolean isRequired = false;

	protected List<Answer> answers = new ArrayList<Answer>();

	/**
	 * Starts as an empty Response, so toJsonObj writes a response object unless setResponse(null)
	 * was called; with null, the key is left out because org.json put removes keys given null.
	 */
	private Response response = new Response();
	private String url = "";
	private boolean langRTL  = false;
	private boolean langChecked = false;

	public Question()
	{
	}

	public String toJSON()
	{
		return this.toJsonObj().toString();
	}

	public JSONObject toJsonObj()
	{
		JSONObject question = new JSONObject();

		try
		{
			question.put("id", this.questionId);
			question.put("numTasks", this.numTasks);
			question.put("text", this.questionText == null ? "" : this.questionText);
			question.put("required", this.isRequired);
			question.put("response", response == null ? null : this.response.toJSONObj());
			question.put("url", this.url);
			JSONArray answers = new JSONArray();

			for (int i = 0; i < this.answers.size(); i++)
			{
				Answer answer = this.answers.get(i);
				answers.put(answer.toJSONObj());
			}

			question.put("answers", answers);
		} catch (JSONException jse)
		{
			jse.printStackTrace();
		}

		return question;
	}


    public void fromJSON(String jsonString, String type) {
        
    	JSONObject json = null;
        try 
        {
            json = new JSONObject(jsonString);
            this.fromJSONObj(json, null);
        }
        catch (JSONException jse)
        {
            Utils.printLog(TAG, " Exception parsing " + jsonString, 'e');
        }
        
    }

    public void loadAnswers(JSONArray jsa) throws JSONException
    {
        int numAs = jsa.length();

        // The list is replaced before parsing, so if an element is not an object the exception
        // reaches the caller and only the answers before it are kept.
        this.answers = new ArrayList<Answer>();

        for (int x = 0; x < numAs; x++)
        {
            JSONObject nextAnswer = jsa.getJSONObject(x);

            Answer ans = new Answer();
            ans.fromJSONObj(nextAnswer, null);
            this.answers.add(ans);
        }
    }

    public List<Answer> getAnswers()
    {
    	return this.answers;
    }

	public long getQuestionId() {
		return questionId;
	}

	public void setQuestionId(long questionId)
	{ this.questionId = questionId;  }

	public int getNumTask()
	{  return numTasks; }

	public void setNumTask(int numTask)
	{   this.numTasks = numTask; }

	public String getQuestionText()
	{
		return questionText;
	}

    public void setQuestionText(String questionText)
    {
        this.questionText = questionText;
        displayQuestionText = null;
        langChecked = false;
    }

	public boolean getIsRequired(){
		return isRequired;
	}

	public void setIsRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Response getResponse() {
		return this.response;
	}


    public void fromJSONObj(JSONObject jsonObj, String type)
    {
        try
        {
        	// A missing id is logged but parsing continues, and questionId keeps its previous
        	// value, which is 0 for a new question.
        	if (jsonObj.has("id")) {
        		this.questionId = jsonObj.getLong("id");
        	} else { Utils.printLog(TAG, "Missing ID", 'e'); }

        	if (jsonObj.has("numTasks")) {
        		this.numTasks = jsonObj.getInt("numTasks");
        	}

        	if (jsonObj.has("topcStarterVw"))
        	{ this.questionText = jsonObj.getString("topcStarterVw");
        	}

            if (jsonObj.has("text"))
            {
                // text overrides topcStarterVw and has each newline turned into <br>, so "a",
                // newline, "b" is stored as a<br>b; topcStarterVw text is stored as it is.
                this.questionText = jsonObj.getString("text").replaceAll("\n", "<br>");
            }

        	if (jsonObj.has("required")) {
        		this.isRequired = jsonObj.getBoolean("required");
        	}

            try
            {
            	if (jsonObj.has("answers")) {
            		this.loadAnswers(jsonObj.getJSONArray("answers"));
            	}
            } catch (JSONException e)
            {//Answers are not objects: take the first entry as plain answer text.
                // Reached when the first answers element is not an object, for example the array
                // Yes, No. loadAnswers has already emptied the list, so one Answer with text Yes
                // is added and No is dropped. If answers is not an array at all, this getJSONArray
                // throws too, and the outer catch skips url and response.
                JSONArray array = jsonObj.getJSONArray("answers");
                Answer ans = new Answer();
                Utils.printLog("Datta", "Answer without array:" +array.getString(0), 'd');
                ans.setText(array.getString(0));
                this.answers.add(ans);
                Utils.printLog(TAG, "Exception loading question: " + e, 'e');
            }

            // optString gives an empty string when url is missing.
            url = jsonObj.optString("url");
            JSONObject respJson = jsonObj.optJSONObject("response");

            if (respJson!=null)
            {
                Response res = new Response();
                res.fromJSONObj(respJson, "");
                response = res;
            }
        } catch (JSONException jse)
        {
            Utils.printLog(TAG, "Exception loading question: " + jse, 'e');
        }
    }

	public String getUrl() {
		return url;
	}

    public String getDisplayQuestionText()
    {
        // Caches questionText on the first call; setQuestionText resets the cache so that later
        // calls see the new text.
        if (this.displayQuestionText == null)
            this.displayQuestionText = getQuestionText();

        return displayQuestionText;
    }


}
