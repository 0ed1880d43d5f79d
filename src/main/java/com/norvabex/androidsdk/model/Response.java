/*
 * Converts the fields of one question's response to and from org.json objects. toJSONObj always
 * writes parentId and text, and adds each list or optional string only when it is non-null.
 * fromJSONObj reads back parentId, text, dynamicExplodeText, ranks, answerIds and answerText, but
 * not seconds, duration or comments. Unreadable list entries are replaced by defaults instead of
 * being dropped, so list positions are kept.
 */
package com.norvabex.androidsdk.model;

import android.graphics.Path;

import com.norvabex.androidsdk.controller.JSONenabled;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's answer to one question. Only the fields toJSONObj writes reach the JSON; contentUri,
 * customValues and signaturePath stay local, and signaturePath, not serializable, is not
 * serialized either.
 */
public class Response implements JSONenabled, Serializable
{
	private static final long serialVersionUID = 8725861887798747990L;

	private long parentId;
	private String text;
	private List<Long> answerIds;
    private String dynamicExplodeText;
    private List<String> answerText;
	/**
	 * These two lists stay null, not empty, until they are set or read, and toJSONObj leaves out
	 * their keys while they are null.
	 */
	private List<Float> ranks = null;
	private List<Float> seconds = null;
	private String duration;
	private List<String> comments;
    private String contentUri;
    private HashMap<String, String> customValues;
    private transient Path signaturePath;

	public JSONObject toJSONObj() {
		JSONObject response = new JSONObject();

		try
        {
    		response.put("parentId", this.parentId);
    		// A null text leaves the key out, because org.json put removes a key given a null
    		// value.
    		response.put("text", this.text);

            if (ranks!=null)
            {
                JSONArray ranksArry = new JSONArray(ranks);
                response.put("ranks", ranksArry);
            }

            if (answerIds!=null)
            {
                JSONArray answerIdsArry = new JSONArray(answerIds);
                response.put("answerIds", answerIdsArry);
            }

            if (dynamicExplodeText!=null)
            {
                response.put("dynamicExplodeText" , dynamicExplodeText);
            }

			if (seconds!=null)
			{
				JSONArray secArry = new JSONArray(seconds);
				response.put("seconds", secArry);
			}

			if (duration!= null)
				response.put("duration", duration);

			if (comments!=null)
			{
				JSONArray commentArry = new JSONArray(comments);
				response.put("comments", commentArry);
			}

            if (answerText!=null)
            {
                JSONArray textJsonArray = new JSONArray(answerText);
                response.put("answerText", textJsonArray);
            }
        }
        catch (JSONException jse)
        {
            //Not expected.
        }

        return response;
	}


	public String toJSON() {
		return this.toJSONObj().toString();
	}


	/**
	 * Malformed JSON is ignored silently and leaves every field unchanged; the type argument is
	 * not used.
	 */
	public void fromJSON(String jsonString, String type) {

        try
        {
            JSONObject response = new JSONObject(jsonString);
            this.fromJSONObj(response, "");
        }
        catch (JSONException jse)
        {
        }

	}


	public void fromJSONObj(JSONObject jsonObj, String type) {

        // Scalars are always overwritten: a missing parentId gives 0 and missing strings give an
        // empty string. A response read without dynamicExplodeText therefore writes
        // dynamicExplodeText as an empty string on its next toJSONObj.
        this.parentId = jsonObj.optLong("parentId");
        this.text = jsonObj.optString("text");
        this.dynamicExplodeText = jsonObj.optString("dynamicExplodeText");
                
        JSONArray ranksArry = jsonObj.optJSONArray("ranks");
        // Each list is rebuilt only when its key holds an array; otherwise the existing list is
        // kept.
        if (ranksArry!=null)
        {
            ranks = new ArrayList<Float>();
            for (int x=0; x<ranksArry.length(); x++)
            {
                int intRank = 0;
                try
                {
                    // Ranks are read as integers, so 2.7 becomes 2.0f and an entry that getInt
                    // rejects becomes 0.0f, which keeps the list as long as the array.
                    intRank = ranksArry.getInt(x);
                } catch (JSONException e)
                {
                }

                Float rank = Integer.valueOf(intRank).floatValue();
                ranks.add(rank);
            }
        }
        
        JSONArray ansIds = jsonObj.optJSONArray("answerIds");
        if (ansIds!=null)
        {
			answerIds = new ArrayList<Long>();

            for (int x=0; x<ansIds.length(); x++)
            {
				// An unreadable id is stored as 0, so the ids after it stay at their array
				// positions.
				Long ansId = 0L;
				try
				{
					ansId = ansIds.getLong(x);

				} catch (JSONException e)
				{
				}

                answerIds.add(ansId);
            }
         }
        
        JSONArray ansTexts = jsonObj.optJSONArray("answerText");
        if (ansTexts!=null)
        {
        	answerText = new ArrayList<String>();

        	for (int x = 0; x<ansTexts.length(); x++)
        	{
        		// An unreadable text entry becomes an empty string for the same reason.
        		String ansText = "";
        		try
        		{
        			ansText = ansTexts.getString(x);
        		} catch (JSONException e)
        		{
        			//ignore
        		}

        		answerText.add(ansText);
        	}
        }
    }


	public void setSeconds(List<Float> second)
	{ this.seconds = second; }

	public List<Float> getSeconds()
	{ return this.seconds; }

	public void setCommets(List<String> commetns)
	{ this.comments = commetns; }

	public List<String> getComments()
	{ return this.comments; }

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDynamicExplodeText()
    {
        return dynamicExplodeText;
    }

	public void setDynamicExplodeText(String dynamicExplodeText)
    { this.dynamicExplodeText = dynamicExplodeText; }

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<Long> getAnswerIds() {
		return answerIds;
	}

	public void setAnswerIds(List<Long> answerIds) {
		this.answerIds = answerIds;
	}

    public List<String>  getAnswerTextList()
    {
    	return answerText;
    }

    public void setAnswerTextList(List<String> textList)
    {
    	this.answerText = textList;
    }

    public List<Float> getRanks() {
		return ranks;
	}

	public void setRanks(List<Float> ranks) {
		this.ranks = ranks;
	}

	/**
	 * Resets only answerIds and text; ranks, seconds, comments, duration and the other fields keep
	 * their values.
	 */
	public void clear() {

		this.answerIds=null;
		this.text=null;
	}


    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }

    public String getContentUri() {
        return this.contentUri;
    }

    public void setCustomValues(HashMap<String, String> customValues) {
        this.customValues = customValues;
    }

    public HashMap<String, String> getCustomValues() {
        return this.customValues;
    }



    public void setSignaturePath(Path signaturePath){
        this.signaturePath = signaturePath;
    }

    public Path getSignaturePath(){
        return signaturePath;
    }


}
